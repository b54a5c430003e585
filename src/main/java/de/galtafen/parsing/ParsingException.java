/*
 * Checked failure raised when a file cannot be parsed, optionally with a message.
 */
package de.galtafen.parsing;

public class ParsingException extends Exception{
  public ParsingException(){
    super();
  }

  public ParsingException(String message){
    super(message);
  }
}
