/* Stand-in for the outside CSS engine: the computed styles of an element or pseudo-element. */
package ro.dalvetec.ecss.css;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

import org.w3c.css.sac.LexicalUnit;

/**
 * Computed property values, by property index. A property that no rule sets and that is not
 * inherited is <code>null</code>.
 */
public class Styles implements Cloneable {
  /**
   * The property names, by index.
   */
  private static final List<String> NAMES = new ArrayList<>();
  /**
   * The inherited properties.
   */
  private static final BitSet INHERITED = new BitSet();

  public static final int KEY_COLOR = key("color", true);
  public static final int KEY_FONT_FAMILY = key("font-family", true);
  public static final int KEY_FONT_SIZE = key("font-size", true);
  public static final int KEY_FONT_STYLE = key("font-style", true);
  public static final int KEY_FONT_VARIANT = key("font-variant", true);
  public static final int KEY_FONT_WEIGHT = key("font-weight", true);
  public static final int KEY_FONT = key("font", false);
  public static final int KEY_LINE_HEIGHT = key("line-height", true);
  public static final int KEY_TEXT_ALIGN = key("text-align", true);
  public static final int KEY_TEXT_ALIGN_LAST = key("text-align-last", true);
  public static final int KEY_TEXT_INDENT = key("text-indent", true);
  public static final int KEY_TEXT_TRANSFORM = key("text-transform", true);
  public static final int KEY_LETTER_SPACING = key("letter-spacing", true);
  public static final int KEY_WORD_SPACING = key("word-spacing", true);
  public static final int KEY_WHITE_SPACE = key("white-space", true);
  public static final int KEY_DIRECTION = key("direction", true);
  public static final int KEY_VISIBILITY = key("visibility", true);
  public static final int KEY_HYPHENS = key("hyphens", true);
  public static final int KEY_ORPHANS = key("orphans", true);
  public static final int KEY_WIDOWS = key("widows", true);
  public static final int KEY_LIST_STYLE_TYPE = key("list-style-type", true);
  public static final int KEY_LIST_STYLE_POSITION = key("list-style-position", true);
  public static final int KEY_LIST_STYLE_IMAGE = key("list-style-image", true);
  public static final int KEY_BORDER_COLLAPSE = key("border-collapse", true);
  public static final int KEY_BORDER_SPACING = key("border-spacing", true);
  public static final int KEY_EMPTY_CELLS = key("empty-cells", true);
  public static final int KEY_CAPTION_SIDE = key("caption-side", true);
  public static final int KEY_IMAGE_RESOLUTION = key("image-resolution", true);
  public static final int KEY_DISPLAY = key("display", false);
  public static final int KEY_IMPOSED_DISPLAY = key("-x-imposed-display", false);
  public static final int KEY_FLOAT = key("float", false);
  public static final int KEY_CLEAR = key("clear", false);
  public static final int KEY_POSITION = key("position", false);
  public static final int KEY_TOP = key("top", false);
  public static final int KEY_RIGHT = key("right", false);
  public static final int KEY_BOTTOM = key("bottom", false);
  public static final int KEY_LEFT = key("left", false);
  public static final int KEY_WIDTH = key("width", false);
  public static final int KEY_HEIGHT = key("height", false);
  public static final int KEY_MIN_WIDTH = key("min-width", false);
  public static final int KEY_MAX_WIDTH = key("max-width", false);
  public static final int KEY_MIN_HEIGHT = key("min-height", false);
  public static final int KEY_MAX_HEIGHT = key("max-height", false);
  public static final int KEY_MARGIN_TOP = key("margin-top", false);
  public static final int KEY_MARGIN_RIGHT = key("margin-right", false);
  public static final int KEY_MARGIN_BOTTOM = key("margin-bottom", false);
  public static final int KEY_MARGIN_LEFT = key("margin-left", false);
  public static final int KEY_PADDING_TOP = key("padding-top", false);
  public static final int KEY_PADDING_RIGHT = key("padding-right", false);
  public static final int KEY_PADDING_BOTTOM = key("padding-bottom", false);
  public static final int KEY_PADDING_LEFT = key("padding-left", false);
  public static final int KEY_BORDER_TOP_WIDTH = key("border-top-width", false);
  public static final int KEY_BORDER_RIGHT_WIDTH = key("border-right-width", false);
  public static final int KEY_BORDER_BOTTOM_WIDTH = key("border-bottom-width", false);
  public static final int KEY_BORDER_LEFT_WIDTH = key("border-left-width", false);
  public static final int KEY_BORDER_TOP_STYLE = key("border-top-style", false);
  public static final int KEY_BORDER_RIGHT_STYLE = key("border-right-style", false);
  public static final int KEY_BORDER_BOTTOM_STYLE = key("border-bottom-style", false);
  public static final int KEY_BORDER_LEFT_STYLE = key("border-left-style", false);
  public static final int KEY_BORDER_TOP_COLOR = key("border-top-color", false);
  public static final int KEY_BORDER_RIGHT_COLOR = key("border-right-color", false);
  public static final int KEY_BORDER_BOTTOM_COLOR = key("border-bottom-color", false);
  public static final int KEY_BORDER_LEFT_COLOR = key("border-left-color", false);
  public static final int KEY_OUTLINE_WIDTH = key("outline-width", false);
  public static final int KEY_OUTLINE_STYLE = key("outline-style", false);
  public static final int KEY_OUTLINE_COLOR = key("outline-color", false);
  public static final int KEY_BACKGROUND_COLOR = key("background-color", false);
  public static final int KEY_BACKGROUND_IMAGE = key("background-image", false);
  public static final int KEY_BACKGROUND_REPEAT = key("background-repeat", false);
  public static final int KEY_BACKGROUND_POSITION = key("background-position", false);
  public static final int KEY_VERTICAL_ALIGN = key("vertical-align", false);
  public static final int KEY_TEXT_DECORATION_LINE = key("text-decoration-line", false);
  public static final int KEY_TEXT_DECORATION_COLOR = key("text-decoration-color", false);
  public static final int KEY_TEXT_DECORATION_STYLE = key("text-decoration-style", false);
  public static final int KEY_OVERFLOW = key("overflow", false);
  public static final int KEY_TABLE_LAYOUT = key("table-layout", false);
  public static final int KEY_COLUMN_SPAN = key("column-span", false);
  public static final int KEY_COLUMN_COUNT = key("column-count", false);
  public static final int KEY_COLUMN_GAP = key("column-gap", false);
  public static final int KEY_TRANSFORM = key("transform", false);
  public static final int KEY_PAGE = key("page", false);
  public static final int KEY_PAGE_BREAK_BEFORE = key("page-break-before", false);
  public static final int KEY_PAGE_BREAK_AFTER = key("page-break-after", false);
  public static final int KEY_PAGE_BREAK_INSIDE = key("page-break-inside", false);
  public static final int KEY_COUNTER_RESET = key("counter-reset", false);
  public static final int KEY_COUNTER_INCREMENT = key("counter-increment", false);
  public static final int KEY_MIXED_CONTENT = key("content", false);
  public static final int KEY_STRING_SET = key("string-set", false);
  public static final int KEY_BOOKMARK_LABEL = key("bookmark-label", false);
  public static final int KEY_BOOKMARK_LEVEL = key("bookmark-level", false);
  public static final int KEY_BOOKMARK_STATE = key("bookmark-state", false);
  public static final int KEY_LINK = key("link", false);
  public static final int KEY_OXY_PDF_META_AUTHOR = key("oxy-pdf-meta-author", false);
  public static final int KEY_OXY_PDF_META_TITLE = key("oxy-pdf-meta-title", false);
  public static final int KEY_OXY_PDF_META_DESCRIPTION = key("oxy-pdf-meta-description", false);
  public static final int KEY_OXY_PDF_META_KEYWORD = key("oxy-pdf-meta-keyword", false);
  public static final int KEY_OXY_PDF_META_KEYWORDS = key("oxy-pdf-meta-keywords", false);
  public static final int KEY_OXY_PDF_META_CUSTOM = key("oxy-pdf-meta-custom", false);
  public static final int KEY_EMPTY_CELLS_BOOLEAN = key("-x-empty-cells-boolean", false);
  public static final int KEY_DIRECT_WHITESPACE = key("-x-direct-whitespace", false);
  public static final int KEY_NON_FOLDABLE_CHILD_NAME = key("-x-non-foldable-child", false);
  public static final int KEY_FOLDABLE = key("-x-foldable", false);
  public static final int KEY_SHOW_PLACEHOLDER = key("-x-show-placeholder", false);

