package com.valtevik.ZYL.license;

import java.util.Date;
import java.util.List;

/**
 * Contains environment dependent information needed when validating a license.
 */
public interface LicenseContext {

  /**
   * Pick a license component from one of the valid components.
   * @param components The supported components.
   * @return a component from the supplied list.
   */
  String pickComponent(List<String> components);

  /**
   * Gives a pattern of a message used to message a component mismatch.
   * <br> {0} the license components
   * <br> {1} the running components
   * This pattern is used when verifying a license.
   * 
   * @return The error message.
   * @see java.text.MessageFormat#format(String, Object[]) 
   */
  String getMessagePattern();

  /**
   * Gives a pattern of a message used to message an email based content 
   * component  mismatch.
   * <br> {0} the license components
   * <br> {1} the running components
   * This pattern is used when verifying a license.
   * 
   * @return The error message.
   * @see java.text.MessageFormat#format(String, Object[]) 
   */
  String getEmailMessagePattern();

  /**
   * @return Current date.
   */
  Date getCurrentDate();
}
