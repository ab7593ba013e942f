/*
 * Wraps one Swing JFrame or JDialog for a desktop client, applying the window configuration's
 * style, bounds, opacity and visibility, and reacting when the user moves or resizes the window.
 * Size and position changes made by the code are counted, so the component events they cause can
 * be told apart from user actions. User changes are written back into the configuration and then
 * checked again by short Swing timers. Opacity fades step along on a 50 ms timer and run queued
 * callbacks once the target is reached. Visibility and location are resolved through value stacks,
 * so callers can push overrides and revert them later. The object is itself a HashMap that serves
 * as a keyed store for helpers such as the hover menu window and a pending resize timer.
 */
package de.brataLio.swing;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.ValueStack;
import de.brataLio.config.AnchorPosition;
import de.brataLio.config.BorderType;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.config.WindowConfiguration.Focus;
import de.brataLio.config.WindowConfiguration.SeenFrom;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.MouseEnteredWindowEvent;
import de.brataLio.eventBus.events.MouseExitedWindowEvent;
import de.brataLio.eventBus.events.WindowBasedEvent;
import de.brataLio.eventBus.events.WindowBoundsChangedEvent;
import de.brataLio.eventBus.events.WindowClosedByUserEvent;
import de.brataLio.eventBus.events.WindowFadeAnimationEvent;
import de.brataLio.eventBus.events.WindowFadeAnimationEvent.WFAType;
import de.brataLio.eventBus.events.WindowSymbolChangedEvent;
import de.brataLio.eventBus.events.WindowVisibilityChangedEvent;
import de.brataLio.platform.PlatformSpecific;
import de.zalvaRen.ApplicationHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.Window.Type;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;

@SuppressWarnings("serial")
public class SwingWindow extends HashMap<String, Object> implements EventBus.EventListener {

	protected static Logger logger = LogManager.getLogger(SwingWindow.class);
	protected static PlatformSpecific platformSpecific = PlatformSpecific.get();

	/**
	 * Picks a JDialog when the taskbar entry is switched off or settings or offscreen mode is
	 * active, and a JFrame otherwise. The constructor only applies the style. The caller still has
	 * to run init, initWindowListener and initWindowSizeListener to set bounds and attach the
	 * listeners.
	 */
	public static SwingWindow create(DesktopClient desktopClient, WindowConfiguration windowConfiguration) {
		Window window;
		if (!windowConfiguration.isTaskbarVisible() || DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode())
			window = new JDialog();
		else
			window = new JFrame();

		SwingWindow wallboardWindow = new SwingWindow(desktopClient, window, windowConfiguration);
		return wallboardWindow;
	}

	/**
	 * Forwards only move events. It is attached in init and detached and nulled in dispose.
	 */
	protected ComponentListener positionListener = new ComponentListener() {

		@Override
		public void componentResized(ComponentEvent e) {}

		@Override
		public void componentMoved(ComponentEvent e) {
			onWindowMoved();
		}

		@Override
		public void componentShown(ComponentEvent e) {

		}

		@Override
		public void componentHidden(ComponentEvent e) {

		}
	};

	/**
	 * Forwards only resize events. It is attached later, through initWindowSizeListener, so
	 * resizes during construction are not reported.
	 */
	protected ComponentListener sizeListener = new ComponentListener() {
		@Override
		public void componentResized(ComponentEvent e) {
			onWindowSized();
		}

		@Override
		public void componentMoved(ComponentEvent e) {}

		@Override
		public void componentShown(ComponentEvent e) {}

		@Override
		public void componentHidden(ComponentEvent e) {}
	};

	protected WindowListener windowListener = new WindowListener() {
		@Override
		public void windowOpened(WindowEvent e) {}

		@Override
		public void windowIconified(WindowEvent e) {}

		@Override
		public void windowDeiconified(WindowEvent e) {}

		@Override
		public void windowDeactivated(WindowEvent e) {}

		// A close request only counts when the client configuration grants the closeWindow right.
		// It then announces the user close on the bus before closing the client. Without that
		// right this handler does nothing.
		@Override
		public void windowClosing(WindowEvent e) {
			if (DesktopClient.getDesktopClientConfiguration().hasRightTo(UserRight.closeWindow)) {
				EventBus.get().fireEvent(new WindowClosedByUserEvent(SwingWindow.this));
				desktopClient.close();
			}
		}

		@Override
		public void windowClosed(WindowEvent e) {		}

		@Override
		public void windowActivated(WindowEvent e) {
			desktopClient.onWindowActivated();
		}
	}; 

	protected Marker marker;

	protected Timer resetComponentListenerTimer = null;

	protected WindowConfiguration configuration;

	protected DesktopClient desktopClient;

	protected Window window;

	/**
	 * Opacity the running fade moves toward, read by changeOpacity on each timer tick.
	 */
	protected float targetOpacity;

	protected float currentOpacity;

	/**
	 * Cached result of onVisibilityChanged, kept so the visibility event fires only when this
	 * value flips.
	 */
	protected boolean visibleConsideringAllCircumstances;

	/**
	 * Starts true, so the window is parked at OFFSCREEN_Y until the first opacity step in
	 * changeOpacity moves it onto the screen.
	 */
	protected boolean offscreen = true;

	protected Timer hoverMenuTimer = null;

	/**
	 * Time of the last user resize. It defers mouse-triggered opacity by 500 ms and gates the idle
	 * timer in applyContentScalingFromWindowSize.
	 */
	protected long lastUserSizeChanged;

	protected boolean windowInitialisationFinished = false;

	protected long windowCreatedAt;

	/**
	 * Programmatic size changes. onWindowSized compares this with windowSizedEventCount, and as
	 * long as it is not smaller, a resize event is taken as self-caused.
	 */
	protected int windowSizedCount;

	/**
	 * Resize events received. It is pulled back down to windowSizedCount before each new
	 * programmatic change, so leftover user events do not offset the comparison.
	 */
	protected int windowSizedEventCount;

	protected long lastSizeOperationAt;

	/**
	 * Same pairing as the size counters, for moves: programmatic moves here, received move events
	 * in the next field.
	 */
	protected int windowPositionedCount;

	protected int windowPositionedEventCount;

	protected long lastPositionOperationAt;

	/**
	 * Stays 0 until the first fade. fadeToOpacity(float, Runnable) uses that to pick the slow
	 * first fade.
	 */
	protected float opacityStep = 0.0f;

	protected boolean mouseOver;

	protected boolean mouseDown;

	/**
	 * The real y coordinate while the window is parked offscreen, returned by
	 * getBoundsIgnoreOffscreen and getLocationIgnoreOffscreen.
	 */
	protected int offscreenYBuffer;

	/**
	 * Callbacks waiting for the current fade to finish. It is null whenever none are pending.
	 */
	protected List<Runnable> runnablesToInvokeOnReachingOpacity;

	protected boolean finishedInitializing;

