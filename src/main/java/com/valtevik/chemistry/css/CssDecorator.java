package com.valtevik.chemistry.css;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.pdfreview.ReviewEntry;
import com.valtevik.chemistry.pdfreview.ReviewSource;
import com.valtevik.chemistry.css.pdfreview.StickyNoteCollector;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import org.apache.fop.layoutmgr.ChemistryExtensions;
import org.apache.log4j.Logger;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.LexicalUnitImpl;

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.ecss.css.CSSInspectorInfoStylePropertySerializer;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.csstopdf.facade.AuthorDocumentFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.AuthorDocumentFacadeFactory;
import ro.dalvetec.ecss.css.csstopdf.facade.CountersManagerFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.ImageFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.TableLogicalLayout;
import ro.dalvetec.ecss.css.csstopdf.facade.TableLogicalLayoutFacade;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.exml.view.FontLoadInfo;
import ro.dalvetec.exml.view.graphics.Color;
import ro.dalvetec.exml.view.graphics.Rectangle;

/**
 * Decorates a "structure view" of the document with CSS generated information.
 */
public class CssDecorator implements StreamFilter, PageRuleSource, FontInfoProvider, ReviewSource {

  /**
   * Weight added when there is more than one generated element, so the content never counts as single.
   */
  private static final int MULTIPLE_CONTENT_WEIGHT = 1000;
  /**
   * Written as the font-family whenever the computed value is the default serif placeholder.
   */
  public static final String SERIF_FONT_FAMILIES = "serif, Times, Times New Roman, Symbol, MingLiU, MS Mincho, Arial Unicode MS";
  
  /**
   * CSS sources, the default stylesheet first.
   */
  private InputSource[] stylesheetSources;
  /**
   * Page rules declared in the CSS.
   */
  private List<PageRule> pageRules;
  /**
   * Controller of the styled structure view document.
   */
  private AuthorDocumentController controller;
  /**
   * Stylesheet evaluation facility.
   */
  private StyleSheetFacade styleSheetFacade;
  /**
   * Manages the counters.
   */
  private CountersManagerFacade countersManager;

  /**
   * Flag indicating if the left and right property names must be swapped, in case the element declares RTL.
   */
  private boolean mirrorRTL = false;
  
  /**
   * Converts attribute values.
   */
  private AttrValueCache converter;

  /**
   * Inserts the static generated content.
   */
  private StaticContentWriter contentInserter;

  /**
   * The declared fonts.
   */
  private List<FontLoadInfo> fontFaces;

  /**
   * Declare namespaces on SVG and MathML elements.
   */
  private boolean declareNamespaces;

  /**
   * If true, the W3C page-split policy is not applied.
   */
  private boolean noPageSplit;

  private Deque<TableLogicalLayout> tableLayouts = new ArrayDeque<>();

  private TableLogicalLayoutFacade tableLayoutFacade;

  /**
   * Create a review note for every author change.
   */
  private boolean showChangesAsNotes;
  
  /**
   * Baseline for deciding which properties are written: only values that differ from these are
   * emitted.
   */
  private static final Styles defaultStyles = new Styles(true);

  /**
   * Logger for logging.
   */
  private static final Logger LOG = Logger.getLogger(CssDecorator.class.getName());
/**
   * Constructor.
   * 
   * @param additionalStylesheetSources The CSS sources used after the default stylesheet.
   * @param attrValueCache Converts attribute values.
   * @param declareNamespaces If namespaces are declared on SVG and MathML elements.
   * @param options The processing options.
   */
  public CssDecorator(InputSource[] additionalStylesheetSources, 
      AttrValueCache attrValueCache, boolean declareNamespaces, OxygenPDFChemistryOptions options) {
    converter = attrValueCache;
    this.declareNamespaces = declareNamespaces;
    this.noPageSplit = options.isNoW3CPageSplitPolicy();
    this.showChangesAsNotes = options.isShowingChangesAndCommentsAsPDFStickyNotes();

    contentInserter = new StaticContentWriter(attrValueCache);
    this.mirrorRTL = options.isMirroringRTL();
    
    // Slot 0 is reserved for the default stylesheet and the additional sources are copied from
    // index 1, so the default always comes first. If loading it fails, slot 0 stays null.
    stylesheetSources = new InputSource[additionalStylesheetSources.length + 1];
    System.arraycopy(additionalStylesheetSources, 0, stylesheetSources, 1, additionalStylesheetSources.length);
    
		try {
			URL url = getClass().getResource("/chemistry-default.css");
			InputSource candidateIS = new InputSource(new InputStreamReader(url.openStream(), "UTF-8"));
      candidateIS.setURI(url.toURI().toString());
			stylesheetSources[0] = candidateIS;
		} catch (URISyntaxException | IOException e) {
	    LOG.error(e, e);
		}
    // defaultStyles is static and shared by all instances. It is the baseline that
    // decorateWithStyles compares against, so its font weight is set to 400 here.
    defaultStyles.setProperty(Styles.KEY_FONT_WEIGHT, 400);
  }

