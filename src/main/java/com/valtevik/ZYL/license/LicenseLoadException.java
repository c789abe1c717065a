package com.valtevik.ZYL.license;

/**
 * Exceptie pentru ca nu s-a putut incarca licenta
 */
public class LicenseLoadException extends Exception {
  
  /**
   * Construieste un LicenseLoadException.
   * @param message mesajul
   */
  public LicenseLoadException(String message) {
    // Only the message is stored; no cause is attached.
    super(message);
  }
}
