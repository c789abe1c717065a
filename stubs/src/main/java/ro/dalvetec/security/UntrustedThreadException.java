/* Stand-in for the outside sandbox: thrown by a checker that refuses a thread. */
package ro.dalvetec.security;

/**
 * A thread the user does not trust.
 */
public class UntrustedThreadException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public UntrustedThreadException(String message) {
    super(message);
  }
}
