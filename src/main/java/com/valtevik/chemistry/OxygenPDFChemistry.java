package com.valtevik.chemistry;

import com.valtevik.cli.CommandLineOptionsException;
import com.valtevik.chemistry.license.LicenseChecker;
import com.valtevik.chemistry.license.LicenseException;
import com.valtevik.chemistry.css.AttrValueCache;
import com.valtevik.chemistry.css.CssDecorator;
import com.valtevik.chemistry.css.DumpStage;
import com.valtevik.chemistry.css.EmptyPageSequenceFilter;
import com.valtevik.chemistry.css.EntityExpander;
import com.valtevik.chemistry.css.FilterException;
import com.valtevik.chemistry.css.FontInfoProvider;
import com.valtevik.chemistry.css.FopPdfTransformer;
import com.valtevik.chemistry.css.HtmlNormalizer;
import com.valtevik.chemistry.css.OutputFileProvider;
import com.valtevik.chemistry.css.PageSlicer;
import com.valtevik.chemistry.css.PagesFragmentBuilder;
import com.valtevik.chemistry.css.XmlToFoStage;
import com.valtevik.chemistry.pdfreview.PdfReviewAnnotator;
import com.valtevik.chemistry.logging.PasswordFilter;
import com.valtevik.chemistry.util.PDFUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.fop.layoutmgr.ChemistryExtensions;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.css.sac.InputSource;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.ecss.css.csstopdf.facade.CatalogResolverFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.EncodingDetectorFacade;
import ro.dalvetec.net.protocol.Installer;
import ro.dalvetec.security.AbstractInteractiveChecker;
import ro.dalvetec.security.Sandbox;
import ro.dalvetec.security.UntrustedFileException;
import ro.dalvetec.security.UntrustedHostException;
import ro.dalvetec.security.UntrustedThreadException;
import ro.dalvetec.security.manager.SandboxSecurityManagerInstaller;
import ro.dalvetec.ui.hidpi.RetinaDetector;

/**
 * Main class of the PDF converter.
 */
public class OxygenPDFChemistry {
  
  private static final int MODE_DEFAULT    = 0;
  
  private static final int MODE_ALTERNATE  = 1;

  private static final Logger LOG = Logger.getLogger(OxygenPDFChemistry.class.getName());
  
  static {
    // Runs when the class loads, before main, so everything later in this JVM reads "chemistry"
    // for this property.
    System.setProperty("com.valtevik.bundle.descriptor", "chemistry");
  }
  
  /**
   * Message when deleting an existing PDF, FO or styled content file fails.
   */
  private static final String CANNOT_DELETE_MESSAGE = "Cannot delete file: ";

  /**
   * Provides the font load infos collected while styling. Assigned only by normalizeInput; for
   * .fo and .style.xml inputs processInternal leaves it null.
   */
  private FontInfoProvider fontInfoProvider;

  /** 
   * Styled content decorator, kept for its review notes, used later to annotate the PDF.
   */  
  private CssDecorator cssDecorator;
  
  /**
   * The content of the last FO produced.
   */
  private String lastFoContent;

  /**
   * Constructor.
   *
   */
  public OxygenPDFChemistry() {
  }

  /**
   * Main program.
   * 
   * @param args Start arguments.
   */
  public static void main(String[] args) {
    OxygenPDFChemistry chemistry = new OxygenPDFChemistry();
    try {
      OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();

      if(options.parse(args)) {

        chemistry.run(options);
        
        LOG.info("Finished formatting: '" + options.getOut() + "'");
        
      } else {
        // parse returned false: exit with status 1 without printing anything here.
        System.exit(1);
      }
    } catch (CommandLineOptionsException e) {
      // The exception message may be null; it is printed only when present, and the exit status is
      // 1 either way.
      if (e.getMessage() != null) {
        System.err.println(e.getMessage());
      }
      System.exit(1);
    } catch (Exception e) {
      
      LOG.fatal("Error: " + e.getClass().getName() + " \"" + e.getMessage() + "\"", e);
      
      System.exit(1);
    }
    
    // The explicit exit ends the JVM even if non-daemon threads are still running after the
    // conversion.
    System.exit(0);
  }

  private void run(OxygenPDFChemistryOptions options) throws IOException, FilterException, LicenseException {
    // A plain command-line run: no intermediate dumps, and the output is kept.
    process(options, false, false);
  }

