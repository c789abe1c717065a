/* Stand-in for the outside CSS engine: a content() item of generated content. */
package ro.dalvetec.ecss.css;

import ro.dalvetec.ecss.css.functions.ContentSourceEnum;

/**
 * The content of the element itself.
 */
public class ContentContent extends StaticContent {
  /**
   * What part of the content.
   */
  private final ContentSourceEnum source;

  /**
   * Constructor.
   * 
   * @param source What part of the content.
   */
  public ContentContent(ContentSourceEnum source) {
    super(8);
    this.source = source;
  }

  /**
   * @return What part of the content.
   */
  public ContentSourceEnum getSource() {
    return source;
  }

  @Override
  public String toString() {
    return "content(" + source + ")";
  }
}
