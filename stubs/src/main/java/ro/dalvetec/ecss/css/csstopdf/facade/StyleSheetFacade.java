/* Stand-in for the outside CSS engine: the cascade, computed values, pseudo-elements and generated content. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.LexicalUnitImpl;

import ro.dalvetec.ecss.css.ContentContent;
import ro.dalvetec.ecss.css.CounterContent;
import ro.dalvetec.ecss.css.LabelContent;
import ro.dalvetec.ecss.css.LeaderContent;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.PropertyDeclaration;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.StringContent;
import ro.dalvetec.ecss.css.StringFunctionContent;
import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.css.TargetCounterContent;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.functions.ContentSourceEnum;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.exml.view.graphics.Color;

/**
 * Computes the styles of every element and pseudo-element of a document when it is made, in
 * document order, with the counters.
 */
public class StyleSheetFacade {
  /**
   * A pseudo-element of an element.
   */
  static class PseudoElement implements AuthorElementBaseInterface {
    /**
     * The pseudo-element name.
     */
    private final String name;
    /**
     * The element it belongs to.
     */
    final AuthorElement owner;

    PseudoElement(String name, AuthorElement owner) {
      this.name = name;
      this.owner = owner;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return owner.getName() + "::" + name;
    }
  }

  /**
   * The named colours.
   */
  private static final Map<String, Color> COLORS = new HashMap<>();
  static {
    // Only these sixteen basic names and a few others become colours in this stub, through the
    // lookup in color(); any other CSS named colour, such as pink or navajowhite, is not matched
    // and stays as its text, whereas CSS defines a colour for each of them.
    String[] named = {"black", "000000", "silver", "c0c0c0", "gray", "808080", "grey", "808080",
        "white", "ffffff", "maroon", "800000", "red", "ff0000", "purple", "800080", "fuchsia", "ff00ff",
        "green", "008000", "lime", "00ff00", "olive", "808000", "yellow", "ffff00", "navy", "000080",
        "blue", "0000ff", "teal", "008080", "aqua", "00ffff", "orange", "ffa500", "lightgray", "d3d3d3",
        "lightgrey", "d3d3d3", "darkgray", "a9a9a9", "darkgrey", "a9a9a9", "brown", "a52a2a"};
    for (int i = 0; i < named.length; i += 2) {
      int rgb = Integer.parseInt(named[i + 1], 16);
      COLORS.put(named[i], new Color(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff));
    }
  }

  /**
   * The font sizes of the keywords, in points.
   */
  private static final Map<String, Float> FONT_SIZES = new HashMap<>();
  static {
    String[] sizes = {"xx-small", "7", "x-small", "7.5", "small", "10", "medium", "12", "large", "14.4",
        "x-large", "18", "xx-large", "24"};
    for (int i = 0; i < sizes.length; i += 2) {
      FONT_SIZES.put(sizes[i], Float.valueOf(sizes[i + 1]));
    }
  }

  /**
   * The rules.
   */
  private final CssSheetParser sheets;
  /**
   * Makes the styles objects.
   */
  private final Supplier<? extends Styles> stylesFactory;
  /**
   * The document URL, base of the style attributes.
   */
  private final String documentSystemId;
  /**
   * The counters.
   */
  private final CountersManagerFacade counters;
  /**
   * The styles of elements and pseudo-elements.
   */
  private final Map<Object, Styles> styles = new IdentityHashMap<>();
  /**
   * The pseudo-elements of each element, by name.
   */
  private final Map<AuthorElement, Map<String, PseudoElement>> pseudoElements = new IdentityHashMap<>();

  /**
   * Computes the styles of the document.
   * 
   * @param sheets The parsed style sheets.
   * @param stylesFactory Makes the styles objects.
   * @param documentSystemId The document URL.
   * @param root The root element.
   * @param counters The counters, filled in document order.
   * @throws IOException Never.
   */
  StyleSheetFacade(CssSheetParser sheets, Supplier<? extends Styles> stylesFactory, String documentSystemId,
      AuthorElement root, CountersManagerFacade counters) throws IOException {
    this.sheets = sheets;
    this.stylesFactory = stylesFactory;
    this.documentSystemId = documentSystemId;
    this.counters = counters;
    counters.styleSheet = this;
    List<String> rootFrame = new ArrayList<>();
    counters.rootFrame = rootFrame;
    walk(root, null, rootFrame);
  }

