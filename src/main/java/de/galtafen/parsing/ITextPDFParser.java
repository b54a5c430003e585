package de.galtafen.parsing;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;

import java.io.File;
import java.util.HashMap;

public class ITextPDFParser implements Parser{


  /**
   * Extracts all text from a PDF file
   *
   * @param inputFile file to be processed
   * @return all extracted text as a single block
   */
  @Override
  public ParsingResult parse(File inputFile) throws ParsingException, InterruptedException {
    return parse(inputFile, null);
  }

  /**
   * Extracts all text from a PDF file
   *
   * @param inputFile file to be processed
   * @param settings  Settings for parsing behaviour
   * @return all extracted text as a single block, or an empty result if the time limit was exceeded
   */
  @Override
  public ParsingResult parse(File inputFile, ParsingSettings settings) throws ParsingException, InterruptedException {

    // Null settings fall back to the defaults: no time limit and no page limit.
    if (settings == null){
      settings = ParsingSettings.build();
    }
    int totalPages = 0;
    int skippedPages = 0;
    long startTime = System.currentTimeMillis();
    StringBuilder outputBuilder = new StringBuilder();

    PdfReader reader;
    try {
      reader = new PdfReader(inputFile.getAbsolutePath());
    } catch (Exception e) {
      throw new ParsingException(e.getMessage());
    }
    PdfReaderContentParser parser = new PdfReaderContentParser(reader);

    HashMap<String, String> info = reader.getInfo();
    // If the info map lacks these keys, author and title become null rather than empty.
    String author = "", title = "";
    if (info != null) {
      author = reader.getInfo().get("Author");
      title = reader.getInfo().get("Title");
    }
    Metadata metadata = new Metadata(author, title);

    totalPages = reader.getNumberOfPages();
    for (int pageNumber = 1; pageNumber <= totalPages; pageNumber++) {

      // The reader is closed before rethrowing, so the file is not left open.
      if (Thread.currentThread().isInterrupted()) {
        reader.close();
        throw new InterruptedException();
      }

      // Pages past the limit are left out, but totalPages still reports the full page count.
      if (pageNumber > settings.getMaxPages())
        break;

      // The limit is in seconds, so it is multiplied by 1000: 30 s becomes 30000 ms. A timeout
      // discards text already extracted. The check only runs between pages.
      if (System.currentTimeMillis() - startTime > (settings.getMaxProcessingTime() * 1000)) {
        reader.close();
        return ParsingResult.EMPTY_RESULT;
      }

      // A page that fails is left out and counted as skipped.
      try {
        TextExtractionStrategy strategy =
                parser.processContent(pageNumber, new SimpleTextExtractionStrategy());
        outputBuilder.append(strategy.getResultantText()).append('\n');
      } catch (Exception e) {
        // page could not be read, skipping it
        skippedPages++;
      }
    }
    reader.close();

    return new ParsingResult(outputBuilder.toString(), totalPages, skippedPages, metadata,
        inputFile.getAbsolutePath());
  }
}
