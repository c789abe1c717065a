package com.valtevik.chemistry.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * Page sequences: built by EmptyPageSequenceFilter, merged and emptied by PageSlicer.
 */
public class EmptyPageSequenceFilterTest {

  /**
   * The first element starts a named page group, so the default sequence before it holds only the
   * root; a rest-of-sequence flag and a page counter reset reach their sequences.
   */
  @Test
  public void testPageSequencesBuiltMergedAndEmptied() throws Exception {
    String styled = "<doc xmlns:css='http://www.w3.org/1998/CSS' css:display='block'"
        + " xmlns:chfox='http://www.valtevik.com/chemistry/extensions/fop'>"
        + "<sec css:display='block' css:page='wide' css:oxy-page-group='start'><p css:display='block'>one</p></sec>"
        + "<p css:display='block' css:page='narrow' css:oxy-page-group='start' chfox:rest-of-sequence='rest'>two</p>"
        + "<p css:display='block' css:counter-reset='page 5' css:oxy-page-group='start'>three</p>"
        + "</doc>";
    String built = read(new EmptyPageSequenceFilter(new OxygenPDFChemistryOptions())
        .filter(new StreamSource(new StringReader(styled))));
    assertEquals("[<css:page-sequence page=\"css2fo-default\">, "
        + "<css:page-sequence page=\"wide\">, "
        + "<css:page-sequence page=\"narrow\" page-position=\"rest\">, "
        + "<css:page-sequence page=\"css2fo-default\" initial-page-number=\"5\">]",
        sequences(built).toString());
    // The last sequence and the root are closed after the last element.
    assertTrue(built.endsWith("</doc></css:page-sequence></css:root>"));

    String merged = read(new PageSlicer().filter(new StreamSource(new StringReader(built))));
    assertEquals("[<css:page-sequence page=\"wide\">, "
        + "<css:page-sequence page=\"narrow\" page-position=\"rest\">, "
        + "<css:page-sequence initial-page-number=\"5\" page=\"css2fo-default\">]",
        sequences(merged).toString());
    assertFalse(merged.contains("synthetic"));
  }

  /**
   * A page number reset inside a named page group keeps the group's page; the empty sequence
   * before it merges into it, and its string-set, two levels down, is carried over once.
   */
  @Test
  public void testNestedSequenceKeepsPageNameAndMetaMovesOnce() throws Exception {
    String styled = "<doc xmlns:css='http://www.w3.org/1998/CSS' css:display='block'>"
        + "<sec css:display='block' css:page='wide' css:oxy-page-group='start'><css:string-set name='t'/>"
        + "<p css:display='block' css:counter-reset='page 1'>two</p></sec></doc>";
    String built = read(new EmptyPageSequenceFilter(new OxygenPDFChemistryOptions())
        .filter(new StreamSource(new StringReader(styled))));
    assertEquals("[<css:page-sequence page=\"css2fo-default\">, <css:page-sequence page=\"wide\">, "
        + "<css:page-sequence page=\"wide\" initial-page-number=\"1\">]", sequences(built).toString());

    String merged = read(new PageSlicer().filter(new StreamSource(new StringReader(built))));
    assertEquals("[<css:page-sequence initial-page-number=\"1\" page=\"wide\">]", sequences(merged).toString());
    assertEquals(1, merged.split("<css:string-set", -1).length - 1);
  }

  private static List<String> sequences(String xml) {
    List<String> found = new ArrayList<>();
    Matcher m = Pattern.compile("<css:page-sequence[^>]*>").matcher(xml);
    while (m.find()) {
      found.add(m.group());
    }
    return found;
  }

  private static String read(StreamSource source) {
    return new BufferedReader(source.getReader()).lines().collect(Collectors.joining("\n"));
  }
}
