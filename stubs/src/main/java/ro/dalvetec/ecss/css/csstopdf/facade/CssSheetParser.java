/* Stand-in for the outside CSS engine: reads style sheets through the served cssparser into rules. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LangCondition;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Locator;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.flute.parser.LexicalUnitImpl;
import org.w3c.flute.parser.selectors.PageSelectorImpl;
import org.w3c.flute.parser.selectors.PageSelectorListImpl;

import com.steadystate.css.parser.HandlerBase;
import com.steadystate.css.parser.SACParserCSS3;
import com.steadystate.css.parser.selectors.GeneralAdjacentSelectorImpl;
import com.steadystate.css.parser.selectors.PrefixAttributeConditionImpl;
import com.steadystate.css.parser.selectors.SubstringAttributeConditionImpl;
import com.steadystate.css.parser.selectors.SuffixAttributeConditionImpl;

import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocation;
import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocationType;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.PropertyDeclaration;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Parses style sheets into style rules, page rules and font faces. cssparser rejects margin-box
 * at-rules inside @page, so they are cut out of the text first and their declarations parsed on
 * their own.
 */
class CssSheetParser {
  /**
   * The pseudo-element names.
   */
  static final List<String> PSEUDO_ELEMENTS = Arrays.asList("before", "after", "marker",
      "first-letter", "first-line", "footnote-call", "footnote-marker");

  /**
   * A style rule with one selector.
   */
  static class StyleRule {
    /**
     * The compound selectors, right to left: compounds[0] matches the subject.
     */
    final List<List<Predicate<AuthorElement>>> compounds = new ArrayList<>();
    /**
     * The combinator left of each compound but the last: ' ', '>', '+', '~'.
     */
    final List<Character> combinators = new ArrayList<>();
    /**
     * The pseudo-element, <code>null</code> for the element.
     */
    String pseudoElement;
    /**
     * ids * 10000 + classes, attributes and pseudo-classes * 100 + element names.
     */
    int specificity;
    /**
     * The declarations, shorthands expanded.
     */
    List<PropertyDeclaration> declarations;
    /**
     * Source order of the rule.
     */
    int order;

    /**
     * @param element An element.
     * @return True if the selector matches it.
     */
    boolean matches(AuthorElement element) {
      return matches(element, 0);
    }

    private boolean matches(AuthorElement element, int index) {
      for (Predicate<AuthorElement> test : compounds.get(index)) {
        if (!test.test(element)) {
          return false;
        }
      }
      if (index + 1 == compounds.size()) {
        return true;
      }
      char combinator = combinators.get(index);
      if (combinator == '+' || combinator == '~') {
        for (AuthorElement sibling = previousSibling(element); sibling != null; sibling = previousSibling(sibling)) {
          if (matches(sibling, index + 1)) {
            return true;
          }
          if (combinator == '+') {
            break;
          }
        }
        return false;
      }
      for (AuthorNode parent = element.getParent(); parent instanceof AuthorElement; parent = parent.getParent()) {
        if (matches((AuthorElement) parent, index + 1)) {
          return true;
        }
        if (combinator == '>') {
          break;
        }
      }
      return false;
    }
  }

  /**
   * @return The element before this one among its siblings, <code>null</code> if none.
   */
  static AuthorElement previousSibling(AuthorElement element) {
    return sibling(element, -1);
  }

  /**
   * @return The nearest element sibling in a direction, <code>null</code> if none.
   */
  private static AuthorElement sibling(AuthorElement element, int direction) {
    return DocumentModel.siblingElement(element, direction);
  }

  /**
   * The style rules, in source order.
   */
  final List<StyleRule> styleRules = new ArrayList<>();
  /**
   * The page rules, in source order.
   */
  final List<PageRule> pageRules = new ArrayList<>();
  /**
   * The font faces, in source order.
   */
  final List<FontLoadInfo> fontFaces = new ArrayList<>();

