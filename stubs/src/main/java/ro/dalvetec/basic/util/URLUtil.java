/* Stand-in for the outside URL helper: masks the passwords of URLs in a text. */
package ro.dalvetec.basic.util;

import java.util.regex.Pattern;

/**
 * URL utilities.
 */
public class URLUtil {

  /**
   * The user information of a URL: the scheme and user (group 1), then the password.
   */
  private static final Pattern USER_PASSWORD = Pattern.compile("(\\b[a-zA-Z][\\w+.-]*://[^\\s/:@]*):[^\\s/@]*@");

  /**
   * Masks the passwords in the URLs of a text.
   * 
   * @param text The text.
   * @return The text with each password replaced by asterisks, or the same text when it holds none.
   */
  public static String filterPasswords(String text) {
    return USER_PASSWORD.matcher(text).replaceAll("$1:***@");
  }
}
