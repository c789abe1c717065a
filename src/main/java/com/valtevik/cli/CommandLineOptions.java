package com.valtevik.cli;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract class intended to handle oriented object efficient the parsing of
 * command line.
 * 
 */
public abstract class CommandLineOptions {
	
	/**
	 * The possible option values
	 * 
	 *
	 */
	protected static enum OptionSpan {
		ZERO_TOKENS,
		ONE_TOKEN,
		ALL_TOKENS_UNTIL_NEXT_OPTION,
		ALL_TOKENS_UNTIL_THE_END
	}
	
	/**
	 * A abstract class to be implemented to describe the command line options
	 * 
	 *
	 */
	protected static abstract class OptionDescription {
		/**
		 * The option name
		 * Ex.: -resources
		 */
    private String name;
    /**
     * true if the option is mandatory
     */
    private boolean required;
    /**
     * The option description 
     */
    private String description;
    /**
     * The option values 
     */
    private OptionSpan span;
    /**
     * true if the option is for internal use only (not displayed at help)
     */
    private boolean internalUse;
    
    /**
     * Returns the option name
     * 
     * @return the option name
     */
    public String getName() {
      return name;
    }

    /**
     * Returns the required state (true if the option is mandatory)
     * @return true if the option is mandatory
     */
    public boolean isRequired() {
      return required;
    }

    /**
     * Returns the description
     * @return the description
     */
    public String getDescription() {
      return description;
    }

    /**
     * Returns the option values
     * @return the option values
     */
    public OptionSpan getSpan() {
      return span;
    }
    
    /**
     * Returns true if the option is for internal use only (not displayed at help)
     * 
     * @return true if for internal use
     */
    public boolean isInternalUse() {
      return internalUse;
    }

    /**
     * A constructor.
     * 
     * @param name The name of the option
     * @param description The description of the option
     * @param span The option span
     * @param required true if the option is required
     * @param internalUse true if the option is for internal user to be hidden from help
     */
    public OptionDescription(String name, String description, OptionSpan span, boolean required, boolean internalUse) {
      this.name = name;
      this.description = description;
      this.span = span;
      this.required = required;
      this.internalUse = internalUse;
    }

    /**
     * Parse the values after the option name
     * 
     * @param values The values
     * @throws CommandLineOptionsException
     */
    public abstract void process(String[] values) throws CommandLineOptionsException;
	}
	
	/**
	 * The options
	 */
	protected List<OptionDescription> options = new ArrayList<OptionDescription>();
	
