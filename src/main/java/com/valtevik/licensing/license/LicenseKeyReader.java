package com.valtevik.licensing.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the license key from a license key file.
 */
public class LicenseKeyReader {

  /**
   * Reads the key text.
   * 
   * @param is The content of the license key file. It is not closed.
   * @return The key text, trimmed, or <code>null</code> when the file holds no key text.
   * @throws IOException When the file cannot be read.
   */
  public static String readLicenseKey(InputStream is) throws IOException {
    String key = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
    return key.isEmpty() ? null : key;
  }
}
