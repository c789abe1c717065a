package com.valtevik.ZYL.license;

/**
 * Exceptie de baza pentru licente.
 */
public class LicenseBaseException extends Exception {

  /**
   * Construieste un LicenseBaseException.
   * @param message mesajul
   */
  public LicenseBaseException(String message) {
    super(message);
  }
}
