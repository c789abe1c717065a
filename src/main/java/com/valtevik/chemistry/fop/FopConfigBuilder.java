package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.stages.FOPConfigAvailableFonts;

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
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.fop.apps.FopFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocation;
import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocationType;
import ro.dalvetec.ecss.css.csstopdf.facade.PrettyPrinterFacade;
import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Creates the FOP configuration to be used for a transformation. 
 */
public class FopConfigBuilder {

  /**
   * Logger
   */
  private static final Logger LOG = LogManager.getLogger(FopConfigBuilder.class);

  /**
   * The placeholder in the template of the FOP configuration file for the available font triplets.
   */
  private static final String FONT_TRIPLETS_PLACEHOLDER = "${PARAM_FONT_TRIPLETS}";
  /**
   * The placeholder in the template of the FOP configuration file for the available font substitutions.
   */
  private static final String FONT_SUBSTITUTIONS_PLACEHOLDER = "${PARAM_FONT_SUBSTITUTIONS}";
  /**
   * The placeholder in the template of the FOP configuration file for the fonts directory.
   */
  private static final String FONTS_DIR_PLACEHOLDER = "${PARAM_FONTS_DIR}";
  /**
   * The placeholder in the template of the FOP configuration file for the hyphenation files directory.
   */
  private static final String HYPH_DIR_PLACEHOLDER = "${PARAM_HYPH_DIR}";
  /**
   * The placeholder in the template of the FOP configuration file for the image resolution (in dpi).
   */
  private static final String IMAGE_RESOLUTION_PLACEHOLDER = "${PARAM_IMAGE_RESOLUTION_DPI}";
  /**
   * The placeholder in the template of the FOP configuration file for 'Enable PDF/UA'.
   */
  private static final String PDF_UA_PLACEHOLDER = "${PARAM_ENABLE_PDF_UA_MODE}";
  /**
   * The placeholder in the template of the FOP configuration file for the PDF version.
   */
  private static final String PDF_VERSION_PLACEHOLDER = "${PARAM_PDF_VERSION}";
  /**
   * The placeholder in the template of the FOP configuration file for the cache file location.
   */
  private static final String CACHE_FILE_PLACEHOLDER = "${CACHE_FILE}";

  /**
   * The placeholder used to prevent printing in high quality mode according to the security configuration.
   */
  private static final String NOPRINTHQ_PLACEHOLDER = "${PARAM_NOPRINTHQ}";
  /**
   * The placeholder used to prevent the assembly of document according to the security configuration.
   */
  private static final String NOASSEMBLEDOC_PLACEHOLDER = "${PARAM_NOASSEMBLEDOC}";
  /**
   * The placeholder used to prevent the access to the content according to the security configuration.
   */
  private static final String NOACCESSCONTENT_PLACEHOLDER = "${PARAM_NOACCESSCONTENT}";
  /**
   * The placeholder used to prevent the filling in forms according to the security configuration.
   */
  private static final String NOFILLINFORMS_PLACEHOLDER = "${PARAM_NOFILLINFORMS}";
  /**
   * The placeholder used to prevent adding annotations if activated from the security configuration.
   */
  private static final String NOANNOTATIONS_PLACEHOLDER = "${PARAM_NOANNOTATIONS}";
  /**
   * The placeholder used to prevent printing if activated from the security configuration.
   */
  private static final String NOPRINT_PLACEHOLDER = "${PARAM_NOPRINT}";
  /**
   * The placeholder used to prevent copying if activated from the security configuration.
   */
  private static final String NOCOPY_PLACEHOLDER = "${PARAM_NOCOPY}";
  /**
   * The placeholder used to prevent editing if activated from the security configuration.
   */
  private static final String NOEDIT_PLACEHOLDER = "${PARAM_NOEDIT}";
  /**
   * The placeholder for the PDF user password.
   */
  private static final String USER_PASSWORD_PLACEHOLDER = "${PARAM_USER_PASSWORD}";
  /**
   * The placeholder for the PDF owner password.
   */
  private static final String OWNER_PASSWORD_PLACEHOLDER = "${PARAM_OWNER_PASSWORD}";