  /**
   * Computes the styles and counters of an element, its pseudo-elements and its descendants.
   * 
   * @param frame The counters created in the scope of the parent.
   */
  private void walk(AuthorElement element, Styles parentStyles, List<String> frame) throws IOException {
    Map<String, List<PropertyDeclaration>> matched = match(element);
    Styles own = compute(element, matched.get(""), parentStyles);
    styles.put(element, own);
    counters.enter(own, element, frame);
    List<String> inner = new ArrayList<>();
    Map<String, PseudoElement> pseudos = new LinkedHashMap<>();
    boolean footnote = "footnote".equals(own.getProperty(Styles.KEY_FLOAT));
    PseudoElement after = null;
    for (String name : Arrays.asList("marker", "before", "first-letter", "first-line", "footnote-call",
        "footnote-marker", "after")) {
      List<PropertyDeclaration> declarations = matched.get(name);
      boolean footnotePart = footnote && name.startsWith("footnote-");
      if (declarations != null || footnotePart) {
        Styles pseudoStyles = compute(element, declarations, own);
        if (pseudoStyles.getMixedContent() == null && footnotePart) {
          List<StaticContent> items = new ArrayList<>(Arrays.asList(new CounterContent("footnote", null, "decimal")));
          if ("footnote-marker".equals(name)) {
            items.add(new StringContent(". "));
          }
          pseudoStyles.setProperty(Styles.KEY_MIXED_CONTENT, items.toArray(new StaticContent[0]), null);
        }
        if (pseudoStyles.getMixedContent() == null && !name.equals("before") && !name.equals("after")) {
          pseudoStyles.setProperty(Styles.KEY_MIXED_CONTENT, new StaticContent[0], null);
        }
        if (pseudoStyles.getMixedContent() != null) {
          PseudoElement pseudo = new PseudoElement(name, element);
          pseudos.put(name, pseudo);
          styles.put(pseudo, pseudoStyles);
          if ("after".equals(name)) {
            after = pseudo;
          } else {
            counters.enter(pseudoStyles, pseudo, inner);
          }
        }
      }
    }
    pseudoElements.put(element, pseudos);
    for (AuthorNode child : element.getContentNodes()) {
      if (child.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
        walk((AuthorElement) child, own, inner);
      }
    }
    if (after != null) {
      counters.enter(styles.get(after), after, inner);
    }
    counters.leave(inner);
  }

  /**
   * Finds the declarations that apply to an element and to each of its pseudo-elements, in
   * cascade order (the last one of a property wins).
   * 
   * @return The declarations by pseudo-element name, "" for the element.
   */
  private Map<String, List<PropertyDeclaration>> match(AuthorElement element) throws IOException {
    Map<String, List<Object[]>> found = new HashMap<>();
    for (CssSheetParser.StyleRule rule : sheets.styleRules) {
      if (rule.matches(element)) {
        List<Object[]> list = found.computeIfAbsent(rule.pseudoElement == null ? "" : rule.pseudoElement,
            k -> new ArrayList<>());
        for (PropertyDeclaration declaration : rule.declarations) {
          list.add(new Object[] {declaration, rule.specificity, rule.order});
        }
      }
    }
    String style = CssSheetParser.attribute(element, "style");
    if (style != null && (element.getNamespace().isEmpty() || element.getNamespace().equals("http://www.w3.org/1999/xhtml"))) {
      List<Object[]> list = found.computeIfAbsent("", k -> new ArrayList<>());
      for (PropertyDeclaration declaration : sheets.parseDeclarations(style, documentSystemId)) {
        list.add(new Object[] {declaration, Integer.MAX_VALUE, Integer.MAX_VALUE});
      }
    }
    Map<String, List<PropertyDeclaration>> result = new HashMap<>();
    for (Map.Entry<String, List<Object[]>> entry : found.entrySet()) {
      List<Object[]> list = entry.getValue();
      list.sort(Comparator.comparing((Object[] o) -> ((PropertyDeclaration) o[0]).isImportant())
          .thenComparing(o -> (Integer) o[1]).thenComparing(o -> (Integer) o[2]));
      List<PropertyDeclaration> declarations = new ArrayList<>();
      for (Object[] o : list) {
        declarations.add((PropertyDeclaration) o[0]);
      }
      result.put(entry.getKey(), declarations);
    }
    return result;
  }

