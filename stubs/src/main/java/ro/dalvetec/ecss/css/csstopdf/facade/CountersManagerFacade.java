/* Stand-in for the outside CSS engine: CSS counters, computed in document order. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ro.dalvetec.ecss.css.CounterContent;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * Keeps the counter values at every element and pseudo-element.
 */
public class CountersManagerFacade {
  /**
   * The live counters: a stack of nested instances for each name.
   */
  private final Map<String, Deque<int[]>> live = new HashMap<>();
  /**
   * The values of the counters at each element and pseudo-element (outermost instance first).
   */
  private final Map<Object, Map<String, int[]>> snapshots = new IdentityHashMap<>();
  /**
   * The element that reset each counter instance.
   */
  private final Map<int[], Object> owners = new IdentityHashMap<>();
  /**
   * The style sheet, where the counter styles are found.
   */
  StyleSheetFacade styleSheet;
  /**
   * The counters created at document level.
   */
  List<String> rootFrame;

  /**
   * Applies counter-reset and counter-increment of an element or pseudo-element, and the implicit
   * increments of list items (list-item, one counter for each list) and footnotes (footnote), and
   * keeps the values.
   * 
   * @param styles Its styles.
   * @param node The element or pseudo-element.
   * @param frame The counters created in the scope of its parent.
   */
  void enter(Styles styles, Object node, List<String> frame) {
    String[] resets = tokens(styles.getProperty(Styles.KEY_COUNTER_RESET));
    for (int i = 0; i < resets.length; i++) {
      String name = resets[i];
      int value = i + 1 < resets.length && resets[i + 1].matches("-?\\d+") ? Integer.parseInt(resets[++i]) : 0;
      if (frame.contains(name)) {
        // A sibling reset the counter in the same scope: it starts again.
        live.get(name).peek()[0] = value;
      } else {
        int[] instance = {value};
        owners.put(instance, node);
        live.computeIfAbsent(name, k -> new ArrayDeque<>()).push(instance);
        frame.add(name);
      }
    }
    String[] increments = tokens(styles.getProperty(Styles.KEY_COUNTER_INCREMENT));
    String incremented = " ";
    for (int i = 0; i < increments.length; i++) {
      String name = increments[i];
      int by = i + 1 < increments.length && increments[i + 1].matches("-?\\d+") ? Integer.parseInt(increments[++i]) : 1;
      increment(name, by, frame);
      incremented += name + " ";
    }
    if ("list-item".equals(styles.getDisplay()) && !incremented.contains(" list-item ") && node instanceof AuthorElement) {
      // Every list numbers its items anew, unless the list itself reset the counter.
      Deque<int[]> instances = live.computeIfAbsent("list-item", k -> new ArrayDeque<>());
      if (!frame.contains("list-item")
          && (instances.isEmpty() || owners.get(instances.peek()) != ((AuthorElement) node).getParent())) {
        instances.push(new int[] {0});
        frame.add("list-item");
      }
      increment("list-item", 1, frame);
    }
    if ("footnote".equals(styles.getProperty(Styles.KEY_FLOAT)) && !incremented.contains(" footnote ")
        && node instanceof AuthorElement) {
      increment("footnote", 1, rootFrame);
    }
    Map<String, int[]> values = new HashMap<>();
    for (Map.Entry<String, Deque<int[]>> counter : live.entrySet()) {
      if (!counter.getValue().isEmpty()) {
        int[] stack = new int[counter.getValue().size()];
        Iterator<int[]> instances = counter.getValue().descendingIterator();
        for (int i = 0; i < stack.length; i++) {
          stack[i] = instances.next()[0];
        }
        values.put(counter.getKey(), stack);
      }
    }
    snapshots.put(node, values);
  }

  /**
   * Increments a counter, creating it in the given scope when there is none.
   */
  private void increment(String name, int by, List<String> frame) {
    Deque<int[]> instances = live.computeIfAbsent(name, k -> new ArrayDeque<>());
    if (instances.isEmpty()) {
      instances.push(new int[] {0});
      frame.add(name);
    }
    instances.peek()[0] += by;
  }

  /**
   * Ends the scope of the counters created in a frame.
   */
  void leave(List<String> frame) {
    for (String name : frame) {
      live.get(name).pop();
    }
  }

  /**
   * @return The words of a counter-reset or counter-increment value, none for "none".
   */
  private static String[] tokens(Object value) {
    String text = value == null ? "none" : value.toString().trim();
    return "none".equals(text) ? new String[0] : text.split("\\s+");
  }

  /**
   * @param ref An element or pseudo-element; a generated element takes the values of its parent.
   * @param name The counter name.
   * @param countersForm True for all the nested values (counters()), false for the innermost.
   * @return The formatted value, in the style of the counter() or counters() of ref that names
   *  the counter (decimal if none), <code>null</code> when ref is unknown.
   */
  public String getCounterValue(AuthorElementBaseInterface ref, String name, boolean countersForm) {
    Object node = ref;
    Map<String, int[]> values = snapshots.get(node);
    while (values == null && node instanceof AuthorElement) {
      node = ((AuthorElement) node).getParent();
      values = snapshots.get(node);
    }
    if (values == null) {
      return null;
    }
    String style = "decimal";
    String separator = ".";
    for (StaticContent item : styleSheet.contentItems((AuthorElementBaseInterface) (node == ref ? ref : node))) {
      if (item instanceof CounterContent && name.equals(((CounterContent) item).getCounterName())
          && (item.getType() == 3) == countersForm) {
        style = ((CounterContent) item).getListStyleType();
        separator = countersForm ? ((CounterContent) item).getSeparator() : separator;
        break;
      }
    }
    int[] stack = values.getOrDefault(name, new int[] {0});
    StringBuilder sb = new StringBuilder();
    for (int i = countersForm ? 0 : stack.length - 1; i < stack.length; i++) {
      sb.append(format(stack[i], style)).append(i + 1 < stack.length ? separator : "");
    }
    return sb.toString();
  }

  /**
   * @return A counter value in a list style.
   */
  static String format(int value, String style) {
    switch (style.toLowerCase()) {
      case "none": return "";
      case "disc": return "\u2022";
      case "circle": return "\u25E6";
      case "square": return "\u25AA";
      case "decimal-leading-zero": return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
      case "lower-roman": return roman(value).toLowerCase();
      case "upper-roman": return roman(value);
      case "lower-alpha": case "lower-latin": return alphabetic(value, 'a', 26);
      case "upper-alpha": case "upper-latin": return alphabetic(value, 'A', 26);
      case "lower-greek": return alphabetic(value, '\u03B1', 24);
      default: return String.valueOf(value);
    }
  }

  /**
   * @return The roman numeral (decimal outside 1-3999).
   */
  private static String roman(int value) {
    if (value < 1 || value > 3999) {
      return String.valueOf(value);
    }
    int[] numbers = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    String[] letters = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < numbers.length; i++) {
      for (; value >= numbers[i]; value -= numbers[i]) {
        sb.append(letters[i]);
      }
    }
    return sb.toString();
  }

  /**
   * @return a, b, … z, aa, ab… (decimal below 1).
   */
  private static String alphabetic(int value, char first, int letters) {
    if (value < 1) {
      return String.valueOf(value);
    }
    StringBuilder sb = new StringBuilder();
    for (; value > 0; value = (value - 1) / letters) {
      sb.insert(0, (char) (first + (value - 1) % letters));
    }
    return sb.toString();
  }
}
