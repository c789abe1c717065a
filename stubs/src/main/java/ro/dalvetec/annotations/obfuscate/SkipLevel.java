/* Stand-in for the outside obfuscation annotations: which members an obfuscator leaves alone. It changes nothing. */
package ro.dalvetec.annotations.obfuscate;

/**
 * How much of a kind of member keeps its name.
 */
public enum SkipLevel {
  /**
   * Not said.
   */
  NOT_SPECIFIED,
  /**
   * The public members.
   */
  PUBLIC
}
