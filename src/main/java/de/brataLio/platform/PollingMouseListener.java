package de.brataLio.platform;

import de.brataLio.DesktopClient;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.MouseEnteredWindowEvent;
import de.brataLio.eventBus.events.MouseExitedWindowEvent;
import de.brataLio.swing.SwingWindow;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fires MouseEnteredWindowEvent and MouseExitedWindowEvent when the pointer enters or leaves a
 * client window, polling the pointer position every 100 ms. It polls on a daemon thread, so it
 * keeps no process alive and does nothing while there is no client window. Created while
 * PlatformSpecific is still being constructed, so it asks PlatformSpecific.get() only when polling.
 */
public class PollingMouseListener {

	protected Logger logger = LogManager.getLogger(getClass());

	/**
	 * Where the pointer was at the last poll: 0 outside the window, 1 over it while it was hidden,
	 * 2 over it while it was visible. Only the polling thread uses it.
	 */
	protected Map<SwingWindow, Integer> pointerStates = new WeakHashMap<>();

	public PollingMouseListener() {
		new Timer("PollingMouseListener", true).schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					poll();
				} catch (Exception e) {
					logger.warn("Polling the mouse position failed.", e);
				}
			}
		}, 100, 100);
	}

	protected void poll() {
		List<DesktopClient> desktopClients = DesktopClient.getDesktopClients();
		PointerInfo pointerInfo;
		if (desktopClients == null || desktopClients.isEmpty() || (pointerInfo = MouseInfo.getPointerInfo()) == null) {
			return;
		}
		Point point = pointerInfo.getLocation();
		for (DesktopClient desktopClient : desktopClients) {
			SwingWindow window = desktopClient.getSwingWindow();
			if (window != null) {
				boolean visible = window.isVisibleConsideringAllCircumstances();
				int state = !PlatformSpecific.get().isHittingWindow(point, window) ? 0 : visible ? 2 : 1;
				Integer lastState = pointerStates.put(window, state);
				int last = lastState == null ? 0 : lastState;
				// Events with visibility false follow the pointer over the window whether it is
				// visible or not (a MouseOverRule ignoring visibility filters for false), events
				// with true follow it over the visible window only.
				if ((state == 0) != (last == 0)) {
					EventBus.get().fireEvent(state == 0 ? new MouseExitedWindowEvent(window, false) : new MouseEnteredWindowEvent(window, false));
				}
				if ((state == 2) != (last == 2)) {
					EventBus.get().fireEvent(state == 2 ? new MouseEnteredWindowEvent(window, true) : new MouseExitedWindowEvent(window, true));
				}
			}
		}
	}
}
