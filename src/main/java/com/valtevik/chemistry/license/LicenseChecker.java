package com.valtevik.chemistry.license;

import com.valtevik.ZYL.license.LicenseVersionException;
import com.valtevik.ZYL.license.License;
import com.valtevik.licensing.license.LicenseKeyReader;
import com.valtevik.ZYL.license.LicenseManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

import ro.dalvetec.basic.util.Crypto;

/**
 * I load the license from a location.
 * 
 */
public class LicenseChecker {

  /**
   * Name of the license enabling property.
   */
  public static final String ENABLE_LICENSE_PROPERTY = "enable.license";
  /**
   * Logger.
   */
  private static final Logger LOG = Logger.getLogger(LicenseChecker.class.getName());
	/**
   * Product name.
   */
  public static final String PRODUCT_NAME = "Oxygen PDF Chemistry";
	/**
	 * License key file name.
	 */
  private static final String LICENSE_FILE_NAME = "licensekey.txt";
	/**
   * Required version.
   */
	private String requiredVersion;
	/**
   * Stores the unlicensed status.
   */
	private boolean unlicensed;
	/**
   * Search the license file in this location.
   */
  private File primaryLicenseDir;
	/**
	 * Search the license file in this location if it was not found in the primary.
	 */
  private File secondaryLicenseDir;
  
  /**
   * Saxon Environment Variable: SAXON_EE_LICENSED_ENV.
   */
	private static final String SAXON_ENV_VAR = "SAXON_EE_LICENSED_ENV";
  /**
   * Oxygen Environment Variable: OXYGEN_LICENSED_ENV.
   */
  private static final String OXYGEN_ENV_VAR = "OXYGEN_LICENSED_ENV";
  
	/**
	 * Constructor inits license file location path for PDF chemistry.
	 */
	public LicenseChecker(File primaryLicenseDir, File secondaryLicenseDir) {
	  this.primaryLicenseDir = primaryLicenseDir;
	  this.secondaryLicenseDir = secondaryLicenseDir;
	  // Passed to the license manager and repeated in the message when the key version does not
	  // match.
	  this.requiredVersion = "21";
	}
	
	/**
	 * Checks the license, unless started from a licensed environment.
	 * 
	 * @throws LicenseException If a license file is found but cannot be read or is not valid.
	 */
	public void checkLicense() throws LicenseException {
	  // A licensed environment skips the file search, so unlicensed keeps its default value of
	  // false.
	  if (hasLicensedEnvironment()) {
      LOG.info("Started from oxygen.");
    } else {
      loadLicenseFromLocations(new File[]{primaryLicenseDir, secondaryLicenseDir});
    }
	}
	
	/**
	 * Locations are tried in order and null entries are skipped. The first directory that holds
	 * the key file decides the outcome, even if that file later fails.
	 */
	private void loadLicenseFromLocations(File[] locations) throws LicenseException {
	  unlicensed = true;
    
	  for (File licenseDir : locations) {
	    if (licenseDir == null) {
	      continue;
	    }
	    
	    final File licenseFile = new File(licenseDir, LICENSE_FILE_NAME);
	    
	    LOG.debug("Searching for license in location " + licenseDir);
	    // Check if a license file exists
	    if (licenseFile.exists()) {
	      LOG.info("License key: " + licenseFile);
	      // Cleared before reading, so a file that exists but is unreadable or invalid throws
	      // instead of falling back to stamped output.
	      unlicensed = false;
	      
	      try (InputStream is = new BufferedInputStream(new FileInputStream(licenseFile))) {
	        // License key
	        String licenseKey = LicenseKeyReader.readLicenseKey(is);
	        
	        if (licenseKey == null) {
            // The message names the directory where the key file was expected.
            throw new LicenseException(buildMissingLicenseMessage(licenseFile.getParentFile()));
          }
	        // Validate
	        validateLicenseKey(licenseKey);
	      } catch (IOException e) {
	        // An open or read failure becomes a LicenseException naming the file.
	        throw new LicenseException(MessageFormat.format(
            "Could not read the {0} license file: {1}\n{2}",
            PRODUCT_NAME, licenseFile, e.getMessage()));
	      }
	      
	      // Once a file exists, the secondary location is never consulted.
	      break;
	    }
	  }
	  
	  if(unlicensed) {
	    LOG.info("No license key found, generating stamped output.");
	  }
	}
	
