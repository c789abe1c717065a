package com.valtevik.chemistry.stages;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * Annotates the page breaks: resolves "auto" page names from the ancestors and marks
 * the elements that start a new page group.
 */
public class Stage_2_NamedPageBreaksAnnotator {
  
  /**
   * Logger.
   */
  private static final Logger logger = Logger.getLogger(Stage_2_NamedPageBreaksAnnotator.class.getName());

  
  /**
   * Style Sheet Facade.
   */
  private StyleSheetFacade stylesheet;
  
  /**
   * Root element.
   */
  private AuthorElement rootElement;

  
  /**
   * The attribute value factory.
   */
  private AttrValueBuilder attrValueBuilder;
        
  /**
   * Constructor.
   * 
   * @param stylesheet The stylesheet facade.
   * @param rootElement The root element.
   * @param attrValueBuilder The attribute value factory.
   */
  public Stage_2_NamedPageBreaksAnnotator(StyleSheetFacade stylesheet,
      AuthorElement rootElement, AttrValueBuilder attrValueBuilder) {
    this.stylesheet = stylesheet;
    this.rootElement = rootElement;
    this.attrValueBuilder = attrValueBuilder;
  }

  /**
   * Annotate the page breaks.
   */
  public void annotatePageBreaks() {
    // The three passes must run in this order: computeStartEndPage reads the css:page values this
    // pass rewrites, and determinePageBreaks consumes and removes the css:page-start and
    // css:page-end attributes that computeStartEndPage writes. The root has no ancestor page,
    // hence null.
    resolveAuto(rootElement, null);
    
    if (logger.isDebugEnabled()) {
      logger.debug("After resolve auto:");
      StringBuilder dump = dump(rootElement, 0);
      logger.debug(dump);
    }
    
    computeStartEndPage(rootElement);
    
    if (logger.isDebugEnabled()) {
      logger.debug("After compute start end:");
      StringBuilder dump = dump(rootElement, 0);
      logger.debug(dump);
    }

    // Depth 0 marks the root, which alone gets its start page copied into css:page.
    determinePageBreaks(rootElement, 0, null);
    
    if (logger.isDebugEnabled()) {
      logger.debug("After determine page breaks:");
      StringBuilder dump = dump(rootElement, 0);
      logger.debug(dump);
    }

  }


  /**
   * The XML with attributes as debugging facility.
   * 
   * @param rootElement The root element.
   * @param depth The indentation.
   * 
   * @return The string builder with the XML.
   */
  private StringBuilder dump(AuthorElement rootElement, int depth) {
    StringBuilder sb = new StringBuilder();
    sb.append(getIndent(depth));
    sb.append(rootElement);
    sb.append("\n");
    
    List<AuthorNode> contentNodes = rootElement.getContentNodes();
    for (AuthorNode authorNode : contentNodes) {
      if (authorNode instanceof AuthorElement) {
        sb.append(dump((AuthorElement)authorNode, depth + 1));
      }
    }
    
    return sb;
  }


  /**
   * Create an indent.
   * 
   * @param depth The indentation.
   * 
   * @return The indentation string.
   */
  private String getIndent(int depth) {
    StringBuilder sb = new StringBuilder(depth);
    for (int i = 0; i < depth; i++) {
      sb.append(' ');
    }
    return sb.toString();
  }


