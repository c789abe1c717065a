package com.valtevik.chemistry.css;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

/**
 * Expands entities, DTD default attributes and XIncludes: the reader does the expansion, this
 * stylesheet copies the result.
 */
public class EntityExpander extends XsltStage {

  public EntityExpander(OxygenPDFChemistryOptions options) {
    super("xmltofo-expand-entities-default-attrs.xsl", options);
  }
}
