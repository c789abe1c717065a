package com.valtevik.chemistry.css;

import com.valtevik.chemistry.stages.Constants;
import com.valtevik.chemistry.stages.slicing.ReferenceOrientationFilter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.css.ContentContent;
import ro.dalvetec.ecss.css.CounterContent;
import ro.dalvetec.ecss.css.LabelContent;
import ro.dalvetec.ecss.css.LeaderContent;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.StringContent;
import ro.dalvetec.ecss.css.StringFunctionContent;
import ro.dalvetec.ecss.css.TargetCounterContent;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.csstopdf.facade.CountersManagerFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.ImageFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.css.functions.ContentSourceEnum;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.exml.view.graphics.Rectangle;

/**
 * Writes margin box static content, either into a DOM document or into an Author document through
 * its controller.
 */
public class StaticContentWriter {

  /**
   * Provides a predefined set of values for the {@link AttrValue}s this transform uses.
   */
  private AttrValueCache valueEncoder = new AttrValueCache();

  /**
   * Logger for logging.
   */
  private static final Logger LOG = Logger.getLogger(StaticContentWriter.class.getName());

  /**
   * Constructor.
   * 
   * @param attributeEncoder The encoder to be used.
   */
  public StaticContentWriter(AttrValueCache attributeEncoder) {
    valueEncoder = attributeEncoder;
  }

  /**
   * Add static text/uri contents in the specified XML document as part of the specified element.
   * 
   * @param xmlResult Document to write to.
   * @param target Element subtree to add to.
   * @param paragraphs The modelled representation of the static contents.
   * @param addImageDimensionAtts <code>true</code> if the dimensions of the referenced images must be
   *          added to margin box content.
   * @param pageRotation The page rotation, when available.
   */
  void appendStaticContent(Document xmlResult, Element target, StaticContent[] paragraphs,
      boolean addImageDimensionAtts, int pageRotation) {
    // -1 means no rotation. Otherwise every content item goes inside the orientation container,
    // because target is reassigned.
    if (pageRotation != Constants.NO_REFERENCE_ORIENTATION_ROTATION) {
      // Add a special container to specify the reference orientation of the container
      Element referenceOrientationContainer = xmlResult.createElementNS(
          "http://www.w3.org/1998/CSS", "css:reference-orientation-container-pmb");
      referenceOrientationContainer.setAttribute("reference-orientation",
          ReferenceOrientationFilter.getFOAngle(String.valueOf(pageRotation)));
      target.appendChild(referenceOrientationContainer);
      target = referenceOrientationContainer;
    }

    for (StaticContent par : paragraphs) {
      // Type 8 (content) has no case here and falls to the default. Type 9 is only handled here.
      switch (par.getType()) {
        case 0: // string
          Element text = xmlResult.createElementNS("http://www.w3.org/1998/CSS", "css:text");
          // Newlines become U+2028, so "a\nb" is written as "a", U+2028, "b".
          text.appendChild(xmlResult.createTextNode(escapeNewlines(((StringContent) par).getValue())));
          target.appendChild(text);
          break;
        case 1: // uri
          Element uri = xmlResult.createElementNS("http://www.w3.org/1998/CSS", "css:uri");
          // If the URL is malformed, the css:uri element is still appended, without its uri
          // attribute.
          try {
            URL url = ((URIContent) par).getCatalogExpandedURL();
            uri.setAttribute("uri", url.toExternalForm());
            if (addImageDimensionAtts) {
              // Add the calculated dimensions of the image.
              Rectangle rect = ImageFacade.getImageSizeForRasterImage(url);
              // A null size means the image dimension attributes are left out.
              if (rect != null) {
                uri.setAttribute("extracted-image-width", String.valueOf(rect.width));
                uri.setAttribute("extracted-image-height", String.valueOf(rect.height));
              }
            }
          } catch (MalformedURLException e) {
            LOG.error("Cannot create css:static-uri content for: " + par, e);
          }
          target.appendChild(uri);
          break;
        // Counter and counters are treated the same: only the 'page' and 'pages' counters are supported.
        case 2: // counter
        case 3: // counters
          String variableName = ((CounterContent) par).getCounterName();
          // Other counters produce no element here. The break only leaves the switch.
          if (!"page".equalsIgnoreCase(variableName) && !"pages".equalsIgnoreCase(variableName)) {
            LOG.warn("Ignoring counter '" + variableName
                + "'. The only accepted counters for page margin boxes are 'page' and 'pages'.");
            break;
          }
          Element counter = xmlResult.createElementNS("http://www.w3.org/1998/CSS",
              "css:" + "counter");
          counter.setAttribute("name", variableName);
          counter.setAttribute("format", ((CounterContent) par).getListStyleType());
          target.appendChild(counter);
          break;
        case 4: // form control
          Element form = xmlResult.createElementNS("http://www.w3.org/1998/CSS",
              "css:" + "form-control");
          target.appendChild(form);
          break;
        case 5: // oxy labels
          Element oxyLabelContainer = xmlResult.createElementNS("http://www.w3.org/1998/CSS",
              "css:" + "text");
          String labelValue = (String) ((LabelContent) par).getProperties().get("text");
          oxyLabelContainer.appendChild(xmlResult.createTextNode(labelValue));
          forEachLabelStyle((LabelContent) par, (String[] nameAndValue) -> {
            String name = nameAndValue[0];
            String value = nameAndValue[1];

            // Label styles become attributes in the CSS namespace, for example css:color.
            oxyLabelContainer.setAttributeNS("http://www.w3.org/1998/CSS", "css:" + name, value);
          });

          target.appendChild(oxyLabelContainer);
          break;
        case 6: // leader
          Element leader = xmlResult.createElementNS("http://www.w3.org/1998/CSS", "css:" + "leader");
          leader.setAttribute("pattern", ((LeaderContent) par).getPattern());
          target.appendChild(leader);
          break;
        case 7: // target counter
          Element target_counter = xmlResult.createElementNS("http://www.w3.org/1998/CSS", "css:"
              + "target-counter");
          target_counter.setAttribute("url-fragment", ((TargetCounterContent) par).getUrlFragment());
          target.appendChild(target_counter);
          break;
        case 9: // string function
          Element string = xmlResult.createElementNS("http://www.w3.org/1998/CSS", "css:" + "string");
          string.setAttribute("name", ((StringFunctionContent) par).getName());
          string.setAttribute("position", ((StringFunctionContent) par).getPosition().name().toLowerCase());
          target.appendChild(string);
          break;
        default:
          // Not implemented.
          break;
      }
    }
  }

