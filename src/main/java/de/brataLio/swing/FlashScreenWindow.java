/*
 * Shows a borderless, always-on-top, non-clickable dialog that covers one screen with red
 * gradients fading inward from its left and right edges, and pulses the window's opacity a given
 * number of times. The constructor builds and shows the window, then starts a 100 ms timer that
 * drives a two-phase state machine kept in step, opacity and cycle. When the pulsing ends, the
 * timer disposes the window and runs the optional callback. setStop ends the pulsing once the
 * current pulse has faded out.
 */
package de.brataLio.swing;

import de.brataLio.Screen;
import de.brataLio.platform.PlatformSpecific;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

public class FlashScreenWindow extends JDialog {
	/**
	 * The edge colour has alpha 100 of 255; the inner colour is fully transparent, so each
	 * gradient fades to nothing.
	 */
	protected final static Color OUTER_COLOR = new Color(255,0,0,100);
	protected final static Color INNER_COLOR = new Color(255,0,0,0);
	
	protected int step;
	protected int cycleCount = 5;
	protected int cycle;
	protected boolean stop;
	
	public void setStop(boolean stop) {
		this.stop = stop;
	}
	
	protected float opacity = 0.0f;
	/**
	 * Phase 0 adds 0.2 per tick until opacity passes 0.4, so it goes 0.2, 0.4, 0.6. Phase 1 then
	 * subtracts 0.05 per tick until opacity drops below zero, which completes one pulse.
	 */
	protected Timer opacityTimer = new Timer(100, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if(step==0) {
				opacity+=0.2f;
				if(opacity>0.4f) {
					step = 1;
				}
				setOpacity(opacity);
			} else if(step==1) {
				opacity-=0.05f;
				if(opacity<0) {
					cycle++;
					// The loop stops when cycle reaches cycleCount or stop is set; for example,
					// cycleCount 3 gives three pulses.
					if(cycle!=cycleCount && !stop) {
						step = 0;
						// Starts the next rise in the same tick. Opacity is slightly negative here
						// and is never passed to setOpacity; adding 0.2 brings it positive again.
						actionPerformed(null);
					} else {
						opacityTimer.stop();
						dispose();
						if(runAfter!=null) {
							runAfter.run();
						}
					}
				} else {
					setOpacity(opacity);
				}
			} else step++;
		}
	});
	protected Runnable runAfter;
	public FlashScreenWindow(String screen, int cycleCount, Runnable runAfter) {
		this.cycleCount = cycleCount;
		this.runAfter = runAfter;
		
		setUndecorated(true);
		setType(Window.Type.UTILITY);
		setAlwaysOnTop(true);
		setAutoRequestFocus(false);
		setFocusableWindowState(false);
		
		// An all-zero colour with alpha enabled makes the dialog background transparent, so only
		// the painted gradients show.
		setBackground(new Color(0,true));
		
		// The window starts invisible, and the timer fades it in.
		setOpacity(0f);
		PlatformSpecific.get().setWindowClickable(this, false);
		
		setBounds(Screen.getScreen(screen).getBounds());
		int w,x,h;
		// x is half the width: the left half is filled with the left gradient and the right half
		// with the right one.
		x = (w = getWidth())/2;
		h = getHeight();
		// Each gradient spans a tenth of the width. For w = 1920 the left one fades from the edge
		// colour at 0 to transparent at 192, and stays transparent past that.
		int beginning = w/10;
		
		final GradientPaint gpLeft = new GradientPaint(0, 0, OUTER_COLOR, beginning, 0, INNER_COLOR);
		final GradientPaint gpRight = new GradientPaint(w-beginning, 0, INNER_COLOR, w, 0, OUTER_COLOR);
		
		setContentPane(new JPanel(false) {
			@Override
			public void paint(Graphics g) {
				if(g instanceof Graphics2D) {
					Graphics2D g2 = (Graphics2D)g;
					g2.setPaint(gpLeft);
					g2.fillRect(0,0,x,h);
					g2.setPaint(gpRight);
					g2.fillRect(x,0,w,h);
				}
			}
		});
		
		setVisible(true);
		opacityTimer.start();
	}
	
	/**
	 * Creating the window is enough to start the flash, because the constructor shows it and
	 * starts the timer.
	 */
	public static FlashScreenWindow flash(String screen, int cycleCount, Runnable then) {
		return new FlashScreenWindow(screen, cycleCount, then);
	}
}
