package com.valtevik.chemistry.stages;

/**
 * This interface provides the namespaces used in different classes.
 */
public interface Namespaces {

  /**
   * CSS namespace.
   */
  String CSS = "http://www.w3.org/1998/CSS";
  /** CSS namespace prefix */
  String CSS_PREFIX = "css";
  /**
   * SVG namespace.
   */
  String SVG = "http://www.w3.org/2000/svg";
  /**
   * MathML namespace.
   */
  String MATHML = "http://www.w3.org/1998/Math/MathML";
}
