package com.valtevik.chemistry.stages.slicing;

import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Base class for various flow slicing filters.
 * 
 *
 */
public abstract class SlicingFilter extends XMLFilterImpl {

  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger.getLogger(SlicingFilter.class
      .getName());
  /**
   * The current element stack.
   */
  protected final Stack<Element> elements = new Stack<Element>();

  /**
   * Constructor.
   * 
   * @param parent  The parent reader.
   */
  protected SlicingFilter(XMLReader parent) {
    super(parent);
  }

  /**
   * Close all elements.
   * 
   * @return true if anything was closed.
   * 
   * @throws SAXException
   */
  protected boolean closeElements() throws SAXException {
    boolean closed = false;
    if (logger.isDebugEnabled()) {
      logger.debug("Closing ");
      logger.debug("======");  
    }
    // Ends run from innermost to outermost, which keeps nesting well formed. The stack is not
    // popped, so openElements can restart the same chain.
    for (int i = elements.size(); --i >= 0;) {
      Element element = elements.get(i);
      superEndElement(element.namespaceURI, element.localName,
          element.qName);
      // This stays false only when the stack is empty.
      closed = true;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("-------");  
    }
    return closed;
  }

  /**
   * Finishes document.
   */
  @Override
  public void endDocument() throws SAXException {
    endPrefixMapping("css");

    super.endDocument();
  }

  
  @Override
  public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException {
    // Pass-through only: subclasses push their own Element entries.
    super.startElement(namespaceURI, localName, qName, atts);
  }
  
  /**
   * Ends the element.
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    super.endElement(namespaceURI, localName, qName);
  }

  /**
   * Calls super startElement with logging.
   * @param uri The namespace URI.
   * @param localName The local name.
   * @param qName The qName.
   * @param atts The attributes.
   * @throws SAXException
   */
  public void superStartElement(String uri, String localName, String qName,
      Attributes atts) throws SAXException {
    if (logger.isDebugEnabled()) {
      logger.debug("<" + localName + ">");  
    }
    super.startElement(uri, localName, qName, atts);
  }

  /**
   * Calls super endElement with logging.
   * @param uri The namespace URI.
   * @param localName The local name.
   * @param qName The qName.
   * @throws SAXException
   */
  public void superEndElement(String uri, String localName, String qName)
      throws SAXException {
    if (logger.isDebugEnabled()) {
      logger.debug("</" + localName + ">");  
    }
    super.endElement(uri, localName, qName);
  }
  
  /**
   * Remove IDs to prevent double referencing.
   * 
   * @param as
   * @return a new attribute structure, without IDs.
   */
  protected static AttributesImpl removeId(Attributes as) {
    // Works on a copy, so the caller's attributes are never changed.
    AttributesImpl atts = new AttributesImpl(as);
    
    // Iterates backwards so that removing an index does not shift the ones still to test.
    for (int i = atts.getLength(); --i >= 0;) {
      // Matches ID-typed attributes or any local name "id" in any case. Otherwise every restarted
      // copy would repeat the same ID.
      if ("ID".equals(atts.getType(i))
          || "id".equalsIgnoreCase(atts.getLocalName(i))) {
        atts.removeAttribute(i);
      }
    }
    return atts;
  }

  
  /**
   * Reopen all elements.
   * 
   * @throws SAXException
   */
  protected void openElements() throws SAXException {
    if (logger.isDebugEnabled()) {
      logger.debug("Reopen ");
      logger.debug("======");  
    }
    // Restarts from outermost to innermost, the reverse of closeElements.
    for (int j = 0; j < elements.size(); j++) {
      Element element = elements.get(j);

      AttributesImpl atts = alterReopenElementsAttributes(j, element.atts);

      superStartElement(element.namespaceURI, element.localName,
          element.qName, atts);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("-------");  
    }
  }
  /**
   * From elements reopened after a slice has been closed.
   * @param level The index of the element in the stack.
   * @param atts The element attributes.
   * @return atts The altered element attributes.
   */
  protected AttributesImpl alterReopenElementsAttributes(int level,
      final AttributesImpl atts) {
    // Reopened copies drop their IDs, so each ID appears only on the element's first start.
    AttributesImpl attributes = removeId(atts);

    // Signal synthetic elements with an attribute.
    int syntheticAtt =
        attributes.getIndex("http://www.w3.org/1998/CSS", "synthetic");

    // The marker is added at most once. PageSlicingCleanupFilter uses it to tell reopened copies
    // from real content.
    if (syntheticAtt == -1) {
      attributes.addAttribute("http://www.w3.org/1998/CSS", "synthetic", "css:synthetic", "CDATA", "true");
    }
    return attributes;
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    
    startPrefixMapping("css", "http://www.w3.org/1998/CSS");
  }

  /**
   * Open element representation.
   * 
   *
   */
  public static class Element {
    /**
     * Namespace URI.
     */
    public final String namespaceURI;
    /**
     * Local name.
     */
    public final String localName;
    /**
     * QName
     */
    public final String qName;
    /**
     * Attributes.
     */
    public final AttributesImpl atts;
    /**
     * true if spans all columns.
     */
    public boolean spansAllColumns;
    /**
     * True if in table.
     */
    public boolean isInTable;
    /**
     * The name of the page the element style defined.
     */
    public String pageName;

    /**
     * Constructor.
     * @param namespaceURI The namespace URI.
     * @param localName    The local name.
     * @param qName        The qName.
     * @param atts         The attributes.
     */
    public Element(String namespaceURI, String localName, String qName,
        Attributes atts) {
      this.namespaceURI = namespaceURI;
      this.localName = localName;
      this.qName = qName;
      // The attributes are copied because SAX may reuse the object, and subclasses remove
      // attributes from this copy.
      this.atts = new AttributesImpl(atts);
    }
    
    @Override
    public String toString() {
      return "Element " + localName + " page: " + pageName;
    }
  }
}
