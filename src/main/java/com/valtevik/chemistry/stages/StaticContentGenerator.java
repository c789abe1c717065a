package com.valtevik.chemistry.stages;

import com.valtevik.chemistry.stages.slicing.ReferenceOrientationFilter;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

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
 * Generate pmb static content.
 *
 */
public class StaticContentGenerator {

  /**
   * Attr value builder.
   */
  private AttrValueBuilder attrValueBuilder = new AttrValueBuilder();

  /**
   * Constructor.
   * 
   * @param attrValueBuilder Attr value builder.
   */
  public StaticContentGenerator(AttrValueBuilder attrValueBuilder) {
	  // The passed builder replaces the one made by the field initializer, so every attribute
	  // created below goes through the caller's builder.
	  this.attrValueBuilder = attrValueBuilder;
  }

  /**
   * Insert in the parent the corresponding markup from staticContentCollector 
   * 
   * @param document 						The document used to create the elements.
   * @param parent 						Receiver parent.
   * @param staticContent 				The static content collector.
   * @param isImageResolutionPropertySet 	TRUE if the image resolution property is set.
   * @param transformRotation 			Transform rotation angle.
   */
  void addStaticContentElementsForPageMarginBoxes(Document document, Element parent, StaticContent[] staticContent, 
      boolean isImageResolutionPropertySet, int transformRotation) {

    // If rotation is set on the pagination area .......
    if (transformRotation != Constants.NO_REFERENCE_ORIENTATION_ROTATION) {
      // Add a wrapper for the static content nodes.
      Element roContainer = document.createElementNS(
          "http://www.w3.org/1998/CSS", 
          "css:reference-orientation-container-pmb");

      // Add the corresponding ro attribute. 
      roContainer.setAttribute("reference-orientation", 
          ReferenceOrientationFilter.getFOAngle(String.valueOf(transformRotation))); 
      // The wrapper is appended before the loop, and parent is then rebound to it, so every
      // generated node lands inside the wrapper. A rotation of -1 means none, and nodes go
      // straight into the given parent.
      parent.appendChild(roContainer);

      // The PMB area is the container.
      parent = roContainer;
    }

    for (StaticContent sc : staticContent) {
      int type = sc.getType();

      // Each type code must match the StaticContent subclass cast in its case, or a
      // ClassCastException is thrown. Codes not listed add nothing.
      switch (type) {
      case 0: // string
        // get the string
        Element sce = document.createElementNS(
            "http://www.w3.org/1998/CSS", 
            "css:text");
        String data = ((StringContent) sc).getValue();
        
        // Replace the new lines with the Unicode line separator.
        data = replaceNewLinesWithUnicodeLineSeparator(data);

        Text textNode = document.createTextNode(data);
        sce.appendChild(textNode);
        parent.appendChild(sce);
        break;
      case 1: // uri
        sce = document.createElementNS(
            "http://www.w3.org/1998/CSS", 
            "css:uri");
        try {
          URL resolvedURL = ((URIContent) sc).getCatalogExpandedURL();
          sce.setAttribute("uri", resolvedURL.toExternalForm());

          if (isImageResolutionPropertySet) {
            // The image is only measured when the resolution property is set. When no size comes
            // back, both size attributes are left out.
            Rectangle imageSize = ImageFacade.getImageSizeForRasterImage(resolvedURL);
            // Set the image size.
            if (imageSize != null) {
              sce.setAttribute("extracted-image-width", String.valueOf(imageSize.width));
              sce.setAttribute("extracted-image-height", String.valueOf(imageSize.height));
            }
          }

        } catch (MalformedURLException e) {
          logger.error("Cannot create css:static-uri content for: " + sc, e);
        }
        // Appended even when URL expansion failed; in that case the element has no uri attribute.
        parent.appendChild(sce);
        break;
      case 2: // counter
      case 3: // counters()
        // counter and counters() share this branch. Only page and pages are emitted here, matched
        // without regard to case, with the name kept as written. Any other counter is logged and
        // dropped.
        String counterName = ((CounterContent) sc).getCounterName();

        // Accepted counters for PMB : 'page' and 'pages'.
        if ("page".equalsIgnoreCase(counterName) || "pages".equalsIgnoreCase(counterName)) {
          sce = document.createElementNS(
              "http://www.w3.org/1998/CSS", 
              "css:counter");
          sce.setAttribute("name", counterName);
          // Set list style type.
          sce.setAttribute("format", ((CounterContent) sc).getListStyleType());
          // Add counter content.
          parent.appendChild(sce);
        } else {
          logger.warn("Ignoring counter '" + counterName 
              + "'. The only accepted counters for page margin boxes are 'page' and 'pages'.");
        }
        break;
      case 4: // form control
        sce = document.createElementNS(
            "http://www.w3.org/1998/CSS", 
            "css:form-control");
        parent.appendChild(sce);
        break;
      case 5: // label
        sce = document.createElementNS(
            "http://www.w3.org/1998/CSS", 
            "css:text");
        // Label text is inserted as is, without the newline replacement applied to plain strings.
        data = (String) ((LabelContent) sc).getProperties().get("text");
        textNode = document.createTextNode(data);
        sce.appendChild(textNode);
        parent.appendChild(sce);
        break;
      case 6: // leader
        sce = document.createElementNS(
            "http://www.w3.org/1998/CSS", 
            "css:leader");
        sce.setAttribute("pattern", ((LeaderContent) sc).getPattern());
        parent.appendChild(sce);
        break;
      case 7: //target-counter()
        sce = document.createElementNS(
            "http://www.w3.org/1998/CSS", 
            "css:target-counter");
        sce.setAttribute("url-fragment", ((TargetCounterContent) sc).getUrlFragment()); 
        parent.appendChild(sce);
        break;
      case 8: //content()
        break;
      case 9: //string()
        sce = document.createElementNS(
            "http://www.w3.org/1998/CSS", 
            "css:string");
        sce.setAttribute("name", ((StringFunctionContent) sc).getName());
        // Written as the lower-cased enum constant name.
        sce.setAttribute("position", ((StringFunctionContent) sc).getPosition().name().toLowerCase());
        parent.appendChild(sce);
        break;
      }
    }

  }

