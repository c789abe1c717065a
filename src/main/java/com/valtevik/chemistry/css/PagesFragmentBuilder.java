package com.valtevik.chemistry.css;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.stages.Constants;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;
import org.w3c.flute.parser.LexicalUnitImpl;
import org.w3c.flute.parser.selectors.PageSelectorListImpl;

import ro.dalvetec.ecss.css.CSSInspectorInfoStylePropertySerializer;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.PropertyDeclaration;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.csstopdf.facade.ImageFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.exml.view.graphics.Rectangle;

/**
 * Builds the 'pages' XML fragment from the CSS page rules and passes it
 * as a parameter to the 'pages-add-page-rules.xsl' stage.
 */
public class PagesFragmentBuilder extends XsltStage {
  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger.getLogger(PagesFragmentBuilder.class.getName());
  
  /**
   * A CSS page rule source
   */
  private PageRuleSource pageRuleSource;
  
  /**
   * Stylesheet facade used as services.
   */
  private StyleSheetFacade styleSheet;
  
  /**
   * Writes static content into elements.
   */
  private StaticContentWriter contentWriter;
  
  /**
   * Construct
   * 
   * @param pageRuleSource The page rule source.
   * @param styleSheet StyleSheet facade used as services.
   * @param attrValueCache Used for performance reasons.
   * @param options
   */
  public PagesFragmentBuilder(
      PageRuleSource pageRuleSource,
      StyleSheetFacade styleSheet,
      AttrValueCache attrValueCache,
      OxygenPDFChemistryOptions options) {
    super("pages-add-page-rules.xsl", options);
    this.pageRuleSource = pageRuleSource;
    this.styleSheet = styleSheet;
    this.contentWriter = new StaticContentWriter(attrValueCache);
  }
  
  /**
   * Returns null when there are no page rules, so neither 'pages' nor 'generate-pages' is passed
   * and the stylesheet runs without page data.
   */
  @Override
  protected List<Parameter> getParameters() throws FilterException {
    List<XsltStage.Parameter> parameters = null;
    try {
      //CSS rules -> 'pages' fragment
      Document pagesDoc = DocumentBuilderFactory.newInstance()
          .newDocumentBuilder().newDocument();
      
      //Get the page rules...
      List<PageRule> pageRules = expandRules(pageRuleSource.getPageRules());
    
      // An empty rule list leaves the parameters null. The null check does not cover a null source
      // list, because expandRules reads its size first.
      if(pageRules != null && !pageRules.isEmpty()) {
        
        //order them by specificity
        Collections.sort(pageRules, new PageRuleSpecificityComparator());
        
        //check if any of the rules uses the 'image-resolution' property
        boolean useImageResolution = anyUsesImageResolution(pageRules);
      
        //build the 'pages' fragment
        Element pages = pagesDoc.createElementNS(
            "http://www.w3.org/1998/CSS", "css:pages"); //$NON-NLS-1$
        for (PageRule pageRule : pageRules) {
          PageSelectorList pageSelectorList = pageRule.getPageSelectorList();
          if (pageSelectorList != null) {
            // After expandRules this list holds exactly one selector, so each rule yields one
            // css:page.
            for (PageSelector pageSelector : pageSelectorList.getIterable()) {
              Element page = pagesDoc.createElementNS(
                  "http://www.w3.org/1998/CSS", "css:page"); //$NON-NLS-1$
              String name = pageSelector.getName();
              if (name != null) {
                page.setAttribute("name", name); //$NON-NLS-1$
              }
              @SuppressWarnings("unchecked")
              Iterable<String> pseudos = pageSelector.getPseudos();
              // Pseudos are joined with a trailing space: "first" and "left" give "first left ".
              // An empty iterable gives "".
              if (pseudos != null) {
                StringBuilder value = new StringBuilder();
                for (String pseudo : pseudos) {
                  value.append(pseudo).append(" "); //$NON-NLS-1$
                }
                page.setAttribute("pseudo", value.toString()); //$NON-NLS-1$
              }
              appendRuleProperties(pagesDoc, pageRule, page, useImageResolution);
              pages.appendChild(page);
            }
          } else {
            // A rule without selectors yields a css:page with no name or pseudo attribute.
            Element page = pagesDoc.createElementNS(
                "http://www.w3.org/1998/CSS", "css:page"); //$NON-NLS-1$
            appendRuleProperties(pagesDoc, pageRule, page, useImageResolution);
            pages.appendChild(page);
          }
        }
      
        //create the parameter list
        parameters = new ArrayList<XsltStage.Parameter>(2);
        parameters.add(new XsltStage.Parameter("pages", pages)); //$NON-NLS-1$
        parameters.add(new XsltStage.Parameter("generate-pages", true)); //$NON-NLS-1$
      }
    } catch (ParserConfigurationException e) {
      throw new FilterException("Cannot build the 'pages' XML fragment ",
          e);
    }
    return parameters;
  }
  
