package com.valtevik.chemistry.fop;

/**
 * The logging category of the PDF tools.
 */
public class ChemistryLogger {
}