	protected ValueStack<Boolean> visibilityStack = new ValueStack<>();

	protected ValueStack<Point> locationStack = new ValueStack<>();

	protected Timer validatePositionTimer;

	protected Timer validateSizeTimer;

	/**
	 * Each 50 ms tick moves currentOpacity one opacityStep toward targetOpacity.
	 */
	protected Timer opacityTimer = new Timer(50, event -> changeOpacity());

	/**
	 * Screen recorded when a user move or resize starts. onValidatePosition compares it with the
	 * current screen to decide whether a relayout is needed.
	 */
	protected String beginMoveScreen;

	/**
	 * Owner key of the temporary TOPLEFT anchor pushed during a user move. It is non-null only
	 * until onValidatePosition pops it.
	 */
	protected AnchorPosition beginMoveTemporaryAnchorPositionReference;

	/**
	 * Returns true when the target has been reached and the timer was stopped. Before
	 * initialisation has finished, it does nothing and returns false unless the FX panel exists
	 * and is visible. With step 0.2 from 0 toward 1 it takes about five ticks (around 250 ms). The
	 * final value is clamped to the target. The first call that applies while the window is
	 * offscreen moves it onto the screen, unless settings or offscreen mode is active.
	 */
	protected boolean changeOpacity() {
		if (!windowInitialisationFinished && (desktopClient.getFxPanel() == null || !desktopClient.getFxPanel().isVisible()))
			return false;

		boolean stop = false;
		if (targetOpacity > currentOpacity) {
			currentOpacity += opacityStep;
			if (currentOpacity >= targetOpacity) {
				currentOpacity = targetOpacity;
				reachedOpacity();
				stop = true;
				// Only a completed fade-in applies clickability and marks initialisation finished,
				// one Swing event later.
				Helper.runLaterInSwingThread(() -> {
					platformSpecific.setWindowClickable(this, configuration.isClickable() || configuration.isTaskbarAddin(SeenFrom.APPLICATION));
					windowInitialisationFinished = true;
				});
			}

		} else if (targetOpacity < currentOpacity) {
			currentOpacity -= opacityStep;
			if (currentOpacity <= targetOpacity) {
				currentOpacity = targetOpacity;
				reachedOpacity();
				stop = true;
			}
		}
		platformSpecific.setOpacity(this, currentOpacity);
		getContentPane().repaint();
		if (offscreen && !DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
			logger.info(marker, "moving window onto screen");
			offscreen = false;
			applyWindowBounds(true, false);
		}
		return stop;
	}

	/**
	 * Stops the fade, updates visibility and fires the DONE event. The pending list is detached
	 * before it runs, so callbacks that start a new fade queue into a fresh list instead of the
	 * one being iterated.
	 */
	private void reachedOpacity() {
		onVisibilityChanged();
		opacityTimer.stop();
		if (runnablesToInvokeOnReachingOpacity != null) {
			final List<Runnable> list = runnablesToInvokeOnReachingOpacity;
			runnablesToInvokeOnReachingOpacity = null;
			Helper.runLaterInSwingThread(() -> {
				for (Runnable runnable : list)
					runnable.run();
			});
		}
		EventBus.get().fireEvent(new WindowFadeAnimationEvent(this, WFAType.DONE));
	}

	/**
	 * The style is applied before the window becomes displayable, because Swing rejects
	 * setUndecorated on a displayable window.
	 */
	public SwingWindow(DesktopClient desktopClient, Window window, WindowConfiguration configuration) {
		super();
		this.desktopClient = desktopClient;
		this.marker = desktopClient.getMarker();
		this.window = window;
		this.configuration = configuration;
		applyWindowStyle(configuration);
	}

	public void init() {
		// The configured size is applied only when the size does not come from the content, or
		// when the window is fullscreen. Otherwise the content sets it later.
		applyWindowBounds(true, !configuration.isWindowSizeFromContent() || configuration.isFullscreen());
		getWindow().addComponentListener(positionListener);
		windowCreatedAt = System.currentTimeMillis();

		// Mouse enter and exit are only subscribed to when something reacts to them: a hover menu,
		// or a different opacity under the mouse.
		if (desktopClient.isMenuOnMouseOver() || getConfiguration().getOpacityMouseOver() != getConfiguration().getOpacity()) {
			EventBus.get().addEventListener(new MouseEnteredWindowEvent(this, true), EventBus.ExecutionContext.SWING, this);
			EventBus.get().addEventListener(new MouseExitedWindowEvent(this, true), EventBus.ExecutionContext.SWING, this);
		}

	}

	/**
	 * Skipped for fullscreen windows, and when the content pane already has this size.
	 */
	public void setClientSizeWithoutInvokingEvents(final Dimension dimension) {
		if (configuration.isFullscreen())
			return;

		if (!dimension.equals(getContentPane().getSize())) {
			logger.info(marker, "Setting new clientSize: " + dimension.width + "x" + dimension.height + " called from " + ApplicationHelper.getCaller());
			internalSetClientSize(dimension);
		}
	}


	/**
	 * Sets the content pane size, clamped to at least 20x10, and packs the window around it. The
	 * clamp writes into the caller's Dimension, so passing 15x5 leaves that object at 20x10. The
	 * change is counted first, so the resulting resize event is ignored by onWindowSized.
	 */
	public void internalSetClientSize(final Dimension dim) {
		Dimension clientDim = dim;
		if (clientDim.width < 20)
			clientDim.width = 20;
		if (clientDim.height < 10)
			clientDim.height = 10;

		Dimension size = getContentPane().getSize();
		if (size.equals(clientDim))
			return;

		if (windowSizedEventCount > windowSizedCount) {
			windowSizedEventCount = windowSizedCount;
		}
		windowSizedCount++;
		lastSizeOperationAt = System.currentTimeMillis();
		logger.debug(marker, "window sized count is now {}", windowSizedCount);

		// On Vista or 7 with blurred transparency, a visible window is hidden during the pack and
		// shown again afterwards.
		boolean setInvisibleForResizing = needsReshowForResizing();
		if (setInvisibleForResizing) {
			getWindow().setVisible(false);
		}

		getContentPane().setPreferredSize(clientDim);
		getContentPane().setSize(clientDim);
		// pack derives the window size from the content pane's preferred size set just above,
		// which is why both the preferred size and the size are set.
		pack();

		if (setInvisibleForResizing) {
			getWindow().setVisible(true);
		}

		EventBus.get().fireEvent(new WindowBoundsChangedEvent(this, false));
	}

	/**
	 * True only for a visible window that needs transparency, with Aero blurring available, on
	 * Vista or Windows 7.
	 */
	protected boolean needsReshowForResizing() {
		boolean setInvisibleForResizing = false;
		if (isVisible() && getConfiguration().isWindowTransparencyNeeded(SeenFrom.APPLICATION) && isAeroActive() && Helper.isWinVistaOrWin7()) {
			setInvisibleForResizing = true;
		}
		return setInvisibleForResizing;
	}

