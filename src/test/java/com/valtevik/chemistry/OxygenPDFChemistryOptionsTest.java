package com.valtevik.chemistry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;

import org.junit.Test;

import com.valtevik.chemistry.license.LicenseChecker;
import com.valtevik.cli.CommandLineOptionsException;

/**
 * Parsing of the converter's command line.
 */
public class OxygenPDFChemistryOptionsTest {

  /**
   * A full command line sets every kind of value: files, URL lists, flags, integers and the
   * metadata encryption switch.
   */
  @Test
  public void testFullCommandLine() throws Exception {
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    assertTrue(options.parse(new String[] {
        "-in", "doc.html", "-out", "doc.pdf", "-css", "a.css", "http://example.com/b.css",
        "-no-network", "-catalogs", "catalog.xml", "-catalog-prefer", "system",
        "-image-resolution-dpi", "300", "-pdf-security-enabled", "-pdf-security-noprint",
        "-pdf-security-user-password", "secret", "-pdf-security-encrypt-metadata", "false",
        "-proxy-port", "8080", "-install-dir", "inst"}));

    assertEquals(new File("doc.html").getAbsoluteFile().toURI().toURL(), options.getIn());
    assertEquals(new File("doc.pdf"), options.getOut());
    assertArrayEquals(new URL[] {
        new File("a.css").getAbsoluteFile().toURI().toURL(), new URL("http://example.com/b.css")},
        options.getCss());
    assertEquals(1, options.getCatalogs().length);
    assertEquals("system", options.getCatalogPrefer());
    assertTrue(options.isNoNetwork());
    assertEquals(300, options.getImageResolutionDPI());
    assertTrue(options.isPdfSecurityEnabled());
    assertTrue(options.isPdfSecurityNoprint());
    assertFalse(options.isPdfSecurityNocopy());
    assertEquals("secret", options.getPdfSecurityUserPassword());
    assertFalse(options.isPdfSecurityEncryptMetadata());
    assertEquals("8080", options.getProxyPort());
    // The licence directory follows the installation directory.
    assertEquals(new File("inst"), options.getLicenseDir());
  }

  /**
   * With only -in and -out, the defaults hold: the working directory as installation and licence
   * directory, 96 DPI, encrypted metadata, no style sheets.
   */
  @Test
  public void testDefaults() throws Exception {
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    assertTrue(options.parse(new String[] {"-in", "doc.xml", "-out", "doc.pdf"}));
    assertEquals(new File("."), options.getInstallDir());
    assertEquals(new File("."), options.getLicenseDir());
    assertEquals(96, options.getImageResolutionDPI());
    assertTrue(options.isPdfSecurityEncryptMetadata());
    assertNull(options.getCss());
    assertFalse(options.isNoNetwork());
  }

  /**
   * A missing -out, a value that is no integer and a wrong true/false value are refused.
   */
  @Test
  public void testBadCommandLines() {
    assertRefused("-out", "-in", "doc.html");
    assertRefused("'many' is not an integer", "-in", "doc.html", "-out", "doc.pdf", "-image-resolution-dpi", "many");
    assertRefused("'no' is not true or false", "-in", "doc.html", "-out", "doc.pdf", "-pdf-security-encrypt-metadata", "no");
  }

  /**
   * No arguments, or only the internal -install-dir that the start script adds: parse gives false
   * and the usage is printed, without the internal option.
   */
  @Test
  public void testZeroArgumentsPrintsUsage() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      assertFalse(new OxygenPDFChemistryOptions().parse(new String[0]));
      assertFalse(new OxygenPDFChemistryOptions().parse(new String[] {"-install-dir", "inst"}));
    } finally {
      System.setOut(out);
    }
    String usage = printed.toString("UTF-8");
    assertTrue(usage, usage.startsWith(LicenseChecker.PRODUCT_NAME));
    assertTrue(usage, usage.contains("-out (required)"));
    assertTrue(usage, usage.contains("-no-network\n"));
    // Printed twice, once for each command line.
    assertTrue(usage, usage.indexOf("-out (required)") < usage.lastIndexOf("-out (required)"));
    assertFalse(usage, usage.contains("-install-dir"));
  }

  /**
   * Checks that a command line is refused.
   * 
   * @param expectedMessagePart A part of the expected message.
   * @param args The command line.
   */
  private static void assertRefused(String expectedMessagePart, String... args) {
    try {
      new OxygenPDFChemistryOptions().parse(args);
      fail("Accepted: " + String.join(" ", args));
    } catch (CommandLineOptionsException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(expectedMessagePart));
    }
  }
}
