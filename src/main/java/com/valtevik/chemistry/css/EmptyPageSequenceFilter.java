/*
 * Runs the styled document through a chain of SAX filters and returns the output as a new
 * in-memory stream. A fresh parser feeds either the non-W3C page slicing filter or the page
 * sequence builder, chosen by an option read in the constructor. The column span, reference
 * orientation and cleanup filters then wrap it in that order. Serializing through the copy
 * stylesheet pulls the events through the whole chain.
 */
package com.valtevik.chemistry.css;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.cssfo.PageSequenceBuilder;
import com.valtevik.chemistry.stages.Constants;
import com.valtevik.chemistry.stages.slicing.ColumnSpanSlicingFilter;
import com.valtevik.chemistry.stages.slicing.PageSlicingCleanupFilter;
import com.valtevik.chemistry.stages.slicing.PageSlicingFilter;
import com.valtevik.chemistry.stages.slicing.ReferenceOrientationFilter;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * Puts the styled content into page sequences, slices it for column spans and reference
 * orientation, and drops the empty page sequences.
 */
public class EmptyPageSequenceFilter implements StreamFilter {
  
  /**
   * True to use the non-W3C page slicing filter.
   */
  private boolean noW3CPageSplitPolicy;
  
  /**
   * Constructor.
   * 
   * @param options All options.
   */
  public EmptyPageSequenceFilter(OxygenPDFChemistryOptions options) {
    this.noW3CPageSplitPolicy = options.isNoW3CPageSplitPolicy();
  }
  
  @Override
  public StreamSource filter(StreamSource in) throws FilterException {
    try {
      XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      
      XMLFilter filter;
      // The option only picks the first filter; the three wrapping filters run in both cases.
      if (noW3CPageSplitPolicy) {
        filter = new PageSlicingFilter(xmlReader);
      } else {
        filter = new PageSequenceBuilder(xmlReader);
      }
      
      // Each filter takes the previous one as its parent, so the cleanup filter added last is
      // outermost and sees the events after all the others.
      filter = new ColumnSpanSlicingFilter(filter);
      filter = new ReferenceOrientationFilter(filter);
      filter = new PageSlicingCleanupFilter(filter);
      
      // A SAX parser reads the character stream when one is set and otherwise the byte stream; the
      // system id lets relative references resolve.
      InputSource input = new InputSource();
      input.setCharacterStream(in.getReader());
      input.setByteStream(in.getInputStream());
      input.setSystemId(in.getSystemId());
      
      // Identity transformer that serializes the filtered events.
      Transformer trans = XsltTransformerFactory.createTransformer(new ByteArrayInputStream(
          Constants.COPY_STYLE_CONTENT.getBytes("UTF-8")), "");

      StringWriter writer = new StringWriter();
      StreamResult result = new StreamResult(writer);
      trans.transform(new SAXSource(filter, input), result);
      // The whole output is buffered in a string, and the input's system id is carried over.
      StreamSource crtSS = new StreamSource();
      crtSS.setReader(new StringReader(writer.toString()));
      crtSS.setSystemId(in.getSystemId());
      
      return crtSS;
    } catch (Exception e) {
      throw new FilterException("Cannot slice the document by pages: " + e, e);
    }
  }

}
