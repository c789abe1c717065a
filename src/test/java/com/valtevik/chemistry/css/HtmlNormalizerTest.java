package com.valtevik.chemistry.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

/**
 * HTML detection and the style sheets an HTML page names.
 */
public class HtmlNormalizerTest {

  @Test
  public void findsLinkedAndInlineStyleSheets() throws Exception {
    String page = "<html><head><link rel='stylesheet' href='site.css'><style>p { color: red }</style></head>"
        + "<body><p>Hello<br></p></body></html>";
    String systemId = new File("page.html").getAbsoluteFile().toURI().toString();
    HtmlNormalizer normalizer = new HtmlNormalizer(new OxygenPDFChemistryOptions());

    normalizer.filter(new StreamSource(new StringReader(page), systemId));

    assertTrue(normalizer.isHtmlDetected());
    String[] hrefs = normalizer.getCssHrefs();
    assertEquals(2, hrefs.length);
    assertEquals(new File("site.css").getAbsoluteFile().toURI().toString(), hrefs[0]);
    assertEquals("p { color: red }", new String(Base64.getDecoder().decode(
        hrefs[1].substring("data:text/css;base64,".length())), StandardCharsets.UTF_8));
  }
}
