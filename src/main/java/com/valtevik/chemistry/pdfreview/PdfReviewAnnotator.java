package com.valtevik.chemistry.pdfreview;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;

/**
 * Adds the review entries to a PDF as sticky notes (text annotations). Each entry is placed
 * where the named destination with its anchor id points; those destinations are removed after.
 */
public class PdfReviewAnnotator {
  /**
   * The size of a sticky note icon.
   */
  private static final float NOTE_SIZE = 20;

  /**
   * The PDF, changed in place.
   */
  private final File pdf;

  /**
   * Gives the review entries.
   */
  private final ReviewSource source;

  /**
   * Constructor.
   * 
   * @param pdf The PDF, changed in place.
   * @param source Gives the review entries.
   */
  public PdfReviewAnnotator(File pdf, ReviewSource source) {
    this.pdf = pdf;
    this.source = source;
  }

  /**
   * Adds the sticky notes. Without review entries the PDF is left untouched.
   * 
   * @throws IOException If the PDF cannot be read or written.
   */
  public void applyAnnotations() throws IOException {
    List<ReviewEntry> entries = source.getReviewEntries();
    if (entries == null || entries.isEmpty()) {
      return;
    }
    // Loaded from memory, because PDFBox reads a loaded file on demand while saving.
    try (PDDocument doc = PDDocument.load(Files.readAllBytes(pdf.toPath()))) {
      PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
      PDDestinationNameTreeNode dests = names == null ? null : names.getDests();
      if (dests != null) {
        for (ReviewEntry entry : entries) {
          PDPageDestination destination = dests.getValue(entry.getAnchorId());
          if (destination instanceof PDPageXYZDestination) {
            PDPageXYZDestination xyz = (PDPageXYZDestination) destination;
            PDAnnotationText note = new PDAnnotationText();
            note.setContents(entry.getContents());
            note.setModifiedDate(entry.getDate());
            note.setRectangle(new PDRectangle(xyz.getLeft(), xyz.getTop() - NOTE_SIZE, NOTE_SIZE, NOTE_SIZE));
            PDPage page = xyz.getPage();
            List<PDAnnotation> annotations = page.getAnnotations();
            annotations.add(note);
            page.setAnnotations(annotations);
          }
        }
        removeDestinations(dests, entries);
      }
      doc.save(pdf);
    }
  }

  /**
   * Removes the destinations of the review entries from a name tree node and its kids.
   * 
   * @param node The name tree node.
   * @param entries The review entries.
   * @throws IOException If the name tree cannot be read.
   */
  private static void removeDestinations(PDNameTreeNode<PDPageDestination> node,
      List<ReviewEntry> entries) throws IOException {
    Map<String, PDPageDestination> names = node.getNames();
    if (names != null) {
      Map<String, PDPageDestination> kept = new HashMap<>(names);
      for (ReviewEntry entry : entries) {
        kept.remove(entry.getAnchorId());
      }
      node.setNames(kept);
    } else if (node.getKids() != null) {
      for (PDNameTreeNode<PDPageDestination> kid : node.getKids()) {
        removeDestinations(kid, entries);
      }
    }
  }
}
