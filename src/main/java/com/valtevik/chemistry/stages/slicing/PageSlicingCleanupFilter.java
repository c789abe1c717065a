package com.valtevik.chemistry.stages.slicing;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * After the page slicing, there are page sequence that do not contain any
 * element or text.
 * 
 * This filter records such page sequences and removes them.
 * 
 *
 */
public class PageSlicingCleanupFilter extends XMLFilterImpl {

  /**
   * Constructor.
   * @param parent The parent reader.
   */
  public PageSlicingCleanupFilter(XMLReader parent) {
    super(parent);
  }

  /**
   * Logger for logging.
   */
  private static final Logger logger = Logger
      .getLogger(PageSlicingCleanupFilter.class.getName());
  /**
   * The recorded events.
   */
  private List<Event> record;
  /**
   * True if recording.
   */
  private boolean recording;
  /**
   * The current recording depth.
   */
  private int depth = 0;


  /**
   * While recording, an end that brings depth back to 0 closes the page-sequence itself with
   * nothing real inside. The whole record, including its start, is then dropped.
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    if (recording) {
      // A null attribute set marks an end event; replayEvents relies on this to tell starts from
      // ends.
      record.add(new Event(namespaceURI, localName, qName, null));
      depth--;
      if (depth == 0) {
        if (logger.isDebugEnabled()) {
          logger.debug("Discarding page sequence. No real content found in it.");
        }
        record = null;
        recording = false;
      }
    } else {
      superEndElement(namespaceURI, localName, qName);
    }
  }
  /**
   * Replay all the events.
   * @throws SAXException
   */
  private void replayEvents() throws SAXException {
    for (int i = 0; i < record.size(); i++) {
      Event event = record.get(i);
      if (event.atts != null) {
        superStartElement(event.namespaceURI, event.localName, event.qName,
            event.atts);
      } else {
        superEndElement(event.namespaceURI, event.localName, event.qName);
      }
    }
  }

  /**
   * Calls super endElement with logging.
   * @param namespaceURI The namespace URI.
   * @param localName The local name.
   * @param qName The qName.
   * @throws SAXException
   */
  private void superEndElement(String namespaceURI, String localName,
      String qName) throws SAXException {
    if (logger.isDebugEnabled()) {
      logger.debug("<< //" + qName + ">>");
    }
    super.endElement(namespaceURI, localName, qName);
  }

  /**
   * Calls super startElement.
   * @param namespaceURI The namespace URI.
   * @param localName The local name.
   * @param qName The qName.
   * @param atts The attributes.
   * @throws SAXException
   */
  private void superStartElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException {
    super.startElement(namespaceURI, localName, qName, atts);
  }
  
  @Override
  public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException {
    // Every page-sequence start begins a new record at depth 1. None of its events reach
    // downstream until something real flushes them.
    if ("page-sequence".equals(localName)
        && "http://www.w3.org/1998/CSS".equals(namespaceURI)) {
      depth = 1;
      if (logger.isDebugEnabled()) {
        logger.debug("Start recording");
      }
      record = new ArrayList<>();
      recording = true;
      
      record.add(new Event(namespaceURI, localName, qName, atts));
    } else if (recording) {
      record.add(new Event(namespaceURI, localName, qName, atts));
      depth++;
      
      // Elements reopened by the slicing filters carry css:synthetic. Only a non-synthetic element
      // counts as real content and flushes the record.
      String syntheticAtt =
          atts.getValue("http://www.w3.org/1998/CSS", "synthetic");

      if (syntheticAtt == null) {
        // Flush and stop the record.
        flushAndStopRecord();
      }
    } else {
      superStartElement(namespaceURI, localName, qName, atts);
    }
  }

  /**
   * Flush and stop the record.
   * @throws SAXException
   */
  private void flushAndStopRecord() throws SAXException {
    // Replay must come before the record is cleared, since replayEvents reads it.
    replayEvents();
    record = null;
    recording = false;
  }

  
  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException {
    if (recording) {
      // Whitespace-only text inside a recorded sequence is dropped, not deferred, so it is lost
      // even if the sequence is flushed later.
      if (!isWhitespace(ch, start, length)) {
        // Flush and stop the record.
        if (logger.isDebugEnabled()) {
          logger.debug("Flusing because of non-ws text.");
        }
        flushAndStopRecord();
        // The triggering text is sent after the replayed starts, so it lands inside them.
        super.characters(ch, start, length);
      } else if (logger.isDebugEnabled()) {
        logger.debug("Ignoring WS ");
      }
    } else {
      super.characters(ch, start, length);
    }
  }
  
  /**
   * Test if these characters represent whitespaces.
   * 
   * @param ch     The characters.
   * @param start  Starting offset.
   * @param length The chars length.
   * @return True if these characters represent whitespaces.
   */
  private static boolean isWhitespace(char[] ch, int start, int length) {
    // A zero length counts as whitespace.
    boolean isWs = true;
    int max = start + length;
    for (int i = start; i < max; i++) {
      if (!Character.isWhitespace(ch[i])) {
        isWs = false;
        break;
      }
    }
    return isWs;
  }

  /**
   * Processing instructions are dropped everywhere, not only inside recorded sequences.
   */
  @Override
  public void processingInstruction(String target, String data)
      throws SAXException {
    // Ignore
  }

  /**
   * Recorded event structure.
   * 
   *
   */
  private static class Event {
    /**
     * Namespace URI.
     */
    private String namespaceURI;
    /**
     * The loca name.
     */
    private String localName;
    /**
     * The qname.
     */
    private String qName;
    /**
     * The atts.
     */
    private Attributes atts;

    /**
     * Constructor. 
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param atts
     */
    private Event(String namespaceURI, String localName, String qName,
        Attributes atts) {
      this.namespaceURI = namespaceURI;
      this.localName = localName;
      this.qName = qName;
      // The attributes are copied because a SAX parser may reuse the Attributes object after the
      // callback returns.
      this.atts = atts == null ? null : new AttributesImpl(atts);

    }
  }
}
