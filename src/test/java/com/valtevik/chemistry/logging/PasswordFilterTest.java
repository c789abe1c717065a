package com.valtevik.chemistry.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * Passwords in logged URLs are hidden.
 */
public class PasswordFilterTest {

  /**
   * A URL with a password is logged masked; a message without one is logged as it is.
   */
  @Test
  public void testPasswordIsHidden() {
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
    appender.addFilter(new PasswordFilter(false, appender));
    Logger logger = Logger.getLogger(PasswordFilterTest.class.getName());
    logger.setAdditivity(false);
    logger.addAppender(appender);
    try {
      logger.info("Loading http://john:s3cr3t@example.com/style.css");
      logger.info("Loading http://example.com/style.css");
    } finally {
      logger.removeAppender(appender);
    }
    String logged = log.toString();
    assertFalse(logged, logged.contains("s3cr3t"));
    assertTrue(logged, logged.contains("[Filtered] Loading http://john:***@example.com/style.css"));
    assertTrue(logged, logged.contains("\nLoading http://example.com/style.css"));
  }
}
