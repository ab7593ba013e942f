/*
 * Implements the Windows platform layer through JNA calls into user32, gdi32, dwmapi, shell32,
 * kernel32 and the current user's registry. Window behaviour is changed in two ways: directly, by
 * setting styles, owners and z-order on the native handle once the Swing window is displayable,
 * and by WndHook callbacks added with addWindowHook that watch or rewrite the window's messages.
 * App bar registration keeps its state in an AppBarData stored on the SwingWindow under
 * "appBarData", shared by registerAsAppBar, its message hook, unRegisterAsAppBar and the space
 * queries. start() must run before hotkey events fire: it tracks registered SystemHotkeyEvents
 * through an EventBus listener and polls key and taskbar colour state on a daemon thread, which
 * stop() interrupts.
 */
package de.brataLio.platform.windows;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.config.BorderType;
import de.brataLio.config.ConfigColor;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.config.WindowIdentifier;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.AccentColorChangedEvent;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.EventHandlerAddedEvent;
import de.brataLio.eventBus.events.EventHandlerChangedEvent;
import de.brataLio.eventBus.events.ScreenSizeChangedEvent;
import de.brataLio.eventBus.events.SystemHotkeyDownEvent;
import de.brataLio.eventBus.events.SystemHotkeyEvent;
import de.brataLio.eventBus.events.SystemHotkeyUpEvent;
import de.brataLio.jfxExtensions.Hotkey;
import de.brataLio.platform.AppBarData;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.ProcessOpenFailedException;
import de.brataLio.platform.WindowWatcher;
import de.brataLio.swing.SwingWindow;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.Side;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * The Windows layer. PlatformWindows32 and PlatformWindows64 subclass the window procedures;
 * everything else is done here through user32, shell32, kernel32, dwmapi and the registry. The
 * class is only initialised when PlatformSpecific picks a Windows variant.
 */
public abstract class PlatformWindows extends PlatformSpecific {