	/**
	 * Parse the the command line arguments.<br>
	 * <br>
	 * The contract of <code>parse</code> is:
	 * <ul>
	 *  <li> return true if the command line was properly parsed and all actions 
	 *        could be correctly performed
	 *  </li>
	 *  <li>throw CommandLineOptionsException if the command line could not be parsed properly or the requested action failed.</li>
	 * </ul>
	 * 
	 * @param args
	 *          the command line arguments
	 * @return true if the command line was properly parsed and all actions
	 *         could be correctly performed
	 * @throws CommandLineOptionsException
	 *           If the command line could not be parsed properly or the
	 *           requested action failed.
	 */
	public boolean parse(String [] args) throws CommandLineOptionsException {
		boolean success = true;
		List<String> specifiedOptions = new ArrayList<String>();

		// Count the tokens taken up by internal options, so that a command line holding only
		// internal options is treated as empty. An internal ONE_TOKEN option such as "-x v" counts
		// as 2 tokens. The option is counted whenever its name is present, even if its value is
		// missing.
		int internalCount = 0;
		List<String> arguments = new ArrayList<String>(Arrays.asList(args));
    for (Iterator<OptionDescription> iterator = options.iterator(); iterator.hasNext();) {
      OptionDescription odesc = iterator.next();
      if(odesc.internalUse && arguments.contains(odesc.name)) {
      	switch (odesc.span) {
      	case ZERO_TOKENS:
          internalCount ++;
      		break;
      	case ONE_TOKEN:
          internalCount += 2;
      		break;

      	// Internal options may only have zero or one value, so that the token count above stays
      	// exact.
      	default:
      		throw new CommandLineOptionsException("The internal option "+odesc.name+" spans more than one value. ");
      	}
      }
    }
		
		// With args ["-x", "v"] and only internal "-x" present, the length is 2 and the count is
		// 2, so zeroArguments runs and parse returns false.
		if(args.length <= internalCount) {
			zeroArguments();
			success = false;
		} else {
	    for (Iterator<OptionDescription> iterator = options.iterator(); iterator.hasNext();) {
	      OptionDescription odesc = iterator.next();
	      // Only the first occurrence of a name is found. Earlier options have already removed
	      // their tokens from the list, so the order in which options were registered decides
	      // which option claims which tokens.
	      int idx = arguments.indexOf(odesc.name);
	      if(idx != -1){
	      	specifiedOptions.add(odesc.name);
	      	switch (odesc.span) {
					case ZERO_TOKENS:
						arguments.remove(idx);
						// ZERO_TOKENS options always receive null, not an empty array.
						odesc.process(null);
						break;
					case ONE_TOKEN:
						// The value must exist and must not start with '-'. Because of this, a
						// negative number such as "-5" is refused as a value.
						if(!isOption(arguments, idx + 1) && idx + 1 < arguments.size()) {
							// The value is removed before the name so that idx still points at the
							// name.
							String param = arguments.remove(idx + 1);
							arguments.remove(idx);
							odesc.process(new String[]{param});
						} else{
							throw new CommandLineOptionsException("The option "+odesc.name+" should have exactly one value.");
						}
						break;
					case ALL_TOKENS_UNTIL_NEXT_OPTION:{
						int idxEnd = idx + 1;
						// The scan stops at the next token starting with '-' or at the end. For
						// ["-r", "a", "b", "-o"], idx is 0 and idxEnd is 3, giving the values "a"
						// and "b".
						while (!isOption(arguments, idxEnd) && idxEnd < arguments.size()){
							idxEnd++;
						}
						// At least one value is required.
						if(idxEnd >= idx + 2) {
							List<String> accumulator = new ArrayList<String>();
							for (int i= idx + 1; i < idxEnd; i++) {
								accumulator.add(arguments.get(i));
							}
							// Tokens are removed backwards so that earlier indices do not shift.
							for (int i = idxEnd - 1; i >= idx; i--) {
								arguments.remove(i);
							}
							odesc.process(accumulator.toArray(new String[0]));
						} else{
							throw new CommandLineOptionsException("The option "+odesc.name+" should have one or more values.");
						}
						break;
					}
					case ALL_TOKENS_UNTIL_THE_END: {
						// Every remaining token is taken, even those starting with '-'. Options
						// registered later that appeared after this one will then not be found.
						int idxEnd =  arguments.size();
						if(idxEnd >= idx + 2) {
							List<String> accumulator = new ArrayList<String>();
							for (int i= idx + 1; i < idxEnd; i++) {
								accumulator.add(arguments.get(i));
							}
							for (int i = idxEnd - 1; i >= idx; i--) {
								arguments.remove(i);
							}
							odesc.process(accumulator.toArray(new String[0]));
						} else{
							throw new CommandLineOptionsException("The option "+odesc.name+" should have one or more values.");
						}
						break;
					}
					default:
						throw new CommandLineOptionsException("Unknown parameter span");
					}
	      } else {
	        if (odesc.required) {
	          throw new CommandLineOptionsException("Required option is missing: " + odesc.name + " '" + odesc.description + "'");
	        }
	      }
	    }
		}
		
		return success;
	}

	/**
	 * Called when no arguments were sent as args
	 * 
	 */
	protected abstract void zeroArguments();

	/**
	 * Parse the value and returns an URL if properly parsed
	 * 
	 * @param string The value
	 * @return the parsed URL
	 * @throws CommandLineOptionsException if the value is neither an URL nor a file
	 */
	protected URL parseURL(String string) throws CommandLineOptionsException {
		URL url = null;
		try {
			// The value is tried as a URL first. On failure it is treated as a file path, resolved
			// against the working directory.
			url = new URL(string);
		} catch (MalformedURLException e) {
			try {
				url = new File(string).getAbsoluteFile().toURI().toURL();
			} catch (MalformedURLException ex) {
				throw new CommandLineOptionsException("The value '" + string + "' is not a file or an URI.");
			}
		}
		
		return url;
	}

	/**
	 * Returns true if the current index exists and starts with a '-'
	 * @param arguments The arguments list
	 * @param idx The index
	 * @return true if the current index exists and starts with a '-'
	 */
  private boolean isOption(List<String> arguments, int idx) {
    // Any token starting with '-' counts as an option name, including negative numbers.
    return arguments.size() > idx && arguments.get(idx).startsWith("-");
  }
  
  /**
   * Parse the value and returns an integer if properly parsed
   * 
   * @param string The value
   * @return the integer parsed
   * @throws CommandLineOptionsException if the value cannot be parsed
   */
  protected int parseInteger(String string) throws CommandLineOptionsException {
    try {
      return Integer.parseInt(string);
    } catch (NumberFormatException ex) {
      throw new CommandLineOptionsException("The value '" + string + "' is not an integer.");
    }
  }

  /**
   * Defines a new option.
   * 
   * @param optionDescription an option description
   */
  protected void addOptionDescription(OptionDescription optionDescription) {
    options.add(optionDescription);
  }
}
