/* Stand-in for the outside number parser's exception: a text that is no integer. */
package ro.dalvetec.basic.util;

/**
 * Thrown when a text is not a number.
 */
public class NumberFormatException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public NumberFormatException(String message) {
    super(message);
  }
}
