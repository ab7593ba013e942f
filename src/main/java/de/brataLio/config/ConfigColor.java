/*
 * Stores a colour as four channel values from 0 to 1 and converts it to a JavaFX Color, either
 * forcing full opacity or keeping the stored one. Integer inputs are divided by 255, so 255 gives
 * 1.0 and 128 about 0.502.
 */
package de.brataLio.config;

import javafx.scene.paint.Color;

public class ConfigColor {
	protected double red;
	protected double green;
	protected double blue;
	protected double opacity;
	
	public ConfigColor() {}
	
	public ConfigColor(int r, int g, int b, int o) {
		red = (double)r/255d;
		green = (double)g/255d;
		blue = (double)b/255d;
		opacity = (double)o/255d;
	}
	
	public ConfigColor(Color c) {
		red = c.getRed();
		green = c.getGreen();
		blue = c.getBlue();
		opacity = c.getOpacity();
	}
	
	/**
	 * With shouldBeOpaque the stored opacity is ignored; otherwise an opacity of exactly zero
	 * returns the shared Color.TRANSPARENT constant instead of a new colour built from these
	 * channels.
	 */
	public Color toColor(boolean shouldBeOpaque) {
		if (shouldBeOpaque) {
			return new Color(red, green, blue, 1d);
		} else {
			if (opacity == 0d) {
				return Color.TRANSPARENT;
			} else {
				return new Color(red, green, blue, opacity);
			}
		}
	}
	
	/**
	 * Opacity is left unchanged.
	 */
	public void setRGB(int r, int g, int b) {
		red = (double)r/255d;
		green = (double)g/255d;
		blue = (double)b/255d;
	}
	
	public double getOpacity() {
		return opacity;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(blue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(green);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(opacity);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(red);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Compares the exact bit patterns of the doubles, so 0.0 and -0.0 differ while NaN equals NaN;
	 * hashCode uses the same bits, which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConfigColor other = (ConfigColor) obj;
		if (Double.doubleToLongBits(blue) != Double.doubleToLongBits(other.blue))
			return false;
		if (Double.doubleToLongBits(green) != Double.doubleToLongBits(other.green))
			return false;
		if (Double.doubleToLongBits(opacity) != Double.doubleToLongBits(other.opacity))
			return false;
		if (Double.doubleToLongBits(red) != Double.doubleToLongBits(other.red))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ConfigColor [red=" + red + ", green=" + green + ", blue=" + blue + ", opacity=" + opacity + "]";
	}

	/**
	 * Light when at least two of the three channels reach 0.5, ignoring opacity: (0.6, 0.5, 0.1)
	 * is light, (0.6, 0.4, 0.1) is not.
	 */
	public boolean isLight() {
		int varianceCounter = 0;
		if (red >= 0.5d) {
			varianceCounter++;
		}
		if (green >= 0.5d) {
			varianceCounter++;
		}
		if (blue >= 0.5d) {
			varianceCounter++;
		}
		if (varianceCounter >= 2) {
			return true;
		} else {
			return false;
		}
	}
}