  /**
   * The placeholder used to define the metadata encryption.
   */
  private static final String ENCRYPT_METADATA_PLACEHOLDER = "${PARAM_ENCRIPT_METADATA}";

  /**
   * The placeholder for the whole block of encryption parameters. If PDF encryption is enabled,
   * all the {@code PARAM_} placeholders will be available in this block.
   */
  private static final String ENCRYPTION_PARAMS_PLACEHOLDER = "${PARAM_ENCRIPTION_PARAMS}";

  /**
   * The default name of the FOP configuration file.
   */
  public static final String CONFIG_FILE_NAME = "chemistry-fop.xconf";
  /**
   * Relative path to the PDF configuration file including the file name.
   */
  public static final String CONFIG_FILE_PATH = "config" + File.separator + CONFIG_FILE_NAME;

  /**
   * Default value for all the attributes which might be missing from FOP configuration.
   */
  private static final String DEFAULT_VALUE = "normal";

  /**
   * The result XML configuration to use for the FOP processor.
   */
  private String configuration;
  
  /**
   * Stores the list of downloaded fonts, to be deleted after is no longer needed.
   */
  private final List<File> downloadedFontFiles = new ArrayList<>();

  /**
   * The conversion options.
   */
  private OxygenPDFChemistryOptions options;

  /** Constructor.
   * @param pluginContext The plugin context.
   * @param fontSource    An optional font source, relevant if the <code>font-family</code> attribute of
   *                      the HTML tags indicates web fonts.
   * @param options       The conversion options.
   */
  public FopConfigBuilder(PluginContext pluginContext, FontLoadSource fontSource, OxygenPDFChemistryOptions options) {
    this.options = options;
    String fopConfigTemplate = loadTemplate(pluginContext);
    
    // When no template could be loaded, configuration stays null and no placeholder is replaced.
    if (fopConfigTemplate != null) {
      StringBuilder triplets = new StringBuilder();
      StringBuilder substitutions = new StringBuilder();
      if (fontSource != null) {
        List<FontLoadInfo> fontInfos = fontSource.getFontInfos();
        if (fontInfos != null) {
          for (FontLoadInfo fontInfo : fontInfos) {
              addFontDeclaration(fontInfo, pluginContext, options.getFontsDir(), fopConfigTemplate , triplets, substitutions);
          }
        }
      }
      
      // Triplets and substitutions collected for all font infos are inserted in one pass.
      fopConfigTemplate = applyPlaceholders(triplets, substitutions, fopConfigTemplate, options);
      
      // The regex masks both passwords before logging, and the backreference makes the closing tag
      // match the opening one. For example, "<user-password>s3&amp;x</user-password>" is logged as
      // "<user-password>***</user-password>". Passwords are escaped with escapeXml, so they hold
      // no '<' and [^<]* covers the whole value.
      if (LOG.isDebugEnabled()) {
        // The PDF passwords are masked in the log.
        LOG.debug("FOP Configuration file:\n{}", PrettyPrinterFacade.prettyPrint(
            fopConfigTemplate.replaceAll("<(user|owner)-password>[^<]*</\\1-password>", "<$1-password>***</$1-password>")));
      }
    }
    configuration = fopConfigTemplate;
  }

