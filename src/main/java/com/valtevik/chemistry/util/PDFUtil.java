package com.valtevik.chemistry.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.text.PDFTextStripper;

import ro.dalvetec.basic.io.IOUtil;

/**
 * Utilities for working with PDF documents.
 */
public class PDFUtil {

  /**
   * LOGGER for logging.
   */
  private static final Logger log = Logger.getLogger(PDFUtil.class.getName());

  /**
   * Get the entire text content of a PDF file.
   *
   * @param pdfFile The PDF file.
   * @return The entire text content of the PDF file.
   * @throws IOException If the PDF file doesn't exists or is not readable.
   */
  public static String getTextFromPDF(File pdfFile) throws IOException{
    // Load the PDF document; it is closed also when reading fails.
    try (PDDocument doc = PDDocument.load(pdfFile)) {
      return getTextFromPDF(doc);
    }
  }

  /**
   * Get the entire text content of a PDF document. The document is left open.
   *
   * @param doc The PDF document.
   * @return The entire text content of the PDF document.
   * @throws IOException If the PDF document is not readable.
   */
  public static String getTextFromPDF(PDDocument doc) throws IOException{
    PDFTextStripper stripper = new PDFTextStripper();
    // Page numbers are 1-based and inclusive, so this covers every page.
    stripper.setStartPage(1);
    stripper.setEndPage(doc.getNumberOfPages());

    String text = stripper.getText(doc);

    return normalizeText(text);
  }

  /**
   * Get the Unicode map of the fonts of a PDF document: for each font, once, its resource name
   * and font name, then one line per character code that maps to Unicode, the code in hex as
   * content streams write it (<code>&lt;0012&gt; A</code>).
   *
   * @param doc The PDF document.
   * @param includeNotEmbedded If <code>true</code> the fonts that are not embedded are listed
   * too, otherwise only the embedded ones.
   * @return The Unicode map.
   * @throws IOException If the PDF document is not readable.
   */
  public static String getEmbeddedFontsUnicodeMap(PDDocument doc, boolean includeNotEmbedded) throws IOException {
    StringBuilder result = new StringBuilder();
    Set<COSBase> seen = new HashSet<>();
    for (PDPage page : doc.getPages()) {
      for (COSName fontName : page.getResources().getFontNames()) {
        PDFont font = page.getResources().getFont(fontName);
        if ((font.isEmbedded() || includeNotEmbedded) && seen.add(font.getCOSObject())) {
          result.append(fontName.getName() + " " + font.getName() + "\n");
          // Composite fonts use two-byte codes and list the widths of the codes they hold, simple
          // fonts use one byte.
          boolean composite = font instanceof PDType0Font;
          int last = composite ? 0xFFFF : 0xFF;
          String format = composite ? "<%04X> %s\n" : "<%02X> %s\n";
          for (int code = 0; code <= last; code++) {
            String unicode = composite && !font.hasExplicitWidth(code) ? null : font.toUnicode(code);
            if (unicode != null) {
              result.append(String.format(format, code, unicode));
            }
          }
        }
      }
    }
    return result.toString();
  }

  /**
   * Get the entire text content of a PDF file and the color of it.
   *
   * @param pdfFile The PDF file.
   * @return The entire text content of the PDF file and the colors.
   * @throws IOException If the PDF file doesn't exists or is not readable.
   */
  public static String getTextAndColorsFromPDF(File pdfFile) throws IOException{
    // Load the PDF document
    try (PDDocument doc = PDDocument.load(pdfFile)) {
      PDFTextAndColorStripper stripper = new PDFTextAndColorStripper();
      stripper.setStartPage(1);
      stripper.setEndPage(doc.getNumberOfPages());

      String text = stripper.getTextAndColors(doc);
      text = text.replaceAll("\r", "");

      return normalizeText(text);
    }
  }

  /**
   * Get the named destinations from the PDF.
   *
   * @param pdfFile The PDF document.
   * @return The named destinations sorted as strings and separated by '\n'.
   *
   * @throws IOException If the PDF file doesn't exists or is not readable.
   */
  public static String getNamedDestinationsFromPDF(File pdfFile) throws IOException {
    StringBuilder actualResult = new StringBuilder();
    // Load the PDF document
    try (PDDocument doc = PDDocument.load(pdfFile)) {

      PDDocumentNameDictionary dictionary = doc.getDocumentCatalog().getNames();
      // The names dictionary may hold other trees (scripts, files) and no destinations.
      if (dictionary != null && dictionary.getDests() != null)
      {
        PDDestinationNameTreeNode dests = dictionary.getDests();
        // Collect all children names in a list
        ArrayList<String> children = new ArrayList<String>();

        // The destination tree is either flat, with names directly on the node, or split into kids.
        // Only one level of kids is read.
        if(dests.getNames() != null){
          // Add all destinations
          children.addAll(dests.getNames().keySet());
        } else {

          for (PDNameTreeNode kid : dests.getKids()) {
            for (Object name : kid.getNames().keySet()){
              children.add(String.valueOf(name));
            }
          }
        }

        // Sort the list
        Collections.sort(children);

        for (String aNamedDest : children){
          actualResult.append(aNamedDest.trim());
          actualResult.append("\n");
        }
      }
    }
    return normalizeText(actualResult.toString());
  }

