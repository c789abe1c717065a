package com.valtevik.chemistry.stages;

import java.util.HashMap;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;

/**
 * Attribute value builder.
 * <p>A new instance of this class must be used for each generated file because the 
 * same attribute value will be reused and escaped attribute values would break the 
 * original text representation.</p>
 */
public class AttrValueBuilder {
  /**
   * Already created attribute values, keyed by their string representation.
   */
  private HashMap<String, AttrValue> createdValues = new HashMap<String, AttrValue>();
  
  /**
   * Build an attribute value out of a string representation.
   * @param strVal String representation.
   * @return The attribute value object.
   */
  public AttrValue createAttribute(String strVal) {
    // Keyed by the unescaped input, so each distinct string is escaped once and repeated calls
    // return the same AttrValue instance.
    AttrValue attrValue = createdValues.get(strVal);
    if (attrValue == null) {
      attrValue = new AttrValue(BasicXmlUtil.escapeAttributeValue(strVal));
      createdValues.put(strVal, attrValue);
    }
    return attrValue;
  }
}