  private void configureProxy(OxygenPDFChemistryOptions options) {
    if (options.getProxyHost() != null) {
      // One option sets the proxy for both http and https; when it is absent, proxy properties
      // already set in the JVM stay untouched.
      System.setProperty("http.proxyHost", options.getProxyHost());
      System.setProperty("https.proxyHost", options.getProxyHost());
    }
    if (options.getProxyPort() != null) {
      System.setProperty("http.proxyPort", options.getProxyPort());
      System.setProperty("https.proxyPort", options.getProxyPort());
    }
  }

  /**
   * Installs the custom stream handlers used by Oxygen PDF Chemistry or
   * sets the security manager if needed.
   * 
   * @param options All options. 
   */
  private static void configureSecurity(OxygenPDFChemistryOptions options) {
    if (options.isNoNetwork()) {
      LOG.info("Installing the security manager.");
      SandboxSecurityManagerInstaller.installSecurityManager();
      // Deny any network connection.
      AbstractInteractiveChecker.setInstance(new NetworkBlockingChecker());
      // This static flag persists across instances.
      networkBlockingCheckerInstalled = true;
    } else {
      // The permissive checker replaces the blocking one only if an earlier call in this JVM
      // installed it; the security manager installed then stays in place.
      if (networkBlockingCheckerInstalled) {
        AbstractInteractiveChecker.setInstance(new PermissiveChecker());
        networkBlockingCheckerInstalled = false;
      }
      Installer.installProtocols();
    }
  }

  /**
   * Runs the conversion inside the sandbox, asking for connection confirmation.
   * 
   * @param options All options.
   * @param dumpIntermediate <code>true</code> if we perform dumping and debugging tasks.
   * @param deleteOutput <code>true</code> if the output should be deleted after processing.
   * @return The last FO content, if it was produced.
   */
  public String process(
      final OxygenPDFChemistryOptions options,
      final boolean dumpIntermediate,
      final boolean deleteOutput) throws IOException, FilterException, LicenseException {
    try {
      return Sandbox.runWithConnectConfirmation("First message.", new PrivilegedExceptionAction<String>() {
        @Override
        public String run() throws Exception {
          return processInternal(options, dumpIntermediate, deleteOutput);
        }
      });
    } catch (IOException | FilterException | LicenseException | AccessControlException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new FilterException("Unexpected", ex);
    }
  }
  
  /**
   * Converts an XML or HTML file into PDF.
   * 
   * @param options All options.
   * @param dumpIntermediate <code>true</code> if we perform dumping and debugging tasks.
   * @param deleteOutput <code>true</code> if the output should be deleted when dumping intermediate
   * results and the PDF is not shown.
   * @return The last FO content, if it was produced.
   * @throws FilterException If the styled content could not be produced.
   */
  public String processInternal(OxygenPDFChemistryOptions options, boolean dumpIntermediate, boolean deleteOutput) throws IOException, FilterException, LicenseException {
    // Logging is set up first so that the startup message and license check are logged, and the
    // license is checked before any input is read or output written.
    initializeLogging(options);
    LOG.info(options.getStartupMessage());
    boolean unlicensed = checkLicense(options);
    
    RetinaDetector.setInstance(new RetinaDetector() {});
    
    configureProxy(options);
    // Security is configured before the catalogs and before any input is opened, so a -no-network
    // run applies to every later fetch.
    configureSecurity(options);
    configureCatalogs(options);
    configureSystemProperties(options);
    
    // This is a global static setting, written on every call so that a previous run's value never
    // carries over.
    ChemistryExtensions.setAggressiveHyphenation(!options.isNoAggressiveHyphenation());

    // Collects every reader opened during the conversion; the finally block closes them all and
    // only logs close failures.
    List<Reader> readers = new ArrayList<>();
    // Nothing of an earlier document converted by this instance is carried over: its review
    // notes, its fonts and its FO.
    cssDecorator = null;
    fontInfoProvider = null;
    lastFoContent = null;
    
    try {
      OutputFileProvider installDirSupplier = new OutputFileProvider() {
        @Override
        public File getFile() {
          return options.getInstallDir();
        }};
      
      File out = options.getOut();
      StreamSource source = new StreamSource();
      Reader foFileReader;
      URL in = options.getIn();
      
      // The input is chosen by the suffix of URL.getFile(), which includes any query string, so
      // "doc.fo?x=1" takes the full pipeline rather than the FO branch.
      if(in.getFile().endsWith(".fo")) {
        // FO input is read fully into memory and skips styling; lastFoContent is not set on this
        // branch, so null is returned.
        foFileReader = new StringReader(
            IOUtil.read(
                EncodingDetectorFacade.createReader(in)).toString());
        readers.add(foFileReader);
      } else {
        if(in.getFile().endsWith(".style.xml")) {
          // Already styled content, as dumped by a previous run.
          source.setSystemId(in.toString());
          Reader styledContentReader = EncodingDetectorFacade.createReader(in); 
          source.setReader(styledContentReader);
          readers.add(styledContentReader);
        } else {
          source = normalizeInput(options, in, readers, dumpIntermediate, out);
        }
        
        foFileReader = transformToFo(options, source, dumpIntermediate, out);
      }
      
      // Set the reader to the FO content.
      source.setReader(foFileReader);
      
      // Make sure we will be able to write the output file.
      if (options.isKillAcrobatReaderBeforeOpen()) {
        // Only with this option is the existing output removed up front; see deleteOutputFile for
        // the retries.
        deleteOutputFile(out);
      }
      
      // Production stage. Transform to PDF.
      renderPdf(options, dumpIntermediate, out, installDirSupplier, source, unlicensed);
      
      if(options.isShowingPDF()) {
        PDFUtil.openPDFInSystemApp(out);
      } else if(dumpIntermediate && deleteOutput) {
        // Delete the result file.
        if(out.exists()
            && !out.delete()) {
          throw new IOException(CANNOT_DELETE_MESSAGE + out.getAbsolutePath());
        }
      }
    } finally {
      // Close all the readers.
      for (Reader reader : readers) {
        try {
          reader.close();
        } catch (IOException e) {
          LOG.error(e, e);
        }
      }
    }
    
    return lastFoContent;
  }

