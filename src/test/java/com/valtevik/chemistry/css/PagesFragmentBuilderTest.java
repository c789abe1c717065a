package com.valtevik.chemistry.css;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

/**
 * The 'pages' fragment made of the @page rules.
 */
public class PagesFragmentBuilderTest {

  @Test
  public void pageSizeAndMarginBoxContent() throws Exception {
    CssDecorator decorator = CssDecoratorTest.decorator(
        "@page { size: A4; margin: 2cm; @top-center { content: 'Page ' counter(page) } }");
    CssDecoratorTest.decorate(decorator, "<doc/>");
    PagesFragmentBuilder builder = new PagesFragmentBuilder(decorator, decorator.getStyleSheetFacade(),
        new AttrValueCache(), new OxygenPDFChemistryOptions());

    List<XsltStage.Parameter> parameters = builder.getParameters();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    doc.appendChild(doc.importNode((Element) parameters.get(0).getValue(), true));

    assertEquals("8.27in 11.69in 2cm", CssDecoratorTest.xpath(doc, "concat("
        + "/css:pages/css:page/css:property[@name='width']/@value, ' ', "
        + "/css:pages/css:page/css:property[@name='height']/@value, ' ', "
        + "/css:pages/css:page/css:property[@name='margin-top']/@value)"));
    assertEquals("Page |page", CssDecoratorTest.xpath(doc, "concat("
        + "/css:pages/css:page/css:top-center/css:property[@name='content']/css:text, '|', "
        + "/css:pages/css:page/css:top-center/css:property[@name='content']/css:counter/@name)"));
  }
}