  /**
   * Get the list of fonts of a PDF file.
   * @param pdfFile The PDF.
   *
   * @return The list of fonts used in the PDF.
   *
   * @throws IOException If the PDF file doesn't exists or is not readable.
   */
  public static List<String> getFontsFromPDF(File pdfFile) throws IOException{
    List<String> fontList = new ArrayList<String>();
    // Load the PDF document
    try (PDDocument doc = PDDocument.load(pdfFile)) {

      for(int i = 0; i < doc.getNumberOfPages(); i++){
        PDPage page = doc.getPage(i);
        for(COSName fontName : page.getResources().getFontNames()){
          PDFont font = page.getResources().getFont(fontName);
          // Drops a subset prefix up to '+', e.g. "ABCDEF+Arial" becomes "Arial". Without '+',
          // indexOf gives -1 and the whole name is kept.
          String subFontName = font.getName().substring(font.getName().indexOf('+') + 1);
          // Keeps each font once, in first-seen order across pages.
          if(!fontList.contains(subFontName)){
            fontList.add(subFontName);
          }
        }
      }
    }
    return fontList;
  }

  /**
   * Getting the content stream of the PDF file.
   *
   * @param pdfFile The PDF file.
   * @return The PDF content stream.
   * @throws IOException If the PDF file doesn't exists or is not readable.
   */
  public static String getStreamFromPDF(File pdfFile) throws IOException{
    StringBuilder actualResult = new StringBuilder();
    // Load the PDF document
    try (PDDocument doc = PDDocument.load(pdfFile)) {

      // The pages' content streams follow one another.
      for (int i = 0; i < doc.getNumberOfPages(); i++) {
        PDPage pdPage = doc.getPage(i);

        InputStream is =  pdPage.getContents();
        actualResult.append(IOUtil.read(new InputStreamReader(is, "UTF-8")));
      }
    }
    
    return normalizeText(actualResult.toString());
  }
  
  
  /**
   * Getting the annotations from the PDF file.
   *
   * @param pdfFile The PDF file.
   * @return The annotations.
   * @throws IOException If the PDF file doesn't exists or is not readable.
   */
  public static String getAnnotationsFromPDF(File pdfFile) throws IOException {
    // Uses no subtype filter and includes rectangles.
    return getAnnotationsFromPDF(pdfFile, null, true);
  }
  
  
  /**
   * Getting the annotations from the PDF file.
   *
   * @param pdfFile The PDF file.
   * @param ignoreSubtype Ignore annotations with this subtype.
   * @param includeRectangle If <code>true</code> the rectangle information will be included.
   * @return The annotations.
   * @throws IOException If the PDF file doesn't exists or is not readable.
   */
  public static String getAnnotationsFromPDF(File pdfFile, String ignoreSubtype, boolean includeRectangle) throws IOException {
    StringBuilder actualResult = new StringBuilder();
    // Load the PDF document
    try (PDDocument doc = PDDocument.load(pdfFile)) {

      for (int i = 0; i < doc.getNumberOfPages(); i++) {
        PDPage pdPage = doc.getPage(i);

        List<PDAnnotation> annotations = pdPage.getAnnotations();
        boolean pageNumberAdded = false;
        if(!annotations.isEmpty()){
          for(PDAnnotation annotation : annotations){
            //Ignore this subtype
            if (ignoreSubtype != null && ignoreSubtype.equals(annotation.getSubtype())) {
              continue;
            }
            
            // The page header is written only before the first annotation that is not filtered out.
            // A page whose annotations are all ignored gets no header.
            if(!pageNumberAdded){
              // Page numbers are shown 1-based.
              actualResult.append("---------- Page " + (i+1) + " ------------\n");
              pageNumberAdded = true;
            }
            appendAnnotation(actualResult, annotation, includeRectangle);
          }
        }
      }
    }
    return normalizeText(actualResult.toString());
  }
  
  /**
   * Make sure line terminators from Windows are replaced with Unix ones and 
   * soft hyphens are replaced with regular minus sign.
   * 
   * @param text Text to be normalized.
   * 
   * @return Normalized text.
   */
  private static String normalizeText(String text) {
    // Character 173 is the soft hyphen. Removing every '\r' also turns "\r\n" into "\n".
    return text.replace("\r", "").replace(((char)173) + "", "-");
  }

