package de.galtafen.parsing;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

public class PDFBoxParser implements Parser{


  /**
   * Extracts all text from a PDF file
   *
   * @param inputFile file to be processed
   * @return all extracted text as a single block
   */
  @Override
  public ParsingResult parse(File inputFile) throws ParsingException {
    return parse(inputFile, null);
  }

  /**
   * Extracts all text from a PDF file, page by page
   *
   * @param inputFile file to be processed
   * @param settings  Settings for parsing behaviour (not used)
   * @return all extracted text as a single block
   */
  @Override
  public ParsingResult parse(File inputFile, ParsingSettings settings) throws ParsingException {

    // Settings are ignored, so no time or page limit applies.
    int totalPages = 0;
    int skippedPages = 0;
    StringBuilder outputBuilder = new StringBuilder();
    PDDocument pdfDocument = null;
    Metadata metadata = null;
    try {
      pdfDocument = PDDocument.load(inputFile);
      PDFTextStripper pdfTextStripper = new PDFTextStripper();
      totalPages = pdfDocument.getNumberOfPages();

      String author = pdfDocument.getDocumentInformation().getAuthor();
      String title = pdfDocument.getDocumentInformation().getTitle();
      metadata = new Metadata(author, title);

      // Pages are extracted one at a time; PDFBox page numbers are 1-based and inclusive.
      for (int i = 1; i <= pdfDocument.getNumberOfPages(); i++) {
        pdfTextStripper.setStartPage(i);
        pdfTextStripper.setEndPage(i);
        outputBuilder.append(pdfTextStripper.getText(pdfDocument));
      }
    } catch (IOException e) {
      // A file that cannot be loaded fails the parse; an IOException after loading counts every
      // page as skipped.
      if (pdfDocument == null) {
        throw new ParsingException(e.getMessage());
      }
      skippedPages = totalPages;
    } catch (Exception e) {
      // Any other exception ends the loop and counts one skipped page. Text from earlier pages is
      // kept.
      ++skippedPages;
    } finally {
      // Errors on close are ignored, so the result is still returned.
      if (pdfDocument != null) {
        try {
          pdfDocument.close();
        } catch (IOException e) {

        }
      }
    }

    return new ParsingResult(outputBuilder.toString(), totalPages, skippedPages, metadata,
        inputFile.getAbsolutePath());
  }
}
