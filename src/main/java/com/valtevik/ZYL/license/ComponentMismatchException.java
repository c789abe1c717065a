package com.valtevik.ZYL.license;

/**
 * Componentele unei licente nu corespund cu componentele cu care se lucreaza.
 */
public class ComponentMismatchException extends InvalidLicenseException {
  /**
   * Considera continutul licentei pe email-based sau nu.
   */
  private boolean emailBased = false;
  
    /**
    * Construieste un ComponentMismatchException.
    * 
    * @param message  mesajul
    * @param emailBased <code>true</code> daca licenta este email-based, 
    * <code>false</code> altfel. 
    */
  public ComponentMismatchException(String message, boolean emailBased) {
    super(message);
    // Kept so callers can choose the email-based wording without parsing the message.
    this.emailBased = emailBased;
  }
  
  /**
   * True when the first license component or the first requested component contains '@'.
   */
  public boolean getEmailBased() {
    return emailBased;
  }
}
