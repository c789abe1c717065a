package com.valtevik.chemistry.css;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.fop.FopConfigBuilder;
import com.valtevik.chemistry.stages.Constants;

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
import org.apache.fop.fo.ElementMapping;
import org.apache.fop.render.intermediate.ChemistryEvaluationStampRenderer;
import org.apache.log4j.Logger;
import org.apache.xmlgraphics.util.QName;

import ro.dalvetec.basic.io.IOUtil;

/**
 * Renders the FO stream with FOP into the output file and returns null, so nothing follows this
 * filter.
 */
public class FopPdfTransformer implements StreamFilter {
  /**
   * The number of context lines.
   */
  private static final int CONTEXT_LINES = 4;

  /**
   * The output PDF file.
   */
  private File outputFile;

  /**
   * Provides the declared fonts to the FOP configuration builder.
   */
  private FontInfoProvider fontInfoProvider;

  /**
   * Provides the installation directory, which holds the FOP configuration and the hyphenation
   * files.
   */
  private OutputFileProvider installDirProvider;

  /**
   * The conversion options.
   */
  private OxygenPDFChemistryOptions options;

  /**
   * If <code>true</code> the area tree is produced as PDF intermediate format
   * instead of the resulting PDF.
   */
  private boolean areaTreeOutput;

  /**
   * If <code>true</code> a stamp indicating the evaluation version will be
   * inserted in the rendering result. 
   */
  private boolean showStamp;
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger
      .getLogger(FopPdfTransformer.class.getName());

  /**
   * Constructor.
   * @param outputFile The output PDF file.
   * @param fontInfoProvider
   *          Provides the declared fonts to the FOP configuration builder.
   * @param installDirProvider Provides the installation directory.
   * @param options  Plug-in options
   * @param areaTreeOutput
   *          If <code>true</code> the area tree is produced as PDF
   *          intermediate format instead of the resulting PDF.
   * @param showStamp Show PDF stamp.
   */
  public FopPdfTransformer(
      File outputFile,
      FontInfoProvider fontInfoProvider,
      OutputFileProvider installDirProvider,
      OxygenPDFChemistryOptions options,
      boolean areaTreeOutput,
      boolean showStamp) {
    this.outputFile = outputFile;
    this.fontInfoProvider = fontInfoProvider;
    this.installDirProvider = installDirProvider;
    this.showStamp = showStamp;
    this.options = options;
    this.areaTreeOutput = areaTreeOutput;
  }

  @Override
  public StreamSource filter(StreamSource stream) throws FilterException {
    OutputStream outStream = null;
    FopConfigBuilder configBuilder = null;
    Reader reader = null;
    try {
      // The output file is created or truncated before any work starts, so a failed run still
      // leaves a file behind.
      outStream = new BufferedOutputStream(new FileOutputStream(outputFile));

      configBuilder = new FopConfigBuilder(
          installDirProvider::getFile, fontInfoProvider == null ? null : fontInfoProvider::getFontLoadInfos, options);
      // Relative resources are resolved against the current working directory.
      FopFactory fopFactory = FopFactory.newInstance(
          new File(".").toURI(), //$NON-NLS-1$
          configBuilder.getConfigurationStream());
      
      // This also sets the stamp flag on a shared renderer singleton, which affects every later
      // rendering in the process.
      registerElementMappings(fopFactory);

      installHyphenation();

      Fop fop = null;
      if(areaTreeOutput) {
        fop = fopFactory.newFop("application/X-fop-areatree", outStream); //$NON-NLS-1$
      } else {
        fop = fopFactory.newFop("application/pdf", //$NON-NLS-1$
            ChemistryEvaluationStampRenderer.getInstance().createUserAgent(fopFactory), outStream);
      }
      // Setup JAXP using identity transformer
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer(); // identity transformer

      // Resulting SAX events (the generated FO) must be piped through to FOP
      Result result = new SAXResult(fop.getDefaultHandler());

      // Keep the content in memory so the error context can be extracted
      Reader sourceReader = stream.getReader();

      // The whole FO is read into memory, and the stream is switched to this copy before the
      // transform. The error context can then be re-read after a failure.
      if (sourceReader != null) {
        String contentString = IOUtil.read(sourceReader).toString();
        reader = new StringReader(contentString) {
          // Closing is disabled so the transform's close does not block the later reset and
          // re-read.
          @Override
          public void close() {
            // Do nothing
          }
        }; // backup
        stream.setReader(reader);
      }
      // Start XSLT transformation and FOP processing
      transformer.transform(stream, result);

    } catch (Exception e) {
      // Only the innermost cause is inspected. The error context is added only when that cause is
      // an FOPException; any other cause gets the generic message.
      Throwable rootCause = null;
      try {
        Throwable cause = e;
        while(cause != null) {
          rootCause = cause;
          cause = cause.getCause();
        }
        if(rootCause != null) {
          throw rootCause;
        }
      } catch (FOPException fopException) {
        try {
          if (reader != null) {
            // Rewinds the in-memory copy to its start, since the transform has already consumed
            // it.
            reader.reset();
          }
        } catch (IOException e1) {
          logger.error(e1, e1);
        }
        String errorContext = "<n/a>";  //$NON-NLS-1
        if (reader != null) {
          errorContext = extractErrorContext(fopException, reader, CONTEXT_LINES);
        }
        throw new FilterException(fopException.getMessage()
            + " \n Content around the error: \n" + errorContext,
            fopException);
      } catch (Throwable t) {
        throw new FilterException(
                "FOP stage failed" //$NON-NLS-1$
                    + ": " + t.getMessage(), //$NON-NLS-1$
                t);
      }
    } finally {
      // The output stream is closed and downloaded fonts are deleted whether or not rendering
      // succeeded.
      if (outStream != null) {
        try {
          outStream.close();
        } catch (IOException e) {
          logger.error("Cannot close the PDF output stream '" + outputFile + "'. " + e.getMessage());   //$NON-NLS-1$
        }
      }
      if (configBuilder != null) {
        try {
          configBuilder.deleteDownloadedFonts();
        } catch (IOException e) {
          logger.error(e, e);
        }
      }
    }
    
    return null;
  }
  
