package com.valtevik.chemistry.stages;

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

import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser;
import ro.dalvetec.ecss.css.csstopdf.facade.PrettyPrinterFacade;
import ro.dalvetec.exml.view.FontLoadInfo;
import ro.dalvetec.util.IOUtil;

/**
 * Template for the FOP configuration. 
 */
public class FOPConfigTemplate {
  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger.getLogger(FOPConfigTemplate.class.getName());

  /**
   * Lines with fonts registration.
   */
  private static final String PARAM_FONT_TRIPLETS = "${PARAM_FONT_TRIPLETS}";
  
  /**
   * Lines with font substitutions.
   */
  private static final String PARAM_FONT_SUBSTITUTIONS = "${PARAM_FONT_SUBSTITUTIONS}";
  

  /**
   * An entry with fonts directory.
   */
  private static final String PARAM_FONTS_DIR = "${PARAM_FONTS_DIR}";

  /**
   * An entry for the Image resolution DPI
   */
  private static final String PARAM_IMAGE_RESOLUTION_DPI = "${PARAM_IMAGE_RESOLUTION_DPI}";

  /**
   * An entry to enable the PDF/UA mode.
   */
  private static final String PARAM_ENABLE_PDF_UA_MODE = "${PARAM_ENABLE_PDF_UA_MODE}";
  
  /**
   * Name of the FOP conf file.
   */
  public static final String TEMPLATE_FILE_NAME = "chemistry-fop.xconf";

  /**
   * FOP configuration template file.
   */
  public static final String TEMPLATE_FILE_PATH = Constants.CONFIG_FOLDER + "/" + TEMPLATE_FILE_NAME;

  /**
   * The template content with filled parameters.
   */
  private String filledTemplate;

  /**
   * Downloaded font files to delete when the configuration is no longer needed.
   */
  private final List<File> downloadedFontFiles = new ArrayList<File>();

