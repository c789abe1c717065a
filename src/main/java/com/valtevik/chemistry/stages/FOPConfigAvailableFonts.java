/*
 * Asks a FopFactory to set up its fonts for PDF output, then reduces the registered font triplets
 * to a sorted set of distinct family names, logged at debug level. Each listFonts call runs
 * setupFonts afresh, creating a new user agent and document handler.
 */
package com.valtevik.chemistry.stages;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.log4j.Logger;

public class FOPConfigAvailableFonts {
  private static final Logger logger = Logger.getLogger(FOPConfigAvailableFonts.class.getName());
  
  /**
   * A family registered in several styles or weights yields several triplets but one entry, since
   * the TreeSet drops duplicates and sorts names in case-sensitive String order; with no fonts
   * configured the set is empty.
   */
  public  Set<String> listFonts(FopFactory fopFactory) throws FOPException {
    FontInfo fontInfo = setupFonts(fopFactory);

    Set<String> fontFamilies = new TreeSet<String>(); 
    for (Iterator<FontTriplet> it = fontInfo.getFontTriplets().keySet().iterator(); it.hasNext();) {
      FontTriplet fontTriplet = it.next();
      String fontName = fontTriplet.getName();
      fontFamilies.add(fontName);
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Available font families, detected by FOP: ");
      for (String f : fontFamilies) {
        logger.debug(">> " + f);
      }
    }

    return fontFamilies;
  }


  /**
   * Fonts are set up through the PDF document handler's configurator, so the result reflects what
   * the factory's configuration provides for PDF; the filled FontInfo is also handed to the
   * handler.
   */
  private FontInfo setupFonts(FopFactory fopFactory) throws FOPException {
    FOUserAgent userAgent = fopFactory.newFOUserAgent();
    IFDocumentHandler documentHandler = fopFactory.getRendererFactory().createDocumentHandler(
        userAgent, 
        MimeConstants.MIME_PDF);

    IFDocumentHandlerConfigurator configurator = documentHandler.getConfigurator();
    FontInfo fontInfo = new FontInfo();
    configurator.setupFontInfo(documentHandler.getMimeType(), fontInfo);
    documentHandler.setFontInfo(fontInfo);
    return fontInfo;
  }
}
