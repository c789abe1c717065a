/*
 * Tests for CssDecorator run one style sheet through the decorator, parse its filtered output back
 * into a DOM, and read the results with XPath. The three static helpers build the decorator, run
 * it and query the result, and every test goes through them in that order. The tests cover the
 * cascade, inheritance, generated content, the placement of table cells after row and column
 * spans, and clones of lexical styles.
 */
package com.valtevik.chemistry.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.Document;
import org.w3c.flute.parser.LexicalUnitImpl;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.stages.Stage_2_SetStyleAttributes;

import ro.dalvetec.ecss.css.Styles;

/**
 * The CSS decoration of a document: computed styles as css:* attributes and the generated
 * content as css:* elements.
 */
public class CssDecoratorTest {

  /**
   * Decorates a document.
   * 
   * @param decorator The decorator.
   * @param xml The document.
   * @return The decorated document.
   */
  static Document decorate(CssDecorator decorator, String xml) throws Exception {
    // The system id gives the in-memory document a location, as a source read from a file would
    // have.
    StreamSource source = new StreamSource(new StringReader(xml), "file:/doc.xml");
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness keeps the css:* attributes and elements in their namespace, so the css
    // prefix in the XPath queries can match them.
    factory.setNamespaceAware(true);
    // The decorated text is parsed again; SAX's InputSource is named in full because the CSS
    // InputSource is the imported one.
    return factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(decorator.filter(source).getReader()));
  }

  /**
   * @return A decorator with one style sheet after the default one.
   */
  static CssDecorator decorator(String css) {
    InputSource sheet = new InputSource(new StringReader(css));
    sheet.setURI("file:/style.css");
    // Each call builds its own AttrValueCache and default options, so no test shares them with
    // another.
    return new CssDecorator(new InputSource[] {sheet}, new AttrValueCache(), true, new OxygenPDFChemistryOptions());
  }

  /**
   * @return The string value of an XPath expression, "css" bound to the CSS namespace.
   */
  static String xpath(Document doc, String expression) throws Exception {
    XPath xpath = XPathFactory.newInstance().newXPath();
    // Every prefix maps to the CSS namespace; unprefixed names in XPath never consult this
    // context, so /doc, p and the rest stay in no namespace.
    xpath.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {
      @Override
      public String getNamespaceURI(String prefix) {
        return "http://www.w3.org/1998/CSS";
      }

      @Override
      public String getPrefix(String namespaceURI) {
        return "css";
      }

      @Override
      public java.util.Iterator<String> getPrefixes(String namespaceURI) {
        return null;
      }
    });
    // With no result type the string value comes back, and a missing node gives the empty string
    // that the inheritance check expects.
    return xpath.evaluate(expression, doc);
  }

  @Test
  public void writesStylesAndGeneratedContent() throws Exception {
    Document doc = decorate(decorator(
        "doc { display: block; font-size: 10pt; color: blue }"
        + "h { display: block; counter-increment: chap; string-set: title content(); bookmark-label: content() }"
        + "h::before { content: 'Chapter ' counter(chap, upper-roman) '. ' }"
        + "h::after { content: oxy_label(text, ' (new)', styles, '* { color: red; font-weight: bold }') }"
        + "p { display: block; color: blue } b { color: red }"),
        "<doc><h>Intro</h><p>Text <b>bold</b></p></doc>");

    assertEquals("block", xpath(doc, "/doc/@css:display"));
    assertEquals("10pt", xpath(doc, "/doc/@css:font-size"));
    // Inherited values are written only where they differ from the parent.
    assertEquals("", xpath(doc, "/doc/p/@css:color"));
    assertEquals("red", xpath(doc, "/doc/p/b/@css:color"));
    // Display is not inherited, so b gets the initial inline, which differs from its parent's
    // block, even with no rule of its own.
    assertEquals("inline", xpath(doc, "/doc/p/b/@css:display"));
    assertEquals("Chapter ", xpath(doc, "/doc/h/css:before/css:text[1]"));
    // The h rule increments chap once, from 0 to 1, and upper-roman writes 1 as I.
    assertEquals("I", xpath(doc, "/doc/h/css:before/css:counter[@name='chap']/@value"));
    // A label carries its own styles.
    assertEquals(" (new) red bold", xpath(doc, "concat(/doc/h/css:after/css:text, ' ', /doc/h/css:after/css:text/@css:color,"
        + " ' ', /doc/h/css:after/css:text/@css:font-weight)"));
    // content() takes the heading's own text, Intro, without the Chapter prefix of its before
    // content.
    assertEquals("Intro", xpath(doc, "/doc/h/css:string-set[@name='title']/css:text"));
    assertEquals("Intro", xpath(doc, "/doc/h/css:bookmark-label/css:text"));
  }

  @Test
  public void importanceThenSpecificityThenOrderDecide() throws Exception {
    Document doc = decorate(decorator(
        "p { display: block } p.x { color: green } p { color: red }"
        + "p { font-style: italic !important } #i { font-style: normal }"),
        "<doc><p class='x' id='i'>a</p><p>b</p></doc>");

    // p.x is more specific than p, so green wins although the red rule comes later.
    assertEquals("green", xpath(doc, "/doc/p[1]/@css:color"));
    assertEquals("red", xpath(doc, "/doc/p[2]/@css:color"));
    // The !important declaration on a plain type selector beats the id selector's normal one.
    assertEquals("italic", xpath(doc, "/doc/p[1]/@css:font-style"));
  }

  @Test
  public void tableCellsAfterSpansGetTheirRowAndColumn() throws Exception {
    Document doc = decorate(decorator(
        "t { display: table } r { display: table-row } c { display: table-cell }"),
        "<t><r><c colspan='2'>A</c><c rowspan='2'>B</c></r><r><c>C</c><c>D</c></r></t>");

    // Row 1: A spans columns 1 and 2, so B lands in column 3 and, with rowspan 2, also fills
    // column 3 of row 2.
    assertEquals("1 3", xpath(doc, "concat(/t/r[1]/c[2]/@css:table-row, ' ', /t/r[1]/c[2]/@css:table-column)"));
    // Row 2: C takes column 1 and D column 2.
    assertEquals("2 2", xpath(doc, "concat(/t/r[2]/c[2]/@css:table-row, ' ', /t/r[2]/c[2]/@css:table-column)"));
  }

  /**
   * A clone of styles that keep lexical units has units of its own: setting a property on the
   * clone leaves the original's unit.
   */
  @Test
  public void clonedLexicalStylesKeepTheirOwnUnits() throws Exception {
    for (Supplier<Styles> styles : java.util.Arrays.<Supplier<Styles>>asList(
        CssDecorator.LexicalStyles::new, Stage_2_SetStyleAttributes.StylesWithLU::new)) {
      Styles original = styles.get();
      LexicalUnitImpl red = LexicalUnitImpl.createIdent(1, 1, null, "red");
      original.setProperty(Styles.KEY_COLOR, "red", red);
      Styles copy = (Styles) original.clone();
      copy.setProperty(Styles.KEY_COLOR, "blue", LexicalUnitImpl.createIdent(1, 1, null, "blue"));
      assertSame(red, original.getLexicalUnit(Styles.KEY_COLOR));
      // A new clone still returns the very same red unit, so the clone holds the unit itself while
      // keeping its own property table.
      assertSame(red, ((Styles) original.clone()).getLexicalUnit(Styles.KEY_COLOR));
    }
  }
}
