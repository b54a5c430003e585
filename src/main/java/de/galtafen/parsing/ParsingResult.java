/*
 * Immutable value returned by parsers, bundling extracted text, page counts, metadata and the
 * source file path.
 */
package de.galtafen.parsing;

public class ParsingResult {



  /**
   * Shared sentinel with null text, path and metadata and -1 page counts; the PDF and HTML parsers
   * return it when the time limit is exceeded.
   */
  public static final ParsingResult EMPTY_RESULT = new ParsingResult(null, -1, -1, null, null);

  private final int totalPages;
  private final int skippedPages;
  private final String text;
  private final Metadata metadata;
  private final String filepath;

  public ParsingResult(String text, int totalPages, int skippedPages, Metadata metadata, String filepath){
    this.totalPages = totalPages;
    this.skippedPages = skippedPages;
    this.text = text;
    this.metadata = metadata;
    this.filepath = filepath;
  }

  public int getTotalPages() {
    return totalPages;
  }

  public int getSkippedPages() {
    return skippedPages;
  }

  public String getText() {
    return text;
  }

  public Metadata getMetadata() {
    return metadata;
  }

  public String getFilepath() {
    return filepath;
  }

  @Override
  public String toString() {
    return "ParseResult{" +
        "totalPages=" + totalPages +
        ", skippedPages=" + skippedPages +
        ", text='" + text + '\'' +
        ", metadata="+ metadata +
        ", filepath='" + filepath + '\'' +
        '}';
  }

  /**
   * True for null or zero-length text, so a result with pages but no extracted text also counts as
   * empty.
   */
  public boolean isEmpty(){
    return text == null || text.isEmpty();
  }
  
  
}
