package com.valtevik.chemistry.css;

import com.valtevik.chemistry.stages.OxygenInstallDir;

import java.io.File;

/**
 * Settings given to the document facade.
 */
public interface FacadeSettings {

  /**
   * The installation directory, where the facade finds its configuration.
   */
  File DEFAULT = OxygenInstallDir.DIR;
}
