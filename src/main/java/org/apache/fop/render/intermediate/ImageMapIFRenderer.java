/*
 * Turns image map data stored as attributes into clickable SVG overlays and passes them to a
 * caller-supplied painter. drawImageMap reads an area count, collects each numbered area's shape,
 * coordinates, link and alt text, and dispatches by shape. The circle, polygon and default
 * builders each emit a small SVG document containing a numbered marker and the linked shape, and
 * rectangles are first rewritten as polygons. Every document is parsed with Batik and drawn over
 * the image bounds. Two per-thread flags set CSS classes on each SVG root, which control whether
 * area numbers and shapes are shown.
 */
package org.apache.fop.render.intermediate;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.image.loader.batik.PreloaderSVG;
import org.apache.fop.layoutmgr.ChemistryExtensions;
import org.apache.xmlgraphics.util.QName;
import org.w3c.dom.svg.SVGDocument;

public class ImageMapIFRenderer {

  /** logging instance */
  protected static final Log log = LogFactory.getLog(ImageMapIFRenderer.class);

  /**
   * Per-thread flag, false until set, that adds the show-image-map-numbers class to each generated
   * SVG root; the setter affects only later renders on the calling thread.
   */
  private static ThreadLocal<Boolean> showImageMapsAreaNo =
      ThreadLocal.withInitial(() -> Boolean.FALSE);
  /**
   * Per-thread flag, false until set, that adds the show-image-map-shapes class to each generated
   * SVG root.
   */
  private static ThreadLocal<Boolean> showImageMapsAreaShapes =
      ThreadLocal.withInitial(() -> Boolean.FALSE);

  public static void setShowImageMapsAreaNo(boolean value) {
    ImageMapIFRenderer.showImageMapsAreaNo.set(value);
  }

  public static void setShowImageMapsAreaShapes(boolean showImageMapsShapes) {
    ImageMapIFRenderer.showImageMapsAreaShapes.set(showImageMapsShapes);
  }

  /**
   * Receives every parsed area document; this class draws nothing itself.
   */
  private Painter painter;

  public ImageMapIFRenderer(Painter painter) {
    this.painter = painter;
  }

  /**
   * Returns silently when there is no data or no count attribute, so images without a map are
   * ignored.
   */
  protected void drawImageMap(Rectangle2D bounds, Map<QName, String> imageMapData) {
    if (imageMapData == null) {
      return;
    }

    String areasCountStr = imageMapData.get(ChemistryExtensions.ATT_QNAME_MAP_AREAS_COUNT);
    if (areasCountStr == null) {
      return;
    }

    try {
      // A count of zero or less runs no iterations, and a non-numeric count is caught and logged
      // below instead of being thrown.
      int areasCount = Integer.parseInt(areasCountStr);
      // Area keys are numbered from 1, so the bound is count plus one: a count of 3 reads areas 1,
      // 2 and 3.
      for (int areaIndex = 1; areaIndex < areasCount + 1; areaIndex++) {
        // An area with missing keys still reaches drawImageMapArea with nulls, which then decides
        // whether anything can be drawn.
        String areaShape = imageMapData.get(getQName("map-area-shape-" + areaIndex));
        String areaCoordinates = imageMapData.get(getQName("map-area-coords-" + areaIndex));
        String areaHref = imageMapData.get(getQName("map-area-href-" + areaIndex));
        String areaAlt = imageMapData.get(getQName("map-area-alt-" + areaIndex));
        drawImageMapArea(areaIndex, areaHref, bounds, areaShape, areaCoordinates, areaAlt);
      }
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
      log.error("Cannot handle image map data " + imageMapData + " exception was: " + e, e);
    }
  }

  private QName getQName(String localName) {
    // Every per-area key shares the chemistry extension namespace with a fixed prefix, so only the
    // local name changes between lookups.
    return new QName(ChemistryExtensions.NAMESPACE, "chfox", localName);
  }

  private void drawImageMapArea(
      int areaIndex,
      String areaHref,
      Rectangle2D imageMapBounds,
      String areaShape,
      String areaCoordinates,
      String areaAlt) {
    // Values are escaped once here, before any builder places them inside single-quoted
    // attributes; alt text is escaped later in getTitleAndDesc.
    areaHref = escapeXml(areaHref);
    areaCoordinates = escapeXml(areaCoordinates);
    if ("circle".equals(areaShape)) {
      drawImageMapAreaCircle(areaIndex, areaHref, imageMapBounds, areaCoordinates, areaAlt);
    } else if ("poly".equals(areaShape)) {
      drawImageMapAreaPolygon(areaIndex, areaHref, imageMapBounds, areaCoordinates, areaAlt);
    } else if ("default".equals(areaShape)) {
      drawImageMapAreaDefault(areaIndex, areaHref, imageMapBounds, areaAlt);
    } else {
      // Any other shape value, including null or "rect", is treated as a rectangle.
      drawImageMapAreaRectangle(areaIndex, areaHref, imageMapBounds, areaCoordinates, areaAlt);
    }
  }