  /**
   * Replace the new lines with the unicode line separator.
   * 
   * @param data Data to process.
   * 
   * @return The processed data.
   */
  private String replaceNewLinesWithUnicodeLineSeparator(String data) {
    return data.replace('\n', '\u2028');
  }

  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger.getLogger(StaticContentGenerator.class.getName());

  /**
   * Insert in the parent the corresponding markup from staticContentCollector 
   * 
   * @param controller                     A Oxygen controller on the TMP document, needed to do edits. 
   * @param stylesheet                     The stylesheet used to determine if the element is inline or not.
   * @param countersManager                The counters manager used to compute the counters
   * @param element                        The element requesting insertion of some static content
   * @param parent                         Receiver parent.
   * @param staticContentCollector         The static content collector.
   * @param isImageResolutionPropertySet   Value of 'extract-image-resolution' property.
   */
  void addStaticContentElements(AuthorDocumentController controller, StyleSheetFacade stylesheet, 
      CountersManagerFacade countersManager,
      AuthorElementBaseInterface element, AuthorElement parent, StaticContent[] staticContentCollector, 
      boolean isImageResolutionPropertySet) {

    // Each item goes at the parent's current end offset, so the generated elements follow the
    // array order.
    for (StaticContent sc : staticContentCollector) {
      int type = sc.getType();

      switch (type) {
      case 0: // string
        // get the string
        AuthorElement sce = controller.createElement("css:text");
        // The element is inserted at the end offset of the parent,
        // the text goes inside the inserted element.
        int offset = parent.getEndOffset();
        // The new element is empty, so offset + 1 is inside it. For example, with an end offset of
        // 40 the element sits at 40 and the text goes in at 41, inside css:text rather than after
        // it.
        controller.insertElement(offset, sce);
        String data = ((StringContent) sc).getValue();
        // Replace the new lines with the Unicode line separator.
        data = replaceNewLinesWithUnicodeLineSeparator(data);
        controller.insertText(offset + 1, data);
        break;
      case 1: // uri
        sce = controller.createElement("css:uri");
        try {
          URL resolvedURL = ((URIContent) sc).getCatalogExpandedURL();
          sce.setAttribute("uri", attrValueBuilder.createAttribute(resolvedURL.toExternalForm()));

          if (isImageResolutionPropertySet) {
            Rectangle imageSize = ImageFacade.getImageSizeForRasterImage(resolvedURL);
            // Set the image size.
            if (imageSize != null) {
              sce.setAttribute("extracted-image-width", 
                  attrValueBuilder.createAttribute(String.valueOf(imageSize.width)));
              sce.setAttribute("extracted-image-height", 
                  attrValueBuilder.createAttribute(String.valueOf(imageSize.height)));
            }
          }

        } catch (MalformedURLException e) {
          logger.error("Cannot create css:static-uri content for: " + sc, e);
        }
        controller.insertElement(parent.getEndOffset(), sce);
        break;
      case 2: // counter
      case 3: // counters()
        String counterName = ((CounterContent) sc).getCounterName();

        // Unlike the margin box version, every counter yields an element here. page and pages only
        // get a format, while any other counter is resolved now. type == 3 asks for the counters()
        // form.
        sce = controller.createElement("css:counter");
        sce.setAttribute("name", attrValueBuilder.createAttribute(counterName));

        // Accepted counters for PMB : 'page' and 'pages'.
        if ("page".equalsIgnoreCase(counterName) || "pages".equalsIgnoreCase(counterName)) {
          // Page and pages are processed at run-time.
          sce.setAttribute("format", attrValueBuilder.createAttribute(((CounterContent) sc).getListStyleType()));
        } else {
          // Compute the value.
          String counterValue = countersManager.getCounterValue(
              element, 
              counterName, 
              type == 3);

          // With no computed value, the element carries only its name.
          if (counterValue != null) {
            sce.setAttribute("value", attrValueBuilder.createAttribute(counterValue));
          }
        }

        controller.insertElement(parent.getEndOffset(), sce);
        break;
      case 4: // form control
        sce = controller.createElement("css:form-control");
        controller.insertElement(parent.getEndOffset(), sce);
        break;
      case 5: // label
        sce = controller.createElement("css:text");
        offset = parent.getEndOffset();
        controller.insertElement(offset, sce);
        data = (String) ((LabelContent) sc).getProperties().get("text");
        controller.insertText(offset + 1, data);
        break;
      case 6: // leader
        sce = controller.createElement("css:leader");
        sce.setAttribute("pattern", attrValueBuilder.createAttribute(((LeaderContent) sc).getPattern()));
        controller.insertElement(parent.getEndOffset(), sce);
        // A leader also makes the nearest block-level container justify its last line.
        setTextJustifiedOnFirstNonInlineParent(controller, stylesheet, parent);
        break;
      case 7: //target-counter()
        sce = controller.createElement("css:target-counter");
        sce.setAttribute("url-fragment", 
            attrValueBuilder.createAttribute(((TargetCounterContent) sc).getUrlFragment())); 
        controller.insertElement(parent.getEndOffset(), sce);
        break;
      case 8: //content()
        sce = controller.createElement("css:content");
        offset = parent.getEndOffset();
        ContentSourceEnum src = ((ContentContent) sc).getSource();
        sce.setAttribute("source", attrValueBuilder.createAttribute(src.name().toLowerCase()));
        controller.insertElement(offset, sce);
        break;
      }
    }

    // do not include these edits in valid undo/redo stacks
    controller.getUndoManager().discardAllEdits();

  }

