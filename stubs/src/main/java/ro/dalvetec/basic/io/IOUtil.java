/* Stand-in for the outside I/O utilities: reads a whole reader. */
package ro.dalvetec.basic.io;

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
  public static StringBuilder read(Reader reader) throws IOException {
    StringBuilder content = new StringBuilder();
    char[] buffer = new char[8192];
    int read;
    while ((read = reader.read(buffer)) != -1) {
      content.append(buffer, 0, read);
    }
    return content;
  }
}
