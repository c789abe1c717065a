/* Stand-in for the outside CSS engine's encoding detector: sniffs a byte order mark, the XML declaration, @charset or an HTML meta charset; UTF-8 otherwise. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens XML, HTML and CSS resources with the encoding they declare.
 */
public class EncodingDetectorFacade {

  /**
   * How many bytes are looked at for a declaration.
   */
  private static final int PREFIX_SIZE = 8192;

  /**
   * The encoding named by an XML declaration, an @charset rule or an HTML meta element.
   */
  private static final Pattern DECLARED_ENCODING = Pattern.compile(
      "^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']"
      + "|^@charset\\s+[\"']([^\"']+)[\"']"
      + "|<meta[^>]*?charset\\s*=\\s*[\"']?([\\w.:-]+)",
      Pattern.CASE_INSENSITIVE);

  /**
   * Opens a reader over the resource.
   * 
   * @param url The resource.
   * @return A reader decoding with the detected encoding, positioned after any byte order mark.
   *  The caller closes it.
   * @throws IOException When the resource cannot be opened.
   */
  public static Reader createReader(URL url) throws IOException {
    InputStream in = new BufferedInputStream(url.openStream(), PREFIX_SIZE);
    in.mark(PREFIX_SIZE);
    byte[] prefix = in.readNBytes(PREFIX_SIZE);
    in.reset();
    Charset charset = StandardCharsets.UTF_8;
    int bomLength = 0;
    if (startsWith(prefix, 0xEF, 0xBB, 0xBF)) {
      bomLength = 3;
    } else if (startsWith(prefix, 0xFE, 0xFF)) {
      charset = StandardCharsets.UTF_16BE;
      bomLength = 2;
    } else if (startsWith(prefix, 0xFF, 0xFE)) {
      charset = StandardCharsets.UTF_16LE;
      bomLength = 2;
    } else {
      Matcher matcher = DECLARED_ENCODING.matcher(new String(prefix, StandardCharsets.ISO_8859_1));
      if (matcher.find()) {
        String name = matcher.group(1) != null ? matcher.group(1)
            : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
        if (Charset.isSupported(name)) {
          charset = Charset.forName(name);
        }
      }
    }
    in.skip(bomLength);
    return new InputStreamReader(in, charset);
  }

  /**
   * Checks the first bytes.
   * 
   * @param data The bytes.
   * @param expected The expected first bytes, as unsigned values.
   * @return <code>true</code> when the data starts with them.
   */
  private static boolean startsWith(byte[] data, int... expected) {
    if (data.length < expected.length) {
      return false;
    }
    for (int i = 0; i < expected.length; i++) {
      if ((data[i] & 0xFF) != expected[i]) {
        return false;
      }
    }
    return true;
  }
}
