/*
 * Builds a css:pages XML fragment from the page rules the provider supplies and hands it to the
 * inherited XSLT stage as the "pages" parameter, together with a true "generate-pages" flag.
 * getParameters splits rules that have several selectors into one rule per selector and sorts
 * them. It checks once whether image-resolution is declared anywhere, then writes one css:page
 * element per rule. Each css:page holds css:property children and one child element per margin
 * box. Shorthand declarations are expanded through the StyleSheetFacade before any property name
 * is tested.
 */
package com.valtevik.chemistry.stages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;
import org.w3c.flute.parser.selectors.PageSelectorListImpl;

import ro.dalvetec.ecss.css.CSSInspectorInfoStylePropertySerializer;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.PropertyDeclaration;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.csstopdf.facade.ImageFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.exml.view.graphics.Rectangle;

public class Stage_4_AddPageRules extends StageXSLT {

  private static final Logger logger = Logger.getLogger(Stage_4_AddPageRules.class.getName());

  private PageRulesProvider provider;

  private StyleSheetFacade stylesheet;
  /**
   * Turns the static content of "content" declarations into child elements; it is built once and
   * reused for every page and margin box.
   */
  private StaticContentGenerator staticContentGenerator;

  public Stage_4_AddPageRules(PageRulesProvider provider, StyleSheetFacade stylesheet, AttrValueBuilder attrValueBuilder) {
    //"pages-add-page-rules.xsl" receives the "pages" XML fragment as a parameter.
    super("pages-add-page-rules.xsl");
    this.provider = provider;
    this.stylesheet = stylesheet;
    staticContentGenerator = new StaticContentGenerator(attrValueBuilder);
  }

  @Override
  protected List<Parameter> getParameters() throws StageException {
    // Stays null when there are no page rules, so the method then returns null instead of an empty
    // list.
    List<StageXSLT.Parameter> params = null;
    try {
      // An empty DOM document used only as the owner of every element built below; the finished
      // css:pages element is never attached to it.
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document document = builder.newDocument();
      
      List<PageRule> pageRules = provider.getPageRules();
      // After expansion, each rule has either no selector list or exactly one selector, so the
      // inner loop below runs at most once per rule.
      pageRules = expandPageRulesWithMultipleSelectors(pageRules);
      if (pageRules != null && pageRules.size() > 0) {
        // Sorting happens after expansion, so every single-selector copy is ordered on its own.
        Collections.sort(pageRules, new PageRulesComparator());
        
        //Add the "name", "pseudo", "[style]" attributes
        
        boolean isImageResolutionPropertyUsed = isImageResolutionPropertyUsed(pageRules);
        
        //css:pages
        Element pagesElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:pages");
        for (PageRule pageRule : pageRules) {
          PageSelectorList psl = pageRule.getPageSelectorList();
          if (psl != null) {
            Iterable<PageSelector> psli = psl.getIterable();
            // Emits one css:page element per selector, each carrying the rule's full set of
            // properties and margin boxes.
            for (PageSelector pageSelector: psli) {
              //css:page
              Element pageElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:page");
              
              String pageName = pageSelector.getName();
              if (pageName != null) {
                pageElement.setAttribute("name", pageName);
              }
              // Pseudo-classes are joined with a trailing space, e.g. "first" and "left" give
              // "first left ".
              Iterable<String> pseudos = pageSelector.getPseudos();
              if (pseudos != null) {
                StringBuilder sb = new StringBuilder();
                for (String pseudo: pseudos) {
                  sb.append(pseudo).append(" ");
                }
                pageElement.setAttribute("pseudo", sb.toString());
              }
              
              addPropertiesAndMarginBoxes(document, pageRule, pageElement, isImageResolutionPropertyUsed);
              
              pagesElement.appendChild(pageElement);
            }            
          } else {
            //css:page
            Element pageElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:page");
            // A rule without selectors yields a css:page with no name or pseudo attributes.
            addPropertiesAndMarginBoxes(document, pageRule, pageElement, isImageResolutionPropertyUsed);
            pagesElement.appendChild(pageElement);
          }
        }
        
        params = new ArrayList<StageXSLT.Parameter>(2);
        params.add(new Parameter("pages", pagesElement));
        params.add(new Parameter("generate-pages", Boolean.valueOf(true)));
      }
      return params;
    } catch (ParserConfigurationException ex) {
      // Only the DOM builder setup can fail here; the failure is reported as a StageException.
      throw new StageException("Cannot build the 'pages' XML fragment ", ex);
    }
  }