	public void applyWindowColor(WindowConfiguration configuration) {
		// The argument chooses the border-aware background colour variant, for windows that are
		// neither an app bar nor borderless.
		Color c = configuration.getBackgroundColorAWT(!configuration.isAppBar() && !configuration.getBorderType(SeenFrom.APPLICATION).equals(BorderType.NONE));
		// A fully transparent background is replaced by grey with alpha 1 of 255 when Aero is
		// used, or for an app bar that keeps the cursor out.
		if (c.getAlpha() == 0 && (configuration.isUseAero(SeenFrom.APPLICATION) || configuration.isAppBar() && configuration.isPreventCursorFromEntering())) {
			c = new Color(128, 128, 128, 1);
		}
		getContentPane().setBackground(c);
		getWindow().setBackground(c);
	}

	/**
	 * Passing false does not clear the offscreen flag. The window is moved to OFFSCREEN_Y either
	 * way, keeping its x.
	 */
	public void moveOffscreen(boolean offscreen, boolean changeOpacity) {
		if (offscreen)
			this.offscreen = true;

		setLocationWithoutInvokingEvents(getLocation().x, WindowConfiguration.OFFSCREEN_Y);
		if (changeOpacity)
			currentOpacity = 0.0f;
	}

	public void applyWindowBounds(boolean setPosition, boolean setSize) {
		applyWindowBounds(setPosition, setSize, null);
	}

	public void applyWindowBounds(WindowConfiguration configuration, boolean setPosition, boolean setSize) {
		applyWindowBounds(configuration, setPosition, setSize, null);
	}

	public void applyWindowBounds(boolean setPosition, boolean setSize, Dimension dim) {
		applyWindowBounds(configuration, setPosition, setSize, dim);
	}

	/**
	 *	@param setPosition Whether to set the position
	 *	@param overrideclientSize Whether to set the size
	 *	@param clientSize An optional size to use instead of the configured
	 */
	public void applyWindowBounds(WindowConfiguration configuration, boolean setPosition, boolean overrideclientSize, Dimension clientSize) {

		logger.debug(marker, "applyWindowBounds setPosition: {}, setSize: {}, overrideSize: {}", setPosition, overrideclientSize, clientSize);

		boolean calculateWithWindowSize = !overrideclientSize;

		Rectangle rc;
		// In simple data source mode without content sizing, the position is always computed
		// without the current window size, and clientSize is ignored.
		if (configuration.isSimpleDataSourceMode() && !configuration.isWindowSizeFromContent()) {
			calculateWithWindowSize = false;
			rc = configuration.calcWindowPosition(this, false, desktopClient.isOffscreenConfigurationAllowed());
		}
		else {
			rc = configuration.calcWindowPosition(this, calculateWithWindowSize, desktopClient.isOffscreenConfigurationAllowed());
			if (clientSize != null) {
				rc.height = clientSize.height;
				rc.width = clientSize.width;
			}
		}

		if (configuration.isAppBar()) {
			// While parked, the app bar's real y is saved in offscreenYBuffer and the window is
			// placed at OFFSCREEN_Y with the full rectangle, insets included.
			if (offscreen) {
				Rectangle ptAppBar = configuration.calcAppBarPosition(
						calculateWithWindowSize ? getSize() : rc.getSize(), null, 0);
				Rectangle appBarRect = configuration.getRectWithInsets(ptAppBar);
				offscreenYBuffer = appBarRect.y;
				appBarRect.y = WindowConfiguration.OFFSCREEN_Y;
				setBounds(appBarRect);
				desktopClient.applyFXPanelSizeinWindow();
				return;
			}

			platformSpecific.registerAsAppBar(desktopClient, calculateWithWindowSize ? getSize() : rc.getSize(), configuration);
			return;
		}

		PlatformSpecific.get().patchWindowPosition(this, offscreen, rc);

		if (setPosition) {
			// Offscreen windows keep their computed y in offscreenYBuffer and are placed at
			// OFFSCREEN_Y until changeOpacity brings them back.
			if (offscreen) {
				offscreenYBuffer = rc.y;
				rc.y = WindowConfiguration.OFFSCREEN_Y;
			}
			logger.info(marker, "setting new position {}x{} offscreenflag: {}", rc.x, rc.y, offscreen);
			setLocationWithoutInvokingEvents(rc.x, rc.y);

		}

		// Taskbar add-ins always get their size applied, even when the caller did not ask for it.
		if (overrideclientSize || configuration.isTaskbarAddin(SeenFrom.APPLICATION)) {
			logger.info(marker, "setting new size {}x{} called from {}", rc.width, rc.height, ApplicationHelper.getCaller("applyWindowBounds"));
			Dimension d = new Dimension(rc.width, rc.height);
			internalSetClientSize(d);
		}
	}

	/**
	 * Derives each border from the content pane's screen origin and the window bounds. Take a
	 * window at (100,50) sized 400x300, with content at screen (108,81) sized 384x261. Then left
	 * is 8, top is 31, right is 400-384-8=8 and bottom is 300-261-31=8.
	 */
	public Insets getBorderSizes() {
		Component panel = getContentPane();

		Point pContentPanel = new Point(0, 0);
		SwingUtilities.convertPointToScreen(pContentPanel, panel);
		Rectangle rcWindow = getBounds();
		Dimension dim = panel.getSize();
		int leftBorderSize = pContentPanel.x - rcWindow.x;
		int topBorderSize = pContentPanel.y - rcWindow.y;
		int rightBorderSize = rcWindow.width - dim.width - leftBorderSize;
		int bottomBorderSize = rcWindow.height - dim.height - topBorderSize;
		Insets result = new Insets(topBorderSize, leftBorderSize, bottomBorderSize, rightBorderSize);
		logger.debug(marker, "detected window border sizes: {} pContentPanel: {}", result, pContentPanel);
		return result;
	}

	public void applyWindowStyle(WindowConfiguration configuration) {
		// Decoration and window type can only change before the window is displayable. Later calls
		// skip this part and only update the platform patches, resizability, blur and
		// clickability.
		if (!window.isDisplayable()) {
			try {
				// App bars, fullscreen windows and taskbar add-ins are always undecorated. Any
				// exception from the change is swallowed.
				setDecorated(configuration.isAppBarOrFullscreenOrTaskbarAddin() ? false : configuration.getBorderType(SeenFrom.APPLICATION).isDecorated());
			} catch (Exception e) {
			}
			// Small-border windows, and undecorated app bars, become utility windows.
			if (configuration.getBorderType(SeenFrom.APPLICATION).isSmallBorder() || (configuration.isAppBar() && !isDecorated())) {
				window.setType(Type.UTILITY);
			}
		}
		platformSpecific.patchWindowForPlatform(this, configuration);
		setResizable(configuration.isResizableConsideringAllCircumstances());

		if (configuration.isWindowTransparencyNeeded(SeenFrom.APPLICATION) && isAeroActive()) {
			platformSpecific.setWindowBackgroundBlurring(configuration, window, true);
		}
		// Only the non-clickable case is applied here. Clickability is switched back on in
		// changeOpacity once a fade-in completes.
		if (!configuration.isClickable() && !configuration.isTaskbarAddin(SeenFrom.APPLICATION)) {
			platformSpecific.setWindowClickable(this, false);
		}
	}

