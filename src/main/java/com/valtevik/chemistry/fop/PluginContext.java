package com.valtevik.chemistry.fop;

import java.io.File;

/**
 * The context the FOP configuration is built in.
 */
public interface PluginContext {
  /**
   * @return The installation directory.
   */
  File getInstallDirectory();
}
