package com.valtevik.chemistry.css;

import javax.xml.transform.stream.StreamSource;

/**
 * One of the filters that compose the conversion pipeline.
 */
public interface StreamFilter {

  /**
   * Runs the filter on the input stream.
   *
   * @param in The input stream.
   * @return The filtered stream.
   * @throws FilterException If the filter fails.
   */
  StreamSource filter(StreamSource in) throws FilterException;
}
