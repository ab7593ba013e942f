package de.brataLio;

import de.brataLio.platform.PlatformSpecific;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.ListChangeListener;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One screen device of the local graphics environment. A screen is named "primary" (the default
 * device) or by its index in the device array ("0", "1", ...), as the configuration stores it.
 * Bounds are device pixels, because AWT scaling is switched off; the operating system's scale of
 * a screen comes from JavaFX (see {@link #fillOutputScale()}) and is 1.0 until it is known.
 * A new object is built on every lookup, so callers see the current device layout.
 */
public class Screen {

	protected static final Logger logger = LogManager.getLogger(Screen.class);

	/**
	 * Output scale (x, y) per device id. Replaced as a whole on the JavaFX thread and read from
	 * any thread.
	 */
	protected static volatile Map<String, Point2D> outputScales = new HashMap<>();
	protected static volatile boolean outputScalesChanged;
	protected static boolean watchingScreens;

	protected int index;
	protected Rectangle bounds;
	protected GraphicsConfiguration graphicsConfiguration;

	public Screen(int index, GraphicsDevice gd) {
		this.index = index;
		this.graphicsConfiguration = gd.getDefaultConfiguration();
		this.bounds = graphicsConfiguration.getBounds();
	}

	/**
	 * For subclasses that have no device of their own.
	 */
	protected Screen() {
	}

	public static Screen getDefault() {
		return getScreen("primary");
	}

	/**
	 * Never null: "primary", an unknown name or an index that this machine does not have give the
	 * primary screen.
	 */
	public static Screen getScreen(String name) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = ge.getScreenDevices();
		int index = -1;
		if (name != null && !"primary".equals(name)) {
			try {
				index = Integer.parseInt(name);
			} catch (NumberFormatException e) {
				logger.debug("Unknown screen name {}, using the primary screen.", name);
			}
		}
		if (index < 0 || index >= devices.length) {
			index = Math.max(0, Arrays.asList(devices).indexOf(ge.getDefaultScreenDevice()));
		}
		return new Screen(index, devices[index]);
	}

	/**
	 * Returns null when the point lies on no screen.
	 */
	public static Screen getScreenOf(Point point) {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		for (int i = 0; i < devices.length; i++) {
			if (devices[i].getDefaultConfiguration().getBounds().contains(point)) {
				return new Screen(i, devices[i]);
			}
		}
		return null;
	}

	/**
	 * The screen that holds the centre of the JavaFX window, otherwise the primary screen. Runs on
	 * the JavaFX thread.
	 */
	public static Screen getScreenOf(Window window) {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		List<javafx.stage.Screen> fxScreens = javafx.stage.Screen.getScreensForRectangle(window.getX() + window.getWidth() / 2, window.getY() + window.getHeight() / 2, 1, 1);
		int index = fxScreens.isEmpty() ? -1 : getDeviceIndex(fxScreens.get(0), devices);
		return index < 0 ? getDefault() : new Screen(index, devices[index]);
	}

	/**
	 * One name per device, each accepted by {@link #getScreen(String)}.
	 */
	public static List<String> getScreenDescriptions() {
		List<String> names = new ArrayList<>();
		int count = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
		for (int i = 0; i < count; i++) {
			names.add(String.valueOf(i));
		}
		return names;
	}

	/**
	 * Takes the output scale of every JavaFX screen for its device. Runs on the JavaFX thread once
	 * JavaFX is up and again whenever the JavaFX screens change; a changed scale is reported to the
	 * screen size watcher, which then fires a ScreenSizeChangedEvent.
	 */
	public static void fillOutputScale() {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		Map<String, Point2D> scales = new HashMap<>();
		for (javafx.stage.Screen fxScreen : javafx.stage.Screen.getScreens()) {
			int index = getDeviceIndex(fxScreen, devices);
			if (index >= 0) {
				scales.put(devices[index].getIDstring(), new Point2D(fxScreen.getOutputScaleX(), fxScreen.getOutputScaleY()));
			}
		}
		logger.info("Output scales of the screens: {}", scales);
		if (!scales.equals(outputScales)) {
			outputScales = scales;
			// The first filling is no change: no window has been placed with other scales yet.
			outputScalesChanged = watchingScreens;
		}
		if (!watchingScreens) {
			watchingScreens = true;
			javafx.stage.Screen.getScreens().addListener((ListChangeListener<javafx.stage.Screen>) change -> fillOutputScale());
			Helper.runLaterInSwingThread(() -> ScreenSizeWatcherThread.additionalChecks.add(() -> {
				boolean changed = outputScalesChanged;
				outputScalesChanged = false;
				return !changed;
			}));
		}
	}

	/**
	 * Matches a JavaFX screen to its device by the origin, otherwise by the order of the lists
	 * (JavaFX coordinates of a scaled secondary screen are not device pixels). -1 if none fits.
	 */
	protected static int getDeviceIndex(javafx.stage.Screen fxScreen, GraphicsDevice[] devices) {
		Rectangle2D fxBounds = fxScreen.getBounds();
		for (int i = 0; i < devices.length; i++) {
			Rectangle deviceBounds = devices[i].getDefaultConfiguration().getBounds();
			if (deviceBounds.x == (int) fxBounds.getMinX() && deviceBounds.y == (int) fxBounds.getMinY()) {
				return i;
			}
		}
		int index = javafx.stage.Screen.getScreens().indexOf(fxScreen);
		return index < devices.length ? index : -1;
	}

	public int getIndex() {
		return index;
	}

	public Rectangle getBounds() {
		return bounds == null ? null : new Rectangle(bounds);
	}

	/**
	 * The work area: the bounds without the taskbar and other reserved areas, with the space of
	 * this program's own app bars on this screen given back.
	 */
	public Rectangle getBoundsWithInsets() {
		// The same work area as ScreenSizeWatcherThread.getScreenSizes computes for all screens.
		Rectangle rect = getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
		rect.x += insets.left;
		rect.y += insets.top;
		rect.width -= insets.left + insets.right;
		rect.height -= insets.top + insets.bottom;
		List<DesktopClient> desktopClients = DesktopClient.getDesktopClients();
		if (desktopClients != null) {
			for (DesktopClient desktopClient : desktopClients) {
				if (desktopClient.getConfiguration().isAppBar() && desktopClient.getConfiguration().getScreenObject().getIndex() == index) {
					PlatformSpecific.get().addAppBarSpaceToScreenRectangle(desktopClient, rect);
				}
			}
		}
		return rect;
	}

	public double getOutputScaleX() {
		Point2D scale = getOutputScale();
		return scale == null ? 1.0 : scale.getX();
	}

	public double getOutputScaleY() {
		Point2D scale = getOutputScale();
		return scale == null ? 1.0 : scale.getY();
	}

	protected Point2D getOutputScale() {
		return graphicsConfiguration == null ? null : outputScales.get(graphicsConfiguration.getDevice().getIDstring());
	}

	public GraphicsConfiguration getGraphicsConfiguration() {
		return graphicsConfiguration;
	}

	/**
	 * Equal by index and bounds; subclasses add their own fields and their class check.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Screen)) {
			return false;
		}
		Screen that = (Screen) o;
		return index == that.index && Objects.equals(bounds, that.bounds);
	}

	@Override
	public int hashCode() {
		return 31 * index + Objects.hashCode(bounds);
	}
}