  /**
   * Constructor.
   * 
   * @param installationDirProvider The Oxygen installation dir provider.
   * @param fontFaceProvider The provider of font faces to load.
   * @param fontsDir   A directory with suplimentary fonts.
   * @param imageResolutionDPI The image resolution DPI.
   * @param enablePDFUAMode Enable the PDF/UA mode.
   */
  public FOPConfigTemplate(
      InstallationDirProvider installationDirProvider, 
      FontFaceProvider fontFaceProvider,
      File fontsDir, 
      int imageResolutionDPI,
      boolean enablePDFUAMode
      ) {
    
    // Read template content.
    String tmpl = readTemplateContent(installationDirProvider);

    // Filled lazily, and only when a face has a non-remote location, because listing fonts builds
    // a whole FopFactory.
    Set<String> availableFontFamilyNames = null;
    
    final List<FontLoadInfo> fontFaces = fontFaceProvider.getFontFaces();
    StringBuilder triplets = new StringBuilder();
    StringBuilder substitutions = new StringBuilder();
    // Add the font faces.
    if (fontFaces != null) {
      // A face's locations are tried in order as failovers. The label lets the first one that
      // registers skip the rest.
      fontFaces: for (FontLoadInfo fontFace : fontFaces) {
        List<FontFaceDefinitionSrcParser.FontLocation> fontLocations = fontFace.getFontLocations();
        for (FontFaceDefinitionSrcParser.FontLocation fontLocation : fontLocations) {
          // Register font triplets.
          String fontFamily = fontFace.getFontFamily(); 
          String fontStyle = fontFace.getFontStyle();   
          String fontWeight = fontFace.getFontWeight(); 
          
          // Oblique is written as italic in both triplets and substitutions.
          if("oblique".equals(fontStyle)) {
              fontStyle = "italic";
          }
          
          // Remote locations resolve against the stylesheet URL, so relative src values work.
          if (FontFaceDefinitionSrcParser.FontLocationType.REMOTE == fontLocation.getType()) {
            try {
              URL url = new URL(fontLocation.getCssURL(), fontLocation.getRemoteLocation());
              // Non-file URLs are downloaded and the triplet points to the local copy. File URLs
              // are used in place but must exist.
              if (!"file".equals(url.getProtocol())) {
                // Download it
                File downloadedFile = downloadFont(url);
                downloadedFontFiles.add(downloadedFile);
                url = downloadedFile.toURI().toURL();
              } else {
                if (!new File(url.toURI()).exists()) {
                  throw new IOException("File does not exist.");
                }
              }
              // Values go into single-quoted attributes, so each one is escaped. A missing style
              // or weight defaults to "normal".
              triplets.append(
                  " <font embed-url='" + escapeAttribute(url) + "'>" +
                  "     <font-triplet name='" + escapeAttribute(fontFamily) + "' style='" + escapeAttribute(fontStyle != null ? fontStyle : "normal")+"' weight='" + escapeAttribute(fontWeight != null ? fontWeight : "normal")+"'/>" +
                  " </font>\n");
              // Go to the next face; the remains failovers can be swithed off.
              continue fontFaces;
            } catch (MalformedURLException e) {
              logger.warn("The font location specified in the font face declaration for '"
                  + fontFamily + "' is not an URI: " + fontLocation.getRemoteLocation()); 
              // A failed location falls through to the next location of the same face, skipping
              // the local-substitution check for this one.
              continue;
            } catch (URISyntaxException e) {
              logger.warn("The font location specified in the font face declaration for '"
                  + fontFamily + "' is not an URI: " + fontLocation.getRemoteLocation());
              continue;
            } catch (IOException e) {
              logger.warn("The font '" + fontFamily + "' cannot be loaded from URI: "
                  + fontLocation.getRemoteLocation() + " because: " + e.getMessage()); 
              continue;
            }
          }
          
          // Register substitutions for local fonts.
          if (availableFontFamilyNames == null) {
            // Passed the template as read, before its placeholders are filled; getAvailableFonts
            // expands its own copy.
            availableFontFamilyNames = getAvailableFonts(installationDirProvider, tmpl, fontsDir);
          }
          
          // A substitution is added only if FOP already knows the local name; otherwise the next
          // location is tried.
          if (availableFontFamilyNames != null && availableFontFamilyNames.contains(fontLocation.getLocalFontName())) {
            substitutions.append(" <substitution>\n   <from font-family='" + escapeAttribute(fontFamily) 
    		        + "' font-style='" + escapeAttribute(fontStyle != null ? fontStyle : "normal") + "'" 
    		        + " font-weight='" + escapeAttribute(fontWeight != null ? fontWeight : "normal") + "'/>" 
                    + "   <to font-family='" + escapeAttribute(fontLocation.getLocalFontName()) + "'/>"
                    + " </substitution>");
            // Go to the next face; the remains failovers can be swithed off.
            continue fontFaces;
          }
        }
      }
    }

    // Prepare and set the content.
    tmpl = expandTemplate(imageResolutionDPI, fontsDir, triplets, substitutions, tmpl, enablePDFUAMode);
    
    // Pretty print for nice dumping.
    if (logger.isDebugEnabled()) {
      // The pretty-printed copy is built only when debug logging is on.
      logger.debug("FOP Configuration file:\n" + PrettyPrinterFacade.prettyPrint(tmpl));
    }

    // Set content.
    this.filledTemplate = tmpl;
  }