  /**
   * The number of properties.
   */
  protected static final int pmCounter = NAMES.size();

  /**
   * The values, by property index.
   */
  private Object[] values = new Object[pmCounter];

  /**
   * Constructor: no property set.
   * 
   * @param unused Not used.
   */
  public Styles(boolean unused) {
  }

  /**
   * Registers a property.
   */
  private static int key(String name, boolean inherited) {
    NAMES.add(name);
    INHERITED.set(NAMES.size() - 1, inherited);
    return NAMES.size() - 1;
  }

  /**
   * @param name A property name.
   * @return Its index, -1 if it is not known.
   */
  public static int getPropertyIndex(String name) {
    return NAMES.indexOf(name);
  }

  /**
   * @param index A property index.
   * @return The CSS name.
   */
  public static String getPropertyName(int index) {
    return NAMES.get(index);
  }

  /**
   * @param index A property index.
   * @return True if the property is inherited.
   */
  public static boolean isInheritable(int index) {
    return INHERITED.get(index);
  }

  /**
   * @return The number of properties.
   */
  public int getRecognizedPropertiesNumber() {
    return pmCounter;
  }

  /**
   * @param index A property index.
   * @return The computed value, <code>null</code> if not set.
   */
  public Object getProperty(int index) {
    return values[index];
  }

