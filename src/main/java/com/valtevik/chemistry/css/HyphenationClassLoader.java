package com.valtevik.chemistry.css;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Has no URLs of its own; only getResourceAsStream is redirected to files.
 */
public class HyphenationClassLoader extends URLClassLoader {

  /**
   * The directory that contains the hyphenation files.
   */
  private File dir;

  /**
   * Path in the namespace of the jar in which the original hypenation file is.
   */
  private static final String HYPHEN_PREFIX = "hyph/";

  /**
   * Constructor
   * 
   * @param hyphenationDir
   *          The directory that contains the hyphenation files.
   * @param parent
   *          The parent class loader.
   */
  public HyphenationClassLoader(File hyphenationDir, ClassLoader parent) {
    super(new URL[] {}, parent);
    dir = hyphenationDir;
  }

  /**
   * @return The input stream to get a hyphenation file.
   */
  @Override
  public InputStream getResourceAsStream(String name) {
    InputStream is = null;
    if (name != null && name.startsWith(HYPHEN_PREFIX)) {
      // Strips the prefix, e.g. "hyph/en.xml" becomes en.xml inside dir. A missing file leaves
      // null.
      File hyph = new File(dir, name.substring(HYPHEN_PREFIX.length()));
      try {
        is = new FileInputStream(hyph);
      } catch (FileNotFoundException e) {
        // Ignore
      }
    }

    // Fall back to the parent resources for the other names and the files the directory lacks
    if (is == null) {
      is = super.getResourceAsStream(name);
    }
    return is;
  }
}
