/*
 * Wraps the flow in css:root and css:page-sequence elements, starting a new sequence whenever a
 * block-level element names a different page than its parent or resets the page counter. On start,
 * the element's page is resolved and stored on the stack entry. If a new sequence is needed, the
 * open ancestors are closed, the sequence is swapped, and the ancestors are reopened as synthetic
 * copies. On end, the parent's page is restored in the same way.
 */
package com.valtevik.chemistry.stages.slicing;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Post filter that puts the flow content inside page sequences.
 * 
 *
 */
public class PageSlicingFilter extends AbstractPageSlicingFilter {

  /**
   * Constructor.
   * 
   * @param parent  The parent reader.
   */
  public PageSlicingFilter(XMLReader parent) {
    super(parent);
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    
    
    superEndElement(namespaceURI, localName, qName);
    
    // The popped entry is compared with the new top to tell whether the flow returns to a
    // different page.
    Element element = elements.pop();

    if (elements.isEmpty()) {
      if (logger.isDebugEnabled()) {
        logger.debug("No element left, closing the page sequence and root.");
      }
      // Close the page sequence
      closePageSequence();
      // And the root
      superEndElement("http://www.w3.org/1998/CSS", "root", "css:root");
    } else {
      // With page auto on body and landscape on a child div, closing that div emits the open
      // ancestors' end tags and a new page-sequence for auto. The reset number is taken from the
      // counter-reset of the element that just closed.
      String currentPage = getCurrentPageName();
      if (currentPage != null && !element.pageName.equals(currentPage)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Closing elements because parent has different page name.");
        }
        boolean closedSomething = closeElements();
        if (closedSomething) {
          // Close page sequence
          closePageSequence();
          // Open a new page sequence for the other type.
          openPageSequence(currentPage,
              getPageNumberReset(element.atts), false);
          // Reopen
          openElements();
        }
      }
    }
  }
  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger
      .getLogger(PageSlicingFilter.class.getName());

  @Override
  public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException {
    
    if (logger.isDebugEnabled()) {
      logger.debug("===================================================");  
      logger.debug("Start element " + localName);  
      logger.debug("Current page is " + getCurrentPageName());
    }
    
    String display = atts.getValue("http://www.w3.org/1998/CSS", "display");

    Element element = new Element(namespaceURI, localName, qName, atts);
    Element parent = elements.isEmpty() ? null : elements.peek();
    
    // The first element starts the output, so css:root is opened before anything else.
    if (parent == null) {
      // Write the root
      superStartElement("http://www.w3.org/1998/CSS", "root", "css:root", new AttributesImpl());
    }
    
    element.isInTable = parent != null && parent.isInTable
        || "table".equals(display);

    // Elements inside a table, or whose display is not table, block or inline, keep the parent's
    // page and never start a sequence.
    if (parent != null && (parent.isInTable
        || !"table".equals(display) && !"block".equals(display)
        && !"inline".equals(display))) {
      // Inherit the page of the parent
      element.pageName = parent.pageName;
    } else {
      // The css:page attribute is moved from the output attributes onto pageName; the raw value
      // such as auto is kept for comparisons.
      int pageIndex = element.atts.getIndex("http://www.w3.org/1998/CSS", "page");
      if (pageIndex != -1) {
        element.pageName = atts.getValue(pageIndex);
        // Remove the attribute.
        element.atts.removeAttribute(pageIndex);
      }
      
      // A missing page falls back to the parent's page, or to css2fo-default for the root.
      if (element.pageName == null) {
        if (parent != null) {
          element.pageName = parent.pageName;  
        } else {
          element.pageName = "css2fo-default";
        }
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("Page for " + localName + " is "
            + element.pageName + " with parent " + parent);            
      }

      int resetPageNumber = getPageNumberReset(atts);
      
      // A counter-reset naming page forces a new sequence even when the page name is unchanged, so
      // the initial-page-number attribute can be emitted.
      boolean newPage = parent == null || !element.pageName.equals(parent.pageName)
          || resetPageNumber != -1;
      if (newPage) {
        boolean closed = closeElements();
        if (newPage) {
          // Close the previous page
          if (parent != null && parent.pageName != null) {
            // Close the page sequence
            closePageSequence();
          }
          openPageSequence(element.pageName, resetPageNumber, false);
        }
        if (closed) {
          // Reopen
          openElements();
        }
      }
    }

    superStartElement(namespaceURI, localName, qName, element.atts);
    elements.push(element);
  }

  /**
   * Get the current page name
   * @return The current page name.
   */
  private String getCurrentPageName() {
    // Returns null when no element is open, which endElement treats as no page change.
    String currentPageName = null;
    if (! elements.isEmpty()) {
      currentPageName = elements.peek().pageName;
    }
    return currentPageName;
  }

}
