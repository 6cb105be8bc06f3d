/* Stand-in for OneConfig's text option annotation. */
package org.polyfrost.oneconfig.api.config.v1.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Text {
    String title();

    String description() default "";

    String placeholder() default "";

    boolean fullWidth() default false;
}
