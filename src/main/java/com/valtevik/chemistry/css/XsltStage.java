/*
 * Runs one XSLT transform as a stage of the filter chain. The constructor resolves the stylesheet
 * location to a URL. Each filter call opens and compiles the stylesheet, sets the parameters that
 * subclasses return from getParameters, and parses the input with an XML reader built from the
 * options. It returns the result as an in-memory string source that keeps the input's system id.
 */
package com.valtevik.chemistry.css;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XsltStage implements StreamFilter {

	/**
	 * Logger for logging.
	 */
	private static final Logger LOG = Logger.getLogger(XsltStage.class.getName());

	private URL stylesheetUrl;
	private OxygenPDFChemistryOptions options;

	public XsltStage(String stylesheet, OxygenPDFChemistryOptions options) {
		this.options = options;

		// The location is resolved in this order: a classpath resource, then an absolute URL, then
		// a file path. The file is not checked for existence here; a missing file fails only when
		// filter opens the stream.
		stylesheetUrl = getClass().getClassLoader().getResource(stylesheet);
		if (stylesheetUrl == null) {
			try {
				/* Try to resolve it as a URL. */
				stylesheetUrl = new URL(stylesheet);
			} catch (MalformedURLException ex) {
				try {
					// Now resolve it as file path.
					stylesheetUrl = new File(stylesheet).toURI().toURL();
				} catch (MalformedURLException ex2) {
					// The stage is still created, and the error surfaces as a FilterException when
					// filter runs.
					LOG.error("Cannot load " + stylesheet + ".");
				}
			}
		}
	}

	@Override
	public StreamSource filter(StreamSource input) throws FilterException {
		// Set only when all three ways of resolving the location failed in the constructor.
		if (stylesheetUrl == null) {
			throw new FilterException("The XSLT stylesheet used by this stage could not be found. "
							+ "Abort processing.", null);
		}

		// The stylesheet is read and compiled again on every call, and the stream is closed
		// afterwards.
		try (InputStream xslStream = stylesheetUrl.openStream()) {
			Transformer transformer = XsltTransformerFactory.createTransformer(
					xslStream, stylesheetUrl.toString());

			List<Parameter> params = getParameters();
			if (params != null) {
				for (Parameter p: params) {
					transformer.setParameter(p.getName(), p.getValue());
				}
			}

			StringWriter resultWriter = new StringWriter();
			StreamResult result = new StreamResult(resultWriter);
			InputSource src = new InputSource(input.getSystemId());
			// Both streams are passed on; an InputSource's character stream, when present, takes
			// precedence over the byte stream.
			src.setCharacterStream(input.getReader());
			src.setByteStream(input.getInputStream());
			XMLReader reader = XmlReaderFactory.createReader(options);
			SAXSource source = new SAXSource(reader, src);
			transformer.transform(source, result);

			// The whole result is buffered in memory as one string before it is passed on.
			StreamSource out = new StreamSource(new StringReader(resultWriter.getBuffer().toString()));
			out.setSystemId(input.getSystemId());
			return out;
		} catch (Exception ex) {
			LOG.warn(ex);
			throw new FilterException("Exception when processing '" + stylesheetUrl + "': "
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * By default there are no parameters; the null return is skipped in filter.
	 */
	protected List<Parameter> getParameters() throws FilterException {
		return null;
	}

	/**
	 * The value is passed as is to Transformer.setParameter, so it may be any object the XSLT
	 * processor accepts.
	 */
	protected static class Parameter {

		private String name;
		private Object value;

		protected Parameter(String name, Object value) {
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
}