  /**
   * Adds information about the alternative fonts for the declared font.
   * 
   * @param fontInfo      Font information.
   * @param pluginContext The plugin context.
   * @param fontsDir      The fonts directory given in the plugin options.
   * @param template The FOP config file template.
   * @param triplets      Accumulates the font-triplet information for all given @font-face declarations. Never null.
   * @param substitutions Accumulates the substitution region information for all given @font-face declarations. Never
   *                      null.
   */
  private void addFontDeclaration(
      FontLoadInfo fontInfo, 
      PluginContext pluginContext,
      File fontsDir,
      String template,
      StringBuilder triplets,
      StringBuilder substitutions)  {

    List<FontLocation> fontLocations = fontInfo.getFontLocations();
    // Uses first URL that works
    Set<String> availableFontNames = null;
    // Locations are tried in declaration order. The loop stops at the first one that yields a
    // triplet or a substitution. A failing location is logged and the next one is tried.
    for(FontLocation fontLocation : fontLocations) {
      String fontFamily = fontInfo.getFontFamily();
      String fontStyle = fontInfo.getFontStyle();
      String fontWeight = fontInfo.getFontWeight();
      boolean simulateStyle = fontInfo.isSimulateStyle();
      
      // 'oblique' is passed to FOP as 'italic'.
      if ("oblique".equals(fontStyle)) {
        fontStyle = "italic";
      }
    
      if(FontLocationType.REMOTE == fontLocation.getType()) {
        URL url;
        try {
          // A relative location is resolved against the URL of the CSS that declared it. For
          // example, "fonts/a.ttf" from file:/d/css/s.css becomes file:/d/css/fonts/a.ttf.
          url = new URL(fontLocation.getCssURL(), fontLocation.getRemoteLocation());
          // Non-file fonts are copied into the cache directory. They are recorded for
          // deleteDownloadedFonts, and FOP is then given the local copy.
          if (!"file".equals(url.getProtocol())){
            File downloadedFontFile = downloadFont(url);
            downloadedFontFiles.add(downloadedFontFile);
            url = downloadedFontFile.toURI().toURL();
          } else {
            // Check if the file exists.
            File file = new File(
                new URL(
                    url.getProtocol(),
                    url.getHost(),
                    url.getPort(),
                    url.getPath()).toURI());
            // Throwing here sends control to the IOException handler, which skips to the next
            // location.
            if (!file.exists()) {
              throw new IOException("File does not exist.");
            }
          }
          
          String subFont = null;
          // The sub-font is set only for ttc font collections.
          if (url.getFile().endsWith(".ttc")) {
            subFont = fontFamily;
          }
          
          // All parameters of the triplet are written, using the default value for the missing ones.
          triplets.append(
              " <font embed-url='" + escapeXmlAttribute(url.toString()) + "'" + 
                  (subFont != null ? " sub-font='" + escapeXmlAttribute(subFont) + "'" : "") +
                  (simulateStyle ? " simulate-style='true'" : "") + ">     " +
                  "<font-triplet name='" + escapeXmlAttribute(fontFamily) + "' style='" + escapeXmlAttribute(fontStyle != null ? fontStyle : DEFAULT_VALUE) + 
                  "' weight='" + escapeXmlAttribute(fontWeight != null ? fontWeight : DEFAULT_VALUE) +"'/> " +
                  "</font>\n");
          
          // We've managed to apply a declaration, there is no need to try to apply all declarations from font-face.
          break;
        } catch (MalformedURLException | URISyntaxException e) {
          // A malformed location is skipped, and the loop continues with the next one.
          LOG.warn("The font location specified in the font face declaration for '{}' is not an URI: {}", fontFamily, fontLocation.getRemoteLocation());
        } catch (IOException e) {
          // Skip this URL.
          LOG.warn("The font '{}' cannot be loaded from URI: {} because: {}", fontFamily, fontLocation.getRemoteLocation(), e.getMessage());
        }
      } else {
        // The font list is built lazily, at most once per font info, and only when a local
        // location is reached. Building it creates a whole FopFactory.
        if (availableFontNames == null) {
          availableFontNames = findAvailableFontNames(pluginContext, template, fontsDir);
        }
        if (availableFontNames != null) {
          // Local locations are font names.
          if(availableFontNames.contains(fontLocation.getLocalFontName())) {
            substitutions.append(
                " <substitution>\n   " + 
                "<from font-family='" + escapeXmlAttribute(fontFamily) + "' font-style='" + 
                escapeXmlAttribute(fontStyle != null ? fontStyle : DEFAULT_VALUE) + 
                "' font-weight='" + 
                escapeXmlAttribute(fontWeight != null ? fontWeight : DEFAULT_VALUE) + "'/>" +
                "   <to font-family='" + escapeXmlAttribute(fontLocation.getLocalFontName()) + "'/> " +
                "</substitution>");
            // We've found a substitution, no need to try to apply all declarations from font-face.
            break;
          }
        }
      }
    }
  }

