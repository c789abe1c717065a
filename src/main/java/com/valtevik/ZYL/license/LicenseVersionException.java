package com.valtevik.ZYL.license;

/**
 * Versiunea din licenta este mai veche decat versiunea aplicatiei.
 */
public class LicenseVersionException extends LicenseBaseException {
  /**
   * Versiunea ceruta de aplicatie.
   */
  private String expected;
  /**
   * Versiunea din licenta.
   */
  private String actual;
  
  /**
   * Construieste un LicenseVersionException.
   * @param expected versiunea ceruta de aplicatie.
   * @param actual versiunea din licenta.
   */
  public LicenseVersionException(String expected, String actual) {
    // The message carries only the license's version; getExpected holds the application's version.
    super(actual);
    this.expected = expected;
    this.actual = actual;    
  }
  
  public String getExpected() {
    return expected;
  }
  
  public String getActual(){
    return actual;
  }
}
