package com.valtevik.chemistry.css.pdfreview;

import com.valtevik.chemistry.pdfreview.ReviewEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * Collects the comments of the decorated document as review entries. Before each comment a
 * <code>css:review-note</code> element is inserted, whose id marks the place of the note in
 * the PDF.
 */
public class StickyNoteCollector {
  /**
   * Edits the document.
   */
  private final AuthorDocumentController controller;

  /**
   * The root element.
   */
  private final AuthorElement root;

  /**
   * The collected notes.
   */
  private final List<ReviewEntry> notes = new ArrayList<ReviewEntry>();

  /**
   * The date given to the notes: the time of the conversion.
   */
  private final Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

  /**
   * Constructor.
   * 
   * @param controller Edits the document.
   * @param root The root element.
   * @param styleSheetFacade The style sheet facade; comments need no styles.
   */
  public StickyNoteCollector(AuthorDocumentController controller, AuthorElement root,
      StyleSheetFacade styleSheetFacade) {
    this.controller = controller;
    this.root = root;
  }

  /**
   * Collects the comments of the document and anchors them.
   */
  public void collect() {
    collect(root);
  }

  /**
   * Collects the comments inside an element.
   * 
   * @param element The element.
   */
  private void collect(AuthorElement element) {
    for (AuthorNode node : element.getContentNodes()) {
      // Generated elements in the CSS namespace hold no comments of the document.
      if (!"http://www.w3.org/1998/CSS".equals(node.getNamespace())) {
        if (node.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
          collect((AuthorElement) node);
        } else if (node.getType() == AuthorNode.NODE_TYPE_COMMENT) {
          String id = "review-note-" + (notes.size() + 1);
          AuthorElement anchor = controller.createElement("css:review-note");
          anchor.setAttribute("id", new AttrValue(BasicXmlUtil.escapeAttributeValue(id)));
          controller.insertElement(node.getStartOffset(), anchor);
          notes.add(new ReviewEntry(node.getTextContent().trim(), date, id));
        }
      }
    }
  }

  /**
   * @return The collected notes.
   */
  public List<ReviewEntry> getNotes() {
    return notes;
  }
}
