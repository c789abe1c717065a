package com.valtevik.chemistry;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessControlException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.security.AbstractInteractiveChecker;

/**
 * A -no-network run refuses every connection.
 */
public class OxygenPDFChemistryNoNetworkTest {

  /**
   * The installation directory and the output folder.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Reading a style sheet from a local HTTP address fails with the message that names -no-network.
   * The security manager the run installs is removed afterwards, so no other test runs under it.
   */
  @SuppressWarnings("removal")
  @Test
  public void testNoNetworkRefusesConnections() throws Exception {
    File html = folder.newFile("doc.html");
    Files.write(html.toPath(), "<html><head><link rel='stylesheet' href='http://localhost:1/remote.css'/></head><body/></html>"
        .getBytes(StandardCharsets.UTF_8));
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    options.parse(new String[] {"-in", html.getPath(),
        "-out", new File(folder.getRoot(), "doc.pdf").getPath(),
        "-install-dir", folder.getRoot().getPath(), "-no-network"});
    try {
      new OxygenPDFChemistry().process(options, false, false);
      fail("The connection was not refused.");
    } catch (AccessControlException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Cannot connect to localhost because access to network connections is denied by the -no-network option."));
    } finally {
      System.setSecurityManager(null);
      AbstractInteractiveChecker.setInstance(null);
    }
  }
}