  /**
   * Computes the styles from the declarations that apply, in cascade order, and the parent styles.
   * 
   * @param context The element, for attr() and content().
   * @param declarations The declarations, may be <code>null</code>.
   * @param parent The parent styles, <code>null</code> for the root.
   */
  private Styles compute(AuthorElement context, List<PropertyDeclaration> declarations, Styles parent) {
    Map<String, PropertyDeclaration> cascaded = new HashMap<>();
    if (declarations != null) {
      for (PropertyDeclaration declaration : declarations) {
        cascaded.put(declaration.getProperty(), declaration);
      }
    }
    Styles computed = stylesFactory.get();
    for (int i = 0; i < computed.getRecognizedPropertiesNumber(); i++) {
      PropertyDeclaration declaration = cascaded.get(Styles.getPropertyName(i));
      Object value = null;
      LexicalUnit unit = null;
      if (declaration != null && declaration.getValue().getLexicalUnitType() != LexicalUnit.SAC_INHERIT) {
        unit = declaration.getValue();
        value = computeValue(i, unit, declaration.getCssSystemID(), context, parent);
      } else if (parent != null && (declaration != null || Styles.isInheritable(i))) {
        value = parent.getProperty(i);
        unit = parent.getLexicalUnit(i);
      }
      if (value != null) {
        computed.setProperty(i, value, unit);
      }
    }
    return computed;
  }

  /**
   * Computes the value of one property.
   */
  private Object computeValue(int key, LexicalUnit unit, String systemId, AuthorElement context, Styles parent) {
    String text = unit.toString();
    String ident = unit.getLexicalUnitType() == LexicalUnit.SAC_IDENT && unit.getNextLexicalUnit() == null
        ? unit.getStringValue().toLowerCase() : null;
    if (key == Styles.KEY_DISPLAY || key == Styles.KEY_DIRECTION || key == Styles.KEY_FLOAT) {
      return text.toLowerCase().intern();
    } else if (key == Styles.KEY_COLOR || key == Styles.KEY_BACKGROUND_COLOR || key == Styles.KEY_OUTLINE_COLOR
        || key == Styles.KEY_TEXT_DECORATION_COLOR || key == Styles.KEY_BORDER_TOP_COLOR
        || key == Styles.KEY_BORDER_RIGHT_COLOR || key == Styles.KEY_BORDER_BOTTOM_COLOR
        || key == Styles.KEY_BORDER_LEFT_COLOR) {
      return color(unit, text);
    } else if (key == Styles.KEY_FONT_WEIGHT) {
      int parentWeight = parent != null && parent.getProperty(key) instanceof Integer ? (Integer) parent.getProperty(key) : 400;
      if (unit.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
        return unit.getIntegerValue();
      }
      switch (text.toLowerCase()) {
        case "normal": return 400;
        case "bold": return 700;
        case "bolder": return parentWeight < 400 ? 400 : parentWeight < 600 ? 700 : 900;
        case "lighter": return parentWeight < 600 ? 100 : parentWeight < 800 ? 400 : 700;
        default: return text;
      }
    } else if (key == Styles.KEY_FONT_SIZE) {
      return fontSize(unit, ident, parent);
    } else if (key == Styles.KEY_BACKGROUND_IMAGE || key == Styles.KEY_LIST_STYLE_IMAGE) {
      return unit.getLexicalUnitType() == LexicalUnit.SAC_URI ? new URIContent(systemId, unit.getStringValue()) : null;
    } else if (key == Styles.KEY_MIXED_CONTENT || key == Styles.KEY_BOOKMARK_LABEL
        || (Styles.getPropertyName(key).startsWith("oxy-pdf-meta-") && key != Styles.KEY_OXY_PDF_META_CUSTOM)) {
      return "none".equals(ident) || "normal".equals(ident) ? null
          : content(unit, systemId, context, key != Styles.KEY_MIXED_CONTENT);
    } else if (key == Styles.KEY_STRING_SET || key == Styles.KEY_OXY_PDF_META_CUSTOM) {
      if ("none".equals(ident)) {
        return null;
      }
      Map<String, StaticContent[]> strings = new LinkedHashMap<>();
      for (LexicalUnit u : split(unit)) {
        if (u.getNextLexicalUnit() != null) {
          strings.put(u.getStringValue(), content(u.getNextLexicalUnit(), systemId, context, true));
        }
      }
      return strings;
    } else if (key == Styles.KEY_LINK) {
      if (unit.getLexicalUnitType() == LexicalUnit.SAC_ATTR) {
        return CssSheetParser.attribute(context, unit.getStringValue());
      }
      return unit.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE
          || unit.getLexicalUnitType() == LexicalUnit.SAC_URI ? unit.getStringValue() : null;
    }
    return text;
  }

