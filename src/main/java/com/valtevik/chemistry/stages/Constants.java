/*
 * Names shared as constants: attribute and element names, most formed by putting "css:" before a
 * base name, two small XSLT 2.0 stylesheets kept as text, and an int marker for nodes that need no
 * reference-orientation rotation. Every field of an interface is implicitly public, static and
 * final, so the declarations with and without those modifiers behave the same.
 */
package com.valtevik.chemistry.stages;

/**
 * This interface provides all the constant values used in different classes.
 */
public interface Constants {
  /** CSS prefix */
  String CSS_PREFIX = "css:";
  /** Directory name. */
  public static final String CONFIG_FOLDER = "config";
  /** Custom folder for hyphenation files */
  public static final String HYPHENATION_FOLDER = "hyph";

  /**
   * Its one template matches the document node and emits a deep copy of it, so the input tree
   * comes out unchanged; exclude-result-prefixes keeps the unused xs namespace declaration off the
   * output root.
   */
  String COPY_STYLE_CONTENT = 
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"" +
      "    xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"" +
      "    exclude-result-prefixes=\"xs\"" +
      "    version=\"2.0\">" +
      "      <xsl:template match='/'><xsl:copy-of select='.'/></xsl:template>" +
      "</xsl:stylesheet>";

  /**
   * Differs from COPY_STYLE_CONTENT only in using xsl:value-of, which emits the string value of
   * the document, all its text nodes joined with every tag dropped: <a>x<b>y</b></a> gives xy.
   */
  String VALUE_OF_STYLE_CONTENT = 
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"" +
      "    xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"" +
      "    exclude-result-prefixes=\"xs\"" +
      "    version=\"2.0\">" +
      "      <xsl:template match='/'><xsl:value-of select='.'/></xsl:template>" +
      "</xsl:stylesheet>";

  String UNNAMED = "css2fo-default";
  String PAGE_SEQUENCE = "page-sequence";
  /**
   * Prefixed names are concatenations of constants, fixed at compile time, so this one is
   * "css:page-sequence"; editing CSS_PREFIX renames every prefixed constant at once.
   */
  String PAGE_SEQUENCE_WITH_PREFIX = CSS_PREFIX + PAGE_SEQUENCE;
  String INITIAL_PAGE_NUMBER = "initial-page-number";
  String SYNTHETIC = "synthetic";
  String CSS_SYNTHETIC = CSS_PREFIX + SYNTHETIC;
  /**
   * Name of the attribute that contains the column span expected when the XML 
   * element will transform into a <fo:block>.
   */
  String CSS_COLUMN_SPAN = CSS_PREFIX + "column-span";
  String ROOT = "root";
  String CSS_ROOT = CSS_PREFIX + ROOT;
  String TYPE_CDATA = "CDATA";
  String REFERENCE_ORIENTATION_CONTAINER = "reference-orientation-container";
  String CSS_REFERENCE_ORIENTATION_CONTAINER = CSS_PREFIX + REFERENCE_ORIENTATION_CONTAINER;
  /**
   * Adds a "-pmb" suffix to the prefixed name, giving "css:reference-orientation-container-pmb".
   */
  String CSS_REFERENCE_ORIENTATION_CONTAINER_PMB = CSS_PREFIX + REFERENCE_ORIENTATION_CONTAINER + "-pmb";
  String REFERENCE_ORIENTATION = "reference-orientation";
  String VALUE = "value";
  String NAME = "name";
  String CSS_PROPERTY = CSS_PREFIX + "property";
  String CSS_PAGE = CSS_PREFIX + "page";
  String CSS_PAGES = CSS_PREFIX + "pages";
  String EXTRACTED_BACKGROUND_IMAGE_WIDTH = "extracted-background-image-width";
  String EXTRACTED_BACKGROUND_IMAGE_HEIGHT = "extracted-background-image-height";
  String EXTRACTED_LIST_STYLE_IMAGE_WIDTH = "extracted-list-style-image-width";
  String EXTRACTED_LIST_STYLE_IMAGE_HEIGHT = "extracted-list-style-image-height";
  /**
   * Each holds "css:" plus the matching unprefixed name above, e.g.
   * "css:extracted-background-image-width"; EXTRACTED_IMAGE_HEIGHT and EXTRACTED_IMAGE_WIDTH below
   * have no prefixed twin here.
   */
  String CSS_EXTRACTED_BACKGROUND_IMAGE_WIDTH = CSS_PREFIX + EXTRACTED_BACKGROUND_IMAGE_WIDTH;
  String CSS_EXTRACTED_BACKGROUND_IMAGE_HEIGHT = CSS_PREFIX + EXTRACTED_BACKGROUND_IMAGE_HEIGHT;
  String CSS_EXTRACTED_LIST_STYLE_IMAGE_WIDTH = CSS_PREFIX + EXTRACTED_LIST_STYLE_IMAGE_WIDTH;
  String CSS_EXTRACTED_LIST_STYLE_IMAGE_HEIGHT = CSS_PREFIX + EXTRACTED_LIST_STYLE_IMAGE_HEIGHT;
  String EXTRACTED_IMAGE_HEIGHT = "extracted-image-height";
  String EXTRACTED_IMAGE_WIDTH = "extracted-image-width";
  
