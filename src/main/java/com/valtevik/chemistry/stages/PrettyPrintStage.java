/*
 * Logs the text passing through a pipeline between banner lines built from the stage name,
 * pretty-printed when the flag is set, and hands the same text on. The input reader is drained
 * into a string, so the stage returns a new source over that string and keeps the input's system
 * ID.
 */
package com.valtevik.chemistry.stages;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

import ro.dalvetec.ecss.css.csstopdf.facade.PrettyPrinterFacade;
import ro.dalvetec.util.IOUtil;

public class PrettyPrintStage implements Stage {

  private final static Logger logger = Logger.getLogger(PrettyPrintStage.class.getName());

  private boolean prettyPrint;
  private String name;

  public PrettyPrintStage(String name, boolean prettyPrint) {
    this.name = name;
    this.prettyPrint = prettyPrint;
  }

  @Override
  public StreamSource process(StreamSource in) throws StageException {
    // Only the character stream is used; a source that carries only a byte stream is rejected.
    Reader reader = in.getReader();
    if (reader == null) {
      throw new StageException("Cannot process null input", null);
    }
    
    String systemId = in.getSystemId();
    String read = null;
    try {
      // Reading consumes the input reader, which is why the output is rebuilt from this string
      // rather than passing the input source along.
      read = IOUtil.readReader(reader);
      logger.info("==============" + name + "==============");
      if (prettyPrint) {
        logger.info("\n" + PrettyPrinterFacade.prettyPrint(new StringReader(read), systemId));
      } else {
        logger.info("\n" + read);
      }
      logger.info("=============/" + name + "/=============");
    } catch (Exception e) {
      throw new StageException(e.getMessage(), e);
    }
    
    StreamSource out = new StreamSource(new StringReader(read));
    out.setSystemId(systemId);
    
    return out;
  }

}
