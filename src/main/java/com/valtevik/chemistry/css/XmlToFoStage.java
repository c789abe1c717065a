/*
 * An XSLT stage bound to the "xmltofo.xsl" stylesheet. It builds stylesheet parameters from the
 * options: the application name, version and build timestamp are each added only when they are not
 * null, and "generate-named-destinations" is set to "yes" only when that option is on. XsltStage
 * reads these parameters and sets them on the transformer on each filter call.
 */
package com.valtevik.chemistry.css;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the xmltofo.xsl stylesheet, passing the application details as parameters.
 */
public class XmlToFoStage extends XsltStage {

	/**
	 * A separate reference is kept because the base class keeps its own options private.
	 */
	private OxygenPDFChemistryOptions options;

	public XmlToFoStage(OxygenPDFChemistryOptions options) {
		super("xmltofo.xsl", options);
		this.options = options;
	}

	@Override
	protected List<Parameter> getParameters() throws FilterException {
		String applicationName = options.getApplicationName();
		String applicationVersion = options.getApplicationVersion();
		String applicationBuildTimestamp = options.getApplicationBuildTimestamp();

		List<Parameter> params = new ArrayList<Parameter>();
		if (applicationName != null) {
			params.add(new Parameter("application-name", applicationName));
		}
		if (applicationVersion != null) {
			params.add(new Parameter("application-version", applicationVersion));
		}
		if (applicationBuildTimestamp != null) {
			params.add(new Parameter("application-build-timestamp", applicationBuildTimestamp));
		}

		// The parameter is left out when named destinations are not being generated, so the
		// stylesheet's own default applies.
		if (options.isGeneratingNamedDestinations()) {
			params.add(new Parameter("generate-named-destinations", "yes"));
		}

		return params;
	}

}
