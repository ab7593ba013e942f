/*
 * Replaces a window's procedure on 32-bit Windows so WndHook objects can handle its messages. The
 * first addWindowHook for a SwingWindow stores a hook list in it under "wndHooks" and, once the
 * window is displayable, installs a ReplacementWndProc32 with SetWindowLongW; later hooks only
 * join that shared list. preWindowDispose writes the saved previous procedure back.
 */
package de.brataLio.platform.windows;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCall;

import de.brataLio.swing.SwingWindow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;

public class PlatformWindows32 extends PlatformWindowTitleWorkaround {
	public static class ReplacementWndProc32 implements Callback, StdCall {
		private Pointer prevWndProc;
		private List<WndHook> wndHookList;

		public ReplacementWndProc32(final List<WndHook> wndHookList) {
			this.wndHookList = wndHookList;
		}

		private MutableObject<WinDef.LRESULT> returnValue = new MutableObject<WinDef.LRESULT>();

		// WindowProc callback function
		@SuppressWarnings("UnusedDeclaration")
		public WinDef.LRESULT callback(final WinDef.HWND hwnd, final int uMsg, final WinDef.WPARAM wParam, final WinDef.LPARAM lParam) {
			// Hooks are inserted at index 0, so walking from the end asks the first-added hook
			// first; the first one returning true supplies the result through returnValue.
			for (int idx = wndHookList.size() - 1; idx >= 0; idx--) {
				if (wndHookList.get(idx).callback(hwnd, uMsg, wParam, lParam, returnValue))
					return returnValue.getValue();
			}

			// Messages no hook claims go to the procedure that was replaced.
			return MyUser32.INSTANCE.CallWindowProc(prevWndProc, hwnd, uMsg, wParam, lParam);
		}
	}

	@Override
	public void addWindowHook(final SwingWindow swingWindow, final WndHook wndHook) {
		@SuppressWarnings("unchecked")
		List<WndHook> wndHooks = (List<WndHook>) swingWindow.get("wndHooks");
		if (wndHooks == null) {
			wndHooks = new CopyOnWriteArrayList<WndHook>();
			swingWindow.put("wndHooks", wndHooks);
			final Runnable install = new Runnable() {
				@Override
				public void run() {
					try {
						// A failure is logged, the window keeps its original procedure, and
						// preWindowDispose then finds no wndProc.
						WinDef.HWND hWnd = PlatformWindows.getWindowHandle(swingWindow.getWindow());

						ReplacementWndProc32 nwp = new ReplacementWndProc32((List<WndHook>) swingWindow.get("wndHooks"));

						// GWL_WNDPROC: install the replacement and keep the previous window procedure
						long ptr = DirectMappedUser32.SetWindowLongW(hWnd, -4, nwp);
						nwp.prevWndProc = new Pointer(ptr);
						// Stored so preWindowDispose can restore prevWndProc; this also keeps the
						// callback object referenced.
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
		ReplacementWndProc32 nwp = (ReplacementWndProc32) swingWindow.get("wndProc");
		if (nwp != null) {
			WinDef.HWND hWnd = PlatformWindows.getWindowHandle(swingWindow.getWindow());
			DirectMappedUser32.SetWindowLongW(hWnd, -4, nwp.prevWndProc);
		}
	}

	@Override
	protected void setWindowParent(final WinDef.HWND hWnd, final Pointer hWndNewParent) {
		DirectMappedUser32.SetWindowLongW(hWnd, -8, hWndNewParent);
	}
}