  /**
   * @return The colour of a value, or its text when it is no known colour.
   */
  private static Object color(LexicalUnit unit, String text) {
    if (unit.getLexicalUnitType() == LexicalUnit.SAC_RGBCOLOR || (unit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION
        && unit.getFunctionName().toLowerCase().startsWith("rgb"))) {
      int[] rgb = new int[3];
      List<LexicalUnit> parameters = split(unit.getParameters());
      for (int i = 0; i < 3 && i < parameters.size(); i++) {
        LexicalUnit p = parameters.get(i);
        float v = p.getLexicalUnitType() == LexicalUnit.SAC_INTEGER ? p.getIntegerValue() : p.getFloatValue();
        rgb[i] = Math.max(0, Math.min(255, Math.round(p.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE ? v * 2.55f : v)));
      }
      return new Color(rgb[0], rgb[1], rgb[2]);
    }
    Color named = COLORS.get(text.toLowerCase());
    return named != null ? named : text;
  }

  /**
   * @return The font size in points, or the text of a value that cannot be computed.
   */
  private static Object fontSize(LexicalUnit unit, String ident, Styles parent) {
    float parentSize = parent != null && parent.getProperty(Styles.KEY_FONT_SIZE) instanceof Float
        ? (Float) parent.getProperty(Styles.KEY_FONT_SIZE) : 12f;
    if (ident != null) {
      return "smaller".equals(ident) ? parentSize / 1.2f : "larger".equals(ident) ? parentSize * 1.2f
          : FONT_SIZES.containsKey(ident) ? FONT_SIZES.get(ident) : (Object) unit.toString();
    }
    float v = unit.getFloatValue();
    switch (unit.getLexicalUnitType()) {
      case LexicalUnit.SAC_POINT: return v;
      case LexicalUnit.SAC_PIXEL: return v * 0.75f;
      case LexicalUnit.SAC_INCH: return v * 72;
      case LexicalUnit.SAC_CENTIMETER: return v * 72 / 2.54f;
      case LexicalUnit.SAC_MILLIMETER: return v * 72 / 25.4f;
      case LexicalUnit.SAC_PICA: return v * 12;
      case LexicalUnit.SAC_EM: return v * parentSize;
      case LexicalUnit.SAC_EX: return v * parentSize / 2;
      case LexicalUnit.SAC_PERCENTAGE: return v * parentSize / 100;
      default: return unit.toString();
    }
  }

  /**
   * @return The first unit of each comma-separated part of a chain.
   */
  private static List<LexicalUnit> split(LexicalUnit unit) {
    List<LexicalUnit> parts = new ArrayList<>();
    boolean start = true;
    for (LexicalUnit u = unit; u != null; u = u.getNextLexicalUnit()) {
      if (u.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA) {
        start = true;
      } else if (start) {
        parts.add(LexicalUnitImpl.copy(u, true));
        start = false;
      }
    }
    return parts;
  }

