package com.valtevik.ZYL.license;

/**
 * Exceptie pentru ca nu s-a putut incarca fisierul de licenta
 */
public class LicenseFileException extends Exception {

  /**
   * Construieste un LicenseFileException.
   * @param message mesajul
   */
  public LicenseFileException(String message) {
    // Only the message is stored; no cause is attached.
    super(message);
  }
}
