/*
 * Supplies the context for the license check: a product description whose overridden getters yield
 * null, zero, false or an empty array, a current date taken from that description, a display name
 * for the licensed component, and message patterns with {0} and {1} slots.
 */
package com.valtevik.chemistry.license;

import com.valtevik.ZYL.license.LicenseContext;
import com.valtevik.productinfo.ProductInfo;
import com.valtevik.productinfo.ProductInfoDefaults;
import com.valtevik.productinfo.ProductSettings;

import java.util.Date;
import java.util.List;

public class LicenseInfo implements LicenseContext {

  ProductInfo licenseDetails = new ProductInfoDefaults() {

    @Override
    public String getProductSuffix() {
      return null;
    }

    @Override
    public String getProductName() {
      return null;
    }

    @Override
    public String[] getAddOns() {
      return new String[0];
    }

    @Override
    public String getEditionName() {
      return null;
    }

    @Override
    public int getEditionId() {
      return 0;
    }

    @Override
    public String getBuildTag() {
      return null;
    }

    @Override
    public String getProductCode() {
      return null;
    }

    @Override
    public boolean supports(ProductSettings settings) {
      return false;
    }
  };

  @Override
  public Date getCurrentDate() {
    // The release date is not overridden in the anonymous class above, so its value comes from
    // ProductInfoDefaults.
    return licenseDetails.getReleaseDate();
  }

  @Override
  public String pickComponent(List<String> components) {
    if(components.contains("Chemistry")) {
      return "<oXygen/> PDF Chemistry";
    }
    // Without "Chemistry" the list itself is returned as text, for example "[Publishing-Engine]".
    return String.valueOf(components);
  }

  @Override
  public String getMessagePattern() {
    return "The current license applies for {0} and is not suitable for {1}.";
  }

  @Override
  public String getEmailMessagePattern() {
    return "The current license is not suitable for {1}.";
  }
}
