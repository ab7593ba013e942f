/*
 * Keeps a static snapshot of the usable area of every screen and fires a ScreenSizeChangedEvent on
 * the EventBus when it changes. The constructor takes the first snapshot and starts a repeating
 * 3-second Swing timer that calls run, and checkScreenSize adds a short burst of extra checks. run
 * rebuilds the rectangles through getScreenSizes and compares them with the stored array and with
 * any registered ScreenSizeChecker. On a difference it logs, replaces the snapshot and records the
 * time.
 */
package de.brataLio;

import com.google.common.base.Joiner;

import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.ScreenSizeChangedEvent;
import de.brataLio.platform.PlatformSpecific;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScreenSizeWatcherThread implements Runnable
{
	public interface ScreenSizeChecker
	{
		public boolean isIdentical();
	}
	
	/**
	 * Extra hooks consulted on every run; any one returning false counts as a change even when the
	 * rectangles are equal.
	 */
	protected static List<ScreenSizeChecker> additionalChecks = new ArrayList<>();
	
	/**
	 * Static, so every instance reads and replaces the same snapshot.
	 */
	protected static Rectangle[] rectangles;
	protected static volatile long lastScreenSizeChangeAt;
	
	public ScreenSizeWatcherThread()
	{
		try
		{
			// If this fails, rectangles stays as it was (null on first use), so the first
			// successful run reports a change.
			rectangles = getScreenSizes();
		}
		catch(Exception e)
		{
		}
		final Timer timer = new Timer(3000, (__) -> ScreenSizeWatcherThread.this.run());
		timer.setRepeats(true);
		timer.setCoalesce(true);
		timer.start();
	}
	
	public void checkScreenSize()
	{
		//check ten times in quick succession, then stop
		final Timer timer = new Timer(10, new ActionListener()
		{
			// Counts down once per tick; stopping at zero gives ten runs roughly 10 ms apart.
			int count = 10;
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ScreenSizeWatcherThread.this.run();
				--count;
				if(count == 0)
				{
					((Timer)e.getSource()).stop();
				}
			}
		});
		timer.setRepeats(true);
		timer.setCoalesce(true);
		timer.start();
		Helper.runLaterInSwingThread(this);
	}
	
	@Override
	public void run()
	{
		try
		{
			Rectangle[] newRectangles = getScreenSizes(); 
			// Arrays.equals compares element by element with Rectangle.equals; a null old array
			// never equals the non-null array getScreenSizes returns.
			boolean isIdentical = Arrays.equals(rectangles, newRectangles);
			
			// There is no early exit, so every checker is called on every run.
			for(ScreenSizeChecker checker : additionalChecks)
			{
				if(!checker.isIdentical())
				{
					isIdentical = false;
				}
			}
			
			if(!isIdentical)
			{
				Logger logger = LogManager.getLogger(this.getClass());
				if(logger.isInfoEnabled())
				{
					logger.info("Screens changes: new {}, old {}", Joiner.on(',').join(newRectangles), rectangles == null ? "none" : Joiner.on(',').join(rectangles));
				}
				rectangles = newRectangles;
				lastScreenSizeChangeAt = System.currentTimeMillis();
				//notify listeners that the screen rectangles have changed.
				EventBus.get().fireEvent(new ScreenSizeChangedEvent(false));
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Each rectangle is the device bounds minus the toolkit's screen insets, for example bounds
	 * 0,0,1920,1080 with a 40-pixel bottom inset give 0,0,1920,1040. Clients configured as app
	 * bars on the same screen index then have their space applied by the platform layer.
	 */
	protected static Rectangle[] getScreenSizes()
	{
		GraphicsDevice[] allDevices;
		{
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			allDevices = ge.getScreenDevices();
		}
		Rectangle[] rec = new Rectangle[allDevices.length];

		for(int i = 0; i < allDevices.length; ++i)
		{
			GraphicsConfiguration gc = allDevices[i].getDefaultConfiguration();
			rec[i] = gc.getBounds();
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			rec[i].x += insets.left;
			rec[i].y += insets.top;
			rec[i].width -= insets.left + insets.right;
			rec[i].height -= insets.top + insets.bottom;
			
			for(DesktopClient desktopClient : DesktopClient.desktopClients)
			{
				if(desktopClient.configuration.getScreenObject().getIndex() == i)
				{
					if(desktopClient.configuration.isAppBar())
					{
						PlatformSpecific.get().addAppBarSpaceToScreenRectangle(desktopClient, rec[i]);
					}
				}
			}
		}
		return rec;
	}
}
