/*
 * A Swing panel that hosts a client's FX panel. Each layout pass sizes the FX panel to fill the
 * pane for ordinary windows, or lets the client place it for app bar, fullscreen and taskbar
 * cases. For app bars with a border, it paints a two-pixel edge line. After painting, it runs the
 * client's paint hooks.
 */
package de.brataLio;

import de.brataLio.config.WindowConfiguration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.lang.ref.WeakReference;

import javafx.geometry.Side;

import javax.swing.JPanel;

public class ContentPane extends JPanel {
	private volatile WeakReference<DesktopClient> weakReference;
	private Side side;
	private Color blackLine;
	private Color whiteLine;
	
	public ContentPane(DesktopClient desktopClient) {
		// Passing false creates the panel without double buffering.
		super(false);
		weakReference = new WeakReference<>(desktopClient);
		
		WindowConfiguration config = desktopClient.getConfiguration();
		
		// A null side means no border line is painted.
		this.side = (config.isAppBar() && config.isAppBarBorder())? config.getAppBarSide() : null;
		this.whiteLine = config.getBackgroundColorAWT(false);
		this.blackLine = whiteLine.darker();
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		
		// Forces a new layout pass, so validateTree repositions the FX panel after every bounds
		// change.
		revalidate();
	}
	
	@Override
	protected void validateTree() {
		DesktopClient dc;
		if (weakReference != null && (dc = weakReference.get()) != null) {
			if (dc.getSwingWindow() != null) {
				if (!dc.getConfiguration().isAppBarOrFullscreenOrTaskbarAddin()) {
					dc.getFxPanel().setLocation(0, 0);
					dc.getFxPanel().setSize(getSize());
				} else {
					dc.applyFXPanelPositionInWindow(dc.getConfiguration());
				}
			}
		}
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		if (side != null) {
			switch (side) {
			// The line is drawn on the edge that faces away from the bar's screen side; for
			// example, a bottom bar gets its line on its top edge. The darker color is drawn on
			// the outermost pixel.
			case BOTTOM: {
				int width = getWidth();
				g.setColor(blackLine);
				g.drawLine(0, 0, width, 0);
				g.setColor(whiteLine);
				g.drawLine(0, 1, width, 1);
			} 
			break;
			case LEFT: {
				Dimension size = getSize();
				int x = size.width - 1;
				g.setColor(blackLine);
				g.drawLine(x, 0, x, size.height);
				g.setColor(whiteLine);
				g.drawLine(x-1, 0, x-1, size.height);
			}
			break;
			case RIGHT: {
				int height = getHeight();
				g.setColor(blackLine);
				g.drawLine(0, 0, 0, height);
				g.setColor(whiteLine);
				g.drawLine(1, 0, 1, height);
			} 
			break;
			case TOP: {
				Dimension size = getSize();
				int y = size.height - 1;
				g.setColor(blackLine);
				g.drawLine(0, y, size.width, y);
				g.setColor(whiteLine);
				g.drawLine(0, y-1, size.width, y-1);
			}
			break;
			default:
				break;
			}
		}
		
		DesktopClient dc;
		// Hooks run only while the client's flag allows it, after the border so they can draw over
		// it.
		if (weakReference != null && (dc = weakReference.get()) != null && dc.firePaintHooks) {
			for (DesktopClient.PaintHook hook : dc.paintHooks) {
				hook.paint(g);
			}
		}
	}
}
