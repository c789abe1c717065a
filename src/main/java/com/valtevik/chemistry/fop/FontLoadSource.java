package com.valtevik.chemistry.fop;

import java.util.List;

import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Provides the fonts declared in the style sheets.
 */
public interface FontLoadSource {
  /**
   * @return The list of fonts to load.
   */
  List<FontLoadInfo> getFontInfos();
}
