package com.valtevik.chemistry.stages;

import java.io.File;

/**
 * "." resolves against the JVM working directory when used, not against a fixed location.
 */
public interface OxygenInstallDir {

  /** 
   * The Oxygen installation directory. 
   */
  public static final File DIR = new File(".");
}
