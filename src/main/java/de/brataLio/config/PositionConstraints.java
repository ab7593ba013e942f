/*
 * Converts per-edge position settings into AWT Insets for a given monitor size. Each of the four
 * edges has a value and two flags. The percentage flag decides whether the value is multiplied by
 * the monitor's height or width, or by a factor the caller passes in. The has-to-stay flag then
 * replaces the result with its distance from the far edge of the monitor. The getters and setters
 * only store and return these twelve fields. equals and hashCode compare all of them, with doubles
 * compared by their bit patterns.
 */
package de.brataLio.config;

import java.awt.Dimension;
import java.awt.Insets;

public class PositionConstraints {
	/**
	 * When the matching percentage flag is set, the value is multiplied directly by the monitor
	 * dimension. So 0.25 gives a quarter of the height, while 25 gives twenty-five times the
	 * height.
	 */
	protected double top;
	protected boolean topIsPercentage;
	protected boolean topIsHasToStay;
	
	protected double left;
	protected boolean leftIsPercentage;
	protected boolean leftIsHasToStay;
	
	protected double right;
	protected boolean rightIsPercentage;
	protected boolean rightIsHasToStay;
	
	protected double bottom;
	protected boolean bottomIsPercentage;
	protected boolean bottomIsHasToStay;
	
	// non-percentage values are scaled: left/right by the first factor, top/bottom by the second
	public Insets getInsets(Dimension monitorSize, double defaultLeft, double defaultTop) {
		// The Insets constructor takes its arguments in the order top, left, bottom, right. Top
		// and bottom use the monitor height and defaultTop, and left and right use the width and
		// defaultLeft. Each product is cast to int, which truncates toward zero. On a 1920x1080
		// monitor, a percentage top of 0.333 gives 359.64, which becomes 359. A non-percentage
		// left of 50 with defaultLeft 1.5 gives 75.
		Insets insets = new Insets((int)(topIsPercentage?monitorSize.height*top:top*defaultTop),
				                   (int)(leftIsPercentage?monitorSize.width*left:left*defaultLeft),
				                   (int)(bottomIsPercentage?monitorSize.height*bottom:bottom*defaultTop),
				                   (int)(rightIsPercentage?monitorSize.width*right:right*defaultLeft));
		
		// The has-to-stay conversion runs after truncation, so it works on whole pixels. A top of
		// 108 on a 1080-high monitor becomes 972. An inset larger than the monitor dimension comes
		// out negative.
		if (topIsHasToStay) {
			insets.top = monitorSize.height-insets.top;
		}
		
		if (leftIsHasToStay) {
			insets.left = monitorSize.width-insets.left;
		}
		
		if (rightIsHasToStay) {
			insets.right = monitorSize.width-insets.right;
		}
		
		if (bottomIsHasToStay) {
			insets.bottom = monitorSize.height-insets.bottom;
		}

		return insets;
	}
		
	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public boolean isTopIsPercentage() {
		return topIsPercentage;
	}

	public void setTopIsPercentage(boolean topIsPercentage) {
		this.topIsPercentage = topIsPercentage;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public boolean isLeftIsPercentage() {
		return leftIsPercentage;
	}

	public void setLeftIsPercentage(boolean leftIsPercentage) {
		this.leftIsPercentage = leftIsPercentage;
	}

	public double getRight() {
		return right;
	}

	public void setRight(double right) {
		this.right = right;
	}

	public boolean isRightIsPercentage() {
		return rightIsPercentage;
	}

	public void setRightIsPercentage(boolean rightIsPercentage) {
		this.rightIsPercentage = rightIsPercentage;
	}

	public double getBottom() {
		return bottom;
	}

	public void setBottom(double bottom) {
		this.bottom = bottom;
	}

	public boolean isBottomIsPercentage() {
		return bottomIsPercentage;
	}

	public void setBottomIsPercentage(boolean bottomIsPercentage) {
		this.bottomIsPercentage = bottomIsPercentage;
	}

	public boolean isTopIsHasToStay() {
		return topIsHasToStay;
	}

	public void setTopIsHasToStay(boolean topIsHasToStay) {
		this.topIsHasToStay = topIsHasToStay;
	}

	public boolean isLeftIsHasToStay() {
		return leftIsHasToStay;
	}

	public void setLeftIsHasToStay(boolean leftIsHasToStay) {
		this.leftIsHasToStay = leftIsHasToStay;
	}

	public boolean isRightIsHasToStay() {
		return rightIsHasToStay;
	}

	public void setRightIsHasToStay(boolean rightIsHasToStay) {
		this.rightIsHasToStay = rightIsHasToStay;
	}

	public boolean isBottomIsHasToStay() {
		return bottomIsHasToStay;
	}

	public void setBottomIsHasToStay(boolean bottomIsHasToStay) {
		this.bottomIsHasToStay = bottomIsHasToStay;
	}

	/**
	 * Each double is folded from its 64-bit pattern into 32 bits, and each boolean adds 1231 or
	 * 1237, the same values Boolean.hashCode uses. Every field used by equals also feeds into this
	 * hash, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(bottom);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (bottomIsHasToStay ? 1231 : 1237);
		result = prime * result + (bottomIsPercentage ? 1231 : 1237);
		temp = Double.doubleToLongBits(left);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (leftIsHasToStay ? 1231 : 1237);
		result = prime * result + (leftIsPercentage ? 1231 : 1237);
		temp = Double.doubleToLongBits(right);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (rightIsHasToStay ? 1231 : 1237);
		result = prime * result + (rightIsPercentage ? 1231 : 1237);
		temp = Double.doubleToLongBits(top);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (topIsHasToStay ? 1231 : 1237);
		result = prime * result + (topIsPercentage ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because this compares exact classes, an instance of a subclass never equals a plain
		// PositionConstraints, even when all its fields match.
		if (getClass() != obj.getClass())
			return false;
		PositionConstraints other = (PositionConstraints) obj;
		// Comparing bit patterns makes NaN equal to NaN and makes 0.0 differ from -0.0. This
		// matches the bit-based hashCode.
		if (Double.doubleToLongBits(bottom) != Double
				.doubleToLongBits(other.bottom))
			return false;
		if (bottomIsHasToStay != other.bottomIsHasToStay)
			return false;
		if (bottomIsPercentage != other.bottomIsPercentage)
			return false;
		if (Double.doubleToLongBits(left) != Double
				.doubleToLongBits(other.left))
			return false;
		if (leftIsHasToStay != other.leftIsHasToStay)
			return false;
		if (leftIsPercentage != other.leftIsPercentage)
			return false;
		if (Double.doubleToLongBits(right) != Double
				.doubleToLongBits(other.right))
			return false;
		if (rightIsHasToStay != other.rightIsHasToStay)
			return false;
		if (rightIsPercentage != other.rightIsPercentage)
			return false;
		if (Double.doubleToLongBits(top) != Double
				.doubleToLongBits(other.top))
			return false;
		if (topIsHasToStay != other.topIsHasToStay)
			return false;
		if (topIsPercentage != other.topIsPercentage)
			return false;
		return true;
	}
	
}
