package com.valtevik.chemistry.stages;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;

import ro.dalvetec.util.IOUtil;

/**
 * Runs the Apache FOP processor on the FO input, producing the PDF (or the area tree) file.
 *
 */
public class Stage_6_FOP implements Stage {

  /**
   * Number of lines shown before and after the line named in a FOP error message.
   */
  private static final int LINES_AROUND = 4;
  /**
   * The PDF file to be generated.
   */
  private File pdf;
  /**
   * Font faces to be embedded in PDF.
   */
  private FontFaceProvider fontFaceProvider;
  /**
   * Installation dir provider.
   */
  private InstallationDirProvider installationDirProvider;
  /**
   * Enable the PDF/UA mode.
   */
  private boolean enablePDFUAMode;
  /**
   * Selected image resolution
   */
  private int imageResolutionDPI;
  /**
   * Fonts folder.
   */
  private File fontsDir;
  
  /**
   * True for dumping the area tree.
   */
  private boolean dumpAreaTree;

  /**
   * Constructor.
   * 
   * @param outFile
   *          The output location.
   */
  public Stage_6_FOP(File outFile, FontFaceProvider fontFaceProvider,
      InstallationDirProvider installationDirProvider, File fontsDir, boolean enablePDFUAMode, int imageResolutionDPI,
      boolean dumpAreaTree) {
    pdf = outFile;
    this.fontFaceProvider = fontFaceProvider;
    this.installationDirProvider = installationDirProvider;
    this.fontsDir = fontsDir;
    this.enablePDFUAMode = enablePDFUAMode;
    this.imageResolutionDPI = imageResolutionDPI;
    this.dumpAreaTree = dumpAreaTree;
  }

  private static final Logger logger = Logger.getLogger(Stage_6_FOP.class.getName());

  /**
   * Runs the FOP processor on the input, through an identity transformer.
   * The result is saved in the output file.
   * 
   * @return always <code>null</code>.
   */
  @Override
  public StreamSource process(StreamSource in) throws StageException {
    // Set up output stream.
    // Note: Using BufferedOutputStream for performance reasons (helpful with FileOutputStreams).
    OutputStream out = null;
    FOPConfigTemplate fopConfigTemplate = null;
    Reader resetableReader = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(pdf));

