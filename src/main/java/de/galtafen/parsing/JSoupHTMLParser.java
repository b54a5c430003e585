package de.galtafen.parsing;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

public class JSoupHTMLParser implements Parser{


  @Override
  public ParsingResult parse(File inputFile) throws ParsingException {
    return parse(inputFile, null);
  }


  /**
   * Extracts all text from an HTML file
   *
   * Uses the Jsoup parser, extracting just the raw text
   *
   * @param inputFile file to be processed
   * @param settings  Settings for parsing behaviour
   * @return all extracted text as a single block, or an empty result if the time limit was exceeded
   */
  @Override
  public ParsingResult parse(File inputFile, ParsingSettings settings) throws ParsingException {
    if (settings == null){
      settings = ParsingSettings.build();
    }
    long startTime = System.currentTimeMillis();
    int skippedPages = 0;

    StringBuilder text = new StringBuilder();

    try {
      // A null charset lets Jsoup take the charset from the document, or fall back to its default.
      Document doc = Jsoup.parse(inputFile, null);

      boolean proceed = true;
      // select("*") yields body and every descendant. Only each element's own text nodes are
      // appended, so each piece of text appears once, followed by a space.
      for (Element el : doc.body().select("*")) {

        // The InterruptedException is caught below and rethrown as ParsingException, so callers
        // see it as a parsing failure.
        if (true == Thread.currentThread().isInterrupted())
          throw new InterruptedException();

        // A limit of zero or less disables this check. It runs once per element.
        if (settings.getMaxProcessingTime() > 0 && (System.currentTimeMillis() - startTime) > (settings.getMaxProcessingTime() * 1000))
          proceed = false;

        if (!proceed){
          return ParsingResult.EMPTY_RESULT;
        }

        for (TextNode node : el.textNodes()) {
          text.append(node.text()).append(" ");
        }
      }

      String author = null, title = null;
      Element ele = doc.select("title").first();
      if (ele != null)
        title = ele.text();
      ele = doc.select("meta[name=author]").first();
      if (ele != null)
        author = ele.attr("content");
      Metadata metadata = new Metadata(author, title);

      // HTML is always reported as a single page.
      return new ParsingResult(text.toString(), 1, skippedPages, metadata, inputFile.getAbsolutePath());

    } catch (Exception e) {
      throw new ParsingException();
    }
  }

}
