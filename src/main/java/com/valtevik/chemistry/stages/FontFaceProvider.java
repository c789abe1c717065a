package com.valtevik.chemistry.stages;

import java.util.List;

import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Font faces provider.
 */
public interface FontFaceProvider {
  /**
   * Get the font faces.
   * @return The list of font faces.
   */
  public List<FontLoadInfo> getFontFaces();
}
