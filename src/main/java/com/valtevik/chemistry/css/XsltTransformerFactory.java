package com.valtevik.chemistry.css;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;

import org.apache.log4j.Logger;

/**
 * Creates Saxon transformers whose diagnostics and xsl:message output go to log4j.
 */
public class XsltTransformerFactory {
  /**
   * Logger for logging.
   */
  private static final Logger LOG = Logger.getLogger(XsltTransformerFactory.class.getName());
  
  /**
   * Saxon logger.
   */
  private static net.sf.saxon.lib.Logger SAXON_LOGGER = new net.sf.saxon.lib.Logger() {
    @Override
    public void println(String msg, int severity) {
      // Saxon severities map to log4j levels, and an unknown severity is logged as an error.
      switch(severity) {
      case net.sf.saxon.lib.Logger.INFO:
        LOG.info(msg);
        break;
      case net.sf.saxon.lib.Logger.WARNING:
        LOG.warn(msg);
        break;
      case net.sf.saxon.lib.Logger.ERROR:
        LOG.error(msg);
        break;
      case net.sf.saxon.lib.Logger.DISASTER:
        LOG.fatal(msg);
        break;
      default:
        LOG.error(msg);
        break;
      }
    }
    
    @Override
    public StreamResult asStreamResult() {
      // No stream is offered, so output goes only through println.
      return null;
    }
  };
  
  /**
   * Create a transformer.
   * 
   * @param stylesheet The stylesheet
   * @param systemID The system ID of the stylesheet.
   * @return The transformer.
   * 
   * @throws FilterException When the transformer cannot be created.
   */
  public static Transformer createTransformer(InputStream stylesheet, String systemID) throws FilterException {
    // Obtain the TransformerFactory
    try {
      TransformerFactoryImpl fact = new TransformerFactoryImpl();
      // Saxon's XSLT namespace check is turned off for stylesheets loaded here.
      fact.setFeature("http://saxon.sf.net/feature/suppressXsltNamespaceCheck", true);
      //XSLT stylesheet
      TransformerImpl transf = (TransformerImpl)fact.newTransformer(
          new StreamSource(stylesheet, systemID));
      StandardErrorListener stdErrorListener = new StandardErrorListener();
      stdErrorListener.setLogger(SAXON_LOGGER);
      transf.setErrorListener(stdErrorListener);

      // Set the message emitter that will be used for <xsl:message> and error messages, to our custom
      // implementation
      transf.getUnderlyingController().setMessageEmitter(new MessageEmitter());

      return transf;
    } catch (TransformerConfigurationException e) {
      // A configuration failure is rethrown as a FilterException that keeps the cause.
      throw new FilterException("Cannot create transformer, because: " + e, e);
    }
  }
  
  /**
   * This class redirects the xsl:message output to the logger.
   */
  public static class MessageEmitter
      extends XMLEmitter {

    /**
     * Flag for the known terminate marker.
     */
    boolean terminate = false;

    /**
     * @see net.sf.saxon.serialize.XMLEmitter#startDocument(int)
     */
    @Override
    public void startDocument(int properties)
        throws XPathException {
      // Set a string writer to receive the message text
      setWriter(new StringWriter());
      // terminate flag of the message
      terminate = (properties & ReceiverOptions.TERMINATE) != 0;
      // A fresh writer for every message keeps each message in its own log entry.
      super.startDocument(properties);
    }

    /**
     * @see net.sf.saxon.serialize.XMLEmitter#endDocument()
     */
    @Override
    public void endDocument()
        throws XPathException {
      // super.endDocument is not called. The collected text is logged instead.
      String msg = getWriter().toString();
      if (terminate) {
        LOG.error("xsl:message[@terminate='yes'] : " + msg);
      } else {
        LOG.info("xsl:message: " + msg);
      }
    }

    /**
     * Empty close method, the writer is not closed.
     */
    @Override
    public void close() {
    }
  }
}