  /**
   * Transform the document reader document with information gathered from the stylesheets.
   */
  @Override
  public StreamSource filter(StreamSource source) throws FilterException {
    try {
      AuthorDocumentFacadeFactory factory = new AuthorDocumentFacadeFactory();
      AuthorDocumentFacade facade = factory.createFacade(
          source, 
          stylesheetSources, 
          LexicalStyles::new, 
          FacadeSettings.DEFAULT);
      controller = facade.getController();
      AuthorDocument doc = facade.getDocument();
      countersManager = facade.getCountersManagerFacade();

      // Initialize stylesheet processing.
      styleSheetFacade = facade.getStylesheetFacade();
      fontFaces = facade.getFontFaces();
      tableLayoutFacade = facade.getTableLogicalLayoutFacade();
      pageRules = styleSheetFacade.getPageRules();
      
      AuthorElement rootElement = doc.getRootElement();
      // A css:declared-ns attribute already on the root is dropped before the namespace
      // declarations are added.
      if(rootElement.getAttribute("css:declared-ns") != null) {
        // Remove our namespaces if present (did not come from the output of the filter).
        rootElement.removeAttribute("css:declared-ns");
      }

      
      // Declare CSS namespace. 
      rootElement.setAttribute("xmlns:css", converter.getAttrValue("http://www.w3.org/1998/CSS"));
      rootElement.setAttribute("xmlns:chfox", converter.getAttrValue(ChemistryExtensions.NAMESPACE));
      
      // Decorate the document and insert new elements.
      decorateElement(rootElement, null, null);
      
      // Calculate the correct page breaks according to the W3C algorithm, unless noPageSplit is true.
      if (!noPageSplit) {
        // Runs only after the whole tree has been decorated, so it sees all generated elements.
        new PageBreakResolver(styleSheetFacade, rootElement, converter).determinePageBreaks();
      }
      
      if (showChangesAsNotes) {
        // Collect the changes and comments as review entries.
        StickyNoteCollector collector = new StickyNoteCollector(controller, rootElement,
            styleSheetFacade);
        collector.collect();
        // When notes are off, stickyNotes is never assigned and getReviewEntries returns null.
        stickyNotes = collector.getNotes();
      }
      
      StreamSource result = new StreamSource(facade.getDocumentReader());
      result.setSystemId(source.getSystemId());
      return result;
    } catch (Exception e) {
      // Any failure, including one from the facade or note collection, is reported as a
      // FilterException that wraps the cause.
      throw new FilterException(e.getMessage(), e);
    }
  }


  /**
   * Decorate element, element content and newly inserted content with information from the style sheets.
   * 
   * @param element Element to decorate.
   * @param parent Decorated parent.
   * @param parentStyles Parent styles.
   */
  private void decorateElement(AuthorElement element, AuthorElement parent, Styles parentStyles) {
    // The namespace is declared by local name. The skip below goes by namespace URI, so an element
    // with a matching name but no matching namespace is still styled.
    if(declareNamespaces) {
      String elName = element.getName();
      if("svg".equals(elName)) {
        element.setAttribute("xmlns", converter.getAttrValue("http://www.w3.org/2000/svg"));
      } else if("math".equals(elName)) {
        element.setAttribute("xmlns", converter.getAttrValue("http://www.w3.org/1998/Math/MathML"));
      }
    }
    
    // Elements in the SVG or MathML namespace, and with them their whole subtree, receive no
    // styles or generated content.
    if(!isSvgOrMathElement(element)) {
      AuthorElement decoratedParent = null;
      Styles styles = styleSheetFacade.getStyles(element);
      
      String linkURL = styles.getLinkURL();
      if (linkURL != null) {
        // The link stack is pushed here and popped after the children, so decorateLink on a
        // descendant without its own link falls back to the nearest ancestor's URL. Push and pop
        // must stay paired.
        linkUrls.push(linkURL);
      }
      
      TableLogicalLayout tll = null;
      if ("table".equals(styles.getDisplay())) {
        tll = tableLayoutFacade.createTableLogicalLayout(element);
        if (tll != null) {
          // Pushed for the same span as the link stack, so table cells look up their row and
          // column in the innermost enclosing table.
          tableLayouts.push(tll);
        }
      }
      
      // Inline elements whose only content is a single generated item are flagged with chfox:inch.
      markInlineElement(element);

      // First style the element.
      decorateWithStyles(element, styles, parentStyles);
      
      // Any generated content.
      decoratedParent = insertBeforeElements(styles, element, decoratedParent);
      decoratedParent = insertMarkerElement(styles, element, decoratedParent);
      decoratedParent = insertFirstLetterElement(styles, element, decoratedParent);
      decoratedParent = insertFirstLineElement(styles, element, decoratedParent);
      decoratedParent = insertStringSetElements(styles, element, decoratedParent);

      // After the pseudo-element styles, now deal with any properties inherent to the element (e.g. bookmark).
      decoratedParent = insertPropertyElement(Styles.KEY_BOOKMARK_LABEL, styles, element, decoratedParent);
      
      // Meta properties.
      decoratedParent = insertPropertyElement(Styles.KEY_OXY_PDF_META_AUTHOR, styles, element, decoratedParent);
      decoratedParent = insertPropertyElement(Styles.KEY_OXY_PDF_META_TITLE, styles, element, decoratedParent);
      decoratedParent = insertPropertyElement(Styles.KEY_OXY_PDF_META_DESCRIPTION, styles, element, decoratedParent);
      decoratedParent = insertPropertyElement(Styles.KEY_OXY_PDF_META_KEYWORD, styles, element, decoratedParent);
      decoratedParent = insertPropertyElement(Styles.KEY_OXY_PDF_META_KEYWORDS, styles, element, decoratedParent);
      decoratedParent = addCustomMetaElement(styles, element, decoratedParent);
      decoratedParent = insertFootnoteElements(styles, element, decoratedParent);

      // Anything on element.
      decoratedParent = insertNamedPropertyElement(Styles.KEY_MIXED_CONTENT, "content-on-element", styles, element, decoratedParent);
      
      // Then its children
      List<AuthorNode> content = element.getContentNodes();
      for (AuthorNode cnt : content) {
        // Children in the CSS namespace are skipped, including the css: elements generated above,
        // so generated content is never decorated a second time.
        if(!"http://www.w3.org/1998/CSS".equals(cnt.getNamespace())) {
          switch (cnt.getType()) {
            case AuthorNode.NODE_TYPE_ELEMENT:
              decorateElement((AuthorElement) cnt, element, styles);
              break;
            default:
              break;
          }
        }
      }
      
      // Insert any generated after that has been calculated.
      insertAfterElements(styles, element);

      
      if (linkURL != null) {
        linkUrls.pop();
      }
      
      if (tll != null) {
        tableLayouts.pop();
      }
    }
  }
  


