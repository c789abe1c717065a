package com.valtevik.chemistry;

import java.io.File;
import java.net.URL;

import com.valtevik.chemistry.license.LicenseChecker;
import com.valtevik.cli.CommandLineOptions;
import com.valtevik.cli.CommandLineOptionsException;
import com.valtevik.productinfo.ProductInfoDefaults;

/**
 * The command line options of the converter. Each option is named after its getter, without
 * get/is, hyphenated and in lower case (<code>isNoNetwork</code> is <code>-no-network</code>);
 * the showing, dumping and generating flags take the plain verb (<code>-show-pdf</code>,
 * <code>-dump-fo</code>, <code>-generate-named-destinations</code>).
 */
public class OxygenPDFChemistryOptions extends CommandLineOptions {

  /**
   * Handles the values of one option.
   */
  private interface ValuesHandler {
    /**
     * @param values The values, <code>null</code> for an option without values.
     * @throws CommandLineOptionsException If a value is wrong.
     */
    void handle(String[] values) throws CommandLineOptionsException;
  }

  /** The input document. */
  private URL in;
  /** The output PDF. */
  private File out;
  /** The style sheets given on the command line. */
  private URL[] css;
  /** The user catalogs. */
  private URL[] catalogs;
  /** The catalog preference, "public" or "system". */
  private String catalogPrefer;
  /** The installation directory. */
  private File installDir = new File(".");
  /** The directory of the license key file, the installation directory when not set. */
  private File licenseDir;
  /** The fonts directory. */
  private File fontsDir;
  /** The hyphenation directory. */
  private File hyphDir;
  /** The log4j configuration file. */
  private File log4jFile;
  /** The proxy host. */
  private String proxyHost;
  /** The proxy port. */
  private String proxyPort;
  /** The PDF version. */
  private String pdfVersion;
  /** The image resolution, in dots per inch. */
  private int imageResolutionDPI = 96;
  /** The user password of the PDF. */
  private String pdfSecurityUserPassword;
  /** The owner password of the PDF. */
  private String pdfSecurityOwnerPassword;
  /** Whether the PDF metadata is encrypted; it is by default. */
  private boolean pdfSecurityEncryptMetadata = true;
  /** The flags. */
  private boolean noNetwork, noAggressiveHyphenation, enableLatinLigatures, killAcrobatReaderBeforeOpen,
      showingPDF, dumpingAreaTree, dumpingFO, dumpStyledContent, predictive, noW3CPageSplitPolicy,
      showingChangesAndCommentsAsPDFStickyNotes, mirroringRTL, pdfUA, generatingNamedDestinations,
      pdfSecurityEnabled, pdfSecurityNoaccesscontent, pdfSecurityNoannotations, pdfSecurityNoassembledoc,
      pdfSecurityNocopy, pdfSecurityNoedit, pdfSecurityNofillinforms, pdfSecurityNoprint, pdfSecurityNoprinthq;

