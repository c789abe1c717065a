/* Stand-in for the outside crypto helper: a one-way digest (SHA-256, hex) of its arguments. It decodes nothing. */
package ro.dalvetec.basic.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way digests of texts.
 */
public class Crypto {

  /**
   * @param text The text.
   * @return The digest of the text.
   */
  public static String crypt(String text) {
    return crypt("", text);
  }

  /**
   * @param key The key.
   * @param text The text.
   * @return The digest of the key and the text.
   */
  public static String crypt(String key, String text) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(key.getBytes(StandardCharsets.UTF_8));
      digest.update((byte) 0);
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