  private String buildMissingLicenseMessage(final File licenseFileParentDir) {
    StringBuilder message = new StringBuilder();
    message.append("You must have a valid " + LicenseChecker.PRODUCT_NAME + " license key.\n");
    message.append("Please place your license key in a file named  '"
        + LICENSE_FILE_NAME + "' in the directory '" + licenseFileParentDir + "'.\nIf you don't have a license key or you need more details, please contact sales@vendor.example.\n");
    return message.toString();
  }
  
  /**
   * Checks the given license key.
   * @param licenseKey Given license.
   * @throws LicenseException If the license is invalid or its version is not compatible.
   */
  private void validateLicenseKey(String licenseKey) throws LicenseException {
    // A blank key returns without validation, and unlicensed stays false.
    if(licenseKey == null || licenseKey.trim().isEmpty()) {
      return;
    }
    LicenseInfo context = new LicenseInfo();
    try {
      LicenseManager licMgr = new LicenseManager(context);
      // Components the key may grant. LicenseInfo.pickComponent turns "Chemistry" into the display
      // name.
      licMgr.loadLicense(licenseKey, requiredVersion, new String[]{"Chemistry", "Publishing-Engine"});
      License license = licMgr.getLicense();
      // The cast assumes the default locale yields a SimpleDateFormat.
      String licenseDateStr = ((SimpleDateFormat)(DateFormat.getDateInstance(DateFormat.MEDIUM)))
          .format(license.getStartDate());
      
      // Log license 
      String regName = license.getRegistrationName();
      String licVersion = license.getVersion();
      String startDate = licenseDateStr;
      LOG.info(MessageFormat.format("{0} license valid, licensed to: {1}, start date: {2}, license version: {3}",
          PRODUCT_NAME, regName, startDate, licVersion));
    } catch (LicenseVersionException e) {
      throw new LicenseException(MessageFormat.format(
          "Wrong version number in the license key: {0}, required version number: {1}",
          e.getMessage(), requiredVersion));
    } catch (Exception e) {
      // Any other failure, including one from date formatting, is reported without its cause.
      throw new LicenseException("Invalid license. ");
    }
  }

  /**
	 * Returns true if it is unlicensed.
	 */
	public boolean isUnlicensed() {
    return unlicensed;
  }
	
	/**
	 * @return <code>true</code> if started from a licensed environment.
	 */
	private boolean hasLicensedEnvironment() {
	  String oxygenKey = "<crypt-key>";
	  // Each variable name is tried through Crypto.crypt with and without the key, and the Saxon
	  // name is also tried as is. Any non-null value, even an empty one, counts as licensed.
	  return getEnv(Crypto.crypt(OXYGEN_ENV_VAR)) != null 
	      || getEnv(Crypto.crypt(oxygenKey, OXYGEN_ENV_VAR)) != null
	      || getEnv(Crypto.crypt(SAXON_ENV_VAR)) != null
	      || getEnv(Crypto.crypt(oxygenKey, SAXON_ENV_VAR)) != null
	      || getEnv(SAXON_ENV_VAR) != null;
  }
	
	/**
	 * Exposes the environment access.
	 * 
	 * @param name The environment variable name.
	 * @return The value or <code>null</code> if missing.
	 */
	protected String getEnv(String name) {
	  // Every environment lookup in this class goes through here, so overriding it changes what
	  // hasLicensedEnvironment sees.
	  return System.getenv(name);
  }
}
