/* Stand-in for the outside CSS engine's image facade: reads the intrinsic size of a raster image through javax.imageio. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import ro.dalvetec.exml.view.graphics.Rectangle;

/**
 * Image utilities.
 */
public class ImageFacade {

  /**
   * Reads the size of a raster image without decoding its pixels.
   * 
   * @param url The image URL.
   * @return The width and height in pixels, or <code>null</code> when the image cannot be read.
   */
  public static Rectangle getImageSizeForRasterImage(URL url) {
    try (InputStream in = url.openStream(); ImageInputStream imageIn = ImageIO.createImageInputStream(in)) {
      Iterator<ImageReader> readers = imageIn == null ? null : ImageIO.getImageReaders(imageIn);
      if (readers != null && readers.hasNext()) {
        ImageReader reader = readers.next();
        try {
          reader.setInput(imageIn);
          return new Rectangle(reader.getWidth(0), reader.getHeight(0));
        } finally {
          reader.dispose();
        }
      }
    } catch (IOException e) {
      // Unreadable: no size.
    }
    return null;
  }
}
