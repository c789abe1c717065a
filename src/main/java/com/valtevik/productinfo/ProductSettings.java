package com.valtevik.productinfo;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;

/**
 * The product settings.
 */
@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC, fields = SkipLevel.NOT_SPECIFIED)
public interface ProductSettings {

  /**
   * Gets the identifier of the current product.
   * 
   * @return The identifier.
   */
  String getIdentifier();
  
  /**
   * Gets the title of the current product.
   * 
   * @return The title.
   */
  String getTitle();
  
  /**
   * Flag to know if this product is enabled.
   * 
   * @return <code>true</code> if the product is enabled.
   */
  boolean isEnabled();

  /**
   * Gets the path to the parent product settings.
   * 
   * @return The path.
   */
  String getPath();
  
  /**
   * The list of the available languages for this product.
   * 
   * @return The list of supported languages.
   */
  String[] getLanguages();
  
  /**
   * Gets the version numbers.
   * 
   * @return An array of integers.
   */
  int[] getVersionNumbers();
  
  /**
   * Gets the description of the current product.
   * 
   * @return The description.
   */
  String getDescription();
  
  /**
   * Sets the location URL for the product.
   * 
   * @param url The location URL.
   */
  void setLocation(String url);
  
  /**
   * Gets the product settings owner id.
   * 
   * @return The owner id.
   */
  String getOwner();
  
  boolean isReadOnly();
  boolean isVisible();
  boolean isDirty();
  boolean isValid();
  boolean isLocked();
  String getType();
  boolean isDefault();
  /**
   * With setLocation and addLanguages, this is one of the only methods here that change the
   * settings; the rest are accessors.
   */
  void setPreview(boolean isPreview);
  String getCategory();
  String getName();
  String getSubtitle();
  boolean isExperimental();
  String getHint();
  /**
   * Takes an array of languages, the same form getLanguages returns.
   */
  boolean addLanguages(String[] languages);
  /**
   * Returns VersionData, which exposes each version component as its own int array.
   */
  VersionData getResources();
  String getSource();
}
