package de.galtafen.parsing;

/**
 * Author and title of a document; either may be null when the file does not name it.
 */
public class Metadata {

  private final String author;
  private final String title;

  public Metadata(String author, String title) {
    this.author = author;
    this.title = title;
  }

  public String getAuthor() {
    return author;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public String toString() {
    return "Metadata{" +
        "author='" + author + '\'' +
        ", title='" + title + '\'' +
        '}';
  }
}