  /**
   * Determine page breaks.
   * 
   * @param element The element to analyze.
   * @param depth Elements depth in the tree.
   * @param elementStartPage The parent's starting page.
   */
  private void determinePageBreaks(AuthorElement element, int depth, String elementStartPage) {
    if (logger.isDebugEnabled()) {
      logger.debug(getIndent(depth) + element + " " + depth + " start page " + elementStartPage);
    }
    // Elements in the CSS namespace are not descended into, but their own page-start and page-end
    // attributes are still removed below.
    if (!element.getNamespace().equals("http://www.w3.org/1998/CSS")) {
      // currentPage is the page the previous visible sibling ended on, starting from the parent's
      // start page.
      String currentPage = elementStartPage;
      List<AuthorNode> children = element.getContentNodes();
      
      for (AuthorNode child : children) {
        int type = child.getType();
        switch (type) {
          case AuthorNode.NODE_TYPE_ELEMENT:
            AuthorElement childElement = (AuthorElement) child;

            AttrValue displayAttr = childElement.getAttribute("css:display");
            // If it's not visible does not count!
            if (displayAttr != null && "none".equals(displayAttr.getValue())) {
              continue;
            }
            
            AttrValue childStartPageAttr = childElement.getAttribute("css:page-start");
            AttrValue childEndPageAttr = childElement.getAttribute("css:page-end");
            String childStartPage = null;
            if (childStartPageAttr != null) {
              childStartPage = childStartPageAttr.getValue();
            }
            // A child starts a new page group when it begins on a named page other than the
            // current one. It also does when it has no page, neither has the parent, and an
            // earlier sibling left a named page current. Example: siblings with page "a", then
            // none, under a parent without a page: the second starts a group with no css:page.
            if ((childStartPage != null && !childStartPage.equals(currentPage))
                    || (childStartPage == null && elementStartPage == null && currentPage != null)) {
              if (logger.isDebugEnabled()) {
                logger.debug("Page break created by child " + childElement);
              }
              currentPage = childStartPage;
              childElement.setAttribute("css:oxy-page-group", attrValueBuilder.createAttribute("start"));
              if (currentPage != null) {
                childElement.setAttribute("css:page", attrValueBuilder.createAttribute(currentPage));
              }
            } else if (childStartPage == null && elementStartPage != null
                    && !elementStartPage.equals(currentPage)) {
              if (logger.isDebugEnabled()) {
                logger.debug("Page break created by child with no page following one with page, its's parent has a page."
                        + childElement);
              }
              currentPage = elementStartPage;
              childElement.setAttribute("css:oxy-page-group", attrValueBuilder.createAttribute("start"));
              childElement.setAttribute("css:page-position", attrValueBuilder.createAttribute("rest"));
              if (currentPage != null) {
                childElement.setAttribute("css:page", attrValueBuilder.createAttribute(currentPage));
              }
            }
            // Descendants compare against the page current at this child, possibly the one just
            // set.
            determinePageBreaks(childElement, depth + 1, currentPage);
            // A child without an end page leaves the current page unchanged for its following
            // siblings.
            if (childEndPageAttr != null) {
              currentPage = childEndPageAttr.getValue();
            }
          default:
            break;
        }
      }
    }
    
    // The root has no parent to mark a group start on it, so its start page becomes its css:page
    // directly.
    if (depth == 0) {
      AttrValue startPageAttr = element.getAttribute("css:page-start");
      if (startPageAttr != null) {
        element.setAttribute("css:page", startPageAttr);
      }
    }

    element.removeAttribute("css:page-start");
    element.removeAttribute("css:page-end");
  }

  
  /**
   * Compute the start and end page names for the given element.
   * 
   * @param element The element to compute it for.
   * 
   * @return [start, end]
   */  
  private String[] computeStartEndPage(AuthorElement element) {
    String startPage = null;
    String endPage = null;
    // The start page comes from the first visible child only, even when that child yields null;
    // later children cannot supply it.
    boolean isFirst = true;
    
    if (!element.getNamespace().equals("http://www.w3.org/1998/CSS")) {
      List<AuthorNode>children = element.getContentNodes();
      for (AuthorNode child : children) {
        int type = child.getType();
        switch (type) {
          case AuthorNode.NODE_TYPE_ELEMENT:
            AuthorElement childElement = (AuthorElement) child;
            AttrValue displayAttr = childElement.getAttribute("css:display");
            // If it's not visible does not count!
            if (displayAttr != null && "none".equals(displayAttr.getValue())) {
              continue;
            }
            String[] se = computeStartEndPage(childElement);
            if (isFirst) {
              isFirst = false;
              startPage = se[0];
            }
            // The end page is the last visible child's, so a last child without pages resets it to
            // null. Example: children yielding [x, x] and [null, null] give [x, null].
            endPage = se[1];
          default:
            break;
        }
      }
    }
    
    
    // The element's own page name overrides what its children yielded, for both ends.
    AttrValue pageAttr = element.getAttribute("css:page");
    if (pageAttr != null) {
      String pageName = pageAttr.getRawValue();
      startPage = pageName;
      endPage = pageName;
    }

    // Remember.
    if (startPage != null) {
      // Only non-null names are stored, so an element without pages gets neither attribute.
      element.setAttribute("css:page-start", attrValueBuilder.createAttribute(startPage));
    }
    if (endPage != null) {
      element.setAttribute("css:page-end", attrValueBuilder.createAttribute(endPage));
    }

    if (logger.isDebugEnabled()) {
      logger.debug(Arrays.asList(new String[] {startPage, endPage}) + " for " + element);
    }

    return new String[] {startPage, endPage};
  }
  
  /**
   * Replace "page: auto" values with the page name inherited from the ancestors,
   * stored in the "css:page" attribute.
   * 
   * @param element The element.
   * @param ancestorPageName The last seen value of the page attribute.
   * 
   */
  private void resolveAuto(AuthorElement element, String ancestorPageName) {
    // The computed page property decides; "auto" in any letter case is replaced by the inherited
    // name.
    String pageName = (String) stylesheet.getStyles(element).getProperty(Styles.KEY_PAGE);
    if (pageName != null) {
      if ("auto".equalsIgnoreCase(pageName)) {
        // Inherit the page name from the ancestor.
        if (ancestorPageName != null) {
          element.setAttribute("css:page", attrValueBuilder.createAttribute(ancestorPageName));
        } else {
          // With no named ancestor, any css:page attribute is removed.
          element.removeAttribute("css:page");
        }
        pageName = ancestorPageName;
      }
    } else {
      // With no page property the ancestor's name is only passed down; no attribute is written on
      // this element.
      pageName = ancestorPageName;
    }
    
    
    
    // An explicit or resolved name becomes the inherited name for the children. CSS-namespace
    // elements are resolved themselves, but their children are not visited.
    if (!element.getNamespace().equals("http://www.w3.org/1998/CSS")) {
      List<AuthorNode>children = element.getContentNodes();
      
      for (AuthorNode child : children) {
        int type = child.getType();
        switch (type) {
          case AuthorNode.NODE_TYPE_ELEMENT:
            AuthorElement childElement = (AuthorElement) child;
            resolveAuto(childElement, pageName);
          default:
            break;
        }
      }
    }
  }
}
