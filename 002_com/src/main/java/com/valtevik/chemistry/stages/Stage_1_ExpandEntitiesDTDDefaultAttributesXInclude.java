package com.valtevik.chemistry.stages;

/**
 * Runs this stylesheet, found through StageXSLT's resource, URL and file lookup.
 */
public class Stage_1_ExpandEntitiesDTDDefaultAttributesXInclude extends StageXSLT {

	public Stage_1_ExpandEntitiesDTDDefaultAttributesXInclude() {
		super("xmltofo-expand-entities-default-attrs.xsl");
	}
}
