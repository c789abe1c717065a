/* Stand-in for the outside parser factory: a namespace-aware, non-validating JAXP SAX reader. */
package ro.dalvetec.xml.parser;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates XML readers.
 */
public class ParserCreator {

  /**
   * @return A namespace-aware reader that does not validate.
   * @throws SAXException When no reader can be created.
   */
  public static XMLReader newXRNoValid() throws SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(false);
    try {
      return factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }
}
