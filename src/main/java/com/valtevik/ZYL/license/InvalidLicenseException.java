package com.valtevik.ZYL.license;

/**
 * Exceptie pentru ca licenta nu este valida.
 */
public class InvalidLicenseException extends LicenseBaseException {
  
  /**
   * Construieste un InvalidLicenseException.
   * @param message mesajul
   */
  public InvalidLicenseException(String message) {
    super(message);
  }
}
