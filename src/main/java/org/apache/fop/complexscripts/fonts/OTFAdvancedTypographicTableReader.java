/*
 * Extends the FOP OpenType advanced-typographic table reader so that two malformed-font cases log
 * a warning, naming the font, and continue. A null per-language lookups map skips lookup
 * construction, and an unsupported operation while reading the GDEF mark glyph table resets the
 * reader's substate.
 */
package org.apache.fop.complexscripts.fonts;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.fonts.truetype.FontFileReader;
import org.apache.fop.fonts.truetype.OFTableName;
import org.apache.fop.fonts.truetype.OpenFont;

/**
 * Reader for OTF table data.
 */
public final class OTFAdvancedTypographicTableReader extends OTFAdvancedTypographicTableReader_Original {

  private static Log log = LogFactory.getLog(OTFAdvancedTypographicTableReader.class);
  /**
   * Class constructor
   */
  public OTFAdvancedTypographicTableReader(OpenFont otf, FontFileReader fontFile) {
    super(otf, fontFile);
  }
  
  @Override
  protected void constructLookupsLanguage(Map scripts, String scriptTag, String langSysTag, Map lookupsLanguage) {
    // A null map skips the superclass call entirely, so no lookups are built for that script and
    // language.
    if (lookupsLanguage != null) {
      super.constructLookupsLanguage(scripts, scriptTag, langSysTag, lookupsLanguage);
    } else {
      log.warn("Possible malformed font '" + otf.getFullName() + "'. " 
          + "There is an empty lookups table for script " + scriptTag + ",  language " + langSysTag);
    }
  }

  @Override
  protected void readGDEFMarkGlyphsTableFormat1(OFTableName tag, int size, long pos, int coverageOffset) throws IOException {
    try {
      super.readGDEFMarkGlyphsTableFormat1(tag, size, pos, coverageOffset);
    } catch (UnsupportedOperationException e) {
      log.warn("Possible font problem for '" + otf.getFullName() + "': " + e.getMessage());
      // The exception is not rethrown; after the warning, the superclass substate is reset before
      // control returns to the caller.
      super.resetATSubState();
    }
  }
}
