/* Stand-in for the outside CSS engine: an @page rule with its margin boxes. */
package ro.dalvetec.ecss.css;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.flute.css.sac.PageSelectorList;

/**
 * An @page rule.
 */
public class PageRule {
  /**
   * The selector text as written.
   */
  private final Object source;
  /**
   * The URL of the declaring style sheet.
   */
  private final String cssSystemID;
  /**
   * The selectors, <code>null</code> if none.
   */
  private final PageSelectorList pageSelectorList;
  /**
   * The page declarations.
   */
  private final List<PropertyDeclaration> declarations = new ArrayList<>();
  /**
   * The declarations of each margin box, by box name, in order.
   */
  private final Map<String, List<PropertyDeclaration>> marginBoxes = new LinkedHashMap<>();

  /**
   * Constructor.
   * 
   * @param source The selector text as written.
   * @param cssSystemID The URL of the declaring style sheet.
   * @param pageSelectorList The selectors, <code>null</code> if none.
   */
  public PageRule(Object source, String cssSystemID, PageSelectorList pageSelectorList) {
    this.source = source;
    this.cssSystemID = cssSystemID;
    this.pageSelectorList = pageSelectorList;
  }

  /**
   * @return The selector text as written.
   */
  public Object getSource() {
    return source;
  }

  /**
   * @return The URL of the declaring style sheet.
   */
  public String getCssSystemID() {
    return cssSystemID;
  }

  /**
   * @return The selectors, <code>null</code> if none.
   */
  public PageSelectorList getPageSelectorList() {
    return pageSelectorList;
  }

  /**
   * @return The page declarations, in order.
   */
  public List<PropertyDeclaration> getPropertyDeclarations() {
    return declarations;
  }

  /**
   * @param marginBox A margin box name.
   * @return Its declarations, in order.
   */
  public List<PropertyDeclaration> getPropertyDeclarations(String marginBox) {
    return marginBoxes.get(marginBox);
  }

  /**
   * @return The margin box names, <code>null</code> if none.
   */
  public Set<String> getPageMarginBoxes() {
    return marginBoxes.isEmpty() ? null : marginBoxes.keySet();
  }

  /**
   * @param declaration A page declaration to append.
   */
  public void addPropertyDeclaration(PropertyDeclaration declaration) {
    declarations.add(declaration);
  }

  /**
   * @param marginBox A margin box name.
   * @param declaration A declaration to append to it.
   */
  public void addPropertyDeclaration(String marginBox, PropertyDeclaration declaration) {
    marginBoxes.computeIfAbsent(marginBox, k -> new ArrayList<>()).add(declaration);
  }

  @Override
  public String toString() {
    return "@page " + source + " " + declarations + " " + marginBoxes;
  }
}