  /** Returns a list of available font names.
   * @param pluginContext The plugin context.
   * @param template Template FOP configuration.
   * @param fontsDir The fonts directory given in the plugin options.
   * @return The list of available fonts.
   */
  private Set<String> findAvailableFontNames(PluginContext pluginContext, String template, File fontsDir) {
    // On any failure the set stays empty, so no local substitution is emitted.
    Set<String> fontNames = new HashSet<>(0);
    try {
      if (template != null) {
        // Null triplets and substitutions make applyPlaceholders remove both font placeholders.
        // Only the fonts directory is taken from the caller; every other value comes from a fresh
        // options instance. That is enough for FOP to list the fonts it can find.
        String tempTemplate = applyPlaceholders(null, null, template, new OxygenPDFChemistryOptions(){
          @Override
          public File getFontsDir() {
            return fontsDir;
          }
        });
        // Relative paths in the configuration are resolved against the install directory.
        FopFactory fontsFactory  = FopFactory.newInstance(pluginContext.getInstallDirectory().toURI(), 
            new ByteArrayInputStream(tempTemplate.getBytes(StandardCharsets.UTF_8)));
        fontNames = new FOPConfigAvailableFonts().listFonts(fontsFactory);
      }
    } catch (SAXException | IOException e) {
      // Cannot create the factory.
      LOG.warn("Cannot list the available fonts, no local font substitution is made.", e);
    }
    return fontNames;
  }

  /**
   * Replaces all the placeholders in the FOP config template with the required values.
   * 
   * @param triplets      Accumulates the font-triplet information for all given @font-face declarations. May be null.
   * @param substitutions Accumulates the substitution region information for all given @font-face declarations. May
   *                      be null.
   * @param template      The FOP configuration file.
   * @param options       The conversion options.
   * @return The result configuration.
   */
  private String applyPlaceholders(StringBuilder triplets, StringBuilder substitutions, String template, OxygenPDFChemistryOptions options) {
    String result;
    
    // Replaces the PLACEHOLDERS
    String withFontTriplets;
    // Each placeholder is replaced even when there is no value, so no literal "${...}" is left in
    // the XML handed to FOP. String.replace replaces every occurrence.
    if (triplets != null) {
      withFontTriplets = template.replace(FONT_TRIPLETS_PLACEHOLDER, triplets);
    } else {
      withFontTriplets = template.replace(FONT_TRIPLETS_PLACEHOLDER, "");
    }
    
    String withSubstitutions;
    if (substitutions != null) {
      withSubstitutions = withFontTriplets.replace(FONT_SUBSTITUTIONS_PLACEHOLDER, substitutions);
    } else {
      withSubstitutions = withFontTriplets.replace(FONT_SUBSTITUTIONS_PLACEHOLDER, "");
    }
    
    String withFontsDir;
    if (options.getFontsDir() != null) {
      // The fonts directory is scanned recursively, including subdirectories.
      withFontsDir = withSubstitutions.replace(FONTS_DIR_PLACEHOLDER, 
          "<directory recursive=\"true\">" + options.getFontsDir().getAbsolutePath() + "</directory>");
    } else {
      withFontsDir = withSubstitutions.replace(FONTS_DIR_PLACEHOLDER, "");
    }
    
    String withHyphDir;
    if (options.getHyphDir() != null) {
      withHyphDir = withFontsDir.replace(HYPH_DIR_PLACEHOLDER, 
          "<hyphenation-base>" + options.getHyphDir().toURI() + "</hyphenation-base>");
    } else {
      withHyphDir = withFontsDir.replace(HYPH_DIR_PLACEHOLDER, "");
    }
    
    // The image resolution is always substituted, with no null branch, because the getter's value
    // is converted with String.valueOf.
    String withImageRes = withHyphDir.replace(
        IMAGE_RESOLUTION_PLACEHOLDER, 
        String.valueOf(options.getImageResolutionDPI()));
    
    String withPDFVersion;
    if (options.getPDFVersion() != null) {
      withPDFVersion = withImageRes.replace(
          PDF_VERSION_PLACEHOLDER, 
          "<version>" + options.getPDFVersion() + "</version>");
    } else {
      withPDFVersion = withImageRes.replace(
          PDF_VERSION_PLACEHOLDER, 
          "");
    }
    
    String withPdfUA;
    // Only PDF/UA-1 is emitted. When the option is off, the element is left out.
    if (options.isPdfUA()) {
      withPdfUA = withPDFVersion.replace(
          PDF_UA_PLACEHOLDER, 
          "<pdf-ua-mode>PDF/UA-1</pdf-ua-mode>");
    } else {
      withPdfUA = withPDFVersion.replace(PDF_UA_PLACEHOLDER, "");
    }


    // If the cache file URL cannot be formed, the placeholder is cleared and the build continues.
    try {
      result = withPdfUA.replace(
          CACHE_FILE_PLACEHOLDER,
          new CacheFileLocator(options).getCacheFile().toURI().toURL().toString());
    } catch (MalformedURLException e) {
      LOG.warn("Cannot determine the chemistry cache file.", e);
      result = withPdfUA.replace(CACHE_FILE_PLACEHOLDER, "");
    }

    
    // PDF encryption parameters.
    result = applySecuritySettings(result, options);
    
    return result;
  }