  /**
   * Append the annotation and its content to the result.
   *
   * @param result The result buffer.
   * @param annotation The annotation to append.
   * @param includeRectangle If <code>true</code> the rectangle information is appended.
   * @throws IOException If something bad happens.
   */
  private static void appendAnnotation(StringBuilder result, PDAnnotation annotation, boolean includeRectangle) throws IOException {
    result.append(" Annotation\n");
    result.append("    Subtype:" + annotation.getSubtype() + "\n");
    // Null values are appended as the text "null" by string concatenation.
    result.append("    Contents:" + getAnnotationContents(annotation) + "\n");
    if (includeRectangle) {
      result.append("    Rectangle:" + annotation.getRectangle() + "\n");
    }
    result.append("    Date:" + annotation.getModifiedDate() + "\n");
    if(annotation instanceof PDAnnotationMarkup){
      // Add the name of the user.
      result.append("    Author:" + ((PDAnnotationMarkup)annotation).getTitlePopup() + "\n");
      PDAnnotation inReplyTo = ((PDAnnotationMarkup)annotation).getInReplyTo();
      if(inReplyTo != null){
        result.append("    In reply to:" + getAnnotationContents(inReplyTo) + "\n");
      }
    }

    if(annotation instanceof PDAnnotationText){
      if(((PDAnnotationText)annotation).getState() != null){
        result.append("    State:" + ((PDAnnotationText)annotation).getState() + "\n");
      }
      if(((PDAnnotationText)annotation).getStateModel() != null){
        result.append("    StateModel:" + ((PDAnnotationText)annotation).getStateModel() + "\n");
      }
    }
  }

  /**
   * Gets the content of the annotation.
   *
   * @param annotation The annotation.
   * @return the content of the annotation.
   */
  private static String getAnnotationContents(PDAnnotation annotation){
    String content = null;
    if(annotation.getContents() != null){
      content = annotation.getContents();
    }else if(annotation instanceof PDAnnotationText){
      // Text annotations without plain contents fall back to rich contents. The result can still
      // be null.
      if(((PDAnnotationText)annotation).getRichContents() != null){
       content = ((PDAnnotationText)annotation).getRichContents();
     }
    }
    return content;
  }
  
  /**
   * <p>
   * Try issuing a force kill command on Acrobat Reader Windows apps.
   * </p>
   */
  public static void killAcrobatReader() {
    if(System.getProperty("os.name").toLowerCase().contains("win")) {
      try {
        // /F forces the kill and /IM selects processes by image name.
        Process acrobatReaderKillerProcess = new ProcessBuilder("taskkill", "/F", "/IM", "AcroRd32.exe").start();
        // Waits at most two seconds, then returns whether or not the process finished.
        acrobatReaderKillerProcess.waitFor(2, TimeUnit.SECONDS);
      } catch (IOException | InterruptedException e) {
        log.error(e, e);
      }
    }
  }

  public static void openPDFInSystemApp(File pdf) throws IOException{
    // The extension check is case-sensitive. Missing files, other names and platforms other than
    // Windows or Mac do nothing.
    if (pdf.exists() && pdf.getName().endsWith(".pdf")) {
      String os = System.getProperty("os.name", "");
      String MAC_CMD = "/usr/bin/open";
      if (os.toLowerCase().contains("win")){
        // The launched process is not waited for.
        new ProcessBuilder("rundll32", "SHELL32.DLL,ShellExec_RunDLL", pdf.getAbsolutePath()).start();
      }
      else if (os.toLowerCase().contains("mac")){
        new ProcessBuilder(MAC_CMD, pdf.getAbsolutePath()).start();
      }
    }
  }

  public static String getBookmarksFromPDF(File pdfFile) throws IOException {
    StringBuilder result = new StringBuilder();
    try (PDDocument doc = PDDocument.load(pdfFile)) {
      PDDocumentOutline documentOutline = doc.getDocumentCatalog().getDocumentOutline();

      // A PDF without bookmarks has no outline.
      if (documentOutline != null) {
        appendBookmarks(documentOutline, "", result);
      }
    }

    return normalizeText(result.toString());
  }

  private static void appendBookmarks(PDOutlineNode outline, String indent, StringBuilder result) throws IOException {
    PDOutlineItem current = outline.getFirstChild();
    // Each nesting level adds two spaces of indentation.
    String newIndent = indent + "  ";
    while (current != null) {
      // Display bookmark.
      result.append(indent + current.getTitle());
      result.append('\n');
      
      // Process children in depth first manner.
      appendBookmarks(current, newIndent, result);
      
      // Process the next item on the current level.
      current = current.getNextSibling();
    }
  }
  
  public static String getDocumentInformation(File pdfFile) throws IOException {
    StringBuilder result = new StringBuilder();
    try (PDDocument doc = PDDocument.load(pdfFile)) {
      PDDocumentInformation info = doc.getDocumentInformation();
      // Keys are sorted so the output order is stable.
      Set<String> metadataKeys = info.getMetadataKeys();
      List<String> sortedKeys = new ArrayList<>(metadataKeys);
      Collections.sort(sortedKeys);
      
      for (String key : sortedKeys) {
        if (isBuiltInMetadataKey(key)) {
          // Built-in keys print a placeholder instead of their value, so the output stays the same
          // whatever those values are.
          result.append(key + " = <<" + key + ">>\n");
        } else {
          result.append(key + " = " + info.getCustomMetadataValue(key) + "\n");
        }
      }
    }
    
    return normalizeText(result.toString());
  }
  
  private static boolean isBuiltInMetadataKey(String key) {
    return "CreationDate".equals(key) 
        || "Creator".equals(key)
        || "Producer".equals(key);
  }
}
