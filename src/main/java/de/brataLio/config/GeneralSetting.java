/*
 * Marks the fields that assignGeneralSettingsFrom copies; runtime retention lets reflection see
 * it.
 */
package de.brataLio.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface GeneralSetting {
	
}
