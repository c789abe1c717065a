/* Stand-in for the outside I/O utilities: reads a whole reader into a string. */
package ro.dalvetec.util;

import java.io.IOException;
import java.io.Reader;

/**
 * I/O utilities.
 */
public class IOUtil {

  /**
   * Reads everything the reader gives. The reader is not closed.
   * 
   * @param reader The reader.
   * @return The content.
   * @throws IOException When reading fails.
   */
  public static String readReader(Reader reader) throws IOException {
    return ro.dalvetec.basic.io.IOUtil.read(reader).toString();
  }
}
