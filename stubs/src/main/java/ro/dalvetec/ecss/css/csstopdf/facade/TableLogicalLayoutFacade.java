/* Stand-in for the outside CSS engine: makes the cell grids of tables. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * Makes table layouts.
 */
public class TableLogicalLayoutFacade {
  /**
   * The styles, that tell rows and cells.
   */
  private final StyleSheetFacade styleSheet;

  /**
   * Constructor.
   * 
   * @param styleSheet The styles, that tell rows and cells.
   */
  TableLogicalLayoutFacade(StyleSheetFacade styleSheet) {
    this.styleSheet = styleSheet;
  }

  /**
   * @param table An element with display table.
   * @return The row and column of each of its cells.
   */
  public TableLogicalLayout createTableLogicalLayout(AuthorElement table) {
    return new TableLogicalLayout(table, styleSheet);
  }
}
