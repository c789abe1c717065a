package com.valtevik.chemistry.css;

import java.util.Arrays;
import java.util.List;

import org.apache.fop.layoutmgr.ChemistryExtensions;
import org.apache.log4j.Logger;

import com.valtevik.chemistry.cssfo.PageSequenceBuilder;

import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * Estimate the page breaks and insert the necessary attributes marking where they occur.
 * 
 * <br />
 * 
 * The page start and the page end of an element are computed from its children and propagated up.
 */
public class PageBreakResolver {

  /**
   * Logger
   */
  private static final Logger LOG = Logger.getLogger(PageBreakResolver.class.getName());

  /**
   * Provides a predefined set of values for the {@link AttrValue}s this transform uses.
   */
  private AttrValueCache attributeEncoder;

  /**
   * The root element of the current document.
   */
  private AuthorElement rootElement;

  /**
   * Information about the StyleSheets. This is used to get the css:page property of an element.
   */
  private StyleSheetFacade styleSheet;

  /**
   * @param styleSheet A facade for the StyleSheet object.
   * @param rootElement The root element 
   * @param attributeEncoder Provides the attribute values.
   */
  public PageBreakResolver(StyleSheetFacade styleSheet, AuthorElement rootElement, AttrValueCache attributeEncoder) {
    this.styleSheet = styleSheet;
    this.rootElement = rootElement;
    this.attributeEncoder = attributeEncoder;
  }

  /**
   * Determine the page breaks and insert the necessary attributes marking where they occur.
   */
  public void determinePageBreaks() {
    // Auto pages must be resolved first, because computePageRange reads the css:page attributes
    // that this step sets or removes.
    resolveAutoPages(rootElement, null);

    if (LOG.isDebugEnabled()) {
      LOG.debug("After resolve auto:");
      StringBuilder s = dumpTree(rootElement, 0);
      LOG.debug(s);
    }

    // This writes css:page-start, css:page-end and the propagated marker that applyPageBreaks
    // reads, so it must run between the other two passes.
    computePageRange(rootElement);

    if (LOG.isDebugEnabled()) {
      LOG.debug("After compute start end:");
      StringBuilder s = dumpTree(rootElement, 0);
      LOG.debug(s);
    }

    // The root's page-start is read here because applyPageBreaks removes it from every element it
    // visits.
    AttrValue cssPageStartValue = rootElement.getAttribute("css:page-start");
    applyPageBreaks(rootElement, 0, cssPageStartValue == null ? null : cssPageStartValue.getRawValue());

    if (LOG.isDebugEnabled()) {
      LOG.debug("After determine page breaks:");
      StringBuilder s = dumpTree(rootElement, 0);
      LOG.debug(s);
    }
  }

  /**
   * Dump the AuthorElement tree, mainly for debugging.
   * 
   * @param node The root AuthorElement.
   * @param level The level this AuthorElement is at.
   * @return A String with all element names in the tree.
   */
  private StringBuilder dumpTree(AuthorElement node, int level) {
    StringBuilder str = new StringBuilder();
    str.append(indent(level));
    str.append(node);
    str.append("\n");

    for (AuthorNode child : node.getContentNodes()) {
      if (child instanceof AuthorElement) {
        str.append(dumpTree((AuthorElement) child, level + 1));
      }
    }

    return str;
  }

  /**
   * Helper method for producing an indentation String at the specified level.
   * 
   * @param level The level this AuthorElement is at.
   * @return The indented String.
   */
  private String indent(int level) {
    // The result has one space per level, so level 3 gives three spaces.
    StringBuilder str = new StringBuilder(level);
    for (int i = 0; i < level; i++) {
      str.append(' ');
    }
    return str.toString();
  }

