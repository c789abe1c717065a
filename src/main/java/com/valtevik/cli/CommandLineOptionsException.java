package com.valtevik.cli;

/**
 * Exception thrown by a command line application. A Command line application
 * might throw a CommandLineOptionsException if it detects an anomaly within its
 * command line options or if its processing could not be performed.
 * 
 */
public class CommandLineOptionsException extends Exception {

	
	/**
	 * A constructor.
	 * 
	 * @param message
	 *          The exception message.
	 */
	public CommandLineOptionsException(String message) {
    super(message);
  }

  @Override
  public String getMessage() {
  	// Returns the message given to the constructor, unchanged.
  	return super.getMessage();
  }

}