  /**
   * Applies security (encryption) settings on the passed FOP configuration template.
   * 
   * @param template The FOP configuration template. Not null.
   * @param options  The conversion options.
   * @return The adapted template. Not null.
   */
  private String applySecuritySettings(String template, OxygenPDFChemistryOptions options) {
    if (options.isPdfSecurityEnabled()) {
      // Add the "encryption-params" element and all the possible parameters.
      String withEncryptionParams = template.replace(ENCRYPTION_PARAMS_PLACEHOLDER,
          "      <encryption-params>\r\n"+
              "        " + NOPRINTHQ_PLACEHOLDER + "\r\n"+
              "        " + NOASSEMBLEDOC_PLACEHOLDER + "\r\n"+
              "        " + NOACCESSCONTENT_PLACEHOLDER + "\r\n"+
              "        " + NOFILLINFORMS_PLACEHOLDER + "\r\n"+
              "        " + NOANNOTATIONS_PLACEHOLDER + "\r\n"+
              "        " + NOPRINT_PLACEHOLDER + "\r\n"+
              "        " + NOCOPY_PLACEHOLDER + "\r\n"+
              "        " + NOEDIT_PLACEHOLDER + "\r\n"+
              "        " + USER_PASSWORD_PLACEHOLDER + "\r\n"+
              "        " + OWNER_PASSWORD_PLACEHOLDER + "\r\n"+
              "        " + ENCRYPT_METADATA_PLACEHOLDER + "\r\n"+
          "      </encryption-params>");

      // Metadata is encrypted by default.
      String withEncryptMetadata;
      // Only the non-default value is written. When metadata is to be encrypted, the element is
      // left out.
      if (!options.isPdfSecurityEncryptMetadata()) {
        withEncryptMetadata = withEncryptionParams.replace(
            ENCRYPT_METADATA_PLACEHOLDER,
            "<encrypt-metadata>false</encrypt-metadata>");
      } else {
        withEncryptMetadata = withEncryptionParams.replace(
            ENCRYPT_METADATA_PLACEHOLDER,
            "");
      }

      String noaccesscontent;
      if (options.isPdfSecurityNoaccesscontent()) {
        noaccesscontent = withEncryptMetadata.replace(NOACCESSCONTENT_PLACEHOLDER, "<noaccesscontent/>");
      } else {
        noaccesscontent = withEncryptMetadata.replace(NOACCESSCONTENT_PLACEHOLDER, "");
      }
      
      String noannotations;
      if (options.isPdfSecurityNoannotations()) {
        noannotations = noaccesscontent.replace(NOANNOTATIONS_PLACEHOLDER, "<noannotations/>");
      } else {
        noannotations = noaccesscontent.replace(NOANNOTATIONS_PLACEHOLDER, "");
      }
      
      String noassembledoc;
      if (options.isPdfSecurityNoassembledoc()) {
        noassembledoc = noannotations.replace(NOASSEMBLEDOC_PLACEHOLDER, "<noassembledoc/>");
      } else {
        noassembledoc = noannotations.replace(NOASSEMBLEDOC_PLACEHOLDER, "");
      }
      
      
      String nocopy;
      if (options.isPdfSecurityNocopy()) {
        nocopy = noassembledoc.replace(NOCOPY_PLACEHOLDER, "<nocopy/>");
      } else {
        nocopy = noassembledoc.replace(NOCOPY_PLACEHOLDER, "");
      }
      
      String noedit;
      if (options.isPdfSecurityNoedit()) {
        noedit = nocopy.replace(NOEDIT_PLACEHOLDER, "<noedit/>");
      } else {
        noedit = nocopy.replace(NOEDIT_PLACEHOLDER, "");
      }
      
      String nofillinforms;
      if (options.isPdfSecurityNofillinforms()) {
        nofillinforms = noedit.replace(NOFILLINFORMS_PLACEHOLDER, "<nofillinforms/>");
      } else {
        nofillinforms = noedit.replace(NOFILLINFORMS_PLACEHOLDER, "");
      }
      
      String noprint;
      if (options.isPdfSecurityNoprint()) {
        noprint = nofillinforms.replace(NOPRINT_PLACEHOLDER, "<noprint/>");
      } else {
        noprint = nofillinforms.replace(NOPRINT_PLACEHOLDER, "");
      }
      
      String noprinthq;
      if (options.isPdfSecurityNoprinthq()) {
        noprinthq = noprint.replace(NOPRINTHQ_PLACEHOLDER, "<noprinthq/>");
      } else {
        noprinthq = noprint.replace(NOPRINTHQ_PLACEHOLDER, "");
      }
      
      String withUserPwd;
      if (options.getPdfSecurityUserPassword() != null) {
        // Passwords are escaped as element content. A null password leaves the element out.
        withUserPwd = noprinthq.replace(USER_PASSWORD_PLACEHOLDER, "<user-password>" + escapeXml(options.getPdfSecurityUserPassword()) + "</user-password>");
      } else {
        withUserPwd = noprinthq.replace(USER_PASSWORD_PLACEHOLDER, "");
      }
      
      String withOwnerPwd;
      if (options.getPdfSecurityOwnerPassword() != null) {
        withOwnerPwd = withUserPwd.replace(OWNER_PASSWORD_PLACEHOLDER, "<owner-password>" + escapeXml(options.getPdfSecurityOwnerPassword()) + "</owner-password>");
      } else {
        withOwnerPwd = withUserPwd.replace(OWNER_PASSWORD_PLACEHOLDER, "");
      }
      
      template = withOwnerPwd;
    } else {
      // All encryption disabled.
      template = template.replace(ENCRYPTION_PARAMS_PLACEHOLDER, "");
    }
    return template;
  }

