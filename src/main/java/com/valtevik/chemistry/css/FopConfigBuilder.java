package com.valtevik.chemistry.css;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.valtevik.chemistry.stages.FOPConfigAvailableFonts;

import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser;
import ro.dalvetec.ecss.css.csstopdf.facade.PrettyPrinterFacade;
import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Creates FOP configuration XML file
 *  
 * 
 */
public class FopConfigBuilder {
  /**
   * Logger for logging.
   */
  private static final Logger LOG = Logger.getLogger(FopConfigBuilder.class.getName());

  /**
   * Font triplets key.
   */
  private static final String FONT_TRIPLETS_PLACEHOLDER = "${PARAM_FONT_TRIPLETS}";
  /**
   * Font substitutions key.
   */
  private static final String FONT_SUBSTITUTIONS_PLACEHOLDER = "${PARAM_FONT_SUBSTITUTIONS}";
  /**
   * Fonts dir key.
   */
  private static final String FONTS_DIR_PLACEHOLDER = "${PARAM_FONTS_DIR}";
  /**
   * Image resolution key.
   */
  private static final String DPI_PLACEHOLDER = "${PARAM_IMAGE_RESOLUTION_DPI}";
  /**
   * Adds or removes the PDF UA mode declaration from the configuration. 
   */
  private static final String PDF_UA_PLACEHOLDER = "${PARAM_ENABLE_PDF_UA_MODE}";
  /**
   * Fop configuration name.
   */
  public static final String FOP_CONFIG_FILE_NAME = "chemistry-fop.xconf";  
  /**
   * The location of the FOP Configuration file template.
   * The filepath is relative to the file of the output file provider.
   */
  public static final String FOP_CONFIG_PATH = "config/" + FOP_CONFIG_FILE_NAME;
  /**
   * The FOP XCONF configuration.
   */
  private String configXml;
  /**
   * The temporary downloaded fonts. 
   */
  private final List<File> downloadedFonts = new ArrayList<File>();
  
