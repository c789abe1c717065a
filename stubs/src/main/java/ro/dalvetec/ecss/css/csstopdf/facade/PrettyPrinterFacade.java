/* Stand-in for the outside CSS engine's pretty printer: a JAXP identity transform with indenting. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Indents XML for dumps and logs.
 */
public class PrettyPrinterFacade {

  /**
   * Pretty prints an XML document.
   * 
   * @param xml The document.
   * @param systemId The system ID of the document, used to resolve relative references.
   * @return The indented document.
   * @throws IOException When the document cannot be parsed.
   */
  public static String prettyPrint(Reader xml, String systemId) throws IOException {
    try {
      return indent(new StreamSource(xml, systemId));
    } catch (TransformerException e) {
      throw new IOException(e.getMessageAndLocation(), e);
    }
  }

  /**
   * Pretty prints an XML document.
   * 
   * @param xml The document.
   * @return The indented document, or the document as it was when it cannot be parsed.
   */
  public static String prettyPrint(String xml) {
    try {
      return indent(new StreamSource(new StringReader(xml)));
    } catch (TransformerException e) {
      return xml;
    }
  }

  /**
   * Copies the source through an identity transform that indents.
   * 
   * @param source The source.
   * @return The indented document.
   * @throws TransformerException When the source cannot be parsed.
   */
  private static String indent(Source source) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    StringWriter out = new StringWriter();
    transformer.transform(source, new StreamResult(out));
    return out.toString();
  }
}
