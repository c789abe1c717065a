/*
 * Sorts @page rules in ascending order of one specificity number computed from their selectors, so
 * a sort puts less specific rules before more specific ones. Rules with equal numbers compare as
 * 0.
 */
package com.valtevik.chemistry.css;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;

import ro.dalvetec.ecss.css.PageRule;

public class PageRuleSpecificityComparator implements Comparator<PageRule>, Serializable {
	private static final long serialVersionUID = 506621395157097285L;

	@Override
	public int compare(PageRule rule0, PageRule rule1) {
		int specificity0 = computeSpecificity(rule0);
		int specificity1 = computeSpecificity(rule1);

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
		int sideCount = 0;
		PageSelectorList pageSelectorList = pr.getPageSelectorList();
		if (pageSelectorList != null) {
			for (PageSelector ps : pageSelectorList.getIterable()) {
				if (ps.getName() != null) {
					nameCount++;
				}
				Iterable<String> pseudos = ps.getPseudos();
				if (pseudos != null) {
					for (String pseudo : pseudos) {
						if ("first".equals(pseudo) || "last".equals(pseudo) || "blank".equals(pseudo)) {
							uniqueCount++;
						} else if ("left".equals(pseudo) || "right".equals(pseudo)) {
							sideCount++;
						}
					}
				}
			}
		}
		// Names weigh most, then first, last and blank, then left and right. For example, one
		// selector with a name plus :first and :left gives 1000000 + 1000 + 1 = 1001001, and a
		// rule with no selector list gives 0.
		return nameCount * 1000000 + uniqueCount * 1000 + sideCount;
	}
}
