package com.valtevik.chemistry.css;

import com.valtevik.chemistry.stages.PageRulesProvider;

/**
 * Supplies the page rules found in the style sheets.
 */
public interface PageRuleSource extends PageRulesProvider {
}
