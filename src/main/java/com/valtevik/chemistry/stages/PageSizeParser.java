package com.valtevik.chemistry.stages;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.w3c.css.sac.LexicalUnit;

import ro.dalvetec.ecss.css.csstopdf.facade.LexicalUnitFacade;

/**
 * Turns a CSS size value into a PageSize, resolving standard keywords to inch dimensions.
 */
public class PageSizeParser {
  /**
   * A page size. Defined by a keyword, a width, an height and an orientation
   * (default = 'portrait').
   */
  public static class PageSize {
    private String keyword;
    private String orientation;
    private String width;
    private String height;

    /**
     * Constructor.
     * 
     * @param keyword Keyword.
     * @param width Width.
     * @param height Height.
     */
    public PageSize(String keyword, String width, String height) {
      // Without an explicit orientation the size defaults to "portrait".
      this(keyword, width, height, "portrait");
    }

    /**
     * Constructor.
     * 
     * @param keyword Keyword.
     * @param width Width.
     * @param height Height.
     * @param orientation Orientation.
     */
    public PageSize(String keyword, String width, String height, String orientation) {
      this.keyword = keyword;
      this.width = width;
      this.height = height;
      this.orientation = orientation;
    }

    /**
     * @return The page height.
     */
    public String getHeight() {
      return height;
    }

    /**
     * @return The page width.
     */
    public String getWidth() {
      return width;
    }

    /**
     * @return The page keyword.
     */
    public String getKeyword() {
      return keyword;
    }

    /**
     * @return The preferred orientation.
     */
    public String getOrientation() {
      return orientation;
    }
  }

  /**
   * Keys are upper case, and lookups upper-case the input to match. LETTER and US-LETTER map to
   * equal dimensions.
   */
  private static HashMap<String, PageSize> STANDARD_PAGE_SIZES;
  private static final PageSize AUTO_PAGE_SIZE;
  private static final Logger logger = Logger.getLogger(PageSizeParser.class.getName());

  static {
    STANDARD_PAGE_SIZES = new LinkedHashMap<String, PageSize>(45);

    // ISO A
    STANDARD_PAGE_SIZES.put("A0", new PageSize("A0", "33.1in", "46.8in"));
    STANDARD_PAGE_SIZES.put("A1", new PageSize("A1", "23.4in", "33.1in"));
    STANDARD_PAGE_SIZES.put("A2", new PageSize("A2", "16.5in", "23.4in"));
    STANDARD_PAGE_SIZES.put("A3", new PageSize("A3", "11.7in", "16.5in"));
    STANDARD_PAGE_SIZES.put("A4", new PageSize("A4", "8.27in", "11.69in"));
    STANDARD_PAGE_SIZES.put("A5", new PageSize("A5", "5.83in", "8.27in"));
    STANDARD_PAGE_SIZES.put("A6", new PageSize("A6", "4.13in", "5.83in"));
    STANDARD_PAGE_SIZES.put("A7", new PageSize("A7", "2.91in", "4.13in"));
    STANDARD_PAGE_SIZES.put("A8", new PageSize("A8", "2.05in", "2.91in"));
    STANDARD_PAGE_SIZES.put("A9", new PageSize("A9", "1.46in", "2.05in"));
    STANDARD_PAGE_SIZES.put("A10", new PageSize("A10", "1.02in", "1.46in"));
    // ISO B
    STANDARD_PAGE_SIZES.put("B0", new PageSize("B0", "39.4in", "55.7in"));
    STANDARD_PAGE_SIZES.put("B1", new PageSize("B1", "27.8in", "39.4in"));
    STANDARD_PAGE_SIZES.put("B2", new PageSize("B2", "19.7in", "27.8in"));
    STANDARD_PAGE_SIZES.put("B3", new PageSize("B3", "13.9in", "19.7in"));
    STANDARD_PAGE_SIZES.put("B4", new PageSize("B4", "9.84in", "13.9in"));
    STANDARD_PAGE_SIZES.put("B5", new PageSize("B5", "6.93in", "9.84in"));
    STANDARD_PAGE_SIZES.put("B6", new PageSize("B6", "4.92in", "6.93in"));
    STANDARD_PAGE_SIZES.put("B7", new PageSize("B7", "3.46in", "4.92in"));
    STANDARD_PAGE_SIZES.put("B8", new PageSize("B8", "2.44in", "3.46in"));
    STANDARD_PAGE_SIZES.put("B9", new PageSize("B9", "1.73in", "2.44in"));
    STANDARD_PAGE_SIZES.put("B10", new PageSize("B10", "1.22in", "1.73in"));
    // ISO C
    STANDARD_PAGE_SIZES.put("C0", new PageSize("C0", "36.1in", "51.1in"));
    STANDARD_PAGE_SIZES.put("C1", new PageSize("C1", "25.5in", "36.1in"));
    STANDARD_PAGE_SIZES.put("C2", new PageSize("C2", "18.0in", "25.5in"));
    STANDARD_PAGE_SIZES.put("C3", new PageSize("C3", "12.8in", "18.0in"));
    STANDARD_PAGE_SIZES.put("C4", new PageSize("C4", "9.02in", "12.8in"));
    STANDARD_PAGE_SIZES.put("C5", new PageSize("C5", "6.38in", "9.02in"));
    STANDARD_PAGE_SIZES.put("C6", new PageSize("C6", "4.49in", "6.38in"));
    STANDARD_PAGE_SIZES.put("C7", new PageSize("C7", "3.19in", "4.49in"));
    STANDARD_PAGE_SIZES.put("C8", new PageSize("C8", "2.24in", "3.19in"));
    STANDARD_PAGE_SIZES.put("C9", new PageSize("C9", "1.57in", "2.24in"));
    STANDARD_PAGE_SIZES.put("C10", new PageSize("C10", "1.10in", "1.57in"));
    // US
    STANDARD_PAGE_SIZES.put("LETTER", new PageSize("LETTER", "8.5in", "11.0in"));
    STANDARD_PAGE_SIZES.put("US-LETTER", new PageSize("US-LETTER", "8.5in", "11.0in"));
    STANDARD_PAGE_SIZES.put("US-LEGAL", new PageSize("US-LEGAL", "8.5in", "14.0in"));
    STANDARD_PAGE_SIZES.put("US-EXECUTIVE", new PageSize("US-EXECUTIVE", "7.25in", "10.5in"));
    STANDARD_PAGE_SIZES.put("US-FOLIO", new PageSize("US-FOLIO", "8.5in", "13.0in"));
    STANDARD_PAGE_SIZES.put("US-GOVERNMENT", new PageSize("US-GOVERNMENT", "8.0in", "11.0in"));
    // This is the only entry whose width exceeds its height, yet it still gets the default
    // "portrait" orientation.
    STANDARD_PAGE_SIZES.put("US-LEDGER", new PageSize("US-LEDGER", "17.0in", "11.0in"));
    STANDARD_PAGE_SIZES.put("US-TABLOID", new PageSize("US-TABLOID", "11.0in", "17.0in"));
    STANDARD_PAGE_SIZES.put("US-STATEMENT", new PageSize("US-STATEMENT", "5.5in", "8.5in"));
    // ANSI
    STANDARD_PAGE_SIZES.put("ANSI-A", new PageSize("ANSI-A", "8.5in", "11in"));
    STANDARD_PAGE_SIZES.put("ANSI-B", new PageSize("ANSI-B", "11in", "17in"));
    STANDARD_PAGE_SIZES.put("ANSI-C", new PageSize("ANSI-C", "17in", "22in"));
    STANDARD_PAGE_SIZES.put("ANSI-D", new PageSize("ANSI-D", "22in", "34in"));
    STANDARD_PAGE_SIZES.put("ANSI-E", new PageSize("ANSI-E", "34in", "44in"));
    // Auto size is the same as the US-LETTER
    AUTO_PAGE_SIZE = STANDARD_PAGE_SIZES.get("US-LETTER");
  }

