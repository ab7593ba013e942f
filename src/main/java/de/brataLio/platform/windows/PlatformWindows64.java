/*
 * Replaces a window's procedure on 64-bit Windows: hooks are kept in the SwingWindow under
 * "wndHooks", a ReplacementWndProc64 is installed with SetWindowLongPtrW once the window is
 * displayable, and preWindowDispose puts the previous procedure back.
 */
package de.brataLio.platform.windows;

import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCall;

import de.brataLio.swing.SwingWindow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;

@SuppressWarnings("UnusedDeclaration")
public class PlatformWindows64 extends PlatformWindowTitleWorkaround {
	public static class ReplacementWndProc64 implements Callback, StdCall {
		private Pointer prevWndProc;
		private List<WndHook> wndHookList;

		public ReplacementWndProc64(final List<WndHook> wndHookList) {
			this.wndHookList = wndHookList;
		}

		private MutableObject<WinDef.LRESULT> returnValue = new MutableObject<WinDef.LRESULT>();

		// WindowProc callback function
		public WinDef.LRESULT callback(final WinDef.HWND hwnd, final int uMsg, final WinDef.WPARAM wParam, final WinDef.LPARAM lParam) {
			// Walking from the end gives the first-added hook the first chance, because
			// addWindowHook inserts later hooks at index 0; a true result ends dispatch.
			for (int idx = wndHookList.size() - 1; idx >= 0; idx--)
				if (wndHookList.get(idx).callback(hwnd, uMsg, wParam, lParam, returnValue))
					return returnValue.getValue();

			//noinspection UnnecessaryLocalVariable
			WinDef.LRESULT lResult = MyUser32.INSTANCE.CallWindowProc(prevWndProc, hwnd, uMsg, wParam, lParam);
			return lResult;
		}
	}

	/**
	 * Two SetWindowLongPtrW overloads: the Callback one installs a Java procedure and returns the
	 * previous one as a Pointer, and the Pointer one writes a saved pointer back, as
	 * preWindowDispose and setWindowParent do.
	 */
	public static class DirectMappedUser64 {
		static {
			Native.register("user32");
		}

		public static native Pointer SetWindowLongPtrW(WinDef.HWND hWnd, int nIndex, Callback dwNewLong);

		public static native int SetWindowLongPtrW(WinDef.HWND hWnd, int nIndex, Pointer dwNewLong);
	}

	@Override
	public void addWindowHook(final SwingWindow swingWindow, final WndHook wndHook) {
		@SuppressWarnings("unchecked")
		List<WndHook> wndHooks = (List<WndHook>) swingWindow.get("wndHooks");
		// Only the first hook for a window schedules installation; the installed procedure holds
		// the same list, so hooks added later are seen without reinstalling.
		if (wndHooks == null) {
			wndHooks = new CopyOnWriteArrayList<WndHook>();
			swingWindow.put("wndHooks", wndHooks);
			final Runnable install = new Runnable() {
				@Override
				public void run() {
					try {
						WinDef.HWND hWnd = PlatformWindows.getWindowHandle(swingWindow.getWindow());

						ReplacementWndProc64 nwp = new ReplacementWndProc64((List<WndHook>) swingWindow.get("wndHooks"));

						Pointer ptr;
						ptr = DirectMappedUser64.SetWindowLongPtrW(hWnd, -4, nwp);
						// The returned pointer is the procedure active before, used to forward
						// unclaimed messages and to restore it on dispose.
						nwp.prevWndProc = ptr;
						swingWindow.put("wndProc", nwp);
					}
					catch (Throwable t) {
						LogManager.getLogger(getClass()).error("Error replacing wndproc", t);
					}
				}
			};
			whenDisplayable(swingWindow.getWindow(), install);
		}

		wndHooks.add(0, wndHook);
	}

	@Override
	public void preWindowDispose(final SwingWindow swingWindow) {
		ReplacementWndProc64 nwp = (ReplacementWndProc64) swingWindow.get("wndProc");
		// Without a stored wndProc, because the window was never displayable or installation
		// failed, nothing is restored.
		if (nwp != null) {
			WinDef.HWND hWnd = PlatformWindows.getWindowHandle(swingWindow.getWindow());
			DirectMappedUser64.SetWindowLongPtrW(hWnd, -4, nwp.prevWndProc);
		}
	}

	@Override
	protected void setWindowParent(final WinDef.HWND hWnd, final Pointer hWndNewParent) {
		DirectMappedUser64.SetWindowLongPtrW(hWnd, -8, hWndNewParent);
	}
}
