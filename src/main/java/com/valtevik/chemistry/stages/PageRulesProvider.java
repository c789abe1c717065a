/*
 * Supplies a list of page rules through a single getter.
 */
package com.valtevik.chemistry.stages;

import java.util.List;

import ro.dalvetec.ecss.css.PageRule;

public interface PageRulesProvider {
  List<PageRule> getPageRules();
}
