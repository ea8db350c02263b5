/*
 * Field-only marker annotation retained at runtime, so reflection-based code can detect the fields
 * it marks.
 */
package ro.selretra.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcludeGson {

}