      // Construct the FopFactory from the generated configuration.
      fopConfigTemplate = new FOPConfigTemplate(
          installationDirProvider, fontFaceProvider, fontsDir, imageResolutionDPI, enablePDFUAMode);
      // Relative URIs in the FO and configuration are resolved against the current working
      // directory.
      FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI(), fopConfigTemplate.getConfiguration());
      // Installs the hyphenation class loader on the current thread before the FO is processed.
      initializeHyphenatorClassLoader();
      
      Fop fop;
      if (dumpAreaTree) {
        // With dumpAreaTree the output file receives FOP's area tree XML instead of a PDF.
        fop = fopFactory.newFop("application/X-fop-areatree", out);
      } else {
        fop = fopFactory.newFop("application/pdf", out);
      }

      // Setup JAXP using identity transformer
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer();
      // Resulting SAX events (the generated FO) must be piped through to FOP
      Result res = new SAXResult(fop.getDefaultHandler());

      // The input is buffered in memory so the same text can be read again after a FOP error to
      // show the lines around it. close() does nothing so that a close during the transform cannot
      // stop reset() below from working. Inputs without a reader get no error context.
      Reader reader = in.getReader();
      if (reader != null) {
        String content = IOUtil.readReader(reader);
        resetableReader = new StringReader(content) {
          @Override
          public void close() {
            //Do not close
          }  
        };
        in.setReader(resetableReader);
      }

      // Start XSLT transformation and FOP processing
      transformer.transform(in, res);
    } catch (Exception ex) {
      // The innermost cause is rethrown. A FOPException there gets the surrounding lines added to
      // its message, and any other failure gets a generic message.
      try {
        //Throw the actual exception that originated the FopException        
        throwCause(ex);
      } catch (FOPException fex) {
        try {
          if (resetableReader != null) {
            // StringReader's default mark is at position 0, so this rewinds to the start of the
            // content.
            resetableReader.reset();
          }
        } catch (IOException e) {
          logger.error(e, e);
        }
        String contentAroundError = "<n/a>";
        //Print the area around the error
        if (resetableReader != null) {
          contentAroundError = extractContentArroundError(fex, resetableReader, LINES_AROUND);
        }
        throw new StageException(fex.getMessage() + " \n Content around the error: \n" + contentAroundError, fex);
      } catch (Throwable t) {
        throw new StageException("FOP stage failed: " + t.getMessage(), t);
      }
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          logger.error("Cannot close the PDF output stream '" + pdf + "'. " + e.getMessage());
        }
      }
      // Downloaded font files are removed whether the run succeeded or failed.
      if (fopConfigTemplate != null) {
        try {
          fopConfigTemplate.clearDownloadedFontFiles();
        } catch (IOException e) {
          logger.error(e, e);
        }
      }
    }
    // This stage writes its result only to the output file, so no stream is passed on.
    return null;
  }

  /**
   * Load the FOP hyphenator patterns in case no patterns are already loaded.
   */
  private void initializeHyphenatorClassLoader() {
    // Resolves to <installation dir>/config/hyph.
    File hypenationFolder = new File(installationDirProvider.getInstallationDir() + File.separator + Constants.CONFIG_FOLDER + File.separator + Constants.HYPHENATION_FOLDER).getAbsoluteFile();
    if (hypenationFolder.exists()) {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      if (cl == null) {
        cl = getClass().getClassLoader();
      }
      // Skips wrapping when the thread already has a hyphenator loader, e.g. from an earlier run,
      // so loaders do not stack up.
      if (!(cl instanceof HyphenatorClassLoader)) {
        HyphenatorClassLoader ucl = new HyphenatorClassLoader(
            hypenationFolder, cl);
        Thread.currentThread().setContextClassLoader(ucl);
        if (logger.isDebugEnabled()) {
          logger.debug("Using hyphenation folder: " + hypenationFolder);
        }
      }    
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("No hyphenation folder: " + hypenationFolder);
      }
    }
  }

  /**
   * Extracts the numbered lines around the line reported in the FOP exception message.
   * 
   * @param fex The FOP exception.
   * @param reader The reader of the processed content.
   * @param linesAround The number of lines to show before and after the error line.
   * @return The lines around the error, or an empty string if the line cannot be determined.
   */
  static String extractContentArroundError(FOPException fex, Reader reader, int linesAround) {
    StringBuilder sb = new StringBuilder();
    
    try {
      String message = fex.getMessage();
      // Matches a message starting with "systemId:line:column:", e.g. "file:/a.fo:12:5: ..." gives
      // line 12. Messages without this prefix give an empty result.
      Pattern pattern = Pattern.compile("^(.*?)\\:(\\d+)\\:(\\d+)\\:");
      Matcher matcher = pattern.matcher(message);
      if (matcher.find()) {
        int line = Integer.parseInt(matcher.group(2));
        
        BufferedReader bReader = new BufferedReader(reader);
        try {
          int lc = 0;
          for (String rl = bReader.readLine(); rl != null; rl = bReader.readLine()) {
            lc ++;
            // For line 12 with linesAround 4, lines 8 to 16 are kept, each prefixed with its
            // number.
            if (Math.abs(lc - line) <= linesAround) {
              sb.append(lc).append(": ").append(rl).append("\n");
            }
            // Reading stops once past the window, so the rest of a large file is not scanned.
            if (lc > line + linesAround) {
              break;
            }
          }
        } finally {
          // This also closes the wrapped reader, which is a no-op for the buffered input.
          bReader.close();
        }
      }
    } catch (NumberFormatException ex) {
      logger.error("This should not happen: " + ex, ex);
    } catch (IOException ex) {
    } 
    return sb.toString();
  }

  /**
   * Walks to the deepest cause in the chain and throws it. The loop starts at ex, so there is
   * always one.
   */
  private void throwCause(Exception ex) throws Throwable {
    Throwable cause = ex;
    for (Throwable th = ex; th != null; th = th.getCause()) {
      cause = th;
    }
    if (cause != null) {
      throw cause;
    }
  }

}
