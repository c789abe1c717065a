/* Stand-in for the outside CSS engine's rectangle: the intrinsic size of an image, in pixels. */
package ro.dalvetec.exml.view.graphics;

/**
 * A width and a height.
 */
public class Rectangle {
  /**
   * The width.
   */
  public int width;
  /**
   * The height.
   */
  public int height;

  /**
   * Constructor.
   * 
   * @param width The width.
   * @param height The height.
   */
  public Rectangle(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
