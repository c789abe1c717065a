package com.valtevik.product.info;

import java.util.Date;

/**
 * Describes one product: its version, release date, license, modules and the URLs and email
 * addresses it links to. Fields declared here are implicitly public, static and final, so
 * implementing classes use FEEDBACK_URL and SUPPORT_EMAIL without qualification. Each
 * implementation chooses whether to return the general or the SVN client feedback URL and support
 * email. The module ids follow no common spelling ("svnClient", "pdf-converter",
 * "bundle.descriptor"). Because each string is the identifier itself, renaming one changes the id
 * and does not just tidy its spelling. getReleaseDate returns a mutable Date, so an implementation
 * should hand out a copy rather than a shared instance. AbstractProductInfo does this through
 * Calendar.getTime. getModuleIds returns an array, which callers can likewise modify. The numeric
 * constants ZERO to SEVEN carry only their plain values here.
 */
public interface ProductInfo {
  /**
   * Module id: Web application.
   */
  public static final String WEBAPP = "webapp";
  /**
   * Module id: Web Author.
   */
  public static final String WEB_AUTHOR = "web-author";
  /**
   * Module id: Content Fusion.
   */
  public static final String CONTENT_FUSION = "content-fusion";
  /**
   * Module id: Editor.
   */
  public static final String EDITOR = "editor";
  /**
   * Module id: Author.
   */
  public static final String AUTHOR = "author";
  /**
   * Module id: Developer.
   */
  public static final String DEVELOPER = "developer";
  /**
   * Module id: Diff.
   */
  public static final String DIFF = "diff";
  /**
   * Module id: SVN client.
   */
  public static final String SVN_CLIENT = "svnClient";
  /**
   * Module id: Component
   */
  public static final String COMPONENT = "component";
  /**
   * Module id: Bundle descriptor.
   */
  public static final String BUNDLE_DESCRIPTOR = "bundle.descriptor";
  /**
   * Module id: PDF converter.
   */
  public static final String PDF_CONVERTER = "pdf-converter";
  /**
   * Zero number.
   */
  public static final int ZERO = 0;
  /**
   * One number.
   */
  public static final int ONE = 1;
  /**
   * Two number.
   */
  public static final int TWO = 2;
  /**
   * Three number.
   */
  public static final int THREE = 3;
  /**
   * Four number.
   */
  public static final int FOUR = 4;
  /**
   * Five number.
   */
  public static final int FIVE = 5;
  /**
   * Six number.
   */
  public static final int SIX= 6;
  /**
   * Seven number.
   */
  public static final int SEVEN= 7;
  /**
   * SVN client feedback URL.
   */
  public static final String SVN_CLIENT_FEEDBACK_URL = "https://www.other-product.example/site-commons/php/feedback.php";
  /**
   * Feedback URL.
   */
  public static final String FEEDBACK_URL = "https://www.vendor.example/site-commons/php/feedback.php";
  /**
   * Email address for support.
   */
  public static final String SUPPORT_EMAIL = "support@vendor.example";
  /**
   * Email address for SVN client support.
   */
  public static final String SVN_CLIENT_SUPPORT_EMAIL = "support@other-product.example";

  /**
   * Get back the major version of the product.
   * 
   * @return Major version.
   */
  public String getMajorVersion();

  /**
   * Get back the full version of the product.
   * 
   * @return The version of the product.
   */
  public String getFullVersion();

  /**
   * Get back the product release date.
   * 
   * @return The product release date.
   */
  public Date getReleaseDate();

  /**
   * Get back the name of the product.
   * 
   * @return The product name.
   */
  public String getProductName();

  /**
   * Get back the URL used to register a new license.
   * 
   * @return The URL for registerUrl action.
   */
  public String getRegisterUrl();

  /**
   * Get back the URL used to register a new license code.
   * 
   * @return The URL for registerCodeUrl action.
   */
  public String getRegisterCodeUrl();

  /**
   * Get back the URL used to check the version.
   * 
   * @return The version URL.
   */
  public String getVersionUrl();

  /**
   * Get back the URL used to buy a new license.
   * 
   * @return The URL for <code>BuyUrl</code> action.
   */
  public String getBuyUrl();

  /**
   * Get back the URL for technical information about the product.
   * 
   * @return The URL for technical support.
   */
  public String getTechSupportUrl();

  /**
   * Get back the URL for maintenance menu.
   * 
   * @return The URL for support options.
   */
  public String getSupportUrl();

  /**
   * Get back the product website URL.
   * 
   * @return The website URL.
   */
  public String getWebsiteUrl();

  /**
   * Returns the type of this license.
   * 
   * @return The license type.
   */
  public int getLicenseType();

  /**
   * Get back the edition name of the product.
   * 
   * @return The product edition name.
   */
  public String getEditionName();

  /**
   * Get back the URL used to download the product.
   * 
   * @return The URL to go to for downloading the distribution.
   */
  public String getDownloadUrl();

  /**
   * Is the product available for download?
   * 
   * @return <code>true</code> if available.
   */
  public boolean isAvailable();

  /**
   * Gets the module identifiers for this product.
   * 
   * @return Array with the module identifiers for this version.
   */
  public String[] getModuleIds();

  /**
   * Gets the product identifier.
   * 
   * @return Product identifier.
   */
  public String getProductId();

  /**
   * Gets the help URL.
   * 
   * @return The help URL.
   */
  public String getHelpUrl();

  /**
   * Returns the product code.
   * 
   * @return The product code.
   */
  public String getProductCode();

  /**
   * Gets the feedback URL.
   * 
   * @return The feedback URL.
   */
  public String getFeedbackUrl();

  /**
   * Get the support email address.
   * 
   * @return The support email.
   */
  public String getSupportEmail();

  /**
   * Returns <code>true</code> if this product's version is compatible with the specified product version.
   * 
   * @param targetVersion target product version for which this product's version is compared.
   * 
   * @return Whether this product's version is compatible with the specified product version.
   */
  public boolean isSupportedBy(ProductVersion targetVersion);
  
  /**
   * Get the feedback email address.
   * 
   * @return The feedback email address.
   */
   public String getFeedbackEmail();
}
