package com.valtevik.chemistry.css;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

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

/**
 * Stream filter that uses HtmlCleaner to normalize HTML inputs to XHTML.
 * 
 *
 */
public class HtmlNormalizer implements StreamFilter {

  /**
   * The encoding used to serialize the document.
   */
  private static final String ENCODING = "UTF-8";
  /**
   * Logger for logging.
   */
  private static final Logger log = Logger.getLogger(HtmlNormalizer.class.getName());

  /**
   * HTML detection marker.
   */
  private static final String DETECTION_MARKER = "HTML_DETECTION_MARKER";
  /**
   * Document detection buffer size.
   */
  private static final int BUFFER_SIZE = 131072;

  /**
   * Associated css hrefs.
   */
  private String[] cssHrefs;
  /**
   * Conversion options.
   */
  private OxygenPDFChemistryOptions options;
  /**
   * <code>true</code> if we have detected an HTML document during the last
   * filter operation.
   */
  private boolean htmlDetected;

  /**
   * Creates an HTML normalizer filter.
   * 
   * @param options Filter options.
   */
  public HtmlNormalizer(OxygenPDFChemistryOptions options) { 
    this.options = options;
  }

  @Override
  public StreamSource filter(StreamSource source) throws FilterException {
    StreamSource result = source;
    
    // This also replaces the source's reader with a buffered one rewound to the start, so the
    // returned source is readable from the beginning on either path.
    detectDocumentType(source);
    
    // htmlDetected and cssHrefs are found anew for each source; when detection reads nothing or
    // fails, the source is taken as no HTML, with no CSS.
    if (htmlDetected) {
      CleanerProperties props = new CleanerProperties();
      props.setTransResCharsToNCR(true);
      props.setKeepWhitespaceAndCommentsInHead(true);
      props.setAdvancedXmlEscape(true);
      props.setRecognizeUnicodeChars(false);
      
      // Also preserve the way the declarations look like.
      props.setOmitDoctypeDeclaration(false);
      props.setIgnoreQuestAndExclam(false);

      // The original reader is closed afterwards. On this path the returned source wraps a new
      // buffer instead.
      try (Reader sourceReader = source.getReader()) {
        HtmlCleaner cleaner = new HtmlCleaner(props);
        if (sourceReader != null) {
          TagNode cleanedNode = cleaner.clean(sourceReader);
          ByteArrayOutputStream serializationOutputStream = new ByteArrayOutputStream();
          SimpleXmlSerializer xmlSerializer = new SimpleXmlSerializer(props);
          xmlSerializer.writeToStream(cleanedNode, serializationOutputStream, ENCODING);

          if (log.isDebugEnabled()) {
            log.info("After HTML normalization:\n" + serializationOutputStream.toString(ENCODING));
          }
          
          serializationOutputStream.flush();
          
          // The bytes were serialized as UTF-8, so they are decoded with the same encoding.
          result = new StreamSource(new InputStreamReader(
              new ByteArrayInputStream(serializationOutputStream.toByteArray()), ENCODING));
          result.setSystemId(source.getSystemId());
        } else {
          throw new FilterException("The input source should contain a reader.", null);
        }
      } catch (IOException e) {
        throw new FilterException("Cannot read from the HTML document.", e);
      }
    }
    
    return result;
  }