  /**
   * Check the license.
   * @param options Options.
   * @return <code>true</code> if unlicensed.
   * @throws LicenseException If the license check fails.
   */
  private boolean checkLicense(OxygenPDFChemistryOptions options) throws LicenseException {
    LicenseChecker licenseChecker = new LicenseChecker(options.getLicenseDir(), options.getInstallDir());
    licenseChecker.checkLicense();
    return licenseChecker.isUnlicensed();
  }

  private void deleteOutputFile(File out) throws IOException {
    boolean deleted = false;
    // At most three attempts with no wait between them. Each locked-file failure kills Acrobat
    // Reader before the next try; a missing file just returns false three times. If the file is
    // still there afterwards, no error is raised here.
    for (int i = 0; i < 3; i++) {
      try {
        deleted = Files.deleteIfExists(out.toPath());
      } catch (IOException e) {
        LOG.info("Kill Acrobat Reader because the output file is locked.");
        PDFUtil.killAcrobatReader();
      }
      if (deleted) {
        break;
      }
    }
  }

  /**
   * Produces PDF from an FO document, loading the fonts collected while styling.
   * 
   * @param options Options.
   * @param dumpIntermediate <code>true</code> if we perform dumping and debugging tasks.
   * @param out The output file. 
   * @param installDirSupplier Gives the installation directory.
   * @param foStreamSource The StreamSource containing the FO content.
   * @param unlicensed <code>true</code> if we need the stamp.
   * @throws FilterException Transformer issue.
   * @throws IOException If the FO content cannot be read again.
   */
  private void renderPdf(
      OxygenPDFChemistryOptions options, 
      boolean dumpIntermediate,
      File out, 
      OutputFileProvider installDirSupplier,
      StreamSource foStreamSource,
      boolean unlicensed) throws FilterException, IOException {

    // Both passes below share a single reader. The first pass consumes it, so reset() is needed
    // before the second.
    StreamSource foStreamSourceToRender = new StreamSource(foStreamSource.getReader());
    foStreamSourceToRender.setSystemId(foStreamSource.getSystemId());
    // Area-tree dumping requires dumpIntermediate, and in that case the FO reader is a
    // StringReader, whose reset() rewinds to the start. For out "book.pdf" the file is
    // "book.in.at.xml".
    if (dumpIntermediate && options.isDumpingAreaTree()) {
      File areaTreeLocation = 
          new File(out.getParent(), stripExtension(out.getName()) + ".in.at.xml");
      FopPdfTransformer fopPdfTransformer = new 
          FopPdfTransformer(
              areaTreeLocation, 
              fontInfoProvider, 
              installDirSupplier, 
              options,
              options.isDumpingAreaTree(),
              unlicensed);
      fopPdfTransformer.filter(foStreamSourceToRender);
      foStreamSourceToRender.getReader().reset();
    }
    FopPdfTransformer fopPdfTransformer2 = new 
        FopPdfTransformer(
            out, 
            fontInfoProvider, 
            installDirSupplier, 
            options,
            false,
            unlicensed);
    fopPdfTransformer2.filter(foStreamSourceToRender);
    
    // Annotate the PDF using the styled content decorator.
    if(cssDecorator != null) {
      PdfReviewAnnotator annotator = new PdfReviewAnnotator(out, cssDecorator);
      annotator.applyAnnotations();
    }
  }

