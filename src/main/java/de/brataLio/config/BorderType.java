/*
 * Lists three border styles, with one predicate each; isDecorated is true for every style except
 * NONE.
 */
package de.brataLio.config;

public enum BorderType {
	NONE, NORMAL, SMALL;
	
	public final boolean isNoneBorder() {
		return NONE.equals(this);
	}
	
	public final boolean isSmallBorder() {
		return SMALL.equals(this);
	}
	
	public final boolean isNormalBorder() {
		return NORMAL.equals(this);
	}
	
	public final boolean isDecorated() {
		return !NONE.equals(this);
	}
}