	protected boolean isAeroActive() {
		if (getConfiguration().isUseAero(SeenFrom.APPLICATION) && Helper.isOSAbleToBlurBackgroundOfWindows())
			return true;
		return false;
	}

	/**
	 * While the visibility stack says hidden, the step becomes 1, so a single change reaches any
	 * target between 0 and 1 without animating. When the target equals the current opacity, any
	 * running fade is finished and the callback runs at once on the calling thread. Otherwise the
	 * callback is queued for reachedOpacity. If a fade is already running, only the target changes
	 * and the timer keeps its step.
	 */
	public void fadeToOpacity(float value, float step, Runnable runnable) {

		boolean immediate = !visibilityStack.getValue();
		opacityStep = immediate ? 1 : step;
		targetOpacity = value;

		if (value == currentOpacity) {
			if (opacityTimer.isRunning())
				reachedOpacity();
			if (runnable != null)
				runnable.run();
			return;
		}

		if (runnable != null) {
			if (runnablesToInvokeOnReachingOpacity == null)
				runnablesToInvokeOnReachingOpacity = new ArrayList<>();
			runnablesToInvokeOnReachingOpacity.add(runnable);
		}

		if (!opacityTimer.isRunning()) {
			// The immediate path takes a single step. If changeOpacity declines because the window
			// is still initialising, the target and queued callback stay in place for a later
			// fade.
			if (immediate) {
				changeOpacity();
			}
			else {
				EventBus.get().fireEvent(new WindowFadeAnimationEvent(this, WFAType.START));
				opacityTimer.start();

			}
		}
		onVisibilityChanged();
	}

	public void fadeToOpacity(float value) {
		fadeToOpacity(value, null);
	}

	/**
	 * The first fade (opacityStep still 0) of a window configured not to take focus on start uses
	 * step 0.02, about 50 ticks or 2.5 s. Every other fade uses step 0.2, about five ticks.
	 */
	public void fadeToOpacity(float value, Runnable runnable) {
		if (opacityStep == 0f && Focus.NOFOCUS.equals(getConfiguration().getFocusOnStart())) {
			fadeToOpacity(value, 0.02f, runnable);
		}
		else {
			fadeToOpacity(value, 0.2f, runnable);
		}
	}

	/**
	 * Sets the opacity at once without the timer. A fade that is already running continues from
	 * this value.
	 */
	public void setOpacity(float value) {
		currentOpacity = value;
		platformSpecific.setOpacity(this, value);
		onVisibilityChanged();
	}

	public float getOpacity() {
		return currentOpacity;
	}

	public boolean isDecorated() {
		return !isUndecorated();
	}

	/**
	 * The window is always a JFrame or a JDialog, so these helpers cast to one or the other.
	 */
	public void setDecorated(boolean decorated) {
		if (window instanceof JFrame)
			((JFrame) window).setUndecorated(!decorated);
		else
			((JDialog) window).setUndecorated(!decorated);
	}

	public void setResizable(boolean resizable) {
		if (window instanceof JFrame)
			((JFrame) window).setResizable(resizable);
		else
			((JDialog) window).setResizable(resizable);
	}

	public boolean isUndecorated() {
		if (window instanceof JFrame)
			return ((JFrame) window).isUndecorated();
		else
			return ((JDialog) window).isUndecorated();
	}

	public void setTitle(String title) {
		if (window instanceof JFrame)
			((JFrame) window).setTitle(title);
		else
			((JDialog) window).setTitle(title);
	}

	public Window getWindow() {
		return window;
	}

	public void pack() {
		if (window instanceof JFrame)
			((JFrame) window).pack();
		else
			((JDialog) window).pack();
	}

	/**
	 * The pending position is validated first, so a move in progress is committed before the
	 * listeners are removed. After that the bus subscription, fade timer, app bar registration and
	 * listeners are released.
	 */
	public void dispose() {
		onValidatePosition();

		EventBus.get().removeEventListener(this);

		opacityTimer.stop();
		if (configuration.isAppBar())
			platformSpecific.unRegisterAsAppBar(this);

		getWindow().removeComponentListener(positionListener);
		getWindow().removeComponentListener(sizeListener);
		getWindow().removeWindowListener(windowListener);

		positionListener = null;
		sizeListener = null;
		windowListener = null;

		platformSpecific.preWindowDispose(this);
		// If dispose throws, it is tried once more on the Swing thread. A second failure is only
		// logged.
		try {
			getWindow().dispose();
		}
		catch (Exception e) {
			Helper.runLaterInSwingThread(() -> {
				try {
					window.dispose();
				}
				catch (Exception ex) {
					logger.warn("Could not release window", e);
				}
			});
		}

		// Empties the map store, dropping helper entries such as the hover menu window and the
		// resize debounce timer.
		clear();
	}

	public Rectangle getBounds() {
		return window.getBounds();
	}

	/**
	 * While offscreen, reports the saved real y instead of the parking position.
	 */
	public Rectangle getBoundsIgnoreOffscreen() {
		Rectangle r = window.getBounds();
		if (offscreen)
			r.y = offscreenYBuffer;
		return r;
	}

	public void setBounds(Rectangle rectangle) {
		setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}

	/**
	 * Clamps to at least 20x10 and returns early for identical bounds. Both counters are raised
	 * before the change, and whichever dimension did not actually change is decremented again
	 * afterwards. A pure move from (0,0) to (10,0) with the same size therefore leaves only
	 * windowPositionedCount raised.
	 */
	public void setBounds(int x, int y, int width, int height) {
		if (width < 20)
			width = 20;
		if (height < 10)
			height = 10;

		Rectangle bounds = this.getBounds();
		if (bounds.x == x && bounds.y == y && bounds.width == width && bounds.height == height)
			return;

		if (windowSizedEventCount > windowSizedCount) {
			windowSizedEventCount = windowSizedCount;
		}
		windowSizedCount++;

		if (windowPositionedEventCount > windowPositionedCount) {
			windowPositionedEventCount = windowPositionedCount;
		}
		windowPositionedCount++;

		lastSizeOperationAt = System.currentTimeMillis();
		lastPositionOperationAt = lastSizeOperationAt;

		// Hiding for the resize is only considered when the size changes, not for a pure move.
		boolean setInvisibleForResizing = (bounds.width != width || bounds.height != height) && needsReshowForResizing();
		if (setInvisibleForResizing) {
			getWindow().setVisible(false);
		}

		window.setBounds(x, y, width, height);
		desktopClient.resetWindowDragging();

		if (setInvisibleForResizing) {
			getWindow().setVisible(true);
		}

		Rectangle newBounds = this.getBounds();
		if (bounds.getSize().equals(newBounds.getSize()))
			windowSizedCount--;
		else
			logger.info(marker, "window sized count is now {}", windowSizedCount);

		if (bounds.getLocation().equals(newBounds.getLocation()))
			windowPositionedCount--;
		else
			logger.info(marker, "window positioned count [setbounds] is now {}", windowPositionedCount);

		EventBus.get().fireEvent(new WindowBoundsChangedEvent(this, false));
	}

