package com.valtevik.chemistry.css;

import com.valtevik.chemistry.stages.Constants;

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
 * Filter that:
 *    <li> cleans "empty" pages
 *    <li> removes page breaks
 * 
 *
 */
public class PageSlicer implements StreamFilter {
  
  private static final Logger log = Logger.getLogger(PageSlicer.class.getName());
  
  @Override
  public StreamSource filter(StreamSource source) throws FilterException {
    try {
      // The source may carry a reader, a byte stream or both. The parser prefers the character
      // stream when one is set, and the system ID serves as the base for relative references.
      InputSource inputSource = new InputSource(source.getSystemId());
      inputSource.setByteStream(source.getInputStream());
      inputSource.setCharacterStream(source.getReader());
      
      // Page-sequence attributes with this name are not copied onto the following page, so the
      // surviving page keeps its own value.
      List<String> auxiliareAttrs = Arrays.asList(new String[] {"page"});
      
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      documentBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
      // Namespace awareness is required. Without it, getLocalName and getNamespaceURI return null
      // and the namespace lookups below find nothing.
      documentBuilderFactory.setNamespaceAware(true);
      
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(inputSource);
   
      Element root = document.getDocumentElement();
      boolean pagesRemoved = false;
      // Each merge can make an earlier pair mergeable, so passes repeat until one pass merges
      // nothing.
      while(!pagesRemoved) {
        pagesRemoved = true;
        
        NodeList pageSequences = root.getElementsByTagNameNS(
            "http://www.w3.org/1998/CSS", "page-sequence");
        // The list is live, so walking backwards keeps the lower indexes valid when the page at
        // pageI is removed. With fewer than two page sequences the loop does not run.
        for(int pageI = pageSequences.getLength() - 2; pageI >= 0; pageI--) {
          Element page = (Element) pageSequences.item(pageI);
          Element nextPage = (Element) pageSequences.item(pageI + 1);
          if (canMerge(page, nextPage)){
            // The page about to be removed passes its attributes to the following page,
            // overwriting values of the same name there, except "page".
            copyAttributes(page, nextPage, auxiliareAttrs);
            mergePages(page, nextPage);
            // The list has changed, so another pass is needed.
            pagesRemoved = false;
          }
        }  
      }
      
      // Cleanup page breaks
      NodeList pageSequences = root.getElementsByTagNameNS(
          "http://www.w3.org/1998/CSS", "page-sequence");
      // Runs on the pages left after merging. Pairs that could not merge can still lose breaks
      // between their matching synthetic levels.
      for(int pageI = pageSequences.getLength() - 2; pageI >= 0; pageI--) {
        Element page = (Element) pageSequences.item(pageI);
        Element nextPage = (Element) pageSequences.item(pageI + 1);
        // Remove page breaks that are not useful
        clearPageBreaks(page, nextPage);
      }
      
      // This must come after merging and break cleanup, since both use the synthetic marker to
      // match levels.
      clearSyntheticAttributes(root);
      
      // Return result
      Transformer transformer = XsltTransformerFactory.createTransformer(
          new ByteArrayInputStream(Constants.COPY_STYLE_CONTENT.getBytes("UTF-8")),
          ""); 
      // The stylesheet only copies the document, so this transform serializes the DOM unchanged
      // into a string.
      StringWriter sw = new StringWriter(); 
      StreamResult res = new StreamResult(sw);
      transformer.transform(new DOMSource(document), res);
      
      StreamSource resultSource = new StreamSource();
      resultSource.setReader(new StringReader(sw.toString()));
      // Keeping the system ID lets later stages resolve relative references as they would against
      // the original input.
      resultSource.setSystemId(source.getSystemId());
      
      return resultSource;
    } catch (Exception ex) {
      // Any failure, parse errors included, surfaces as a FilterException.
      throw new FilterException("Cannot slice the document by pages: " + ex, ex);
    }
  }

  
  /**
   * Clear the synthetic attributes.
   */
  private void clearSyntheticAttributes(Element root) {
    // Recurses over every element, so the recursion depth follows the element nesting depth.
    root.removeAttributeNS("http://www.w3.org/1998/CSS", "synthetic");
    
    for(Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        clearSyntheticAttributes((Element) node);
      }
    }
  }


  /**
   * Do the merge.
   * 
   * @param previousPage The previous page.
   * @param nextPage The next page.
   */
  private void mergePages(Element previousPage, Element nextPage) {
    // Walks the sole-child chains of both pages level by level. canMerge has already checked that
    // the next page has a matching level for every level of the previous one, so destChild is set
    // whenever sourceChild is.
    try {
      // Metadata is collected on the new page
      Element sourceChild = findSoleChild(previousPage, true);
      Element destChild = findSoleChild(nextPage, false);
      while (sourceChild != null) {
        // Attributes go onto the destination level before meta content is added, as moveContent
        // expects.
        copyAttributes(sourceChild, destChild, null);
        moveContent(sourceChild, destChild);
        
        if (log.isDebugEnabled()) {
          log.debug("Merged >> " + describe(sourceChild) + " " + describe(destChild));
        }
        
        sourceChild = findSoleChild(sourceChild, true);
        destChild = findSoleChild(destChild, false);
      }
      
      // Reached only when no MergeException was thrown; otherwise the previous page stays in the
      // document.
      previousPage.getParentNode().removeChild(previousPage);
    } catch (MergeException ex) {
      if (log.isDebugEnabled()) {
        log.debug("Cannot be merged " + describe(previousPage) + " " + ex.getMessage());
      }
    }
    
    return;
  }

  /**
   * Copy the attribute(s).
   * 
   * @param from Source element.
   * @param to Destination element.
   * @param ignoredAttrs Proprietary attributes to ignore.
   */
  private void copyAttributes(Element from, Element to, Collection<String> ignoredAttrs) {
    if (to != null) {
      NamedNodeMap attributes = from.getAttributes();
      int len = attributes.getLength();
      for (int i = 0; i < len; i++) {
        Attr attr = (Attr) attributes.item(i);
        if (ignoredAttrs == null || !ignoredAttrs.contains(attr.getNodeName())) {
          // setAttributeNS replaces an attribute with the same namespace and local name, so source
          // values win over destination ones.
          to.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
        }
      }
    }
  }

  /**
   * Copy the meta nodes. Must be called after {@link #copyAttributes(Element, Element, Collection)}
   * to make sure that the synthetic paths from the target are not overriden.
   * 
   * @param from Source element.
   * @param to Destination element.
   */
  private void moveContent(Element from, Element to) {
    // Takes the children of this level only, in document order; the meta nodes of deeper levels
    // are moved when mergePages reaches them. Only meta nodes among them are kept below.
    NodeList nodesToMove = from.getChildNodes();
    // The content is applied before the content of the page-sequence
    Element pageChild = null;
    try {
      // Meta nodes go in front of the destination's content element, or are appended when there is
      // none. A MergeException here is logged and also leads to appending.
      pageChild = findSoleChild(to, false);
    } catch (MergeException e) {
      log.error(e, e);
    }
    
    // Copy the meta-data nodes
    int length = nodesToMove.getLength(); 
    for(int i = 0; i < length; i++) {
      Node elem = nodesToMove.item(i);
      if (isMetaNode(elem)) {
        // Cloned, not moved. The source is dropped along with the previous page, and the live list
        // stays unchanged while it is being iterated.
        Node clonedNode = elem.cloneNode(true);
        if (pageChild != null) {
          to.insertBefore(clonedNode, pageChild);
        } else {
          to.appendChild(clonedNode);
        }
      }
    }
  }
  
  /**
   * Check if the two elements can be merged.
   * 
   * @param previousElem Previous element.
   * @param nextElem Next element.
   * @return <code>true</code> if they can be merged.
   */
  private boolean canMerge(Element previousElem, Element nextElem) {
    if (log.isDebugEnabled()) {
      log.debug("Check for merging:\n" 
          + describe(previousElem) + "\n" 
          + describe(nextElem)
      );
    }
    
    boolean canMerge = false;
    try {
      Element sourceChild = findSoleChild(previousElem, true);
      Element destChild = findSoleChild(nextElem, false);
      // Levels match when the local names agree and the next page's element carries a non-empty
      // synthetic attribute. getAttributeNS yields an empty string when the attribute is absent.
      while (sourceChild != null 
          && destChild != null
          && Equaler.verifyEquals(sourceChild.getLocalName(), destChild.getLocalName())
          && destChild.getAttributeNS("http://www.w3.org/1998/CSS", "synthetic").length() > 0) {
        if (log.isDebugEnabled()) {
          log.debug("Ok merging:\n" 
              + describe(sourceChild) + "\n" 
              + describe(destChild) + " >> "
              + destChild.getAttributeNS("http://www.w3.org/1998/CSS", "synthetic")
          );
        }
        
        sourceChild = findSoleChild(sourceChild, true);
        destChild = findSoleChild(destChild, false);
      }
      // Mergeable only when the previous page's chain ends first or both end together. The next
      // page may have more levels below.
      if (sourceChild == null) {
        canMerge = true;
      }
    } catch (MergeException ex) {
      if (log.isDebugEnabled()) {
        log.debug("Cannot be merged " + describe(previousElem) + " " + ex.getMessage());
      }
    }

    if (canMerge) {
      if (log.isDebugEnabled()) {
        log.debug("Can be merged");
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Cannot be merged");
      }
    }

    return canMerge;
  }

  /**
   * Describe an element.
   * 
   * @param source Source element.
   * @return A description of the element. 
   */
  private String describe(Element source) {
    StringBuilder sb = new StringBuilder();
    sb.append("<"); 
    sb.append(source.getLocalName());
    NamedNodeMap attrs = source.getAttributes();
    for(int i = 0; i < attrs.getLength(); i++) {
      sb.append(" "); 
      sb.append(attrs.item(i).getLocalName());
      sb.append("=");
      sb.append(attrs.item(i).getNodeValue());
    }
    sb.append(">");
    return sb.toString();
  }

  /**
   * Find the only child.
   * 
   * @param source Source element.
   * 
   * @return The child element.
   * @throws MergeException If there is more than a child or non-blank text.
   */
  private Element findSoleChild(Element source, boolean ignoreAuxiliary) throws MergeException {
    // Returns the one non-meta element child, or null when there is none. Blank text, comments and
    // other node kinds are ignored. A second non-meta element, or any non-blank text, throws
    // MergeException. E.g. <a> <css:string-set/> <b/> </a> yields b.
    Element child = null;
    for(Node node = source.getFirstChild(); node != null; node = node.getNextSibling()) {
      switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
          if (!isMetaNode(node)) {
            if (child == null) {
              child = (Element) node;
            } else {
              if (log.isDebugEnabled()) {
                log.debug("The element " 
                    + describe(child) 
                    + " has sibling element " 
                    + describe((Element) node));
              }
              
              throw new MergeException();
            }
          }
          break;
        case Node.TEXT_NODE:
          if (node.getNodeValue().trim().length() != 0) {
            if (child != null) {
              if (log.isDebugEnabled()) {
                log.debug("The element " 
                    + describe(child) 
                    + " has text siblings. ");
              }
            }
            
            throw new MergeException();
          }
          break;
        default:
          break;
      }
    }
    
    return child;
  }
  
  /**
   * Check if is a passive meta node, that doesn't generate any content.
   * 
   * @param node Node to test.
   * 
   * @return <code>true</code> if it is a passive meta node, 
   * without effect on the presence of content.
   */
  private boolean isMetaNode(Node node) {
    // Nodes such as string-set are not counted as children when judging whether a page is empty.
    // The namespace test runs first, so nodes without a namespace never reach startsWith.
    return "http://www.w3.org/1998/CSS".equals(node.getNamespaceURI())
        && ("string-set".equals(node.getLocalName()) 
            || (node.getLocalName().startsWith("oxy-pdf-meta"))
         );
  }
  
  /**
   * Clear the page breaks that are not useful.
   * 
   * 
   * @param previousPage The previous page to check.
   * @param nextPage The next page to check.
   */
  private void clearPageBreaks(Element previousPage, Element nextPage) {
    if (log.isDebugEnabled()) {
      log.debug("Check the page breaks:\n" 
          + describe(previousPage) + "\n" 
          + describe(nextPage));
    }
    
    try {
      // Walks the same matched chain as canMerge, stopping at the first level that differs.
      Element sourceChild = findSoleChild(previousPage, true);
      Element destChild = findSoleChild(nextPage, false);
      while (sourceChild != null 
          && destChild != null
          && Equaler.verifyEquals(sourceChild.getLocalName(), destChild.getLocalName())
          && destChild.getAttributeNS("http://www.w3.org/1998/CSS", "synthetic").length() > 0) {
        if (log.isDebugEnabled()) {
          log.debug("Matched:\n" 
              + describe(sourceChild) + "\n" 
              + describe(destChild) + " >> "
              + destChild.getAttributeNS("http://www.w3.org/1998/CSS", "synthetic")
          );
        }
        
        // Remove unnecessary page breaks
        if (sourceChild.getAttributeNS("http://www.w3.org/1998/CSS", "page-break-after") != null) {
          if (log.isDebugEnabled()) {
            log.debug("Removing attribute 'pb-after' from first element.");
          }
          
          // Removing an absent attribute has no effect. Dropping the break after the source level
          // and the break before the destination level leaves no break between the two matching
          // levels.
          sourceChild.removeAttributeNS("http://www.w3.org/1998/CSS", "page-break-after");
        }
        if (destChild.getAttributeNS("http://www.w3.org/1998/CSS", "page-break-before") != null) {
          if (log.isDebugEnabled()) {
            log.debug("Removing attribute 'pb-before' from second element.");
          }
          
          destChild.removeAttributeNS("http://www.w3.org/1998/CSS", "page-break-before");
        }
        
        sourceChild = findSoleChild(sourceChild, true);
        destChild = findSoleChild(destChild, false);
      }
    } catch (MergeException ex) {
      if (log.isDebugEnabled()) {
        log.debug("Cannot check for page breaks: " + describe(previousPage) + " " + ex.getMessage());
      }
    }
    
  }
  
  /**
   * Exception signaling that two pages cannot be merged.
   *
   */
  private static class MergeException extends Exception {
    
  }
}