  /**
   * Transform input to FO.
   * 
   * @param options All options.
   * @param source Input stream source.
   * @param dumpIntermediate <code>true</code> if we perform dumping and debugging tasks.
   * @param out Output file.
   * @return The FO content.
   * @throws FilterException Transformer issue.
   * @throws IOException If the FO content cannot be read or written.
   */
  private Reader transformToFo(
      OxygenPDFChemistryOptions options,
      StreamSource source, 
      boolean dumpIntermediate,
      File out) throws FilterException, IOException {
    
    if(LOG.isDebugEnabled()) {
      LOG.debug("Transforming to FO.");
    }
    Reader foFileReader;
    XmlToFoStage xmlToFoStage = new XmlToFoStage(options);
    StreamSource foSource = xmlToFoStage.filter(source);
    foFileReader = foSource.getReader();
    
    if (dumpIntermediate
        || options.isDumpingFO()) {
      // We have to memorize it, at the moment of the write.
      lastFoContent = IOUtil.read(foFileReader).toString();

      // For out "book.pdf" this is "book.fo" in the same directory.
      File f = new File(out.getParent(), stripExtension(out.getName()) + ".fo");
      if (options.isDumpingFO()) {
        LOG.info("Dumping FO content to: " + f);
        DumpStage dumpStage = new DumpStage(f, false);
        dumpStage.filter(new StreamSource(new StringReader(lastFoContent)));
      } else if(dumpIntermediate) {
        // Delete the intermediate file. 
        if(f.exists()
            && !f.delete()) {
          throw new IOException(CANNOT_DELETE_MESSAGE + f.getAbsolutePath());
        }
      }
      foFileReader = new StringReader(lastFoContent);
      if (options.isPredictive()) {
        // Only the returned copy gets readable ids; the reader used for rendering was already
        // created from the original content.
        lastFoContent = replaceTemporaryIds(lastFoContent);
      }
    }
    return foFileReader;
  }