  /**
   * Expand a list of page rules with multiple selectors as multiple page rules.
   * 
   * @param pageRules A list of page rules.
   * 
   * @return The result list, where page rules with multiple selectors are
   *  expanded as multiple page rules with a single selector.
   */
  private List<PageRule> expandRules(List<PageRule> pageRules) {
    // A rule with selectors s1 and s2 becomes two rules, each with all declarations and margin
    // boxes. Rules without a selector list are kept as they are. Input order is preserved.
    List<PageRule> result = new ArrayList<PageRule>(pageRules.size());
    
    for (PageRule pageRule : pageRules) {
      PageSelectorList pageSelectorList = pageRule.getPageSelectorList();
      if(pageSelectorList == null) {
        result.add(pageRule);
      } else {
        for (PageSelector pageSelector : pageSelectorList.getIterable()) {
          PageSelectorList singleList = new PageSelectorListImpl();
          singleList.add(pageSelector);
          // The source and CSS system ID are kept so relative URLs still resolve against the same
          // stylesheet.
          PageRule newRule = new PageRule(pageRule.getSource(), 
              pageRule.getCssSystemID(), singleList);
          
          copyDeclarations(pageRule, newRule);
          result.add(newRule);
        }
      }
    }
    
    return result;
  }

  /**
   * Copy the properties of an existing rule into a new rule.
   * 
   * @param pageRule A rule to copy the properties from.
   * @param newRule The rule in which to copy the properties from
   *  the other one.
   */
  private void copyDeclarations(PageRule pageRule, PageRule newRule) {
    // The same declaration objects are shared by the original and the new rules, in their original
    // order.
    for(PropertyDeclaration decl : pageRule.getPropertyDeclarations()) {
      newRule.addPropertyDeclaration(decl);
    }
    
    Set<String> marginBoxes = pageRule.getPageMarginBoxes();
    if(marginBoxes != null) {
      
      for(String marginBox : marginBoxes) {
        for(PropertyDeclaration decl : pageRule.getPropertyDeclarations(marginBox)) {
          newRule.addPropertyDeclaration(marginBox, decl);
        }
      }
    }
  }

