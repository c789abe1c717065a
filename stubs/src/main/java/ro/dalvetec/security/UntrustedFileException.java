/* Stand-in for the outside sandbox: thrown by a checker that refuses a file. */
package ro.dalvetec.security;

/**
 * A file the user does not trust.
 */
public class UntrustedFileException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public UntrustedFileException(String message) {
    super(message);
  }
}
