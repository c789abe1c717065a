package com.valtevik.chemistry.xslfo;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This filter will split an XSL-FO preformatted block (white-space=pre or preserve, wrap-option=wrap) 
 * into individual blocks, one per line.
 * 
 *
 */
public class PreformattedBlockFilter extends XmlFilterBase implements LexicalHandler {

/**
 * An empty attribute set.
 */
private static final AttributesImpl emptyAttributes = new AttributesImpl();

/**
 * Logger for logging.
 */
private static final Logger log = LogManager.getLogger(PreformattedBlockFilter.class);

/**
 * XSL Formatting Objects block element qualified name. Contains a single line.
 */
private static final String foBlockName = "fo:block";

/**
 * XSL Formatting Objects block element local name.
 */
private static final String blockName = "block";

/**
 * XSL Formatting Objects namespace.
 */
private static final String foNamespace = "http://www.w3.org/1999/XSL/Format";

/**
 * Flag signaling that we are splitting a preformatted block.
 */
private boolean splitting = false;

/**
 * Depth within the splitting block.
 */
private int depth = 0;

/**
 * Stack of elements, accumulating the current element at the top.
 */
private ArrayList<ElementRecord> elementStack = new ArrayList<ElementRecord>();

/**
 * True if the current line block has some content.
 */
private boolean hasContent; 

/**
 * Space character.
 */
private static final char[] space = new char[] { ' ' };

/**
 * Constructor.
 * 
 * @param parent Parent reader.
 */
public PreformattedBlockFilter(XMLReader parent) {
  // Callers have to turn the filter on through the base-class flag before any splitting happens.
  super(parent);
  filterEnabled = false;
}


@Override
public void endElement(String namespaceURI, String localName, String qName)
    throws SAXException {
  // Every end tag pops the element stack. During a split it also pops the split list and unwinds
  // depth.
  log.debug("End element {} at depth {}", localName, depth);
  
  // Pop.
  if (!elementStack.isEmpty()) {
    elementStack.remove(elementStack.size() - 1);
  }

  if (splitting) {
    // Remove from buffer, in order to create correct duplicates or do the final write.
    if (!splitList.isEmpty()) {
      ElementRecord removed = splitList.remove(splitList.size() - 1);
      log.debug(" Remove from split list {}", removed.name);
    }
    
    // A depth of 0 means the preformatted block itself is closing. Its open line block is closed
    // first so the generated fo:block nests inside it.
    if (depth == 0) {
      // End of parent.
      log.debug("   Close final, on parent {}, list {}", localName, splitList);
      super.endElement(foNamespace, blockName, foBlockName);
      splitting = false;
      
    } else {
      // A descendant of the split block closed, so return one level toward the block.
      depth--;
    }
  }
  
  // The element's own end tag always goes out last, after any generated line block is closed.
  super.endElement(namespaceURI, localName, qName);
}


@Override
public void startElement(final String namespaceURI, final String localName,
    String qName, final Attributes atts) throws SAXException {
  
  log.debug("Start element {}", localName);
  // The original start tag goes out first, so a line block opened below ends up inside it.
  super.startElement(namespaceURI, localName, qName, atts);
  
  // Create element record.
  ElementRecord element = new ElementRecord(namespaceURI, localName, qName, atts);
  
  // Push current element.
  elementStack.add(element);
  
  // Push in split list when splitting is active.
  if (splitting) {
    splitList.add(element);
    log.debug(" Add on split list {}", localName);
    // Depth counts the elements opened under the split block. It goes back to 0 when they are all
    // closed.
    depth++;
  }
  
  // A split starts on an XSL-FO block that either preserves and wraps itself or has a parent that
  // does. The check also reads the parent record, one below the top of the stack. Nested blocks do
  // not restart the split while one is already active.
  if (!splitting &&
      !"block-container".equals(localName) && 
      blockName.equals(localName) &&
      (isPreservingWrap(elementStack.get(elementStack.size() - 2).attributes) ||
       isPreservingWrap(element.attributes))) {
    splitting = true;
    // Depth counts from the preformatted block, so it restarts at 0.
    depth = 0;
    
    startBlock();
  }
}

/**
 * Both conditions must hold: line feeds are kept (white-space=pre or linefeed-treatment=preserve),
 * and wrap-option=wrap.
 */
private boolean isPreservingWrap(AttributesImpl attrs) {
  
  return ("pre".equals(attrs.getValue("white-space")) ||
      "preserve".equals(attrs.getValue("linefeed-treatment"))) &&
      "wrap".equals(attrs.getValue("wrap-option"));
}


@Override
public void characters(char[] ch, int start, int length) throws SAXException {
  if (splitting) {
    int i = start;
    int j = start;
    final int end = start + length;
    
    while (i < end) {
      // Each line feed closes the current line block and opens the next one. The line feed itself
      // is never emitted. For example, "a\n\nb" gives a block "a", a block holding one space, and
      // then "b" in a block that stays open.
      if (ch[i] == '\n') {
        // Emit everything up until new line.
        super.characters(ch, j, i - j);

        flushCharacters();
        endBlock();
        startBlock();
        resetPending();
        
        j = i + 1;
      } else {
        // Any character other than a line feed counts as content, including spaces.
        hasContent = true;
      }
      
      i++;
    }
    
    // Flush the last buffer as characters.
    if (i != j) {
      // Text after the last line feed stays in the open line block. A later characters call or the
      // closing end tag may continue it.
      super.characters(ch, j, i - j);
    }
  } else {
    super.characters(ch, start, length);
  }
  
}

/**
 * Start a block to receive a single line of content.
 * @throws SAXException 
 */
private void startBlock() throws SAXException {
  super.startElement(foNamespace, blockName, foBlockName, emptyAttributes);
  // A new line block starts empty until a non-line-feed character arrives.
  hasContent = false;
}

/**
 * Ends a block. Adds an empty space if there is no content yet.
 * 
 * @throws SAXException
 */
private void endBlock() throws SAXException {
  // An empty line gets a single space so it still produces a block with content.
  if (! hasContent) {
    super.characters(space, 0, space.length);
  }

  super.endElement(foNamespace, blockName, foBlockName);
}

// ---------- LexicalHandler  --------

public void startDTD(String name, String publicId, String systemId)
    throws SAXException {
  // NOP.
}

/**
 * DTD events are not passed downstream.
 */
public void endDTD() throws SAXException {
  // NOP.
}

public void startEntity(String name) throws SAXException {
  // Lexical events are forwarded only when the downstream handler also implements LexicalHandler.
  // Otherwise they are dropped.
  if (getContentHandler() instanceof LexicalHandler) {
    ((LexicalHandler) getContentHandler()).startEntity(name);
  }
}

public void endEntity(String name) throws SAXException {
  if (getContentHandler() instanceof LexicalHandler) {
    ((LexicalHandler) getContentHandler()).endEntity(name);
  }
}

public void startCDATA() throws SAXException {
  if (getContentHandler() instanceof LexicalHandler) {
    ((LexicalHandler) getContentHandler()).startCDATA();
  }
}

public void endCDATA() throws SAXException {
  if (getContentHandler() instanceof LexicalHandler) {
    ((LexicalHandler) getContentHandler()).endCDATA();
  }
}

public void comment(char[] ch, int start, int length) throws SAXException {
  if (getContentHandler() instanceof LexicalHandler) {
    ((LexicalHandler) getContentHandler()).comment(ch, start, length);
  }
}
}
