/* Stand-in for the outside CSS engine: the cell grid of a table, with rowspan and colspan. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * The row and column (from 1) of every cell of a table, cells spanning rows and columns
 * (attributes rowspan and colspan) pushing the later cells aside.
 */
public class TableLogicalLayout {
  /**
   * The styles.
   */
  private final StyleSheetFacade styleSheet;
  /**
   * {row, column} of each cell.
   */
  private final Map<AuthorElement, int[]> cells = new IdentityHashMap<>();
  /**
   * The columns taken in each row (index 0 is row 1).
   */
  private final List<BitSet> taken = new ArrayList<>();
  /**
   * The rows seen.
   */
  private int rows;

  /**
   * Lays out a table.
   * 
   * @param table The table element.
   * @param styleSheet The styles, that tell rows and cells.
   */
  TableLogicalLayout(AuthorElement table, StyleSheetFacade styleSheet) {
    this.styleSheet = styleSheet;
    addRows(table);
  }

  /**
   * Lays out the rows of a table or row group.
   */
  private void addRows(AuthorElement parent) {
    for (AuthorNode node : parent.getContentNodes()) {
      if (node.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
        AuthorElement child = (AuthorElement) node;
        String display = styleSheet.getStyles(child).getDisplay();
        if ("table-row".equals(display)) {
          addRow(child);
        } else if (display.startsWith("table-") && display.endsWith("-group") && !display.startsWith("table-column")) {
          addRows(child);
        }
      }
    }
  }

  /**
   * Lays out the cells of a row.
   */
  private void addRow(AuthorElement row) {
    rows++;
    int column = 1;
    for (AuthorNode node : row.getContentNodes()) {
      if (node.getType() == AuthorNode.NODE_TYPE_ELEMENT
          && "table-cell".equals(styleSheet.getStyles((AuthorElement) node).getDisplay())) {
        AuthorElement cell = (AuthorElement) node;
        while (taken(rows).get(column)) {
          column++;
        }
        int rowSpan = span(cell, "rowspan");
        int columnSpan = span(cell, "colspan");
        for (int r = rows; r < rows + rowSpan; r++) {
          taken(r).set(column, column + columnSpan);
        }
        cells.put(cell, new int[] {rows, column});
        column += columnSpan;
      }
    }
  }

  /**
   * @return The columns taken in a row.
   */
  private BitSet taken(int row) {
    while (taken.size() < row) {
      taken.add(new BitSet());
    }
    return taken.get(row - 1);
  }

  /**
   * @return The span in an attribute, 1 when absent or not a positive number.
   */
  private static int span(AuthorElement cell, String attribute) {
    String value = CssSheetParser.attribute(cell, attribute);
    try {
      return value == null ? 1 : Math.max(1, Integer.parseInt(value.trim()));
    } catch (NumberFormatException e) {
      return 1;
    }
  }

  /**
   * @param cell A cell.
   * @return {row, column}, from 1; <code>null</code> for no cell of this table.
   */
  public int[] getCellIndex(AuthorElement cell) {
    return cells.get(cell);
  }
}
