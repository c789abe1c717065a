/*
 * Declares queries on the version data that ProductSettings.getResources returns: support, name
 * resolution, a label and arrays of version parts.
 */
package com.valtevik.productinfo;

public interface VersionData {
    boolean isSupported();

    int[] getSupportedVersions();

    String resolveName(String identifier);

    String getLabel();

    int[] getMajorParts();

    int[] getMinorParts();

    int[] getPatchParts();

    int[] getBuildParts();

    int[] getRevisionParts();
}