  /**
   * Process each label style, ignoring invalid definitions.
   * 
   * @param oxyLabelContent The label content holding the styles.
   * @param applyingFunc Receives the name and the value of each valid style.
   */
  private void forEachLabelStyle(LabelContent oxyLabelContent, Consumer<String[]> applyingFunc) {
    // A value such as "* { color: red; font-weight: bold }" is reduced to the pairs color=red and
    // font-weight=bold.
    String styles = (String) oxyLabelContent.getProperties().get("styles");
    if (styles != null) {
      styles = styles.trim();
      styles = stripStyleWrapper(styles);

      String[] styleArray = styles.split(";");

      for (int k = 0; k < styleArray.length; k++) {
        String[] nameAndValue = styleArray[k].split(":");

        // Entries that do not split into exactly two parts are dropped without a warning, such as
        // the empty piece after a trailing ';'.
        if (nameAndValue.length == 2) {
          nameAndValue[0] = nameAndValue[0].trim();

          if (BasicXmlUtil.isValidQName(nameAndValue[0])) {
            nameAndValue[1] = nameAndValue[1].trim();
            applyingFunc.accept(nameAndValue);
          } else {
            LOG.warn("Problem in the styles defined for oxy_labels. The property name is not valid "
                + nameAndValue[0]);
          }
        }
      }
    }
  }

  /**
   * Remove the leading "* {" and the trailing "}" from the styles.
   * 
   * @param styles The styles.
   * @return The styles without the wrapper.
   */
  private String stripStyleWrapper(String styles) {
    String startLine = "* {";
    // Only the exact prefix "* {" is removed. The caller trims first, so leading spaces do not
    // block the match.
    if (styles.startsWith(startLine)) {
      styles = styles.substring(startLine.length());
    }

    if (styles.endsWith("}")) {
      styles = styles.substring(0, styles.length() - 1);
    }
    return styles;
  }

  /**
   * Replace the line split character with the unicode line separator.
   * 
   * @param text The text.
   * @return The text with the newlines replaced.
   */
  private String escapeNewlines(String text) {
    // Every '\n' is replaced. Other line break characters are left as they are.
    return text.replace('\n', (char) 0x2028);
  }