  private List<PageRule> expandPageRulesWithMultipleSelectors(List<PageRule> pageRules) {
    List<PageRule> expanded = new ArrayList<PageRule>(pageRules.size());
    for (PageRule pageRule : pageRules) {
      PageSelectorList pageSelectorList = pageRule.getPageSelectorList();
      if (pageSelectorList == null) {
        expanded.add(pageRule);
      } else {
        for (PageSelector selector : pageSelectorList.getIterable()) {
          PageSelectorList psl = new PageSelectorListImpl();
          psl.add(selector);
          
          // The copy keeps the source and CSS system ID, which are used later to resolve relative
          // URLs in its declarations.
          PageRule sRule = new PageRule(pageRule.getSource(), pageRule.getCssSystemID(), psl);
          copyPropertyDeclarations(pageRule, sRule);
          expanded.add(sRule);
        }
      }
    }
    return expanded;
  }

  /**
   * Copies the page-level declarations first, then the declarations of each margin box under the
   * same box name, so the new rule matches the original apart from its selectors.
   */
  private void copyPropertyDeclarations(PageRule src, PageRule dest) {
    List<PropertyDeclaration> declarations = src.getPropertyDeclarations();
    for (PropertyDeclaration propertyDeclaration : declarations) {
      dest.addPropertyDeclaration(propertyDeclaration);
    }
    Set<String> pageMarginBoxes = src.getPageMarginBoxes();
    if (pageMarginBoxes != null) {
      for (String pageMarginBox : pageMarginBoxes) {
        declarations = src.getPropertyDeclarations(pageMarginBox);
        for (PropertyDeclaration propertyDeclaration : declarations) {
          dest.addPropertyDeclaration(pageMarginBox, propertyDeclaration);
        }
      }
    }
  }

  /**
   * Returns true on the first rule that declares image-resolution. The result holds for the whole
   * run, so one such rule turns on image size extraction for background images on every page.
   */
  private boolean isImageResolutionPropertyUsed(List<PageRule> pageRules) {
    boolean isImageResolutionPropertyUsed = false;
    for (PageRule pageRule : pageRules) {
      if (isImageResolutionPropertyUsed(pageRule)) {
        isImageResolutionPropertyUsed = true;
        break;
      }
    }
    return isImageResolutionPropertyUsed;
  }

  private boolean isImageResolutionPropertyUsed(PageRule pageRule) {
    boolean isImageResolutionPropertyUsed = false;
    
    // Expanding shorthands first means a longhand produced by expansion is also found.
    List<PropertyDeclaration> declarations = expandShorthand(pageRule.getPropertyDeclarations());
    for (PropertyDeclaration decl : declarations) {
      if ("image-resolution".equals(decl.getProperty())) {
        isImageResolutionPropertyUsed = true;
        break;
      }
    }
    
    // Margin boxes are checked only when the page level has no match. This loop does not stop
    // early, but that does not change the result.
    if (!isImageResolutionPropertyUsed) {
      //If no image-resolution property is set directly on the page,
      //check the declarations of the page margin boxes
      Set<String> marginBoxes = pageRule.getPageMarginBoxes();
      if (marginBoxes != null) {
        for (String marginBox: marginBoxes) {
          List<PropertyDeclaration> list = expandShorthand(pageRule.getPropertyDeclarations(marginBox));
          if (list != null) {
            for (PropertyDeclaration decl: list) {
              if ("image-resolution".equals(decl.getProperty())) {
                isImageResolutionPropertyUsed = true;
              }
            }
          }
        }
      }
    }
    
    return isImageResolutionPropertyUsed;
  }