  /**
   * Constructor. Defines the options.
   */
  public OxygenPDFChemistryOptions() {
    add("-in", "<file or URL> The XML or HTML document to convert, or an .fo or .style.xml file.", OptionSpan.ONE_TOKEN, true, values -> in = parseURL(values[0]));
    add("-out", "<file> The PDF file to write.", OptionSpan.ONE_TOKEN, true, values -> out = new File(values[0]));
    add("-css", "<file or URL>... Style sheets applied after those the document names.", OptionSpan.ALL_TOKENS_UNTIL_NEXT_OPTION, false, values -> css = parseURLs(values));
    add("-catalogs", "<file or URL>... XML catalogs, searched before the built-in one.", OptionSpan.ALL_TOKENS_UNTIL_NEXT_OPTION, false, values -> catalogs = parseURLs(values));
    add("-catalog-prefer", "<public|system> The catalog preference (default public).", OptionSpan.ONE_TOKEN, false, values -> catalogPrefer = values[0]);
    add("-install-dir", "<dir> The installation directory (default the working directory).", OptionSpan.ONE_TOKEN, false, true, values -> installDir = new File(values[0]));
    add("-license-dir", "<dir> The directory of licensekey.txt (default the installation directory).", OptionSpan.ONE_TOKEN, false, values -> licenseDir = new File(values[0]));
    add("-fonts-dir", "<dir> A directory of fonts.", OptionSpan.ONE_TOKEN, false, values -> fontsDir = new File(values[0]));
    add("-hyph-dir", "<dir> A directory of hyphenation patterns.", OptionSpan.ONE_TOKEN, false, values -> hyphDir = new File(values[0]));
    add("-log4j-file", "<file> A log4j configuration file.", OptionSpan.ONE_TOKEN, false, values -> log4jFile = new File(values[0]));
    add("-proxy-host", "<host> The HTTP and HTTPS proxy host.", OptionSpan.ONE_TOKEN, false, values -> proxyHost = values[0]);
    add("-proxy-port", "<port> The HTTP and HTTPS proxy port.", OptionSpan.ONE_TOKEN, false, values -> proxyPort = values[0]);
    add("-no-network", "Refuse every network connection.", OptionSpan.ZERO_TOKENS, false, values -> noNetwork = true);
    add("-pdf-version", "<version> The PDF version, e.g. 1.7.", OptionSpan.ONE_TOKEN, false, values -> pdfVersion = values[0]);
    add("-pdf-ua", "Produce PDF/UA.", OptionSpan.ZERO_TOKENS, false, values -> pdfUA = true);
    add("-image-resolution-dpi", "<number> The image resolution, in dots per inch (default 96).", OptionSpan.ONE_TOKEN, false, values -> imageResolutionDPI = parseInteger(values[0]));
    add("-no-aggressive-hyphenation", "Do not hyphenate aggressively.", OptionSpan.ZERO_TOKENS, false, values -> noAggressiveHyphenation = true);
    add("-enable-latin-ligatures", "Use ligatures for Latin text.", OptionSpan.ZERO_TOKENS, false, values -> enableLatinLigatures = true);
    add("-generate-named-destinations", "Add a named destination for each ID.", OptionSpan.ZERO_TOKENS, false, values -> generatingNamedDestinations = true);
    add("-mirroring-rtl", "Mirror the page layout for right-to-left documents.", OptionSpan.ZERO_TOKENS, false, values -> mirroringRTL = true);
    add("-no-w3c-page-split-policy", "Do not split page sequences the W3C way.", OptionSpan.ZERO_TOKENS, false, values -> noW3CPageSplitPolicy = true);
    add("-show-changes-and-comments-as-pdf-sticky-notes", "Show the document's comments as PDF sticky notes.", OptionSpan.ZERO_TOKENS, false, values -> showingChangesAndCommentsAsPDFStickyNotes = true);
    add("-show-pdf", "Open the PDF in the system viewer (Windows and Mac).", OptionSpan.ZERO_TOKENS, false, values -> showingPDF = true);
    add("-kill-acrobat-reader-before-open", "Close Acrobat Reader before opening the PDF.", OptionSpan.ZERO_TOKENS, false, values -> killAcrobatReaderBeforeOpen = true);
    add("-dump-area-tree", "Also write the FOP area tree, to <out>.in.at.xml, when a caller of process asks for the intermediate results; a command-line run does not.", OptionSpan.ZERO_TOKENS, false, values -> dumpingAreaTree = true);
    add("-dump-fo", "Also write the XSL-FO, to <out>.fo.", OptionSpan.ZERO_TOKENS, false, values -> dumpingFO = true);
    add("-dump-styled-content", "Also write the styled content, to <out>.style.xml.", OptionSpan.ZERO_TOKENS, false, values -> dumpStyledContent = true);
    add("-predictive", "Use readable generated IDs in the FO.", OptionSpan.ZERO_TOKENS, false, values -> predictive = true);
    add("-pdf-security-enabled", "Encrypt the PDF, with the -pdf-security-* settings.", OptionSpan.ZERO_TOKENS, false, values -> pdfSecurityEnabled = true);
    add("-pdf-security-user-password", "<password> The password that opens the PDF.", OptionSpan.ONE_TOKEN, false, values -> pdfSecurityUserPassword = values[0]);
    add("-pdf-security-owner-password", "<password> The password that gives every permission.", OptionSpan.ONE_TOKEN, false, values -> pdfSecurityOwnerPassword = values[0]);
    add("-pdf-security-encrypt-metadata", "<true|false> Whether the metadata is encrypted (default true).", OptionSpan.ONE_TOKEN, false, values -> pdfSecurityEncryptMetadata = parseBoolean(values[0]));
    add("-pdf-security-noaccesscontent", "Refuse text extraction for accessibility.", OptionSpan.ZERO_TOKENS, false, values -> pdfSecurityNoaccesscontent = true);
    add("-pdf-security-noannotations", "Refuse adding annotations.", OptionSpan.ZERO_TOKENS, false, values -> pdfSecurityNoannotations = true);
    add("-pdf-security-noassembledoc", "Refuse assembling the document.", OptionSpan.ZERO_TOKENS, false, values -> pdfSecurityNoassembledoc = true);
    add("-pdf-security-nocopy", "Refuse copying content.", OptionSpan.ZERO_TOKENS, false, values -> pdfSecurityNocopy = true);
    add("-pdf-security-noedit", "Refuse editing.", OptionSpan.ZERO_TOKENS, false, values -> pdfSecurityNoedit = true);
    add("-pdf-security-nofillinforms", "Refuse filling in forms.", OptionSpan.ZERO_TOKENS, false, values -> pdfSecurityNofillinforms = true);
    add("-pdf-security-noprint", "Refuse printing.", OptionSpan.ZERO_TOKENS, false, values -> pdfSecurityNoprint = true);
    add("-pdf-security-noprinthq", "Refuse high quality printing.", OptionSpan.ZERO_TOKENS, false, values -> pdfSecurityNoprinthq = true);
  }

