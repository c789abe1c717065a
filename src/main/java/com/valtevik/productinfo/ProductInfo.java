package com.valtevik.productinfo;

import java.util.Date;

/**
 * Product information interface making necessary information available for
 * the running product. This might be product name, version, specific URLs, etc. 
 */
public interface ProductInfo {

  /**
   * Constant for web application bundle.
   */
	String WEBAPP_BUNDLE = "webapp";
  /**
   * Constant for web author bundle.
   */
	String WEB_AUTHOR_BUNDLE = "web-author";
  /**
   * Constant for the content fusion web application bundle.
   */
	String CONTENT_FUSION_BUNDLE = "content-fusion";
  /**
   * Constant for editor bundle.
   */
	String EDITOR_BUNDLE = "editor";
  /**
   * Constant for author bundle.
   */
	String AUTHOR_BUNDLE = "author";
  /**
   * Constant for developer bundle.
   */
	String DEVELOPER_BUNDLE = "developer";
  /**
   * Constant for diff bundle.
   */
	String DIFF_BUNDLE = "diff";
  /**
   * Constant for svn bundle.
   */
	String SVN_CLIENT_BUNDLE = "svnClient";
  /**
   * Constant for component bundle.
   */
	String COMPONENT_BUNDLE = "component";
  /**
   * Constant for bundle descriptor.
   */
	String BUNDLE_DESCRIPTOR = "bundle.descriptor";
  
  /**
   * Constant for PDF Converter bundle.
   */
	String PDF_CONVERTER_BUNDLE = "pdf-converter";
	
  /**
   * Value constant 0.
   */
	int VALUE_0 = 0;
	
  /**
   * Value constant 1.
   */
	int VALUE_1 = 1;
	
  /**
   * Value constant 2.
   */
	int VALUE_2 = 2;
	
  /**
   * Value constant 3.
   */
	int VALUE_3 = 3;
	
  /**
   * Value constant 4.
   */
	int VALUE_4 = 4;
	
  /**
   * Value constant 5.
   */
	int VALUE_5 = 5;
	
  /**
   * Value constant 6.
   */
	int VALUE_6 = 6;
	
  /**
   * Value constant 7.
   */
	int VALUE_7 = 7;

  /**
   * The SVN client feedback page.
   */
  String SVN_CLIENT_FEEDBACK_URL = "https://www.repotool.example/site-commons/php/feedback.php";
  
  /**
   * The feedback page.
   */
  String FEEDBACK_URL = "https://www.docsuite.example/site-commons/php/feedback.php";
  
  /**
   * The support email address.
   */
  String SUPPORT_EMAIL = "support@docsuite.example";
  
  /**
   * The SVN client support email address.
   */
  String SVN_CLIENT_SUPPORT_EMAIL = "support@repotool.example";
  
  /**
   * Returns the major version of this application (short, for displays).
   *
   * @return the major version of this application (short, for displays). 
   */
	String getMajorVersion();
  
  /**
   * Returns the version of this application. 
   *
   * @return the version of this application.
   */
	String getVersion();
  
  /**
   * Returns the date when this application was released.
   *
   * @return the date when this application was released.
   */
	Date getReleaseDate();

  /**
   * Returns the name of the application. This is used in the displays.
   *
   * @return the name of the application This is used in the displays.
   */
	String getProductName();

  /**
   * Returns the URL to the online registration page (signup).
   *
   * @return The URL to the online registration page (signup).
   */
	String getRegisterUrl();
  
  /**
   * Gets the URL where the application can be bought.
   *
   * @return Buy URL.
   */
	String getBuyUrl();

  /**
   * Returns the URL to the product's online page where user can register the product using a registration
   * code.
   *
   * @return        The URL to the product's online page where user can register the product using a registration
   * code.
   */
	String getRegisterCodeUrl();

  /**
   * Gets the technical support URL.
   *
   * @return        The technical support URL.
   */
	String getTechSupportUrl();

  /**
   * Gets the URL where users can seek for support.
   *
   * @return the URL where users can seek for support.
   */
	String getSupportUrl();

  /**
   * Gets the product's website location.
   *
   * @return The product website location.
   */
	String getWebsiteUrl();

  /**
   * Return The ID for current edition.
   *
   * @return The ID for current edition of running application.
   */
	int getEditionId();
  
  /**
   * Returns the product code.
   * 
   * @return The product code.
   */
  String getProductCode();

  /**
   * Returns the URL that allow users to check if a there is a new version of the running product.
   *
   * @return    Check version URL.
   */
	String getVersionCheckUrl();
  
  /**
   * Returns the URL that allow users to download the running product.
   *
   * @return    Download URL.
   */
	String getDownloadUrl();
  
  /**
   * Returns whether this application can be registered.
   *
   * @return    whether this application can be registered.
   */
	boolean isRegistrable();

  /**
   * Returns a string array containing the identifiers of the downloadable add-ons.
   *
   * @return    A string array containing the identifiers of the downloadable add-ons.
   */
	String[] getAddOns();
  
  /**
   * Gets the name of the current edition.
   *
   * @return The name of the current edition.
   */
	String getEditionName();

  /**
   * Return the base URL to the help files.
   *
   * @return  Return the base URL to the help files.
   */
	String getHelpUrl();
  
  /**
   * Returns the product suffix.
   *
   * @return Product name suffix.
   */
	String getProductSuffix();

  /**
   * Gets the URL to the feedback page.
   *
   * @return the URL to the feedback page.
   */
	String getFeedbackUrl();

  /**
   * Gets the support email address.
   *
   * @return The support email address.
   */
	String getSupportEmail();
  
  /**
   * Checks if the running product context support the requested settings.
   *
   * @param productSettings The settings to be checked.
   * @return <code>true</code> if supported, <code>false</code> otherwise.
   */
	boolean supports(ProductSettings productSettings);
  
  /**
   * Returns build tag.
   *
   * @return build tag.
   */
	String getBuildTag();
}