  private void markInlineElement(AuthorElement element) {
    if (styleSheetFacade.isInline(element) && hasSingleInlineContent(element)) {
      // Marker for inline-block
      element.setAttribute("chfox:inch", converter.getAttrValue("true"));
    }
}

  
  private AuthorElement addCustomMetaElement(Styles styles, AuthorElement element, AuthorElement decoratedParent) {
    Map<String, StaticContent[]> customMeta = (Map<String, StaticContent[]>) styles.getProperty(Styles.KEY_OXY_PDF_META_CUSTOM);
    // Custom meta is only emitted when exactly one name is declared. The name is written on the
    // element just inserted.
    if (customMeta != null && customMeta.size() == 1) {
      decoratedParent = insertContentElement(Styles.KEY_OXY_PDF_META_CUSTOM, null, styles, element, decoratedParent, customMeta.values().iterator().next());
      // Should have put the name, on the decorated parent.
      decoratedParent.setAttribute("name", converter.getAttrValue(customMeta.keySet().iterator().next()));
    }
    return decoratedParent;
  }
  
  
  /**
   * Verify if it is the svg or math element.
   * @param ae The element to check.
   * @return true if it is the svg or math element.
   */
  private boolean isSvgOrMathElement(AuthorElement ae) {
    String nsUri = ae.getNamespace();
    return "http://www.w3.org/2000/svg".equals(nsUri) || "http://www.w3.org/1998/Math/MathML".equals(nsUri);
  }


  private void insertAfterElements(Styles styles, AuthorElement element) {
    AuthorElementBaseInterface[] afterCSSElements = styleSheetFacade.getAfterElements(element);
    if (afterCSSElements != null) {
      for (int i = 0, l = afterCSSElements.length; i < l; i++) {
        // Each after wrapper goes in at the element's current end offset, so later ones follow
        // earlier ones and keep the stylesheet order.
        AuthorElement css_after = controller.createElement("css:" + "after");
        Styles afterStyles = styleSheetFacade.getStyles(afterCSSElements[i]);
        decorateWithStyles(css_after, afterStyles, styles);
        controller.insertElement(element.getEndOffset(), css_after);
        // The undo record of each insertion is dropped so edits do not pile up during the
        // conversion.
        controller.getUndoManager().discardAllEdits();

        // Bookmark.
        insertPropertyElement(Styles.KEY_BOOKMARK_LABEL, afterStyles, css_after, null);

        // Content
        contentInserter.insertStaticContent(controller, styleSheetFacade, countersManager,
            afterCSSElements[i], css_after, afterStyles.getMixedContent(),
            null != styles.getProperty(Styles.KEY_IMAGE_RESOLUTION));
      }
    }
  }

  private AuthorElement insertStringSetElements(Styles styles, AuthorElement element, AuthorElement decoratedParent) {
    Map<String, StaticContent[]> stringSets = (Map<String, StaticContent[]>) styles.getProperty(Styles.KEY_STRING_SET);
    if (stringSets != null && !stringSets.isEmpty()) {
      Set<Map.Entry<String, StaticContent[]>> entrySet = stringSets.entrySet();
      int startOffset = element.getStartOffset();
      
      for (Iterator<Map.Entry<String, StaticContent[]>> i = entrySet.iterator(); i.hasNext(); ) {
        AuthorElement stringSet = controller.createElement("css:" + "string-set");
        Map.Entry<String, StaticContent[]> entry = i.next();
        stringSet.setAttribute("name", converter.getAttrValue(entry.getKey()));
        // Every string-set goes in at the same offset, so in the document they end up in reverse
        // map iteration order.
        controller.insertElement(startOffset + 1, stringSet);
        controller.getUndoManager().discardAllEdits();
        
        contentInserter.insertStaticContent(controller, styleSheetFacade, countersManager, 
            element, stringSet, entry.getValue(), null != styles.getProperty(Styles.KEY_IMAGE_RESOLUTION));
        
        decoratedParent = stringSet;
      }
    }
    
    return decoratedParent;
  }

  /**
   * Wrap any marker pseudo-element.
   *
   * @param styles Compiled element styles from the stylesheet.
   * @param element Element being processed.
   * @param decoratedParent Parent wrapper that is an "ancestor" of the pseudo-element.
   */
  private AuthorElement insertMarkerElement(Styles styles, AuthorElement element,
      AuthorElement decoratedParent) {
    AuthorElementBaseInterface markerElement = styleSheetFacade.getMarkerElement(element);
    decoratedParent = insertPseudoElement(styles, element, decoratedParent, markerElement);
    return decoratedParent;
  }
  
