/*
 * Reports when native windows matching a WindowIdentifier appear, close, move or resize, or change
 * their always-on-top state. The first addWatcher starts a daemon thread that installs a WinEvent
 * hook for the create-to-name-change range and pumps its message queue, so the hook's callbacks
 * run on that thread. Each event goes first to the intercepting procs, then to a title check for
 * one handle or a rescan of all watch items. Scans and list changes are synchronized on the
 * watcher, and removing the last watcher makes the thread unhook and exit.
 */
package de.brataLio.platform.windows;

import com.sun.jna.Native;
import com.sun.jna.PointerType;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;

import de.brataLio.Helper;
import de.brataLio.config.WindowIdentifier;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.WindowWatcher;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class HookWindowWatcher implements WindowWatcher {
	/**
	 * Out-of-context is flag value 0, so passing only WINEVENT_SKIPOWNPROCESS still gives an
	 * out-of-context hook that ignores events raised by this process.
	 */
	private static final int WINEVENT_OUTOFCONTEXT = 0;
	private static final int WINEVENT_SKIPOWNPROCESS = 2;
	private static final int OBJID_WINDOW = 0;
	// first and last event of the hooked event range
	private static final int EVENT_OBJECT_CREATE = 0x8000;
	private static final int EVENT_OBJECT_NAMECHANGE = 0x800C;
	
	protected static class EventUser32 {
		static
		{
			Native.register("user32");
		}

		public static native WinNT.HANDLE SetWinEventHook(int eventMin, int eventMax, int hmodWinEventProc, WinEventProc pfnWinEventProc, int idProcess, int idThread, int dwFlags);
		public static native boolean UnhookWinEvent(WinNT.HANDLE hWinEventHook);
	}

	protected interface WinEventProc extends StdCallLibrary.StdCallCallback
	{
		void callback(WinNT.HANDLE hWinEventHook, int event, WinDef.HWND hwnd, int idObject, int idChild, int threadId, int eventTime);
	}

	/**
	 * Null until the first addWatcher, which removeWatcher checks; copy-on-write so the Swing
	 * thread and the hook thread can iterate while items are added or removed.
	 */
	protected List<WatchItem> watchItems;

	protected HookThread hookThread;

	protected PlatformSpecific platformSpecific = PlatformSpecific.get();
	protected List<WinEventProc> interceptingWinEventProcs = new CopyOnWriteArrayList<WinEventProc>();

	void addInterceptingWinEventProc(final WinEventProc winEventProc) {
		interceptingWinEventProcs.add(winEventProc);
	}

	void removeInterceptingWinEventProc(final WinEventProc winEventProc) {
		interceptingWinEventProcs.remove(winEventProc);
	}

	/**
	 * A null windowPointer means no matching window is bound; bounds and alwaysOnTop hold the last
	 * reported state and are compared with fresh values to pick the listener calls.
	 */
	private static class WatchItem {
		WindowIdentifier windowIdentifier;
		WindowChangedListener windowChangedListener;

		Rectangle bounds = new Rectangle();
		boolean alwaysOnTop;
		PointerType windowPointer;

		protected WatchItem(final WindowIdentifier windowIdentifier, final WindowChangedListener windowChangedListener) {
			this.windowIdentifier = windowIdentifier;
			this.windowChangedListener = windowChangedListener;
		}
	}

	protected class HookThread extends Thread {
		/** Native id of this thread, for posting WM_QUIT to its message queue. */
		protected volatile int threadId;

		public HookThread(final String name) {
			super(name);
		}

		@Override
		public void run() {
			// With idProcess and idThread 0 the hook covers every process and thread; its
			// callbacks arrive on this thread only while the loop below retrieves messages.
			WinNT.HANDLE hHook = EventUser32.SetWinEventHook(EVENT_OBJECT_CREATE, EVENT_OBJECT_NAMECHANGE, 0, proc, 0, 0, WINEVENT_SKIPOWNPROCESS);
			threadId = Kernel32.INSTANCE.GetCurrentThreadId();
			WinUser.MSG msg = new WinUser.MSG();
			// The loop ends when GetMessageW returns 0 (WM_QUIT), or when removeWatcher interrupted
			// the thread before it could post WM_QUIT; the hook is removed after that.
			while (!isInterrupted() && PlatformWindows.DirectMappedUser32.GetMessageW(msg, 0, 0, 0) != 0) {
				PlatformWindows.DirectMappedUser32.TranslateMessage(msg);
				PlatformWindows.DirectMappedUser32.DispatchMessageW(msg);
			}
			EventUser32.UnhookWinEvent(hHook);
		}
	}

	protected WinEventProc proc = new WinEventProc() {
		@Override
		public void callback(WinNT.HANDLE hWinEventHook, int event, WinDef.HWND hwnd, int idObject, int idChild, int dwEventThread, int dwmsEventTime) {
			for (WinEventProc wep : interceptingWinEventProcs)
				wep.callback(hWinEventHook, event, hwnd, idObject, idChild, dwEventThread, dwmsEventTime);
			// Only events about the window object itself are handled; a name change checks just
			// the item bound to that handle, and any other event in the hooked range rescans every
			// item.
			if (idObject == OBJID_WINDOW) {
				if (EVENT_OBJECT_NAMECHANGE == event)
					checkTitleChange(hwnd);
				else
					checkAllWatchItems();
			}
		}
	};

	@Override
	public synchronized void addWatcher(final WindowIdentifier windowIdentifier, final WindowChangedListener windowChangedListener) {
		if (hookThread == null) {
			if (watchItems == null)
				watchItems = new CopyOnWriteArrayList<WatchItem>();

			hookThread = new HookThread("HookThread");
			hookThread.setDaemon(true);
			hookThread.start();
		}
		watchItems.add(new WatchItem(windowIdentifier, windowChangedListener));
		// An initial scan is queued through Helper.runLaterInSwingThread, so a window that already
		// exists is reported without waiting for a hook event.
		Helper.runLaterInSwingThread(new Runnable() {
			@Override
			public void run() {
				checkAllWatchItems();
			}
		});
	}

	/**
	 * Each item bound to this handle is resolved again; if its identifier now yields another
	 * handle or none, such as when the title no longer matches, the item is unbound and reported
	 * closed, and a later full scan may bind it again.
	 */
	private synchronized void checkTitleChange(final WinDef.HWND hwnd) {
		for (WatchItem wi : watchItems) {
			if (hwnd.equals(wi.windowPointer)) {
				if (!hwnd.equals(platformSpecific.getWindowHandle(wi.windowIdentifier))) {
					wi.windowPointer = null;
					wi.windowChangedListener.onWindowClosed();
				}
			}
		}
	}

	private Rectangle recycledRectangle = new Rectangle();

	private synchronized void checkAllWatchItems() {
		for (WatchItem wi : watchItems) {
			if (wi.windowPointer == null) {
				wi.windowPointer = platformSpecific.getWindowHandle(wi.windowIdentifier);
				// alwaysOnTop is read before onWindowCreated so the check below reports no change
				// in this pass; bounds is not reset, so a new item with bounds (0,0,0,0) bound to
				// a window at (100,50,800,600) also gets onWindowBoundsChanged now.
				if (wi.windowPointer != null) {
					wi.alwaysOnTop = platformSpecific.isWindowAlwaysOnTop(wi.windowPointer);
					wi.windowChangedListener.onWindowCreated();
				}
			}
			if (wi.windowPointer != null) {
				Rectangle bounds = platformSpecific.getWindowBounds(wi.windowPointer, recycledRectangle);
				if (!Objects.equals(bounds, wi.bounds)) {
					if (bounds == null) {
						wi.windowPointer = null;
						wi.windowChangedListener.onWindowClosed();
						continue;
					}
					else {
						wi.bounds.setBounds(bounds);
						wi.windowChangedListener.onWindowBoundsChanged();
					}
				}
				boolean awot = platformSpecific.isWindowAlwaysOnTop(wi.windowPointer);
				if (wi.alwaysOnTop != awot) {
					wi.alwaysOnTop = !wi.alwaysOnTop;
					wi.windowChangedListener.onAlwaysOnTopChanged();
				}
			}
		}
	}

	@Override
	public synchronized void removeWatcher(final WindowChangedListener windowChangedListener) {
		if (watchItems != null) {
			List<WatchItem> toremove = new ArrayList<WatchItem>();
			for (WatchItem wi : watchItems)
				if (windowChangedListener == wi.windowChangedListener)
					toremove.add(wi);
			watchItems.removeAll(toremove);
			// The interrupt ends the loop if the thread has not yet blocked in GetMessageW, and
			// WM_QUIT wakes it if it has; clearing hookThread lets the next addWatcher start a
			// fresh thread.
			if (watchItems.size() == 0 && hookThread != null) {
				hookThread.interrupt();
				User32.INSTANCE.PostThreadMessage(hookThread.threadId, WinUser.WM_QUIT, null, null);
				hookThread = null;
			}
		}
	}
}
