package org.apache.fop.render.intermediate;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.layoutmgr.ChemistryExtensions;
import org.apache.xmlgraphics.util.QName;
import org.junit.Test;

/**
 * The areas of an image map, each drawn as an SVG shape over the image.
 */
public class ImageMapIFRendererTest {

  private static QName area(String localName) {
    return new QName("http://www.valtevik.com/chemistry/extensions/fop", "chfox", localName);
  }

  /**
   * An area without coordinates, and one beyond those present, are skipped; the others are drawn.
   */
  @Test
  public void testAreasWithoutCoordinatesAreSkipped() {
    List<Rectangle> drawn = new ArrayList<>();
    Map<QName, String> data = new HashMap<>();
    data.put(ChemistryExtensions.ATT_QNAME_MAP_AREAS_COUNT, "3");
    data.put(area("map-area-shape-1"), "rect");
    data.put(area("map-area-shape-2"), "circle");
    data.put(area("map-area-coords-2"), "10, 10, 5");
    data.put(area("map-area-href-2"), "#target");
    new ImageMapIFRenderer((svg, bounds) -> drawn.add(bounds))
        .drawImageMap(new Rectangle2D.Double(0, 0, 100000, 50000), data);
    assertEquals(1, drawn.size());
  }
}