  /**
   * Wrap any first-letter pseudo-element.
   * 
   * @param styles Compiled element styles from the stylesheet.
   * @param element Element being processed.
   * @param decoratedParent Parent wrapper that is an "ancestor" of the pseudo-element.
   */
  private AuthorElement insertFirstLetterElement(Styles styles, AuthorElement element,
      AuthorElement decoratedParent) {
    AuthorElementBaseInterface firstLetterElement = styleSheetFacade.getFirstLetterElement(element);
    decoratedParent = insertPseudoElement(styles, element, decoratedParent, firstLetterElement);
    return decoratedParent;
  }
  
  /**
   * Wrap any first-line pseudo-element.
   * 
   * @param styles Compiled element styles from the stylesheet.
   * @param element Element being processed.
   * @param decoratedParent Parent wrapper that is an "ancestor" of the pseudo-element.
   */
  private AuthorElement insertFirstLineElement(Styles styles, AuthorElement element,
      AuthorElement decoratedParent) {
    AuthorElementBaseInterface firstLineElement = styleSheetFacade.getFirstLineElement(element);
    decoratedParent = insertPseudoElement(styles, element, decoratedParent, firstLineElement);
    return decoratedParent;
  }

  private AuthorElement insertPseudoElement(Styles styles, AuthorElement element,
      AuthorElement decoratedParent,
      AuthorElementBaseInterface pseudoElement) {
    if(pseudoElement != null) {
      int startOffset = element.getStartOffset();
      AuthorElement pseudoElementOwner = controller.createElement("css:" + pseudoElement.getName());
      Styles pedStyles = styleSheetFacade.getStyles(pseudoElement);
      decorateWithStyles(pseudoElementOwner, pedStyles, styles);
      controller.insertElement(startOffset + 1, pseudoElementOwner);
      controller.getUndoManager().discardAllEdits();
      
      // Generated content for the pseudo-element.
      contentInserter.insertStaticContent(controller, styleSheetFacade, countersManager, 
          pseudoElement, pseudoElementOwner, pedStyles.getMixedContent(), 
          null != styles.getProperty(Styles.KEY_IMAGE_RESOLUTION));
      
      decoratedParent = pseudoElementOwner;
    }
    return decoratedParent;
  }

  /**
   * Insert a property element to hold content for the property.
   * 
   * @param key The property key.
   * @param styles Style set.
   * @param element Element being processed.
   * @param decoratedParent Parent wrapper on which the new property element is a "first" child.
   * 
   * @return The newly created element or the decorated parent if no element was created. 
   */
  private AuthorElement insertPropertyElement(int key, Styles styles, AuthorElement element,
      AuthorElement decoratedParent) {
    return insertNamedPropertyElement(key, null, styles, element, decoratedParent);
  }
  
  /**
   * Insert a property element to hold content for the property.
   * 
   * @param key The property key.
   * @param styles Style set.
   * @param element Element being processed.
   * @param decoratedParent Parent wrapper on which the new property element is a "first" child.
   * 
   * @return The newly created element or the decorated parent if no element was created. 
   */
  private AuthorElement insertNamedPropertyElement(int key, String localName, Styles styles, AuthorElement element,
      AuthorElement decoratedParent) {
    return insertContentElement(
        key, localName, styles, element, decoratedParent,
        (StaticContent[]) styles.getProperty(key));
  }

  @SuppressWarnings("null")
  private AuthorElement insertContentElement(int key, String localName, Styles styles, AuthorElement element,
      AuthorElement decoratedParent,
      StaticContent[] sc) {
    // A null or empty content array inserts nothing and returns the incoming decoratedParent
    // unchanged.
    if(sc != null && sc.length > 0) {
      String elemName;
      if (localName == null) {
        elemName = cssPropertyName(key, styles);
      } else {
        elemName = localName;
      }
      AuthorElement property = controller.createElement("css:" + elemName);
      
      if(decoratedParent != null) {
        // The new element goes just after the end of the previously inserted wrapper. Without a
        // wrapper it becomes the element's first child.
        controller.insertElement(decoratedParent.getEndOffset() + 1, property);
      } else {
        controller.insertElement(element.getStartOffset() + 1, property);
      }
      controller.getUndoManager().discardAllEdits();
      
      contentInserter.insertStaticContent(controller, styleSheetFacade, countersManager, 
          element, property, sc, null != styles.getProperty(Styles.KEY_IMAGE_RESOLUTION));
      decoratedParent = property;
    }
    return decoratedParent;
  }

  private AuthorElement insertBeforeElements(Styles styles, AuthorElement element,
      AuthorElement decoratedParent) {
    AuthorElementBaseInterface[] beforeCSSElements = styleSheetFacade.getBeforeElements(element);
    if (beforeCSSElements != null) {
      int l = beforeCSSElements.length;
      int startOffset = element.getStartOffset();
      // Insert after: should be inverse order
      for (int i = l - 1; i >= 0; i--) {
        AuthorElement css_before = controller.createElement("css:" + "before");
        Styles beforeStyles = styleSheetFacade.getStyles(beforeCSSElements[i]);
        decorateWithStyles(css_before, beforeStyles, styles);
        controller.insertElement(startOffset + 1, css_before);
        controller.getUndoManager().discardAllEdits();

        // Inherent properties.
        insertPropertyElement(Styles.KEY_BOOKMARK_LABEL, beforeStyles, css_before, null);

        // Generated content.
        contentInserter.insertStaticContent(controller, styleSheetFacade, countersManager, 
            beforeCSSElements[i], css_before, beforeStyles.getMixedContent(),
            null != styles.getProperty(Styles.KEY_IMAGE_RESOLUTION));
        
        // For the next one to be inserted.
        decoratedParent = css_before;
      }
    }
    return decoratedParent;
  }
  
