/*
 * Enumerates two element colour modes, LET_ALONE and TRANSPARENT.
 */
package de.brataLio.config;

public enum ElementColor {
	LET_ALONE,
	TRANSPARENT
}
