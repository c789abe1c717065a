package com.valtevik.chemistry.css;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;

import ro.dalvetec.ecss.css.PageRule;

/**
 * Sorts page rules by ascending specificity, so the most specific come last. Equal scores compare
 * as 0, so a stable sort keeps their order.
 */
public class PageRuleSpecificityComparator implements Comparator<PageRule>, Serializable {
	private static final long serialVersionUID = 506621395157097285L;

	@Override
	public int compare(PageRule arg0, PageRule arg1) {
		int specificity0 = computeSpecificity(arg0);
		int specificity1 = computeSpecificity(arg1);

		int ret = 0;
		if (specificity0 < specificity1) {
			ret = -1;
		} else if (specificity0 > specificity1) {
			ret = 1;
		}

		return ret;
	}

	private int computeSpecificity(PageRule pr) {
		int nameCount = 0;
		int uniqueCount = 0;
		int blankCount = 0;
		PageSelectorList pageSelectorList = pr.getPageSelectorList();
		if (pageSelectorList != null) {
			for (PageSelector ps : pageSelectorList.getIterable()) {
				if (ps.getName() != null) {
					nameCount++;
				}
				Iterable<String> pseudos = ps.getPseudos();
				if (pseudos != null) {
					for (String ps1 : pseudos) {
						if ("first".equals(ps1) || "last".equals(ps1) || "blank".equals(ps1)) {
							uniqueCount++;
						} else if ("left".equals(ps1) || "right".equals(ps1)) {
							blankCount++;
						}
					}
				}
			}
		}
		// The tiers are names, then first/last/blank, then left/right. A named :first selector
		// scores 1000000 + 1000 = 1001000. The tiers stay apart only while each count is below
		// 1000.
		return nameCount * 1000000 + uniqueCount * 1000 + blankCount;
	}
}
