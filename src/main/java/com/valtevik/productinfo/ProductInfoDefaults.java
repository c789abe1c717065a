package com.valtevik.productinfo;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Default product information.
 */
public abstract class ProductInfoDefaults implements ProductInfo {
    
    /**
     * Calendar holding the release date.
     */
    private static final Calendar releaseCalendar = new GregorianCalendar(2019, Calendar.FEBRUARY, 18);
    
    /**
     * The release date.
     */
    public static final Date releaseDate = releaseCalendar.getTime();

    /**
     * The version. 
     */
    public static final String majorVersion = "21",
                                version = "21.1";
    
    /**
     * The URL of the website.
     */
    public static final String websiteUrl = "http://www.docsuite.example";

    /**
     * The URL where users can buy the product.
     */
    public static final String buyUrl = "https://www.docsuite.example/buy.html";
    
    /**
     * The URL to the download page.
     */
    public static final String downloadUrl = "https://www.docsuite.example/download.html";
    
    /**
     * The URL where users can register the product.
     */
    public static final String registerUrl = "https://www.docsuite.example/register.html";
    
    /**
     * The URL where users can register the product using a registration code.
     */
    public static final String registerCodeUrl = "https://www.docsuite.example/registerCode.html";
    
    /**
     * The URL where users can check for a new version of the product.
     */
    public static final String versionCheckUrl = "https://www.docsuite.example/versionCheck.php";
    
    /**
     * The URL where users can seek for tech support.
     */
    public static final String techSupportUrl = "https://www.docsuite.example/techSupport.html";
    
    /**
     * The URL where users can seek for support.
     */
    public static final String supportUrl = "https://www.docsuite.example/support.html";
    
    /**
     * Help URL.
     */
    public static final String helpUrl = "https://www.docsuite.example/doc/help.php";
    
    /**
     * Returns the date when this application was released.
     *
     * @return the date when this application was released.
     */
    @Override
    public Date getReleaseDate() {
        // The date is computed once, when the class is initialized, from the calendar above; the
        // Calendar month constant is used because calendar months are zero-based.
        return releaseDate;
    }

    /**
     * Returns the major version of this application (short, for displays).
     *
     * @return the major version of this application (short, for displays). 
     */
    @Override
    public String getMajorVersion() {
        // The two version constants are separate literals, so when the version changes,
        // majorVersion must be kept as the leading component of version by hand.
        return majorVersion;
    }
    
    /**
     * Returns the version of this application. 
     *
     * @return the version of this application.
     */
    @Override
    public String getVersion() {
        return version;
    }
    
    /**
     * Gets the product's website location.
     *
     * @return The product's website location.
     */
    @Override
    public String getWebsiteUrl() {
        // The getters return the public static constants, so reading the fields directly and
        // calling the getters give the same values only while a subclass does not override the
        // getters.
        return websiteUrl;
    }
    
    /**
     * Gets the URL where the product can be bought.
     *
     * @return Buy product URL.
     */
    @Override
    public String getBuyUrl() {
        return buyUrl;
    }
    
    /**
     * Gets the URL to the download page.
     *
     * @return Download page URL.
     */
    @Override
    public String getDownloadUrl() {
        return downloadUrl;
    }
    
    /**
     * Gets the URL to the registration page.
     *
     * @return Registration URL.
     */
    @Override
    public String getRegisterUrl() {
        return registerUrl;
    }

    /**
     * Gets the URL where user can register the product using a registration
     * code.
     *
     * @return Register code URL.
     */
    @Override
    public String getRegisterCodeUrl() {
        return registerCodeUrl;
    }

    /**
     * Gets the URL that allow users to check if a there is a new version of their product.
     *
     * @return Check version URL.
     */
    @Override
    public String getVersionCheckUrl() {
        return versionCheckUrl;
    }
    
    /**
     * Gets the technical support URL.
     *
     * @return Tech support URL.
     */
    @Override
    public String getTechSupportUrl() {
        return techSupportUrl;
    }

    /**
     * Gets the URL where users can seek for support.
     *
     * @return the URL where users can seek for support.
     */
    @Override
    public String getSupportUrl() {
        return supportUrl;
    }

    /**
     * Gets the URL to the feedback page.
     *
     * @return the URL to the feedback page.
     */
    @Override
    public String getFeedbackUrl() {
        // Feedback URL and support email come from constants declared on ProductInfo, not from
        // fields of this class, so subclasses share them unless they override these getters.
        return FEEDBACK_URL;
    }

    /**
     * Returns whether this application can be registered.
     *
     * @return    whether this application can be registered.
     */
    @Override
    public boolean isRegistrable() {
        // Always true here; a subclass for an edition that cannot be registered has to override
        // this.
        return true;
    }
    
    /**
     * Gets the support email address.
     *
     * @return The support email address.
     */
    @Override
    public String getSupportEmail() {
        return SUPPORT_EMAIL;
    }
    
    /**
     * Return the base URL to the help files.
     *
     * @return  Return the base URL to the help files.
     */
    @Override
    public String getHelpUrl() {
        return helpUrl;
    }

}