	/**
	 * The visibility event is fired with the requested value, and the real setVisible runs
	 * afterwards via the FX thread and then the Swing thread. The stack is read again at that
	 * point, because callers may have pushed or reverted entries in the meantime.
	 */
	private void updateVisibility() {
		boolean b = visibilityStack.getValue();

		onVisibilityChanged(b, () -> Platform.runLater(() -> Helper.runLaterInSwingThread(() -> {
			boolean b2 = visibilityStack.getValue();

			// When showing in settings mode, or with no focus on start, the window is made
			// non-focusable while it appears. Focusability is restored one Swing event later.
			if (b2 && (DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()
					|| Focus.NOFOCUS.equals(getConfiguration().getFocusOnStart()))) {
				window.setFocusableWindowState(false);
				window.setVisible(b2);
				Helper.runLaterInSwingThread(() -> window.setFocusableWindowState(true));
			}
			else {
				window.setVisible(b2);
			}
		})));
	}

	public void revertSetVisible(Object caller) {
		visibilityStack.remove(caller);
		updateVisibility();
	}

	public void setTemporaryVisibility(Object caller, boolean visible) {
		visibilityStack.push(caller, 1, visible);
		updateVisibility();
	}

	/**
	 * Replaces this window's own entry instead of adding another one, unlike the caller-based
	 * variant.
	 */
	public void setTemporaryVisibility(boolean visible) {
		visibilityStack.remove(this);
		visibilityStack.push(this, 1, visible);
		updateVisibility();
	}

	/**
	 * The base entry's priority argument depends on the value: 0 when visible, Integer.MAX_VALUE
	 * when hidden.
	 */
	public void setVisible(boolean visible) {
		visibilityStack.setBaseValue(visible ? 0 : Integer.MAX_VALUE, visible);
		updateVisibility();
	}

	public void setSymbol(Image image) {
		getWindow().setIconImage(image);
		EventBus.get().fireEvent(new WindowSymbolChangedEvent(this));
	}

	/**
	 * Counts the move as programmatic so the following componentMoved is ignored. Moving to the
	 * current location is a no-op and is not counted.
	 */
	private void setLocationWithoutInvokingEvents(int x, int y) {
		Point p = getLocation();
		if (p.x == x && p.y == y)
			return;

		if (windowPositionedEventCount > windowPositionedCount) {
			windowPositionedEventCount = windowPositionedCount;
		}
		windowPositionedCount++;
		lastPositionOperationAt = System.currentTimeMillis();
		
		// This goes through the location stack's base value, so the applied point is whatever the
		// stack resolves to.
		setLocation(x, y);

		logger.debug(marker, "window positioned count [location] is now {}", windowPositionedCount);
		onVisibilityChanged();
	}

	// PERIOD: location

	public void setLocation(Point value) {
		locationStack.setBaseValue(0, value);
		updateLocation();
	}

	public void revertSetLocation(Object caller) {
		locationStack.remove(caller);
		updateLocation();
	}

	public void setTemporaryLocation(Object caller, int priority, Point value) {
		locationStack.remove(caller);
		locationStack.push(caller, priority, value);
		updateLocation();
	}

	/**
	 * Applies the stack's resolved point only when it differs from the window's location, then
	 * resets any drag in progress and announces the new bounds.
	 */
	private void updateLocation() {
		Point value = locationStack.getValue();
		Point oldValue = window.getLocation();
		if (!oldValue.equals(value)) {
			window.setLocation(value.x, value.y);
			desktopClient.resetWindowDragging();
			EventBus.get().fireEvent(new WindowBoundsChangedEvent(this, false));
		}
	}

	public void setLocation(int x, int y) {
		setLocation(new Point(x, y));
	}

	public Container getContentPane() {
		return ((RootPaneContainer) window).getContentPane();
	}

	public void setContentPane(Container comp) {
		((RootPaneContainer) window).setContentPane(comp);
	}

