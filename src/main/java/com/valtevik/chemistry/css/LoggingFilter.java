package com.valtevik.chemistry.css;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.ecss.css.csstopdf.facade.PrettyPrinterFacade;

/**
 * Logging filter for debugging.
 *
 */
public class LoggingFilter implements StreamFilter {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = Logger.getLogger(LoggingFilter.class.getName());

  /**
   * Whether to apply pretty-printing to the XML and HTML documents.
   */
  private boolean prettyPrint;

  /**
   * Logging label.
   */
  private String label;
  
  /**
   * Create a logging filter.
   * 
   * @param label A label describing the stage. 
   * @param prettyPrint Whether to apply pretty-printing to the XML and HTML documents.
   */
  public LoggingFilter(String label, boolean prettyPrint) { 
    this.label = label;
    this.prettyPrint = prettyPrint;
  }

  @Override
  public StreamSource filter(StreamSource source) throws FilterException {
    // Only reader-based sources are accepted; a source with just a byte stream is rejected.
    Reader reader = source.getReader();
    if (reader == null) {
      throw new FilterException("Cannot process null input", null);
    }
    String sourceSystemId = source.getSystemId();
    String content;
    try {
      // Reads the whole document into memory, which exhausts the reader, so a new reader is
      // returned below.
      content = IOUtil.read(reader).toString();

      log.info("==============" + label + "==============");
      if (prettyPrint) {
        StringReader stringReader = new StringReader(content);
        String pretty = PrettyPrinterFacade.prettyPrint(stringReader, sourceSystemId);
        log.info("\n" + pretty);
      } else {
        log.info("\n" + content);
      }
      log.info("=============/" + label + "/=============");
    } catch (Exception e) {
      // Any read or pretty-print failure aborts the filter. The message passed on may be null.
      throw new FilterException(e.getMessage(), e);
    }

    // result source
    StringReader in = new StringReader(content);
    // Same content and system ID as the input, so the filter leaves later stages unaffected.
    StreamSource result = new StreamSource(in);
    result.setSystemId(sourceSystemId);

    return result;
  }
}