  /**
   * Parses a style sheet.
   * 
   * @param source The sheet: a character stream, a byte stream (UTF-8) or a URI to read.
   * @throws IOException When it cannot be read.
   */
  void parse(InputSource source) throws IOException {
    Reader reader = source.getCharacterStream();
    if (reader == null) {
      // In this stub a byte stream, or the text read from the URI, is always decoded as UTF-8,
      // whereas the CSS Syntax standard chooses the encoding from a byte order mark, an @charset
      // rule or the referring document.
      reader = new InputStreamReader(source.getByteStream() != null ? source.getByteStream()
          : new URL(source.getURI()).openStream(), StandardCharsets.UTF_8);
    }
    StringWriter text = new StringWriter();
    try {
      reader.transferTo(text);
    } finally {
      reader.close();
    }
    parse(text.toString(), source.getURI());
  }

  /**
   * Parses the text of a style sheet.
   */
  private void parse(String css, String systemId) throws IOException {
    List<String[]> marginBoxes = new ArrayList<>();
    String cut = cutMarginBoxes(css, marginBoxes);
    SACParserCSS3 parser = new SACParserCSS3();
    Handler handler = new Handler(systemId, marginBoxes);
    parser.setDocumentHandler(handler);
    parser.setErrorHandler(handler);
    InputSource is = new InputSource(new StringReader(cut));
    is.setURI(systemId);
    parser.parseStyleSheet(is);
  }

  /**
   * Parses the declarations of a style attribute.
   * 
   * @param declarations The attribute value.
   * @param systemId The document URL.
   * @return The declarations, shorthands expanded.
   * @throws IOException Never.
   */
  List<PropertyDeclaration> parseDeclarations(String declarations, String systemId) throws IOException {
    SACParserCSS3 parser = new SACParserCSS3();
    Handler handler = new Handler(systemId, null);
    handler.current = new ArrayList<>();
    handler.expanding = true;
    parser.setDocumentHandler(handler);
    parser.setErrorHandler(handler);
    parser.parseStyleDeclaration(new InputSource(new StringReader(declarations.trim())));
    return handler.current;
  }

