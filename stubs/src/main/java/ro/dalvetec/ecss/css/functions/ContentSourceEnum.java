/* Stand-in for the outside CSS engine: the argument of content(). */
package ro.dalvetec.ecss.css.functions;

/**
 * What content() takes from the element.
 */
public enum ContentSourceEnum {
  TEXT, BEFORE, AFTER, FIRST_LETTER, MARKER
}