  /**
   * Turns a content value into items.
   * 
   * @param context The element, for attr() and content(); may be <code>null</code>.
   * @param resolveContent True to turn content() into the text of the element.
   */
  private static StaticContent[] content(LexicalUnit unit, String systemId, AuthorElement context, boolean resolveContent) {
    List<StaticContent> items = new ArrayList<>();
    for (LexicalUnit u = unit; u != null; u = u.getNextLexicalUnit()) {
      List<LexicalUnit> parameters = split(u.getParameters());
      String function = u.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION ? u.getFunctionName().toLowerCase() : "";
      switch (u.getLexicalUnitType()) {
        case LexicalUnit.SAC_STRING_VALUE:
          items.add(new StringContent(u.getStringValue()));
          break;
        case LexicalUnit.SAC_URI:
          items.add(new URIContent(systemId, u.getStringValue()));
          break;
        case LexicalUnit.SAC_ATTR:
          items.add(new StringContent(attribute(context, u.getStringValue())));
          break;
        case LexicalUnit.SAC_COUNTER_FUNCTION:
          items.add(new CounterContent(parameters.get(0).getStringValue(), null,
              parameters.size() > 1 ? parameters.get(1).getStringValue() : "decimal"));
          break;
        case LexicalUnit.SAC_COUNTERS_FUNCTION:
          items.add(new CounterContent(parameters.get(0).getStringValue(),
              parameters.size() > 1 ? parameters.get(1).getStringValue() : ".",
              parameters.size() > 2 ? parameters.get(2).getStringValue() : "decimal"));
          break;
        case LexicalUnit.SAC_IDENT:
          String quote = u.getStringValue().toLowerCase();
          if ("open-quote".equals(quote) || "close-quote".equals(quote)) {
            // In this stub open-quote always gives a left double quotation mark and close-quote
            // always gives a right one, whatever the quotes property says and however deeply the
            // quotes are nested; CSS picks the pair from the quotes property by nesting level and
            // also counts quote depth, which is not done here.
            items.add(new StringContent("open-quote".equals(quote) ? "\u201C" : "\u201D"));
          }
          break;
        case LexicalUnit.SAC_FUNCTION:
          if ("attr".equals(function) && !parameters.isEmpty()) {
            items.add(new StringContent(attribute(context, parameters.get(0).getStringValue())));
          } else if ("leader".equals(function) && !parameters.isEmpty()) {
            items.add(new LeaderContent(parameters.get(0).getStringValue()));
          } else if ("target-counter".equals(function) && !parameters.isEmpty()) {
            LexicalUnit target = parameters.get(0);
            String url = target.getLexicalUnitType() == LexicalUnit.SAC_ATTR ? attribute(context, target.getStringValue())
                : target.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION && target.getParameters() != null
                ? attribute(context, target.getParameters().getStringValue()) : target.getStringValue();
            items.add(new TargetCounterContent(url.startsWith("#") ? url.substring(1) : url));
          } else if ("string".equals(function) && !parameters.isEmpty()) {
            items.add(new StringFunctionContent(parameters.get(0).getStringValue(), parameters.size() > 1
                ? StringFunctionContent.Position.valueOf(parameters.get(1).getStringValue().toUpperCase().replace('-', '_'))
                : StringFunctionContent.Position.FIRST));
          } else if ("content".equals(function)) {
            if (resolveContent && context != null) {
              items.add(new StringContent(context.getTextContent().replaceAll("\\s+", " ").trim()));
            } else {
              items.add(new ContentContent(parameters.isEmpty() ? ContentSourceEnum.TEXT
                  : ContentSourceEnum.valueOf(parameters.get(0).getStringValue().toUpperCase().replace('-', '_'))));
            }
          } else if ("oxy_label".equals(function)) {
            // Named arguments, in pairs: text, "...", styles, "...".
            Map<String, Object> properties = new HashMap<>();
            for (int i = 0; i + 1 < parameters.size(); i += 2) {
              properties.put(parameters.get(i).getStringValue(), parameters.get(i + 1).getStringValue());
            }
            items.add(new LabelContent(properties));
          } else if ("url".equals(function) && !parameters.isEmpty()) {
            items.add(new URIContent(systemId, parameters.get(0).getStringValue()));
          }
          break;
        default:
          break;
      }
    }
    return items.toArray(new StaticContent[0]);
  }

