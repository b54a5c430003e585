/*
 * Common contract for text extractors: each takes a file and optional parsing limits, and returns
 * a ParsingResult.
 */
package de.galtafen.parsing;

import java.io.File;

public interface Parser {

  public ParsingResult parse(File file) throws ParsingException, InterruptedException;
  public ParsingResult parse(File file, ParsingSettings settings) throws ParsingException, InterruptedException;
}