  /**
   * Check if any of the rules uses the 'image-resolution' property.
   * 
   * @param pageRules The set of page rules.
   * @return The result
   */
  private boolean anyUsesImageResolution(List<PageRule> pageRules) {
    // Stops at the first rule that uses the property.
    boolean result = false;
    for (Iterator<PageRule> iterator = pageRules.iterator(); iterator.hasNext();) {
      PageRule pageRule = iterator.next();
      if(usesImageResolution(pageRule)) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Check if this rule uses the "image-resolution" property.
   * 
   * @param pageRule A property rule to check.
   * @return <code>true</code> if this rule uses the 'image-resolution' property.
   */
  private boolean usesImageResolution(PageRule pageRule) {
    boolean result = false;
    
    List<PropertyDeclaration> properties = pageRule.getPropertyDeclarations();
    // The check runs after shorthand expansion, so 'image-resolution' set through a shorthand is
    // also found.
    List<PropertyDeclaration> expandedProps = expandShorthands(properties);
    for (Iterator<PropertyDeclaration> iterator = expandedProps.iterator(); iterator.hasNext();) {
      PropertyDeclaration propDecl = iterator.next();
      if("image-resolution".equals(propDecl.getProperty())) {
        result = true;
        break;
      }
    }
    
    // Margin boxes are only checked when the page-level declarations did not match.
    if(!result) {
      Set<String> pageMarginBoxes = pageRule.getPageMarginBoxes();
      if(pageMarginBoxes != null) {
        for (Iterator<String> iterator = pageMarginBoxes.iterator(); iterator.hasNext();) {
          String marginBox = iterator.next();
          properties = pageRule.getPropertyDeclarations(marginBox);
          expandedProps = expandShorthands(properties);
          for (Iterator<PropertyDeclaration> iterator2 = expandedProps.iterator(); iterator2.hasNext();) {
            PropertyDeclaration propDecl = iterator2.next();
            if("image-resolution".equals(propDecl.getProperty())) {
              result = true;
            }
          }
        }
      }
    }
    
    return result;
  }
  
  /**
   * Add a page rule to a 'pages' XML fragment.
   * 
   * @param doc A document to create elements.
   * @param pageRule A page rule to add.
   * @param page The 'page' XML element where to add the page rule details.
   * @param useImageResolution <code>true</code> if the 'image-resolution'
   *  property is used
   */
  private void appendRuleProperties(Document doc, PageRule pageRule, Element page, 
      boolean useImageResolution) {
    List<PropertyDeclaration> properties = pageRule.getPropertyDeclarations();
    List<PropertyDeclaration> expandedProps = expandShorthands(properties);
    for (Iterator<PropertyDeclaration> iterator = expandedProps.iterator(); iterator.hasNext();) {
      PropertyDeclaration propDecl = iterator.next();
      
      // 'size' becomes separate width, height and orientation properties, never a css:property
      // named 'size'.
      if("size".equals(propDecl.getProperty())) {
        appendSizeProperties(doc, page, propDecl);
      } else {
        Element property = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property"); //$NON-NLS-1$
        // Page-level properties get no rotation; only margin-box content can be rotated.
        appendPropertyElement(doc, page, property, propDecl, useImageResolution,
            Constants.NO_REFERENCE_ORIENTATION_ROTATION);
        page.appendChild(property);
      }
    }
    
    Set<String> pageMarginBoxes = pageRule.getPageMarginBoxes();
    if(pageMarginBoxes != null) {
      for (Iterator<String> iterator = pageMarginBoxes.iterator(); iterator.hasNext();) {
        String marginBox = iterator.next();
        properties = pageRule.getPropertyDeclarations(marginBox);
        List<PropertyDeclaration> expandedBoxProps = expandShorthands(properties);
        if(expandedBoxProps != null) {
          // The element is named after the margin box, e.g. "top-left" gives css:top-left.
          Element marginBoxE = doc.createElementNS("http://www.w3.org/1998/CSS", "css:" + marginBox); //$NON-NLS-1$

          // Find the rotation of this margin box, to be applied to the content the margin box contains
          int theoreticalRotationForInnerBlock = Constants.NO_REFERENCE_ORIENTATION_ROTATION;
          // Only the first 'transform' declaration sets the rotation.
          for (PropertyDeclaration ppd : expandedBoxProps) {
            if ("transform".equals(ppd.getProperty())) {
              LexicalUnit value = ppd.getValue();
              theoreticalRotationForInnerBlock = rotationDegrees(value);
              break;
            }
          }
          
          for (Iterator<PropertyDeclaration> iterator2 = expandedBoxProps.iterator(); iterator2.hasNext();) {
            PropertyDeclaration ppd = iterator2.next();
            // The transform is not emitted as a property. It is only passed as a rotation to the
            // content of the box.
            if ("transform".equals(ppd.getProperty())) {
              continue;
            }
            Element property = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property"); //$NON-NLS-1$
            appendPropertyElement(doc, marginBoxE, property, ppd, useImageResolution, theoreticalRotationForInnerBlock);
            marginBoxE.appendChild(property);
          }
          page.appendChild(marginBoxE);
        }
      }
    }
  }

  /**
   * Get the rotation degrees specified by a 'rotate()' function.
   * 
   * @param value The declaration value.
   * 
   * @return The rotation value. -1 if no rotation is specified or it doesn't seem right.
   */
  private int rotationDegrees(LexicalUnit value) {
    int rotationDegrees = Constants.NO_REFERENCE_ORIENTATION_ROTATION;
    // Only the first parameter of rotate() is read. Plain integers and degree values count; other
    // units give -1. Example: rotate(89.6deg) gives 90, rotate(90) gives 90.
    if (value != null && value.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) {
      if ("rotate".equalsIgnoreCase(value.getFunctionName())) {
        value = value.getParameters();
        if(value != null) {
          if(value.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
            rotationDegrees = value.getIntegerValue();
          } else if (value.getLexicalUnitType() == LexicalUnit.SAC_DEGREE) {
            rotationDegrees = (int)Math.round(value.getFloatValue());
          }
        }
      }
    }
    return rotationDegrees;
  }
  
  /**
   * Add the 'size' declaration properties to a page rule.
   * 
   * @param doc A document to create elements.
   * @param page The page rule (or margin box) element. 
   * @param propDecl The 'size' property declaration.
   */
  private void appendSizeProperties(Document doc, Element page, PropertyDeclaration propDecl) {
    PageSizeParser.PageSize pageSize = 
      new PageSizeParser().parsePageSize(propDecl.getValue());
    
    // Each of width, height and orientation is emitted only when the parser produced it.
    String prop = pageSize.getWidth();
    if (prop != null) {
      Element property = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property"); //$NON-NLS-1$
      property.setAttribute("name", "width"); //$NON-NLS-1$      
      property.setAttribute("value", prop); //$NON-NLS-1$
      page.appendChild(property);
    }
    
    prop = pageSize.getHeight();
    if (prop != null) {
      Element property = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property"); //$NON-NLS-1$
      property.setAttribute("name", "height"); //$NON-NLS-1$      
      property.setAttribute("value", prop); //$NON-NLS-1$
      page.appendChild(property);
    }

    prop = pageSize.getOrientation();
    if (prop != null) {
      Element property = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property"); //$NON-NLS-1$
      property.setAttribute("name", "orientation"); //$NON-NLS-1$      
      property.setAttribute("value", prop); //$NON-NLS-1$
      page.appendChild(property);
    } 
  }
  
  /**
   * Expand shorthand properties into simple properties.
   * 
   * @param properties A set of property declarations.
   * @return The expanded property declarations list.
   */
  private List<PropertyDeclaration> expandShorthands(
      List<PropertyDeclaration> properties) {
    List<PropertyDeclaration> expanded = 
      new ArrayList<PropertyDeclaration>(properties.size()+1);
    for(PropertyDeclaration pd : properties) {
      int size = expanded.size();
      // A declaration that expandShorthand does not expand, seen by the list size staying
      // unchanged, is kept as is. Longhands are appended at that point, so declaration order is
      // preserved.
      styleSheet.expandShorthand(pd, expanded);
      if (expanded.size() == size) {
        expanded.add(pd);
      }
    }
    List<PropertyDeclaration> result = 
      new ArrayList<PropertyDeclaration>(expanded.size());
    for(PropertyDeclaration pd : expanded) {
      // Every declaration, expanded or not, is rebuilt with its functions already evaluated.
      result.add(new PropertyDeclaration(
        pd.getRule(), pd.getProperty(), 
          evaluateValue(pd), pd.isImportant(), false));
    }
    
    return result;
  }
  
  /**
   * Evaluate the lexical value of a property declaration. A string resulting
   * from an 'oxy_xpath' function is turned into an identifier.
   * 
   * @param pd A property declaration.
   * @return The lexical value that resulted after evaluating the lexical value of
   *  the property declaration.
   */
  private LexicalUnit evaluateValue(PropertyDeclaration pd) {
    // Detection must use the unevaluated value, because evaluation replaces the oxy_xpath call
    // with its result.
    boolean asIdent = isXPathFunction(pd);
    LexicalUnit value = styleSheet.evaluateFunctions(pd.getCssSystemID(), pd.getValue());
    // A string result becomes an identifier, so a computed value such as "bold" acts as a keyword
    // rather than a quoted string.
    if(asIdent && value.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE) {
      value = LexicalUnitImpl.createIdent(0, 0, null, value.getStringValue());
    }
    return value;
  }
  
  /**
   * Checks if the property declaration uses the 'oxy_xpath' function.
   * @param pd A property declaration to check,
   * @return <code>true</code> if the property declaration uses the 'oxy_xpath' function.
   */
  private boolean isXPathFunction(PropertyDeclaration pd) {
    boolean result = false;
    
    LexicalUnit value = pd.getValue();
    // Only a value made of a single oxy_xpath call counts. 'content' is excluded so its strings
    // stay text. The function name is matched case-sensitively.
    if(!"content".equals(pd.getProperty()) && //$NON-NLS-1$
        value.getNextLexicalUnit() == null) {
      if(value.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) {
        result = "oxy_xpath".equals(value.getFunctionName()); //$NON-NLS-1$
      }
    }
    
    return result;
  }
  
  /**
   * Adds a property as a css:property inside the parent.
   * 
   * @param doc The document in which the property element will be added.
   * @param parent The element in which to add the css:property element.
   * @param property An <code>css:property</code> element in which to put the details
   *  of the property declaration.
   * @param pd A property declaration to put as a css:property element.
   * @param useImageResolution <code>true</code> if the 'image-resolution'
   *  property is used
   * @param theoreticalRotation The rotation of the enclosing margin box, -1 if none.
   */
  private void appendPropertyElement(Document doc, Element parent, Element property, PropertyDeclaration pd, 
      boolean useImageResolution, int theoreticalRotation) {
    property.setAttribute("name", pd.getProperty()); //$NON-NLS-1$
    if (pd.isImportant()) {
      property.setAttribute("important", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if("background-image".equals(pd.getProperty()) //$NON-NLS-1$
        && pd.getValue().getLexicalUnitType() == LexicalUnit.SAC_URI) {
      // URL. Other values, such as none, are written as they are.
      try {
        URIContent uriContent = new URIContent(
            pd.getCssSystemID(), pd.getValue().getStringValue());
        URL expandedURL = uriContent.getCatalogExpandedURL();
        String res = "url('" + expandedURL.toExternalForm() + "')"; //$NON-NLS-1$ //$NON-NLS-2$
        property.setAttribute("value", res); //$NON-NLS-1$
        if(useImageResolution) {
          Rectangle rect = ImageFacade.getImageSizeForRasterImage(expandedURL);
          if(rect != null) {
            // The extracted size properties are appended to the parent before the caller appends
            // the background-image property itself.
            Element bgImageWidthProp = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property"); //$NON-NLS-1$
            bgImageWidthProp.setAttribute("name", "extracted-background-image-width"); //$NON-NLS-1$ //$NON-NLS-2$
            bgImageWidthProp.setAttribute("value", String.valueOf(rect.width)); //$NON-NLS-1$
            parent.appendChild(bgImageWidthProp);
            
            Element bgImageHeightProp = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property"); //$NON-NLS-1$
            bgImageHeightProp.setAttribute("name", "extracted-background-image-height"); //$NON-NLS-1$ //$NON-NLS-2$
            bgImageHeightProp.setAttribute("value", String.valueOf(rect.height)); //$NON-NLS-1$
            parent.appendChild(bgImageHeightProp);
          }
        }
      } catch (MalformedURLException e) {
        // On a malformed URL the property element is still appended, but without a value
        // attribute.
        logger.error("Cannot parse background image URL"); //$NON-NLS-1$
      }
    } else if("content".equals(pd.getProperty())) { //$NON-NLS-1$
      StaticContent[] statContent = styleSheet.extractStaticContent(
          pd.getCssSystemID(), pd.getValue());
      // The margin box rotation (-1 for none) is passed on to the static content.
      contentWriter.appendStaticContent(doc, property, statContent, useImageResolution, theoreticalRotation);
    } else {
      String res = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(
          pd.getProperty(), pd.getValue(), false, true);
      property.setAttribute("value", res); //$NON-NLS-1$
    }
  }
}
