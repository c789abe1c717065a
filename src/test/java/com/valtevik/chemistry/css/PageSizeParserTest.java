package com.valtevik.chemistry.css;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.w3c.css.sac.InputSource;

import com.steadystate.css.parser.SACParserCSS3;

/**
 * The <code>size</code> values of the page rules.
 */
public class PageSizeParserTest {

  /**
   * Two lengths, one length (a square), a named size with an orientation, and an orientation
   * alone.
   */
  @Test
  public void testPageSizeParsing() throws Exception {
    assertEquals("null 100.0mm 150.0mm null", parse("100mm 150mm"));
    assertEquals("null 5.0in 5.0in null", parse("5in"));
    assertEquals("A4 8.27in 11.69in landscape", parse("a4 landscape"));
    assertEquals("US-LETTER 8.5in 11.0in null", parse("auto"));
    assertEquals("null null null landscape", parse("landscape"));
  }

  private static String parse(String value) throws Exception {
    PageSizeParser.PageSize size = new PageSizeParser().parsePageSize(
        new SACParserCSS3().parsePropertyValue(new InputSource(new StringReader(value))));
    return size.getName() + " " + size.getWidth() + " " + size.getHeight() + " " + size.getOrientation();
  }
}
