package de.galtafen.parsing;

import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class SimpleHTMLParser implements Parser{
  /**
   * The file content is kept between parse and extractMetadata, so one instance must not parse two
   * files at once.
   */
  private String html;

  @Override
  public ParsingResult parse(File inputFile) throws ParsingException {
    return parse(inputFile, null);
  }

  /**
   * Extracts formatted text from HTML file using Html.fromHtml
   *
   * @param inputFile file to be processed
   * @param settings  Settings for parsing behaviour (not used)
   * @return all extracted text as a single block
   */
  @Override
  public ParsingResult parse(File inputFile, ParsingSettings settings) throws ParsingException {

    int skippedPages = 0;
    html = null;
    InputStream inputStream = null;
    try {
      // The whole file is read into memory using the platform default charset.
      inputStream = new FileInputStream(inputFile);
      html = IOUtils.toString(inputStream);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // Read failures are not thrown. The result then has null text, one skipped page and null
      // metadata.
      skippedPages = 1;
    } catch (Exception e) {
      e.printStackTrace();
      skippedPages = 1;
    } finally {
      IOUtils.closeQuietly(inputStream);
    }

    Metadata metadata = extractMetadata();
    // Html.fromHtml drops the tags and keeps the text.
    String text = html != null ? Html.fromHtml(html).toString() : null;
    return new ParsingResult(text, 1, skippedPages, metadata, inputFile.getAbsolutePath());
  }

  /**
   * Extracts Metadata from HTML using regex.
   *
   * @return Metadata with author and title, if they could be found, null if nothing could be retrieved
   */
  private Metadata extractMetadata() {
    Metadata metadata = null;
    if (html != null) {
      // The lazy match stops at the first </head>, and group(0) includes the head tags. Metadata
      // is built only when a head section is found.
      Pattern headPattern = Pattern.compile("<head.*?>((?:.|\\n|\\r)+?)</head>", Pattern.CASE_INSENSITIVE);
      Matcher headMatcher = headPattern.matcher(html);
      if (headMatcher.find()) {
        String headHtml = headMatcher.group(0);
        // This matches only if name comes before content, in double quotes. The greedy group runs
        // to the last quote that precedes a closing >.
        Pattern authorPattern = Pattern.compile("<meta\\s*name=\"author\"\\s*content=\"(.*)\"\\s*?>", Pattern.CASE_INSENSITIVE);
        Matcher authorMatcher = authorPattern.matcher(headHtml);
        String author = null;
        if (authorMatcher.find()) {
          author = authorMatcher.group(1);
        }
        Pattern titlePattern = Pattern.compile("<title>(.*)</title>", Pattern.CASE_INSENSITIVE);
        // The title is searched in the whole document, not only the head. Since . does not match a
        // line break, a title spread over several lines is not found.
        Matcher titleMatcher = titlePattern.matcher(html);
        String title = null;
        if (titleMatcher.find()) {
          title = titleMatcher.group(1);
        }

        metadata = new Metadata(author, title);
      }
    }
    return metadata;
  }

}
