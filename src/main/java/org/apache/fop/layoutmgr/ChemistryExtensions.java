package org.apache.fop.layoutmgr;

import org.apache.xmlgraphics.util.QName;

/**
 * The FOP extension names of the converter: attributes in the <code>chfox</code> namespace, and
 * the aggressive hyphenation flag.
 */
public class ChemistryExtensions {

  /**
   * The namespace of the FOP extension attributes.
   */
  public static final String NAMESPACE = "http://www.valtevik.com/chemistry/extensions/fop";

  /**
   * Marks an element that continues the page sequence of its parent.
   */
  public static final QName ATT_QNAME_REST_OF_SEQUENCE = new QName(NAMESPACE, "chfox", "rest-of-sequence");

  /**
   * The number of areas of an image map.
   */
  public static final QName ATT_QNAME_MAP_AREAS_COUNT = new QName(NAMESPACE, "chfox", "map-areas-count");

  /**
   * Whether line breaking may hyphenate aggressively. Stock FOP has no mode that reads it.
   */
  private static volatile boolean aggressiveHyphenation;

  /**
   * @param aggressive <code>true</code> to allow aggressive hyphenation.
   */
  public static void setAggressiveHyphenation(boolean aggressive) {
    aggressiveHyphenation = aggressive;
  }
}
