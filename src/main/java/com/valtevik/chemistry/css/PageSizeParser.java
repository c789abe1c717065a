/*
 * Turns the value of a CSS page size property into a PageSize, and resolves size names from a
 * static table of ISO A, B and C sizes and of US and ANSI sizes, all given in inches. The table is
 * filled once, when the class loads, and all instances share it. parsePageSize walks the chain of
 * lexical units. The chain is either one or two lengths, or one keyword that names a size, gives
 * "auto" or gives an orientation, and then an optional orientation keyword. When no width or
 * height is found, they stay null; this is logged and still returned.
 */
package com.valtevik.chemistry.css;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.w3c.css.sac.LexicalUnit;

import ro.dalvetec.ecss.css.csstopdf.facade.LexicalUnitFacade;

/**
 * Provides services for working with the page size. 
 */
public class PageSizeParser {

  /**
   * Keys are stored in upper case, because parsePageSize upper-cases the value before the lookup.
   */
  private static HashMap<String, PageSize> sizesByName = new LinkedHashMap<>(45);
  /**
   * Used when the value is "auto"; it is read from the table after the table is filled.
   */
  private static final PageSize defaultSize;
  private static final Logger logger;

  static {
    // Each entry gives width before height and uses the three-argument constructor, so its
    // orientation is "portrait".
    sizesByName.put("A0",  new PageSize("A0",   "33.1in", "46.8in"));
    sizesByName.put("A1",  new PageSize("A1",   "23.4in", "33.1in"));
    sizesByName.put("A2",  new PageSize("A2",   "16.5in",  "23.4in"));
    sizesByName.put("A3",  new PageSize("A3",   "11.7in",  "16.5in"));
    sizesByName.put("A4",  new PageSize("A4",   "8.27in",  "11.69in"));
    sizesByName.put("A5",  new PageSize("A5",   "5.83in",  "8.27in"));
    sizesByName.put("A6",  new PageSize("A6",   "4.13in",  "5.83in"));
    sizesByName.put("A7",  new PageSize("A7",   "2.91in",  "4.13in"));
    sizesByName.put("A8",  new PageSize("A8",   "2.05in",  "2.91in"));
    sizesByName.put("A9",  new PageSize("A9",   "1.46in",  "2.05in"));
    sizesByName.put("A10", new PageSize("A10", "1.02in",  "1.46in"));
    sizesByName.put("B0",  new PageSize("B0",   "39.4in", "55.7in"));
    sizesByName.put("B1",  new PageSize("B1",   "27.8in", "39.4in"));
    sizesByName.put("B2",  new PageSize("B2",   "19.7in", "27.8in"));
    sizesByName.put("B3",  new PageSize("B3",   "13.9in", "19.7in"));
    sizesByName.put("B4",  new PageSize("B4",   "9.84in", "13.9in"));
    sizesByName.put("B5",  new PageSize("B5",   "6.93in", "9.84in"));
    sizesByName.put("B6",  new PageSize("B6",   "4.92in", "6.93in"));
    sizesByName.put("B7",  new PageSize("B7",   "3.46in", "4.92in"));
    sizesByName.put("B8",  new PageSize("B8",   "2.44in", "3.46in"));
    sizesByName.put("B9",  new PageSize("B9",   "1.73in", "2.44in"));
    sizesByName.put("B10", new PageSize("B10", "1.22in", "1.73in"));
    sizesByName.put("C0",  new PageSize("C0",   "36.1in", "51.1in"));
    sizesByName.put("C1",  new PageSize("C1",   "25.5in", "36.1in"));
    sizesByName.put("C2",  new PageSize("C2",   "18.0in",  "25.5in"));
    sizesByName.put("C3",  new PageSize("C3",   "12.8in",  "18.0in"));
    sizesByName.put("C4",  new PageSize("C4",   "9.02in",  "12.8in"));
    sizesByName.put("C5",  new PageSize("C5",   "6.38in",  "9.02in"));
    sizesByName.put("C6",  new PageSize("C6",   "4.49in",  "6.38in"));
    sizesByName.put("C7",  new PageSize("C7",   "3.19in",  "4.49in"));
    sizesByName.put("C8",  new PageSize("C8",   "2.24in",  "3.19in"));
    sizesByName.put("C9",  new PageSize("C9",   "1.57in",  "2.24in"));
    sizesByName.put("C10", new PageSize("C10", "1.10in",  "1.57in"));
    sizesByName.put("LETTER", new PageSize("LETTER",       "8.5in",    "11.0in"));
    sizesByName.put("US-LETTER", new PageSize("US-LETTER", "8.5in",  "11.0in"));
    sizesByName.put("US-LEGAL", new PageSize("US-LEGAL",   "8.5in",   "14.0in"));
    sizesByName.put("US-EXECUTIVE", new PageSize("US-EXECUTIVE","7.25in", "10.5in"));
    sizesByName.put("US-FOLIO", new PageSize("US-FOLIO",   "8.5in",   "13.0in"));
    sizesByName.put("US-GOVERNMENT", new PageSize("US-GOVERNMENT","8.0in","11.0in"));
    // US-LEDGER is the only entry whose width is greater than its height, although its orientation
    // still reads "portrait".
    sizesByName.put("US-LEDGER", new PageSize("US-LEDGER",   "17.0in",  "11.0in"));
    sizesByName.put("US-TABLOID", new PageSize("US-TABLOID", "11.0in",  "17.0in"));
    sizesByName.put("US-STATEMENT", new PageSize("US-STATEMENT","5.5in","8.5in"));
    sizesByName.put("ANSI-A", new PageSize("ANSI-A","8.5in","11in"));
    sizesByName.put("ANSI-B", new PageSize("ANSI-B","11in","17in"));
    sizesByName.put("ANSI-C", new PageSize("ANSI-C","17in","22in"));
    sizesByName.put("ANSI-D", new PageSize("ANSI-D","22in","34in"));
    sizesByName.put("ANSI-E", new PageSize("ANSI-E","34in","44in"));
    // Must come after the puts, or the lookup would return null.
    defaultSize  = sizesByName.get("US-LETTER");
    logger = Logger.getLogger(PageSizeParser.class.getName());
  }

