package com.valtevik.chemistry.stages;

import java.io.File;

/**
 * Provides the Oxygen installation dir.
 */
public interface InstallationDirProvider {
  /**
   * @return The Oxygen installation dir.
   */
  public File getInstallationDir();
}