  /**
   * Normalize input to produce styled content.
   * 
   * @param options All options.
   * @param in Input URL.
   * @param readers Readers we're using, to be closed at the end. 
   * @param dumpIntermediate <code>true</code> if we perform dumping and debugging tasks.
   * @param out Output file.
   * @return The normalized input as a StreamSource.
   * @throws FilterException Transformer issue.
   * @throws IOException If the input or the stylesheets cannot be read.
   */
  private StreamSource normalizeInput(
      OxygenPDFChemistryOptions options,
      URL in, 
      List<Reader> readers, 
      boolean dumpIntermediate, 
      File out)
      throws FilterException, IOException {
    StreamSource source2;
    Reader inputReader;
    // Create input stream source.
    StreamSource source = new StreamSource();
    // The system id lets relative references in the input resolve against the input URL.
    source.setSystemId(in.toString());
    inputReader = EncodingDetectorFacade.createReader(in);
    source.setReader(inputReader);
    readers.add(inputReader);
    
    // Normalize input.
    if(LOG.isDebugEnabled()) {
      LOG.debug("Normalizing input.");
    }
    HtmlNormalizer htmlNormalizer = new HtmlNormalizer(options);
    source2 = htmlNormalizer.filter(source);
    boolean htmlDetected = htmlNormalizer.isHtmlDetected();
    String[] cssHrefs = htmlNormalizer.getCssHrefs();

    if(LOG.isDebugEnabled()) {
      LOG.debug("Expading entities and XInclude.");
    }
    // Expand entities and XIncludes
    EntityExpander entityExpander = new EntityExpander(options);
    StreamSource source3 = entityExpander.filter(source2);
    
    if(LOG.isDebugEnabled()) {
      LOG.debug("Setting styling attributes.");
    }
    // Place styling attributes.
    InputSource[] stylesheets = collectStylesheets(source3.getSystemId(), cssHrefs, options, readers, htmlDetected);

    AttrValueCache attrValueCache = new AttrValueCache();
    CssDecorator cssDecorator = new CssDecorator(stylesheets, attrValueCache, htmlDetected, options);
    StreamSource source4 = cssDecorator.filter(source3);
    
    // The font load infos are captured once; the provider always hands out this same list object.
    final List fontLoadInfos = cssDecorator.getFontLoadInfos();
    fontInfoProvider = new FontInfoProvider() {
      @Override
      public List getFontLoadInfos() {
        return fontLoadInfos;
      }};
    // Kept for renderPdf, which annotates the PDF with it after rendering.
    this.cssDecorator = cssDecorator;

    if(LOG.isDebugEnabled()) {
      LOG.debug("Fitlering empty page sequences.");
    }
    EmptyPageSequenceFilter emptyPageSequenceFilter = new EmptyPageSequenceFilter(options);
    source2 = emptyPageSequenceFilter.filter(source4);
    PageSlicer pageSlicer = new PageSlicer();
    source2 = pageSlicer.filter(source2);

    if(LOG.isDebugEnabled()) {
      LOG.debug("Adding page definitions.");
    }
    // Add the page definitions.
    PagesFragmentBuilder pagesFragmentBuilder = new PagesFragmentBuilder(cssDecorator, cssDecorator.getStyleSheetFacade(), attrValueCache, options);
    StreamSource styledContentSource = pagesFragmentBuilder.filter(source2);

    //
    // Production Stages Completed
    // Start Debugging Stage
    //
    if (dumpIntermediate 
        || options.isDumpStyledContent()) {
      // For out "book.pdf" this is "book.style.xml", the suffix processInternal accepts as
      // already-styled input, so a dump can be fed back in.
      File f = new File(out.getParent(), stripExtension(out.getName()) + ".style.xml");
      if (options.isDumpStyledContent()) {
        LOG.info("Dumping styled content to: " + f);
        DumpStage dumpStage = new DumpStage(f, true);
        styledContentSource = dumpStage.filter(styledContentSource);
      }
      else if(dumpIntermediate) {
        // Delete the intermediate file. 
        if(f.exists()
            && !f.delete()) {
          throw new IOException(CANNOT_DELETE_MESSAGE + f.getAbsolutePath());
        }
      }
    }
    return styledContentSource;
  }

  /**
   * Configure certain system properties.
   * 
   * @param options All options.
   */
  private void configureSystemProperties(OxygenPDFChemistryOptions options) {
    if (options.isEnableLatinLigatures()) {
      // The property is cleared when the option is off, so a previous run in the same JVM does not
      // leave it enabled.
      System.setProperty("chemistry.enable.latin.ligatures", Boolean.toString(Boolean.TRUE));
    } else {
      System.clearProperty("chemistry.enable.latin.ligatures");
    }
    // Makes Saxon the JAXP TransformerFactory for the whole JVM, not only for this conversion.
    System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
  }

  /**
   * Configure the XML catalogs.
   * 
   * @throws IOException If the installation directory cannot be resolved.
   */
  private void configureCatalogs(OxygenPDFChemistryOptions options) throws IOException {
    // The install directory is made canonical before the built-in catalog path is turned into a
    // file URI.
    String systemPressCatalogPath = 
        new File(
            options.getInstallDir()
              .getCanonicalFile(), "config/catalogs/catalog.xml")
            .toURI()
            .toString();
    URL[] catalogs = options.getCatalogs();
    String[] urls;
    if (catalogs != null) {
      // User catalogs come first and the built-in one is always last; with two user catalogs the
      // array has length 3 and the built-in one sits at index 2.
      urls = new String[catalogs.length + 1];
      int i = 0;
      for (URL catalogPath : catalogs) {
        urls[i++] = catalogPath.toString();
      }
      urls[urls.length - 1] = systemPressCatalogPath;
    } else {
      urls = new String[] {systemPressCatalogPath};
    }

    // Logged only when user catalogs were given; an empty catalog array still gives length 1 and
    // logs nothing.
    if(urls.length > 1) {
      LOG.info("Using catalogs: " + Arrays.toString(urls));
    }
    // Without an explicit preference, "public" is used.
    CatalogResolverFacade.setCatalogs(urls, options.getCatalogPrefer() == null ? "public" : options.getCatalogPrefer());
  }