  /**
   * Defines an option.
   * 
   * @param name The name.
   * @param description The description shown in the usage.
   * @param span The values it takes.
   * @param required <code>true</code> if it must be given.
   * @param handler Handles its values.
   */
  private void add(String name, String description, OptionSpan span, boolean required, ValuesHandler handler) {
    add(name, description, span, required, false, handler);
  }

  /**
   * Defines an option, internal ones hidden from the usage.
   * 
   * @param name The name.
   * @param description The description.
   * @param span The values it takes.
   * @param required <code>true</code> if it must be given.
   * @param internalUse <code>true</code> for an option of the start script, hidden from the usage.
   * @param handler Handles its values.
   */
  private void add(String name, String description, OptionSpan span, boolean required, boolean internalUse, ValuesHandler handler) {
    addOptionDescription(new OptionDescription(name, description, span, required, internalUse) {
      @Override
      public void process(String[] values) throws CommandLineOptionsException {
        handler.handle(values);
      }
    });
  }

  /**
   * @param values Files or URLs.
   * @return The URLs.
   * @throws CommandLineOptionsException If a value is neither.
   */
  private URL[] parseURLs(String[] values) throws CommandLineOptionsException {
    URL[] urls = new URL[values.length];
    for (int i = 0; i < values.length; i++) {
      urls[i] = parseURL(values[i]);
    }
    return urls;
  }

  /**
   * @param value "true" or "false".
   * @return The value.
   * @throws CommandLineOptionsException If it is neither.
   */
  private boolean parseBoolean(String value) throws CommandLineOptionsException {
    if (!"true".equals(value) && !"false".equals(value)) {
      throw new CommandLineOptionsException("The value '" + value + "' is not true or false.");
    }
    return Boolean.parseBoolean(value);
  }

  /**
   * Prints the usage.
   */
  @Override
  protected void zeroArguments() {
    StringBuilder usage = new StringBuilder(getStartupMessage()).append("\nOptions:\n");
    for (OptionDescription option : options) {
      if (!option.isInternalUse()) {
        usage.append("  ").append(option.getName()).append(option.isRequired() ? " (required)" : "")
            .append("\n      ").append(option.getDescription()).append('\n');
      }
    }
    System.out.print(usage);
  }

  /** @return The product name and version. */
  public String getStartupMessage() {
    return getApplicationName() + " " + getApplicationVersion();
  }

  /** @return The product name. */
  public String getApplicationName() {
    return LicenseChecker.PRODUCT_NAME;
  }

  /** @return The product version. */
  public String getApplicationVersion() {
    return ProductInfoDefaults.version;
  }

  /** @return The build timestamp: <code>null</code>, none is known. */
  public String getApplicationBuildTimestamp() {
    return null;
  }

  /** @return The input document. */
  public URL getIn() {
    return in;
  }

  /** @return The output PDF. */
  public File getOut() {
    return out;
  }

  /** @return The style sheets given on the command line, <code>null</code> if none. */
  public URL[] getCss() {
    return css;
  }

  /** @return The user catalogs, <code>null</code> if none. */
  public URL[] getCatalogs() {
    return catalogs;
  }

  /** @return The catalog preference, <code>null</code> if not set. */
  public String getCatalogPrefer() {
    return catalogPrefer;
  }

  /** @return The installation directory. */
  public File getInstallDir() {
    return installDir;
  }

  /** @return The directory of the license key file. */
  public File getLicenseDir() {
    return licenseDir != null ? licenseDir : getInstallDir();
  }

  /** @return The fonts directory, <code>null</code> if not set. */
  public File getFontsDir() {
    return fontsDir;
  }

