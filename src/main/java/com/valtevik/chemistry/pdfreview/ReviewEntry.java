package com.valtevik.chemistry.pdfreview;

import java.util.Calendar;

/**
 * A comment of the document, shown in the PDF as a sticky note.
 */
public class ReviewEntry {
  /**
   * The comment text.
   */
  private final String contents;
  /**
   * The date of the note.
   */
  private final Calendar date;
  /**
   * The id of the anchor planted where the comment stands.
   */
  private final String anchorId;

  /**
   * Constructor.
   * 
   * @param contents The comment text.
   * @param date The date of the note.
   * @param anchorId The id of the anchor planted where the comment stands.
   */
  public ReviewEntry(String contents, Calendar date, String anchorId) {
    this.contents = contents;
    this.date = date;
    this.anchorId = anchorId;
  }

  /**
   * @return The comment text.
   */
  public String getContents() {
    return contents;
  }

  /**
   * @return The date of the note.
   */
  public Calendar getDate() {
    return date;
  }

  /**
   * @return The id of the anchor planted where the comment stands.
   */
  public String getAnchorId() {
    return anchorId;
  }
}