  /**
   * Constructor.
   * 
   * @param outputFileProvider        The PDF provider.
   * @param fontInfoProvider          Provides the fonts declared in the CSS.
   * @param customPdfFontsFolder      The font directory.
   * @param imageResolutionDpi        The resolution.
   * @param pdfUaMode                 The PDF UA mode.
   */
  public FopConfigBuilder(OutputFileProvider outputFileProvider, FontInfoProvider fontInfoProvider, 
      File customPdfFontsFolder, int imageResolutionDpi, boolean pdfUaMode) {
    
    // May be null if neither the file nor the resource can be read. The resulting configuration is
    // then null as well.
    String configXmlTemplate = loadConfigTemplate(outputFileProvider);
    
    // Filled on the first local-font candidate and then reused, because building it creates a FOP
    // factory.
    Set<String> installedFontFamilies = null;
    
    StringBuilder fontTriplets = new StringBuilder();
    StringBuilder fontSubstitutions = new StringBuilder();
    
    // Get every fonts with the obtained info.
    List<FontLoadInfo> fontLoadInfos = null;
    if (fontInfoProvider != null) {
      fontLoadInfos = fontInfoProvider.getFontLoadInfos();
    }
    
    if (fontLoadInfos != null) {
      // For every font.
      for (FontLoadInfo fontLoadInfo : fontLoadInfos) {
        // Sources are tried in declaration order. The first one that yields a triplet or a
        // substitution ends the loop, and failed sources fall through to the next.
        for (FontFaceDefinitionSrcParser.FontLocation fontLocation : fontLoadInfo.getFontLocations()) {
          
          String fontFamily = fontLoadInfo.getFontFamily();
          String fontStyle = fontLoadInfo.getFontStyle();
          String fontWeight = fontLoadInfo.getFontWeight();
          boolean simulateStyle = fontLoadInfo.isSimulateStyle();
          
          // Oblique is mapped to italic
          if ("oblique".equals(fontStyle)) {
            fontStyle = "italic";
          }
          
          if (FontFaceDefinitionSrcParser.FontLocationType.REMOTE == fontLocation.getType()) {
            // Remote font addition.
            try {
              // Relative locations resolve against the stylesheet URL, for example "fonts/a.ttf"
              // from ".../css/main.css" becomes ".../css/fonts/a.ttf".
              URL url = new URL(fontLocation.getCssURL(), fontLocation.getRemoteLocation());
              // Non-file fonts are copied to a temporary file so FOP embeds from a local path. The
              // file is recorded so deleteDownloadedFonts can remove it.
              if (!"file".equals(url.getProtocol())) {
                // Download the font.
                File downloadedFile = downloadFont(url);
                downloadedFonts.add(downloadedFile);
                url = downloadedFile.toURI().toURL();
              } else {
                // Check if exists
                File fontFile = new File(new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath()).toURI());
                if (!fontFile.exists()) {
                  throw new IOException("File does not exist.");
                }
              }
              
              String subFont = null;
              // For .ttc collections the font family is used as sub-font.
              if (url.getFile().endsWith(".ttc")) {
                // Inside a collection, the face is chosen by the family name.
                subFont = fontFamily;
              }
              
              // Only the URL, sub-font and family are escaped. Style and weight go in as given, so
              // they must already be XML-safe.
              fontTriplets.append(
                  " <font embed-url='" + escapeXml(url.toString()) + "'"
                      + (subFont != null ? (" sub-font='" + escapeXml(subFont) + "'") : "" )
                      + (simulateStyle ? " simulate-style='true'" : "")
                      + ">"
                      + "     <font-triplet name='" + escapeXml(fontFamily) + "'"
                      + " style='" + (fontStyle != null ? fontStyle : "normal") + "' weight='" + (fontWeight != null ? fontWeight : "normal") + "'/>" 
                      + " </font>\n");
              
              // Continue with next font.
              break;
            } catch (MalformedURLException | URISyntaxException e) {
              // A bad location only logs a warning, and the next source of the same face is tried.
              LOG.warn("The font location specified in the font face declaration for '" + fontFamily + "' is not an URI: " + fontLocation.getRemoteLocation());
              continue;
            } catch (IOException e) {
              LOG.warn("The font '" + fontFamily + "' cannot be loaded from URI: " + fontLocation.getRemoteLocation() + " because: " + e.getMessage());
              continue;
            }
          }

          
          // Local font override.
          if (installedFontFamilies == null) {
            // Scans the template with the fonts directory but without any triplets built so far.
            installedFontFamilies = findAvailableFontNames(outputFileProvider, configXmlTemplate, customPdfFontsFolder);
          }
          
          if (installedFontFamilies != null && installedFontFamilies.contains(fontLocation.getLocalFontName())) {
            // Maps the requested family, style and weight to a family FOP already has installed.
            fontSubstitutions.append(
                " <substitution>"
                    + "\n   <from font-family='" + escapeXml(fontFamily) + "'" + " font-style='" + (fontStyle != null ? fontStyle : "normal") + "' font-weight='" + (fontWeight != null ? fontWeight : "normal") + "'/>"
                    + "   <to font-family='" + escapeXml(fontLocation.getLocalFontName()) + "'/>"
                    + " </substitution>"
                );
            
            // Continue with next font.
            break;
          }
        }
      }
    }

