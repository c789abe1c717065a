/* Stand-in for the outside obfuscation annotations: marks a type whose names an obfuscator leaves alone. It changes nothing. */
package ro.dalvetec.annotations.obfuscate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the members of a type that keep their names.
 */
@Target(ElementType.TYPE)
public @interface SkipObfuscate {
  /**
   * @return For the classes.
   */
  SkipLevel classes() default SkipLevel.NOT_SPECIFIED;
  /**
   * @return For the methods.
   */
  SkipLevel methods() default SkipLevel.NOT_SPECIFIED;
  /**
   * @return For the fields.
   */
  SkipLevel fields() default SkipLevel.NOT_SPECIFIED;
}