  /**
   * @param index A property index.
   * @param value The computed value.
   */
  public void setProperty(int index, Object value) {
    values[index] = value;
  }

  /**
   * Sets a computed value; the engine calls it for every property it computes.
   * 
   * @param index A property index.
   * @param value The computed value.
   * @param lexicalUnit The declared value it was computed from.
   */
  public void setProperty(int index, Object value, LexicalUnit lexicalUnit) {
    values[index] = value;
  }

  /**
   * @param index A property index.
   * @return <code>null</code>: the base class keeps no lexical units.
   */
  public LexicalUnit getLexicalUnit(int index) {
    return null;
  }

  /**
   * @return The link target, <code>null</code> if none.
   */
  public String getLinkURL() {
    return (String) values[KEY_LINK];
  }

  /**
   * @return The display, an interned string ("inline" when not set).
   */
  public String getDisplay() {
    Object display = values[KEY_DISPLAY];
    return display == null ? "inline" : ((String) display).intern();
  }

  /**
   * @return <code>false</code>: the display is never left to the context.
   */
  public boolean isMorphDisplay() {
    return false;
  }

  /**
   * @return True for an inline display.
   */
  public boolean isInline() {
    return getDisplay().startsWith("inline");
  }

  /**
   * @return The text decoration lines, {"none"} when not set.
   */
  public String[] getTextDecorationLine() {
    Object lines = values[KEY_TEXT_DECORATION_LINE];
    return lines == null ? new String[] {"none"} : ((String) lines).split(" ");
  }

  /**
   * @return The border style, "none" when not set.
   */
  public String getBorderLeftStyle() {
    return keyword(KEY_BORDER_LEFT_STYLE);
  }

  /**
   * @return The border style, "none" when not set.
   */
  public String getBorderRightStyle() {
    return keyword(KEY_BORDER_RIGHT_STYLE);
  }

  /**
   * @return The border style, "none" when not set.
   */
  public String getBorderTopStyle() {
    return keyword(KEY_BORDER_TOP_STYLE);
  }

  /**
   * @return The border style, "none" when not set.
   */
  public String getBorderBottomStyle() {
    return keyword(KEY_BORDER_BOTTOM_STYLE);
  }

  /**
   * @return The outline style, "none" when not set.
   */
  public String getOutlineStyle() {
    return keyword(KEY_OUTLINE_STYLE);
  }

  /**
   * @return The value of a keyword property, "none" when not set.
   */
  private String keyword(int index) {
    return values[index] == null ? "none" : (String) values[index];
  }

  /**
   * @return The direction, an interned string ("ltr" when not set).
   */
  public String getDirection() {
    Object direction = values[KEY_DIRECTION];
    return direction == null ? "ltr" : ((String) direction).intern();
  }

  /**
   * @return The items of the content property, <code>null</code> if not set.
   */
  public StaticContent[] getMixedContent() {
    return (StaticContent[]) values[KEY_MIXED_CONTENT];
  }

  @Override
  public Object clone() {
    try {
      Styles copy = (Styles) super.clone();
      copy.values = values.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Styles && java.util.Arrays.deepEquals(values, ((Styles) obj).values);
  }

  @Override
  public int hashCode() {
    return java.util.Arrays.deepHashCode(values);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < pmCounter; i++) {
      if (values[i] != null) {
        sb.append(NAMES.get(i)).append(": ").append(Objects.toString(values[i])).append("; ");
      }
    }
    return sb.append('}').toString();
  }
}