  /**
   * A "size" declaration is replaced by separate width, height and orientation properties.
   * Page-level properties get no rotation. Each margin box becomes an element named after the box,
   * e.g. css:top-center, holding its own properties.
   */
  private void addPropertiesAndMarginBoxes(Document document, PageRule pageRule, Element pageElement, 
      boolean isImageResolutionPropertyUsed) {
    List<PropertyDeclaration> declarations = expandShorthand(pageRule.getPropertyDeclarations());
    for (PropertyDeclaration decl : declarations) {
      if ("size".equals(decl.getProperty())) {
        addPropertiesForSize(document, pageElement, decl);
      } else {
        //css:property
        Element propertyElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:property");
        addPropertyAttributes(document, pageElement, propertyElement, decl, isImageResolutionPropertyUsed,
            Constants.NO_REFERENCE_ORIENTATION_ROTATION);
        pageElement.appendChild(propertyElement);        
      }
    }

    Set<String> marginBoxes = pageRule.getPageMarginBoxes();
    if (marginBoxes != null) {
      for (String marginBox : marginBoxes) {
        List<PropertyDeclaration> list = expandShorthand(pageRule.getPropertyDeclarations(marginBox));
        if (list != null) {
          //css:[local(name)]
          Element marginBoxElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:" + marginBox);
          
          // Only the first transform declaration of a margin box sets the rotation. The rotation
          // is applied to that box's content and is not emitted as a property.
          int transformRotation = Constants.NO_REFERENCE_ORIENTATION_ROTATION;
          for (PropertyDeclaration decl : list) {
            if ("transform".equals(decl.getProperty())) {
              transformRotation = getTransformRotation(decl.getValue());
              break;
            }
          }
          // Transform declarations are skipped here because their only effect is the rotation
          // passed to addPropertyAttributes.
          for (PropertyDeclaration decl : list) {
            if ("transform".equals(decl.getProperty())) {
              continue;
            }
            
            //css:property
            Element propertyElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:property");
            addPropertyAttributes(document, marginBoxElement, propertyElement, decl, isImageResolutionPropertyUsed, transformRotation);
            marginBoxElement.appendChild(propertyElement);
          }

          pageElement.appendChild(marginBoxElement);
        }
      }
    }
  }

  /**
   * Recognises only a rotate() function. Its first argument is used when it is a plain integer or
   * a degree value, with degrees rounded, e.g. rotate(89.6deg) gives 90 and rotate(90) gives 90.
   * Any other form or unit keeps the no-rotation default.
   */
  private int getTransformRotation(LexicalUnit lu) {
    int val = Constants.NO_REFERENCE_ORIENTATION_ROTATION;
    if (lu != null
        && lu.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION
        && "rotate".equalsIgnoreCase(lu.getFunctionName())) {
      lu = lu.getParameters();
      if (lu != null) {
        if (lu.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
          val = lu.getIntegerValue();
        } else if (lu.getLexicalUnitType() == LexicalUnit.SAC_DEGREE) {
          val = Math.round(lu.getFloatValue());
        }
      }
    }
    return val;
  }

  /**
   * Each part that PageSizeParser could determine is written as its own css:property; a part that
   * comes back null is simply left out.
   */
  private void addPropertiesForSize(Document document, Element pageElement, PropertyDeclaration decl) {
    PageSizeParser psp = new PageSizeParser();
    PageSizeParser.PageSize pageSize = psp.getPageSize(decl.getValue());
    String width = pageSize.getWidth();
    if (width != null) {
      //css:property
      Element propertyElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:property");
      propertyElement.setAttribute("name", "width");
      propertyElement.setAttribute("value", width);
      pageElement.appendChild(propertyElement);
    }
    String height = pageSize.getHeight();
    if (height != null) {
      //css:property
      Element propertyElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:property");
      propertyElement.setAttribute("name", "height");
      propertyElement.setAttribute("value", height);
      pageElement.appendChild(propertyElement);
    }
    String orientation = pageSize.getOrientation();
    if (orientation != null) {
      //css:property
      Element propertyElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:property");
      propertyElement.setAttribute("name", "orientation");
      propertyElement.setAttribute("value", orientation);
      pageElement.appendChild(propertyElement);
    }
  }

