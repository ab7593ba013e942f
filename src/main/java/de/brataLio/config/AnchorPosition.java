/*
 * Names nine fixed points of a rectangle plus two dynamic anchors, with predicates that group them
 * by row and column and helpers that turn an anchor into a coordinate within given bounds.
 */
package de.brataLio.config;

import java.awt.Rectangle;

public enum AnchorPosition {
	TOPLEFT, TOPCENTER, TOPRIGHT, MIDDLELEFT, MIDDLECENTER, MIDDLERIGHT, BOTTOMLEFT, BOTTOMCENTER, BOTTOMRIGHT, TOWARDSCENTER, AWAYFROMCENTER;
	
	public final boolean isLeftAnchor() {
		return this == TOPLEFT || this == MIDDLELEFT || this == BOTTOMLEFT;
	}
	
	public final boolean isCenterAnchor() {
		return this == TOPCENTER || this == MIDDLECENTER || this == BOTTOMCENTER;
	}
	
	public final boolean isMiddleAnchor() {
		return this == MIDDLELEFT || this == MIDDLECENTER || this == MIDDLERIGHT;
	}
	
	public final boolean isRightAnchor() {
		return this == TOPRIGHT || this == MIDDLERIGHT || this == BOTTOMRIGHT;
	}
	
	public final boolean isTopAnchor() {
		return this == TOPLEFT || this == TOPCENTER || this == TOPRIGHT;
	}
	
	public final boolean isBottomAnchor() {
		return this == BOTTOMLEFT || this == BOTTOMCENTER || this == BOTTOMRIGHT;
	}
	
	/**
	 * The two dynamic anchors belong to none of the row or column groups above.
	 */
	public final boolean isDynamicAnchor() {
		return this == TOWARDSCENTER || this == AWAYFROMCENTER;
	}

	/**
	 * Any anchor that is neither left nor right, including the centre anchors and both dynamic
	 * ones, yields the horizontal middle by integer division: x=10, width=101 gives 60.
	 */
	public final int getCorrespondingX(Rectangle bounds) {
		if (this.isLeftAnchor()) {
			return bounds.x;
		} else if (this.isRightAnchor()) {
			return bounds.x + bounds.width;
		} else {
			return bounds.x + bounds.width / 2;
		}
	}
	
	/**
	 * Same scheme vertically: anything not top or bottom yields y plus half the height, with
	 * integer division.
	 */
	public final int getCorrespondingY(Rectangle bounds) {
		if (this.isTopAnchor()) {
			return bounds.y;
		} else if (this.isBottomAnchor()) {
			return bounds.y + bounds.height;
		} else {
			return bounds.y + bounds.height / 2;
		}
	}
}
