package com.valtevik.chemistry.stages;

import javax.xml.transform.stream.StreamSource;

/**
 * One of the blocks that compose a processing pipeline.
 */
public interface Stage {
  
  /**
   * Run the stage on the input stream.
   *  
   * @param in - in stream
   * @throws StageException
   */
  StreamSource process(StreamSource in) throws StageException;
}
