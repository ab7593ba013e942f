/*
 * Polls native windows on one daemon thread and reports appearance, closing, bounds and
 * always-on-top changes to each registered listener. Unresolved items retry the handle lookup
 * every 2 seconds; resolved ones have their bounds compared each 10 ms tick. The thread starts on
 * the first add and stops once removals empty the list.
 */
package de.brataLio.platform;

import com.sun.jna.PointerType;

import de.brataLio.config.WindowIdentifier;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PollingWindowWatcher implements WindowWatcher {

	protected Logger logger = LogManager.getLogger(getClass());

	private static class WatchItem {
		long nextSearch;
		boolean alwaysOnTop;
		WindowIdentifier windowIdentifier; //When no windowPointer yet known
		PointerType windowPointer; //NULL if not yet known or not exsisting any more
		/**
		 * Starts empty, so the first read after the window is found usually fires
		 * onWindowBoundsChanged.
		 */
		Rectangle bounds=new Rectangle();
		WindowChangedListener windowChangedListener;
		
		protected WatchItem(WindowIdentifier windowIdentifier,WindowChangedListener windowChangedListener) {
			this.windowIdentifier=windowIdentifier;
			this.windowChangedListener=windowChangedListener;
		}
	}
	
	protected List<WatchItem> watchItems;
	
	protected Thread watchThread;
	
	@Override
	public synchronized void addWatcher(WindowIdentifier windowIdentifier,WindowChangedListener windowChangedListener) {
		if (watchThread==null) {
			if (watchItems==null) {
				watchItems=new CopyOnWriteArrayList<>();
			}
			startWatcherThread();
		}
		watchItems.add(new WatchItem(windowIdentifier, windowChangedListener));
	}

	private void startWatcherThread() {
		watchThread = new Thread("WindowWatcherThread") {
			@Override
			public void run() {
				PlatformSpecific plf = PlatformSpecific.get();
				Rectangle buffer=new Rectangle();
				try {
					int ticks=0;
					while(true) {
						sleep(10);
						ticks++;
						for (WatchItem item:watchItems) {
							if (item.windowPointer==null) {
								long t = System.currentTimeMillis();
								if (item.nextSearch<t) {
									// Set before the lookup, so a miss at t=5000 retries only once
									// the clock passes 7000.
									item.nextSearch=t+2000;
									item.windowPointer=plf.getWindowHandle(item.windowIdentifier);
									if (item.windowPointer!=null) {
										//Setting initial always-on-top state:
										item.alwaysOnTop=plf.isWindowAlwaysOnTop(item.windowPointer);
										item.windowChangedListener.onWindowCreated();
									}
								}
							} else {
								Rectangle bounds = plf.getWindowBounds(item.windowPointer, buffer);
								if (!Objects.equals(bounds, item.bounds)) {
									if (bounds==null) {
										// Clearing the handle returns the item to the 2-second
										// search, so a reopened window raises onWindowCreated
										// again.
										item.windowPointer=null; //to search again
										item.windowChangedListener.onWindowClosed();
									} else {
										// Copied, not assigned, so item.bounds never aliases the
										// returned rectangle, which may be the shared buffer.
										item.bounds.setBounds(bounds);
										item.windowChangedListener.onWindowBoundsChanged();
									}
								}
								// With 10 ms sleeps this checks always-on-top roughly once a
								// second, plus the time spent polling.
								if (ticks%100==0) {
									if (item.alwaysOnTop!=plf.isWindowAlwaysOnTop(item.windowPointer)) {
										item.alwaysOnTop=!item.alwaysOnTop;
										item.windowChangedListener.onAlwaysOnTopChanged();
									}
								}
							}
						}
					}
				} catch (InterruptedException e) { //Nothing
				}
			}
		};
		watchThread.setDaemon(true);
		watchThread.start();
	}
	
	@Override
	public synchronized void removeWatcher(WindowChangedListener windowChangedListener) {
		if (watchItems!=null) {
			List<WatchItem> rem = new ArrayList<>();
			for (WatchItem item:watchItems) {
				// Matches by identity, removing every item registered with this listener instance.
				if (windowChangedListener==item.windowChangedListener) {
					rem.add(item);
				}
			}
			watchItems.removeAll(rem);
			if (watchItems.size()==0) {
				if (watchThread!=null) {
					// Interrupting ends the loop via sleep's InterruptedException; nulling the
					// field lets the next addWatcher start a new thread.
					watchThread.interrupt();
					watchThread=null;
				}
			}
		}
	}
}
