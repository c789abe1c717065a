/*
 * Wraps the flow in css:root and page sequences, starting a new sequence only on explicit signals:
 * the root element, oxy-page-group start, or a counter-reset of the page counter. The css:page
 * attribute alone names the page of a new sequence but does not start one. Page switching happens
 * only on element start; endElement closes the last sequence and the root when the stack empties.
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
public class PageSlicingFilterW3C extends AbstractPageSlicingFilter {
  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger
      .getLogger(PageSlicingFilterW3C.class.getName());

  /**
   * Constructor.
   * 
   * @param parent  The parent reader.
   */
  public PageSlicingFilterW3C(XMLReader parent) {
    super(parent);
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    
    
    // The element's end tag is emitted before popping; the root element's end is followed by the
    // sequence and css:root closures.
    superEndElement(namespaceURI, localName, qName);
    
    elements.pop();
    if (elements.isEmpty()) {
      if (logger.isDebugEnabled()) {
        logger.debug("No element left, closing the page sequence and root.");
      }
      // Close the page sequence
      closePageSequence();
      // And the root
      superEndElement("http://www.w3.org/1998/CSS", "root", "css:root");
    }
  }

  @Override
  public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException {

    String display = atts.getValue("http://www.w3.org/1998/CSS", "display");

    Element element = new Element(namespaceURI, localName, qName, atts);
    if (logger.isDebugEnabled()) {
      logger.debug("===================================================");  
      logger.debug("Start element " + element);
    }
    Element parent = elements.isEmpty() ? null : elements.peek();
    
    if (parent == null) {
      // Write the root
      superStartElement("http://www.w3.org/1998/CSS", "root", "css:root", new AttributesImpl());
    }
    
    element.isInTable = parent != null && parent.isInTable
        || "table".equals(display);

    // && binds tighter than ||, so the root is always examined, and otherwise only table, block or
    // inline elements outside a table.
    if (parent == null || !(parent.isInTable)
        && ("table".equals(display) || "block".equals(display)
        || "inline".equals(display))) {
      
      String page = null;
      
      int idx = element.atts.getIndex("http://www.w3.org/1998/CSS", "page");
      if (idx != -1) {
        page = atts.getValue(idx);
        // Remove the attribute.
        element.atts.removeAttribute(idx);
      }
      
      // Only the value start triggers a sequence; the attribute is removed from the output
      // whatever its value.
      boolean startSequence = false;
      idx = element.atts.getIndex("http://www.w3.org/1998/CSS",
          "oxy-page-group");
      if (idx != -1) {
        startSequence = "start".equals(element.atts.getValue(idx));
        // Remove the attribute.
        element.atts.removeAttribute(idx);
      }
      
      // A rest value is forwarded to openPageSequence as page-position rest; other values are
      // dropped.
      boolean restOfASequence = false;
      idx = element.atts.getIndex("http://www.w3.org/1998/CSS",
          "page-position");
      if (idx != -1) {
        restOfASequence = "rest".equals(
            element.atts.getValue(idx));
        // Remove the attribute.
        element.atts.removeAttribute(idx);
      }
      
      int resetPageNumber = getPageNumberReset(atts);
      
      // A null page, when no css:page is given, becomes css2fo-default inside openPageSequence.
      boolean newPage = parent == null || startSequence || resetPageNumber != -1;
      if (newPage) {
        boolean closed = closeElements();
        // For the root the stack is still empty and no sequence has been opened yet, so there is
        // nothing to close.
        if (! elements.isEmpty()) {
          // Close the previous page
          // Close the page sequence
          closePageSequence();
        }
        openPageSequence(page, resetPageNumber, restOfASequence);
        if (closed) {
          openElements();
        }
      }
    }

    superStartElement(namespaceURI, localName, qName, element.atts);
    elements.push(element);
    
  }
}
