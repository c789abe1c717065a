package com.valtevik.ZYL.license;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Citeste si verifica cheile de licenta.
 */
public class LicenseParser {

  /**
   * Reads the properties of a license key, one <code>Key=value</code> per line once the legacy
   * keys are fixed.
   * 
   * @param content The license key text.
   * @return The properties, as {@link License#License(Properties)} reads them.
   * @throws InvalidLicenseException When the text cannot be read.
   */
  public static Properties parse(String content) throws InvalidLicenseException {
    Properties properties = new Properties();
    try {
      properties.load(new StringReader(License.fixLegacyKeys(content)));
    } catch (IOException | IllegalArgumentException e) {
      throw new InvalidLicenseException("Unreadable license key: " + e.getMessage());
    }
    return properties;
  }

  /**
   * Verifies the signature of a license. No signature can be verified here, so every license is
   * refused.
   * 
   * @param license The license.
   * @throws InvalidLicenseException Always.
   */
  public static void validate(License license) throws InvalidLicenseException {
    throw new InvalidLicenseException("The license signature cannot be verified.");
  }
}