  @SuppressWarnings("rawtypes")
  private void initializeLogging(OxygenPDFChemistryOptions options) {
    // If there are appenders installed, don't do anything.
    Enumeration appenders = Logger.getRootLogger().getAllAppenders();
    // Logging is configured only when the root logger has no appenders, so an embedding
    // application's configuration is left as it is, and password filtering is added only in that
    // case.
    if(appenders == null || !appenders.hasMoreElements()) {
      File log4j = options.getLog4jFile();
      if (log4j != null
          && log4j.exists()) {
        try {
          PropertyConfigurator.configure(log4j.toURI().toURL());
        } catch (MalformedURLException e) {
          System.err.println("Cannot initialize the logging system using the file '" + log4j + "': " + e.getMessage());
        }
      } else {
        Properties log4jProperties = new Properties();
        try {
          PropertyConfigurator.configure(log4jProperties);
          // Default configuration: everything at info level and above goes to the console as
          // "LEVEL category - message".
          log4jProperties.load(new StringReader(""
              + "log4j.rootCategory=info, R\n"
              + "log4j.appender.R=org.apache.log4j.ConsoleAppender\n"
              + "log4j.appender.R.layout=org.apache.log4j.PatternLayout\n"
              + "log4j.appender.R.layout.ConversionPattern=%p %c - %m%n"));
          PropertyConfigurator.configure(log4jProperties);
        } catch (IOException e) {
          // This shouldn't happen.
        }
      }
      initializeLoggingFiltering(options);
    }
  }
  
  /**
   * Adds a filter to all the appenders of the root logger.
   * 
   * @param options All options.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void initializeLoggingFiltering(OxygenPDFChemistryOptions options) {
    // Messages about the font directory are suppressed exactly when no fonts directory is given.
    boolean filterFontMessages = options.getFontsDir() == null;
    Enumeration<Appender> appenders = Logger.getRootLogger().getAllAppenders();
    while (appenders.hasMoreElements()) {
      Appender appender = appenders.nextElement();
      // Each call adds one more filter to every root appender; initializeLogging calls this only
      // right after configuring the appenders itself.
      appender.addFilter(new PasswordFilter(filterFontMessages, appender));
    }
  }

  /**
   * Whether the checker that blocks network connections is installed.
   */
  private static boolean networkBlockingCheckerInstalled = false;

  /**
   * Collect the list of stylesheets that will be applied.
   * 
   * @param inputSourceSystemId The system ID used for the stylesheets given as data URIs.
   * @param cssHrefs    The content of the <code>href</code> attribute of the "xml-stylesheet"
   *                    processor instruction.
   * @param options     All stages options.
   * @param readers     Collect all created readers here for correct closing.
   * @param isHTMLMode  <code>true</code> if the input was detected as HTML.
   * @return the list of stylesheets that will be applied.
   * @throws IOException If a stylesheet given in the options cannot be read.
   */
  private InputSource[] collectStylesheets(
      String inputSourceSystemId, 
      String[] cssHrefs, 
      OxygenPDFChemistryOptions options, 
      List<Reader> readers,
      boolean isHTMLMode) throws IOException {
    List<InputSource> stylesheetsList = new ArrayList<InputSource>();
    
    // List order is built-in XHTML sheet, then sheets referenced by the document, then sheets from
    // the command line.
    if(isHTMLMode) {
      // Stylesheet for HTML->XHTML.
      addStylesheet(readers, stylesheetsList, getClass().getResource("/css/xhtml/xhtml.css")); 
    }

    if (cssHrefs != null) {
      // Add stylesheets discovered in the document.
      String base64url = "data:text/css;base64,";
      for (String href : cssHrefs) {
        // A failure for one document stylesheet, including a malformed URL, is logged and skipped;
        // failures for command-line stylesheets propagate.
        try {
          if(href.startsWith(base64url)) {
            // Only this exact prefix is treated as inline CSS; other data URI forms go through new
            // URL below.
            byte[] decodedBytes = Base64.decodeBase64(href.substring(base64url.length()));
            // Decode the data as UTF-8.
            InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(decodedBytes), "UTF-8");
            InputSource source = new InputSource(inputStreamReader);
            source.setURI(inputSourceSystemId);
            stylesheetsList.add(source);
            readers.add(inputStreamReader);
          } else {
            addStylesheet(readers, stylesheetsList, new URL(href));
          }
        } catch (IOException e) {
          LOG.warn(e.getMessage());  
        }
      }
    }

