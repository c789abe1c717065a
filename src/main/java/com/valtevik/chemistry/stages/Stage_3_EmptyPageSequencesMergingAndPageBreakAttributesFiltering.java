package com.valtevik.chemistry.stages;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ro.dalvetec.basic.util.Equaler;

/**
 * Merges empty page sequences and filters the page break attributes between them.
 */
@SuppressWarnings("serial")
public class Stage_3_EmptyPageSequencesMergingAndPageBreakAttributesFiltering implements Stage {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger.getLogger(Stage_3_EmptyPageSequencesMergingAndPageBreakAttributesFiltering.class.getName());

  /**
   * @see com.valtevik.chemistry.stages.Stage#process(javax.xml.transform.stream.StreamSource)
   */
  @Override
  public StreamSource process(StreamSource in) 
    throws StageException {
    try {
      // Both streams are set; SAX reads the character stream when one is present and falls back to
      // the byte stream.
      InputSource is = new InputSource(in.getSystemId());
      is.setByteStream(in.getInputStream());
      is.setCharacterStream(in.getReader());
      
      // Only an attribute whose qualified name is exactly "page" is kept out of the copy, so the
      // following page sequence keeps its own page name.
      final List<String> except = Arrays.asList(new String[] {"page",});

      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      
      documentBuilderFactory.setFeature(
          "http://javax.xml.XMLConstants/feature/secure-processing", true);
      // Needed for the namespace-based lookups of page-sequence elements and css: attributes
      // below.
      documentBuilderFactory.setNamespaceAware(true);
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(is);
      Element root = document.getDocumentElement(); 

      
      // Repeats full passes until one makes no merge.
      boolean finished = false;
      while (!finished) {
        finished = true;
        NodeList pageSequences = root.getElementsByTagNameNS(
            "http://www.w3.org/1998/CSS", "page-sequence");
        int length = pageSequences.getLength();
        // The list is live and merging removes ps1. Walking backwards keeps lower indices valid,
        // and the merged ps2 then sits at index i, to be paired with the preceding sequence. With
        // fewer than two sequences nothing runs.
        for (int i = length - 2; i >= 0; i--) {
          Element ps1 = (Element) pageSequences.item(i);
          Element ps2 = (Element) pageSequences.item(i + 1);
         
          if (canBeMerged(ps1, ps2)) {
            // ps1's attributes overwrite same-named ones on ps2, except the page name.
            copyAttributes(ps1, ps2, except);
            merge(ps1, ps2);
            finished = false;
          }
        }
      }
      
      
      // A fresh list of the sequences left after merging; breaks are filtered only between
      // neighbours that still exist.
      NodeList pageSequences = root.getElementsByTagNameNS(
          "http://www.w3.org/1998/CSS", "page-sequence");
      int length = pageSequences.getLength();
      for (int i = length - 2; i >= 0; i--) {
        Element ps1 = (Element) pageSequences.item(i);
        Element ps2 = (Element) pageSequences.item(i + 1);
       
        filterPageBreaks(ps1, ps2);
      }
 
      // Must run last, since canBeMerged and filterPageBreaks both rely on the css:synthetic
      // markers.
      clearSyntheticMarkers(root);
      
      // The stylesheet copies the whole document unchanged, serializing the DOM.
      Transformer trans = TransformerCreator.createTransformer(new ByteArrayInputStream(
          Constants.COPY_STYLE_CONTENT.getBytes("UTF-8")), "");
      
      StringWriter writer = new StringWriter();
      StreamResult result = new StreamResult(writer);
      trans.transform(new DOMSource(document), result);
      // The result is buffered in memory and returned as a character stream, keeping the input
      // system ID.
      StreamSource out = new StreamSource();
      out.setReader(new StringReader(writer.toString()));
      out.setSystemId(in.getSystemId());
      
      return out;
    } catch (Exception e) {
      throw new StageException("Cannot slice the document by pages: " + e, e);
    }    
  }

