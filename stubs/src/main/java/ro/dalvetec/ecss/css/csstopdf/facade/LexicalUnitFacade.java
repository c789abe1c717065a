/* Stand-in for the outside CSS engine: tests on lexical units. */
package ro.dalvetec.ecss.css.csstopdf.facade;

import org.w3c.css.sac.LexicalUnit;

/**
 * Tests on lexical units.
 */
public class LexicalUnitFacade {
  /**
   * @param unit A unit.
   * @return True for a length with a unit (em, ex, px, in, cm, mm, pt, pc).
   */
  public static boolean isLength(LexicalUnit unit) {
    short type = unit.getLexicalUnitType();
    return type >= LexicalUnit.SAC_EM && type <= LexicalUnit.SAC_PICA;
  }
}
