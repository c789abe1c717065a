/*
 * Decides whether the input is HTML and finds CSS references by parsing only the first chunk of
 * the text. Only if the input is HTML is it cleaned with HtmlCleaner and serialized as XML in
 * UTF-8. The results of detection stay in instance fields that isHtml and getDetectedCSSs read
 * after process, so each call overwrites them and one instance serves one document at a time.
 */
package com.valtevik.chemistry.stages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.ecss.css.csstopdf.facade.CSSDetectorFacade;

public class Stage_0_NormalizeInputHTMLAndDetectCSS implements Stage {

  private static final String UTF_8 = "UTF-8";
  private static final Logger logger = Logger.getLogger(Stage_0_NormalizeInputHTMLAndDetectCSS.class.getName());
  private static final String HTML_DETECTION_MARKER = "HTML_DETECTION_MARKER";
  /**
   * Serves as both the read buffer and the mark limit, so at most 131072 characters of the
   * document are examined.
   */
  private static final int HTML_DETECTION_BUF_SIZE = 131072;
  private String[] detectedCSSs;
  private boolean isHtml;

  @Override
  public StreamSource process(StreamSource in)
      throws StageException {
    StreamSource toReturn = in;
    
    // Detection must come first: it replaces the input's reader with a buffered one reset to the
    // start, and that reader is what the cleaner reads below.
    detect(in);
    if (isHtml) {
      CleanerProperties props = new CleanerProperties();

      props.setTransResCharsToNCR(true);
      props.setKeepWhitespaceAndCommentsInHead(true);
      props.setAdvancedXmlEscape(true);
      props.setRecognizeUnicodeChars(false);
      props.setOmitDoctypeDeclaration(false);
      props.setIgnoreQuestAndExclam(false);

      // Try-with-resources closes the buffered reader once cleaning finishes, because the returned
      // source no longer needs it.
      try (Reader reader = in.getReader()) {

        TagNode tagNode = null;
        HtmlCleaner htmlCleaner = new HtmlCleaner(props);
        if (reader != null) {
          tagNode = htmlCleaner.clean(reader);
        } else {
          throw new StageException("The input source should contain a reader.", null); 
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The serializer writes UTF-8 bytes, and the reader below decodes them with the same
        // charset, so characters survive the round trip.
        new SimpleXmlSerializer(props).writeToStream(tagNode, baos, UTF_8);
        
        if (logger.isDebugEnabled()) {
			logger.info("After HTML normalization:\n" + baos.toString(UTF_8));
		}
        
        baos.flush();
        
        // The cleaned document replaces the input, keeping its system ID.
        toReturn = new StreamSource(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), UTF_8));
		toReturn.setSystemId(in.getSystemId());
      } catch (IOException e) {
        throw new StageException("Cannot read from the HTML document.", e);
      }
    }

    return toReturn;
  }

  private void detect(StreamSource in) throws StageException {
	// Both fields are cleared first so that a failed detection leaves isHtml false and the CSS
	// list null.
	isHtml = false;
	detectedCSSs = null;
	if (in.getReader() == null) {
	  throw new StageException("The input source should contain a reader.", null);
	}
	// The reader is buffered so it can be marked and rewound after the peek, letting the same
	// characters be read again later.
	Reader original = new BufferedReader(in.getReader(), HTML_DETECTION_BUF_SIZE);
    try {
      // The mark limit equals the buffer size, so reset stays valid after reading up to that many
      // characters.
      original.mark(HTML_DETECTION_BUF_SIZE);
      
      char[] cbuf = new char[HTML_DETECTION_BUF_SIZE];
      // A single read may return fewer characters than the buffer holds; only those characters
      // form the header that is examined.
      int rd = original.read(cbuf);
      if (rd > 0) {
        InputSource inputSource = new InputSource();
		inputSource.setSystemId(in.getSystemId());
        
        String header = new String(cbuf, 0, rd);
        StringReader reader = new StringReader(header);
        inputSource.setCharacterStream(reader);

        isHtml = detectIsHtml(inputSource);
        
  		// The first parse consumed the previous reader, so the same header text is wrapped again
  		// for CSS detection.
  		reader = new StringReader(header);
        inputSource.setCharacterStream(reader);

        detectedCSSs = detectCSSs(inputSource);
      }
    } catch (Exception ex) {
      logger.info("Unable to detect the type of the document.", ex);      
	}
    
    // The reset always runs, even after a failure, so later stages read the document from its
    // start.
    try {
      original.reset();
      in.setReader(original);
    } catch (IOException ex) {
      throw new StageException("Cannot reset the buffered reader used for HTML detection", ex);
    }
  }

	/**
	 * Returns null when the facade finds nothing or the header cannot be parsed, since an
	 * IOException is logged and not rethrown.
	 */
	private String[] detectCSSs(InputSource in) {
		String[] detectCSS = null;
		CSSDetectorFacade detector = new CSSDetectorFacade();
		try {
			detectCSS = detector.detectCSS(in);
			if(detectCSS != null){
				for (String dcss : detectCSS) {
					logger.info("CSS: " + dcss);
				}
			}
		} catch (IOException e) {
			logger.warn("The HTML heading could not be fully parsed. Possible in-document CSS associations are not detected.");
		}
		return detectCSS;
	}

  private boolean detectIsHtml(InputSource inputSource)
      throws ParserConfigurationException, IOException {
    boolean toReturn = false;
    
    // Stops the parsing at the first element, signaling whether it is the HTML root
    DefaultHandler handler = new DefaultHandler() {

      @Override
      public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
        // The root counts as HTML only in no namespace, or in a namespace matching the w3.org TR
        // html pattern, with an html local or qualified name in any case.
        if (("".equals(namespace) || namespace.matches("https?://www.w3.org/TR/html.*"))
            && ("html".equalsIgnoreCase(localName) || 
                "html".equalsIgnoreCase(qName))) {
          throw new SAXException(HTML_DETECTION_MARKER);
        } else {
          throw new SAXException("HTML tag was't not detected in the first 5 tags.");
        }
      }
    };
    
    try {
      SAXParser newSAXParser = SAXParserFactory.newInstance().newSAXParser();
      XMLReader xmlReader = newSAXParser.getXMLReader();

      xmlReader.setContentHandler(handler);
      // Every external entity resolves to an empty stream, so DTDs named in a doctype are not
      // fetched during detection.
      xmlReader.setEntityResolver(new EntityResolver() {

        @Override
        public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException {
          // Ignore any entities
          return new InputSource(new InputStream() {
            @Override
            public int read() throws IOException { return -1; }
          });
        }});
      xmlReader.parse(inputSource);
      
    } catch (SAXException e) {
      // Only the marker message means true; any other parse error, including malformed text before
      // the root, gives false.
      if (HTML_DETECTION_MARKER.equals(e.getMessage())) {
        toReturn = true;
      }
    }
    
    return toReturn;
  }

  public boolean isHtml() {
    return isHtml;
  }

  public String[] getDetectedCSSs() {
    return detectedCSSs;
  }

}
