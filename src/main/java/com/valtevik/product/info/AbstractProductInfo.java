package com.valtevik.product.info;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Supplies the version, release date and URLs shared by every product; subclasses still supply
 * name, id, code, edition, license type, module ids, feedback email and isSupportedBy.
 */
public abstract class AbstractProductInfo implements ProductInfo {
  /**
   * Product release date.
   */
  private final Calendar releaseDate = new GregorianCalendar(2021, 9, 11);
  /**
   * Major version number.
   */
  public static final String MAJOR_VERSION = "24";
  /**
   * Full version, with the minor version digit.
   */
  public static final String FULL_VERSION = "24.0";
  /**
   * Product website URL.
   */
  public static final String WEBSITE_URL = "http://www.vendor.example";
  /**
   * URL to buy a new license.
   */
  public static final String BUY_URL = "https://www.vendor.example/buy.html";
  /**
   * Download page.
   */
  public static final String DOWNLOAD_URL = "https://www.vendor.example/download.html";
  /**
   * URL to register a new license.
   */
  public static final String REGISTER_URL = "https://www.vendor.example/register.html";
  /**
   * URL to register a new license code.
   */
  public static final String REGISTER_CODE_URL = "https://www.vendor.example/registerCode.html";
  /**
   * URL to check version.
   */
  public static final String VERSION_URL = "https://www.vendor.example/oxygenVersion.php";
  /**
   * URL for technical information for the product.
   */
  public static final String TECH_SUPPORT_URL = "https://www.vendor.example/techSupport.html";
  /**
   * URL for support options.
   */
  public static final String SUPPORT_URL = "https://www.vendor.example/support.html";
  /**
   * Help URL.
   */
  public static final String HELP_URL ="https://www.vendor.example/doc/help.php";

  @Override
  public synchronized Date getReleaseDate() {
    // Calendar is mutable and not thread-safe, hence the lock; getTime returns a new Date, so
    // callers cannot change the stored date. The month argument above is zero-based, so 9 means
    // the tenth month.
    return releaseDate.getTime();
  }

  @Override
  public String getMajorVersion() {
    return MAJOR_VERSION;
  }

  @Override
  public String getFullVersion() {
    // Keep in step with MAJOR_VERSION: "24.0" begins with "24".
    return FULL_VERSION;
  }
  
  @Override
  public String getWebsiteUrl() {
    return WEBSITE_URL;
  }

  @Override
  public String getBuyUrl() {
    return BUY_URL;
  }

  @Override
  public String getDownloadUrl() {
    return DOWNLOAD_URL;
  }

  @Override
  public String getRegisterUrl() {
    return REGISTER_URL;
  }

  @Override
  public String getRegisterCodeUrl() {
    return REGISTER_CODE_URL;
  }

  @Override
  public String getVersionUrl() {
    return VERSION_URL;
  }

  /**
   * @see ProductInfo#getTechSupportUrl()
   */
  @Override
  public String getTechSupportUrl() {
    return TECH_SUPPORT_URL;
  }

  /**
   * @see ProductInfo#getSupportUrl()
   */
  @Override
  public String getSupportUrl() {
    return SUPPORT_URL;
  }
  
  @Override
  public String getFeedbackUrl() {
    // Returns the interface's general FEEDBACK_URL, not SVN_CLIENT_FEEDBACK_URL; a subclass must
    // override to return the latter.
    return FEEDBACK_URL;
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  /**
   * Get the support email address.
   */
  @Override
  public String getSupportEmail() {
    return SUPPORT_EMAIL;
  }

  /**
   * 
   * @see ProductInfo#getHelpUrl()
   */
  @Override
  public String getHelpUrl() {
    return HELP_URL;
  }
}