  /**
   * Autodetect whether the InputSource refers to an HTML document or not.
   * @param source The stream source to detect.
   */
  private void detectDocumentType(StreamSource source) throws FilterException {
    htmlDetected = false;
    cssHrefs = null;
    if (source.getReader() == null) {
      throw new FilterException("The input source should contain a reader.", null);
    }
    // Mark the stream so that it can be reset after the detection
    Reader markedStream = new BufferedReader(source.getReader(), BUFFER_SIZE);
    try {
      // The mark limit equals the buffer size, so reset still works after reading up to 131072
      // chars.
      markedStream.mark(BUFFER_SIZE);

      char[] buff = new char[BUFFER_SIZE];
      // A single read may return fewer chars than are available. Detection sees only that prefix,
      // which is enough because the root start tag decides.
      int length = markedStream.read(buff);
      if (length > 0) {
        InputSource is = new InputSource();
        is.setSystemId(source.getSystemId());
        String contents = new String(buff, 0, length);
        is.setCharacterStream(new StringReader(contents));

        htmlDetected = isHtmlDocument(is);
        
        // The first parse consumed the previous reader, so CSS detection gets a fresh one over the
        // same prefix.
        is.setCharacterStream(new StringReader(contents));
        cssHrefs = detectCssHrefs(is);
      }
    } catch (Exception e) {
      log.info("Unable to detect the type of the document.", e);
    }

    try {
      // Rewinds so later stages read the whole document, including the part consumed during
      // detection.
      markedStream.reset();
      source.setReader(markedStream);
    } catch (IOException e) {
      throw new FilterException("Cannot reset the buffered reader used for HTML detection", e);
    }
  }

  /**
   * Detects the CSS associated with the document.
   * 
   * @param is Input source for parsing.
   * @return List of CSS HREFs detected in the source or <code>null</code> if none is
   * found or the source is not well formed HTML.
   */
  private String[] detectCssHrefs(InputSource is) {
    String[] cssHrefs = null;
    
    CSSDetectorFacade cssDetectorFacade = new CSSDetectorFacade();
    try {
      cssHrefs = cssDetectorFacade.detectCSS(is);
      if (cssHrefs != null) {
        for (String href : cssHrefs) {
          log.info("CSS: " + href);
        }
      }
    } catch (IOException e) {
      log.warn("The HTML heading could not be fully parsed. Possible in-document CSS associations are not detected.");
    }
    return cssHrefs;
  }

  /**
   * See if the document is well-formed and, if it is, its root node is an XHTML, HTML5 or
   * no-namespace html element.
   * @param is The stream to check.
   * @return <code>true</code> if well formed HTML, <code>false</code> otherwise.
   * @throws IOException If the stream cannot be read.
   */
  private boolean isHtmlDocument(InputSource is) throws IOException {
    boolean detected = false;
    
    // The handler stops parsing at the root start tag either way. Only the marker message signals
    // an HTML root.
    DefaultHandler handler = new DefaultHandler() {
      @Override
      public void startElement(String uri, String localName, String qName,
          Attributes attributes) throws SAXException {
        // It's XHTML or it's HTML5
    	if (("".equals(uri) || "http://www.w3.org/1999/xhtml".equals(uri) || uri.matches("https?://www.w3.org/TR/html.*"))
            && ("html".equalsIgnoreCase(localName) || "html".equalsIgnoreCase(qName))) {
	      throw new SAXException(DETECTION_MARKER);
	    } else {
	      throw new SAXException("HTML tag was't not detected in the first 5 tags.");
	    }
      }
    };
    
    try {
      XMLReader xr = XmlReaderFactory.createReader(options);
      xr.setContentHandler(handler);
      // Every external entity or DTD resolves to empty content, so nothing is fetched during
      // detection.
      xr.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String arg0, String arg1) throws SAXException, IOException {
          return new InputSource(new InputStream() {
            @Override
            public int read() throws IOException {
              return -1;
            }
          });
        }
      });
      xr.parse(is);
    } catch (SAXException sax) {
      // Any other SAX error, including one from a malformed document, leaves detected false.
      detected = DETECTION_MARKER.equals(sax.getMessage());
    }

    return detected;
  }

  /**
   * @return <code>true</code> if the last filter operation has detected 
   * an HTML document, <code>false</code> otherwise.
   */
  public boolean isHtmlDetected() {
    return htmlDetected;
  }

  /**
   * @return The CSS hrefs detected during the last filter operation, or <code>null</code>.
   */
  public String[] getCssHrefs() {
    return cssHrefs;
  }
}
