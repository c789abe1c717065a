/*
 * Runs the XML-to-FO stylesheet, passing the application name, version and build timestamp from
 * the options as stylesheet parameters. Each one is passed only when it is not null.
 */
package com.valtevik.chemistry.stages;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stage 5: Run the XML-to-FO transformation.
 *
 */
public class Stage_5_XMLToFo extends StageXSLT {

  private OxygenPDFChemistryOptions options;
  
  public Stage_5_XMLToFo(OxygenPDFChemistryOptions options) {
    //xmltofo.xsl: Stylesheet that generates the FO file.
    super("xmltofo.xsl");
    this.options = options;
  }

  @Override
  protected List<Parameter> getParameters() throws StageException {
    String applicationName = options.getApplicationName();
    String applicationVersion = options.getApplicationVersion();
    String applicationBuildTimestamp = options.getApplicationBuildTimestamp();
    
    // Unlike Stage_4_AddPageRules, this returns an empty list rather than null when none of the
    // three values is set.
    List<Parameter> params = new ArrayList<>();
    if (applicationName != null) {
      params.add(new Parameter("application-name", applicationName));
    }
    if (applicationVersion != null) {
      params.add(new Parameter("application-version", applicationVersion));
    }
    if (applicationBuildTimestamp != null) {
      params.add(new Parameter("application-build-timestamp", applicationBuildTimestamp));
    }
    return params;
  }

}
