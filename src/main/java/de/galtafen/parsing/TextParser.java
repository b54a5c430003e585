package de.galtafen.parsing;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TextParser implements Parser {

  /**
   * Reads a plain text file fully and returns all text
   *
   * @param inputFile plain text file, will get read using the platform default charset
   * @return file content
   */
  @Override
  public ParsingResult parse(File inputFile) throws ParsingException {
    return parse(inputFile, null);
  }

  /**
   * Settings are ignored. The whole file is read at once with the platform default charset, and
   * any IOException becomes a ParsingException without a message.
   */
  @Override
  public ParsingResult parse(File inputFile, ParsingSettings settings) throws ParsingException {
    try {
      return new ParsingResult(FileUtils.readFileToString(inputFile),
          1, 0, null, inputFile.getAbsolutePath());
    } catch (IOException e) {
      throw new ParsingException();
    }

  }
}