  /**
   * @return The attribute value, "" when absent or without element.
   */
  private static String attribute(AuthorElement element, String name) {
    String value = element == null ? null : CssSheetParser.attribute(element, name);
    return value == null ? "" : value;
  }

  /**
   * @param node An element or a pseudo-element.
   * @return Its styles; a generated element takes the inherited styles of its parent.
   */
  public Styles getStyles(AuthorElementBaseInterface node) {
    Styles found = styles.get(node);
    if (found == null && node instanceof AuthorElement) {
      AuthorNode parent = ((AuthorElement) node).getParent();
      found = compute((AuthorElement) node, null,
          parent instanceof AuthorElement ? getStyles((AuthorElement) parent) : null);
      styles.put(node, found);
    }
    return found;
  }

  /**
   * @return The pseudo-element, <code>null</code> if the element has none.
   */
  private AuthorElementBaseInterface pseudo(AuthorElement element, String name) {
    Map<String, PseudoElement> pseudos = pseudoElements.get(element);
    return pseudos == null ? null : pseudos.get(name);
  }

  /**
   * @param element An element.
   * @return Its ::before, <code>null</code> if none.
   */
  public AuthorElementBaseInterface[] getBeforeElements(AuthorElement element) {
    AuthorElementBaseInterface before = pseudo(element, "before");
    return before == null ? null : new AuthorElementBaseInterface[] {before};
  }

  /**
   * @param element An element.
   * @return Its ::after, <code>null</code> if none.
   */
  public AuthorElementBaseInterface[] getAfterElements(AuthorElement element) {
    AuthorElementBaseInterface after = pseudo(element, "after");
    return after == null ? null : new AuthorElementBaseInterface[] {after};
  }

  /**
   * @param element An element.
   * @return Its ::marker, <code>null</code> if no rule styles it.
   */
  public AuthorElementBaseInterface getMarkerElement(AuthorElement element) {
    return pseudo(element, "marker");
  }

  /**
   * @param element An element.
   * @return Its ::first-letter, <code>null</code> if no rule styles it.
   */
  public AuthorElementBaseInterface getFirstLetterElement(AuthorElement element) {
    return pseudo(element, "first-letter");
  }

  /**
   * @param element An element.
   * @return Its ::first-line, <code>null</code> if no rule styles it.
   */
  public AuthorElementBaseInterface getFirstLineElement(AuthorElement element) {
    return pseudo(element, "first-line");
  }

  /**
   * @param element An element.
   * @return Its footnote call, when it floats as a footnote.
   */
  public AuthorElementBaseInterface getFootnoteCallElement(AuthorElement element) {
    return pseudo(element, "footnote-call");
  }

  /**
   * @param element An element.
   * @return Its footnote marker, when it floats as a footnote.
   */
  public AuthorElementBaseInterface getFootnoteMarkerElement(AuthorElement element) {
    return pseudo(element, "footnote-marker");
  }

  /**
   * @param element An element.
   * @return True if its display is inline.
   */
  public boolean isInline(AuthorElement element) {
    return getStyles(element).isInline();
  }

  /**
   * @param cssPropertyName A property name.
   * @return <code>true</code>: the values of the longhand properties are written whole.
   */
  public boolean ownsAllLexicalUnits(String cssPropertyName) {
    // This stub answers true for every property name and never looks at the argument.
    return true;
  }

  /**
   * @return The @page rules, in source order.
   */
  public List<PageRule> getPageRules() {
    return sheets.pageRules;
  }

  /**
   * @param cssSystemId The style sheet URL.
   * @param value A value.
   * @return The value: no function is evaluated.
   */
  public LexicalUnit evaluateFunctions(String cssSystemId, LexicalUnit value) {
    // This stub evaluates no function: the unit chain comes back exactly as it was passed, and the
    // style sheet URL is ignored.
    return value;
  }

  /**
   * @param cssSystemId The style sheet URL, base of url().
   * @param value A content value.
   * @return Its items.
   */
  public StaticContent[] extractStaticContent(String cssSystemId, LexicalUnit value) {
    return content(value, cssSystemId, null, false);
  }

