package com.valtevik.chemistry.util;

import com.valtevik.chemistry.fop.ChemistryLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.rendering.PDFRenderer;

import ro.dalvetec.basic.io.IOUtil;

/**
 * A PDF viewer/editor that can work directly with content streams.
 * 
 *
 */
public class PDFEditor extends JFrame { 

  /**
   * Apply stream changes action label.
   */
  private static final String applyStreamChangesLabel = "Apply Stream Changes";

  /**
   * Shared logger instance. 
   */
  private static final Logger log = LogManager.getLogger(ChemistryLogger.class);

  /**
   * Page end marker to separate content streams.
   */
  private static final String pageEndMarker = "--PAGE-END--\n";

  /**
   * Stream end marker to separate content streams.
   */
  private static final String streamEndMarker = "--STREAM-END--\n";

  /**
   * The current open PDF file.
   */
  private static File currentFile = null;

  /**
   * The page image.
   */
  private BufferedImage pageImage = null;

  /**
   * The panel in which we draw the PDF image.
   */
  @SuppressWarnings("serial")
  private JPanel imagePanel = new JPanel() {

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (pageImage != null) {
        // The image is drawn at the panel origin without scaling, so anything beyond the panel
        // size is cut off.
        g.drawImage(pageImage, 0, 0, null);
      }
    }
  };

  /**
   * The input text area showing the extracted PDF stream as text. This can be directly edited.
   */
  private JTextArea inputArea;

  /**
   * The open PDF document.
   */
  private PDDocument document;

  /**
   * The renderer.
   */
  private PDFRenderer renderer;

  /**
   * The text extraction from the PDF file.
   */
  private JTextArea textArea;

  /**
   * The Unicode map computed from the PDF file.
   */
  private JTextArea fontMapArea;

  /**
   * The undo manager.
   */
  private UndoManager undoManager = new UndoManager();

  /**
   * Apply the changes to the PDF.
   */
  private AbstractAction applyAction;

  /**
   * Instantiate the GUI editor.
   */
  @SuppressWarnings("serial")
  public PDFEditor() {
    // Load the native look & feel.
    try {
      // If the system look and feel fails to load, the error is only logged and the default look
      // and feel stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex) {
      log.error(ex, ex);
    }

    setTitle("PDF Editor");
    // Closing this window ends the whole JVM.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    inputArea = new JTextArea(
        "Drop here the PDF file. You will be able to change and preview its first page only."
    );
    // Every text change is recorded for undo, including the text replaced when a file is opened.
    inputArea.getDocument().addUndoableEditListener(undoManager);
    inputArea.setWrapStyleWord(true);
    inputArea.setLineWrap(true);

    new DropTarget(inputArea, new FileDropListener());
    // This call must come before the apply button is built, because it creates applyAction.
    installKeyBindings();

    JScrollPane inputScroll = new JScrollPane(inputArea);
    inputScroll.setPreferredSize(new Dimension(600, 800));

    imagePanel.setLayout(new BorderLayout());
    imagePanel.setPreferredSize(new Dimension(600, 800));

    // The panels showing the Unicode map and the text.
    textArea = new JTextArea();
    JScrollPane textScroll = new JScrollPane(textArea);
    textScroll.setPreferredSize(new Dimension(1200, 400));

    fontMapArea = new JTextArea();
    JScrollPane mapScroll = new JScrollPane(fontMapArea);
    mapScroll.setPreferredSize(new Dimension(1200, 400));

    JSplitPane bottomSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    bottomSplit.setLeftComponent(textScroll);
    bottomSplit.setRightComponent(mapScroll);
    // Divider positions are in pixels and match the 1200x1000 frame and the 600/800 preferred
    // sizes.
    bottomSplit.setDividerLocation(600);
    
    // Main split between image & stream text.
    JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    mainSplit.setLeftComponent(imagePanel);
    mainSplit.setRightComponent(inputScroll);
    mainSplit.setDividerLocation(600);

    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    split.setTopComponent(mainSplit);
    split.setBottomComponent(bottomSplit);
    split.setDividerLocation(800);

    getContentPane().add(split);

    JButton apply = new JButton(applyAction);
    JPanel panel = new JPanel();
    panel.add(apply);
    getContentPane().add(panel, BorderLayout.SOUTH);

    setSize(1200, 1000);
  }

  /**
   * Install the key bindings for the input area.
   */
  private void installKeyBindings() {
    InputMap inputMap = inputArea.getInputMap(JComponent.WHEN_FOCUSED);
    ActionMap actionMap = inputArea.getActionMap();

    // The menu shortcut mask is Ctrl on most platforms and Command on macOS.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Undo");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Redo");
    // The save shortcut runs the same action as the apply button.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), applyStreamChangesLabel);

    actionMap.put("Undo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          if (undoManager.canUndo()) {
            undoManager.undo();
          }
        } catch (CannotUndoException ex) {
          log.error(ex, ex);
        }
      }
    });

    actionMap.put("Redo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          if (undoManager.canRedo()) {
            undoManager.redo();
          }
        } catch (CannotUndoException ex) {
          log.error(ex, ex);
        }
      }
    });

    applyAction = new AbstractAction(applyStreamChangesLabel) {
      @Override
      public void actionPerformed(ActionEvent e) {
        applyChanges();
      }
    };
    actionMap.put(applyStreamChangesLabel, applyAction);
  }

  /**
   * Apply the changes to the stream and preview it.
   */
  protected void applyChanges() {
    try {
      PDFUtil.killAcrobatReader();

      // The viewer is stopped and given 500 ms before save overwrites the file.
      Thread.sleep(500);
      
      // Change the first page.
      replacePageContents(inputArea.getText());
      textArea.setText(PDFUtil.getTextFromPDF(document));
      // The document is saved over the file it was opened from.
      document.save(currentFile);

      // And preview in the system app.
      PDFUtil.openPDFInSystemApp(currentFile);
    } catch (IOException e) {
      // IO failures are reported in a dialog. Any other failure, such as no document being open
      // yet, is only logged.
      JOptionPane.showMessageDialog(rootPane, "Cannot preview and save PDF " + e.getMessage());
    } catch (Exception e) {
      log.error(e, e);
    }
  }

  /**
   * Extract the PDF stream as text.
   * 
   * @return  The text of the PDF streams. Multiple streams are separated with a stream marker, multiple pages
   * with a page marker.
   * 
   * @throws IOException
   */
  private String extractStreamText()
      throws IOException {
    StringBuilder builder = new StringBuilder();

    if (document != null) {
      for (int i = 0; i < document.getNumberOfPages(); i++) {
        PDPage page = document.getPage(i);

        Iterator<PDStream> streams = page.getContentStreams();
        while (streams.hasNext()) {
          PDStream stream = streams.next();

          // Each content stream is decoded as Latin-1 text, one character per byte, so every byte
          // is written back unchanged on apply. Its input stream is closed after reading.
          try (InputStream streamInputStream = stream.createInputStream()) {
            builder.append(IOUtil.read(new InputStreamReader(streamInputStream, StandardCharsets.ISO_8859_1)));
          }

          // Markers go only between entries, never after the last one. For example, page 1 with
          // streams s1 and s2 plus page 2 with s3 gives s1, stream marker, s2, page marker, s3.
          if (streams.hasNext()) {
            // More than one stream in this page: mark it.
            builder.append(streamEndMarker);
          }
        }

        if (i < document.getNumberOfPages() - 1) {
          // Mark the page.
          builder.append(pageEndMarker);
        }
      }
    }

    return builder.toString();
  }

  /**
   * Replace the PDF page contents with the given content string. Only the first page is processed.
   * 
   * @param content  String to use for the page content.
   * 
   * @throws IOException
   */
  private void replacePageContents(String content)
      throws IOException {
    // split takes a regular expression, but the marker contains no special characters. Text
    // without a marker yields one element holding the whole text. Empty text yields one empty
    // element.
    String pages[] = content.split(PDFEditor.pageEndMarker);

    PDPage page = document.getPage(0);

    // This single new stream replaces all existing content streams of the first page. Their stream
    // markers become line breaks, so the streams are joined between tokens.
    PDStream stream = new PDStream(document, new ByteArrayInputStream(
        pages[0].replace(PDFEditor.streamEndMarker, "\n").getBytes(StandardCharsets.ISO_8859_1)));
    page.setContents(stream);

    renderPreview();
  }

  /**
   * Render the first page of the PDF.
   */
  private void renderPreview() {
    try {
      if (renderer != null) {
        // PDFBox renders the page at scale 1, which is 72 dpi.
        pageImage = renderer.renderImage(0);

      }
    } catch (IOException e) {
      JOptionPane.showMessageDialog(rootPane, "Cannot render PDF " + e.getMessage());
    }

    // Repainting shows the new image. With no renderer or a failed render, the previous image
    // stays.
    imagePanel.invalidate();
    imagePanel.repaint();
  }

  /**
   * Open the given file.
   * 
   * @param file  File to open.
   * 
   * @throws IOException
   */
  public void open(File file)
      throws IOException {
    // currentFile is static, so every editor instance shares it.
    currentFile = file;
    // The previously open document, if any, is closed once the new one is loaded.
    PDDocument previous = document;
    document = PDDocument.load(file);
    if (previous != null) {
      previous.close();
    }
    renderer = new PDFRenderer(document);

    // Extract text and Unicode map.
    inputArea.setText(extractStreamText());
    textArea.setText(PDFUtil.getTextFromPDF(document));
    fontMapArea.setText(PDFUtil.getEmbeddedFontsUnicodeMap(document, false));

    // And preview it.
    renderPreview();
  }

  /**
   * Main test method.
   * 
   * @param argv  Unused.
   * 
   * @throws Exception
   */
  public static void main(String argv[])
      throws Exception {
    PDFEditor editor = new PDFEditor();
    editor.setVisible(true);
  }

  /**
   * Listener that opens the dropped PDF file.
   */
  private class FileDropListener implements DropTargetListener {

    @Override
    public void dropActionChanged(DropTargetDragEvent arg0) {
      // Nothing to do.
    }

    @Override
    public void drop(DropTargetDropEvent event) {
      try {
        // Get the files that are dropped as java.util.List
        Transferable transferable = event.getTransferable();
        DataFlavor flavors[] = transferable.getTransferDataFlavors();
        // The first Java file list flavor wins, and only the first file in that list is opened.
        for (int i = 0; i < flavors.length; i++) {

          if (flavors[i].isFlavorJavaFileListType()) {
            // The drop has to be accepted before getTransferData can read the files.
            event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            Object data = transferable.getTransferData(flavors[i]);
            if (data instanceof List<?>) {
              List<?> fileList = (List<?>) data;

              if (!fileList.isEmpty()) {
                File file = (File) fileList.get(0);
                open(file);
                event.dropComplete(true);
                return;
              }
            }

            event.dropComplete(true);

            // Exit after finding the first file.
            return;
          }
        }

        // Drop target cannot accept data.
        event.rejectDrop();
      } catch (Exception e) {
        log.error(e, e);
        // Any failure while opening is logged, and the drop is rejected.
        event.rejectDrop();
      }
    }

    @Override
    public void dragOver(DropTargetDragEvent arg0) {
      // Nothing to do.
    }

    @Override
    public void dragExit(DropTargetEvent arg0) {
      // Nothing to do.
    }

    @Override
    public void dragEnter(DropTargetDragEvent arg0) {
      // Nothing to do.
    }
  }

}