  /**
   * Escapes a value so that it can be placed inside an XML attribute.
   * 
   * @param value The value.
   * 
   * @return The escaped text.
   */
  private static String escapeAttribute(Object value) {
    // null becomes the text "null". Both quote kinds are escaped, so the result fits either
    // attribute quoting: A&B's becomes A&amp;B&apos;s.
    String str = String.valueOf(value);
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Initialize a FopFactory and list all the available fonts. 
   * 
   * @param installationDirProvider Installation directory provider.
   * @param tmpl Current state of the template document.
   * @param fontsDir Directory with fonts.
   * 
   * @return The list with available fonts.
   */
  private Set<String> getAvailableFonts(
      InstallationDirProvider installationDirProvider, 
      String tmpl,
      File fontsDir) {
    // Stays empty if the template is missing or FOP rejects it, and then no substitutions are
    // added.
    Set<String> fontFamilyNames = new HashSet<String>(0);
	// Update the template and list the fonts known by FOP.
    try {
      // No triplets, so faces declared in CSS do not affect which local fonts are found. DPI and
      // PDF/UA do not matter for listing.
      tmpl = expandTemplate(0, fontsDir, null, null, tmpl, false);
      if (tmpl != null) {
        // Relative paths inside the configuration resolve against the installation directory.
        FopFactory fopFactory = FopFactory.newInstance(
            installationDirProvider.getInstallationDir().toURI(),
            new ByteArrayInputStream(tmpl.getBytes("UTF-8")));    
        FOPConfigAvailableFonts  listGenerator = new FOPConfigAvailableFonts();
        fontFamilyNames = listGenerator.listFonts(fopFactory);
      }
    } catch (SAXException | IOException e) {
      logger.warn("Cannot list the available fonts, no local font substitution is made.", e);
    }
    return fontFamilyNames;
  }

  /**
   * Updates the template by replacing some entries with values.
   * 
   * @param imageResolutionDPI Set the image resolution DPI
   * @param fontsDir Optional directory wtih fonts.
   * @param triplets Font triplets.
   * @param substitutions Font substitutions.
   * @param tmpl Current template.
   * @param enablePDFUAMode Enable the PDF/UA mode for addressing accessibility rules.
   * 
   * @return The updated template.
   */
  private String expandTemplate(int imageResolutionDPI, File fontsDir, StringBuilder triplets,
      StringBuilder substitutions, String tmpl, boolean enablePDFUAMode) {
	if (tmpl != null) {
      // Replace font families placeholder with definitions.
      if (triplets != null) {
        // replace swaps every occurrence of the placeholder. A null builder clears it instead.
        tmpl = tmpl.replace(PARAM_FONT_TRIPLETS, triplets);
      } else {
        tmpl = tmpl.replace(PARAM_FONT_TRIPLETS, "");
      }

      // Do substitutions
      if (substitutions != null) {
        tmpl = tmpl.replace(PARAM_FONT_SUBSTITUTIONS, substitutions);
      } else {
        tmpl = tmpl.replace(PARAM_FONT_SUBSTITUTIONS, "");
      }

      // Replace the fonts directory entry.
      if (fontsDir != null) {
        // recursive="true" makes FOP scan subfolders of the fonts directory too.
        tmpl = tmpl.replace(
            PARAM_FONTS_DIR, 
            "<directory recursive=\"true\">" + fontsDir.getAbsolutePath() + "</directory>");
      } else {
        // Reset property
        tmpl = tmpl.replace(PARAM_FONTS_DIR, "");
      }
      
      // Replace the image resolution.
      tmpl = tmpl.replace(PARAM_IMAGE_RESOLUTION_DPI, String.valueOf(imageResolutionDPI));
      
      // Proccess pdf-ua-mode entry.
      if (enablePDFUAMode) {
        // Any value other than true removes the placeholder, so the output has no pdf-ua-mode
        // element.
        tmpl = tmpl.replace(PARAM_ENABLE_PDF_UA_MODE, "<pdf-ua-mode>PDF/UA-1</pdf-ua-mode>");
      } else {
        // Reset property
        tmpl = tmpl.replace(PARAM_ENABLE_PDF_UA_MODE, "");
      }
	}
    return tmpl;
  }
  
  /**
   * Downloads a font into a temporary directory, if does not exist.
   * 
   * @param url  The URL to the font file.
   * 
   * @return The file with the downloaded font.
   * 
   * @throws IOException The download failed.
   * @throws FileNotFoundException Can not write the font file.
   */
  private File downloadFont(URL url) throws IOException,
      FileNotFoundException {
    byte[] buff = new byte[9128];
    File tempDir = getTempDir();
    // Create fonts sub-dir
    File fontsTempDir = new File(tempDir, "oxy_fonts");
    if (!fontsTempDir.exists()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Creating fonts directory.");
      }
      if (!fontsTempDir.mkdirs()) {
        throw new IOException("Cannot create temporary fonts directory: " + fontsTempDir);
      }
    }
    // The name is a random UUID, so each call writes a new file. The exists check only guards a
    // collision.
    File fontTempFile = new File(fontsTempDir, getDownloadedFontFileName(url));
    if (!fontTempFile.exists()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Downloading font: " + url + " into " + fontTempFile);
      }
      InputStream is = url.openStream();
      try {
        // The first chunk is read before the output file opens, so a failing first read creates no
        // empty file. The loop stops when read returns -1.
        int r = is.read(buff);
        try (FileOutputStream fos = new FileOutputStream(fontTempFile)) {
          while (r >= 0) {
            fos.write(buff, 0, r);
            r = is.read(buff);
          }
        }
      } finally {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
    return fontTempFile;
  }

  /**
   * Get the temp directory for downloading files.
   * 
   * @return The file representing the temp directory.
   */
  private File getTempDir() {
    // Downloads go under the JVM temporary directory, in the oxy_fonts subfolder.
    return new File(System.getProperty("java.io.tmpdir"));
  }

  /**
   * Create unique name for the downloaded font.
   * 
   * @param url Font URL.
   * 
   * @return A unique name.
   */
  private String getDownloadedFontFileName(URL url) {
    return UUID.randomUUID().toString();
  }

  /**
   * Reads the template content. First it tries from the filesystem, relative to the 
   * installation path. If not found, it tries from resources.
   * 
   * @return The template content, <code>null</code> if a problem reading the content
   * occurred.
   */
  private String readTemplateContent(InstallationDirProvider installationDirProvider) {
    // Read the template content.
    File templFile =  new File(installationDirProvider.getInstallationDir()  + File.separator + TEMPLATE_FILE_PATH);
    if (logger.isDebugEnabled()) {
      logger.debug("Loading FOP configuration template from '" + templFile.getAbsolutePath() + "'");
    }
    String result = null;
    // A template file in the installation's config folder takes precedence over the one bundled on
    // the classpath.
    try (Reader reader = new InputStreamReader( new BufferedInputStream(
          new FileInputStream(templFile)), "UTF-8")) {
      result = IOUtil.readReader(reader);
    } catch (IOException e) {
      logger.debug("Not found, using the FOP configuration template from resources.");

      // Not found, try from the JAR
      try {
        // The bundled copy is looked up at the classpath root by the bare file name. A missing
        // copy is reported like an unreadable one.
        InputStream resource = getClass().getResourceAsStream("/" + TEMPLATE_FILE_NAME);
        if (resource == null) {
          throw new FileNotFoundException(TEMPLATE_FILE_NAME);
        }
        Reader reader = new InputStreamReader(resource, "UTF-8");
        result = IOUtil.readReader(reader);
        reader.close();
      } catch (IOException ex) {
        logger.warn("Not found, no FOP configuration template in the resources.");
      }
    }
    return result;
  }
  
  /**
   * @return The FOP configuration as InputStream
   */
  public InputStream getConfiguration() {
    // Each call returns a new stream over the same bytes, so the configuration can be read more
    // than once. Without a template there is no configuration, and no stream.
    InputStream is = null;
    try {
      if (filledTemplate != null) {
        is = new ByteArrayInputStream(filledTemplate.getBytes("UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {

    }
    return is;
  }

  /**
   * Delete the downloaded font files.
   * 
   * @throws IOException Temporary font file can not be deleted.
   */
  public void clearDownloadedFontFiles() throws IOException {
    // Stops at the first file that cannot be deleted. The list is never cleared, so a repeat call
    // retries every file, passing over the files already deleted.
    if (downloadedFontFiles != null) {
      for (File file : downloadedFontFiles) {
        if (logger.isDebugEnabled()) {
          logger.debug("Deleting downloaded font file: '" + file + "'");
        }
        if (!file.delete() && file.exists()) {
          throw new IOException("Cannot delete temporary font file: " + file);
        }
      }
    }
  }
}
