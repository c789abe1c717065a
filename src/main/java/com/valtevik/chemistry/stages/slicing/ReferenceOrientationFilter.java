/*
 * Turns a css:transform-rotation on a table or block element into an enclosing
 * css:reference-orientation-container whose reference-orientation holds the equivalent
 * counter-clockwise angle. The rotation attribute is removed from the element itself. A
 * per-element stack records whether a container was opened, so endElement can close it right after
 * the element.
 */
package com.valtevik.chemistry.stages.slicing;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class ReferenceOrientationFilter extends XMLFilterImpl {

  private static final Logger logger = Logger.getLogger(ReferenceOrientationFilter.class.getName());

  /**
   * One entry is pushed per startElement and popped per endElement, keeping container closes
   * aligned with element nesting.
   */
  private Deque<Boolean> stack = new ArrayDeque<>();

  private static final Map<String, String> ANGLES = new TreeMap<String, String>();

  /**
   * CSS counter clock wise angles.
   */
  static {
    // Maps clockwise CSS angles to counter-clockwise ones, for example 90 to 270 and -90 to 90.
    // Keys are exact strings, so a value like 90deg is not matched.
    ANGLES.put("0", "0");
    ANGLES.put("90", "270");
    ANGLES.put("180", "180");
    ANGLES.put("270", "90");
    ANGLES.put("0", "0");
    ANGLES.put("-90", "90");
    ANGLES.put("-180", "180");
    ANGLES.put("-270", "270");
  }

  public ReferenceOrientationFilter(XMLReader parent) {
    super(parent);
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
      throws SAXException {
    boolean emitted = false;
    
    String display = atts.getValue("http://www.w3.org/1998/CSS", "display");
    // Only table and block elements are wrapped; a rotation on any other element passes through
    // unchanged.
    if ("table".equals(display) || "block".equals(display)) {

      int rotationIndex = atts.getIndex("http://www.w3.org/1998/CSS", "transform-rotation");
      if (rotationIndex != -1) {
        AttributesImpl containerAtts = new AttributesImpl();
        String value = atts.getValue(rotationIndex);
        String counterClockWiseAngle = getFOAngle(value);

        containerAtts.addAttribute("", 
            "reference-orientation", "reference-orientation", "CDATA", counterClockWiseAngle);

        super.startElement("http://www.w3.org/1998/CSS", "reference-orientation-container",
            "css:reference-orientation-container", containerAtts);
        emitted = true;
        
        // The rotation is removed from a copy rather than from the incoming attributes.
        AttributesImpl newAtts = new AttributesImpl(atts);
        newAtts.removeAttribute(rotationIndex);
        atts = newAtts;
      }
    } 
    
    // Pushed for every element, wrapped or not, so each endElement pop matches its own start.
    stack.push(emitted);
    super.startElement(namespaceURI, localName, qName, atts);
  }

  /**
   * Get the FO angle.
   * 
   * FO, like CSS only supports 0, 90, 180 and 270. But the direction is counter
   * clock wise.
   * 
   * @param cssAngle The CSS angles.
   * @return the counter clock-wise equivalent.
   */
  public static final String getFOAngle(String cssAngle) {
    String counterClockWiseAngle = ANGLES.get(cssAngle);
    if (counterClockWiseAngle == null) {
      // Unknown angles fall back to no rotation and log a warning listing the supported keys.
      counterClockWiseAngle = "0";
      logger.warn("Unsupported rotation angle: '" + cssAngle + "'. Supporting ony: " + ANGLES.keySet());
    }
    return counterClockWiseAngle;
  }
  
  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    super.endElement(namespaceURI, localName, qName);
    // The container is closed after the element's own end tag, so the element stays nested inside
    // it.
    if (Boolean.TRUE.equals(stack.pop())) {
      super.endElement("http://www.w3.org/1998/CSS", "reference-orientation-container",
          "css:reference-orientation-container");
    }
  }
}