    if (options.getCss() != null) {
      // Add stylesheets provided via command line.
      for (URL u : options.getCss()) {
        addStylesheet(readers, stylesheetsList, u);
      }
    }

    return stylesheetsList.toArray(new InputSource[0]);
  }
  
  /**
   * Add input source stylesheet.
   * 
   * @param readers Collects the created reader.
   * @param stylesheetsList Collects the created stylesheet source.
   * @param url The stylesheet URL.
   * @throws IOException If the stylesheet cannot be opened.
   */
  private void addStylesheet(List<Reader> readers, List<InputSource> stylesheetsList, URL url) throws IOException {
    Reader encodingDetectionReader = EncodingDetectorFacade.createReader(url);
    InputSource stylesheetSource = new InputSource(encodingDetectionReader);
    stylesheetSource.setURI(url.toString());
    // Stylesheet.
    stylesheetsList.add(stylesheetSource);
    readers.add(encodingDetectionReader);
  }
  
  /**
   * Removes the extension from a file name (its last .).
   * 
   * @param outName A file name.
   * @return The file name, without extension.
   */
  private String stripExtension(String outName) {
    String rez = outName;
    // Only the last dot counts: "a.b.pdf" gives "a.b", a name with no dot is returned unchanged,
    // and ".pdf" gives an empty string.
    int pos = outName.lastIndexOf('.');
    if(pos != -1) {
      rez = outName.substring(0, pos);
    }
    return rez;
  }

  /**
   * Used in the predictive print, so that differences between text elements are
   * easier to spot.
   * 
   * @param foContent The content where the IDS should be replaced.
   * @return The FO with temporary IDs replaced with something more nicer to read.
   */
  String replaceTemporaryIds(String foContent) {
    // Matches a quoted value of "d" followed by at least three lowercase hex digits, e.g. "d0af".
    Pattern p = Pattern.compile("\"d([a-f0-9][a-f0-9][a-f0-9]+)\"");
    Matcher m = p.matcher(foContent);
    
    Map<String, String> patternMap = new HashMap<String, String>();
    int nr = 0;
    while (m.find()) {
      if(!patternMap.containsKey(m.group())) {
        // Numbers follow first appearance: if "d1a2" comes first it becomes "generated-id-1", and
        // every later occurrence gets the same number.
        nr ++;
        patternMap.put(m.group(), "\"generated-id-" + nr + "\"");
      }
    }
    
    // The map's iteration order does not matter: keys include their quotes, so none is contained
    // in another, and the replacements cannot match the pattern again.
    for (Map.Entry<String, String> entry : patternMap.entrySet()) {
      foContent = foContent.replace(entry.getKey(), entry.getValue());
    }
    
    return foContent;
  }
  
  /**
   * Interactive checker that blocks attempts to open network connections.
   */
  private static final class NetworkBlockingChecker extends AbstractInteractiveChecker {
    /**
     * Every host is refused with an unchecked AccessControlException whose message names the
     * -no-network option; thread and file checks allow everything.
     */
    public void verifyHost(String host, String url) throws UntrustedHostException {
      throw new AccessControlException(
          "Cannot connect to " + host + " because access to network connections is denied by the "
              + "-no-network" + " option.");
    }
    public void verifyThread(String message, String details) throws UntrustedThreadException {}
    public void verifyFile(String path, String action) throws UntrustedFileException {}
  }
  
  /**
   * Interactive checker that allows all types of actions.
   */
  private static final class PermissiveChecker extends AbstractInteractiveChecker {
    /**
     * Allows every host, thread and file action; installed when a later call runs without
     * -no-network.
     */
    public void verifyHost(String host, String url) throws UntrustedHostException {}
    public void verifyThread(String message, String details) throws UntrustedThreadException {}
    public void verifyFile(String path, String action) throws UntrustedFileException {}
  }
}