  /**
   * Get the page size specified by a lexical unit. Examples of valid size lexical units:
   * 
   * <pre>
   * &lt;length&gt;
   * &lt;keyword&gt; | 
   * &lt;length&gt; &lt;length&gt; | 
   * auto | 
   * &lt;keyword&gt; &lt;orientation&gt; | 
   * &lt;orientation&gt;
   * </pre>
   * 
   * Where:
   * 
   * &lt;keyword&gt; = one of the standard page sizes (A0-A10, B0-B10, C0-C10, LETTER, US-*, ANSI-*), case insensitive
   * <br/>
   * &lt;orientation&gt; = landscape | portrait
   * 
   * @param sizeLU Size lexical unit to parse.
   * @return The page size specified by the size lexical unit.
   */
  public PageSize getPageSize(LexicalUnit sizeLU) {
    String width = null;
    String height = null;
    String keyword = null;
    String orientation = null;
    PageSize pageSize = null;

    LexicalUnit lu = sizeLU;
    if(lu != null) {
      if(LexicalUnitFacade.isLength(lu)) {
        // The float is printed by Java, so "210mm" becomes "210.0mm".
        width = lu.getFloatValue() + lu.getDimensionUnitText();
        lu = lu.getNextLexicalUnit();
        // If there is one length: width = height. If there is more: width = the first.
        if(lu != null) {
          // A second length becomes the height, so "10in 5in" gives 10.0in by 5.0in.
          if(LexicalUnitFacade.isLength(lu)) {
            height = lu.getFloatValue() + lu.getDimensionUnitText();
            lu = lu.getNextLexicalUnit();
          } else {
            // A length followed by a non-length, as in "8in landscape", gives a square page. lu
            // stays on that unit for the orientation check below.
            height = width;
          }
        } else {
          height = width;
        }
      } else if(lu.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
        String sVal = lu.getStringValue();
        // The keys of the standard sizes are upper case.
        pageSize = STANDARD_PAGE_SIZES.get(sVal.toUpperCase());
        if(pageSize == null) {
          // No keyword or length. The keyword should be 'auto'.
          if("auto".equals(sVal)) {
            pageSize = AUTO_PAGE_SIZE;
          } else {
            pageSize = null;
          }
        }

        if(pageSize != null) {
          width = pageSize.width;
          height = pageSize.height;
          keyword = pageSize.keyword;
        }

        // A lone orientation keeps lu on itself so the check below reads it again. After any other
        // identifier, lu moves to the optional orientation that follows it.
        if("landscape".equalsIgnoreCase(sVal) || "portrait".equalsIgnoreCase(sVal)) {
          orientation = sVal;
        } else {
          lu = lu.getNextLexicalUnit();
        }
      }
    }

    // A size without dimensions is still returned, and the caller has to supply the fallback.
    if(width == null || height == null) {
      logger.info("The page size: " + sizeLU + " does not specify width and height. The values inherited from other pages or the default page size will be used.");
    }

    // Any identifier other than "landscape" in any case becomes "portrait", so "A4 sideways" is
    // portrait. Width and height are never swapped here; the orientation travels separately.
    if(lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
      if(lu.getStringValue().toLowerCase().equals("landscape")) {
        orientation = "landscape";
      } else {
        orientation = "portrait";
      }
    }

    // Uses the four-argument constructor, so a null orientation stays null and does not become
    // "portrait".
    return new PageSize(keyword, width, height, orientation);
  }
}
