/* Stand-in for the outside string list helper: splits a comma separated list. */
package ro.dalvetec.basic.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits texts into lists.
 */
public class StringListUtil {

  /**
   * Splits a list.
   * 
   * @param text The list text, may be <code>null</code>.
   * @param trim <code>true</code> to trim each item.
   * @param keepEmpty <code>true</code> to keep empty items.
   * @param separators The separator characters, <code>null</code> for a comma.
   * @return The items, in a list that can be changed.
   */
  public static List<String> extractStringList(String text, boolean trim, boolean keepEmpty, String separators) {
    List<String> items = new ArrayList<>();
    if (text != null) {
      String separatorPattern = "[" + Pattern.quote(separators == null ? "," : separators) + "]";
      for (String item : text.split(separatorPattern, -1)) {
        if (trim) {
          item = item.trim();
        }
        if (keepEmpty || !item.isEmpty()) {
          items.add(item);
        }
      }
    }
    return items;
  }
}