    String configXml = fillPlaceholders(imageResolutionDpi, customPdfFontsFolder,
                                        fontTriplets, fontSubstitutions, configXmlTemplate, pdfUaMode);
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("FOP Configuration file:\n" + PrettyPrinterFacade.prettyPrint(configXml));
    }
    
    this.configXml = configXml;
  }
  
  /**
   * Obtain family names for all fonts available
   * in FOP by creating a FOP factory instance
   * from the configuration template.
   * 
   * @param outputFileProvider Provides the base location of the FOP factory.
   * @param fopConfigTemplate  The FOP configuration template.
   * @param fontsDir           The fonts directory.
   * @return Set of font family names
   */
  private Set<String> findAvailableFontNames( OutputFileProvider outputFileProvider, 
      String fopConfigTemplate,
      File fontsDir) {
    Set<String> fontsFamily = new HashSet<String>(0);
    try {
      // DPI 0, no triplets or substitutions and no PDF/UA: only the fonts directory and the
      // template's own fonts feed the scan.
      String tempFopConfigXml = fillPlaceholders(0, fontsDir, null, null, fopConfigTemplate, false);
      
      if (tempFopConfigXml != null) {
        // Instantiate FOP Factory
        FopFactory fopFactory = FopFactory.newInstance(outputFileProvider.getFile().toURI(), 
                new ByteArrayInputStream(tempFopConfigXml.getBytes("UTF-8")));
        
        // Find all font families
        fontsFamily = new FOPConfigAvailableFonts().listFonts(fopFactory);
      }
    } catch (SAXException | IOException err) {}
    
    // On a parse or read error the set is empty, so no local substitutions are written.
    return fontsFamily;
  }
  
  /**
   * Fill placeholders.
   *
   * @param imageResolutionDpi The image resolution.
   * @param fontsDir           The fonts directory.
   * @param fontTriplets       The font triplets.
   * @param fontSubstitutions  The font substitutions.
   * @param configXmlTemplate  The configuration template.
   * @param pdfUaMode         If <code>true</code> then the PDF will be created in accessibility mode.
   * @return The configuration, or <code>null</code> if there is no template.
   */
  private String fillPlaceholders(
      int imageResolutionDpi,
      File fontsDir, 
      StringBuilder fontTriplets,
      StringBuilder fontSubstitutions, 
      String configXmlTemplate, 
      boolean pdfUaMode) {
    // A null template yields a null configuration.
    String configXml = null;
    
    if (configXmlTemplate != null) {
      // Add font triplets
      if (fontTriplets != null) {
        // Every occurrence of a placeholder is replaced. A placeholder missing from the template
        // is simply left unchanged.
        configXml = configXmlTemplate.replace(FONT_TRIPLETS_PLACEHOLDER, fontTriplets);
      } else {
        configXml = configXmlTemplate.replace(FONT_TRIPLETS_PLACEHOLDER, "");
      }
      
      // Add font substitutions
      if (fontSubstitutions != null) {
        configXml = configXml.replace(FONT_SUBSTITUTIONS_PLACEHOLDER, fontSubstitutions);
      } else {
        configXml = configXml.replace(FONT_SUBSTITUTIONS_PLACEHOLDER, "");
      }

      // Add fonts dir
      if (fontsDir != null) {
        // Recursive, so fonts in subfolders are registered too.
        configXml = configXml.replace(FONTS_DIR_PLACEHOLDER, "<directory recursive=\"true\">" + escapeXml(fontsDir.getAbsolutePath()) + "</directory>");
      } else {
        configXml = configXml.replace(FONTS_DIR_PLACEHOLDER, "");  
      }
      
      // Image resolution
      configXml = configXml.replace(DPI_PLACEHOLDER, String.valueOf(imageResolutionDpi));
      
      if (pdfUaMode) {
        // PDF/UA mode
        configXml = configXml.replace(PDF_UA_PLACEHOLDER, "<pdf-ua-mode>PDF/UA-1</pdf-ua-mode>");
      } else {
        // remove the PDF/UA mode
        configXml = configXml.replace(PDF_UA_PLACEHOLDER, "");
      }

    }
    
    return configXml;
  }

  /**
   * Escapes a value for use in XML text or attribute values.
   * 
   * @param value The value, may be <code>null</code>.
   * @return The escaped value, or <code>null</code> for a <code>null</code> value.
   */
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    // "&" must go first, or the entities added afterwards would be escaped again, for example "<"
    // would become "&amp;lt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&apos;").replace("\"", "&quot;");
  }

  /**
   * Download font from remote location into temporary directory
   * 
   * @param url The font location.
   * @return The downloaded font file.
   * @throws FileNotFoundException
   */
  private File downloadFont(URL url) throws IOException, FileNotFoundException {
    byte [] buffer = new byte[9128];
    final File tempDirectory = getTempDir();
    File tempFilesDirectory = new File(tempDirectory, "oxy_fonts");
    if (!tempFilesDirectory.exists()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Creating fonts directory.");
      }
      if(!tempFilesDirectory.mkdirs()) {
        throw new IOException("Cannot create temporary fonts directory: " + tempFilesDirectory);
      }
    }
    // A fresh UUID name means the exists check is normally false, so every call downloads again.
    File tempFontFile = new File(tempFilesDirectory, newRandomFileName());
    if (!tempFontFile.exists()) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("Downloading font: " + url + " into " + tempFontFile);
      }
      // Opened outside the try-with-resources and closed in finally. A failing close is ignored.
      InputStream istream = url.openStream();
      try (FileOutputStream outputStream = new FileOutputStream(tempFontFile)) {
        int length = istream.read(buffer);
        // read returns -1 only at end of stream. A zero-length read writes nothing and continues.
        while (length >= 0) {
          outputStream.write(buffer, 0, length);
          length = istream.read(buffer);
        }
      } finally {
        try {
          istream.close();
        } catch (IOException e) {}
      }
    }
    return tempFontFile;
  }

  private File getTempDir() {
    return new File(System.getProperty("java.io.tmpdir"));
  }

  private String newRandomFileName() {
    return UUID.randomUUID().toString();
  }
  
  /**
   * Loads FOP configuration XML template.
   * 
   * @param outputFileProvider The provider which will create the resulting PDF.
   * 
   * @return Returns a string representation of the FOP config XML template or null.
   */
  private String loadConfigTemplate(OutputFileProvider outputFileProvider) {
    // The template path is config/chemistry-fop.xconf under the provider's file.
    File fopConfig = new File(outputFileProvider.getFile() + File.separator + FOP_CONFIG_PATH);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Loading FOP configuration template from '" + fopConfig.getAbsolutePath() + "'");
    }
    
    String configXmlTemplate = null;
    try (Reader reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(fopConfig)), "UTF-8")) {
      configXmlTemplate = IOUtil.read(reader).toString();
    } catch (IOException e) {
      // Use default file template
      LOG.debug("Not found, using the FOP configuration template from resources.");
      try {
        // Classpath fallback, used when the external template cannot be opened or read. A missing
        // resource is reported like an unreadable one.
        InputStream resource = getClass().getResourceAsStream("/" + FOP_CONFIG_FILE_NAME);
        if (resource == null) {
          throw new FileNotFoundException(FOP_CONFIG_FILE_NAME);
        }
        Reader reader = new InputStreamReader(resource, "UTF-8");
        configXmlTemplate = IOUtil.read(reader).toString();
        reader.close();
      } catch (IOException e2) {
        // Default template could not be read, skip adding the configuration.
        LOG.warn("Not found, no FOP configuration template in the resources.");
      }
    }
    
    return configXmlTemplate;
  }
  
  /**
   * Obtains the FOP configuration XML file stream.
   * 
   * @return The configuration as a stream.
   */
  public InputStream getConfigStream() {
    ByteArrayInputStream configStream = null;
    try {
      // Each call returns a new stream over the same bytes. UTF-8 is always available, so the
      // catch is never reached. Without a template there is no configuration, and no stream.
      if (configXml != null) {
        configStream = new ByteArrayInputStream(configXml.getBytes("UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      // cannot reach here
    }
    
    return configStream;
  }

  /**
   * Delete temporary configuration font files (if any)
   * 
   * @throws IOException If a downloaded font file cannot be deleted.
   */
  public void deleteDownloadedFonts() throws IOException {
    // Stops at the first file that cannot be deleted. The list is not cleared, so a later call
    // starts again from the first file, passing over the files already deleted.
    for (File f : downloadedFonts) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Deleting downloaded font file: '" + f + "'");
      }
      if (!f.delete() && f.exists()) {
        throw new IOException("Cannot delete temporary font file: " + f);
      }
    }
  }
}
