package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.File;
import java.io.IOException;

/**
 * Locates the cache folder, under the system temporary folder.
 */
public class CacheFileLocator {

  /**
   * The cache folder.
   */
  private final File cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "chemistry-cache");

  /**
   * Constructor.
   * 
   * @param options The conversion options.
   */
  public CacheFileLocator(OxygenPDFChemistryOptions options) {
  }

  /**
   * @return The FOP font cache file, in the cache folder (created when missing, as FOP does not).
   */
  public File getCacheFile() {
    cacheDirectory.mkdirs();
    return new File(cacheDirectory, "fop-fonts.cache");
  }

  /**
   * @return The cache folder, created when missing.
   * @throws IOException If the folder cannot be created.
   */
  public File getCacheDirectory() throws IOException {
    if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
      throw new IOException("Cannot create the cache folder: " + cacheDirectory);
    }
    return cacheDirectory;
  }
}