	/**
	 * Sees every message of a window whose procedure was replaced by addWindowHook. Returning true
	 * consumes the message; the procedure then returns the value put into returnValue.
	 */
	public interface WndHook {
		boolean callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam, MutableObject<WinDef.LRESULT> returnValue);
	}

	public interface MyUser32 extends User32 {
		/**
		 * Loaded with W32APIOptions.DEFAULT_OPTIONS, so JNA binds the wide-character (W) entry
		 * points and maps Java strings to UTF-16.
		 */
		MyUser32 INSTANCE = Native.load("user32", MyUser32.class, W32APIOptions.DEFAULT_OPTIONS);
	}

	/**
	 * Native.register in the static block binds every static native method below to user32 when
	 * the class is first initialised, without going through an interface proxy.
	 */
	public static class DirectMappedUser32 {
		static {
			Native.register("user32");
		}

		/**
		 * The Callback overload hands a Java callback to user32 as a native function pointer; the
		 * Pointer overload passes a raw address.
		 */
		public static native int SetWindowLongW(WinDef.HWND hWnd, int nIndex, Callback dwNewLong);

		public static native int SetWindowLongW(WinDef.HWND hWnd, int nIndex, Pointer dwNewLong);

		public static native WinDef.UINT_PTR GetSystemMenu(WinDef.HWND hWnd, boolean bRevert);

		public static native int TrackPopupMenuEx(WinDef.UINT_PTR hMenu, int uFlags, int x, int y, WinDef.HWND hWnd, Pointer lptpm);

		public static native boolean PostMessageW(WinDef.HWND hWnd, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);

		/**
		 * hWnd is an int here, so passing 0 reads messages for every window of the calling thread.
		 */
		public static native int GetMessageW(WinUser.MSG lpMsg, int hWnd, int wMsgFilterMin, int wMsgFilterMax);

		public static native boolean TranslateMessage(WinUser.MSG lpMsg);

		public static native WinDef.LRESULT DispatchMessageW(WinUser.MSG lpMsg);

		public static native boolean SetForegroundWindow(WinDef.HWND hWnd);

		public static native WinDef.HWND FindWindowExW(WinDef.HWND hWndParent, WinDef.HWND hWndChildAfter, WString lpszClass, WString lpszWindow);

		public static native WinDef.HWND FindWindowW(WString lpClassName, WString lpWindowName);

		public static native boolean IsWindowVisible(WinDef.HWND hWnd);

		public static native boolean SetWindowPos(WinDef.HWND hWnd, int hWndInsertAfter, int x, int y, int cx, int cy, int uFlags);

		public static native int SetWindowRgn(WinDef.HWND hWnd, WinDef.HRGN hRgn, boolean bRedraw);

		public static native int GetWindowThreadProcessId(WinDef.HWND hWnd, IntByReference lpdwProcessId);

		public static native int GetWindowTextLengthW(WinDef.HWND hWnd);

		public static native int GetWindowTextW(WinDef.HWND hWnd, char[] lpString, int nMaxCount);

		public static native int GetClassNameW(WinDef.HWND hWnd, char[] lpClassName, int nMaxCount);

		public static native boolean EnumWindows(WinUser.WNDENUMPROC lpEnumFunc, Pointer lParam);

		// Not in jna-platform's User32:
		public static native WinDef.HWND WindowFromPoint(WinDef.POINT.ByValue point);

		public static native int GetKeyNameTextW(int lParam, char[] lpString, int cchSize);

		/**
		 * Used by setWindowBackgroundBlurring on Windows 10 and later to apply an AccentPolicy.
		 */
		public static native boolean SetWindowCompositionAttribute(WinDef.HWND hWnd, WindowCompositionAttribData data);
	}

	public static class DirectMappedGdi32 {
		static {
			Native.register("gdi32");
		}

		public static native WinDef.HRGN CreateRectRgn(int left, int top, int right, int bottom);

		public static native int CombineRgn(WinDef.HRGN hrgnDst, WinDef.HRGN hrgnSrc1, WinDef.HRGN hrgnSrc2, int iMode);

		public static native boolean DeleteObject(WinNT.HANDLE hObject);
	}

	private static class DirectMappedDwmapi {
		static {
			Native.register("dwmapi");
		}

		public static native int DwmIsCompositionEnabled(IntByReference pfEnabled);

		public static native int DwmEnableBlurBehindWindow(WinDef.HWND hWnd, DwmBlurBehind pBlurBehind);

		public static native int DwmGetWindowAttribute(WinDef.HWND hwnd, int dwAttribute, WinDef.RECT pvAttribute, int cbAttribute);
	}

	/**
	 * FieldOrder fixes the native memory layout; the four ints must stay in this order for the
	 * callee to read them.
	 */
	@Structure.FieldOrder({"AccentState", "AccentFlags", "GradientColor", "AnimationId"})
	public static class AccentPolicy extends Structure {
		public int AccentState;
		public int AccentFlags;
		public int GradientColor;
		public int AnimationId;
	}

	/**
	 * Data points at a separately written structure, and SizeOfData must equal that structure's
	 * native size.
	 */
	@Structure.FieldOrder({"Attrib", "Data", "SizeOfData"})
	public static class WindowCompositionAttribData extends Structure {
		public int Attrib;
		public Pointer Data;
		public BaseTSD.SIZE_T SizeOfData;
	}

	/**
	 * JNA maps each Java boolean to a 4-byte native int, which matches the BOOL fields of the
	 * Win32 structure.
	 */
	@Structure.FieldOrder({"dwFlags", "fEnable", "hRgnBlur", "fTransitionOnMaximized"})
	public static class DwmBlurBehind extends Structure {
		public int dwFlags;
		public boolean fEnable;
		public WinDef.HRGN hRgnBlur;
		public boolean fTransitionOnMaximized;
	}

	public static final WString WSTRING_EMPTY = new WString("");

	/**
	 * Wraps the Win32 HWND_BOTTOM handle value as an HWND, so it can be given as the insert-after
	 * argument of SetWindowPos.
	 */
	protected static final WinDef.HWND HWND_BOTTOM = new WinDef.HWND(Pointer.createConstant(1));
	protected static final String PERSONALIZE_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";
	protected static final String RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	/**
	 * Passed to RegisterWindowMessage, which returns the same message id for the same name, so
	 * registerAsAppBar and addAppBarHook agree on the callback message.
	 */
	protected static final String APPBAR_MESSAGE = "AppBarNotification";

	/**
	 * The SystemHotkeyEvents currently registered at the EventBus. Their Hotkey objects are the
	 * ones the listeners compare by identity, so the fired events reuse them.
	 */
	protected final List<SystemHotkeyEvent> systemHotkeyEvents = new CopyOnWriteArrayList<>();
	/**
	 * Keeps systemHotkeyEvents in step with the EventBus: an added handler for a SystemHotkeyEvent
	 * adds that event, and any other change for it removes it. Events of other kinds are ignored.
	 */
	protected final EventBus.EventListener eventHandlerChangedListener = event -> {
		Event forEvent = ((EventHandlerChangedEvent) event).getForEvent();
		if (forEvent instanceof SystemHotkeyEvent) {
			if (event instanceof EventHandlerAddedEvent) {
				systemHotkeyEvents.add((SystemHotkeyEvent) forEvent);
			} else {
				systemHotkeyEvents.remove(forEvent);
			}
		}
	};
	/**
	 * Created by start() and interrupted by stop(); it stays null until start() has run.
	 */
	protected Thread pollingThread;

	public abstract void addWindowHook(SwingWindow swingWindow, WndHook wndHook);

	/**
	 * Sets the owner of a top-level window (GWL_HWNDPARENT); null removes it.
	 */
	protected abstract void setWindowParent(WinDef.HWND hWnd, Pointer hWndNewParent);

	/**
	 * The window has to be displayable.
	 */
	public static WinDef.HWND getWindowHandle(Window w) {
		// Native.getWindowPointer needs the peer of a displayable window, which is why callers
		// wrap their use in whenDisplayable.
		return new WinDef.HWND(Native.getWindowPointer(w));
	}

	protected static ShellAPI.APPBARDATA createAppBarData(WinDef.HWND hWnd) {
		ShellAPI.APPBARDATA abd = new ShellAPI.APPBARDATA();
		// The shell reads cbSize to know which structure version it was given, so it has to equal
		// the native size of APPBARDATA.
		abd.cbSize = new WinDef.DWORD(abd.size());
		abd.hWnd = hWnd;
		return abd;
	}

	public static Side getTaskBarSide() {
		ShellAPI.APPBARDATA abd = createAppBarData(null);
		// A zero result means the shell reported no taskbar position; the method then assumes the
		// bottom edge rather than reading uEdge.
		if (Shell32.INSTANCE.SHAppBarMessage(new WinDef.DWORD(ShellAPI.ABM_GETTASKBARPOS), abd).intValue() == 0) {
			return Side.BOTTOM;
		}
		// ABE_LEFT, ABE_TOP, ABE_RIGHT, ABE_BOTTOM
		return new Side[] {Side.LEFT, Side.TOP, Side.RIGHT, Side.BOTTOM}[abd.uEdge.intValue()];
	}

	/**
	 * A missing value (e.g. before Windows 10) gives the default.
	 */
	protected static int getRegistryInt(String key, String value, int defaultValue) {
		try {
			// Any failure, whether a missing key, a missing value or a value of another type, ends
			// in the default instead of an exception.
			return Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, key, value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean isTaskBarTransparent() {
		// A missing value counts as 1, so transparency is assumed on when the registry does not
		// say otherwise.
		return getRegistryInt(PERSONALIZE_KEY, "EnableTransparency", 1) != 0;
	}

	/**
	 * The accent colour when the taskbar shows it, else the light or dark theme colour. A
	 * transparent taskbar gives an opacity below 1, so the add-in window gets blurred as well.
	 */
	public ConfigColor getTaskBarBackgroundColor() {
		int rgb;
		// ColorPrevalence different from 0 means the taskbar is drawn in the accent colour.
		if (getRegistryInt(PERSONALIZE_KEY, "ColorPrevalence", 0) != 0) {
			// stored as 0xAABBGGRR
			int abgr = getRegistryInt("Software\\Microsoft\\Windows\\DWM", "AccentColor", 0);
			// Swaps the red and blue bytes and drops alpha: an abgr of 0x00332211 gives rgb
			// 0x112233.
			rgb = (abgr & 0xff) << 16 | (abgr & 0xff00) | (abgr >> 16 & 0xff);
		} else {
			rgb = getRegistryInt(PERSONALIZE_KEY, "SystemUsesLightTheme", 0) != 0 ? 0xeeeeee : 0x101010;
		}
		// The opacity is 0xcc out of 0xff when the taskbar is transparent, else fully opaque.
		return new ConfigColor(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, isTaskBarTransparent() ? 0xcc : 0xff);
	}

	public ConfigColor getTaskBarForegroundColor() {
		// Black text on a light background and white text on a dark one, so the foreground always
		// contrasts with getTaskBarBackgroundColor.
		return getTaskBarBackgroundColor().isLight() ? new ConfigColor(0, 0, 0, 0xff) : new ConfigColor(0xff, 0xff, 0xff, 0xff);
	}

	protected static int toARGB(ConfigColor c) {
		Color color = c.toColor(false);
		// Each channel in the 0..1 range is scaled to 0..255 and rounded; an opacity of 0.8
		// becomes 204, so the top byte is 0xCC.
		return (int) Math.round(color.getOpacity() * 255) << 24 | (int) Math.round(color.getRed() * 255) << 16 | (int) Math.round(color.getGreen() * 255) << 8 | (int) Math.round(color.getBlue() * 255);
	}

	public int getTaskBarBackgroundARGB() {
		return toARGB(getTaskBarBackgroundColor());
	}

	public int getTaskbarForegroundARGB() {
		return toARGB(getTaskBarForegroundColor());
	}

	public boolean isCompositionEnabled() {
		IntByReference enabled = new IntByReference();
		// A zero return (S_OK) is required before the out value is trusted; a failed call counts
		// as composition disabled.
		return DirectMappedDwmapi.DwmIsCompositionEnabled(enabled) == 0 && enabled.getValue() != 0;
	}

	public boolean isWindowMovingOrSizing(SwingWindow w) {
		// The flag is stored by patchWindowForPlatform; a window that was never patched has none
		// and reports false.
		AtomicBoolean movingOrSizing = (AtomicBoolean) w.get("movingOrSizing");
		return movingOrSizing != null && movingOrSizing.get();
	}

	@Override
	public boolean isWindowMovingOrSizingOrMouseOver(SwingWindow frame) {
		return isWindowMovingOrSizing(frame) || super.isWindowMovingOrSizingOrMouseOver(frame);
	}

	@Override
	public void patchWindowForPlatform(final SwingWindow window, final WindowConfiguration configuration) {
		super.patchWindowForPlatform(window, configuration);
		final AtomicBoolean movingOrSizing = new AtomicBoolean();
		window.put("movingOrSizing", movingOrSizing);
		// WM_ENTERSIZEMOVE sets the flag and WM_EXITSIZEMOVE clears it, so it is true only inside
		// the modal move or size loop. The hook never consumes the message.
		addWindowHook(window, (hwnd, uMsg, wParam, lParam, returnValue) -> {
			if (uMsg == 0x0231 || uMsg == 0x0232) { // WM_ENTERSIZEMOVE, WM_EXITSIZEMOVE
				movingOrSizing.set(uMsg == 0x0231);
			}
			return false;
		});
		// Z-order is left alone while the settings are open, so the configured window does not
		// jump to the top or bottom while being edited.
		if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
			if (configuration.getZOrder().isAlwaysOnTop()) {
				setWindowAlwaysOnTop(window, true, configuration);
			} else if (configuration.getZOrder().isAlwaysInBackground()) {
				setWindowAlwaysInBackground(window, configuration);
			}
		}
	}

	@Override
	public void setWindowAlwaysInBackground(final SwingWindow w, WindowConfiguration wc) {
		addWindowHook(w, (hwnd, uMsg, wParam, lParam, returnValue) -> {
			if (uMsg == 0x0046) { // WM_WINDOWPOSCHANGING: every z-order change goes to the bottom
				Pointer windowPos = new Pointer(lParam.longValue());
				// In WINDOWPOS the flags field follows two handles and four ints (x, y, cx, cy),
				// hence the offset; the insert-after handle sits right after the first handle.
				if ((windowPos.getInt(2 * Native.POINTER_SIZE + 16) & WinUser.SWP_NOZORDER) == 0) {
					// Rewriting hwndInsertAfter in place before Windows applies the change sends
					// every z-order move to the bottom, while moves with SWP_NOZORDER pass
					// unchanged.
					windowPos.setPointer(Native.POINTER_SIZE, HWND_BOTTOM.getPointer());
				}
			}
			return false;
		});
		// The hook only catches later z-order changes, so the window is also moved to the bottom
		// once right away.
		placeAtBottom(w);
	}

	protected void placeAtBottom(final SwingWindow w) {
		whenDisplayable(w.getWindow(), () -> {
			WinDef.HWND hWnd = getWindowHandle(w.getWindow());
			// Owned by the desktop, the window stays visible when the desktop is shown
			WinDef.HWND progman = User32.INSTANCE.FindWindow("Progman", null);
			// When no Progman window is found, null is passed and the owner is removed instead.
			setWindowParent(hWnd, progman == null ? null : progman.getPointer());
			// The NOMOVE, NOSIZE and NOACTIVATE flags mean only the z-order changes; position,
			// size and focus stay as they are.
			User32.INSTANCE.SetWindowPos(hWnd, HWND_BOTTOM, 0, 0, 0, 0, WinUser.SWP_NOMOVE | WinUser.SWP_NOSIZE | WinUser.SWP_NOACTIVATE);
		});
	}

	@Override
	public void preventZOrderBreakageOnShow(SwingWindow window) {
		// Only background windows are re-placed each time the window is shown; other z-orders are
		// left untouched.
		if (window.getConfiguration().getZOrder().isAlwaysInBackground()) {
			placeAtBottom(window);
		}
	}

	/**
	 * The window becomes owned by its (new) parent window, so it stays above it and is hidden with
	 * it, and it is topmost while the parent is.
	 */
	@Override
	public void patchWindowForChangedParent(final SwingWindow w, final WindowConfiguration wc) {
		final PointerType parent = getWindowHandle(wc.getParentWindowIdentifier(WindowConfiguration.SeenFrom.APPLICATION));
		// Background windows keep the desktop as owner, so a parent window is not applied to them.
		if (parent != null && !wc.getZOrder().isAlwaysInBackground()) {
			whenDisplayable(w.getWindow(), () -> {
				setWindowParent(getWindowHandle(w.getWindow()), parent.getPointer());
				// Topmost is turned on if the configuration asks for it or if the parent itself is
				// topmost, so the owned window is not hidden behind its parent.
				setWindowAlwaysOnTop(w, wc.getZOrder().isAlwaysOnTop() || isWindowAlwaysOnTop(parent), wc);
			});
		}
	}

	@Override
	public void setWindowClickable(final Window w, final boolean clickable) {
		whenDisplayable(w, () -> {
			WinDef.HWND hWnd = getWindowHandle(w);
			// The current extended style is read first so that only the two relevant bits change
			// and every other style bit survives.
			int exStyle = User32.INSTANCE.GetWindowLong(hWnd, WinUser.GWL_EXSTYLE);
			if (clickable) {
				// Clickable only clears WS_EX_TRANSPARENT; WS_EX_LAYERED stays, keeping the alpha
				// set earlier.
				User32.INSTANCE.SetWindowLong(hWnd, WinUser.GWL_EXSTYLE, exStyle & ~WinUser.WS_EX_TRANSPARENT);
			} else {
				// Mouse input passes through a layered transparent window
				User32.INSTANCE.SetWindowLong(hWnd, WinUser.GWL_EXSTYLE, exStyle | WinUser.WS_EX_LAYERED | WinUser.WS_EX_TRANSPARENT);
				if ((exStyle & WinUser.WS_EX_LAYERED) == 0) {
					// A window that just became layered stays invisible until its alpha is set
					User32.INSTANCE.SetLayeredWindowAttributes(hWnd, 0, (byte) 255, WinUser.LWA_ALPHA);
				}
			}
		});
	}

	@Override
	public void setWindowBackgroundBlurring(WindowConfiguration wc, final Window w, final boolean blurringAlpha) {
		whenDisplayable(w, () -> {
			WinDef.HWND hWnd = getWindowHandle(w);
			if (Helper.isWin10PlusOrWinServer2002R2Plus()) {
				AccentPolicy accent = new AccentPolicy();
				accent.AccentState = blurringAlpha ? 3 : 0; // ACCENT_ENABLE_BLURBEHIND, ACCENT_DISABLED
				// write() copies the Java fields into native memory; without it the pointer taken
				// on the next lines would point at zeroed memory.
				accent.write();
				WindowCompositionAttribData data = new WindowCompositionAttribData();
				data.Attrib = 19; // WCA_ACCENT_POLICY
				data.Data = accent.getPointer();
				data.SizeOfData = new BaseTSD.SIZE_T(accent.size());
				DirectMappedUser32.SetWindowCompositionAttribute(hWnd, data);
			} else {
				DwmBlurBehind blurBehind = new DwmBlurBehind();
				// With only the enable flag set, DWM reads fEnable and ignores the region and the
				// maximise fields.
				blurBehind.dwFlags = 1; // DWM_BB_ENABLE
				blurBehind.fEnable = blurringAlpha;
				DirectMappedDwmapi.DwmEnableBlurBehindWindow(hWnd, blurBehind);
			}
		});
	}

	/**
	 * Windows 10 decorated windows have invisible resize borders left, right and at the bottom.
	 */
	@Override
	public Insets getWindowBorderInsetsToIgnore(BorderType type) {
		if (type.isDecorated() && Helper.isWin10PlusOrWinServer2002R2Plus()) {
			// SM_CXSIZEFRAME + SM_CXPADDEDBORDER minus the visible SM_CXBORDER
			int border = User32.INSTANCE.GetSystemMetrics(32) + User32.INSTANCE.GetSystemMetrics(92) - User32.INSTANCE.GetSystemMetrics(5);
			return new Insets(0, border, border, border);
		}
		return super.getWindowBorderInsetsToIgnore(type);
	}

	@Override
	public void patchWindowPosition(SwingWindow window, boolean before, Rectangle origBounds) {
		// Only taskbar add-ins are adjusted; for every other window this method does nothing.
		if (window.getConfiguration().isTaskbarAddin(WindowConfiguration.SeenFrom.APPLICATION)) {
			TaskbarAddinHook hook = (TaskbarAddinHook) window.get("taskbar_hook");
			if (hook == null) {
				hook = new TaskbarAddinHook(window, getWindowWatcher());
			}
			hook.patchWindowPosition(before, origBounds);
		}
	}

	@Override
	protected WindowWatcher createWindowWatcher() {
		return new HookWindowWatcher();
	}

	@Override
	public PointerType getWindowHandle(WindowIdentifier wId) {
		return WindowUtils.get().findWindow(wId);
	}

	/**
	 * The visible frame from DWM; child windows and systems without composition fall back to
	 * GetWindowRect. Null when the window is gone.
	 */
	@Override
	public Rectangle getWindowBounds(PointerType window, Rectangle rect) {
		WinDef.RECT r = new WinDef.RECT();
		// A nonzero HRESULT from DWM falls through to GetWindowRect; null is returned only when
		// both calls fail.
		if (DirectMappedDwmapi.DwmGetWindowAttribute((WinDef.HWND) window, 9, r, r.size()) != 0 // DWMWA_EXTENDED_FRAME_BOUNDS
				&& !User32.INSTANCE.GetWindowRect((WinDef.HWND) window, r)) {
			return null;
		}
		if (rect == null) {
			rect = new Rectangle();
		}
		// The given rect is reused when not null, avoiding a new allocation per call; RECT edges
		// become x, y, width and height.
		rect.setBounds(r.left, r.top, r.right - r.left, r.bottom - r.top);
		return rect;
	}

	@Override
	public boolean isWindowMatching(PointerType handle, WindowIdentifier wId) {
		return WindowUtils.get().isWindowMatching((WinDef.HWND) handle, wId);
	}

	@Override
	public boolean isWindowAlwaysOnTop(PointerType wndHandle) {
		return (User32.INSTANCE.GetWindowLong((WinDef.HWND) wndHandle, WinUser.GWL_EXSTYLE) & User32.WS_EX_TOPMOST) != 0;
	}

	@Override
	public WindowIdentifier getWindowFromPoint(int x, int y) {
		WinDef.HWND hWnd = DirectMappedUser32.WindowFromPoint(new WinDef.POINT.ByValue(x, y));
		if (hWnd == null) {
			return null;
		}
		// WindowFromPoint can return a child control, so the handle is climbed to the top-level
		// window whose title and class identify it.
		hWnd = User32.INSTANCE.GetAncestor(hWnd, WinUser.GA_ROOT);
		WindowIdentifier result = new WindowIdentifier();
		result.setTitle(WindowUtils.get().getWindowTitle(hWnd));
		result.setClassName(WindowUtils.get().getWindowClass(hWnd));
		return result;
	}

	/**
	 * Virtual-key codes of all keys held now. Mouse buttons and the left/right variants of Shift,
	 * Ctrl and Alt (which are also reported as the plain keys) are left out.
	 */
	@Override
	public List<Integer> getPressedKeys() {
		List<Integer> result = new ArrayList<>();
		for (int vk = 0x08; vk < 0xFF; vk++) {
			// The high bit of GetAsyncKeyState (0x8000) is set while the key is down at the moment
			// of the call.
			if ((vk < 0xA0 || vk > 0xA5) && (User32.INSTANCE.GetAsyncKeyState(vk) & 0x8000) != 0) {
				result.add(vk);
			}
		}
		return result;
	}

	@Override
	public String mapKey(int keyCode) {
		// MAPVK_VK_TO_VSC gives the scan code under the active keyboard layout of the calling
		// thread.
		int scanCode = User32.INSTANCE.MapVirtualKeyEx(keyCode, 0, User32.INSTANCE.GetKeyboardLayout(0)); // MAPVK_VK_TO_VSC
		// Navigation keys, Windows/menu keys, numpad divide and NumLock are extended keys
		if ((keyCode >= 0x21 && keyCode <= 0x2E) || (keyCode >= 0x5B && keyCode <= 0x5D) || keyCode == 0x6F || keyCode == 0x90) {
			scanCode |= 0x100;
		}
		char[] buffer = new char[64];
		// GetKeyNameTextW reads the scan code from bits 16 to 23 and the extended flag from bit
		// 24, so the shift puts 0x100 at bit 24; a scan code 0x53 marked extended becomes
		// 0x01530000. An empty result falls back to the hex code, e.g. "0x2e".
		int length = DirectMappedUser32.GetKeyNameTextW(scanCode << 16, buffer, buffer.length);
		return length > 0 ? new String(buffer, 0, length) : "0x" + Integer.toHexString(keyCode);
	}

	@Override
	public List<Process> getProcessList() {
		List<Process> result = new ArrayList<>();
		// A snapshot of all processes at this moment; it is closed in finally even if reading an
		// entry throws.
		WinNT.HANDLE snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
		try {
			Tlhelp32.PROCESSENTRY32 entry = new Tlhelp32.PROCESSENTRY32();
			// Process32First fills the entry with the first process and Process32Next overwrites
			// it with each following one, until one of them returns false.
			for (boolean found = Kernel32.INSTANCE.Process32First(snapshot, entry); found; found = Kernel32.INSTANCE.Process32Next(snapshot, entry)) {
				result.add(new Process(entry.th32ProcessID.intValue(), Native.toString(entry.szExeFile)));
			}
		} finally {
			Kernel32.INSTANCE.CloseHandle(snapshot);
		}
		return result;
	}

	@Override
	public String getExecutable() {
		try {
			// Returns null instead of throwing when this process cannot be opened.
			return getExecutable(getPid());
		} catch (ProcessOpenFailedException e) {
			return null;
		}
	}

	@Override
	public String getExecutable(int pid) throws ProcessOpenFailedException {
		// Only the limited query right is asked for, which is enough for
		// QueryFullProcessImageName; a null handle becomes ProcessOpenFailedException.
		WinNT.HANDLE process = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid);
		if (process == null) {
			throw new ProcessOpenFailedException("Could not open process " + pid);
		}
		try {
			return Kernel32Util.QueryFullProcessImageName(process, 0);
		} finally {
			Kernel32.INSTANCE.CloseHandle(process);
		}
	}

	/**
	 * ProcessHandle gives no arguments on Windows, so the command line is split like the C
	 * runtime does. The first element becomes the full path of the executable.
	 */
	@Override
	public List<String> getCommandLineElements() {
		Pointer commandLine = Function.getFunction("kernel32", "GetCommandLineW", Function.ALT_CONVENTION).invokePointer(new Object[0]);
		// Wrapped in an ArrayList because Arrays.asList is fixed-size, and callers such as
		// setAutoStart call removeIf on the result.
		List<String> result = new ArrayList<>(Arrays.asList(Shell32Util.CommandLineToArgv(commandLine.getWideString(0))));
		String executable = getExecutable();
		if (executable != null) {
			// The first argument is whatever the process was started with, possibly relative; the
			// full image path replaces it when the path is known.
			result.set(0, executable);
		}
		return result;
	}

	/**
	 * For the current user: the command line of this process under the application name in the
	 * Run key, without the one-off commands, which would repeat at every login.
	 */
	@Override
	public void setAutoStart(boolean autoStartEnabled) {
		String name = DesktopClient.getApplicationHelper().getApplicationName();
		try {
			if (autoStartEnabled) {
				List<String> commandLine = getCommandLineElements();
				commandLine.removeIf(element -> Arrays.asList("-updated", "-settings", "-reset", "-close", "-detach").contains(element) || element.startsWith("-heapdump="));
				// The elements are joined back into one string and overwrite any earlier value
				// under the same name.
				Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, name, Helper.joinCommandLineElements(commandLine));
			} else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, name)) {
				Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, name);
			}
		} catch (Exception e) {
			logger.error("Could not change autostart to {}", autoStartEnabled, e);
		}
	}

	/**
	 * Registers the window with the shell on first use (ABM_NEW), asks for the position beside the
	 * taskbar and other app bars (ABM_QUERYPOS) and reserves it (ABM_SETPOS) when it changed.
	 * The window is then placed there, its insets sticking out.
	 */
	@Override
	public void registerAsAppBar(final DesktopClient dc, final Dimension size, final WindowConfiguration winConf) {
		final SwingWindow w = dc.getSwingWindow();
		whenDisplayable(w.getWindow(), () -> {
			ShellAPI.APPBARDATA abd = createAppBarData(getWindowHandle(w.getWindow()));
			AppBarData data = (AppBarData) w.get("appBarData");
			if (data == null) {
				// The first call for a window creates its AppBarData and installs the message
				// hook; later calls reuse both, so the hook is added once per window.
				w.put("appBarData", data = new AppBarData());
				addAppBarHook(dc, w, data);
			}
			// ABM_NEW is sent only while the window is not registered: on the first call and again
			// after unRegisterAsAppBar cleared the approved rect.
			if (data.getApprovedRect() == null) {
				abd.uCallbackMessage = new WinDef.UINT(User32.INSTANCE.RegisterWindowMessage(APPBAR_MESSAGE));
				Shell32.INSTANCE.SHAppBarMessage(new WinDef.DWORD(ShellAPI.ABM_NEW), abd);
			}
			data.setForWidth(size.width);
			data.setForHeight(size.height);
			data.setSide(winConf.getAppBarSide());

			Rectangle proposed = winConf.calcAppBarPosition(size, null, 0);
			// The bar's thickness is its height for top and bottom bars and its width for left and
			// right bars.
			int thickness = data.getSide().isHorizontal() ? proposed.height : proposed.width;
			abd.uEdge = new WinDef.UINT(data.getPositionWindows());
			abd.rc.left = proposed.x;
			abd.rc.top = proposed.y;
			abd.rc.right = proposed.x + proposed.width;
			abd.rc.bottom = proposed.y + proposed.height;
			Shell32.INSTANCE.SHAppBarMessage(new WinDef.DWORD(ShellAPI.ABM_QUERYPOS), abd);
			// The shell moves the edges away from other bars; the thickness is restored from the
			// edge on the bar's side
			switch (data.getSide()) {
			case LEFT:
				abd.rc.right = abd.rc.left + thickness;
				break;
			case RIGHT:
				abd.rc.left = abd.rc.right - thickness;
				break;
			case TOP:
				abd.rc.bottom = abd.rc.top + thickness;
				break;
			case BOTTOM:
			default:
				abd.rc.top = abd.rc.bottom - thickness;
			}
			// On first registration the approved rect is null, so equals is false and ABM_SETPOS
			// is always sent; afterwards it is sent only when the negotiated rect changed.
			if (!abd.rc.toRectangle().equals(data.getApprovedRect())) {
				Shell32.INSTANCE.SHAppBarMessage(new WinDef.DWORD(ShellAPI.ABM_SETPOS), abd);
				data.setApprovedRect(abd.rc.toRectangle());
				// The work area changed: other windows relayout, app bars ignore it
				EventBus.get().fireEvent(new ScreenSizeChangedEvent(true));
			}
			// The window bounds come from the approved rect with the configured insets added, so
			// the reserved area and the visible bar can differ.
			w.setBounds(winConf.getRectWithInsets(data.getApprovedRect()));
			dc.applyFXPanelSizeinWindow();
		});
	}

	/**
	 * Answers the shell's notifications while the window is registered: ABN_POSCHANGED renegotiates
	 * the position; activation and moves are reported as the shell asks for.
	 */
	protected void addAppBarHook(final DesktopClient dc, final SwingWindow w, final AppBarData data) {
		// The same registered id as in registerAsAppBar, since the name is the same.
		final int callbackMessage = User32.INSTANCE.RegisterWindowMessage(APPBAR_MESSAGE);
		addWindowHook(w, (hwnd, uMsg, wParam, lParam, returnValue) -> {
			// The hook stays installed after unRegisterAsAppBar, but it ignores all messages while
			// the approved rect is null.
			if (data.getApprovedRect() != null) {
				if (uMsg == callbackMessage && wParam.intValue() == 1) { // ABN_POSCHANGED
					// Renegotiation is deferred to the Swing thread; by then the client may have
					// another window or be unregistered, which is why both are checked again.
					Helper.runLaterInSwingThread(() -> {
						if (dc.getSwingWindow() == w && data.getApprovedRect() != null) {
							registerAsAppBar(dc, new Dimension(data.getForWidth(), data.getForHeight()), dc.getConfiguration());
						}
					});
				} else if (uMsg == 0x0006) { // WM_ACTIVATE
					Shell32.INSTANCE.SHAppBarMessage(new WinDef.DWORD(ShellAPI.ABM_ACTIVATE), createAppBarData(hwnd));
				} else if (uMsg == 0x0047) { // WM_WINDOWPOSCHANGED
					Shell32.INSTANCE.SHAppBarMessage(new WinDef.DWORD(ShellAPI.ABM_WINDOWPOSCHANGED), createAppBarData(hwnd));
				}
			}
			// Notifications are only observed, never consumed, so the window's normal procedure
			// still handles them.
			return false;
		});
	}

	@Override
	public void unRegisterAsAppBar(SwingWindow w) {
		AppBarData data = (AppBarData) w.get("appBarData");
		// Clearing the approved rect first makes a second call a no-op and turns the hook's
		// handling off.
		if (data != null && data.getApprovedRect() != null) {
			data.setApprovedRect(null);
			Shell32.INSTANCE.SHAppBarMessage(new WinDef.DWORD(ShellAPI.ABM_REMOVE), createAppBarData(getWindowHandle(w.getWindow())));
			// Fired so other windows lay out against the work area enlarged by the removed bar.
			EventBus.get().fireEvent(new ScreenSizeChangedEvent(true));
		}
	}

	/**
	 * @return The data of the registered app bar of the client, or null
	 */
	protected AppBarData getAppBarData(DesktopClient dc) {
		SwingWindow w = dc.getSwingWindow();
		AppBarData data = w == null ? null : (AppBarData) w.get("appBarData");
		// Null both for a window never registered and for one whose registration was removed.
		return data == null || data.getApprovedRect() == null ? null : data;
	}

	@Override
	public int getAppBarSpace(DesktopClient dc) {
		AppBarData data = getAppBarData(dc);
		if (data == null) {
			return 0;
		}
		// The reserved space is the bar's thickness, measured across the edge it sits on.
		return data.getSide().isHorizontal() ? data.getApprovedRect().height : data.getApprovedRect().width;
	}

	/**
	 * The work area shrinks by the space the app bar reserved; this gives it back.
	 */
	@Override
	public void addAppBarSpaceToScreenRectangle(DesktopClient dc, Rectangle rect) {
		AppBarData data = getAppBarData(dc);
		if (data != null) {
			addSpaceToScreenRectangle(data.getSide(), rect, getAppBarSpace(dc));
		}
	}

	/**
	 * Starts polling the hotkeys of the registered SystemHotkeyEvents (every 50 ms, firing
	 * SystemHotkeyDown/UpEvents on each change) and the taskbar colours (about every 2 s, firing
	 * AccentColorChangedEvent).
	 */
	@Override
	public void start() {
		// Registered before the thread starts, so hotkey events added from now on reach
		// systemHotkeyEvents.
		EventBus.get().addEventListener(EventHandlerChangedEvent.class, EventBus.ExecutionContext.IMMEDIATE, eventHandlerChangedListener);
		pollingThread = new Thread("PlatformWindowsPollingThread") {
			@Override
			public void run() {
				// Remembers the last reported state per Hotkey; a hotkey not in the map counts as
				// released, so its first press fires a down event.
				Map<Hotkey, Boolean> pressed = new WeakHashMap<>();
				// The starting colour is only the baseline, so no AccentColorChangedEvent is fired
				// at start.
				ConfigColor taskBarColor = getTaskBarBackgroundColor();
				try {
					// Each tick sleeps 50 ms, so ticks % 40 == 0 hits every 40 * 50 = 2000 ms,
					// plus the time spent polling.
					for (int ticks = 1; ; ticks++) {
						sleep(50);
						// Iterating the CopyOnWriteArrayList uses a snapshot, so the listener can
						// add or remove events meanwhile without breaking the loop.
						for (SystemHotkeyEvent event : systemHotkeyEvents) {
							Hotkey hotkey = event.getHotkey();
							boolean isPressed = hotkey.isPressed();
							if (isPressed != pressed.getOrDefault(hotkey, false)) {
								pressed.put(hotkey, isPressed);
								EventBus.get().fireEvent(isPressed ? new SystemHotkeyDownEvent(hotkey) : new SystemHotkeyUpEvent(hotkey));
							}
						}
						if (ticks % 40 == 0) {
							ConfigColor newTaskBarColor = getTaskBarBackgroundColor();
							if (!newTaskBarColor.equals(taskBarColor)) {
								taskBarColor = newTaskBarColor;
								EventBus.get().fireEvent(new AccentColorChangedEvent());
							}
						}
					}
				} catch (InterruptedException e) { //Nothing
				}
			}
		};
		// As a daemon the thread never keeps the JVM running on its own.
		pollingThread.setDaemon(true);
		pollingThread.start();
	}

	@Override
	public void stop() {
		EventBus.get().removeEventListener(eventHandlerChangedListener);
		if (pollingThread != null) {
			// Null only if stop() is called before start(); then there is no thread to end.
			pollingThread.interrupt();
		}
	}
}
