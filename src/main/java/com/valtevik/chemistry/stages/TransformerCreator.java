package com.valtevik.chemistry.stages;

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
 * Utility class for creating transformer objects.
 * 
 */
public class TransformerCreator {
	/**
	 * Logger for logging.
	 */
	private static final Logger logger = Logger.getLogger(TransformerCreator.class.getName());

	/**
	 * Message collector implementation. Collects each message in a string and logs it.
	 * 
	 */
	public static class MessageCollectorImpl extends XMLEmitter {
		/**
		 * Reset for every message in startDocument, so one terminating message does not mark later
		 * ones.
		 */
		boolean abort = false;
		
	    /**
	     * Create the string output writer.
	     * @see net.sf.saxon.serialize.XMLEmitter#startDocument(int)
	     */
		@Override
		public void startDocument(int properties) throws XPathException {
			// A new writer per xsl:message keeps each message's text separate in the log.
			setWriter(new StringWriter());
		    // Terminate flag of the message.
		    this.abort = (properties & ReceiverOptions.TERMINATE) != 0;
		    // The writer is set before the superclass starts the document so that this message is
		    // serialized into it.
		    super.startDocument(properties);
		}

		/**
		 * Logs message.
		 * @see net.sf.saxon.serialize.XMLEmitter#endDocument()
		 */
		public void endDocument() throws XPathException {
			// The superclass endDocument is not called. The text gathered so far is logged, as an
			// error when the terminate flag was set.
			String message = getWriter().toString();
	    	if(abort) {
	    		logger.error("xsl:message[@terminate='yes'] : " + message);
	    	} else {
	    		logger.info("xsl:message: " + message);
	    	}
		}
		
		/**
		 * Nothing
		 * @see net.sf.saxon.serialize.XMLEmitter#close()
		 */
	    public void close() {
	    }
	}
	
	/**
	 * Logger used by the error listener.
	 */
	private static net.sf.saxon.lib.Logger errorListenerLogger = new net.sf.saxon.lib.Logger() {
		public void println(String message, int severity) {
			// Severities outside 0 to 3 are logged as errors.
			switch(severity) {
				case INFO:
					logger.info(message);
					break;
				case WARNING:
					logger.warn(message);
					break;
				case ERROR:
					logger.error(message);
					break;
				case DISASTER:
					logger.fatal(message);
					break;
				default:
					logger.error(message);
					break;
			}
		}
		public StreamResult asStreamResult() {
			// All output goes to log4j, so no stream is offered.
			return null;
		}
	};
	
	/**
	 * Create a Saxon transformer that logs its errors and messages.
	 * 
	 * @param inputStream 		The input stream containing the XSLT.
	 * @param systemId			System id. May be null.
	 * 
	 * @return The transformer.
	 * 
	 * @throws StageException
	 */
	public static Transformer createTransformer(InputStream inputStream, String systemId) throws StageException {
		try {
			// Force Saxon TransformerFactory.
			TransformerFactoryImpl saxonTransformerFactory = new TransformerFactoryImpl();
		    
		    // The factory is instantiated directly rather than found through JAXP lookup, so the
		    // cast to Saxon's TransformerImpl holds whatever other factories are on the classpath.
		    // The cast is needed for getUnderlyingController.
		    TransformerImpl transformer = (TransformerImpl) saxonTransformerFactory.newTransformer(
		    		new StreamSource(inputStream, systemId));

		    // Set the error listener.
			StandardErrorListener errorListener = new StandardErrorListener();
			errorListener.setLogger(errorListenerLogger);
			transformer.setErrorListener(errorListener);
		    // ... and the message emitter.
			transformer.getUnderlyingController().setMessageEmitter(new MessageCollectorImpl());			
		    return transformer;
		} catch (TransformerConfigurationException e) {
			// Stylesheet compile failures surface here, wrapped in a StageException.
			throw new StageException("Cannot create transformer, because: " + e, e);
		}
	}
}
