/*
 * Orders page rules by a computed specificity so that less specific rules sort first. Each rule is
 * scored from its page selectors: named selectors count most, then first, last and blank page
 * types, then left and right sides.
 */
package com.valtevik.chemistry.stages;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;

import ro.dalvetec.ecss.css.PageRule;

public class PageRulesComparator implements Comparator<PageRule>, Serializable {

  private static final long serialVersionUID = 506621395157097285L;
    
  @Override
  public int compare(PageRule pr1, PageRule pr2) {
    int spec1 = getSpecificity(pr1);
    int spec2 = getSpecificity(pr2);
    
    int cmp = 0;
    if(spec1 < spec2) {
      cmp = -1;
    } else if (spec1 > spec2) {
      cmp = 1;
    } else {
      cmp = 0;
    }
    
    return cmp;
  }
  
  /**
   * A rule with no selector list scores 0. For example, a named selector with the left pseudo
   * scores 1*1000000 + 0*1000 + 1 = 1000001, and a bare first page scores 1000.
   */
  private int getSpecificity(PageRule pageRule) {
    int namedCount = 0;
    int pageTypeCount = 0;
    int sideCount = 0;
    
    PageSelectorList pageSelectorList = pageRule.getPageSelectorList();
    if (pageSelectorList != null) {
      Iterable<PageSelector> selectors = pageSelectorList.getIterable();
      
      for (PageSelector pageSelector : selectors) {
        if (pageSelector.getName() != null) {
          namedCount++;
        }
        
        Iterable<String> pseudos = pageSelector.getPseudos();
        if(pseudos != null) {
          for (String pseudo : pseudos) {
            // Pseudos other than these five are not counted.
            if ("first".equals(pseudo) || "last".equals(pseudo) || "blank".equals(pseudo)) {
              pageTypeCount++;
            } else if ("left".equals(pseudo) || "right".equals(pseudo)) {
              sideCount++;
            }
          }
        }
      }
    }
    
    //Calculate specificity
    return namedCount * 1000000 + pageTypeCount * 1000 + sideCount;
  }
}