  String PATTERN = "pattern";
  String SOURCE = "source";
  String URL_FRAGMENT = "url-fragment";
  
  String FORMAT = "format"; 
  String PAGE = "page";
  String PAGES = "pages";
  
  String POSITION = "position";
  String URI = "uri";
  String LABEL = "label";
  String FORM_CONTROL = "form-control";
  String COUNTER = "counter";
  String LEADER = "leader";
  String TARGET_COUNTER  = "target-counter";
  
  String TEXT = "text";
  String CSS_TEXT = CSS_PREFIX + TEXT;
  String CSS_CONTENT = CSS_PREFIX + "content";
  String CONTENT = "content";
  /**
   * Built from CONTENT, so it reads "content-on-element".
   */
  String CONTENT_ON_ELEMENT = CONTENT + "-on-element";
  String CSS_STRING = CSS_PREFIX + "string";
  String CSS_URI = CSS_PREFIX + URI;
  String CSS_LABEL = CSS_PREFIX + LABEL;
  String CSS_FORM_CONTROL = CSS_PREFIX + FORM_CONTROL;
  String CSS_COUNTER = CSS_PREFIX + COUNTER;
  String CSS_LEADER = CSS_PREFIX + LEADER;
  String CSS_TARGET_COUNTER  = CSS_PREFIX + TARGET_COUNTER;

  String STRING_SET = "string-set";
  String OXY_PDF_META = "oxy-pdf-meta";
  
  String CSS_STRING_SET = CSS_PREFIX + STRING_SET;
  String CSS_DISPLAY = CSS_PREFIX + "display";
  String CSS_PAGE_START = CSS_PREFIX + "page-start"; 
  /**
   * The explicit public static final adds nothing here; interface fields carry those modifiers
   * anyway.
   */
  public static final String CSS_PAGE_END = CSS_PREFIX + "page-end";
  public static final String CSS_OXY_PAGE_GROUP = CSS_PREFIX + "oxy-page-group";
  public static final String CSS_TABLE_ROW = CSS_PREFIX + "table-row";
  public static final String CSS_TABLE_COLUMN = CSS_PREFIX + "table-column";
  
  /** The value when no reference orientation rotation is needed for a node. */
  public static final int NO_REFERENCE_ORIENTATION_ROTATION = -1;
  /** 
   * Name of the custom element which will be used in some cases to give the position 
   * of the element which is referred to in the CSS document.
   */
  public static final String CSS_PAGE_POSITION = CSS_PREFIX + "page-position";
  
}
