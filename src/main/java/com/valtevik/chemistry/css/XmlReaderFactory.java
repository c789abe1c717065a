package com.valtevik.chemistry.css;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ro.dalvetec.ecss.css.csstopdf.facade.CatalogResolverFacade;

/**
 * Creates the XML readers used by the pipeline.
 */
public class XmlReaderFactory {

  /**
   * Creates a namespace aware, non validating reader. It loads the external DTD (entities and
   * default attributes), expands XIncludes and resolves through the XML catalogs.
   * 
   * @param options All options.
   * @return The reader.
   * @throws SAXException If the reader cannot be created.
   */
  public static XMLReader createReader(OxygenPDFChemistryOptions options) throws SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setXIncludeAware(true);
    try {
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // Without catalogs the parser fetches the system IDs itself.
      if (CatalogResolverFacade.getResolver() != null) {
        reader.setEntityResolver(CatalogResolverFacade.getResolver());
      }
      return reader;
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }
}
