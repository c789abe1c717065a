/*
 * Runs input XML through an XSLT stylesheet and returns the transformed text as a new stream
 * source. The stylesheet location is resolved once, at construction. On each call to process, the
 * stylesheet is opened and compiled again, any parameters from getParameters are applied, and the
 * input is parsed by a non-validating SAX reader. The whole result is buffered in memory.
 */
package com.valtevik.chemistry.stages;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ro.dalvetec.xml.parser.ParserCreator;

public class StageXSLT implements Stage {
  
  
	private static final Logger logger = Logger.getLogger(StageXSLT.class.getName());

  
  private URL xslt;

	/**
	 * Resolution tries a classpath resource first, then the id as a URL, then the id as a file
	 * path. If all three fail, xslt stays null, which is only logged here and makes process throw
	 * later.
	 */
	public StageXSLT(String resourceId) {
		this.xslt = getClass().getClassLoader().getResource(resourceId);
		if(xslt == null){
			try {
				xslt = new URL(resourceId);
			} catch (MalformedURLException e) {
				try {
					xslt = new File(resourceId).toURI().toURL();
				} catch (MalformedURLException e1) {
					logger.error("Cannot load " + resourceId + ".");
				}
			}
		}
	}



	/**
	 * A name and value pair that process passes to Transformer.setParameter.
	 */
	protected static class Parameter {
		private String name;
		private Object value;
		
		protected Parameter(String name, Object value) {
			super();
			this.name = name;
			this.value = value;
		}
		
		public String getName() {
			return name;
		}
		public Object getValue() {
			return value;
		}
	}
	
	@Override
	public StreamSource process(StreamSource in) throws StageException {
		if(xslt == null) {
			throw new StageException("The XSLT stylesheet used by this stage could not be found. Abort processing.", null);
		}
		try(InputStream inputStream = xslt.openStream()) { 
			// The stylesheet URL serves as its system ID, so relative imports inside it resolve
			// against its own location.
			String systemId = xslt.toString();
			
			Transformer transformer = TransformerCreator.createTransformer(inputStream, systemId);
			List<Parameter> params = getParameters();
			if(params != null){
				for (Parameter parameter : params) {
					transformer.setParameter(parameter.getName(), parameter.getValue());
				}
			}
			
			StringWriter wr = new StringWriter();
			Result result = new StreamResult(wr);
 		
			// The input's system ID lets relative references in the document resolve. Both streams
			// are set, and SAX prefers the character stream whenever it is not null.
			InputSource inputSource = new InputSource(in.getSystemId());
			inputSource.setCharacterStream(in.getReader());
			inputSource.setByteStream(in.getInputStream());

			XMLReader reader = ParserCreator.newXRNoValid();
			SAXSource saxSource = new SAXSource(reader,	inputSource);
			transformer.transform(saxSource, result);

			// The output keeps the input's system ID, not the stylesheet's, so later stages still
			// resolve against the source document.
			StreamSource out = new StreamSource(new StringReader(wr.getBuffer().toString()));
			out.setSystemId(in.getSystemId());
			
			return out;
		} catch (Exception e) {
		  logger.warn(e);
		  throw new StageException("Exception when processing '" + xslt + "': " + e.getMessage(), e);
		}
	}
	
	/**
	 * Subclasses override this to supply stylesheet parameters; null means none are set.
	 */
	protected List<Parameter> getParameters() throws StageException {
		return null;
	}
}