  /**
   * Cuts the margin-box at-rules out of the @page bodies.
   * 
   * @param css The sheet text.
   * @param boxes Receives, for each box, {page index, box name, declarations}.
   * @return The text without the boxes and comments.
   */
  static String cutMarginBoxes(String css, List<String[]> boxes) {
    StringBuilder out = new StringBuilder(css.length());
    int pageIndex = -1;
    int pageDepth = -1;
    int depth = 0;
    for (int i = 0; i < css.length(); i++) {
      char c = css.charAt(i);
      if (c == '/' && css.startsWith("/*", i)) {
        int close = css.indexOf("*/", i + 2);
        i = close == -1 ? css.length() : close + 1;
        out.append(' ');
      } else if (c == '"' || c == '\'') {
        int close = i + 1;
        while (close < css.length() && css.charAt(close) != c) {
          close += css.charAt(close) == '\\' ? 2 : 1;
        }
        out.append(css, i, Math.min(close + 1, css.length()));
        i = close;
      } else if (c == '@' && css.regionMatches(true, i, "@page", 0, 5)) {
        pageIndex++;
        pageDepth = depth;
        out.append(c);
      } else if (c == '@' && pageDepth != -1 && depth == pageDepth + 1) {
        int open = css.indexOf('{', i);
        int close = open == -1 ? -1 : css.indexOf('}', open);
        if (close == -1) {
          out.append(c);
        } else {
          boxes.add(new String[] {String.valueOf(pageIndex), css.substring(i + 1, open).trim().toLowerCase(),
              css.substring(open + 1, close)});
          i = close;
        }
      } else {
        if (c == '{') {
          depth++;
        } else if (c == '}') {
          depth--;
          if (depth == pageDepth) {
            pageDepth = -1;
          }
        }
        out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Turns the SAC events into rules.
   */
  private class Handler extends HandlerBase {
    /**
     * The sheet URL.
     */
    private final String systemId;
    /**
     * The cut margin boxes: {page index, name, declarations}.
     */
    private final List<String[]> marginBoxes;
    /**
     * The declarations of the rule being read, <code>null</code> when they are not kept.
     */
    List<PropertyDeclaration> current;
    /**
     * True while reading the declarations of style rules, whose shorthands are expanded.
     */
    boolean expanding;
    /**
     * The page rule being read.
     */
    private PageRule page;
    /**
     * The number of @page rules seen.
     */
    private int pageCount;
    /**
     * The depth of @media rules that do not apply to print.
     */
    private int skippedMedia;

    Handler(String systemId, List<String[]> marginBoxes) {
      this.systemId = systemId;
      this.marginBoxes = marginBoxes;
    }

    @Override
    public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI, Locator locator) {
      if (skippedMedia == 0 && appliesToPrint(media)) {
        try {
          InputSource is = new InputSource();
          is.setURI(systemId == null ? uri : new URL(new URL(systemId), uri).toExternalForm());
          parse(is);
        } catch (IOException e) {
          // A sheet that cannot be read adds no rules.
        }
      }
    }

    @Override
    public void startMedia(SACMediaList media, Locator locator) {
      if (skippedMedia > 0 || !appliesToPrint(media)) {
        skippedMedia++;
      }
    }

    @Override
    public void endMedia(SACMediaList media) {
      if (skippedMedia > 0) {
        skippedMedia--;
      }
    }

    /**
     * @return True for no media, "all" or "print".
     */
    private boolean appliesToPrint(SACMediaList media) {
      if (media == null || media.getLength() == 0) {
        return true;
      }
      for (int i = 0; i < media.getLength(); i++) {
        String medium = media.item(i).toLowerCase();
        // This stub matches media names by substring, so any entry that contains "all" or "print"
        // counts as print, whereas Media Queries evaluate each query as a whole, where for example
        // "not print" excludes print.
        if (medium.contains("all") || medium.contains("print")) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void startSelector(SelectorList selectors, Locator locator) {
      current = skippedMedia > 0 ? null : new ArrayList<>();
      expanding = true;
      for (int i = 0; current != null && i < selectors.getLength(); i++) {
        StyleRule rule = new StyleRule();
        rule.compounds.add(new ArrayList<>());
        if (convert(selectors.item(i), rule)) {
          rule.declarations = current;
          rule.order = styleRules.size();
          styleRules.add(rule);
        }
      }
    }

    @Override
    public void endSelector(SelectorList selectors) {
      current = null;
      expanding = false;
    }

    @Override
    public void startPage(String name, String pseudoPage, Locator locator) {
      PageSelectorListImpl selectors = null;
      String text = ((name == null ? "" : name) + (pseudoPage == null ? "" : pseudoPage)).trim();
      if (!text.isEmpty()) {
        selectors = new PageSelectorListImpl();
        for (String selector : text.split(",")) {
          String[] parts = selector.trim().split(":");
          List<String> pseudos = new ArrayList<>();
          for (int i = 1; i < parts.length; i++) {
            if (!parts[i].trim().isEmpty()) {
              pseudos.add(parts[i].trim());
            }
          }
          selectors.add(new PageSelectorImpl(parts[0].trim().isEmpty() ? null : parts[0].trim(),
              pseudos.isEmpty() ? null : pseudos));
        }
      }
      page = new PageRule(text, systemId, selectors);
      current = page.getPropertyDeclarations();
      for (String[] box : marginBoxes) {
        if (Integer.parseInt(box[0]) == pageCount) {
          List<PropertyDeclaration> boxDeclarations = current = new ArrayList<>();
          try {
            SACParserCSS3 parser = new SACParserCSS3();
            parser.setDocumentHandler(this);
            parser.setErrorHandler(this);
            parser.parseStyleDeclaration(new InputSource(new StringReader(box[2].trim())));
          } catch (IOException e) {
            // Not thrown for a string.
          }
          for (PropertyDeclaration declaration : boxDeclarations) {
            page.addPropertyDeclaration(box[1], new PropertyDeclaration(page, declaration.getProperty(),
                declaration.getValue(), declaration.isImportant(), false));
          }
        }
      }
      pageCount++;
      current = page.getPropertyDeclarations();
    }

    @Override
    public void endPage(String name, String pseudoPage) {
      if (skippedMedia == 0) {
        pageRules.add(page);
      }
      current = null;
    }

    @Override
    public void startFontFace(Locator locator) {
      current = new ArrayList<>();
    }

    @Override
    public void endFontFace() {
      String family = null;
      String style = null;
      String weight = null;
      List<FontLocation> locations = new ArrayList<>();
      for (PropertyDeclaration declaration : current) {
        LexicalUnit value = declaration.getValue();
        switch (declaration.getProperty()) {
          case "font-family":
            family = value.getStringValue();
            break;
          case "font-style":
            style = value.toString();
            break;
          case "font-weight":
            weight = value.toString();
            break;
          case "src":
            for (LexicalUnit u = value; u != null; u = u.getNextLexicalUnit()) {
              try {
                if (u.getLexicalUnitType() == LexicalUnit.SAC_URI) {
                  locations.add(new FontLocation(FontLocationType.REMOTE,
                      systemId == null ? null : new URL(systemId), u.getStringValue()));
                } else if (u.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION
                    && "local".equalsIgnoreCase(u.getFunctionName()) && u.getParameters() != null) {
                  locations.add(new FontLocation(FontLocationType.LOCAL,
                      systemId == null ? null : new URL(systemId), u.getParameters().getStringValue()));
                }
              } catch (IOException e) {
                // A sheet without URL gives no base.
              }
            }
            break;
          default:
            break;
        }
      }
      if (skippedMedia == 0 && family != null) {
        fontFaces.add(new FontLoadInfo(family, style, weight, locations));
      }
      current = null;
    }

    @Override
    public void property(String name, LexicalUnit value, boolean important, Locator locator) {
      if (current != null && value != null) {
        name = name.toLowerCase();
        if (name.startsWith("-oxy-")) {
          name = name.substring(1);
        }
        LexicalUnitImpl copy = LexicalUnitImpl.copy(value, false);
        int size = current.size();
        Object rule = page != null && current == page.getPropertyDeclarations() ? page : null;
        if (expanding) {
          StyleSheetFacade.expand(new PropertyDeclaration(null, systemId, name, copy, important), current);
        }
        if (current.size() == size) {
          current.add(new PropertyDeclaration(rule, systemId, name, copy, important));
        }
      }
    }

    @Override
    public void error(CSSParseException e) {
      // The parser skips what it cannot read, as browsers do.
    }

    @Override
    public void warning(CSSParseException e) {
      // Nothing to do.
    }
  }

  /**
   * Converts a SAC selector into the rule's compounds.
   * 
   * @return False for a selector that can never match.
   */
  private static boolean convert(Selector selector, StyleRule rule) {
    List<Predicate<AuthorElement>> compound = rule.compounds.get(rule.compounds.size() - 1);
    switch (selector.getSelectorType()) {
      case Selector.SAC_CONDITIONAL_SELECTOR:
        ConditionalSelector conditional = (ConditionalSelector) selector;
        return convert(conditional.getSimpleSelector(), rule) && convert(conditional.getCondition(), rule);
      case Selector.SAC_ELEMENT_NODE_SELECTOR:
        String name = ((ElementSelector) selector).getLocalName();
        if (name != null) {
          rule.specificity++;
          compound.add(element -> name.equals(element.getLocalName()));
        }
        return true;
      case Selector.SAC_PSEUDO_ELEMENT_SELECTOR:
        rule.specificity++;
        rule.pseudoElement = ((ElementSelector) selector).getLocalName();
        return PSEUDO_ELEMENTS.contains(rule.pseudoElement);
      case Selector.SAC_DESCENDANT_SELECTOR:
      case Selector.SAC_CHILD_SELECTOR:
        DescendantSelector descendant = (DescendantSelector) selector;
        boolean ok = convert(descendant.getSimpleSelector(), rule);
        if (descendant.getSimpleSelector().getSelectorType() != Selector.SAC_PSEUDO_ELEMENT_SELECTOR) {
          rule.combinators.add(selector.getSelectorType() == Selector.SAC_CHILD_SELECTOR ? '>' : ' ');
          rule.compounds.add(new ArrayList<>());
        }
        return ok && convert(descendant.getAncestorSelector(), rule);
      case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
        SiblingSelector sibling = (SiblingSelector) selector;
        ok = convert(sibling.getSiblingSelector(), rule);
        rule.combinators.add(selector instanceof GeneralAdjacentSelectorImpl ? '~' : '+');
        rule.compounds.add(new ArrayList<>());
        return ok && convert(sibling.getSelector(), rule);
      default:
        return true;
    }
  }

  /**
   * Converts a SAC condition into tests of the rule's subject compound.
   * 
   * @return False for a condition that can never match.
   */
  private static boolean convert(Condition condition, StyleRule rule) {
    List<Predicate<AuthorElement>> compound = rule.compounds.get(rule.compounds.size() - 1);
    switch (condition.getConditionType()) {
      case Condition.SAC_AND_CONDITION:
        CombinatorCondition and = (CombinatorCondition) condition;
        return convert(and.getFirstCondition(), rule) && convert(and.getSecondCondition(), rule);
      case Condition.SAC_ID_CONDITION:
        rule.specificity += 10000;
        String id = ((AttributeCondition) condition).getValue();
        compound.add(element -> id.equals(attribute(element, "id")));
        return true;
      case Condition.SAC_CLASS_CONDITION:
        rule.specificity += 100;
        String className = ((AttributeCondition) condition).getValue();
        compound.add(element -> hasToken(attribute(element, "class"), className));
        return true;
      case Condition.SAC_LANG_CONDITION:
        rule.specificity += 100;
        String lang = ((LangCondition) condition).getLang();
        compound.add(element -> {
          for (AuthorNode n = element; n instanceof AuthorElement; n = n.getParent()) {
            String value = attribute((AuthorElement) n, "xml:lang");
            value = value == null ? attribute((AuthorElement) n, "lang") : value;
            if (value != null) {
              return value.equalsIgnoreCase(lang) || value.toLowerCase().startsWith(lang.toLowerCase() + "-");
            }
          }
          return false;
        });
        return true;
      case Condition.SAC_ATTRIBUTE_CONDITION:
      case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
      case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
        rule.specificity += 100;
        AttributeCondition attribute = (AttributeCondition) condition;
        String attributeName = attribute.getLocalName();
        String expected = attribute.getValue();
        int type = condition.getConditionType();
        compound.add(element -> {
          String value = attribute(element, attributeName);
          if (value == null || expected == null) {
            return value != null;
          } else if (condition instanceof PrefixAttributeConditionImpl) {
            return value.startsWith(expected);
          } else if (condition instanceof SuffixAttributeConditionImpl) {
            return value.endsWith(expected);
          } else if (condition instanceof SubstringAttributeConditionImpl) {
            return value.contains(expected);
          } else if (type == Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION) {
            return hasToken(value, expected);
          } else if (type == Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION) {
            return value.equals(expected) || value.startsWith(expected + "-");
          }
          return value.equals(expected);
        });
        return true;
      case Condition.SAC_PSEUDO_CLASS_CONDITION:
        String pseudo = ((AttributeCondition) condition).getValue().replaceFirst("^:+", "").toLowerCase();
        if (PSEUDO_ELEMENTS.contains(pseudo)) {
          rule.specificity++;
          rule.pseudoElement = pseudo;
          return true;
        }
        rule.specificity += 100;
        switch (pseudo) {
          case "first-child":
            compound.add(element -> sibling(element, -1) == null);
            return true;
          case "last-child":
            compound.add(element -> sibling(element, 1) == null);
            return true;
          case "only-child":
            compound.add(element -> sibling(element, -1) == null && sibling(element, 1) == null);
            return true;
          case "root":
            compound.add(element -> !(element.getParent() instanceof AuthorElement));
            return true;
          // Any pseudo-class other than the four above, such as :nth-child or :hover, makes
          // convert return false, so startSelector drops that selector in this stub, although CSS
          // Selectors defines these pseudo-classes.
          default:
            return false;
        }
      default:
        return false;
    }
  }

  /**
   * @return The value of an attribute, <code>null</code> if absent.
   */
  static String attribute(AuthorElement element, String name) {
    AttrValue value = element.getAttribute(name);
    return value == null ? null : value.getValue();
  }

  /**
   * @return True if the space-separated list holds the token.
   */
  private static boolean hasToken(String list, String token) {
    if (list != null) {
      for (String item : list.trim().split("\\s+")) {
        if (item.equals(token)) {
          return true;
        }
      }
    }
    return false;
  }
}