  /** @return The hyphenation directory, <code>null</code> if not set. */
  public File getHyphDir() {
    return hyphDir;
  }

  /** @return The log4j configuration file, <code>null</code> if not set. */
  public File getLog4jFile() {
    return log4jFile;
  }

  /** @return The proxy host, <code>null</code> if not set. */
  public String getProxyHost() {
    return proxyHost;
  }

  /** @return The proxy port, <code>null</code> if not set. */
  public String getProxyPort() {
    return proxyPort;
  }

  /** @return The PDF version, <code>null</code> if not set. */
  public String getPDFVersion() {
    return pdfVersion;
  }

  /** @return The image resolution, in dots per inch. */
  public int getImageResolutionDPI() {
    return imageResolutionDPI;
  }

  /** @return The user password of the PDF, <code>null</code> if not set. */
  public String getPdfSecurityUserPassword() {
    return pdfSecurityUserPassword;
  }

  /** @return The owner password of the PDF, <code>null</code> if not set. */
  public String getPdfSecurityOwnerPassword() {
    return pdfSecurityOwnerPassword;
  }

  /** @return Whether the PDF metadata is encrypted. */
  public boolean isPdfSecurityEncryptMetadata() {
    return pdfSecurityEncryptMetadata;
  }

  /** @return Whether every network connection is refused. */
  public boolean isNoNetwork() {
    return noNetwork;
  }

  /** @return Whether aggressive hyphenation is off. */
  public boolean isNoAggressiveHyphenation() {
    return noAggressiveHyphenation;
  }

  /** @return Whether Latin ligatures are used. */
  public boolean isEnableLatinLigatures() {
    return enableLatinLigatures;
  }

  /** @return Whether Acrobat Reader is closed before the PDF is opened. */
  public boolean isKillAcrobatReaderBeforeOpen() {
    return killAcrobatReaderBeforeOpen;
  }

  /** @return Whether the PDF is opened in the system viewer. */
  public boolean isShowingPDF() {
    return showingPDF;
  }

  /** @return Whether the area tree is written. */
  public boolean isDumpingAreaTree() {
    return dumpingAreaTree;
  }

  /** @return Whether the XSL-FO is written. */
  public boolean isDumpingFO() {
    return dumpingFO;
  }

  /** @return Whether the styled content is written. */
  public boolean isDumpStyledContent() {
    return dumpStyledContent;
  }

  /** @return Whether readable generated IDs are used. */
  public boolean isPredictive() {
    return predictive;
  }

  /** @return Whether the W3C page split policy is off. */
  public boolean isNoW3CPageSplitPolicy() {
    return noW3CPageSplitPolicy;
  }

  /** @return Whether comments are shown as PDF sticky notes. */
  public boolean isShowingChangesAndCommentsAsPDFStickyNotes() {
    return showingChangesAndCommentsAsPDFStickyNotes;
  }

  /** @return Whether right-to-left layouts are mirrored. */
  public boolean isMirroringRTL() {
    return mirroringRTL;
  }

  /** @return Whether PDF/UA is produced. */
  public boolean isPdfUA() {
    return pdfUA;
  }

  /** @return Whether named destinations are generated. */
  public boolean isGeneratingNamedDestinations() {
    return generatingNamedDestinations;
  }

  /** @return Whether the PDF is encrypted. */
  public boolean isPdfSecurityEnabled() {
    return pdfSecurityEnabled;
  }

  /** @return Whether text extraction for accessibility is refused. */
  public boolean isPdfSecurityNoaccesscontent() {
    return pdfSecurityNoaccesscontent;
  }

  /** @return Whether adding annotations is refused. */
  public boolean isPdfSecurityNoannotations() {
    return pdfSecurityNoannotations;
  }

  /** @return Whether assembling the document is refused. */
  public boolean isPdfSecurityNoassembledoc() {
    return pdfSecurityNoassembledoc;
  }

  /** @return Whether copying is refused. */
  public boolean isPdfSecurityNocopy() {
    return pdfSecurityNocopy;
  }

  /** @return Whether editing is refused. */
  public boolean isPdfSecurityNoedit() {
    return pdfSecurityNoedit;
  }

  /** @return Whether filling in forms is refused. */
  public boolean isPdfSecurityNofillinforms() {
    return pdfSecurityNofillinforms;
  }

  /** @return Whether printing is refused. */
  public boolean isPdfSecurityNoprint() {
    return pdfSecurityNoprint;
  }

  /** @return Whether high quality printing is refused. */
  public boolean isPdfSecurityNoprinthq() {
    return pdfSecurityNoprinthq;
  }
}
