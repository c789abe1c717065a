/*
 * Log4j filter that denies fixed noisy messages and, when URLUtil.filterPasswords changes a
 * message, denies the original and hands the changed text to the given appender as a new INFO
 * event prefixed "[Filtered]".
 */
package com.valtevik.chemistry.logging;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

import ro.dalvetec.basic.util.URLUtil;

public class PasswordFilter extends Filter {
  private static final Logger log = Logger.getLogger(PasswordFilter.class.getName());
  private boolean filterFontMessages;
  private Appender appender;
  
  public PasswordFilter(boolean filterFontMessages, Appender appender) {
    this.filterFontMessages = filterFontMessages;
    this.appender = appender;
  }
  
  /**
   * Returns DENY when the message is suppressed or masked. Otherwise it returns NEUTRAL, so the
   * remaining filters still decide.
   */
  public int decide(LoggingEvent event) {
    int ret = Filter.NEUTRAL;
    
    // String.valueOf turns a null message into "null" instead of failing.
    final String msgText = String.valueOf(event.getMessage());
    if (msgText.contains("non-standard values are allowed if relaxed validation is enabled") ||
        (filterFontMessages && msgText.startsWith("The font directory")))
        ret = Filter.DENY;
    
    String filteredMsg = URLUtil.filterPasswords(msgText);
    if (!filteredMsg.equals(msgText)) {
      // DENY drops the original event, while the masked copy below is passed straight to the
      // appender.
      ret = Filter.DENY;
      // Add the filtered message
      appender.doAppend(new LoggingEvent(
          event.getLoggerName(), log, Level.INFO, "[Filtered] " + filteredMsg, null));
    }
    return ret;
  }
}