  private void drawImageMapAreaCircle(
      int areaIndex,
      String areaHref,
      Rectangle2D imageMapBounds,
      String areaCoordinates,
      String areaAlt) {
    String[] coordinates = getArray(areaCoordinates);
    // Needs centre x, centre y and radius; additional values are ignored.
    if (coordinates.length >= 3) {
      String circleCenterX = coordinates[0];
      String circleCenterY = coordinates[1];
      String circleRadius = coordinates[2];

      // Bounds are divided by 1000 and written as points, so a height of 72000 becomes
      // height='72.0pt'. The link appears twice so that both the number marker and the shape are
      // clickable.
      String circleWithLinkAsSVG =
          "<svg height='"
              + imageMapBounds.getHeight() / 1000.0
              + "pt' width='"
              + imageMapBounds.getWidth() / 1000.0
              + "pt' "
              + getRootClassAttribute()
              + " xmlns='http://www.w3.org/2000/svg'>\n"
              + "  <a xlink:href='"
              + areaHref
              + "'  xmlns:xlink='http://www.w3.org/1999/xlink'>\n"
              + getImageMapNumber(areaIndex, circleCenterX, circleCenterY)
              + "  </a>\n"
              + "  <a xlink:href='"
              + areaHref
              + "'  xmlns:xlink='http://www.w3.org/1999/xlink'>\n"
              + "     <circle class='image-map-shape' \n"
              + "           cx='"
              + circleCenterX
              + "' \n"
              + "           cy='"
              + circleCenterY
              + "' \n"
              + "            r='"
              + circleRadius
              + "'>\n"
              + getTitleAndDesc(areaAlt)
              + "     </circle>"
              + "  </a>\n"
              + "</svg>\n";
      drawImageMapAreaSVGShape(imageMapBounds, circleWithLinkAsSVG);
    } else {
      log.warn(
          "Cannot draw shape with coordinates " + areaCoordinates + " not enough data for a circle");
    }
  }

  private String getTitleAndDesc(String areaAlt) {
    // With no alt text no title element is emitted, so the shape gets no tooltip.
    return areaAlt != null ? "<title>" + escapeXml(areaAlt) + "</title>" : "";
  }

  /** Escapes XML special characters so the value can be embedded in the generated SVG. */
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&':
          escaped.append("&amp;");
          break;
        case '<':
          escaped.append("&lt;");
          break;
        case '>':
          escaped.append("&gt;");
          break;
        case '\'':
          escaped.append("&apos;");
          break;
        case '"':
          escaped.append("&quot;");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Returns an empty string when both flags are off, leaving the root without a class; with both
   * on it yields class=' show-image-map-numbers  show-image-map-shapes '.
   */
  private String getRootClassAttribute() {
    StringBuilder classStr = new StringBuilder();

    if (showImageMapsAreaNo.get() || showImageMapsAreaShapes.get()) {
      classStr.append("class='");
      if (showImageMapsAreaNo.get()) {
        classStr.append(" show-image-map-numbers ");
      }
      if (showImageMapsAreaShapes.get()) {
        classStr.append(" show-image-map-shapes ");
      }
      classStr.append("'");
    }
    return classStr.toString();
  }

  private void drawImageMapAreaPolygon(
      int areaIndex,
      String areaHref,
      Rectangle2D imageMapBounds,
      String areaCoordinates,
      String areaAlt) {
    String[] coordinates = getArray(areaCoordinates);
    // At least three values are needed, because the first two place the number marker on the first
    // vertex.
    if (coordinates.length > 2) {
      String firstVertexX = coordinates[0];
      String firstVertexY = coordinates[1];

      String polyWithLinkAsSVG =
          "<svg height='"
              + imageMapBounds.getHeight() / 1000.0
              + "pt' width='"
              + imageMapBounds.getWidth() / 1000.0
              + "pt' "
              + getRootClassAttribute()
              + " xmlns='http://www.w3.org/2000/svg'>\n"
              + "  <a xlink:href='"
              + areaHref
              + "'  xmlns:xlink='http://www.w3.org/1999/xlink'>\n"
              + getImageMapNumber(areaIndex, firstVertexX, firstVertexY)
              + "  </a>\n"
              + "  <a xlink:href='"
              + areaHref
              + "'  xmlns:xlink='http://www.w3.org/1999/xlink'>\n"
              + "    <polygon class='image-map-shape' points='"
              + areaCoordinates
              + "'>\n"
              + getTitleAndDesc(areaAlt)
              + "    </polygon>"
              + "  </a>\n"
              + "</svg>\n";
      drawImageMapAreaSVGShape(imageMapBounds, polyWithLinkAsSVG);
    } else {
      log.warn(
          "Cannot draw shape with coordinates "
              + areaCoordinates
              + " not enough data for a polygon");
    }
  }