  /**
   * @param node An element or pseudo-element.
   * @return The content items of its styles: content, bookmark label, strings.
   */
  List<StaticContent> contentItems(AuthorElementBaseInterface node) {
    List<StaticContent> items = new ArrayList<>();
    Styles s = getStyles(node);
    for (int key : new int[] {Styles.KEY_MIXED_CONTENT, Styles.KEY_BOOKMARK_LABEL}) {
      if (s.getProperty(key) != null) {
        items.addAll(Arrays.asList((StaticContent[]) s.getProperty(key)));
      }
    }
    if (s.getProperty(Styles.KEY_STRING_SET) != null) {
      for (Object strings : ((Map<?, ?>) s.getProperty(Styles.KEY_STRING_SET)).values()) {
        items.addAll(Arrays.asList((StaticContent[]) strings));
      }
    }
    if (node instanceof AuthorElement && pseudoElements.containsKey(node)) {
      for (PseudoElement pseudo : pseudoElements.get(node).values()) {
        items.addAll(contentItems(pseudo));
      }
    }
    return items;
  }

  /**
   * Appends the longhand declarations of a shorthand.
   * 
   * @param declaration A declaration.
   * @param out Receives the longhands; nothing for a property that is no shorthand.
   */
  public void expandShorthand(PropertyDeclaration declaration, List<PropertyDeclaration> out) {
    expand(declaration, out);
  }

  /**
   * The border styles.
   */
  private static final List<String> BORDER_STYLES = Arrays.asList("none", "hidden", "dotted", "dashed", "solid",
      "double", "groove", "ridge", "inset", "outset");

