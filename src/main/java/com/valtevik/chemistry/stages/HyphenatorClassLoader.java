package com.valtevik.chemistry.stages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads Apache FOP hyphenation dictionaries from a folder on disk.
 */
public class HyphenatorClassLoader extends URLClassLoader {
  /** Hyphenation folder. */
  private File hypenationFolder;

  /** Prefix of the hyphenation resource names. */
  private static final String HYPH_RESOURCE_PREFIX = "hyph/";
  
  /**
   * Constructor.
   * 
   * @param hypenationFolder Hyphenation folder.
   * @param parent Parent class loader.
   * 
   */
  public HyphenatorClassLoader(File hypenationFolder, ClassLoader parent) {
    // Has no URLs of its own; everything except the override below goes to the parent.
    super(new URL[0], parent);
    this.hypenationFolder = hypenationFolder;
  }

  /**
   * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
   */
  @Override
  public InputStream getResourceAsStream(String name) {
    // Get it locally
    InputStream is = null;
    // "hyph/name" maps to the file "name" in the hyphenation folder. A missing file leaves the
    // stream null.
    if(name != null && name.startsWith(HYPH_RESOURCE_PREFIX)){
        File dictionary = new File(hypenationFolder, name.substring(HYPH_RESOURCE_PREFIX.length()));
        try {
          is = new FileInputStream(dictionary);
        } catch (FileNotFoundException e) {
        }
    } 
    
    // Names outside "hyph/", and dictionaries the folder does not hold (or every name, when the
    // folder is absent), go to the parent.
    if(is == null) {
      // If the custom hyphenation dictionary is missing, 
      // reroute to the default dictionary.
      is = super.getResourceAsStream(name);
    }
    
    return is;
  }
}