  /**
   * The facade appends the longhands of a shorthand to the accumulator. When it appends nothing,
   * the declaration is not a shorthand and is kept as is, so declaration order is preserved. For
   * example, a shorthand that expands to four longhands is replaced by those four, while a
   * longhand passes through unchanged.
   */
  private List<PropertyDeclaration> expandShorthand(List<PropertyDeclaration> decls) {
    List<PropertyDeclaration> accumulator = new ArrayList<PropertyDeclaration>(decls.size() + 1);
    for (PropertyDeclaration decl : decls) {
      int oldSize = accumulator.size();
      stylesheet.expandShorthand(decl, accumulator);
      int newSize = accumulator.size();
      if (newSize == oldSize) {
        accumulator.add(decl);
      }
    }
    return accumulator;
  }
  
  /**
   * Sets the "name" and "value" attributes of a property element, handling
   * background images and generated content specially.
   */
  private void addPropertyAttributes(Document document, Element parent, Element propertyElement, PropertyDeclaration decl, 
      boolean isImageResolutionPropertyUsed, int transformRotation) {
    propertyElement.setAttribute("name", decl.getProperty());
    // Only URI values are resolved; values such as none fall through to the generic serialization
    // below.
    if ("background-image".equals(decl.getProperty())
        && decl.getValue().getLexicalUnitType() == LexicalUnit.SAC_URI) {
      //The value is written as an absolute, catalog expanded url(...); other values, such as
      //none, are written as they are
      try {
        // Relative URLs are resolved against the CSS file the declaration came from.
        URL backgroundImageURL = new URIContent(decl.getCssSystemID(), decl.getValue().getStringValue()).getCatalogExpandedURL();
        propertyElement.setAttribute("value", "url('" + backgroundImageURL.toExternalForm() + "')");

        // The extracted width and height are appended to the parent page or margin box element,
        // not to the property element. They are added only when image-resolution is used somewhere
        // and an image size is returned.
        if (isImageResolutionPropertyUsed) {
          Rectangle imageSize = ImageFacade.getImageSizeForRasterImage(backgroundImageURL);
          if (imageSize != null) {
            Element wElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:property");
            wElement.setAttribute("name", "extracted-background-image-width");
            wElement.setAttribute("value", String.valueOf(imageSize.width));
            parent.appendChild(wElement);

            Element hElement = document.createElementNS("http://www.w3.org/1998/CSS", "css:property");
            hElement.setAttribute("name", "extracted-background-image-height");
            hElement.setAttribute("value", String.valueOf(imageSize.height));
            parent.appendChild(hElement);
          }
        }        
      } catch (MalformedURLException e) {
        // The property then keeps only its name attribute, and processing continues.
        logger.error("Cannot parse background image URL");
      }
    } else if ("content".equals(decl.getProperty())) {
      // No value attribute is set here; the content pieces become child elements of the property.
      // The margin box's rotation is passed along with them.
      StaticContent[] staticContent = stylesheet.extractStaticContent(decl.getCssSystemID(), decl.getValue());
      staticContentGenerator.addStaticContentElementsForPageMarginBoxes(
          document, propertyElement, staticContent, 
          isImageResolutionPropertyUsed, transformRotation);
    } else {
      //css:property value
      String cssValueRepr = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(
          decl.getProperty(), decl.getValue(), false, true);
      // All remaining properties are written as their serialized CSS text.
      propertyElement.setAttribute("value", cssValueRepr);
    }
  }
}