	/**
	 * A move event is treated as self-caused while programmatic moves are not outnumbered. For
	 * example, one setLocation sets windowPositionedCount to 1, its event sets
	 * windowPositionedEventCount to 1, and since 1 >= 1 the method returns. A following drag event
	 * makes 2 > 1 and is handled. Counts older than 5 s are reset first.
	 */
	public void onWindowMoved() {
		long ms = System.currentTimeMillis();
		if (lastPositionOperationAt + 5000 < ms) {
			windowPositionedCount = 0;
			windowPositionedEventCount = 0;
		}
		
		windowPositionedEventCount++;
		logger.debug(marker, "window positioned count EVENT is now {} while pc is {}", windowPositionedEventCount, windowPositionedCount);
		if (windowPositionedCount >= windowPositionedEventCount) {
			return;
		}

		// Events within the first second after init are ignored.
		if (windowCreatedAt + 1000 > ms) {
			logger.debug(marker, "onWindowMoved {} - aborting because too soon after initializing", getLocation());
			return;
		}

		// only continue if the window is not yet disposed
		if (getWindow() == null || !getWindow().isDisplayable()) {
			logger.debug(marker, "onWindowMoved {} - aborting because window is disposed", getLocation());
			return;
		}
		if (isIconified()) {
			logger.debug(marker, "onWindowMoved {} - aborting because window is iconified", getLocation());
			return;
		}
		if (isMaximized()) {
			logger.debug(marker, "onWindowMoved {} - aborting because window is maximized", getLocation());
			return;
		}

		if (configuration.isFullscreen())
			return;

		Helper.runLaterInSwingThread(() -> {
			try {
				logger.debug(marker, "onWindowMoved {}", getLocation());

				if (configuration.isAppBar()) {
					DesktopClient.getPlatformSpecific().registerAsAppBar(desktopClient, getBounds().getSize(), getConfiguration());
					return;
				}

				// A move is undone when the window is not movable (outside settings mode), not
				// fully initialised, or not focused. Only focused, initialised user moves are
				// stored into the configuration.
				if ((!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode() && !configuration.isMovable(SeenFrom.APPLICATION)) ||
						!isFinishedInitializing() || !getWindow().isFocused()) {
					logger.info(marker, "onWindowMoved {} - restoring position, focused: {}", getLocation(), getWindow().isFocused());
					applyWindowBounds(true, false);
				} else if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
					if (configuration.isMovableToAnotherScreen()) {
						// During a move to another screen, the start screen is recorded and the
						// anchor is temporarily forced to TOPLEFT. onValidatePosition pops the
						// anchor again once the move settles.
						if (beginMoveScreen == null) {
							beginMoveScreen = configuration.getScreen(true);
						}
						if (beginMoveTemporaryAnchorPositionReference == null) {
							beginMoveTemporaryAnchorPositionReference = configuration.getAnchorPosition();
							if (configuration.getAnchorPosition().isDynamicAnchor()) {
								configuration.pushTemporaryDynamicAnchorPosition(beginMoveTemporaryAnchorPositionReference, AnchorPosition.TOPLEFT);
							}
							else {
								configuration.pushTemporaryAnchorPosition(beginMoveTemporaryAnchorPositionReference, AnchorPosition.TOPLEFT);
							}
						}
						configuration.setScreenFromWindow(this, !configuration.isRestorePosition());
					}
					configuration.setPositionFromWindow(desktopClient.getSeenFrom(), this, !configuration.isRestorePosition());
					if (configuration.isRestorePosition())
						DesktopClient.writeConfigurationDelayed();
				}

				if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
					if (validatePositionTimer != null) {
						validatePositionTimer.restart();
					}
					else {
						// Polls every 100 ms. It validates only once the pointer has left the
						// window and no hover or press is flagged. Further moves restart it
						// instead of creating another timer.
						validatePositionTimer = new Timer(100, e -> {
							if (!getBounds().contains(MouseInfo.getPointerInfo().getLocation()) && !mouseOver && !mouseDown)
								onValidatePosition();
						});
						validatePositionTimer.setRepeats(true);
						validatePositionTimer.setCoalesce(true);
						validatePositionTimer.start();
					}
				}

			} finally {
				// The bounds change is announced even when the deferred work returns early or
				// throws.
				EventBus.get().fireEvent(new WindowBoundsChangedEvent(this, true));
			}

		});
	}

	/**
	 * Does nothing unless the validation timer is running, which makes a call from dispose
	 * harmless after the move has settled. A window outside the calculation rectangle is pulled
	 * back, a changed screen triggers a relayout, and the temporary anchor is popped before screen
	 * and position are stored again.
	 */
	private void onValidatePosition() {
		if (validatePositionTimer != null && validatePositionTimer.isRunning()) {
			Rectangle rc = getConfiguration().getRectangleForCalculations(null);
			if (!rc.contains(getBounds())) {
				applyWindowBounds(true, false);
			}
			if (!Objects.equals(beginMoveScreen, configuration.getScreen(true))) {
				beginMoveScreen = null;
				desktopClient.doRelayout();
			}
			if (beginMoveTemporaryAnchorPositionReference != null) {
				if (configuration.getAnchorPosition().isDynamicAnchor()) {
					configuration.removeTemporaryDynamicAnchorPosition(beginMoveTemporaryAnchorPositionReference);
				}
				else {
					configuration.removeTemporaryAnchorPosition(beginMoveTemporaryAnchorPositionReference);
				}
				beginMoveTemporaryAnchorPositionReference = null;
				configuration.setScreenFromWindow(this, !configuration.isRestorePosition());
				configuration.setPositionFromWindow(desktopClient.getSeenFrom(), this, !configuration.isRestorePosition());
			}
			if (configuration.isRestorePosition())
				DesktopClient.writeConfigurationDelayed();

			validatePositionTimer.stop();
		}
	}

	/**
	 * A JDialog never reports iconified or maximized here, since only JFrame states are read.
	 */
	protected boolean isIconified() {
		return getWindow() instanceof JFrame && (((JFrame) getWindow()).getExtendedState() == JFrame.ICONIFIED);
	}

	protected boolean isMaximized() {
		return getWindow() instanceof JFrame && (((Frame) getWindow()).getExtendedState() == Frame.MAXIMIZED_BOTH);
	}

	/**
	 * Same counting scheme as onWindowMoved, but counts older than 1 s are reset, not 5 s.
	 * Self-caused events, the first second after init, a missing base pane, app bars, fullscreen
	 * windows, taskbar add-ins, iconified windows and non-resizable or borderless windows outside
	 * settings mode are all skipped before the deferred handling.
	 */
	public void onWindowSized() {
		long ms = System.currentTimeMillis();
		if (lastSizeOperationAt + 1000 < ms) {
			windowSizedCount = 0;
			windowSizedEventCount = 0;
		}

		windowSizedEventCount++;
		logger.debug(marker, "window sized count EVENT is now {} while pc is {}", windowSizedEventCount, windowSizedCount);
		if (windowSizedCount >= windowSizedEventCount) {
			return;
		}

		if (windowCreatedAt + 1000 > ms) {
			logger.error(marker, "onWindowSized {} - aborting because too soon after initializing", getSize());
			return;
		}

		if (desktopClient.getBasePane() == null) {
			logger.debug(marker, "onWindowSized {} - aborting because still initializing", getSize());
			return;
		}

		logger.debug(marker, "onWindowSized {}", getSize());

		if (getConfiguration().isAppBarOrFullscreenOrTaskbarAddin())
			return;

		if (isIconified()) {
			logger.debug(marker, "onWindowSized {} - aborting because window is iconified", getLocation());
			return;
		}

		if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
			if (!configuration.isResizableConsideringAllCircumstances() || BorderType.NONE.equals(configuration.getBorderType(SeenFrom.APPLICATION))) {
				logger.error(marker, "onWindowSized {} - aborting because not resizable", getSize());
				return;
			}
		}

		Helper.runLaterInSwingThread(new Runnable() {

			@Override			
			public void run() {
				try {
					if (getWindow() == null || !getWindow().isDisplayable()) {
						logger.debug(marker, "onWindowSized {} - aborting because window is disposed", getSize());
						return;
					}

					// A resize while unfocused or before initialisation has finished is reverted
					// to the configured position and size.
					if (!getWindow().isFocused()) {
						logger.debug(marker, "onWindowSized {} - got a size event without being focused", getSize());
						applyWindowBounds(true, true);
						return;
					}

					if (!isFinishedInitializing()) {
						logger.debug(marker, "onWindowSized {} - got a size event without being initialized", getSize());
						applyWindowBounds(true, true);
						return;
					}

					if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode() || (!isMaximized() && !isIconified())) {
						Rectangle rc;
						lastUserSizeChanged = System.currentTimeMillis();

						// In content-size mode the window size drives the content scale. The
						// preferred size is updated only when it differs from the actual bounds,
						// so a repeated event with the same size does not rescale.
						if (configuration.isWindowSizeFromContent()) {
							boolean temporary = !configuration.isRestoreScaling();
							if (!isIconified()) {
								rc = getContentPane().getBounds();

								if (rc.width != getContentPane().getPreferredSize().width || rc.height != getContentPane().getPreferredSize().height) {
									getContentPane().setPreferredSize(rc.getSize());
									applyContentScalingFromWindowSize(temporary || isMaximized());
								}
							}
						}
						else {
							// Size and position are stored as temporary unless both restoring size
							// and restoring position are enabled.
							boolean temporary = !configuration.isRestoreSize() || !configuration.isRestorePosition();
							if (!isIconified() && !isMaximized()) {

								configuration.setSizeFromWindow(SwingWindow.this, temporary);
								if (configuration.isRestorePosition() && configuration.isMovable(SeenFrom.APPLICATION) &&
										!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
									if (beginMoveScreen == null) {
										beginMoveScreen = configuration.getScreen(true);
									}
									if (configuration.isMovableToAnotherScreen()) {
										configuration.setScreenFromWindow(SwingWindow.this, temporary);
									}
									configuration.setPositionFromWindow(desktopClient.getSeenFrom(), SwingWindow.this, temporary);
								}
								if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode())
									DesktopClient.writeConfigurationDelayed();
							}
						}
					}

					if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
						if (validateSizeTimer != null)
							validateSizeTimer.stop();
						if (validatePositionTimer != null)
							validatePositionTimer.stop();
						// After each user resize, a one-shot 100 ms timer replaces any earlier
						// one, and the position-validation timer is stopped. When it fires in
						// content-size mode, it restarts a 1 s debounce kept in the map under
						// "setWebkitSizeToWindowSizeTimer". That key is removed before
						// onBasePaneResized runs, so the next burst of resizes creates a fresh
						// timer.
						validateSizeTimer = new Timer(100, e -> {
							if (configuration.isWindowSizeFromContent()) {
								final Timer setWebkitSizeToWindowSizeTimer = (Timer) SwingWindow.this.get("setWebkitSizeToWindowSizeTimer");
								if (setWebkitSizeToWindowSizeTimer != null)
									setWebkitSizeToWindowSizeTimer.restart();
								else {
									Timer t = new Timer(1000, e1 -> {
										logger.debug(marker, "running setWebkitSizeToWindowSizeTimer");
										SwingWindow.this.remove("setWebkitSizeToWindowSizeTimer");
										desktopClient.onBasePaneResized();
									});
									SwingWindow.this.put("setWebkitSizeToWindowSizeTimer", t);
									t.setRepeats(false);
									t.start();
								}
							}

							// A maximized window skips move handling. Otherwise the resize is also
							// run through the move logic, which may store or restore the position.
							if (!isMaximized())
								onWindowMoved();
						});
						validateSizeTimer.setRepeats(false);
						validateSizeTimer.setCoalesce(true);
						validateSizeTimer.start();
					}
				} finally {
					EventBus.get().fireEvent(new WindowBoundsChangedEvent(SwingWindow.this, true));
				}
			}

			// Applies the scale, then waits for it to take effect. The captured run count is
			// compared on each Swing event and the runnable re-queues itself until the count
			// changes. Only then are screen, size and position read back from the window and
			// stored.
			private void applyContentScalingFromWindowSize(boolean temporary) {
				RectangularShape boundsRectangle = getContentPane().getBounds();
				int applyBasePaneScalingRunCount = desktopClient.getApplyBasePaneScalingRunCount();
				desktopClient.applyScaling(boundsRectangle.getWidth(), boundsRectangle.getHeight(), true, temporary || !configuration.isRestoreScaling());
				if (!isMaximized()) {
					Runnable task;
					Helper.runLaterInSwingThread(task = new Runnable() {
						public void run() {

							if (desktopClient.getApplyBasePaneScalingRunCount() == applyBasePaneScalingRunCount) {
								Helper.runLaterInSwingThread(this);
								return;
							}
							if (configuration.isMovableToAnotherScreen()) {
								if (beginMoveScreen == null) {
									beginMoveScreen = configuration.getScreen(true);
								}
								configuration.setScreenFromWindow(SwingWindow.this, temporary);
							}
							configuration.setSizeFromWindow(SwingWindow.this, temporary);
							configuration.setPositionFromWindow(desktopClient.getSeenFrom(), SwingWindow.this, temporary);
							if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
								DesktopClient.writeConfigurationDelayed();

								// For non-movable windows, a one-shot 2 s idle timer calls
								// onWindowMoved if no resize happened in the last 1.9 s. The move
								// handling then puts the window back at its configured position.
								if (!configuration.isMovable(SeenFrom.APPLICATION)) {
									Timer t = new Timer(2000, e -> {
										// onIdleTimer
										if (lastUserSizeChanged + 1900 < System.currentTimeMillis())
											onWindowMoved();
									});
									t.setRepeats(false);
									t.start();
								}
							}
						}
					});
				}
			}
		});		
	}

	/**
	 * One-shot 500 ms timer that starts itself on construction and then fades to the given
	 * opacity.
	 */
	protected class ApplyOpacityTimer extends Timer {

		public ApplyOpacityTimer(final float value) {
			super(500, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					fadeToOpacity(value);
				}
			});
			setRepeats(false);
			start();
		}

	}

	private Timer applyMouseOpacityTimer;

	/**
	 * Cancels any deferred opacity change first, so only the latest enter or exit takes effect.
	 * Within 500 ms of a user resize the change is deferred by 500 ms instead of applied.
	 */
	private void applyMouseTriggeredOpacity(float value) {
		if (applyMouseOpacityTimer != null) {
			applyMouseOpacityTimer.stop();
			applyMouseOpacityTimer = null;
		}
		if (lastUserSizeChanged + 500 < System.currentTimeMillis()) {
			logger.info(marker, "applyMouseTriggeredOpacity by {} value: {}, setting it now", ApplicationHelper.getCaller(), value);
			fadeToOpacity(value);
		}
		else {
			logger.info(marker, "applyMouseTriggeredOpacity by {} value: {}, setting it later", ApplicationHelper.getCaller(), value);
			applyMouseOpacityTimer = new ApplyOpacityTimer(value);
		}
	}

	private void createHoverMenuWindow() {
		// At most one hover window is stored at a time. The key is dropped when that window
		// closes, so a later hover can create a new one.
		if (!containsKey("HOVERMENUWINDOW")) {
			try {
				platformSpecific.setDefaultLookAndFeel();
				// The hi-DPI font defaults are swapped in only while the hover window is built,
				// then restored.
				Map<String, Object> changedDefaults = Helper.setSwingHiDpiWorkaroundFonts(getConfiguration().getScreenObject());

				HoverMenuWindow hoverMenuWindow = new HoverMenuWindow(desktopClient);
				hoverMenuWindow.addWindowListener(new DefaultWindowListener() {
					@Override
					public void windowClosed(WindowEvent e) {
						removeHoverMenuWindowKey();
					}
				});
				put("HOVERMENUWINDOW", hoverMenuWindow);

				Helper.revertSwingHiDpiWorkaroundFonts(changedDefaults);
			} catch (Exception e) {
				logger.error(marker, "Error creating hover window", e);
			}
		}
	}

	private void removeHoverMenuWindowKey() {
		SwingWindow.this.remove("HOVERMENUWINDOW");
	}

	// PERIOD: mousemenu
	public void onMouseEntered() {
		logger.info(marker, "onMouseEntered by {} mouseDown: {}", ApplicationHelper.getCaller(), mouseDown);

		// Enter and exit are ignored while a mouse button is held. setMouseDown reconciles the
		// state on release.
		if (!mouseDown) {
			mouseOver = true;
			if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
				if (getWindow().isVisible() && getOpacity() > 0 && desktopClient.isMenuOnMouseOver()) {
					// The hover menu opens after 10 s of hovering, if the window is still
					// displayable. An exit before then stops the timer.
					if (hoverMenuTimer == null) {
						hoverMenuTimer = new Timer(10000, e -> {
							if (isDisplayable())
								createHoverMenuWindow();
						});
						hoverMenuTimer.setRepeats(false);
						hoverMenuTimer.start();
					}
				}

				applyMouseTriggeredOpacity((float) getDesktopClient().getConfiguration().getOpacityMouseOver());
			}
		}

	}

	public void onMouseExited() {
		logger.info(marker, "onMouseExited by {} mouseDown: {}", ApplicationHelper.getCaller(), mouseDown);

		if (!mouseDown) {
			mouseOver = false;
			if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
				if (hoverMenuTimer != null) {
					hoverMenuTimer.stop();
					hoverMenuTimer = null;
				}
				applyMouseTriggeredOpacity(getDesktopClient().getConfiguration().getOpacity());
			}
		}
	}

	public WindowConfiguration getConfiguration() {
		return configuration;
	}

	public Point getLocationIgnoreOffscreen() {
		Point p = getWindow().getLocation();
		if (offscreen)
			p.y = offscreenYBuffer;

		return p;
	}

	public void initWindowSizeListener() {
		Helper.runLaterInSwingThread(() -> getWindow().addComponentListener(sizeListener));
	}

	@Override
	public String toString() {
		return "WallboardWindow [targetOpacity=" + targetOpacity + ", currentOpacity=" + currentOpacity + ", offscreen=" + offscreen + ", bounds="
				+ getBounds() + "]";
	}

	public boolean isOffscreen() {
		return offscreen;
	}

	/**
	 * On release, a pointer that is already outside the bounds produces the exit that was
	 * suppressed while the button was held.
	 */
	public void setMouseDown(boolean mouseDown) {
		this.mouseDown = mouseDown;
		if (!mouseDown && mouseOver) {
			PointerInfo pi = MouseInfo.getPointerInfo();
			Point p = pi.getLocation();
			if (!getBounds().contains(p))
				onMouseExited();
		}
	}

	public void initWindowListener() {
		getWindow().addWindowListener(windowListener);

	}

	public Point getLocation() {
		return getWindow().getLocation();
	}

	public Dimension getSize() {
		return getWindow().getSize();
	}

	public DesktopClient getDesktopClient() {
		return desktopClient;
	}

	public boolean isFinishedInitializing() {
		return finishedInitializing;
	}

	public void setFinishedInitializing(boolean b) {
		finishedInitializing = b;
	}

	/**
	 * Renders the whole window into an image. The target image is reused only when its size
	 * matches exactly; otherwise a translucent image compatible with the configured screen is
	 * created. Returns null for a zero-sized window.
	 */
	public BufferedImage getImage(final BufferedImage optionalTargetImage) {
		Component c = getWindow();

		int w = c.getWidth();
		int h = c.getHeight();

		if (w > 0 && h > 0) {
			BufferedImage snapImage;
			Graphics g;
			if (optionalTargetImage == null || optionalTargetImage.getWidth() != w || optionalTargetImage.getHeight() != h) {
				GraphicsConfiguration gc = getConfiguration().getScreenObject().getGraphicsConfiguration();
				snapImage = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
				g = snapImage.getGraphics();
			}
			else {
				snapImage = optionalTargetImage;
				g = snapImage.getGraphics();
			}

			c.printAll(g);
			g.dispose();
			return snapImage;
		}
		return null;
	}

	public boolean isDisplayable() {
		if (window == null)
			return false;
		return window.isDisplayable();
	}

	@Override
	public void onDesktopClientEvent(Event event) {
		// Bus events are filtered by window identity, so only events for this window change its
		// hover state.
		if (event instanceof MouseEnteredWindowEvent) {
			if (((WindowBasedEvent) event).getWindow() == this) {
				onMouseEntered();
			}
		}
		else if (event instanceof MouseExitedWindowEvent) {
			if (((WindowBasedEvent) event).getWindow() == this) {
				onMouseExited();
			}
		}
	}

	public boolean isVisible() {
		return window.isVisible();
	}

	public boolean isActive() {
		return window.isActive();
	}

	public JRootPane getRootPane() {
		if (window instanceof JDialog)
			return ((JDialog) window).getRootPane();
		return ((JFrame) window).getRootPane();
	}

	private void onVisibilityChanged() {
		onVisibilityChanged(isVisible(), null);
	}

	/**
	 * The effective visibility is true in settings or offscreen mode. Otherwise it needs a visible
	 * window that is fading or has opacity above 0, and is not parked offscreen. For example, a
	 * visible window at opacity 0 with no fade running counts as hidden. The event fires only on a
	 * change. A given callback runs through the bus, or directly when nothing changed.
	 */
	private void onVisibilityChanged(boolean visible, Runnable r) {
		boolean b = DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode() || (visible && (opacityTimer.isRunning() || getOpacity() > 0) && !isOffscreen());
		if (b != visibleConsideringAllCircumstances) {
			visibleConsideringAllCircumstances = b;
			if (r == null)
				EventBus.get().fireEvent(new WindowVisibilityChangedEvent(this, b));
			else
				EventBus.get().fireEvent(new WindowVisibilityChangedEvent(this, b), r);
		}
		else if (r != null)
			r.run();

	}

	public boolean isVisibleConsideringAllCircumstances() {
		return visibleConsideringAllCircumstances;
	}

	public String getId() {
		if (configuration == null)
			return null;
		return configuration.getId();
	}

	/**
	 * The hash depends only on the configuration id, and is 0 without one.
	 */
	@Override
	public int hashCode() {
		String id;
		return (id = getId()) == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Equality also requires equal map contents via HashMap.equals, not just equal ids.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SwingWindow other = (SwingWindow) obj;
		String id;
		if ((id = getId()) == null) {
			if (other.getId() != null)
				return false;
		}
		else if (!id.equals(other.getId()))
			return false;
		return true;
	}

	public Marker getMarker() {
		return marker;
	}

}