  /**
   * Set text justify on the parent.
   * 
   * @param controller Author document controller.
   * @param stylesheet Stylesheet.
   * @param receiver   Receiver parent
   */
  private void setTextJustifiedOnFirstNonInlineParent(
      AuthorDocumentController controller, StyleSheetFacade stylesheet, AuthorElement receiver) {
    AuthorElement p = null;
    // See if the generated content is inside a "flow" or inside an element that is setting css:display explicitly.
    AttrValue receiverDisplayAttr = 
        receiver.getAttribute("css:display");
    // With no explicit css:display, or an inline one, the attribute goes to the first ancestor
    // that is not inline. Any other display value puts it on the receiver itself.
    if (receiverDisplayAttr == null ||  
        receiverDisplayAttr.getValue().equals("inline")) {
      // The break keeps p on the topmost element when its parent is not an AuthorElement, so the
      // next step never casts a non-element parent. p can then still be inline.
      for (p = (AuthorElement) receiver.getParent(); p != null && stylesheet.getStyles(p).isInline(); p = (AuthorElement) p.getParent()) {
        AuthorNode parent = p.getParent(); 
        if (!(parent instanceof AuthorElement)) {
          break;
        }
      }
    } else {
      p = receiver;
    }
    // Set text justify on the parent.
    controller.setAttribute("css:text-align-last", 
        attrValueBuilder.createAttribute("justify"), 
        p);
  }
}