  /**
   * Escapes the XML special characters of a text used as element content.
   * 
   * @param text The text. Not null.
   * @return The escaped text.
   */
  private static String escapeXml(String text) {
    // '&' must be replaced first, or the '&' of the entities added later would be escaped again.
    // For example, "a<b&c" becomes "a&lt;b&amp;c".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Escapes the XML special characters of a text used as an attribute value.
   * 
   * @param text The text. May be null.
   * @return The escaped text.
   */
  private static String escapeXmlAttribute(String text) {
    // A null value is returned unchanged.
    if (text == null) {
      return null;
    }
    return escapeXml(text).replace("'", "&apos;").replace("\"", "&quot;");
  }

  /**
   * Downloads the font file specified by the given URL.
   * 
   * @param url The font URL.
   * @return The local file URL.
   * 
   * @throws IOException When the file cannot be downloaded.
   */
  private File downloadFont(URL url) throws IOException {
    byte[] buff = new byte[9128];
    
    // Downloaded fonts go to an "oxy_fonts" directory under the cache directory, which is created
    // on demand.
    File downloadedFontsDir = new File(new CacheFileLocator(options).getCacheDirectory(), "oxy_fonts");
    if (!downloadedFontsDir.exists()) {
      LOG.debug("Creating fonts directory.");
      if (!downloadedFontsDir.mkdirs()) {
        throw new IOException("Cannot create temporary fonts directory: " + downloadedFontsDir);
      }
    }
    
    // Each download gets a new random name, so files from different fonts or runs do not collide.
    File tempFontFile = new File(downloadedFontsDir, randomFileName());
    
    if(!tempFontFile.exists()) {
      LOG.debug("Downloading font: {} into {}", url, tempFontFile);
      InputStream is = url.openStream();
      // The URL stream is closed in the finally block even when writing fails. Errors on close are
      // ignored so they do not hide the original error.
      try(FileOutputStream fos = new FileOutputStream(tempFontFile); ) {
        int r = is.read(buff);
        while(r >= 0) {
          fos.write(buff, 0, r);
          r = is.read(buff);
        }
      } finally {
        try {
          is.close();
        } catch (IOException e) {
          // NOP
        }
      }
    }
    
    return tempFontFile;
  }

  /**
   * @return A UUID-like generated random name.
   */
  private String randomFileName() {
    return UUID.randomUUID().toString();
  }

  /**
   * Loads the FOP configuration template from the plugin's configuration directory, 
   * or from the resources if it is not found there.
   * 
   * @param pluginContext The plugin context.
   * @return The template, or null if it cannot be loaded.
   */
  private String loadTemplate(PluginContext pluginContext) {
    // The template in the install directory takes precedence over the copy bundled in the
    // resources.
    File configFile = new File(pluginContext.getInstallDirectory() + File.separator + CONFIG_FILE_PATH);
    LOG.debug("Loading FOP configuration template from '{}'", configFile.getAbsolutePath());
    String fopConfig = null;
    try (Reader configReader = new InputStreamReader(new BufferedInputStream(new FileInputStream(configFile)), StandardCharsets.UTF_8)) {
      fopConfig = IOUtil.read(configReader).toString();
    } catch(IOException e) {
      LOG.debug("Not found, using the FOP configuration template from resources.");
      // Load internal resource.
      try{
        // This fallback is reached only when reading the install-directory file throws an
        // IOException. A missing resource is reported like an unreadable one.
        InputStream resource = getClass().getResourceAsStream("/" + CONFIG_FILE_NAME);
        if (resource == null) {
          throw new FileNotFoundException(CONFIG_FILE_NAME);
        }
        Reader configReader = new InputStreamReader(resource, StandardCharsets.UTF_8);
        fopConfig = IOUtil.read(configReader).toString();
        configReader.close();
      } catch (IOException ex) {
        LOG.warn("Not found, no FOP configuration template in the resources.");
      }
    }
    
    return fopConfig;
  }
  
  /**
   * @return The result configuration stream to use for the FOP processor.
   */
  public InputStream getConfigurationStream() {
    // A new stream is returned on each call. The text is encoded as UTF-8, the same charset used
    // to read the template. Without a template there is no configuration, and no stream.
    return configuration == null ? null : new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Deletes the downloaded font files.
   * 
   * @throws IOException When a font file cannot be deleted.
   */
  public void deleteDownloadedFonts() throws IOException {
    for(File file : downloadedFontFiles) {
      LOG.debug("Deleting downloaded font file: '{}'", file);
      try {
        // The method stops at the first file that cannot be deleted, leaving the remaining files
        // in place. The cause is replaced by an IOException that names the file. A file already
        // deleted by an earlier call is passed over.
        Files.deleteIfExists(Paths.get(file.toURI()));
      } catch (Exception e) {
        throw new IOException("Cannot delete temporary font file: " + file);
      }
    }
  }
}