  /**
   * Removes the synthetic marker attributes after their job is done, 
   * to keep the output clean.
   * 
   * @param elem
   *          The element to start the search for synthetic marker attributes.
   */
  private void clearSyntheticMarkers(Element elem) {
    elem.removeAttributeNS("http://www.w3.org/1998/CSS", "synthetic");
    for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        clearSyntheticMarkers((Element) child);
      }
    }
  }

  /**
   * Merge ps1 into ps2.
   * 
   * @param ps1 First element.
   * @param ps2 Second element.
   * 
   */
  private void merge(Element ps1, Element ps2) {
    try {
      // Walks both single-child chains level by level, copying attributes and transferable CSS
      // elements from ps1's chain onto ps2's. canBeMerged guarantees ps2's chain is at least as
      // deep.
      Element e1 = getFirstChildElement(ps1, true);
      Element e2 = getFirstChildElement(ps2, false);

      while (e1 != null) {
        copyAttributes(e1, e2, null);
        copyCSSElements(e1, e2);
        if (logger.isDebugEnabled()) {
          logger.debug("Merged >> " + dump(e1) + " " + dump(e2));
        }
        e1 = getFirstChildElement(e1, true);
        e2 = getFirstChildElement(e2, false);
      }
      
      // ps1 is removed only when the whole chain was walked without a sibling exception.
      ps1.getParentNode().removeChild(ps1);
    } catch (HasSibilingsException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot be merged " + dump(ps1) + " " + ex.getMessage());
      }
    }
  }
  
  
  /**
   * Copy the attributes from the first node to the second one.
   * 
   * @param src
   *          The source node.
   * @param dest
   *          The destination node.
   * @param except
   *          Names of the attributes that are not copied, may be null.
   */
  private void copyAttributes(Element src, Element dest, Collection<String> except) {
    if (dest != null) {
      NamedNodeMap attributes = src.getAttributes();
      int length = attributes.getLength();
      for (int i = 0; i < length; i++) {
        Attr item = (Attr) attributes.item(i);
        if (except == null || !except.contains(item.getNodeName())) {
          // The qualified name keeps prefix and namespace, and replaces an attribute of the same
          // name already on dest.
          dest.setAttributeNS(item.getNamespaceURI(), item.getName(), item.getValue());
        }
      }
    }
  }

  /**
   * Copy css: prefixed elements.
   * 
   * @param src
   *          Source node.
   * @param dest
   *          Destination node.
   */
  private void copyCSSElements(Element src, Element dest) {
    // Takes the children of src only; the CSS elements of deeper levels are copied when merge
    // reaches them.
    NodeList cssElements = src.getChildNodes();
    Node insertBefore = null;
    try {
      // Clones go before dest's first relevant child element, each before the same node, so their
      // order is kept. Without such a child, or when dest has several, they are appended.
      insertBefore = getFirstChildElement(dest, false);
    } catch (HasSibilingsException e) {
      logger.error(e, e);
    }
    int length = cssElements.getLength();
    for (int i = 0; i < length; i++) {
      Node elem = cssElements.item(i);
      if (isTransferable(elem)) {
        Node clone = elem.cloneNode(true);
        if (insertBefore != null) {
          dest.insertBefore(clone, insertBefore);
        } else {
          dest.appendChild(clone);
        }
      }
    }
  }

  
  /**
   * Check if two page sequences can be merged.
   * 
   * @param pageSeq1 First pageSequence.
   * @param pageSeq2 Second pageSequence.
   * 
   * @return True if they can be merged.
   */
  private boolean canBeMerged(Element pageSeq1, Element pageSeq2) {
    if (logger.isDebugEnabled()) {
      logger.debug("Check for merging:\n" + dump(pageSeq1) + "\n" + dump(pageSeq2));
    }
      
    boolean canBeMerged = false;
    try {
      Element e1 = getFirstChildElement(pageSeq1, true);
      Element e2 = getFirstChildElement(pageSeq2, false);

      // All the children can have the same name and the second element must be
      // a synthetic
      while (e1 != null && e2 != null && Equaler.verifyEquals(e1.getLocalName(), e2.getLocalName())
          && e2.getAttributeNS("http://www.w3.org/1998/CSS", "synthetic").length() > 0) {
        if (logger.isDebugEnabled()) {
          logger.debug("Ok merging:\n" + dump(e1) + "\n" + dump(e2) + " >> "
              + e2.getAttributeNS("http://www.w3.org/1998/CSS", "synthetic"));
        }
        e1 = getFirstChildElement(e1, true);
        e2 = getFirstChildElement(e2, false);
      }

      // Mergeable only when ps1's chain ended first or at the same depth. Example: ps1 > div > p
      // (empty) and ps2 > div[synthetic] > p[synthetic] > span can merge.
      if (e1 == null) {
        // We traversed till the end.
        canBeMerged = true;
      }
    } catch (HasSibilingsException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot be merged " + dump(pageSeq1) + " " + ex.getMessage());
      }
    }
    
    if (canBeMerged) {
      if (logger.isDebugEnabled()) {
        logger.debug("Can be merged");
      }
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot be merged");
      }
    }
      
    return canBeMerged;
  }
  
  /**
   * Dump an element for debugging.
   * 
   * @param element The element to dump.
   * 
   * @return The dump string.
   */
  private String dump(Element element) {
    StringBuilder sb = new StringBuilder();
    sb.append("<");
    sb.append(element.getLocalName());
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      sb.append(" ");
      sb.append(attributes.item(i).getLocalName());
      sb.append("=");
      sb.append(attributes.item(i).getNodeValue());
    }
    sb.append(">");
    return sb.toString();
  }
  
  /**
   * Get the first relevant element among the children. If there are elements that have a sibling
   * or non-whitespace text then an exception is thrown.
   * 
   * @param parent Parent element.
   * @param checkSingleSibling Not used, the siblings are always checked.
   * 
   * @return First relevant child.
   * 
   * @throws HasSibilingsException It was not the single sibling!
   */
  private Element getFirstChildElement(Element parent, boolean checkSingleSibling) 
      throws HasSibilingsException {
    Element firstChildElement = null;
    // String-set and oxy-pdf-meta elements and whitespace-only text are skipped; other node types
    // are ignored.
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      switch (child.getNodeType()) {
        case Node.ELEMENT_NODE:
          if (isTransferable(child)) {
            // Ignore!
          } else {
            if (firstChildElement == null) {
              firstChildElement = (Element) child;
            } else {
              if (logger.isDebugEnabled()) {
                logger.debug("The element " 
                    + dump(firstChildElement) + 
                    " has sibling element " + dump((Element) child));
              }
              throw new HasSibilingsException();
            }
          }
          break;
        case Node.TEXT_NODE:
          // Non-whitespace text fails the level even when no element has been seen yet.
          if (child.getNodeValue().trim().length() != 0) {
            if (firstChildElement != null) {
              if (logger.isDebugEnabled()) {
                logger.debug("The element " 
                    + dump(firstChildElement) + " has text siblings. ");
              }
            }
            throw new HasSibilingsException();
          }
          break;
        default:
          break;
      }
    }
    // Null when the parent has no relevant child element.
    return firstChildElement;
  }

  
  /**
   * Signals that the element has two or more siblings.
   */
  private static class HasSibilingsException extends Exception {
  }

  /**
   * Remove the page break attributes between two page sequences.
   * 
   * @param pageSeq1 First pageSequence.
   * @param pageSeq2 Second pageSequence.
   */
  private void filterPageBreaks(Element pageSeq1, Element pageSeq2) {
    if (logger.isDebugEnabled()) {
      logger.debug("Check the page breaks:\n" + dump(pageSeq1) + "\n" + dump(pageSeq2));
    }
    
    // Along the matched chain, the break after the first sequence's element and the break before
    // the second's synthetic element are removed. Filtering stops at the first mismatch or
    // sibling.
    try {
      Element e1 = getFirstChildElement(pageSeq1, true);
      Element e2 = getFirstChildElement(pageSeq2, false);

      // All the children can have the same name and the second element must be
      // a synthetic
      while (e1 != null && e2 != null && Equaler.verifyEquals(e1.getLocalName(), e2.getLocalName())
          && e2.getAttributeNS("http://www.w3.org/1998/CSS", "synthetic").length() > 0) {
        
        if (logger.isDebugEnabled()) {
          logger.debug("Matched:\n" + dump(e1) + "\n" + dump(e2) + " >> "
              + e2.getAttributeNS("http://www.w3.org/1998/CSS", "synthetic"));
        }
        
        if (e1.getAttributeNS("http://www.w3.org/1998/CSS", "page-break-after") != null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Removing attribute 'pb-after' from first element.");
          }
          e1.removeAttributeNS("http://www.w3.org/1998/CSS", "page-break-after");
        }
        if (e2.getAttributeNS("http://www.w3.org/1998/CSS", "page-break-before") != null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Removing attribute 'pb-before' from second element.");
          }
          e2.removeAttributeNS("http://www.w3.org/1998/CSS", "page-break-before");
        }
        
        e1 = getFirstChildElement(e1, true);
        e2 = getFirstChildElement(e2, false);
      }
    } catch (HasSibilingsException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot check for page breaks: " + dump(pageSeq1) + " " + ex.getMessage());
      }
    }
  }

  
  /**
   * Check if the element can be simply discarded or transferred to the merge parent.
   * 
   * @param elem The node.
   * 
   * @return True for the CSS string-set and oxy-pdf-meta elements.
   */
  private boolean isTransferable(Node elem) {
    // The namespace is tested first, so local names are compared only for CSS-namespace nodes.
    return "http://www.w3.org/1998/CSS".equals(elem.getNamespaceURI())
        && ("string-set".equals(elem.getLocalName()) || elem.getLocalName().startsWith("oxy-pdf-meta"));
  }

}
