/*
 * Shared CSS property names and keyword values kept as string constants: display kinds, page and
 * counter-reset properties, orientations, and the first/last/blank/left/right page keywords.
 * Classes that implement or import the interface read them directly. Every field is implicitly
 * public, static and final, and every one except TABLE_CELL is a compile-time constant.
 */
package com.valtevik.chemistry.css;

public interface CssConstants {
  public static final String ALL = "all";
  public static final String AUTO = "auto";
  public static final String BACKGROUND_IMAGE = "background-image";
  public static final String BLOCK = "block";
  public static final String COLUMN_SPAN = "column-span";
  public static final String CONTENT = "content";
  public static final String COUNTER_RESET = "counter-reset";
  public static final String DISPLAY = "display";
  public static final String FOOTNOTE = "footnote";
  public static final String HEIGHT = "height";
  public static final String IMAGE_RESOLUTION = "image-resolution";
  public static final String INLINE = "inline";
  public static final String ITALIC = "italic";
  public static final String LANDSCAPE = "landscape";
  public static final String NONE = "none";
  public static final String OBLIQUE = "oblique";
  public static final String PAGE = "page";
  public static final String START = "start";
  public static final String PORTRAIT = "portrait";
  public static final String RTL = "rtl";
  public static final String SIZE = "size";
  public static final String TABLE = "table";
  /**
   * Typed Object and filled by a method call, so this is not a compile-time constant. It is read
   * at run time rather than inlined into callers, and it cannot be used as a switch case label.
   */
  public static final Object TABLE_CELL = initTableCell();
  public static final String TRANSFORM_ROTATION = "transform-rotation";
  public static final String TRANSFORM = "transform";
  public static final String ROTATE = "rotate";
  public static final String WIDTH = "width";
  public static final String FIRST = "first";
  public static final String LAST = "last";
  public static final String BLANK = "blank";
  public static final String LEFT = "left";
  public static final String RIGHT = "right";
  public static final String ORIENTATION = "orientation";
  public static final String BEFORE = "before";
  public static final String AFTER = "after";
  public static final String LIST_STYLE_IMAGE = "list-style-image";
  public static final String LIST_ITEM = "list-item";
  public static final String PAGE_BREAK_AFTER = "page-break-after";
  public static final String PAGE_BREAK_BEFORE = "page-break-before";
  public static final String OXY_PAGE_GROUP = "oxy-page-group";

  /**
   * Implicitly public static interface method, run during interface initialization to supply the
   * value of TABLE_CELL.
   */
  static Object initTableCell() {
		return "table-cell";
	}
}
