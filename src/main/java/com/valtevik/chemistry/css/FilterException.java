package com.valtevik.chemistry.css;

/**
 * Failure of a filter in the conversion pipeline. The cause is null when the filter itself finds
 * the problem.
 */
public class FilterException extends Exception {

  public FilterException(String message, Throwable cause) {
    super(message, cause);
  }

}
