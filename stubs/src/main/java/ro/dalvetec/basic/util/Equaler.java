/* Stand-in for the outside equality helper: null-safe equality. */
package ro.dalvetec.basic.util;

import java.util.Objects;

/**
 * Compares objects that may be null.
 */
public class Equaler {

  /**
   * @param first The first object, may be <code>null</code>.
   * @param second The second object, may be <code>null</code>.
   * @return <code>true</code> when both are <code>null</code> or they are equal.
   */
  public static boolean verifyEquals(Object first, Object second) {
    return Objects.deepEquals(first, second);
  }
}