  /**
   * Parse the page size value.
   * 
   * [ <length>{1,2} | auto | <page-size> ] || [ portrait | landscape ]
   * 
   * @param lu Property value.
   * 
   * @return The data as PageSize object.
   */
  public PageSize parsePageSize(LexicalUnit lu) {
    // Each of these stays null unless a branch below sets it, and the returned PageSize carries
    // any nulls as they are.
    String width = null;
    String height = null;
    String sizeName = null;
    String orientation = null;
    // The named size, if the value gives one
    PageSize namedSize = null;
    
    LexicalUnit current = lu;
    if (current != null) {
      // A length keeps its own unit, and float concatenation adds a fraction: "210mm 297mm" gives
      // the width "210.0mm" and the height "297.0mm".
      if (LexicalUnitFacade.isLength(current)) {
        width = current.getFloatValue() + current.getDimensionUnitText();
        // The next optional value
        current = current.getNextLexicalUnit();
        if (current != null) {
          if (LexicalUnitFacade.isLength(current)) {
            height = current.getFloatValue() + current.getDimensionUnitText();
            // The next optional value
            current = current.getNextLexicalUnit();
          } else {
						// One length followed by something else, such as "5in landscape", gives a
						// square page of "5.0in" by "5.0in". current stays on the keyword, so the
						// orientation check below reads it.
						height = width;
					}
        } else {
					// A single length alone also gives a square page.
					height = width;
				}
      } else if (current.getLexicalUnitType() == LexicalUnit.SAC_IDENT
          || current.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE) {
        String v = current.getStringValue();
        // Upper-casing makes the lookup case-insensitive, so "a4" finds "A4". The "auto" test
        // below is case-sensitive, though, so "AUTO" matches neither.
        namedSize = sizesByName.get(v.toUpperCase());
        if (namedSize == null) {
          if ("auto".equals(v)) {
            // "auto" gives the US-LETTER default.
            namedSize = defaultSize;
          }
        }
        // For example, "A4" gives the width "8.27in", the height "11.69in" and the name "A4".
        if (namedSize != null) {
          width = namedSize.getWidth();
          height = namedSize.getHeight();
          sizeName = namedSize.getName();
        }
        // When the first keyword is itself an orientation, current is not advanced, so the
        // identifier check below reads the same unit again. It then replaces v with the lower-case
        // "landscape" or "portrait". Any other keyword, known or not, moves on to the next unit.
        if ("landscape".equalsIgnoreCase(v) || "portrait".equalsIgnoreCase(v)) {
          orientation = v;
        } else {
					current = current.getNextLexicalUnit();
				}
      }
    }    
    // Logged at info level only; parsing goes on with the null values.
    if (width == null || height == null) {
      logger.info("The page size: " + lu + " does not specify width and height. " +
          "The values inherited from other pages or the default page size will be used.");
    }
    // Any identifier other than "landscape" (matched in any case) gives "portrait". When no unit
    // is left, the orientation stays null, so "A4" alone returns a null orientation instead of the
    // constructor's "portrait" default.
    if (current != null && current.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
      // This can be only portrait or landscape
      if (current.getStringValue().toLowerCase().equals("landscape")) {
        orientation = "landscape";
      } else {
        // Portait is the default
        orientation = "portrait";
      }
    }
    
    // Width and height are not swapped for landscape; they are returned as given or as found in
    // the table.
    return new PageSize(sizeName, width, height, orientation);
  }
  
  
  /**
   * Settings for the page size.
   */
  public static class PageSize {
    
    /**
     * Null when the size came from lengths only, or when nothing matched.
     */
    private String name;
    private String orientation;
    /**
     * Kept as CSS text with units, such as "8.27in", not as numbers.
     */
    private String width, height;
    
    /**
     * Constructor.
     * 
     * @param name Named size like A4.
     * @param width The width.
     * @param height The height.
     */
    public PageSize(String name, String width, String height) {
      // The orientation defaults to "portrait"; the table entries are built this way.
      this(name, width, height, "portrait");
    }
    
    /**
     * Constructor.
     * 
     * @param name Named size like A4.
     * @param width The width.
     * @param height The height.
     * @param orientation The orientation like landscape.
     */
    public PageSize(String name, String width, String height, String orientation) {
      this.name = name;
      this.width = width;
      this.height = height;
      this.orientation = orientation;
    }
    
    /**
     * @return The document height.
     */
    public String getHeight() {
      return height;
    }
    
    
    /**
     * @return The document width.
     */
    public String getWidth() {
      return width;
    }
    
    /**
     * @return The name of the size.
     */
    public String getName() {
      return name;
    }
    
    /**
     * @return The orientation like landscape.
     */
    public String getOrientation() {
      return orientation;
    }
  }

  
  
}