  /**
   * Appends the longhand declarations of a shorthand.
   * 
   * @param declaration A declaration.
   * @param out Receives the longhands; nothing for a property that is no shorthand.
   */
  static void expand(PropertyDeclaration declaration, List<PropertyDeclaration> out) {
    String name = declaration.getProperty();
    List<LexicalUnitImpl> units = new ArrayList<>();
    for (LexicalUnit u = declaration.getValue(); u != null; u = u.getNextLexicalUnit()) {
      units.add(((LexicalUnitImpl) u).copyNoNext());
    }
    String[] sides = {"top", "right", "bottom", "left"};
    boolean inherit = units.size() == 1 && units.get(0).getLexicalUnitType() == LexicalUnit.SAC_INHERIT;
    switch (name) {
      case "margin": case "padding": case "border-width": case "border-style": case "border-color":
        int[] pick = units.size() == 1 ? new int[] {0, 0, 0, 0} : units.size() == 2 ? new int[] {0, 1, 0, 1}
            : units.size() == 3 ? new int[] {0, 1, 2, 1} : new int[] {0, 1, 2, 3};
        for (int i = 0; i < 4 && units.size() <= 4; i++) {
          String longhand = name.startsWith("border") ? "border-" + sides[i] + name.substring(6) : name + "-" + sides[i];
          add(out, declaration, longhand, units.get(pick[i]));
        }
        break;
      case "border": case "border-top": case "border-right": case "border-bottom": case "border-left": case "outline":
        List<String> prefixes = new ArrayList<>();
        if ("border".equals(name)) {
          for (String side : sides) {
            prefixes.add("border-" + side);
          }
        } else {
          prefixes.add(name);
        }
        for (String prefix : prefixes) {
          for (LexicalUnitImpl u : units) {
            String ident = u.getLexicalUnitType() == LexicalUnit.SAC_IDENT ? u.getStringValue().toLowerCase() : "";
            String part = inherit ? null : BORDER_STYLES.contains(ident) ? "-style"
                : ident.matches("thin|medium|thick") || LexicalUnitFacade.isLength(u)
                || u.getLexicalUnitType() == LexicalUnit.SAC_INTEGER ? "-width" : "-color";
            for (String p : part == null ? new String[] {"-width", "-style", "-color"} : new String[] {part}) {
              add(out, declaration, prefix + p, u);
            }
          }
        }
        break;
      case "font":
        int i = 0;
        String[] parts = {"font-style", "font-variant", "font-weight", "line-height"};
        LexicalUnitImpl[] found = new LexicalUnitImpl[4];
        for (; i < units.size() && units.get(i).getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA; i++) {
          LexicalUnitImpl u = units.get(i);
          String ident = u.getLexicalUnitType() == LexicalUnit.SAC_IDENT ? u.getStringValue().toLowerCase() : "";
          if (ident.matches("italic|oblique")) {
            found[0] = u;
          } else if ("small-caps".equals(ident)) {
            found[1] = u;
          } else if (ident.matches("bold|bolder|lighter") || u.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
            found[2] = u;
          } else if (!"normal".equals(ident)) {
            break;
          }
        }
        if (i < units.size()) {
          add(out, declaration, "font-size", units.get(i));
          i++;
          if (i + 1 < units.size() && units.get(i).getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH) {
            found[3] = units.get(i + 1);
            i += 2;
          }
          for (int k = 0; k < 4; k++) {
            add(out, declaration, parts[k], found[k] != null ? found[k] : LexicalUnitImpl.createIdent(0, 0, null, "normal"));
          }
          LexicalUnit family = declaration.getValue();
          for (int k = 0; k < i && family != null; k++) {
            family = family.getNextLexicalUnit();
          }
          if (family != null) {
            add(out, declaration, "font-family", LexicalUnitImpl.copy(family, false));
          }
        }
        break;
      case "background":
        for (LexicalUnitImpl u : units) {
          String ident = u.getLexicalUnitType() == LexicalUnit.SAC_IDENT ? u.getStringValue().toLowerCase() : "";
          String longhand = u.getLexicalUnitType() == LexicalUnit.SAC_URI || "none".equals(ident) ? "background-image"
              : ident.matches("repeat|repeat-x|repeat-y|no-repeat") ? "background-repeat"
              : ident.matches("top|bottom|left|right|center") || LexicalUnitFacade.isLength(u)
              || u.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE ? "background-position"
              : ident.matches("scroll|fixed") ? null : "background-color";
          if (longhand != null) {
            add(out, declaration, longhand, u);
          }
        }
        break;
      case "list-style":
        for (LexicalUnitImpl u : units) {
          String ident = u.getLexicalUnitType() == LexicalUnit.SAC_IDENT ? u.getStringValue().toLowerCase() : "";
          add(out, declaration, u.getLexicalUnitType() == LexicalUnit.SAC_URI ? "list-style-image"
              : ident.matches("inside|outside") ? "list-style-position" : "list-style-type", u);
        }
        break;
      case "text-decoration":
        LexicalUnitImpl lines = null;
        for (LexicalUnitImpl u : units) {
          String ident = u.getLexicalUnitType() == LexicalUnit.SAC_IDENT ? u.getStringValue().toLowerCase() : "";
          if (ident.matches("none|underline|overline|line-through|blink")) {
            lines = lines == null ? u : lines;
            if (lines != u) {
              LexicalUnitImpl last = lines;
              while (last.getNextLexicalUnit() != null) {
                last = (LexicalUnitImpl) last.getNextLexicalUnit();
              }
              LexicalUnitImpl.createIdent(0, 0, last, u.getStringValue());
            }
          } else if (ident.matches("solid|double|dotted|dashed|wavy")) {
            add(out, declaration, "text-decoration-style", u);
          } else {
            add(out, declaration, "text-decoration-color", u);
          }
        }
        if (lines != null) {
          add(out, declaration, "text-decoration-line", lines);
        }
        break;
      case "break-before": case "break-after": case "break-inside":
        String value = units.get(0).getStringValue();
        value = "page".equals(value) || "left".equals(value) || "right".equals(value) ? "always"
            : value != null && value.startsWith("avoid") ? "avoid" : "auto";
        add(out, declaration, "page-" + name, LexicalUnitImpl.createIdent(0, 0, null, value));
        break;
      default:
        break;
    }
  }

  /**
   * Appends a longhand declaration.
   */
  private static void add(List<PropertyDeclaration> out, PropertyDeclaration shorthand, String name, LexicalUnit value) {
    out.add(new PropertyDeclaration(shorthand.getRule(), shorthand.getCssSystemID(), name, value, shorthand.isImportant()));
  }
}
