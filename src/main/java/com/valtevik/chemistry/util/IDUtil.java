package com.valtevik.chemistry.util;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ID utility methods
 * 
 *
 */
public class IDUtil {

  /**
   * Do not instantiate this class, this is a utility class.
   */
  private IDUtil() {
  }
  
  /**
   * Replaces all the random IDs with some predictive IDs (generated-id-1, generated-id-2...).
   * 
   * @param documentData Document data to use.
   * 
   * @return Document with predictive IDs
   */
  public static String changeToPredictiveIDs(String documentData) {
    String result = documentData;

    // An ID is "d" plus at least three lowercase hex digits. It must come after a quote or comma
    // and before a quote or closing parenthesis.
    Pattern pattern = Pattern.compile("(\\\"|\\,)d([a-f0-9][a-f0-9][a-f0-9]+)(\\\"|\\))");
    Matcher matcher = pattern.matcher(result);
    // Longer IDs come first, so an ID is replaced before any shorter one that is its prefix.
    Map<String, String> ids = new TreeMap<>(
        Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()));
    int index = 0;
    while (matcher.find()) {
      String id = matcher.group(2);
      // Numbers follow the order of first occurrence, and a repeated ID keeps its number. For
      // example, "d0a1f" ... "d0a1f" ... "d2b3c" maps to generated-id-1, generated-id-1,
      // generated-id-2.
      if (!ids.containsKey(id)) {
        index++;
        ids.put(id, "generated-id-" + index);
      }
    }

    for (Map.Entry<String, String> entry : ids.entrySet()) {
      // The replacement drops the leading "d" along with the digits and keeps the surrounding
      // delimiters. It covers every occurrence of "d"+id in the text, not only the matched ones.
      result = result.replace("d" + entry.getKey(), entry.getValue());
    }

    return result;
  }
}
