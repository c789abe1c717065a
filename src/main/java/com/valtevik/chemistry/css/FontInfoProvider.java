/*
 * Declares a single supplier of the font load information list.
 */
package com.valtevik.chemistry.css;

import java.util.List;

import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Provides font load information.
 */
public interface FontInfoProvider {
	List<FontLoadInfo> getFontLoadInfos();

}
