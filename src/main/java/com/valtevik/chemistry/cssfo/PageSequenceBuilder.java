package com.valtevik.chemistry.cssfo;

import com.valtevik.chemistry.stages.slicing.AbstractPageSlicingFilter;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML pipeline component which builds page sequences.
 */
public class PageSequenceBuilder extends AbstractPageSlicingFilter {

  private static final Logger log = Logger.getLogger(PageSequenceBuilder.class.getName()); 

  public PageSequenceBuilder(XMLReader parent) {
    super(parent);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // The element is popped before the stack check, so the end of the root element also closes the
    // page sequence and css:root.
    superEndElement(uri, localName, qName);
    elements.pop();
    if(elements.isEmpty()) {
      if (log.isDebugEnabled()) {
        log.debug("No element left, closing the page sequence and root.");
      }
      closePageSequence();
      // Matches the css:root start tag that startElement writes before the first element.
      superEndElement("http://www.w3.org/1998/CSS", "root", "css:root");
    }
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
    String display = attributes.getValue("http://www.w3.org/1998/CSS", "display");

    Element current = new Element(namespaceURI, localName, qName, attributes);
    if(log.isDebugEnabled()) {
      log.debug("===================================================");
      log.debug("Start element " + current);
    }
    Element parent = elements.isEmpty() ? null : elements.peek();
    if(parent == null) {
      // Only the first element, which has no parent, gets the css:root wrapper, so it is opened
      // once per document.
      superStartElement("http://www.w3.org/1998/CSS", "root", "css:root", new AttributesImpl()); 
    }
    //if inside a CSS table then we should not extract page properties and split.
    current.isInTable = ((parent != null) && parent.isInTable) || "table".equals(display);
    // Page properties are read for the first element whatever its display. Below it they are read
    // only for table, block and inline elements outside a table. All other elements keep their
    // css: attributes untouched.
    if (parent != null && (parent.isInTable
                    || // try to extract page property only from table, block and inline elements
                    !("table".equals(display) || "block".equals(display) || "inline".equals(display)))
    ) {
    } else {
      // extracting css:page
      String page = null;
      int index = current.atts.getIndex("http://www.w3.org/1998/CSS", "page");
      if (index != -1) {
        page = attributes.getValue(index);
        if (log.isDebugEnabled()) {
          log.debug("Page " + page + " for " + current );
        }
        // The page property is removed so it is not passed downstream with the element.
        current.atts.removeAttribute(index);
        current.pageName = page;
      } else {
        if (parent != null) {
          // Without its own page property an element keeps its parent's page name. The first
          // element then has none.
          current.pageName = parent.pageName;

        }
      }
      // extracting css:oxy-page-group
      boolean preferNewPage = false;
      index = current.atts.getIndex("http://www.w3.org/1998/CSS", "oxy-page-group");
      if (index != -1) {
        String oxyPageGroup = current.atts.getValue(index);
        // Only the value "start" forces a new page sequence. Any other value is dropped without
        // effect.
        preferNewPage = ("start".equals(oxyPageGroup));
        current.atts.removeAttribute(index);
      }
      // extracting fop:rest-of-sequence
      boolean fopRestOfSequence = false;
      index = current.atts.getIndex("http://www.valtevik.com/chemistry/extensions/fop", "rest-of-sequence");
      if (index != -1) {
        String restOfSequence = current.atts.getValue(index);
        fopRestOfSequence = ("rest".equals(restOfSequence));
        current.atts.removeAttribute(index);
      }
      // reading the initial page
      int initialPage = getPageNumberReset(attributes);

      // A new sequence starts for the first element, for oxy-page-group start, or when an initial
      // page is given. Open elements are closed first and reopened after, so nesting stays
      // balanced across the split.
      if( (parent == null) || preferNewPage || initialPage != -1) {
        // End the previous paragraphs, then the page sequence
        boolean reopenElements = closeElements();
        // close the page sequence if there is anything inside
        if (!this.elements.isEmpty()) { 
          closePageSequence();
        }
        openPageSequence(current.pageName, initialPage, fopRestOfSequence);
        if(reopenElements) {
          openElements();
        }
      }
    }
    superStartElement(namespaceURI, localName, qName, current.atts);
    // Pushed last, so during the split above the stack holds only the ancestors.
    elements.push(current);
  }

}
