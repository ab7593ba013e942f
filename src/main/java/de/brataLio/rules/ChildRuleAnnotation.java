/*
 * Marks a rule field as a child slot and lists at run time which Rule types may fill it.
 */
package de.brataLio.rules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ChildRuleAnnotation {
    Class<? extends Rule>[] allowed() default {};
}