  /**
   * Determine "roughly" if the element has a single piece of inline content.
   */
  boolean hasSingleInlineContent(AuthorElement element) {
    int weight = 0;

    // Only an element with no content of its own can qualify. Its weight is the number of its
    // mixed-content items plus those of a single before and after pseudo-element. For example, an
    // empty element with content: "x" and no pseudo-elements weighs 1 and qualifies. Zero items
    // weigh 0 and do not qualify.
    if (element.getStartOffset() + 1 == element.getEndOffset()) {
      Styles elementStyles = styleSheetFacade.getStyles(element);
      
      StaticContent[] mixedContent = elementStyles.getMixedContent();
      if (mixedContent != null) {
        weight += mixedContent.length;
      }
      
      // Once the weight passes 1 the answer is already false, so the pseudo-elements are not
      // looked up.
      if (weight <= 1) {
        AuthorElementBaseInterface[] beforeCSSElements = styleSheetFacade.getBeforeElements(element);
        weight = countGeneratedContent(beforeCSSElements, weight);
      }
      
      if (weight <= 1) {
        AuthorElementBaseInterface[] afterCSSElements = styleSheetFacade.getAfterElements(element);
        weight = countGeneratedContent(afterCSSElements, weight);
      }
    }
    
    return weight == 1;
  }

  /**
   * Roughly counts the number of distinct values in the content.
   * 
   * @param cssElements Sub-elements with generated content.
   * @param weight Initial weight.
   * @return Resulting weight.
   */
  private int countGeneratedContent(AuthorElementBaseInterface[] cssElements, int weight) {
    if (cssElements != null) {
      if (cssElements.length == 1) {
        Styles pseudoStyles = styleSheetFacade.getStyles(cssElements[0]);
        StaticContent[] mixedContent = pseudoStyles.getMixedContent();
        if (mixedContent != null) {
          weight += mixedContent.length;
        }
      } else {
        // Two or more pseudo-elements on one side push the weight past 1 regardless of their
        // content.
        weight += MULTIPLE_CONTENT_WEIGHT;
      }
    }
    return weight;
  }

  private AuthorElement insertFootnoteElements(Styles styles, AuthorElement element, AuthorElement decoratedParent) {
    Object cssFloat = styles.getProperty(Styles.KEY_FLOAT);
    if ("footnote".equals(cssFloat)) {
      AuthorElementBaseInterface footnoteCall = styleSheetFacade.getFootnoteCallElement(element);
      if (footnoteCall != null) {
        // Content for the call.
        Styles callStyles = styleSheetFacade.getStyles(footnoteCall);
        AuthorElement css_footnoteCall = controller.createElement("css:" + "footnote-call");
        decorateWithStyles(css_footnoteCall, callStyles, styles);
        int startOffset = element.getStartOffset();
        // The call is inserted first and the marker then goes in at the same offset, so the marker
        // ends up ahead of the call. The marker is the element returned.
        controller.insertElement(startOffset + 1, css_footnoteCall);
        controller.getUndoManager().discardAllEdits();
        
        StaticContent[] mixedContent = callStyles.getMixedContent();
        if (mixedContent != null) {
          contentInserter.insertStaticContent(controller, styleSheetFacade, countersManager, 
              css_footnoteCall, css_footnoteCall, mixedContent, 
              null != styles.getProperty(Styles.KEY_IMAGE_RESOLUTION));
        }

        // Content for the footnote marker.
        AuthorElementBaseInterface footnoteMarker = styleSheetFacade.getFootnoteMarkerElement(element);

        Styles markerStyles = styleSheetFacade.getStyles(footnoteMarker);
        StaticContent[] footnoteContent = markerStyles.getMixedContent();
        AuthorElement css_footnoteMarker = controller.createElement("css:" + "footnote-marker");
        decorateWithStyles(css_footnoteMarker, markerStyles, styles);
        controller.insertElement(startOffset + 1, css_footnoteMarker);
        controller.getUndoManager().discardAllEdits();
        if (footnoteContent != null) {
          contentInserter.insertStaticContent(controller, styleSheetFacade, countersManager, 
              css_footnoteMarker, css_footnoteMarker, footnoteContent, 
              null != styles.getProperty(Styles.KEY_IMAGE_RESOLUTION));
        }
        
        decoratedParent = css_footnoteMarker;
      }
    }
    return decoratedParent;
  }

