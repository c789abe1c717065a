package com.valtevik.chemistry.pdfreview;

import java.util.List;

/**
 * Provides the review entries to be shown as PDF sticky notes.
 */
public interface ReviewSource {
  /**
   * @return The review entries, or <code>null</code> when they are not shown.
   */
  List<ReviewEntry> getReviewEntries();
}