  /**
   * Register element mappings on demand
   * 
   * @param fopFactory Fop factory
   */
  private void registerElementMappings(FopFactory fopFactory) {
    ElementMapping elm = new ElementMapping() {

      @Override
      public String getNamespaceURI() {
        return "http://www.valtevik.com/chemistry/extensions/fop"; //$NON-NLS-1$
      }

      @Override
      public boolean isAttributeProperty(QName attributeName) {
        // Only the 'inch' attribute in this namespace is treated as a property; everything else is
        // left to FOP.
        if("http://www.valtevik.com/chemistry/extensions/fop"   //$NON-NLS-1$
            .equals(attributeName.getNamespaceURI())
            && "inch".equals(attributeName.getLocalName())) { //$NON-NLS-1$
          return true;
        }
        return false;
      }

      @Override
      protected void initialize() {
        // Nothing to initialize
      }

    };
    fopFactory.getElementMappingRegistry().addElementMapping(
        elm);
    ChemistryEvaluationStampRenderer.getInstance().setShowStamp(showStamp);
  }

  /**
   * Install hyphenation if available.
   */
  private void installHyphenation() {
    // The folder is the install directory plus config/hyph. If it is absent, FOP runs without it.
    File hyphFolder = new File(installDirProvider.getFile()
        + File.separator
        + Constants.CONFIG_FOLDER
        + File.separator
        + Constants.HYPHENATION_FOLDER).getAbsoluteFile();
    if (hyphFolder.exists()) {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      if (cl == null) {
        cl = getClass().getClassLoader();
      }
      // The check avoids wrapping the loader again when the same thread runs repeatedly. The
      // thread's context class loader stays replaced after this call.
      if (!(cl instanceof HyphenationClassLoader)) {
        cl = new HyphenationClassLoader(hyphFolder, cl);
        Thread.currentThread().setContextClassLoader(cl);
        if (logger.isDebugEnabled()) {
          logger.debug("Using hyphenation folder: " + hyphFolder);
        }
      }
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("No hyphenation folder: " + hyphFolder);
      }
    }
  }

  /**
   * Extract the error context from an FOP exception or result error.
   * 
   * @param ex An FOP exception
   * @param source The source of the data that produced the error.
   * @param contextSize The number of lines that will confine the context of
   *  the error.
   * 
   * @return The error context.
   */
  static String extractErrorContext(FOPException ex, Reader source, int contextSize) {
    StringBuilder context = new StringBuilder();
    try {
      String exMessage = ex.getMessage();
      // The message must begin with "location:line:column:", e.g. "file:12:5: ..."; group 2 is the
      // line. Without a match the context is empty.
      Pattern p = Pattern.compile("^(.*?)\\:(\\d+)\\:(\\d+)\\:"); //$NON-NLS-1$
      Matcher m = p.matcher(exMessage);
      if(m.find()) {
        int errorLine = Integer.parseInt(m.group(2));
        BufferedReader sourceHandle = new BufferedReader(source);
        try {
          int line = 0;
          String lineText = sourceHandle.readLine();
          while(lineText != null) {
            line++;
            // With error line 12 and contextSize 4, lines 8 to 16 are output as "8: text". Reading
            // stops at line 17.
            if(Math.abs(line - errorLine) <= contextSize) {
              context.append(line).append(": ").append(lineText).append("\n");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            if(line > errorLine + contextSize) {
              break;
            }
            lineText = sourceHandle.readLine();
          }
        } finally {
          // Closing reaches the underlying reader, which for the in-memory copy does nothing.
          sourceHandle.close();
        }
      }
    } catch (NumberFormatException e) {
      // Raised only when the line digits overflow an int.
      logger.error("This should not happen: " + e, e);//$NON-NLS-1$
    } catch (IOException e) {
    }
    return context.toString();
  }

}