  /**
   * Insert static text/uri contents in the specified XML document as part of the specified element.
   * 
   * @param docController Document to write to.
   * @param styleSheet The {@link StyleSheetFacade} used to compute the contexts of the elements.
   * @param countersManager Counters manager used to get the values of the counters.
   * @param referenceNode The node where the margin box is anchored.
   * @param target Element subtree to add to.
   * @param contents The modelled representation of the static contents.
   * @param addImageDimensionAtts <code>true</code> if the dimensions of the referenced images must be
   *          added to margin box content.
   */
  void insertStaticContent(AuthorDocumentController docController, StyleSheetFacade styleSheet,
      CountersManagerFacade countersManager, AuthorElementBaseInterface referenceNode, AuthorElement target,
      StaticContent[] contents, boolean addImageDimensionAtts) {
    // Iterate over all the contents and manifest them at the specified location
    for (StaticContent content : contents) {
      int type = content.getType();
      switch (type) {
        case 0: // string
          AuthorElement text = docController.createElement("css:text");
          // Each insert at the target's end offset adds a last child. The text goes one past the
          // new element's start, which places it inside that element.
          int insertOffset = target.getEndOffset();
          docController.insertElement(insertOffset, text);
          docController.insertText(insertOffset + 1, escapeNewlines(((StringContent) content).getValue()));
          break;
        case 1: // uri
          AuthorElement uri = docController.createElement("css:uri");
          try {
            URL url = ((URIContent) content).getCatalogExpandedURL();
            uri.setAttribute("uri", valueEncoder.getAttrValue(url.toExternalForm()));
            if (addImageDimensionAtts) {
              // Add the calculated dimensions of the image.
              Rectangle rect = ImageFacade.getImageSizeForRasterImage(url);
              if (rect != null) {
                uri.setAttribute("extracted-image-width", valueEncoder.getAttrValue(String.valueOf(rect.width)));
                uri.setAttribute("extracted-image-height",
                    valueEncoder.getAttrValue(String.valueOf(rect.height)));
              }
            }
          } catch (MalformedURLException e) {
            LOG.error("Cannot create css:static-uri content for: " + content, e);
          }
          docController.insertElement(target.getEndOffset(), uri);
          break;
        // For the 'page' and 'pages' counters the format is set, for the other counters the value is
        // computed by the counters manager.
        case 2: // counter
        case 3: // counters
          String variableName = ((CounterContent) content).getCounterName();
          AuthorElement counter = docController.createElement("css:counter");
          counter.setAttribute("name", valueEncoder.getAttrValue(variableName));
          // Counters other than page and pages are resolved now, relative to the reference node.
          // type == 3 asks for the counters() form.
          if (!"page".equalsIgnoreCase(variableName) && !"pages".equalsIgnoreCase(variableName)) {
            String counterValue = countersManager.getCounterValue(referenceNode, variableName, type == 3);
            // If no value can be resolved, the element is inserted without a value attribute.
            if (counterValue != null) {
              counter.setAttribute("value", valueEncoder.getAttrValue(counterValue));
            }
          } else {
            counter.setAttribute("format", valueEncoder.getAttrValue(((CounterContent) content).getListStyleType()));
          }
          docController.insertElement(target.getEndOffset(), counter);
          break;
        case 4: // form control
          AuthorElement form = docController.createElement("css:form-control");
          docController.insertElement(target.getEndOffset(), form);
          break;
        case 5: // oxy labels
          AuthorElement oxyLabelContainer = docController.createElement("css:text");
          LabelContent oxyLabelsContent = (LabelContent) content;
          // The attributes are set before insertion, so they arrive with the element.
          forEachLabelStyle(oxyLabelsContent, (String[] nameAndValue) -> {
            String name = nameAndValue[0];
            String value = nameAndValue[1];
            oxyLabelContainer.setAttribute("css:" + name, valueEncoder.getAttrValue(value));
          });

          // The same offset rule as for plain text puts the label text inside the new element.
          insertOffset = target.getEndOffset();
          docController.insertElement(insertOffset, oxyLabelContainer);
          String labelValue = (String) oxyLabelsContent.getProperties().get("text");
          docController.insertText(insertOffset + 1, labelValue);

          break;
        case 6: // leader
          AuthorElement leader = docController.createElement("css:leader");
          leader.setAttribute("pattern", valueEncoder.getAttrValue(((LeaderContent) content).getPattern()));
          docController.insertElement(target.getEndOffset(), leader);

          // The target is passed as the leader's element, so the alignment is applied from the
          // target outward.
          alignLastJustify(docController, styleSheet, target);

          break;
        case 7: // target counter
          AuthorElement targetCounter = docController.createElement("css:target-counter");
          targetCounter.setAttribute("url-fragment",
              valueEncoder.getAttrValue(((TargetCounterContent) content).getUrlFragment()));
          docController.insertElement(target.getEndOffset(), targetCounter);
          break;
        case 8: // content
          AuthorElement contentEl = docController.createElement("css:content");
          insertOffset = target.getEndOffset();

          ContentSourceEnum source = ((ContentContent) content).getSource();
          contentEl.setAttribute("source", valueEncoder.getAttrValue(source.name().toLowerCase()));
          docController.insertElement(insertOffset, contentEl);
          break;
        default:
          // Not implemented.
          break;
      }
    }
    // The undo history is cleared, so these generated insertions cannot be undone.
    docController.getUndoManager().discardAllEdits();
  }

  /**
   * To render the leader completely, the css:text-align-last is set to justify on the nearest block
   * element.
   * 
   * @param docController The document controller.
   * @param styleSheet The style sheet used to determine the inline elements.
   * @param leader The element containing the leader.
   */
  private void alignLastJustify(AuthorDocumentController docController, StyleSheetFacade styleSheet,
      AuthorElement leader) {
    // we need to set it on the nearest block ancestor if not one it self
    AuthorElement applyOn = null;
    AttrValue display = leader.getAttribute("css:display");
    // A missing or inline display walks up from the parent over inline ancestors. The walk stops
    // at the first block ancestor, or at the last element when the parent is not an element.
    if (display == null || display.getValue().equals("inline")) {
      applyOn = (AuthorElement) leader.getParent();
      while (applyOn != null && styleSheet.getStyles(applyOn).isInline()) {
        AuthorNode node = applyOn.getParent();
        if (!(node instanceof AuthorElement)) {
          break;
        }
        applyOn = (AuthorElement) node;
      }
    } else {
      applyOn = leader;
    }

    docController.setAttribute("css:text-align-last", valueEncoder.getAttrValue("justify"), applyOn);
  }
}
