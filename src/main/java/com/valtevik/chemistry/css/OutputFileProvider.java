package com.valtevik.chemistry.css;

import java.io.File;

/**
 * Provides a file.
 */
public interface OutputFileProvider {
	/**
	 * The file given by this provider.
	 */
	File getFile();
}
