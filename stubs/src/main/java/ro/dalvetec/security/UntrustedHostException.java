/* Stand-in for the outside sandbox: thrown by a checker that refuses a host. */
package ro.dalvetec.security;

/**
 * A host the user does not trust.
 */
public class UntrustedHostException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public UntrustedHostException(String message) {
    super(message);
  }
}