  /**
   * Insert attributes signaling the page-groups from the page box perspective (if no page break was
   * encountered previously go to the default page).<br/>
   * We have the following cases:
   * <ul>
   * <li><b>Single element in current page.</b> If there is an element with a page-start then the page to
   * be used is attached to this element and the following element will continue on the previous page
   * unless it also specifies another page;
   * <li><b>Current page (and sequence of pages) ended.</b> This happens when an element without a page
   * follows one with a page and the parent has no page. In this case a new group without a page is
   * started.</li>.
   * <li><b>Elements with default pages encountered but not in a page sequence.</b>This happens when we
   * have no page range encountered and elements without a *-start or a *-end. In this case we go to the
   * default page.</li>
   * <li><b>Outer document with current page set but no other pages specified.</b> In this case if the
   * current page is different than set on the document parent we will create a new page sequence.
   * Non-page specifying elements until the end belong to this new page sequence.</li>
   * </ul>
   * In detail:
   * <ul>
   * <li> <b>@css:oxy-page-group="start"</b> means the start of a group from the page box perspective(it
   * is not necessarily connected with a change in the css:page) </li>
   * <li> the rest of sequence attribute set to <b>"rest"</b> means the group should be continued from the
   * page box perspective until the next start-group sibling.</li>
   * <li><b>@css:page</b> stores the page value that the group continues on</li>
   * </ul>
   * <br/>
   * Children with 'display: none' are skipped.<br/>
   * 
   * @param node An element from the XML tree.
   * @param level The level this element is at.
   * @param parentPage The page-start of this element's parent, or <code>null</code> if it does not
   *          define a page-start.
   * 
   * @return The current page after processing the children of the node.
   */
  private String applyPageBreaks(AuthorElement node, int level, String parentPage) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(indent(level) + node.getName() + " " + level + " start page " + parentPage);
    }

    // the current page (page being written that we are stuck with even if no more pages are
    // specified in the input until something else changes it)
    String cpg = parentPage;

    // the children of elements in the CSS namespace are not processed
    if (!node.getNamespace().equals("http://www.w3.org/1998/CSS")) {

      // for each child check page properties / keep track of page range
      for (AuthorNode child : node.getContentNodes()) {
        // Text and other non-element nodes carry no page attributes and are passed over.
        if (child.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
          AuthorElement el = (AuthorElement) child;

          AttrValue display = el.getAttribute("css:display");

          if (display != null && "none".equals(display.getValue())) {
            continue;
          }
          // Both values are read before the recursive call below, because that call removes them
          // from the child.
          AttrValue pageStart = el.getAttribute("css:page-start");
          AttrValue pageEnd = el.getAttribute("css:page-end");

          String childStartPage = null;
          if (pageStart != null) {
            childStartPage = pageStart.getValue();
          }

          // The && operators bind tighter than ||. A group starts when the child names a page
          // other than the current one. It also starts when the child names none, the parent has
          // none, and an earlier sibling left a current page; that case resets the group to no
          // page.
          if (childStartPage != null && !childStartPage.equals(cpg) || childStartPage == null && parentPage == null
              && cpg != null) {

            // we create a new group from child child element
            if (LOG.isDebugEnabled()) {
              LOG.debug(indent(level + 1) + "== Page break created by child " + el + " childStartPage "
                  + childStartPage + " cpg " + cpg);
            }

            // This can be null in the second case of the condition, so css:page is only set when a
            // page is known.
            cpg = childStartPage;
            el.setAttribute("css:oxy-page-group", attributeEncoder.getAttrValue("start"));

            if (cpg != null) {
              el.setAttribute("css:page", attributeEncoder.getAttrValue(cpg));
            }
          } else if (childStartPage == null && cpg == null) {
            // child doesn't set a page (and no previous child has one) ==> DEFAULT page
            if (LOG.isDebugEnabled()) {
              LOG.debug(indent(level + 1) + "Follows a sibling that went in the default page. " + el
                  + " childStartPage " + childStartPage + " cpg " + cpg);
            }
          } else if (childStartPage == null && parentPage != null && !parentPage.equals(cpg)) {
            // child without a page, coming after a sibling whose page differs from the parent's page.
            // A new group must be started.

            if (LOG.isDebugEnabled()) {
              LOG.debug(indent(level + 1)
                  + "Child without a page attribute, coming after one with a page definition different from the parent. "
                  + el + " childStartPage " + childStartPage + " cpg " + cpg);
            }

            // The marker tells whether the parent's page is its own css:page or only copied from
            // its first child. A copied page is not meant to spread to later children, so those go
            // back to the default page.
            if (node.getAttribute("css:page-start-propagated-from-child") == null) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Page break created by child with no page following one with page, its's parent has "
                    + "a page attribute." + el);
              }

              cpg = parentPage;
              el.setAttribute("css:oxy-page-group", attributeEncoder.getAttrValue("start"));

              // this is a difference from the standard page attribute cases
              el.setAttribute(ChemistryExtensions.ATT_QNAME_REST_OF_SEQUENCE.getQName(),
                  attributeEncoder.getAttrValue("rest"));

              if (cpg != null) {
                el.setAttribute("css:page", attributeEncoder.getAttrValue(cpg));
              }
            } else {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Page break created by child with no page following one with page, its's parent has "
                    + "a page propagated from children." + el);
              }

              // The current page becomes null, so later siblings without a page stay in this
              // default group.
              cpg = null;
              el.setAttribute("css:oxy-page-group", attributeEncoder.getAttrValue("start"));
              el.setAttribute("css:page", attributeEncoder.getAttrValue("css2fo-default"));
            }
          }

          // recursive call on child
          cpg = applyPageBreaks(el, level + 1, cpg);

          // An explicit page-end on the child wins over what the recursion returned.
          if (pageEnd != null) {
            cpg = pageEnd.getValue();
          }
        }
      }
    }

    // first level element of the tree means the root, it takes its start page as page
    if (level == 0) {
      // Only the root turns its page-start into css:page. Deeper elements get css:page only when
      // they start a group.
      AttrValue pageStart = node.getAttribute("css:page-start");

      if (pageStart != null) {
        node.setAttribute("css:page", pageStart);
      }
    }

    // we don't need the page-start and page-end in the final file
    node.removeAttribute("css:page-start");
    // These are removed only after the children were processed, since this element's own loop
    // reads the propagated marker.
    node.removeAttribute("css:page-end");
    node.removeAttribute("css:page-start-propagated-from-child");

    return cpg;
  }

  /**
   * Compute the page range (start page to end page) of an AuthorElement and its children. Also computes
   * the counter-reset value that is equivalent to the one the FO hierarchy will set. See the doc of the
   * inner class below for more information.
   * 
   * @param node An element from the XML tree.
   * @return The encountered page range.
   */
  private PageRange computePageRange(AuthorElement node) {
    // initially we don't know the page
    boolean firstChild = true;
    String startPage = null;
    String endPage = null;
    // -1 means that no page counter-reset has been found in this subtree.
    int counterReset = -1;
    AuthorElement pageContainer = null;

    if (!node.getNamespace().equals("http://www.w3.org/1998/CSS")) {
      // not an element in the CSS namespace
      for (AuthorNode child : node.getContentNodes()) {
        if (child.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
          AuthorElement el = (AuthorElement) child;

          // Hidden elements and CSS-namespace elements other than before, after and
          // content-on-element take no part in the range.
          if (isSkippedElement(el, el.getAttribute("css:display"))) {
            continue;
          }

          PageRange pageRangeCurrentSubtree = computePageRange(el);

          // Only the first counted child gives the start page and the counter-reset.
          if (firstChild) {
            // the first page encountered is the starting page if child doesn't say otherwise
            firstChild = false;
            startPage = pageRangeCurrentSubtree.startPage;
            counterReset = pageRangeCurrentSubtree.counterResetValue;
            pageContainer = pageRangeCurrentSubtree.pageContainer;
          }
          // the last child in the sequence sets the end page
          endPage = pageRangeCurrentSubtree.endPage;
        }
      }
    }

    // the element defines its own page, not inherited from children
    AttrValue ownPage = node.getAttribute("css:page");

    // The element's own css:page replaces both ends of the range taken from its children.
    if (ownPage != null) {
      // the element's page overrides the children's pages
      startPage = ownPage.getRawValue();
      endPage = startPage;
    } else if (startPage != null) {
      // resulted from the children
      node.setAttribute("css:page-start-propagated-from-child", attributeEncoder.getAttrValue(startPage));
    }

    if (startPage != null) {
      node.setAttribute("css:page-start", attributeEncoder.getAttrValue(startPage));
    }

    if (endPage != null) {
      node.setAttribute("css:page-end", attributeEncoder.getAttrValue(endPage));
    }

    // check if this element defines a page counter-reset
    boolean counterResetDefined = false;
    AttrValue counterResetValue = node.getAttribute("css:counter-reset");

    if (counterResetValue != null) {
      int value = PageSequenceBuilder.parsePageNumber(counterResetValue.getRawValue());

      // A parse result of -1 is treated as the element having no page reset.
      if (value != -1) {
        counterResetDefined = true;
        counterReset = value;
        pageContainer = node;
      }
    }

    // translate the counter behavior from the CSS inheritance model to FO's one
    if (!counterResetDefined && counterReset != -1) {
      // we have a defined counter-reset but this element didn't define it's own
      appendCounterReset(node, String.valueOf(counterReset));
      normalizeCounterReset(pageContainer);
      // after we add the page counter reset where it belongs, it is it's new page container
      pageContainer = node;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug(Arrays.asList(startPage, endPage) + " for " + node);
    }

    return new PageRange(startPage, endPage, counterReset, pageContainer);
  }

  /**
   * Element in a rule on a pseudo-element for example.
   * 
   * @return <code>true</code> if the element is not displayed or if it is an element in the CSS namespace
   *         other than before, after and content-on-element.
   * 
   * @param el The element choosen.
   * @param display The display of the element.
   */
  private boolean isSkippedElement(AuthorElement el, AttrValue display) {
    return display != null && "none".equals(display.getValue())
        || ("http://www.w3.org/1998/CSS".equals(el.getNamespace()) && !"before".equals(el.getLocalName())
        && !"after".equals(el.getLocalName())
        && !"content-on-element".equals(el.getLocalName()));
  }

  /**
   * Modify the css:counter-reset property by removing any 'page' related values.
   * 
   * @param element The element on which to apply the transformation.
   */
  private void normalizeCounterReset(AuthorElement element) {
    String counterReset = getCounterReset(element);
    // Each "page" entry and its number become one space, so "chapter 1 page 5" becomes "chapter 1
    // ".
    counterReset = counterReset.replaceAll("(\\s?)page(\\s?)(\\d*)(\\s?)", " ");

    // If only whitespace is left, the attribute is removed instead of being kept blank.
    if (counterReset.trim().length() == 0) {
      element.removeAttribute("css:counter-reset");
    } else {
      element.setAttribute("css:counter-reset", attributeEncoder.getAttrValue(counterReset));
    }
  }

  /**
   * @param element An element from the XML document which is checked for the CSS counter-reset property.
   * @return String value of the counter-reset property or an emtpy String if no counter reset property
   *         is associated with the element.
   */
  private String getCounterReset(AuthorElement element) {
    String counterReset = "";
    AttrValue counterResetAttrValue = element.getAttribute("css:counter-reset");
    if (counterResetAttrValue != null) {
      counterReset = counterResetAttrValue.getRawValue();
    }
    return counterReset;
  }

  /**
   * Append the page counter reset definition to the counter-reset property value on the element. The
   * String representation of this property is retrieved and added to the property.
   * 
   * @param element An element from the XML document which is checked for the CSS counter-reset property.
   * @param counterResetValue The counter reset value to be added, as String.
   */
  private void appendCounterReset(AuthorElement element, String counterResetValue) {
    String counterReset = getCounterReset(element);
    // With no previous value this gives " page 5", with a leading space.
    counterReset += " page " + counterResetValue;
    element.setAttribute("css:counter-reset", attributeEncoder.getAttrValue(counterReset));
  }

  /**
   * Resolve the value of "auto" for page properties in the tree.
   * 
   * @param element The root element.
   * @param currentPage The encountered page in our traversal of the tree.
   */
  private void resolveAutoPages(AuthorElement element, String currentPage) {
    // The page comes from the computed styles, not from an attribute in the document.
    String cssPage = (String) styleSheet.getStyles(element).getProperty(Styles.KEY_PAGE);
    String outputCurrentPageValue = currentPage;

    // If the element defines a current page it is used for it and it's children
    if (cssPage != null) {

      // "auto" is matched case-insensitively and leaves the current page unchanged, so children
      // inherit the ancestor's page. Any other value becomes the current page for the whole
      // subtree.
      if ("auto".equalsIgnoreCase(cssPage)) {
        // we use the current parent's page page
        if (currentPage != null) {
          // override any attribute defined in the XML and make sure the children have
          // the simple page attribute of this parent
          element.setAttribute("css:page", attributeEncoder.getAttrValue(currentPage));
        } else {
          // no page is defined on this element
          element.removeAttribute("css:page");
        }
      } else {
        // not "auto" then it is a single page
        outputCurrentPageValue = cssPage;
      }
    }

    // check all children recursively
    if (!element.getNamespace().equals("http://www.w3.org/1998/CSS")) {
      for (AuthorNode child : element.getContentNodes()) {
        if (child.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
          resolveAutoPages((AuthorElement) child, outputCurrentPageValue);
        }
      }
    }
  }

  /**
   * Info about a node and its children.
   */
  private class PageRange {

    /**
     * First page in the range.
     */
    private String startPage;

    /**
     * The page of the last element.
     */
    private String endPage;

    /**
     * The value of the page counter reset at this element, or -1.
     */
    private int counterResetValue = -1;

    /**
     * The element that holds the page counter reset.
     */
    private AuthorElement pageContainer;

    /**
     * Constructor.
     * 
     * @param startPage The start page, as String, to be set or <code>null</code>.
     * @param endPage The end page, as String, to be set or <code>null</code>.
     * @param counterResetValue The page counter reset value, or -1.
     * @param pageContainer The element that holds the page counter reset.
     */
    public PageRange(String startPage, String endPage, int counterResetValue, AuthorElement pageContainer) {
      // counterResetValue is -1 exactly when no reset is known. pageContainer is the element that
      // holds that reset.
      this.startPage = startPage;
      this.endPage = endPage;
      this.counterResetValue = counterResetValue;
      this.pageContainer = pageContainer;
    }
  }
}
