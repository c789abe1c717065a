package com.valtevik.chemistry.license;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence check on a folder: no key file, a key file with a key, a blank key file.
 */
public class LicenseCheckerTest {

  /**
   * The folder searched for licensekey.txt.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Without a key file the run is unlicensed (its output gets the evaluation stamp).
   */
  @Test
  public void testNoKeyFileIsUnlicensed() throws Exception {
    LicenseChecker checker = createChecker();
    checker.checkLicense();
    assertTrue(checker.isUnlicensed());
  }

  /**
   * A key, complete in its fields, is refused: its signature cannot be verified.
   */
  @Test
  public void testKeyIsRefused() throws Exception {
    writeKeyFile("Registration_Name=Test User\nCompany=Test\nCategory=Enterprise\nComponent=Chemistry\n"
        + "Version=21\nNumber_of_Licenses=1\nDate=01-01-2020\nDuration=-\nSGN=0123456789abcdef\n");
    assertRefused("Invalid license.");
  }

  /**
   * A blank key file asks for a valid key.
   */
  @Test
  public void testBlankKeyFileAsksForKey() throws Exception {
    writeKeyFile(" \n\n");
    assertRefused("You must have a valid " + LicenseChecker.PRODUCT_NAME + " license key.");
  }

  /**
   * @return A checker that searches the folder and sees no licensed environment.
   */
  private LicenseChecker createChecker() {
    return new LicenseChecker(folder.getRoot(), null) {
      @Override
      protected String getEnv(String name) {
        return null;
      }
    };
  }

  /**
   * @param key The content of licensekey.txt.
   */
  private void writeKeyFile(String key) throws Exception {
    Files.write(new File(folder.getRoot(), "licensekey.txt").toPath(), key.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Checks that the licence check fails.
   * 
   * @param expectedMessageStart The start of the expected message.
   */
  private void assertRefused(String expectedMessageStart) {
    try {
      createChecker().checkLicense();
      fail("The licence check passed.");
    } catch (LicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(expectedMessageStart));
    }
  }
}
