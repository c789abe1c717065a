/* Stand-in for the extended Flute parser: a SAC lexical unit the engine builds from the units of the served cssparser. */
package org.w3c.flute.parser;

import org.w3c.css.sac.LexicalUnit;

/**
 * A lexical unit in a chain of units.
 */
public class LexicalUnitImpl implements LexicalUnit {
  /**
   * The SAC type.
   */
  private final short type;
  /**
   * The previous unit, the next unit.
   */
  private LexicalUnitImpl previous, next;
  /**
   * The number of a numeric unit.
   */
  private float number;
  /**
   * The unit text of a dimension.
   */
  private String unitText = "";
  /**
   * The text of an identifier, string, URI or attr(), the name of a function.
   */
  private String text;
  /**
   * The parameters of a function.
   */
  private LexicalUnitImpl parameters;

  /**
   * Constructor; appends the unit to the previous one.
   * 
   * @param type The SAC type.
   * @param previous The previous unit, or <code>null</code>.
   */
  LexicalUnitImpl(short type, LexicalUnitImpl previous) {
    this.type = type;
    this.previous = previous;
    if (previous != null) {
      previous.next = this;
    }
  }

  /**
   * Creates an identifier.
   * 
   * @param line Line, not kept.
   * @param column Column, not kept.
   * @param previous The previous unit, or <code>null</code>.
   * @param ident The identifier.
   * @return The unit.
   */
  public static LexicalUnitImpl createIdent(int line, int column, LexicalUnitImpl previous, String ident) {
    LexicalUnitImpl unit = new LexicalUnitImpl(SAC_IDENT, previous);
    unit.text = ident;
    return unit;
  }

  /**
   * Copies a chain of units (with their parameters) from another SAC implementation.
   * 
   * @param source The first unit, or <code>null</code>.
   * @param stopAtComma <code>true</code> to copy only up to the first comma.
   * @return The copy of the first unit.
   */
  public static LexicalUnitImpl copy(LexicalUnit source, boolean stopAtComma) {
    LexicalUnitImpl first = null;
    LexicalUnitImpl last = null;
    for (LexicalUnit u = source; u != null; u = u.getNextLexicalUnit()) {
      short t = u.getLexicalUnitType();
      if (stopAtComma && t == SAC_OPERATOR_COMMA) {
        break;
      }
      last = new LexicalUnitImpl(t, last);
      switch (t) {
        case SAC_INTEGER:
          last.number = u.getIntegerValue();
          break;
        case SAC_IDENT: case SAC_STRING_VALUE: case SAC_URI: case SAC_ATTR:
        case SAC_UNICODERANGE:
          last.text = u.getStringValue();
          break;
        case SAC_COUNTER_FUNCTION: case SAC_COUNTERS_FUNCTION: case SAC_RGBCOLOR: case SAC_RECT_FUNCTION:
        case SAC_FUNCTION:
          last.text = u.getFunctionName();
          last.parameters = copy(u.getParameters(), false);
          break;
        default:
          if (t >= SAC_REAL && t <= SAC_DIMENSION) {
            last.number = u.getFloatValue();
            last.unitText = u.getDimensionUnitText();
          }
      }
      if (first == null) {
        first = last;
      }
    }
    return first;
  }

  /**
   * Copies this unit alone, without the units that follow it.
   * 
   * @return The copy.
   */
  public LexicalUnitImpl copyNoNext() {
    LexicalUnitImpl copy = new LexicalUnitImpl(type, null);
    copy.number = number;
    copy.unitText = unitText;
    copy.text = text;
    copy.parameters = parameters;
    return copy;
  }

  @Override
  public short getLexicalUnitType() {
    return type;
  }

  @Override
  public LexicalUnit getNextLexicalUnit() {
    return next;
  }

  @Override
  public LexicalUnit getPreviousLexicalUnit() {
    return previous;
  }

  @Override
  public int getIntegerValue() {
    return (int) number;
  }

  @Override
  public float getFloatValue() {
    return number;
  }

  @Override
  public String getDimensionUnitText() {
    return unitText;
  }

  @Override
  public String getFunctionName() {
    return text;
  }

  @Override
  public LexicalUnit getParameters() {
    return parameters;
  }

  @Override
  public String getStringValue() {
    return text;
  }

  @Override
  public LexicalUnit getSubValues() {
    return parameters;
  }

  /**
   * @return The CSS text of this unit alone.
   */
  public String toStringNoNext() {
    switch (type) {
      case SAC_OPERATOR_COMMA: return ",";
      case SAC_OPERATOR_SLASH: return "/";
      case SAC_OPERATOR_PLUS: return "+";
      case SAC_OPERATOR_MINUS: return "-";
      case SAC_OPERATOR_MULTIPLY: return "*";
      case SAC_INHERIT: return "inherit";
      case SAC_INTEGER: return String.valueOf((int) number);
      case SAC_IDENT: case SAC_UNICODERANGE: return text;
      case SAC_STRING_VALUE: return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
      case SAC_URI: return "url('" + text + "')";
      case SAC_ATTR: return "attr(" + text + ")";
      case SAC_COUNTER_FUNCTION: case SAC_COUNTERS_FUNCTION: case SAC_RGBCOLOR: case SAC_RECT_FUNCTION:
      case SAC_FUNCTION:
        return text + "(" + (parameters == null ? "" : parameters.toString()) + ")";
      default:
        String n = number == (long) number ? String.valueOf((long) number) : String.valueOf(number);
        return n + unitText;
    }
  }

  /**
   * @return The CSS text of this unit and those that follow it.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (LexicalUnitImpl u = this; u != null; u = u.next) {
      if (u != this && u.type != SAC_OPERATOR_COMMA) {
        sb.append(' ');
      }
      sb.append(u.toStringNoNext());
    }
    return sb.toString();
  }
}
