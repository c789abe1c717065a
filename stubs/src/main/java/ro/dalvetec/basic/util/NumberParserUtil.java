/* Stand-in for the outside number parser: parses decimal integers, refusing other text with its own checked exception. */
package ro.dalvetec.basic.util;

/**
 * Parses numbers.
 */
public class NumberParserUtil {

  /**
   * Parses a decimal integer.
   * 
   * @param text The text.
   * @return The integer.
   * @throws NumberFormatException When the text is no integer.
   */
  public static int parseInt(String text) throws NumberFormatException {
    try {
      return Integer.parseInt(text);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException("Not an integer: " + text);
    }
  }
}
