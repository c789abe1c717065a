/*
 * Splits the flow around elements whose css:column-span is all. When such an element starts, every
 * open tracked ancestor is closed and then reopened as a synthetic copy, and the outermost copy is
 * marked column-span all. When that element ends, the ancestors are closed and reopened again, so
 * the content after it starts a new slice. The elements stack holds the open tracked elements and
 * drives both steps.
 */
package com.valtevik.chemistry.stages.slicing;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class ColumnSpanSlicingFilter extends SlicingFilter {
  
  /**
   * True only while ancestors are being reopened for a spanning element, so
   * alterReopenElementsAttributes knows to mark level 0.
   */
  private boolean fromSpanAllStart;

  public ColumnSpanSlicingFilter(XMLReader parent) {
    super(parent);
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    
    // CSS-namespace elements other than before and after are passed through untracked; the start
    // branch uses the same test, so stack pushes and pops stay balanced.
    if ("http://www.w3.org/1998/CSS".equals(namespaceURI) &&
        !localName.equals("before") && !localName.equals("after")) {
      super.endElement(namespaceURI, localName, qName);
    } else {
      superEndElement(namespaceURI, localName, qName);
  
      Element element = elements.pop();
  
      if (!elements.isEmpty()) {
        // After popping, the stack holds the ancestors. Closing and reopening them here puts the
        // following siblings into a new slice. For body > div > h1 with column-span all, this
        // emits </div></body><body synthetic><div synthetic>.
        if (element.spansAllColumns) {
          // Close all elements
          boolean closedSomething = closeElements();
          if (closedSomething) {
            // Reopen
            openElements();
          }
        }
      }
    }
  }

  @Override
  public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException {
    if ("http://www.w3.org/1998/CSS".equals(namespaceURI) &&
        !localName.equals("before") && !localName.equals("after")) {
      super.startElement(namespaceURI, localName, qName, atts);
    } else {
      String display = atts.getValue("http://www.w3.org/1998/CSS", "display");
  
      Element element = new Element(namespaceURI, localName, qName, atts);
      Element parent = elements.isEmpty() ? null : elements.peek();
      element.isInTable = parent != null && parent.isInTable
          || "table".equals(display);
      
      // && binds tighter than ||, so the root is always checked, and other elements only when they
      // are a table or block outside a table.
      if (parent == null || !(parent.isInTable)
          && ("table".equals(display) || "block".equals(display))) {
        
        
        int columnSpanIndex = element.atts.getIndex("http://www.w3.org/1998/CSS", "column-span");
        if (columnSpanIndex != -1) {
          element.spansAllColumns = "all".equals(element.atts.getValue(columnSpanIndex));
          // Remove the attribute.
          element.atts.removeAttribute(columnSpanIndex);
        }
        
        if (element.spansAllColumns) {
          // The flag is cleared in finally, so a SAXException during the reopen cannot leave later
          // reopens marked as spanning.
          this.fromSpanAllStart = true;
          
          try {
            boolean closed = closeElements();
            if (closed) {
              openElements();
            }
          } finally {
            fromSpanAllStart = false;
          }
        }
      }
  
      superStartElement(namespaceURI, localName, qName, element.atts);
      elements.push(element);
    }
  }

  @Override
  protected AttributesImpl alterReopenElementsAttributes(int level,
      AttributesImpl atts) {
    atts = super.alterReopenElementsAttributes(level, atts);
    // Only the outermost reopened ancestor gets column-span all; deeper levels get only the base
    // synthetic marking and have their IDs removed.
    if (fromSpanAllStart && level == 0) {
      atts = new AttributesImpl(atts);
      atts.addAttribute("http://www.w3.org/1998/CSS", "column-span", "css:column-span", "CDATA", "all");
    }
    return atts;
  }
}
