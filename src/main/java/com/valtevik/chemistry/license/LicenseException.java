package com.valtevik.chemistry.license;

/**
 * The license is missing, cannot be read or is not valid.
 */
public class LicenseException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public LicenseException(String message) {
    super(message);
  }
}
