/*
 * Checked failure of a pipeline stage, carrying a message and an optional cause.
 */
package com.valtevik.chemistry.stages;

public class StageException extends Exception {

  public StageException(String message, Throwable cause) {
    super(message, cause);
  }

}
