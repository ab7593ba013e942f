// Stand-in for the BeautyEye look and feel (org.jb2011.lnf.beautyeye), which no registry serves.
// The title bar icons are painted in code.
package org.jb2011.lnf.beautyeye.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class IconFactory {

	protected static final int SIZE = 16;

	/**
	 * The stand-in paints the same icons for every group, for example "internal_frame".
	 */
	public IconFactory(String group) {
	}

	/**
	 * Returns the icon of the given name: "icon", "iconify", "min", "max" or "close". Any other
	 * name gives an empty icon.
	 */
	public ImageIcon get(String name) {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.DARK_GRAY);
		g.setStroke(new BasicStroke(2f));
		switch (name) {
		case "icon":
			g.fillRoundRect(2, 2, 12, 12, 4, 4);
			break;
		case "iconify":
		case "min":
			g.drawLine(4, 12, 12, 12);
			break;
		case "max":
			g.drawRect(4, 4, 8, 8);
			break;
		case "close":
			g.drawLine(4, 4, 12, 12);
			g.drawLine(12, 4, 4, 12);
			break;
		default:
			break;
		}
		g.dispose();
		return new ImageIcon(image);
	}
}
