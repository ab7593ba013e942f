/*
 * Chooses the Swing look and feel for application windows and, where native themed frames are not
 * used (no active visual style, or a window on a virtual screen), decorates them with the
 * BeautyEye look and feel. The system look and feel's defaults are copied once into lfBackup
 * before BeautyEye is applied, and setDefaultLookAndFeel writes them back. For such windows
 * patchWindowForPlatform turns off native decoration and adds a WndHook that makes the painted
 * title strip act like a native caption, with dragging and the system menu. The hook is installed
 * through addWindowHook, which the 32- and 64-bit subclasses implement.
 */
package de.brataLio.platform.windows;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import de.brataLio.config.WindowConfiguration;
import de.brataLio.swing.SwingWindow;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JRootPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;

import org.apache.commons.lang3.mutable.MutableObject;
import org.jb2011.lnf.beautyeye.BeautyEyeLNFHelper;
import org.jb2011.lnf.beautyeye.utils.IconFactory;

public abstract class PlatformWindowTitleWorkaround extends PlatformWindows {

	public static final boolean DEBUG_TEST = false;

	@Override
	public void setWindowLookAndFeel(WindowConfiguration windowConfiguration) {
		// The default path covers windows without a decorated border type and themed desktops
		// where the window is not on a virtual screen; patchWindowForPlatform patches windows
		// under the mirrored condition.
		if (!windowConfiguration.getBorderType(WindowConfiguration.SeenFrom.APPLICATION).isDecorated() || (DirectMappedUxTheme.IsThemeActive() && !windowConfiguration.isOnVirtualScreen()))
			setDefaultLookAndFeel();
		else {
			// Captured only once, while the system look and feel is active, so every later
			// setDefaultLookAndFeel restores the same entries.
			if (lfBackup == null) {
				setSystemLookAndFeel();
				lfBackup = new HashMap<Object, Object>();
				UIDefaults uiDefaults = UIManager.getLookAndFeel().getDefaults();
				for (Map.Entry<Object, Object> e : uiDefaults.entrySet())
					lfBackup.put(e.getKey(), e.getValue());
			}
			if (setLookAndFeelIfNotAlreadySet("org.jb2011.lnf.beautyeye.BeautyEyeLookAndFeel")) {
				BeautyEyeLNFHelper.translucencyAtFrameInactive = false;
				UIManager.put("RootPane.setupButtonVisible", false);

				IconFactory ico = new IconFactory("internal_frame");

				UIManager.put("Frame.icon", ico.get("icon"));

				// Normal, rollover and pressed states share one icon, so these buttons look the
				// same on hover and press.
				ImageIcon ii = ico.get("iconify");
				UIManager.put("Frame.iconifyIcon", ii);
				UIManager.put("Frame.iconifyIcon_rover", ii);
				UIManager.put("Frame.iconifyIcon_pressed", ii);

				ii = ico.get("min");
				UIManager.put("Frame.minimizeIcon", ii);
				UIManager.put("Frame.minimizeIcon_rover", ii);
				UIManager.put("Frame.minimizeIcon_pressed", ii);

				ii = ico.get("max");
				UIManager.put("Frame.maximizeIcon", ii);
				UIManager.put("Frame.maximizeIcon_rover", ii);
				UIManager.put("Frame.maximizeIcon_pressed", ii);

				ii = ico.get("close");
				UIManager.put("Frame.closeIcon", ii);
				UIManager.put("Frame.closeIcon_rover", ii);
				UIManager.put("Frame.closeIcon_pressed", ii);

				UIManager.put("RootPane.setupButtonVisible", false);

				// One border serves the frame and every dialog style; wrapping it in
				// BorderUIResource marks it as a look-and-feel value that a later switch may
				// replace.
				BorderUIResource frameBorder = new BorderUIResource(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
				UIManager.put("RootPane.frameBorder", frameBorder);
				UIManager.put("RootPane.plainDialogBorder", frameBorder);
				UIManager.put("RootPane.informationDialogBorder", frameBorder);
				UIManager.put("RootPane.errorDialogBorder", frameBorder);
				UIManager.put("RootPane.colorChooserDialogBorder", frameBorder);
				UIManager.put("RootPane.fileChooserDialogBorder", frameBorder);
				UIManager.put("RootPane.questionDialogBorder", frameBorder);
				UIManager.put("RootPane.warningDialogBorder", frameBorder);
			}
		}
	}

	protected Map<Object, Object> lfBackup;

	@Override
	public void setDefaultLookAndFeel() {
		// Before the first BeautyEye use lfBackup is null, so only the system look and feel is
		// set.
		if (setSystemLookAndFeel() && lfBackup != null) {
			for (Map.Entry<Object, Object> e : lfBackup.entrySet())
				UIManager.put(e.getKey(), e.getValue());
		}
	}

	@SuppressWarnings("WeakerAccess")
	private static class DirectMappedUxTheme {
		static {
			Native.register("UxTheme");
		}

		@SuppressWarnings("WeakerAccess")
		public static native boolean IsThemeActive();
	}

	@Override
	public void patchWindowForPlatform(final SwingWindow swingWindow, final WindowConfiguration windowConfiguration) {
		super.patchWindowForPlatform(swingWindow, windowConfiguration);
		if (swingWindow.isDecorated() && (!DirectMappedUxTheme.IsThemeActive() || windowConfiguration.isOnVirtualScreen())) {
			{

				swingWindow.setDecorated(false);
				if (windowConfiguration.getBorderType(WindowConfiguration.SeenFrom.APPLICATION).isSmallBorder())
					swingWindow.getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);


				addWindowHook(swingWindow, new WndHook() {
					@SuppressWarnings("FieldCanBeLocal")
					private int height = -1;

					// Read once from the window's top border size, with -1 meaning not yet read;
					// later border changes are not picked up.
					private int getHeight() {
						if (height == -1)
							height = swingWindow.getBorderSizes().top;
						return height;
					}

					@Override
					public boolean callback(final WinDef.HWND hwnd, final int uMsg, final WinDef.WPARAM wParam, final WinDef.LPARAM lParam, final MutableObject<WinDef.LRESULT> returnValue) {
						if (uMsg == 0x0084) // WM_NCHITTEST
						{
							// lParam holds x in the low word and y in the high word, in screen
							// coordinates; the short casts keep negative values, e.g. lParam
							// 0xFFF60064 gives x 100 and y -10.
							short y = (short) (lParam.intValue() >> 16);
							short x = (short) lParam.intValue();

							int h = getHeight();
							short rx = (short) (x - swingWindow.getWindow().getX());
							short ry = (short) (y - swingWindow.getWindow().getY());

							// The caption band lies right of the h-pixel corner, left of the last
							// 57 pixels, and between ry 2 and h-1; with the window at (200,100),
							// width 800 and h 30, a point at (400,115) gives rx 200 and ry 15, so
							// HTCAPTION is returned and dragging moves the window.
							if (rx > h && rx < (swingWindow.getWindow().getWidth() - 57) && ry > 1 && ry < h) {
								returnValue.setValue(new WinDef.LRESULT(2)); // HTCAPTION
								return true;
							}
						}
						else if (uMsg == 0x0201) // WM_LBUTTONDOWN
						{
							// Button messages carry client coordinates, so no window offset is
							// subtracted; a click in the top-left h by h square opens the system
							// menu and is consumed.
							short y = (short) (lParam.intValue() >> 16);
							short x = (short) lParam.intValue();
							int h = getHeight();
							if (x < h && y < h) {
								showSystemPopupMenu(hwnd);
								returnValue.setValue(new WinDef.LRESULT(0));
								return true;
							}
						}
						else if (uMsg == 0xA5) // WM_NCRBUTTONUP
							showSystemPopupMenu(hwnd);
						else if (uMsg == 0x0205) // WM_RBUTTONUP
						{
							short y = (short) (lParam.intValue() >> 16);
							short x = (short) lParam.intValue();

							int h = getHeight();

							if (x < swingWindow.getWindow().getWidth() - 57 && y < h) {
								showSystemPopupMenu(hwnd);
								returnValue.setValue(new WinDef.LRESULT(0));
								return true;
							}
						}
						else if (uMsg == 0x0204) // WM_RBUTTONDOWN
						{
							// The button-down in the same band is swallowed without action,
							// leaving the menu to the button-up.
							short y = (short) (lParam.intValue() >> 16);
							short x = (short) lParam.intValue();

							int h = getHeight();

							if (x < swingWindow.getWindow().getWidth() - 57 && y < h) {
								returnValue.setValue(new WinDef.LRESULT(0));
								return true;
							}
						}
						return false;
					}
				});
			}
		}
	}

	protected void showSystemPopupMenu(WinDef.HWND hwnd) {
		PointerInfo pi = MouseInfo.getPointerInfo();
		// The menu opens at the current mouse pointer and is skipped when no pointer info is
		// available.
		if (pi != null) {
			Point ps = pi.getLocation();
			WinDef.UINT_PTR hmenu = DirectMappedUser32.GetSystemMenu(hwnd, false);
			logger.info("Displaying system menu {} at position {}", hmenu.intValue(), ps);
			// TPM_RETURNCMD: the chosen command is returned and posted as WM_SYSCOMMAND
			final Number ri = DirectMappedUser32.TrackPopupMenuEx(hmenu, 0x0100, ps.x, ps.y, hwnd, null);
			// Zero means the menu closed without a choice, so nothing is posted. Otherwise the
			// command goes out as WM_SYSCOMMAND.
			if (ri.intValue() != 0)
				DirectMappedUser32.PostMessageW(hwnd, WinUser.WM_SYSCOMMAND, new WinDef.WPARAM(ri.intValue()), new WinDef.LPARAM(0));
		}
	}
}