  private void drawImageMapAreaRectangle(
      int areaIndex,
      String areaHref,
      Rectangle2D imageMapBounds,
      String areaCoordinates,
      String areaAlt) {
    String[] coordinates = getArray(areaCoordinates);
    // Expects top-left x and y followed by bottom-right x and y; extra values are ignored.
    if (coordinates.length >= 4) {
      String topLeftX = coordinates[0];
      String topLeftY = coordinates[1];
      String bottomRightX = coordinates[2];
      String bottomRightY = coordinates[3];
      // Corners are listed clockwise, so "0,0,10,20" becomes "0, 0, 10, 0, 10, 20, 0, 20".
      String rectAsPoly =
          topLeftX
              + ", "
              + topLeftY
              + ", "
              + bottomRightX
              + ", "
              + topLeftY
              + ", "
              + bottomRightX
              + ", "
              + bottomRightY
              + ", "
              + topLeftX
              + ", "
              + bottomRightY;
      // Calls the polygon builder directly rather than drawImageMapArea, so the already escaped
      // values are not escaped a second time.
      drawImageMapAreaPolygon(areaIndex, areaHref, imageMapBounds, rectAsPoly, areaAlt);
    } else {
      log.warn(
          "Cannot draw shape with coordinates "
              + areaCoordinates
              + " not enough data for a rectangle");
    }
  }

  private void drawImageMapAreaDefault(
      int areaIndex, String areaHref, Rectangle2D imageMapBounds, String areaAlt) {
    // A default area covers the whole image, so its number marker sits at the centre.
    String circleCenterX = "50%";
    String circleCenterY = "50%";

    String rectWithLinkAsSVG =
        "<svg height='"
            + imageMapBounds.getHeight() / 1000.0
            + "pt' width='"
            + imageMapBounds.getWidth() / 1000.0
            + "pt' "
            + getRootClassAttribute()
            + " xmlns='http://www.w3.org/2000/svg'>\n"
            + "  <a xlink:href='"
            + areaHref
            + "'  xmlns:xlink='http://www.w3.org/1999/xlink'>\n"
            + getImageMapNumber(areaIndex, circleCenterX, circleCenterY)
            + "  </a>\n"
            + "  <a xlink:href='"
            + areaHref
            + "'  xmlns:xlink='http://www.w3.org/1999/xlink'>\n"
            + "    <rect class='image-map-shape' x='0' y='0' width='100%' height='100%'>\n"
            + getTitleAndDesc(areaAlt)
            + "    </rect>"
            + "  </a>\n"
            + "</svg>\n";
    drawImageMapAreaSVGShape(imageMapBounds, rectWithLinkAsSVG);
  }

  private void drawImageMapAreaSVGShape(Rectangle2D imageMapBounds, String shapeWithLinkAsSVG) {
    try {
      if (log.isDebugEnabled()) {
        log.debug(shapeWithLinkAsSVG);
      }
      // A new factory, using the parser named by PreloaderSVG, is created for each area; the fixed
      // "area.svg" URI only labels the parsed document.
      SAXSVGDocumentFactory documentFactory =
          new SAXSVGDocumentFactory(PreloaderSVG.getParserName());

      SVGDocument doc =
          documentFactory.createSVGDocument(
              "area.svg",
              new ByteArrayInputStream(shapeWithLinkAsSVG.getBytes(StandardCharsets.UTF_8)));
      // getBounds converts to an integer rectangle that encloses the fractional bounds.
      painter.drawImage(doc, imageMapBounds.getBounds());
    } catch (IFException | IOException e) {
      // Parse and drawing errors are logged and not rethrown, so one bad area does not stop the
      // remaining areas from being drawn.
      log.error(e, e);
    }
  }

  private String getImageMapNumber(int areaIndex, String cx, String cy) {
    // This value is both the marker radius and the font size of the number.
    int defaultSize = 10;
    return "    <circle class='image-map-number' r='"
        + defaultSize
        + "' cx='"
        + cx
        + "' cy='"
        + cy
        + "' />\n"
        + "    <g transform='translate(0, "
        + defaultSize / 3
        + ")'>\n"
        + "       <text text-anchor='middle' font-size='"
        + defaultSize
        + "' class='image-map-number-text' x='"
        + cx
        + "' y='"
        + cy
        + "'>"
        + areaIndex
        + "</text>\n"
        + "    </g>\n";
  }

  private String[] getArray(String areaCoordinates) {
    // Only commas separate values. "10 20 30" gives a single element, so the circle check rejects
    // it. Trailing empty entries are dropped by split. Missing coordinates give no values, so the
    // area is skipped with a warning.
    String[] coordinates = areaCoordinates == null ? new String[0] : areaCoordinates.split(",");
    String[] trimmedCoordinates = new String[coordinates.length];
    for (int i = 0; i < coordinates.length; i++) {
      // Trimming removes spaces around values, so "10, 20" yields "10" and "20" for use in
      // attributes.
      trimmedCoordinates[i] = coordinates[i].trim();
    }

    return trimmedCoordinates;
  }

  /**
   * Implemented by the caller, which decides how each area's SVG document is drawn in its
   * rectangle; it may throw IFException, which drawImageMapAreaSVGShape logs.
   */
  public interface Painter {

    void drawImage(SVGDocument svgDocument, Rectangle bounds) throws IFException;
  }
}
