package com.valtevik.chemistry.stages.slicing;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base class for creating the page sequences. Provides common functionality for opening and closing a page sequence.
 */
public abstract class AbstractPageSlicingFilter extends SlicingFilter {
  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger
      .getLogger(AbstractPageSlicingFilter.class.getName());

  /**
   * Constructor.
   * 
   * @param parent  The parent reader.
   */
  protected AbstractPageSlicingFilter(XMLReader parent) {
    super(parent);
  }
  
  /**
   * Opens a page sequence.
   * 
   * @param pageName The page name.
   * @param intialPageNumber Initial page number.
   * @param restOfASequence true if creating the rest of a page sequence.
   * 
   * @throws SAXException
   */
  protected void openPageSequence(String pageName, int intialPageNumber,
      boolean restOfASequence) throws SAXException {
    if (logger.isDebugEnabled())
      logger.debug("Open page sequence for " + pageName
          + " with initial page number " + intialPageNumber);

    // "auto", null and empty names all map to the default page. Calling equals on the literal
    // keeps a null name from throwing.
    if ("auto".equals(pageName) || pageName == null || "".equals(pageName)) {
      pageName = "css2fo-default";
    }

    AttributesImpl attributes = new AttributesImpl();
    attributes.addAttribute("", "page", "page", "CDATA", pageName);

    // -1 is the "no reset" value returned by getPageNumberReset, so the attribute is written only
    // for an explicit number.
    if (intialPageNumber != -1) {
      attributes.addAttribute("", "initial-page-number",
          "initial-page-number", "CDATA", Integer.toString(intialPageNumber));
    }
    // Carries page-position="rest" through to the emitted page sequence.
    if (restOfASequence) {
      attributes.addAttribute("", "page-position",
          "page-position", "CDATA", "rest");
    }

    // Fire the event
    superStartElement("http://www.w3.org/1998/CSS", "page-sequence",
        "css:page-sequence", attributes);
  }
  
  /**
   * Close a page sequence.
   * 
   * @throws SAXException
   */
  protected void closePageSequence() throws SAXException {
    // Close the page sequence
    superEndElement("http://www.w3.org/1998/CSS", "page-sequence",
        "css:page-sequence");
  }

  /**
   * Get the page reset number (if any).
   * 
   * @param atts The element attributes.
   * 
   * @return The page reset number (-1 if not specified).
   */
  protected int getPageNumberReset(Attributes atts) {
    // Stays -1 when there is no counter-reset or it never names page.
    int resetPageNumber = -1;
    /**
     * We use the counter-reset: page <number>
     *
     */
    int counterResetIndex = atts.getIndex("http://www.w3.org/1998/CSS", "counter-reset");
    if (counterResetIndex != -1) {
      resetPageNumber = parsePageNumber(atts.getValue(counterResetIndex));
    }
    
    return resetPageNumber;
  }

  /**
   * Get the page reset number from a counter-reset value.
   * 
   * @param value The counter-reset value.
   * 
   * @return The page reset number (-1 if the value does not name the page counter).
   */
  public static int parsePageNumber(String value) {
    int resetPageNumber = -1;
    // For example, "chapter page 5" gives 5, while "page" alone or "page x" gives 0. Only the
    // first page token counts.
    String[] tokens = value.split("\\s+");
    for (int i = 0; i < tokens.length; i++) {
      String token = tokens[i];
      if ("page".equals(token)) {
        try {
          if (i < tokens.length - 1) {
            resetPageNumber =  Integer.parseInt(tokens[i + 1]);
          } else {
            resetPageNumber = 0;
          }
          break;
        } catch (NumberFormatException ex) {
          // Not a nmber
          resetPageNumber = 0;
          break;
        }
      }
    }
    
    return resetPageNumber;
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    
    // The css prefix is mapped for the whole document, so the css:page-sequence and css:root
    // elements emitted later resolve.
    startPrefixMapping("css", "http://www.w3.org/1998/CSS");
  }

  @Override
  public void endDocument() throws SAXException {
    endPrefixMapping("css");

    super.endDocument();
  }
}
