package com.valtevik.chemistry.css;

import java.util.HashMap;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;

/**
 * Creates attribute values and caches them to improve performances.
 * 
 */
public class AttrValueCache {
  /**
   * Keys are text and values {@link AttrValue}-s.
   */
  private HashMap<String, AttrValue> cache = new HashMap<String, AttrValue>();
  
  /**
   * Get an attr value equivalent for a piece of text.
   * 
   * @param text A piece of text.
   * @return An attr value reference-like object. 
   */
  public AttrValue getAttrValue(String text) {
    // The same text always returns the same AttrValue instance, so each distinct text is escaped
    // only once.
    AttrValue value = cache.get(text);
    if(value == null) {
      value = new AttrValue(BasicXmlUtil.escapeAttributeValue(text));
      cache.put(text, value);
    }
    return value;
  }
}
