package com.valtevik.ZYL.license;

/**
 * Ofera cateva constante specifice de timp.
 */
public interface TimeConstants {
  /**
   * Milisecunde intr-o zi.
   */
  long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
}