  /**
   * Apply styles to element attributes.
   * 
   * @param ae Element
   * @param styles Styles
   * @param parentStyles Parent styles
   */
  private void decorateWithStyles(AuthorElement ae, Styles styles, Styles parentStyles) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("====================================================================================================");
      LOG.debug("Decorating: " + ae + " with styles " + styles.hashCode());
    }
    setDisplayAttribute(ae, styles);

    int rpc = styles.getRecognizedPropertiesNumber();
    for (int p = 0; p < rpc; p++) {
      Object value = null;
      if (isPropertyIgnored(styles, p)) {
        // value is never assigned here, so this branch never logs.
        if (null != value) {
          LOG.debug("Is not used: " + Styles.getPropertyName(p));
        }
      } else if (Styles.KEY_MIXED_CONTENT == p) {
        // Skip, already processed.
      } else if (Styles.KEY_LINK == p) {
        decorateLink(ae, styles, p);
      } else if (Styles.KEY_BACKGROUND_IMAGE == p) {
        decorateBackgroundImage(ae, styles, p);
      } else if (Styles.KEY_TEXT_DECORATION_LINE == p) {
        decorateTextDecoration(ae, styles, p);
      } else if (Styles.KEY_LIST_STYLE_IMAGE == p) {
        decorateListStyleImage(ae, styles, p);
      } else if (Styles.isInheritable(p)) {
        // Inheritable properties are written only where they differ from the parent, because the
        // child inherits the parent's emitted value. The root, with no parent styles, is compared
        // against the defaults.
        if (parentStyles != null) {
          if (!isPropertyEqual(p, styles, parentStyles)) {
            setPropertyAttribute(ae, p, styles);
          }
        } else {
          if (!isPropertyEqual(p, styles, defaultStyles)) {
            setPropertyAttribute(ae, p, styles);
          }
        }
      } else {
        // Non-inheritable properties are written only where they differ from the shared defaults.
        if (!isPropertyEqual(p, styles, defaultStyles)) {
          setPropertyAttribute(ae, p, styles);
        }
      }
    }
  }

  
  
  private void decorateBackgroundImage(AuthorElement ae, Styles styles, int p) {
    Object value = styles.getProperty(p);
    // Only URI values are written. Any other background-image value produces no attribute.
    if (value instanceof URIContent) {
      setPropertyAttribute(ae, p, styles);

      // The raster size is written only when image-resolution is set. A malformed URL is logged
      // and the size attributes are left off.
      if (styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null) {
        // Better insertion of images in administration.
        try {
          Rectangle rdim = ImageFacade
              .getImageSizeForRasterImage(((URIContent) value).getCatalogExpandedURL());
          if (rdim != null) {
            ae.setAttribute("css:extracted-background-image-width", converter.getAttrValue(String.valueOf(rdim.width)));
            ae.setAttribute("css:extracted-background-image-height", converter.getAttrValue(String.valueOf(rdim.height)));
          }
        } catch (MalformedURLException e1) {
          LOG.error("Invalid URL specified for 'background-image': " + styles.getLexicalUnit(p));
        }
      }
    }
  }
  
  /**
   * Links of the element being decorated and its ancestors, innermost on top.
   */
  private Deque<String> linkUrls = new ArrayDeque<>();
  /**
   * Null until filter runs with changes shown as notes.
   */
  private List<ReviewEntry> stickyNotes;
  
  /**
   * Apply link.
   * 
   * @param ae    Element
   * @param styles Styles
   * @param p     property
   */
  private void decorateLink(AuthorElement ae, Styles styles, int p) {
    String linkUrl = styles.getLinkURL();
    // The element's own link was pushed before decoration, so peek yields its own URL or else the
    // innermost ancestor's.
    if (linkUrl == null && !linkUrls.isEmpty()) {
      linkUrl = linkUrls.peek();
    }

    if (linkUrl != null) {
      // Override the original link such that it is "anchored"
      setAttributeValue(ae, p, styles, linkUrl, null);
    }
  }

  /**
   * Apply text-decoration.
   * 
   * @param ae    Element
   * @param styles Styles
   * @param p     property
   */
  private void decorateTextDecoration(AuthorElement ae, Styles styles, int p) {
    String[] decorations = styles.getTextDecorationLine();
    // A single "none" writes nothing. Several lines are joined with spaces, so {"underline",
    // "overline"} gives "underline overline".
    if (decorations.length == 1) {
      if (!"none".equals(decorations[0])) {
        setAttributeValue(ae, Styles.KEY_TEXT_DECORATION_LINE, styles, decorations[0], null);
      }
    } else {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < decorations.length; i++) {
        sb.append(decorations[i]);
        if (i != decorations.length - 1) {
          sb.append(' ');
        }
      }
      setAttributeValue(ae, Styles.KEY_TEXT_DECORATION_LINE, styles, sb.toString(), null);
    }
  }



  private boolean isPropertyEqual(int p, Styles styles, Styles tgtStyles) {
    return Equaler.verifyEquals(styles.getProperty(p), tgtStyles.getProperty(p));
  }

  /**
   * Compute the morphable display: inline vs block.
   * 
   * @param ae     Element
   * @param styles Styles.
   */
  private void setDisplayAttribute(AuthorElement ae, Styles styles) {
    String display;
    if (styles.isMorphDisplay()) {
      if (styleSheetFacade.isInline(ae)) {
        display = "inline";
      } else {
        display = "block";
      }
    } else {
      display = styles.getDisplay();
    }

    // An element carrying a page property is written as block unless its display is block, table
    // or none.
    if (styles.getProperty(Styles.KEY_PAGE) != null
        && ("block" != display && "table" != display && "none" != display)) {
      // Morph to block any display except "block", "none" and "table".
      display = "block";
    }

    if (display.equals(CssConstants.TABLE_CELL)) {
      setTableCellAttributes(ae);
    }

    ae.setAttribute("css:display", converter.getAttrValue(display));
  }

  private void setTableCellAttributes(AuthorElement ae) {
    if (! tableLayouts.isEmpty()) {
      // Row and column come from the innermost table layout. Nothing is written outside a table,
      // or when the cell is not found in it.
      int[] cellIndex = tableLayouts.peek().getCellIndex(ae);
      if (cellIndex != null) {
        ae.setAttribute("css:table-row",
            converter.getAttrValue(String.valueOf(cellIndex[0])));
        ae.setAttribute("css:table-column",
            converter.getAttrValue(String.valueOf(cellIndex[1])));
      }
    }
  }

  /**
   * Verifies if the property is ignored by default. For the moment the properties that are not fully supported by the FO processor.
   * 
   * @param styles Style set.
   * @param p      Property.
   * @return <code>true</code> if ignored by default.
   */
  private boolean isPropertyIgnored(Styles styles, int p) {
    // Border and outline widths are dropped when the matching style is none. The generated-content
    // keys are emitted as inserted elements rather than as attributes.
    return Styles.KEY_MIXED_CONTENT == p
        || (Styles.KEY_BORDER_LEFT_WIDTH == p && "none".equals(styles.getBorderLeftStyle()))
        || (Styles.KEY_BORDER_RIGHT_WIDTH == p && "none".equals(styles.getBorderRightStyle()))
        || (Styles.KEY_BORDER_TOP_WIDTH == p && "none".equals(styles.getBorderTopStyle()))
        || (Styles.KEY_BORDER_BOTTOM_WIDTH == p && "none".equals(styles.getBorderBottomStyle()))
        || (Styles.KEY_OUTLINE_WIDTH == p && "none".equals(styles.getOutlineStyle()))
        || Styles.KEY_TEXT_DECORATION_COLOR == p || Styles.KEY_TEXT_DECORATION_STYLE == p
        || Styles.KEY_NON_FOLDABLE_CHILD_NAME == p || Styles.KEY_FOLDABLE == p || Styles.KEY_SHOW_PLACEHOLDER == p
        || Styles.KEY_COUNTER_INCREMENT == p || Styles.KEY_DISPLAY == p || Styles.KEY_IMPOSED_DISPLAY == p
        || Styles.KEY_FONT == p
        || Styles.KEY_EMPTY_CELLS_BOOLEAN == p 
        || Styles.KEY_DIRECT_WHITESPACE == p 
        // Carries generated content.
        || Styles.KEY_STRING_SET == p
        || Styles.KEY_BOOKMARK_LABEL == p
        || Styles.KEY_OXY_PDF_META_CUSTOM == p
        || Styles.KEY_OXY_PDF_META_AUTHOR == p
        || Styles.KEY_OXY_PDF_META_TITLE == p
        || Styles.KEY_OXY_PDF_META_DESCRIPTION == p
        || Styles.KEY_OXY_PDF_META_KEYWORDS == p
        || Styles.KEY_OXY_PDF_META_KEYWORD == p;
  }

  /**
   * Process the list image, if any.
   * 
   * @param ae Element.
   * @param styles Styles
   * @param p Property
   */
  private void decorateListStyleImage(AuthorElement ae, Styles styles, int p) {
    Object listStyle = styles.getProperty(Styles.KEY_DISPLAY);
    // The list image is written only on list items.
    if ("list-item".equals(listStyle)) {
      URIContent lsiContent = (URIContent) styles.getProperty(p);
      if (lsiContent != null) {
        setPropertyAttribute(ae, p, styles);

        // Better insertion of images in administration.
        try {
          Rectangle rdim = ImageFacade.getImageSizeForRasterImage(lsiContent.getCatalogExpandedURL());
          if (rdim != null) {
            ae.setAttribute("css:extracted-list-style-image-width", converter.getAttrValue(String.valueOf(rdim.width)));
            ae.setAttribute("css:extracted-list-style-image-height", converter.getAttrValue(String.valueOf(rdim.height)));
          }
        } catch (MalformedURLException e) {
          LOG.error("Invalid URL specified for 'list-style-image': " + styles.getLexicalUnit(p));
        }
      }
    }
  }

  private void setPropertyAttribute(AuthorElement ae, int p, Styles styles) {
    setAttributeValue(ae, p, styles, styles.getProperty(p), styles.getLexicalUnit(p));
  }

  /**
   * Try to set the original lexical unit representation.
   * 
   * @param ae Styled element.
   * @param p  Property number.
   * @param styles Element styles.
   * @param v  Value
   * @param lu LexicalUnit (if known)
   */
  private void setAttributeValue(AuthorElement ae, int p, Styles styles, Object v, LexicalUnit lu) {
    String cssPName = cssPropertyName(p, styles);
    // An inherit keyword is not serialized; the computed value is written instead.
    if (null != lu && lu.getLexicalUnitType() == LexicalUnit.SAC_INHERIT) {
      lu = null;
    }

    // Units containing a function, attr() or URI are not serialized lexically. The computed value
    // v is used for them instead.
    if (lu != null && !hasUnresolvedValue(lu)) {
      String cssValue;
      // Without addNext only the first unit of the chain is written.
      if (!styleSheetFacade.ownsAllLexicalUnits(cssPName)) {
        // Known problem: will (probably) only get the first
        // lexical unit in the lexlet.
        cssValue = serializeLexicalUnit(lu, false);
      } else {
        cssValue = serializeLexicalUnit(lu, true);
      }
      ae.setAttribute("css:" + cssPName, converter.getAttrValue(cssValue));
    } else {
      if (v != null) {
        String cssValue = null;
        if (v instanceof URIContent) {
          try {
            // If the URL is malformed, cssValue stays null and falls through to String.valueOf
            // below.
            cssValue = "url('" + ((URIContent) v).getCatalogExpandedURL().toExternalForm() + "')";
          } catch (MalformedURLException e) {
            LOG.error("Invalid URL specified for '" + cssPName + "': " + lu);
          }
        } else if (v instanceof Color) {
          cssValue = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(cssPName, v, false, true);
        } else if (v instanceof Number) {
          cssValue = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(cssPName, v, false, true);
        }

        if (cssValue == null) {
          cssValue = String.valueOf(v);
        }
        
        // The default serif placeholder is replaced by the explicit family list in
        // SERIF_FONT_FAMILIES.
        if (Styles.KEY_FONT_FAMILY == p && "DEFAULT_SERIF_FONT".equals(cssValue)) {
          cssValue = SERIF_FONT_FAMILIES;
        }
        ae.setAttribute("css:" + cssPName, converter.getAttrValue(cssValue));
      }
    }
  }

  /**
   * String values are written without quotes, and commas get no leading space. For IDENT Arial,
   * COMMA, IDENT serif the result is "Arial, serif". Non-string, non-comma units are cast to the
   * Flute implementation.
   */
  private String serializeLexicalUnit(LexicalUnit lu, boolean addNext) {
    StringBuilder sb = new StringBuilder();
    do {
      short lt = lu.getLexicalUnitType();
      if (lt == LexicalUnit.SAC_STRING_VALUE) {
        sb.append(lu.getStringValue());
      } else if (lt == LexicalUnit.SAC_OPERATOR_COMMA) {
        sb.append(",");
      } else {
        sb.append(((LexicalUnitImpl) lu).toStringNoNext());
      }
      if (addNext) {
        lu = lu.getNextLexicalUnit();
        if (lu != null && lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
          sb.append(" ");
        }
      } else {
        break;
      }
    } while (lu != null);
    return sb.toString();
  }

  /**
   * Map property number to name also dealing with mirroring RTL for properties names that contains "left" and "right" in the name.
   * 
   * @param p Property number
   * @param styles Element styles.
   * 
   * @return CSS property name.
   */
  private String cssPropertyName(int p, Styles styles) {
    // "link-url" is written as "link", and a leading dash is dropped, so "-x-foo" becomes "x-foo".
    // Only other names are mirrored.
    String ptn = Styles.getPropertyName(p);
    if ("link-url".equals(ptn)) {
      ptn = "link";
    } else if (ptn.startsWith("-")) {
      ptn = ptn.substring(1);
    } else if (mirrorRTL && "rtl" == styles.getDirection()) {
      // Under RTL mirroring "margin-left" becomes "margin-right" and the reverse. A name holding
      // both parts has only "-left" replaced.
      if (ptn.contains("-left")) {
        ptn = ptn.replace("-left", "-right");
      } else if (ptn.contains("-right")) {
        ptn = ptn.replace("-right", "-left");
      }
    }
    return ptn;
  }


  /**
   * Check if this lexical unit does not have unresolved values (attr, functions, URIs). This value must be checked at a latter time.
   * 
   * @param lu Lexical unit.
   * @return <code>true</code> if the lexical unit contains unresolved values (cannot be serialized at this point).
   */
  private boolean hasUnresolvedValue(LexicalUnit lu) {
    // The whole chain is scanned, so one unresolved unit anywhere marks the value as unresolved.
    boolean result = false;
    LexicalUnit candidate = lu;
    do {
      short candiType = candidate.getLexicalUnitType();
      if (candiType == LexicalUnit.SAC_FUNCTION || candiType == LexicalUnit.SAC_ATTR
          || candiType == LexicalUnit.SAC_URI) {
        result = true;
        break;
      }
      candidate = candidate.getNextLexicalUnit();
    } while (candidate != null);
    return result;
  }

  @Override
  public List<PageRule> getPageRules() {
    // Null until filter has run.
    return pageRules;
  }

  @Override
  public List<FontLoadInfo> getFontLoadInfos() {
    return fontFaces;
  }

  /**
   * Styles that also keep the lexical units.
   */
  public static class LexicalStyles extends Styles {
    /**
     * One slot per known property, indexed like the property keys.
     */
    private LexicalUnit[] units = new LexicalUnit[pmCounter];
    
    public LexicalStyles() {
      super(true);
    }

    @Override
    public void setProperty(int index, Object value, LexicalUnit lexicalUnit) {
      super.setProperty(index, value, lexicalUnit);
      units[index] = lexicalUnit;
    }
    
    @Override
    public LexicalUnit getLexicalUnit(int index) {
      return units[index];
    }
    
    @Override
    public Object clone() {
      // The units are copied into an array of the clone's own after the base clone, which shares
      // the original's.
      LexicalStyles copy = (LexicalStyles) super.clone();
      copy.units = new LexicalUnit[units.length];
      System.arraycopy(units, 0, copy.units, 0, units.length);
      return copy;
    }
    
    @Override
    public boolean equals(Object obj) {
      // Equal only if the other object is also a LexicalStyles and the base styles are equal.
      // hashCode stays that of the base, which keeps it consistent with equals.
      return super.equals(obj) && obj instanceof LexicalStyles;
    }
    
    @Override
    public int hashCode() {
      return super.hashCode();
    }
    
    public boolean isEditable() {
      return true;
    }
  }

  /**
   * Null until filter has run.
   */
  public StyleSheetFacade getStyleSheetFacade() {
    return styleSheetFacade;
  }

  @Override
  public List<ReviewEntry> getReviewEntries() {
    return stickyNotes;
  }

}
