/*
 * Holds the persisted settings of one desktop window and turns them into concrete screen
 * rectangles and back. Position, size and scale are each stored in a format chosen per axis:
 * fractions of a reference rectangle, or pixels from the top-left or bottom-right. Every read and
 * write converts through getRectangleForCalculations and getOSScaleFactor. A per-key map of
 * ValueStack objects lets callers overlay temporary values, which getters prefer over the stored
 * fields until a permanent setter clears them. afterReadingConfiguration must run before geometry
 * calls, because it fills null fields and installs the screen lookup that every rectangle
 * calculation needs.
 */
package de.brataLio.config;

import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;
import com.sun.jna.Platform;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.Screen;
import de.brataLio.ScreenInterface;
import de.brataLio.ValueStack;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.windows.PlatformWindows;
import de.brataLio.settings.VirtualScreen;
import de.brataLio.swing.SwingWindow;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Side;
import javafx.scene.paint.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WindowConfiguration implements IDInterface, Cloneable {
	protected static final Logger logger = LogManager.getLogger(WindowConfiguration.class);
	/**
	 * Y coordinate of the 1x1 fallback rectangle used when a parent window cannot be found. It is
	 * read from the platform once, when the class loads, and is public and non-final, so other
	 * code can reassign it.
	 */
	public static int OFFSCREEN_Y = PlatformSpecific.get().getOffscreenY();

	private String id;
	private String name;
	private boolean enabled;
	/**
	 * Views of this window. initDefaults seeds one default view, and afterReadingConfiguration
	 * replaces null with an empty list and forwards the call to every view. setValueByString
	 * reaches a view through this list by its ID.
	 */
	private IDList<ViewConfiguration> views;
	private double width;
	private double height;
	private boolean fullscreen;
	private boolean clickable;
	private boolean taskbarAddin;
	private BorderType borderType;
	private boolean windowSizeFromContent;
	/**
	 * Only relevant if windowSizeFromContent == true.<br>
	 * When possibly shrinking the window follows the content.
	 */
	private boolean windowSizeFromContentIsAllowedToShrink;
	private ConfigColor backgroundColor;
	private ConfigColor labelBackgroundColor;
	private ConfigColor labelForegroundColor;
	private boolean taskbarVisible;
	/**
	 * Stored screen name; getScreen(true) prefers a temporary "screen" value over it.
	 * afterReadingConfiguration sets "primary" when it is null, and setScreenFromWindow writes a
	 * device index as a decimal string.
	 */
	private String screen;
	private double positionX;
	private double positionY;
	private boolean appBar;
	private Side appBarSide;
	/**
	 * Only passed through its getter and setter here; initDefaults sets 3000, and nothing in this
	 * class interprets the unit.
	 */
	private int timeTillApplyingChangedAppBarSize;
	private AnchorPosition anchorPosition;
	private Double gridElementGap;
	private Double gridBorderGap;
	private double scaleX;
	private double scaleY;
	private boolean movable;
	private boolean movableToAnotherScreen;
	private boolean resizable;
	private boolean restorePosition;
	private boolean restoreSize;
	private boolean restoreScaling;
	private ElementColor displayElementColor;
	/**
	 * Rotation angle. The value -1 means that getAngle(true) follows the app bar or taskbar side.
	 * Any value not divisible by 90 disables resizing for content-sized windows in SIMPLE mode.
	 */
	private double angle;
	private boolean useAero;
	private boolean appBarBorder;
	private boolean insertSpaceBetweenAppBarAndMonitor;
	private boolean fixTransparency;
	private boolean ignoreTransparentBordersWhileCalculatingPosition;
	private DataSourceMode dataSourceMode;
	private PositionStorageFormat positionXStorageFormat;
	private PositionStorageFormat positionYStorageFormat;
	private SizeStorageFormat widthStorageFormat;
	private SizeStorageFormat heightStorageFormat;
	private ScalingStorageFormat scalingStorageFormat;
	private Parent parent;
	/**
	 * Only relevant in relation to the AnchorPosition TOWARDSCENTER.<br>
	 * Else use getAnchorPosition() !
	 */
	private AnchorPosition dynamicAnchorPosition;
	private Focus focusOnStart;
	private boolean preventCursorFromEntering;
	/**
	 * Per-edge limits on how far the window may leave its reference area.
	 * afterReadingConfiguration creates 40 on each edge, with every HasToStay flag set, when none
	 * was read. getPositionConstraints(Dimension) turns them into Insets for a given window size.
	 */
	private PositionConstraints positionConstraints;
	/**
	 * Used when the parent is WINDOW and the window is no taskbar addin.
	 */
	private WindowIdentifier parentWindowIdentifier;

	/**
	 * Selects the rectangle positions are measured in: FULLSCREEN uses the screen bounds, DESKTOP
	 * the screen bounds with insets, and WINDOW the bounds of the window matched by the parent
	 * window identifier.
	 */
	public static enum Parent {
		FULLSCREEN, DESKTOP, WINDOW
	}
	/**
	 * ABSOLUTETOPLEFT stores pixels, and both RELATIVE values store a fraction of the reference
	 * rectangle's side. ABSOLUTEPARENTBOTTOMRIGHT stores the distance left over to the reference
	 * rectangle's far edge. Only RELATIVETOSCREENSIZE makes getRectangleForCalculations use the
	 * raw screen bounds.
	 */
	public static enum SizeStorageFormat {
		ABSOLUTETOPLEFT, RELATIVETOSCREENSIZE, RELATIVETOPARENTSIZE, ABSOLUTEPARENTBOTTOMRIGHT
	}
	/**
	 * ABSOLUTE keeps the scale as a plain factor. The two relative formats store it divided by the
	 * reference width or height, and getScaleX and getScaleY multiply it back.
	 */
	public static enum ScalingStorageFormat {
		ABSOLUTE, RELATIVETOSCREENSIZE, RELATIVETOPARENTSIZE
	}
	/**
	 * Only RELATIVETOPARENTSIZE stores a fraction, and ABSOLUTEPARENTBOTTOMRIGHT stores pixels
	 * measured back from the far edge. SOPHISTICATED and ABSOLUTEPARENTTOPLEFT both fall through
	 * to plain pixels from the reference origin in getPositionX and setPositionX.
	 */
	public static enum PositionStorageFormat {
		SOPHISTICATED, RELATIVETOPARENTSIZE, ABSOLUTEPARENTTOPLEFT, ABSOLUTEPARENTBOTTOMRIGHT
	}

	/**
	 * Tells getters whether the answer is for the running window or for the settings UI.
	 * APPLICATION applies the taskbar add-in and app bar overrides, while SETTINGS mostly returns
	 * the stored values unchanged.
	 */
	public static enum SeenFrom {
		APPLICATION, SETTINGS;

		public final boolean settings() {
			return SETTINGS.equals(this);
		}
	}

	public static enum DataSourceMode {
		SIMPLE, GRID
	}

	public static enum Focus {
		FOCUS, NOFOCUS
	}

	/**
	 * SCREEN returns and accepts coordinates relative to the reference rectangle's origin.
	 * ALLSCREENS adds or subtracts that origin, giving desktop-wide coordinates such as those
	 * setPositionFromWindow measures.
	 */
	public static enum PositionBase {
		SCREEN, ALLSCREENS
	}
	
	/**
	 * afterReadingConfiguration substitutes NORMAL when no value was stored.
	 */
	public static enum ZOrder {
		ALWAYSONTOP, NORMAL, ALWAYSINBACKGROUND;
		
		public final boolean isAlwaysOnTop() {
			return ALWAYSONTOP.equals(this);
		}
		
		public final boolean isAlwaysInBackground() {
			return ALWAYSINBACKGROUND.equals(this);
		}
	}
	
	/**
	 * Properties passed to getOSScaleFactor; each selects the storage format that decides whether
	 * the screen's output scale applies. The names equal the string keys used for the matching
	 * temporary values.
	 */
	public static enum ScalableProperty {
		scaleX, scaleY, width, height, positionX, positionY
	}

	/**
	 * Border insets of the real window. They widen relative position bases, shift the measured
	 * window corner and grant stick-out room in ensureWindowInBounds. They stay zero until
	 * setInsets supplies other values.
	 */
	private transient Insets insets = new Insets(0, 0, 0, 0);
	/**
	 * Extra room the window may extend past each edge, set through setStickOutAllowedByWebApp.
	 * afterReadingConfiguration replaces null with zero insets, so the position arithmetic never
	 * reads a null here.
	 */
	private transient Insets stickOutAllowedByWebApp;
	/**
	 * Border amount the platform reports as ignorable for the current borderType, recomputed on
	 * every afterReadingConfiguration call. A later setBorderType leaves it unchanged until that
	 * method runs again.
	 */
	private transient Insets stickOutAllowedByOperatingSystem;
	/**
	 * Screen name that screenObject was looked up for. updateScreen reuses screenObject while the
	 * current name matches, and invalidateScreenData clears this field to force a new lookup.
	 */
	private transient String screenCalculatedFor;
	private transient Screen screenObject;
	/**
	 * Overlay values keyed by property name, created lazily by getValueStackFor. The getters for
	 * screen, anchors, position, size and scale consult these before the plain fields.
	 */
	private transient Map<String, ValueStack<Object>> temporaryValues;
	private boolean scaleStatusTexts;
	private boolean visibleInSettings;
	private boolean hiDPIScaling;
	/**
	 * Resolves screen names to Screen objects in updateScreen. afterReadingConfiguration installs
	 * ScreenInterface.DEFAULT when none is set, so geometry calls made before that method hit a
	 * null here.
	 */
	private transient ScreenInterface screenInterface;

	@Override
	public Object clone() {
		// After DesktopClient.cloneObject, the copy gets its own Insets instance, so changing the
		// inset fields of one object does not move the other. afterReadingConfiguration then fills
		// missing defaults and recomputes the operating-system stick-out on the copy.
		WindowConfiguration clonedObject = (WindowConfiguration) DesktopClient.cloneObject(this);
		clonedObject.insets = (Insets) insets.clone();
		clonedObject.afterReadingConfiguration();
		return clonedObject;
	}

	@Override
	public boolean equals(Object otherObject) {
		if (otherObject instanceof WindowConfiguration) {
			// Two configurations are equal when the configuration Gson renders both to identical
			// JSON, so only what that Gson instance writes takes part. Any object of another type
			// is unequal.
			return DesktopClient.getGsonForConfiguration().toJson(this).equals(DesktopClient.getGsonForConfiguration().toJson(otherObject));
		} else {
			return false;
		}
	}

	/**
	 * The actual default is 50%, 50%.
	 */
	public void initDefaults() {
		// These 0.5 positions act as fractions: the position storage formats are still null here,
		// and afterReadingConfiguration below fills them with RELATIVETOPARENTSIZE.
		positionX = 0.5;
		positionY = 0.5;
		anchorPosition = AnchorPosition.MIDDLECENTER;
		borderType = BorderType.NORMAL;
		scaleX = 1.0;
		scaleY = 1.0;
		width = 0.5;
		height = 0.5;
		widthStorageFormat = WindowConfiguration.SizeStorageFormat.ABSOLUTETOPLEFT;
		heightStorageFormat = WindowConfiguration.SizeStorageFormat.ABSOLUTETOPLEFT;
		setWindowSizeFromContent(true);
		enabled = true;
		movable = true;
		movableToAnotherScreen = true;
		restorePosition = true;
		resizable = true;
		restoreSize = true;
		restoreScaling = true;
		taskbarVisible = true;
		scaleStatusTexts = true;
		hiDPIScaling = true;
		windowSizeFromContentIsAllowedToShrink = true;
		visibleInSettings = true;
		clickable = true;
		fullscreen = false;
		timeTillApplyingChangedAppBarSize = 3000;
		// Set before afterReadingConfiguration, so its null checks keep SIMPLE and FOCUS here. A
		// configuration read with these fields missing gets GRID and NOFOCUS instead.
		dataSourceMode = DataSourceMode.SIMPLE;
		focusOnStart = Focus.FOCUS;

		views = new IDList<ViewConfiguration>();

		ViewConfiguration vc = new ViewConfiguration();
		vc.initDefaults();
		views.add(vc);

		// Must run before setScaleX and setScaleY, which call getOSScaleFactor and need
		// screenInterface and screen to be filled in. scalingStorageFormat becomes ABSOLUTE, so
		// setScaleX(1) stores 1 divided by the output scale. For example, it stores 0.5 on a
		// screen reporting 2.0, and getScaleX later returns 1.0.
		afterReadingConfiguration();
		setScaleX(1);
		setScaleY(1);
		// The window finally defaults to not taking its size from content, since this later call
		// overrides the earlier one.
		setWindowSizeFromContent(false);
	}

	public void removeAllNonStandardTemporaryValues() {
		// Does nothing while no temporary value was ever requested. Otherwise it asks every stack
		// to drop its non-base values, leaving the plain fields untouched.
		if (temporaryValues != null) {
			for (ValueStack<Object> valueStack : temporaryValues.values()) {
				valueStack.removeAllNonBaseValues();
			}
		}
	}

	public void afterReadingConfiguration() {
		// Each check replaces only a missing value, so repeated calls keep fields that are already
		// set. stickOutAllowedByOperatingSystem at the end is recomputed on every call.
		if (screenInterface == null) {
			screenInterface = ScreenInterface.DEFAULT;
		}
		if (zOrder == null) {
			zOrder = ZOrder.NORMAL;
		}
		if (dataSourceMode == null) {
			dataSourceMode = DataSourceMode.GRID;
		}
		if (views == null) {
			views = new IDList<ViewConfiguration>();
		}
		for (ViewConfiguration vc : views) {
			vc.afterReadingConfiguration();
		}
		if (positionXStorageFormat == null) {
			positionXStorageFormat = PositionStorageFormat.RELATIVETOPARENTSIZE;
		}
		if (positionYStorageFormat == null) {
			positionYStorageFormat = PositionStorageFormat.RELATIVETOPARENTSIZE;
		}
		if (widthStorageFormat == null) {
			widthStorageFormat = SizeStorageFormat.ABSOLUTETOPLEFT;
		}
		if (heightStorageFormat == null) {
			heightStorageFormat = SizeStorageFormat.ABSOLUTETOPLEFT;
		}
		if (scalingStorageFormat == null) {
			scalingStorageFormat = ScalingStorageFormat.ABSOLUTE;
		}
		if (parent == null) {
			parent = Parent.DESKTOP;
		}
		if (anchorPosition == null) {
			anchorPosition = AnchorPosition.TOPLEFT;
		}
		// Relies on the anchorPosition default just above: a configuration without a dynamic
		// anchor starts with it equal to the base anchor, or TOPLEFT.
		if (dynamicAnchorPosition == null) {
			dynamicAnchorPosition = anchorPosition;
		}
		// Empty names are replaced as well as null ones.
		if (Strings.isNullOrEmpty(name)) {
			name = DesktopClient.getApplicationName(true);
		}
		if (focusOnStart == null) {
			focusOnStart = Focus.NOFOCUS;
		}
		if (parentWindowIdentifier == null) {
			parentWindowIdentifier = new WindowIdentifier();
		}
		// Default limits of 40 on each edge, each marked HasToStay.
		// getPositionConstraints(Dimension) later hands them the screen's output scale while
		// hiDPIScaling is on.
		if (positionConstraints == null) {
			positionConstraints = new PositionConstraints();
			positionConstraints.top = 40;
			positionConstraints.topIsHasToStay = true;
			positionConstraints.bottom = 40;
			positionConstraints.bottomIsHasToStay = true;
			positionConstraints.left = 40;
			positionConstraints.leftIsHasToStay = true;
			positionConstraints.right = 40;
			positionConstraints.rightIsHasToStay = true;
		}
		if (stickOutAllowedByWebApp == null) {
			stickOutAllowedByWebApp = new Insets(0, 0, 0, 0);
		}
		if (screen == null) {
			screen = "primary";
		}
		// Follows the null check above, so parentWindowIdentifier is set by the time it is
		// forwarded to.
		parentWindowIdentifier.afterReadingConfiguration();

		// Derived from borderType on each call, so a border change reaches the position arithmetic
		// only after this method runs again.
		stickOutAllowedByOperatingSystem = PlatformSpecific.get().getWindowBorderInsetsToIgnore(borderType);
	}

	public Screen getScreenObject() {
		// Refreshes the cached Screen first, so a changed stored or temporary screen name takes
		// effect in the returned object.
		updateScreen();
		return screenObject;
	}

	/**
	 * @param storageFormat Can be WindowConfiguration::positionXStorageFormat, WindowConfiguration::widthStorageFormat, WindowConfiguration::heightStorageFormat or null.
	 * @return The bounds of the screen, of the desktop area or of the parent window.
	 */
	public Rectangle getRectangleForCalculations(Object storageFormat) {
		updateScreen();
		// && binds tighter than ||, so this reads as "format is RELATIVETOSCREENSIZE" or "app
		// bar". An app bar therefore always measures against the full screen bounds, whatever
		// format is passed.
		if (storageFormat != null && (WindowConfiguration.SizeStorageFormat.RELATIVETOSCREENSIZE.equals(storageFormat) || WindowConfiguration.ScalingStorageFormat.RELATIVETOSCREENSIZE.equals(storageFormat)) || isAppBar()) {
			return screenObject.getBounds();
		} else {
			// Otherwise the parent kind decides, including the taskbar add-in override, which
			// always resolves to WINDOW.
			WindowConfiguration.Parent parent = getParent(SeenFrom.APPLICATION);
			if (WindowConfiguration.Parent.FULLSCREEN.equals(parent)) {
				return screenObject.getBounds();
			} else if (WindowConfiguration.Parent.DESKTOP.equals(parent)) {
				return screenObject.getBoundsWithInsets();
			} else if (WindowConfiguration.Parent.WINDOW.equals(parent)) {
				Rectangle result = PlatformSpecific.get().getWindowBounds(getParentWindowIdentifier(SeenFrom.APPLICATION));
				if (result != null) {
					return result;
				} else {
					// A parent window that cannot be located yields a 1x1 rectangle at x 0 and
					// OFFSCREEN_Y instead of null, so callers can always read its fields.
					return new Rectangle(0, OFFSCREEN_Y , 1, 1);
				}
			} else {
				// Reached only for a null parent, which afterReadingConfiguration replaces with
				// DESKTOP but setParent(null) can restore.
				throw new IllegalArgumentException("not implemented yet");
			}
		}
	}

	public Rectangle getScreenRectangle() {
		updateScreen();
		return screenObject.getBounds();
	}

	public Rectangle calcWindowPosition(SwingWindow realWindow, boolean useRealSize, boolean usePositionConstraints) {
		Dimension preferredSize;
		// preferredSize is assigned only when useRealSize is true, because && short-circuits. A
		// preferred width of 0 or 1 counts as not laid out, and the configured size is used
		// instead.
		if (useRealSize && (preferredSize = realWindow.getContentPane().getPreferredSize()).width > 1) {
			return calcWindowPosition(realWindow.getLocationIgnoreOffscreen(), preferredSize, realWindow.getBorderSizes(), usePositionConstraints);
		} else {
			return calcWindowPosition(realWindow.getLocationIgnoreOffscreen(), null, realWindow.getBorderSizes(), usePositionConstraints);
		}
	}

	public Rectangle calcWindowPosition(Point existingWindowPosition, Dimension totalSize, Insets totalSizeInsets, boolean usePositionConstraints) {
		// Honours fullscreen; only the five-argument overload can ignore it.
		return calcWindowPosition(existingWindowPosition, totalSize, false, totalSizeInsets, usePositionConstraints);
	}

	public Insets getPositionConstraints(Dimension existingWindowSize) {
		// Taskbar add-ins get allowances derived from half the window size instead of the
		// configured constraints. For a 200x40 window the result is Insets(100, 20, 100, 20).
		if (isTaskbarAddin(SeenFrom.APPLICATION)) {
			return new Insets((int) (existingWindowSize.width * 0.5), (int) (existingWindowSize.height * 0.5), (int) (existingWindowSize.width * 0.5), (int) (existingWindowSize.height * 0.5));
		} else {
			// Other windows pass the screen's output scale to the configured constraints only
			// while hiDPIScaling is on; otherwise both factors are 1.0.
			return positionConstraints.getInsets(existingWindowSize, hiDPIScaling ? getScreenObject().getOutputScaleX() : 1.0, hiDPIScaling ? getScreenObject().getOutputScaleY() : 1.0);
		}
	}

	protected Insets getStickOutAllowedTotal(Dimension existingWindowSize) {
		// Sums three sources per edge. For example, a constraint top of 40, a web app top of 5 and
		// an operating-system top of 8 allow 53 above the reference area.
		Insets positionConstraint = getPositionConstraints(existingWindowSize);
		return new Insets(positionConstraint.top + stickOutAllowedByWebApp.top + stickOutAllowedByOperatingSystem.top,
						positionConstraint.left + stickOutAllowedByWebApp.left + stickOutAllowedByOperatingSystem.left,
						positionConstraint.bottom + stickOutAllowedByWebApp.bottom + stickOutAllowedByOperatingSystem.bottom,
						positionConstraint.right + stickOutAllowedByWebApp.right + stickOutAllowedByOperatingSystem.right);
	}

	/**
	 * @param realWindow
	 * @param panelSize Null to use the configured size.
	 * @return
	 */
	public Rectangle calcFXPanelPositionInIndependentWindow(SwingWindow realWindow, Dimension panelSize) {
		// getWidth multiplies absolute sizes by the OS scale, and this divides it back out. A
		// stored width of 400 on a 1.5 screen therefore still gives a 400-wide panel, and relative
		// sizes get factor 1 both ways.
		if (panelSize == null) {
			panelSize = new Dimension((int) (getWidth(false) / getOSScaleFactor(ScalableProperty.width)), (int) (getHeight(false) / getOSScaleFactor(ScalableProperty.height)));
		}
		Dimension windowSize = realWindow.getContentPane().getSize();

		AnchorPosition dynamicAnchorPosition = getDynamicAnchorPosition();
		// Positions resolve against the host window's content pane, not the screen, and are
		// clamped to between 8 and the pane side. For example, 0.5 on a 300-wide pane gives x 150.
		int finalX = (int) resolvePercentageOrFixedValue(positionX, windowSize.width, positionXStorageFormat);
		int finalY = (int) resolvePercentageOrFixedValue(positionY, windowSize.height, positionYStorageFormat);

		boolean addLeftRightYAnchor = true;
		boolean addTopBottomAnchor = true;
		if (isTaskbarAddin(SeenFrom.APPLICATION)) {
			Object value;
			// The window's "taskbar_horizontal" property picks the axis, and anything that is not
			// a Boolean counts as horizontal. A horizontal taskbar pins x to 0 and skips the
			// horizontal anchor shift; a vertical one does the same for y.
			boolean taskbarHorizontal = (value = realWindow.get("taskbar_horizontal")) instanceof Boolean ? (Boolean) value : true;
			if (taskbarHorizontal) {
				addLeftRightYAnchor = false;
				finalX = 0;
			} else {
				addTopBottomAnchor = false;
				finalY = 0;
			}
		}
		// Moves from the anchor point to the panel's top-left: a right anchor subtracts the full
		// width and a center anchor half of it. For example, x 150 with a centered 100-wide panel
		// gives 100.
		if (addLeftRightYAnchor) {
			if (dynamicAnchorPosition.isRightAnchor()) {
				finalX -= panelSize.width;
			} else if (dynamicAnchorPosition.isCenterAnchor()) {
				finalX -= panelSize.width / 2;
			}
		}
		if (addTopBottomAnchor) {
			if (dynamicAnchorPosition.isBottomAnchor()) {
				finalY -= panelSize.height;
			} else if (dynamicAnchorPosition.isMiddleAnchor()) {
				finalY -= panelSize.height / 2;
			}
		}

		// Clamps the right and bottom edges first and the left and top edges second, so a panel
		// larger than the pane plus its allowances ends up at the left and top limits. With a
		// 300-wide pane, no allowances and a 100-wide panel at x 250, x becomes 200.
		Insets constraints = getStickOutAllowedTotal(windowSize);
		if (finalX + panelSize.width > windowSize.width + constraints.right) {
			finalX = windowSize.width + constraints.right - panelSize.width;
		}
		if (finalY + panelSize.height > windowSize.height + constraints.bottom) {
			finalY = windowSize.height + constraints.bottom - panelSize.height;
		}

		if (finalX < 0 - constraints.left) {
			finalX = 0 - constraints.left;
		}
		if (finalY < 0 - constraints.top) {
			finalY = 0 - constraints.top;
		}

		return new Rectangle(finalX, finalY, panelSize.width, panelSize.height);
	}

	public Rectangle calcWindowPosition(Point lastRealPosition, Dimension realSize, boolean ignoreFullscreen, Insets windowBorderSize, boolean usePositionConstraints) {
		logger.debug("calcWindowPosition called with location: {}  realSize: {}  ignoreFullscreen: {}  windowBorderSize: {} offscreenConfigurationAllowed: {}", lastRealPosition, realSize, ignoreFullscreen, windowBorderSize, usePositionConstraints);
		Rectangle rectangleForCalculations = getRectangleForCalculations(null);
		logger.debug("calcWindowPosition calculating with rectangle: {}", rectangleForCalculations);

		// Fullscreen ignores anchor and size and returns a copy of the reference rectangle, unless
		// the caller asked to ignore fullscreen.
		if (!ignoreFullscreen && isFullscreen()) {
			return new Rectangle(rectangleForCalculations.x, rectangleForCalculations.y, rectangleForCalculations.width, rectangleForCalculations.height);
		}

		Insets ignoredBorderSize;
		// Only borderless windows subtract the window insets from the result; decorated windows
		// subtract nothing.
		if (BorderType.NONE.equals(getBorderType(SeenFrom.APPLICATION))) {
			ignoredBorderSize = insets;
		} else {
			ignoredBorderSize = new Insets(0, 0, 0, 0);
		}

		// The outer size includes the real window's border. Without a real size, the configured
		// size with temporary changes is truncated to int before the border is added.
		double scaledWidth = (realSize != null ? realSize.width : (int) getWidth(true)) + windowBorderSize.left + windowBorderSize.right;
		double scaledHeight = (realSize != null ? realSize.height : (int) getHeight(true)) + windowBorderSize.top + windowBorderSize.bottom;

		double x;
		double y;

		AnchorPosition dynamicAnchorPosition = getDynamicAnchorPosition();

		// Anchor coordinates relative to the reference rectangle, temporary values included. Each
		// axis adds the origin of its own reference rectangle below.
		double wx = getPositionX(dynamicAnchorPosition, PositionBase.SCREEN, true);
		double wy = getPositionY(dynamicAnchorPosition, PositionBase.SCREEN, true);

		// Converts the anchor point to the top-left corner, letting allowed stick-out push the
		// window outward. With reference (0, 0, 1920, 1040), MIDDLECENTER, relative 0.5/0.5, size
		// 400x300 and all insets zero, wx 960 gives x 760 and wy 520 gives y 370.
		if (dynamicAnchorPosition.isRightAnchor()) {
			x = wx - scaledWidth + stickOutAllowedByWebApp.right + stickOutAllowedByOperatingSystem.right;
		} else if (dynamicAnchorPosition.isCenterAnchor()) {
			x = wx - scaledWidth / 2 + (stickOutAllowedByWebApp.right - stickOutAllowedByWebApp.left) + (stickOutAllowedByOperatingSystem.right - stickOutAllowedByOperatingSystem.left);
		} else {
			x = wx - stickOutAllowedByWebApp.left - stickOutAllowedByOperatingSystem.left;
		}
		x = x - ignoredBorderSize.left + getRectangleForCalculations(positionXStorageFormat).x;

		if (dynamicAnchorPosition.isBottomAnchor()) {
			y = wy - scaledHeight + stickOutAllowedByWebApp.bottom + stickOutAllowedByOperatingSystem.bottom;
		} else if (dynamicAnchorPosition.isMiddleAnchor()) {
			y = wy - scaledHeight / 2 + (stickOutAllowedByWebApp.bottom - stickOutAllowedByWebApp.top) + (stickOutAllowedByOperatingSystem.bottom - stickOutAllowedByOperatingSystem.top);
		} else {
			y = wy - stickOutAllowedByWebApp.top - stickOutAllowedByOperatingSystem.top;
		}
		y = y - ignoredBorderSize.top + getRectangleForCalculations(positionYStorageFormat).y;

		Rectangle finalRect = new Rectangle((int) x, (int) y, (int) scaledWidth, (int) scaledHeight);

		// Bounds are enforced on the outer size including borders. Width and height are then reset
		// to the content size, so the result pairs the outer top-left corner with the inner size.
		ensureWindowInBounds(finalRect, rectangleForCalculations, false, usePositionConstraints);
		finalRect.width = (int) (realSize != null ? realSize.width : getWidth(true));
		finalRect.height = (int) (realSize != null ? realSize.height : getHeight(true));
		logger.debug("calcWindowPosition returning: {}", finalRect);
		return finalRect;
	}

	/**
	 * Manipulates original.
	 * @param original
	 * @param rectangleForCalculations
	 * @param resizeInsteadOfMoving Otherwise the window is moved into the screen area.
	 * @param usePositionConstraints
	 */
	public void ensureWindowInBounds(Rectangle original, Rectangle rectangleForCalculations, boolean resizeInsteadOfMoving, boolean usePositionConstraints) {
		// Size before any change. If the right-edge step shrinks the width by d, the left limit
		// below moves right by d, because it combines this value with the reduced width.
		int width = original.width;
		int height = original.height;
		Insets positionConstraint = getPositionConstraints(original.getSize());
		// Largest allowed x: the reference right edge minus the width, plus the allowances, with
		// the window's own inset counted as at most a third of its width. With reference (0, 0,
		// 1920, 1040), width 400 and no insets or constraints this is 1520. x 1700 then becomes
		// 1520; with resizeInsteadOfMoving, the width instead shrinks by 180 to 220.
		int right = rectangleForCalculations.x + rectangleForCalculations.width - width + Math.min(insets.right, original.width / 3) + (usePositionConstraints ? positionConstraint.right : 0) + stickOutAllowedByWebApp.right + stickOutAllowedByOperatingSystem.right;
		if (original.x > right) {
			if (resizeInsteadOfMoving) {
				original.width -= (original.x - right);
			} else {
				original.x = right;
			}
		}

		// Smallest allowed x: the reference left edge minus the allowances. Unlike the right edge,
		// x is set here even when resizing, after the width has been reduced by the overshoot.
		int left = rectangleForCalculations.x - original.width + width - Math.min(insets.left, original.width / 3) - (usePositionConstraints ? positionConstraint.left : 0) - stickOutAllowedByWebApp.left - stickOutAllowedByOperatingSystem.left;
		if (original.x < left) {
			if (resizeInsteadOfMoving) {
				original.width -= (left - original.x);
			}
			original.x = left;
		}

		// The vertical limits repeat the horizontal steps with top and bottom insets and
		// allowances, capping the inset share at a third of the height.
		int bottom = rectangleForCalculations.y + rectangleForCalculations.height - height + Math.min(insets.bottom, original.height / 3) + (usePositionConstraints ? positionConstraint.bottom : 0) + stickOutAllowedByWebApp.bottom + stickOutAllowedByOperatingSystem.bottom;
		if (original.y > bottom) {
			if (resizeInsteadOfMoving) {
				original.height -= (original.y - bottom);
			} else {
				original.y = bottom;
			}
		}

		int top = rectangleForCalculations.y - original.height + height - Math.min(insets.top, original.height / 3) - (usePositionConstraints ? positionConstraint.top : 0) - stickOutAllowedByWebApp.top - stickOutAllowedByOperatingSystem.top;
		if (original.y < top) {
			if (resizeInsteadOfMoving) {
				original.height -= (top - original.y);
			}
			original.y = top;
		}
	}

	public void invalidateScreenData() {
		// Drops only the cached name; the next updateScreen looks the screen up again through
		// screenInterface.
		screenCalculatedFor = null;
	}

	protected void updateScreen() {
		// Takes the temporary screen when one is set, so a temporary move to another screen
		// affects every geometry calculation until it is cleared.
		String screenName = getScreen(true);
		if (screenObject != null && screenName.equals(screenCalculatedFor)) {
			return;
		}

		screenCalculatedFor = screenName;
		screenObject = screenInterface.getScreen(screenName);
	}

	public boolean isMovable(SeenFrom seenFrom) {
		// Taskbar add-ins are not movable from the given viewpoint, whatever movable holds.
		if (isTaskbarAddin(seenFrom)) {
			return false;
		} else {
			return movable;
		}
	}

	/**
	 * The Boolean is unboxed on assignment, so passing null throws NullPointerException; the other
	 * Boolean setters behave the same way.
	 */
	public void setMovable(Boolean movable) {
		this.movable = movable;
	}

	public boolean isResizable() {
		return resizable;
	}

	public boolean isResizableDisabledBecauseOfHigherMathFunctionMissing() {
		// True for content-sized SIMPLE windows at an angle that is not a multiple of 90. Java's %
		// keeps the sign, so the sentinel -1 counts as well, while 0, 90 and -90 do not.
		if (isWindowSizeFromContent() && isSimpleDataSourceMode() && angle % 90 != 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isResizableConsideringAllCircumstances() {
		// App bar, fullscreen, taskbar add-in and the angle case above all override the stored
		// resizable flag.
		if (!resizable || isAppBarOrFullscreenOrTaskbarAddin()) {
			return false;
		} else {
			if (isResizableDisabledBecauseOfHigherMathFunctionMissing()) {
				return false;
			} else {
				return true;
			}
		}
	}

	public void setResizable(Boolean resizable) {
		this.resizable = resizable;
	}

	public boolean isRestorePosition() {
		return restorePosition;
	}

	public void setRestorePosition(Boolean restorePosition) {
		this.restorePosition = restorePosition;
	}

	public Boolean isRestoreSize() {
		return restoreSize;
	}

	public void setRestoreSize(Boolean restoreSize) {
		this.restoreSize = restoreSize;
	}

	public Boolean isRestoreScaling() {
		return restoreScaling;
	}

	public void setRestoreScaling(Boolean restoreScaling) {
		this.restoreScaling = restoreScaling;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public IDList<ViewConfiguration> getViews() {
		return views;
	}

	public double getScaleX(boolean withTemporaryChanges) {
		// Uses the temporary "scaleX" only on request and turns a stored fraction back into a
		// factor through the reference width. It clamps to 0.02..10 and only then applies the OS
		// scale, so on a 2.0 screen the result can reach 20.
		double myDoubleX = withTemporaryChanges ? getTemporaryOr("scaleX", scaleX) : scaleX;
		if (!WindowConfiguration.ScalingStorageFormat.ABSOLUTE.equals(scalingStorageFormat)) {
			myDoubleX = myDoubleX * getRectangleForCalculations(scalingStorageFormat).width;
		}
		// limit it to certain positive values
		if (myDoubleX > 10) {
			myDoubleX = 10;
		}
		if (myDoubleX < 0.02) {
			myDoubleX = 0.02;
		}
		return myDoubleX * getOSScaleFactor(ScalableProperty.scaleX);
	}

	public void setScaleX(double percentOrPixels) {
		setScaleX(percentOrPixels, false, null);
	}

	public void setScaleX(double percentOrPixels, boolean temporary, Object temporaryOwner) {
		// Divides by the reference width for relative formats and by the OS scale; for example,
		// 1.5 on a 1.5 screen in ABSOLUTE stores 1.0. No clamp happens on write, so the getter's
		// limits apply only on reading.
		double finalValue = WindowConfiguration.ScalingStorageFormat.ABSOLUTE.equals(scalingStorageFormat) ? percentOrPixels : percentOrPixels / getRectangleForCalculations(scalingStorageFormat).getWidth();
		finalValue = finalValue / getOSScaleFactor(ScalableProperty.scaleX);
		// A temporary write with an owner pushes an owned entry, and one without an owner updates
		// the current temporary value. A permanent write first clears the temporary value, so the
		// getter sees the new field.
		if (temporary) {
			if (temporaryOwner != null) {
				pushTemporaryScaleX(temporaryOwner, finalValue);
			} else {
				setTemporaryScaleX(finalValue);
			}
		} else {
			setTemporaryScaleX(null);
			scaleX = finalValue;
		}
	}

	public double getScaleY(boolean withTemporaryChanges) {
		// Same steps as getScaleX on the vertical axis, converting relative values through the
		// reference height.
		double myDoubleY = withTemporaryChanges ? getTemporaryOr("scaleY", scaleY) : scaleY;
		if (!WindowConfiguration.ScalingStorageFormat.ABSOLUTE.equals(scalingStorageFormat)) {
			myDoubleY = myDoubleY * getRectangleForCalculations(scalingStorageFormat).height;
		}
		// limit it to certain positive values
		if (myDoubleY > 10) {
			myDoubleY = 10;
		}
		if (myDoubleY < 0.02) {
			myDoubleY = 0.02;
		}
		return myDoubleY * getOSScaleFactor(ScalableProperty.scaleY);
	}

	public void setScaleY(double percentOrPixels) {
		setScaleY(percentOrPixels, false, null);
	}

	public void setScaleY(double percentOrPixels, boolean temporary, Object temporaryOwner) {
		// Vertical counterpart of setScaleX, dividing relative values by the reference height.
		double finalValue = WindowConfiguration.ScalingStorageFormat.ABSOLUTE.equals(scalingStorageFormat) ? percentOrPixels : percentOrPixels / getRectangleForCalculations(scalingStorageFormat).height;
		finalValue = finalValue / getOSScaleFactor(ScalableProperty.scaleY);
		if (temporary) {
			if (temporaryOwner != null) {
				pushTemporaryScaleY(temporaryOwner, finalValue);
			} else {
				setTemporaryScaleY(finalValue);
			}
		} else {
			setTemporaryScaleY(null);
			scaleY = finalValue;
		}
	}

	public void setViews(IDList<ViewConfiguration> views) {
		this.views = views;
	}

	public double getWidth(boolean withTemporaryChanges) {
		// The OS factor is 1 for relative formats, so only absolute widths are scaled. On a
		// 1920-wide reference, RELATIVETOPARENTSIZE 0.5 gives 960, and ABSOLUTEPARENTBOTTOMRIGHT
		// 200 at scale 1 gives 1720. Results below 8 become 8.
		double myDoubleWidth = withTemporaryChanges ? getTemporaryOr("width", width) : width;
		double finalWidth = myDoubleWidth * getOSScaleFactor(ScalableProperty.width);
		switch (widthStorageFormat) {
		case RELATIVETOSCREENSIZE:
		case RELATIVETOPARENTSIZE:
			finalWidth *= getRectangleForCalculations(widthStorageFormat).width;
			break;
		case ABSOLUTEPARENTBOTTOMRIGHT:
			finalWidth = getRectangleForCalculations(widthStorageFormat).width - finalWidth;
			break;
		case ABSOLUTETOPLEFT:
		default:
			break;
		}

		if (finalWidth < 8) {
			finalWidth = 8;
		}
		return finalWidth;
	}

	public void setWidth(double percentOrPixel) {
		setWidth(percentOrPixel, false, null);
	}

	public void setWidth(double percentOrPixel, boolean temporary, Object temporaryOwner) {
		// Divides by the OS factor, then turns pixels into a fraction or into the distance to the
		// far edge. Writing 960 with RELATIVETOPARENTSIZE on a 1920-wide reference stores 0.5. No
		// minimum is enforced on write.
		double finalWidth = percentOrPixel / getOSScaleFactor(ScalableProperty.width);
		switch (widthStorageFormat) {
		case RELATIVETOSCREENSIZE:
		case RELATIVETOPARENTSIZE:
			finalWidth /= getRectangleForCalculations(widthStorageFormat).getWidth();
			break;
		case ABSOLUTEPARENTBOTTOMRIGHT:
			finalWidth = getRectangleForCalculations(widthStorageFormat).width - finalWidth;
			break;
		case ABSOLUTETOPLEFT:
		default:
			break;
		}
		if (temporary) {
			if (temporaryOwner != null) {
				pushTemporaryWidth(temporaryOwner, finalWidth);
			} else {
				setTemporaryWidth(finalWidth);
			}
		} else {
			setTemporaryWidth(null);
			width = finalWidth;
		}
	}

	public double getHeight(boolean withTemporaryChanges) {
		// Vertical counterpart of getWidth, using heightStorageFormat and the reference height,
		// with the same minimum of 8.
		double myDoubleHeight = withTemporaryChanges ? getTemporaryOr("height", height) : height;
		double finalHeight = myDoubleHeight * getOSScaleFactor(ScalableProperty.height);
		switch (heightStorageFormat) {
		case RELATIVETOSCREENSIZE:
		case RELATIVETOPARENTSIZE:
			finalHeight *= getRectangleForCalculations(heightStorageFormat).height;
			break;
		case ABSOLUTEPARENTBOTTOMRIGHT:
			finalHeight = getRectangleForCalculations(heightStorageFormat).height - finalHeight;
			break;
		case ABSOLUTETOPLEFT:
		default:
			break;
		}

		if (finalHeight < 8) {
			finalHeight = 8;
		}
		return finalHeight;
	}

	public void setHeight(double percentOrPixel) {
		setHeight(percentOrPixel, false, null);
	}

	public void setHeight(double percentOrPixel, boolean temporary, Object temporaryOwner) {
		// Vertical counterpart of setWidth, converting through heightStorageFormat and the
		// reference height.
		double finalHeight = percentOrPixel / getOSScaleFactor(ScalableProperty.height);
		switch (heightStorageFormat) {
		case RELATIVETOSCREENSIZE:
		case RELATIVETOPARENTSIZE:
			finalHeight /= getRectangleForCalculations(heightStorageFormat).getHeight();
			break;
		case ABSOLUTEPARENTBOTTOMRIGHT:
			finalHeight = getRectangleForCalculations(heightStorageFormat).height - finalHeight;
			break;
		case ABSOLUTETOPLEFT:
		default:
			break;
		}
		if (temporary) {
			if (temporaryOwner != null) {
				pushTemporaryHeight(temporaryOwner, finalHeight);
			} else {
				setTemporaryHeight(finalHeight);
			}
		} else {
			setTemporaryHeight(null);
			height = finalHeight;
		}
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	private Float opacity;

	public float getOpacity() {
		// A missing opacity becomes 1 on first read and is kept in the field from then on;
		// getOpacityMouseOver below does the same.
		if (opacity == null) {
			opacity = 1f;
		}
		return opacity;
	}

	public void setOpacity(Float opacity) {
		this.opacity = opacity;
	}

	private Float opacityMouseOver;

	public Float getOpacityMouseOver() {
		if (opacityMouseOver == null) {
			opacityMouseOver = 1f;
		}
		return opacityMouseOver;
	}

	public void setOpacityMouseOver(Float opacityMouseOver) {
		this.opacityMouseOver = opacityMouseOver;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(Boolean clickable) {
		this.clickable = clickable;
	}

	private ZOrder zOrder;
	
	public ZOrder getZOrder() {
		return zOrder;
	}
	
	public void setZOrder(ZOrder zOrder) {
		this.zOrder = zOrder;
	}

	public BorderType getBorderType(SeenFrom seenFrom) {
		// The running window of an app bar or taskbar add-in is always borderless, while the
		// settings view still shows the stored type. A null stored type becomes NORMAL on first
		// read.
		if (SeenFrom.APPLICATION.equals(seenFrom)) {
			if (isAppBar() || isTaskbarAddin(seenFrom)) {
				return BorderType.NONE;
			}
		}
		if (borderType == null) {
			borderType = BorderType.NORMAL;
		}
		return borderType;
	}

	public void setBorderType(BorderType borderType) {
		this.borderType = borderType;
	}

	public boolean isWindowSizeFromContent() {
		return windowSizeFromContent;
	}

	public void setWindowSizeFromContent(boolean windowSizeFromContent) {
		this.windowSizeFromContent = windowSizeFromContent;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = new ConfigColor(backgroundColor);
	}

	public boolean isTaskbarVisible() {
		return taskbarVisible;
	}

	public void setTaskbarVisible(Boolean taskbarVisible) {
		this.taskbarVisible = taskbarVisible;
	}

	public String getScreen(boolean withTemporaryChanges) {
		ValueStack<Object> valueStack;
		String myScreen;
		// A temporary "screen" entry wins only when withTemporaryChanges is set and that entry
		// holds a non-null value.
		if (withTemporaryChanges && (valueStack = getValueStackFor("screen", false)) != null && (myScreen = (String) valueStack.getValue()) != null) {
			return myScreen;
		} else {
			return screen;
		}
	}

	/**
	 * Does nothing when no stack exists for the key; otherwise the owner's entry is removed while
	 * the stack is locked.
	 */
	protected void removeTemporaryValue(String key, Object temporaryOwner) {
		ValueStack<Object> valueStack;
		if ((valueStack = getValueStackFor(key, false)) != null) {
			synchronized (valueStack) {
				valueStack.remove(temporaryOwner);
			}
		}
	}

	protected void updateTemporaryValue(String key, Object temporaryValue) {
		// A null value means clear, so a missing stack leaves nothing to do and none is created
		// for it; other values create the stack if needed. When updateCurrentValue returns false,
		// the value is written as the base value at index 0 instead.
		boolean remove = temporaryValue == null;
		ValueStack<Object> valueStack;
		if (remove) {
			if ((valueStack = getValueStackFor(key, false)) == null) {
				return;
			}
		} else {
			valueStack = getValueStackFor(key, true);
		}
		synchronized (valueStack) {
			if (!valueStack.updateCurrentValue(temporaryValue)) {
				valueStack.setBaseValue(0, temporaryValue);
			}
		}
	}

	public void setScreen(String screen) {
		setTemporaryScreen(null);
		this.screen = screen;
	}

	public void setTemporaryScreen(String screen) {
		updateTemporaryValue("screen", screen);
	}

	public void pushTemporaryScreen(Object temporaryOwner, String screen) {
		// Tags the value with temporaryOwner on the "screen" stack; removeTemporaryScreen later
		// passes the same owner to ValueStack.remove.
		ValueStack<Object> valueStack = getValueStackFor("screen", true);
		valueStack.push(temporaryOwner, 0, screen);
	}

	public void removeTemporaryScreen(Object temporaryOwner) {
		removeTemporaryValue("screen", temporaryOwner);
	}

	/**
	 * Every property below follows one pattern: set updates the current temporary value, push adds
	 * an owner-tagged entry, and remove withdraws an owner's entry. Each goes through the string
	 * key the matching getter reads.
	 */
	public void setTemporaryAnchorPosition(AnchorPosition anchorPosition) {
		updateTemporaryValue("anchorPosition", anchorPosition);
	}

	public void pushTemporaryAnchorPosition(Object temporaryOwner, AnchorPosition anchorPosition) {
		ValueStack<Object> valueStack = getValueStackFor("anchorPosition", true);
		valueStack.push(temporaryOwner, 0, anchorPosition);
	}

	public void removeTemporaryAnchorPosition(Object temporaryOwner) {
		removeTemporaryValue("anchorPosition", temporaryOwner);
	}

	public void setTemporaryDynamicAnchorPosition(AnchorPosition dynamicAnchorPosition) {
		updateTemporaryValue("dynamicAnchorPosition", dynamicAnchorPosition);
	}

	public void pushTemporaryDynamicAnchorPosition(Object temporaryOwner, AnchorPosition dynamicAnchorPosition) {
		ValueStack<Object> valueStack = getValueStackFor("dynamicAnchorPosition", true);
		valueStack.push(temporaryOwner, 0, dynamicAnchorPosition);
	}

	public void removeTemporaryDynamicAnchorPosition(Object temporaryOwner) {
		removeTemporaryValue("dynamicAnchorPosition", temporaryOwner);
	}

	public void setTemporaryPositionX(Double temporaryPositionX) {
		updateTemporaryValue("positionX", temporaryPositionX);
	}

	public void pushTemporaryPositionX(Object temporaryOwner, Double temporaryPositionX) {
		ValueStack<Object> valueStack = getValueStackFor("positionX", true);
		valueStack.push(temporaryOwner, 0, temporaryPositionX);
	}
	public void removeTemporaryPositionX(Object temporaryOwner) {
		removeTemporaryValue("positionX", temporaryOwner);
	}

	public void setTemporaryPositionY(Double temporaryPositionY) {
		updateTemporaryValue("positionY", temporaryPositionY);
	}

	public void pushTemporaryPositionY(Object temporaryOwner, Double temporaryPositionY) {
		ValueStack<Object> valueStack = getValueStackFor("positionY", true);
		valueStack.push(temporaryOwner, 0, temporaryPositionY);
	}
	public void removeTemporaryPositionY(Object temporaryOwner) {
		removeTemporaryValue("positionY", temporaryOwner);
	}

	public void setTemporaryScaleX(Double temporaryScaleX) {
		updateTemporaryValue("scaleX", temporaryScaleX);
	}

	public void pushTemporaryScaleX(Object temporaryOwner, Double temporaryScaleX) {
		ValueStack<Object> valueStack = getValueStackFor("scaleX", true);
		valueStack.push(temporaryOwner, 0, temporaryScaleX);
	}
	public void removeTemporaryScaleX(Object temporaryOwner) {
		removeTemporaryValue("scaleX", temporaryOwner);
	}

	public void setTemporaryScaleY(Double temporaryScaleY) {
		updateTemporaryValue("scaleY", temporaryScaleY);
	}

	public void pushTemporaryScaleY(Object temporaryOwner, Double temporaryScaleY) {
		ValueStack<Object> valueStack = getValueStackFor("scaleY", true);
		valueStack.push(temporaryOwner, 0, temporaryScaleY);
	}
	public void removeTemporaryScaleY(Object temporaryOwner) {
		removeTemporaryValue("scaleY", temporaryOwner);
	}

	public void setTemporaryWidth(Double temporaryWidth) {
		updateTemporaryValue("width", temporaryWidth);
	}

	public void pushTemporaryWidth(Object temporaryOwner, Double temporaryWidth) {
		ValueStack<Object> valueStack = getValueStackFor("width", true);
		valueStack.push(temporaryOwner, 0, temporaryWidth);
	}
	public void removeTemporaryWidth(Object temporaryOwner) {
		removeTemporaryValue("width", temporaryOwner);
	}

	public void setTemporaryHeight(Double temporaryHeight) {
		updateTemporaryValue("height", temporaryHeight);
	}

	public void pushTemporaryHeight(Object temporaryOwner, Double temporaryHeight) {
		ValueStack<Object> valueStack = getValueStackFor("height", true);
		valueStack.push(temporaryOwner, 0, temporaryHeight);
	}
	public void removeTemporaryHeight(Object temporaryOwner) {
		removeTemporaryValue("height", temporaryOwner);
	}

	public void updateDynamicAnchorPosition(SeenFrom seenFrom, Rectangle windowRect, boolean onlyTemporary) {
		// Uses the base anchor including any temporary override. Only TOWARDSCENTER chooses the
		// corner facing the reference center; every other anchor gets the corner of the quadrant
		// holding the window.
		AnchorPosition anchorPosition = getAnchorPosition();

		boolean taskbarAddin = isTaskbarAddin(seenFrom);
		// Taskbar add-ins always measure against the full screen. Otherwise x and y may each come
		// from a different reference rectangle, per their storage format, and are combined below.
		Rectangle availableRect1 = taskbarAddin ? getScreenRectangle() : getRectangleForCalculations(positionXStorageFormat);
		Rectangle availableRect2 = taskbarAddin ? getScreenRectangle() : getRectangleForCalculations(positionYStorageFormat);

		Rectangle availableRect = new Rectangle(availableRect1.x, availableRect2.y, availableRect1.width, availableRect2.height);
		Point availableRectCenter = new Point(availableRect.x + availableRect.width / 2, availableRect.y + availableRect.height / 2);

		// Works on a copy shrunk by both stick-out allowances, so the extra margin does not shift
		// the center; the caller's rectangle is left unchanged.
		Rectangle clonedWindowRect = new Rectangle(windowRect);
		clonedWindowRect.y += stickOutAllowedByWebApp.top;
		clonedWindowRect.y += stickOutAllowedByOperatingSystem.top;
		clonedWindowRect.height -= stickOutAllowedByWebApp.top + stickOutAllowedByWebApp.bottom;
		clonedWindowRect.height -= stickOutAllowedByOperatingSystem.top + stickOutAllowedByOperatingSystem.bottom;
		clonedWindowRect.x += stickOutAllowedByWebApp.left;
		clonedWindowRect.x += stickOutAllowedByOperatingSystem.left;
		clonedWindowRect.width -= stickOutAllowedByWebApp.left + stickOutAllowedByWebApp.right;
		clonedWindowRect.width -= stickOutAllowedByOperatingSystem.left + stickOutAllowedByOperatingSystem.right;

		Point clonedWindowRectCenter = new Point(clonedWindowRect.x + clonedWindowRect.width / 2, clonedWindowRect.y + clonedWindowRect.height / 2);

		// An app bar's center is pinned to its docking edge, so a BOTTOM bar, for example, always
		// counts as lying below the center.
		if (isAppBar()) {
			switch (getAppBarSide()) {
			case BOTTOM:
				clonedWindowRectCenter.y = availableRect.y + availableRect.height;
				break;
			case TOP:
				clonedWindowRectCenter.y = availableRect.y;
				break;
			case LEFT:
				clonedWindowRectCenter.x = availableRect.x;
				break;
			case RIGHT:
				clonedWindowRectCenter.x = availableRect.x + availableRect.width;
				break;
			default:
				break;
			}
		}

		AnchorPosition newDynamicAnchorPosition;
		// Left of or on the vertical center line and below center gives TOPRIGHT, left and not
		// below gives BOTTOMRIGHT. Right and not below gives BOTTOMLEFT, and right and below gives
		// TOPLEFT.
		if (AnchorPosition.TOWARDSCENTER.equals(anchorPosition)) {
			if (clonedWindowRectCenter.x <= availableRectCenter.x) {
				if (clonedWindowRectCenter.y > availableRectCenter.y) {
					newDynamicAnchorPosition = AnchorPosition.TOPRIGHT;
				} else {
					newDynamicAnchorPosition = AnchorPosition.BOTTOMRIGHT;
				}
			} else {
				if (clonedWindowRectCenter.y <= availableRectCenter.y) {
					newDynamicAnchorPosition = AnchorPosition.BOTTOMLEFT;
				} else {
					newDynamicAnchorPosition = AnchorPosition.TOPLEFT;
				}
			}
		} else {
			// A window exactly on a center line counts as lying left or above in this branch.
			if (clonedWindowRectCenter.x > availableRectCenter.x) {
				if (clonedWindowRectCenter.y > availableRectCenter.y) {
					newDynamicAnchorPosition = AnchorPosition.BOTTOMRIGHT;
				} else {
					newDynamicAnchorPosition = AnchorPosition.TOPRIGHT;
				}
			} else {
				if (clonedWindowRectCenter.y > availableRectCenter.y) {
					newDynamicAnchorPosition = AnchorPosition.BOTTOMLEFT;
				} else {
					newDynamicAnchorPosition = AnchorPosition.TOPLEFT;
				}
			}
		}

		// onlyTemporary writes the temporary value; otherwise setDynamicAnchorPosition clears it
		// and stores the field.
		if (onlyTemporary) {
			setTemporaryDynamicAnchorPosition(newDynamicAnchorPosition);
		} else {
			setDynamicAnchorPosition(newDynamicAnchorPosition);
		}
	}

	/**
	 * Creates the map on first use even when autoCreate is false, but creates a stack only when
	 * autoCreate is true, so callers passing false must handle null.
	 */
	protected ValueStack<Object> getValueStackFor(String key, boolean autoCreate) {
		if (temporaryValues == null) {
			temporaryValues = new HashMap<String, ValueStack<Object>>();
		}
		ValueStack<Object> valueStack = temporaryValues.get(key);
		if (autoCreate && valueStack == null) {
			valueStack = new ValueStack<Object>();
			temporaryValues.put(key, valueStack);
		}
		return valueStack;
	}

	/**
	 * For TOWARDSCENTER windows also change <code>dynamicAnchorPosition</code>.
	 * @param seenFrom
	 * @param realWindow
	 * @param onlyTemporary
	 */
	public void setPositionFromWindow(WindowConfiguration.SeenFrom seenFrom, SwingWindow realWindow, boolean onlyTemporary) {
		// The dynamic anchor is updated from the window bounds first, so the position is stored
		// relative to the anchor chosen for this location.
		Rectangle boundsIgnoreOffscreen = realWindow.getBoundsIgnoreOffscreen();
		updateDynamicAnchorPosition(seenFrom, boundsIgnoreOffscreen, onlyTemporary);
		AnchorPosition dynamicAnchorPosition = getDynamicAnchorPosition();
		// Window insets move the measured corner onto the content; for example, bounds x 100 with
		// a left inset of 8 gives 108.
		double positionXFromScreen = boundsIgnoreOffscreen.x + insets.left;
		double positionYFromScreen = boundsIgnoreOffscreen.y + insets.top;
		double y;
		double x;

		// Stick-out allowances are added for a near-edge anchor, subtracted for a far-edge one,
		// and netted for a middle anchor, undoing the outward push applied in calcWindowPosition.
		if (dynamicAnchorPosition.isTopAnchor()) {
			y = positionYFromScreen + stickOutAllowedByWebApp.top + stickOutAllowedByOperatingSystem.top;
		} else if (dynamicAnchorPosition.isBottomAnchor()) {
			y = positionYFromScreen - stickOutAllowedByWebApp.bottom - stickOutAllowedByOperatingSystem.bottom;
		} else {
			y = positionYFromScreen + (stickOutAllowedByWebApp.top - stickOutAllowedByWebApp.bottom) + (stickOutAllowedByOperatingSystem.top - stickOutAllowedByOperatingSystem.bottom);
		}
		if (dynamicAnchorPosition.isLeftAnchor()) {
			x = positionXFromScreen + stickOutAllowedByWebApp.left + stickOutAllowedByOperatingSystem.left;
		} else if (dynamicAnchorPosition.isRightAnchor()) {
			x = positionXFromScreen - stickOutAllowedByWebApp.right - stickOutAllowedByOperatingSystem.right;
		} else {
			x = positionXFromScreen + (stickOutAllowedByWebApp.left - stickOutAllowedByWebApp.right) + (stickOutAllowedByOperatingSystem.left - stickOutAllowedByOperatingSystem.right);
		}

		// Shifts from the top-left corner to the anchor point: the full height for bottom anchors
		// and half of it for middle ones, and likewise for the width.
		if (dynamicAnchorPosition.isBottomAnchor()) {
			y += boundsIgnoreOffscreen.height;
		} else if (dynamicAnchorPosition.isMiddleAnchor()) {
			y += boundsIgnoreOffscreen.height / 2;
		}
		if (dynamicAnchorPosition.isRightAnchor()) {
			x += boundsIgnoreOffscreen.width;
		} else if (dynamicAnchorPosition.isCenterAnchor()) {
			x += boundsIgnoreOffscreen.width / 2;
		}

		logger.debug("setPositionFromWindow position: {} -> anchorpoint: x={}, y={}", boundsIgnoreOffscreen, x, y);
		// ALLSCREENS, because these are desktop coordinates; setPositionX subtracts the reference
		// rectangle's origin before storing.
		setPositionX(dynamicAnchorPosition, PositionBase.ALLSCREENS, x, onlyTemporary);
		setPositionY(dynamicAnchorPosition, PositionBase.ALLSCREENS, y, onlyTemporary);
	}

	public void setScreenFromWindow(SwingWindow realWindow, boolean onlyTemporary) {
		Rectangle boundsIgnoreOffscreen = realWindow.getBoundsIgnoreOffscreen();
		// The screen is the first device, in GraphicsEnvironment order, whose bounds contain the
		// window center with insets applied. When no device contains that point, the screen
		// setting stays as it was.
		Point findScreen = new Point(boundsIgnoreOffscreen.x + insets.left + boundsIgnoreOffscreen.width / 2, boundsIgnoreOffscreen.y + insets.top + boundsIgnoreOffscreen.height / 2);
		int screenNo = 0;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice gd : ge.getScreenDevices()) {
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			Rectangle dialogBorders = gc.getBounds();
			if (dialogBorders.contains(findScreen)) {
				if (onlyTemporary) {
					setTemporaryScreen(String.valueOf(screenNo));
				} else {
					setScreen(String.valueOf(screenNo));
				}
				logger.debug("found screen after move {} index: {}", dialogBorders, screenNo);
				break;
			}
			screenNo++;
		}
	}

	public String getScreenForWindowRectangle(Rectangle windowRectangle) {
		Point location = windowRectangle.getLocation();
		Dimension size = windowRectangle.getSize();
		// Same center test as setScreenFromWindow, but it only returns the index as a string, or
		// null when no device contains the center.
		Point findScreen = new Point(location.x + insets.left + size.width / 2, location.y + insets.top + size.height / 2);
		int screenNo = 0;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice gd : ge.getScreenDevices()) {
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			Rectangle dialogBorders = gc.getBounds();
			if (dialogBorders.contains(findScreen)) {
				return String.valueOf(screenNo);
			}
			screenNo++;
		}
		return null;
	}

	public void setSizeFromWindow(SwingWindow realWindow, boolean onlyTemporary) {
		// Uses the content pane size, so window borders are not stored; the setters convert it
		// into the configured storage format.
		double myWidth = realWindow.getContentPane().getWidth();
		double myHeight = realWindow.getContentPane().getHeight();
		if (onlyTemporary) {
			setTemporaryWidth(myWidth);
			setTemporaryHeight(myHeight);
		} else {
			setWidth(myWidth);
			setHeight(myHeight);
		}
	}

	/**
	 * Only RELATIVETOPARENTSIZE counts as relative, so SOPHISTICATED positions are handled as
	 * absolute pixels.
	 */
	private boolean isRelativePosition(PositionStorageFormat positionStorageFormat) {
		return PositionStorageFormat.RELATIVETOPARENTSIZE.equals(positionStorageFormat);
	}

	/**
	 * Returns the stack's current value for the key when there is one, otherwise the stored value.
	 * The Double cast holds because the setters shown store only Double values under numeric keys.
	 */
	protected double getTemporaryOr(String key, double originalValue) {
		ValueStack<Object> valueStack;
		Double value;
		if ((valueStack = getValueStackFor(key, false)) != null && (value = (Double) valueStack.getValue()) != null) {
			return value;
		} else {
			return originalValue;
		}
	}

	public double getPositionX(AnchorPosition anchorPoint, PositionBase parentScreenOrBothScreens, boolean onlyTemporary) {
		return getPositionX(getRectangleForCalculations(positionXStorageFormat), anchorPoint, parentScreenOrBothScreens, onlyTemporary);
	}

	public double getPositionX(Rectangle rectangleForCalculations, AnchorPosition anchorPoint, PositionBase parentScreenOrBothScreens, boolean onlyTemporary) {
		// A relative position is the fraction times the reference width, widened by the window
		// inset on the anchored side, or by both insets for center anchors. For example, 0.5 on
		// width 1920 with a center anchor and insets of 8 and 8 gives 968. Absolute positions are
		// mirrored from the right edge for ABSOLUTEPARENTBOTTOMRIGHT and then multiplied by the OS
		// scale.
		double finalPositionX = onlyTemporary ? getTemporaryOr("positionX", positionX) : positionX;

		if (isRelativePosition(positionXStorageFormat)) {
			double divideByThisValue = rectangleForCalculations.width;
			if (anchorPoint.isLeftAnchor()) {
				divideByThisValue += insets.left;
			} else if (anchorPoint.isRightAnchor()) {
				divideByThisValue += insets.right;
			} else if (anchorPoint.isCenterAnchor()) {
				divideByThisValue += insets.left + insets.right;
			}
			finalPositionX = finalPositionX * divideByThisValue;
		} else {
			if (PositionStorageFormat.ABSOLUTEPARENTBOTTOMRIGHT.equals(positionXStorageFormat)) {
				finalPositionX = rectangleForCalculations.width + insets.right - finalPositionX;
			}
			finalPositionX = finalPositionX * getOSScaleFactor(ScalableProperty.positionX);
		}

		// ALLSCREENS turns the result into desktop coordinates by adding the reference rectangle's
		// x.
		if (PositionBase.ALLSCREENS.equals(parentScreenOrBothScreens)) {
			finalPositionX += rectangleForCalculations.x;
		}
		return finalPositionX;
	}

	public void setPositionX(AnchorPosition anchorPoint, PositionBase parentScreenOrBothScreens, double percentOrPixels, boolean onlyTemporary) {
		setPositionX(anchorPoint, parentScreenOrBothScreens, percentOrPixels, onlyTemporary, null);
	}

	public void setPositionX(AnchorPosition anchorPoint, PositionBase parentScreenOrBothScreens, double percentOrPixels, boolean onlyTemporary, Object temporaryOwner) {
		// Subtracts the reference origin for ALLSCREENS, then divides relative values by the same
		// widened width that getPositionX multiplies by, so writing 968 in that example stores
		// 0.5. Absolute values are divided by the OS scale; for ABSOLUTEPARENTBOTTOMRIGHT they are
		// then stored as width minus insets.right minus that value.
		Rectangle rectangleForCalculations = getRectangleForCalculations(positionXStorageFormat);
		if (PositionBase.ALLSCREENS.equals(parentScreenOrBothScreens)) {
			percentOrPixels = percentOrPixels - rectangleForCalculations.x;
		}
		double finalPositionX;
		if (isRelativePosition(positionXStorageFormat)) {
			double divideByThisValue = rectangleForCalculations.width;
			if (anchorPoint.isLeftAnchor()) {
				divideByThisValue += insets.left;
			} else if (anchorPoint.isRightAnchor()) {
				divideByThisValue += insets.right;
			} else if (anchorPoint.isCenterAnchor()) {
				divideByThisValue += insets.left + insets.right;
			}
			finalPositionX = percentOrPixels / divideByThisValue;
		} else {
			finalPositionX = percentOrPixels / getOSScaleFactor(ScalableProperty.positionX);
			if (PositionStorageFormat.ABSOLUTEPARENTBOTTOMRIGHT.equals(positionXStorageFormat)) {
				finalPositionX = rectangleForCalculations.width - insets.right - finalPositionX;
			}
		}
		// Same temporary and permanent handling as setScaleX, under the "positionX" key.
		if (onlyTemporary) {
			if (temporaryOwner != null) {
				pushTemporaryPositionX(temporaryOwner, finalPositionX);
			} else {
				setTemporaryPositionX(finalPositionX);
			}
		} else {
			setTemporaryPositionX(null);
			this.positionX = finalPositionX;
		}
	}

	public double getPositionY(AnchorPosition anchorPoint, PositionBase parentScreenOrBothScreens, boolean onlyTemporary) {
		return getPositionY(getRectangleForCalculations(positionYStorageFormat), anchorPoint, parentScreenOrBothScreens, onlyTemporary);
	}

	public double getPositionY(Rectangle rectangleForCalculations, AnchorPosition anchorPoint, PositionBase parentScreenOrBothScreens, boolean onlyTemporary) {
		// Vertical counterpart of getPositionX, widening the reference height by the top and
		// bottom insets according to the anchor.
		double finalPositionY = onlyTemporary ? getTemporaryOr("positionY", positionY) : positionY;

		if (isRelativePosition(positionYStorageFormat)) {
			double divideByThisValue = rectangleForCalculations.height;
			if (anchorPoint.isTopAnchor()) {
				divideByThisValue += insets.top;
			} else if (anchorPoint.isBottomAnchor()) {
				divideByThisValue += insets.bottom;
			} else if (anchorPoint.isMiddleAnchor()) {
				divideByThisValue += insets.top + insets.bottom;
			}
			finalPositionY = finalPositionY * divideByThisValue;
		} else {
			if (PositionStorageFormat.ABSOLUTEPARENTBOTTOMRIGHT.equals(positionYStorageFormat)) {
				finalPositionY = rectangleForCalculations.height + insets.bottom - finalPositionY;
			}
			finalPositionY = finalPositionY * getOSScaleFactor(ScalableProperty.positionY);
		}

		if (PositionBase.ALLSCREENS.equals(parentScreenOrBothScreens)) {
			finalPositionY += rectangleForCalculations.y;
		}
		return finalPositionY;
	}

	public void setPositionY(AnchorPosition anchorPosition, PositionBase parentScreenOrBothScreens, double percentOrPixels, boolean onlyTemporary) {
		setPositionY(anchorPosition, parentScreenOrBothScreens, percentOrPixels, onlyTemporary, null);
	}

	public void setPositionY(AnchorPosition anchorPosition, PositionBase parentScreenOrBothScreens, double percentOrPixels, boolean onlyTemporary, Object temporaryOwner) {
		// Vertical counterpart of setPositionX, under the "positionY" key.
		Rectangle rectangleForCalculations = getRectangleForCalculations(positionYStorageFormat);
		if (PositionBase.ALLSCREENS.equals(parentScreenOrBothScreens)) {
			percentOrPixels = percentOrPixels - rectangleForCalculations.y;
		}
		double finalPositionY;
		if (isRelativePosition(positionYStorageFormat)) {
			double divideByThisValue = rectangleForCalculations.height;
			if (anchorPosition.isTopAnchor()) {
				divideByThisValue += insets.top;
			} else if (anchorPosition.isBottomAnchor()) {
				divideByThisValue += insets.bottom;
			} else if (anchorPosition.isMiddleAnchor()) {
				divideByThisValue += insets.top + insets.bottom;
			}
			finalPositionY = percentOrPixels / divideByThisValue;
		} else {
			finalPositionY = percentOrPixels / getOSScaleFactor(ScalableProperty.positionY);
			if (PositionStorageFormat.ABSOLUTEPARENTBOTTOMRIGHT.equals(positionYStorageFormat)) {
				finalPositionY = rectangleForCalculations.height - insets.bottom - finalPositionY;
			}
		}
		if (onlyTemporary) {
			if (temporaryOwner != null) {
				pushTemporaryPositionY(temporaryOwner, finalPositionY);
			} else {
				setTemporaryPositionY(finalPositionY);
			}
		} else {
			setTemporaryPositionY(null);
			this.positionY = finalPositionY;
		}
	}

	@Deprecated
	protected double resolvePercentageOrFixedValue(double originalValue, int parentMaxSize, PositionStorageFormat positionStorageFormat) {
		// Only RELATIVETOPARENTSIZE scales by the parent size. Every result is then capped at
		// parentMaxSize and raised to at least 8, the minimum applied last, so a parent smaller
		// than 8 still yields 8.
		double result = originalValue;
		if (PositionStorageFormat.RELATIVETOPARENTSIZE.equals(positionStorageFormat)) {
			result *= parentMaxSize;
		}
		result = Math.min(result, parentMaxSize);
		result = Math.max(result, 8);
		return result;
	}

	public boolean isAppBar() {
		// The stored flag counts only when JNA's Platform.isWindows() is true; on other systems
		// every app bar branch is skipped.
		if (!appBar || !Platform.isWindows()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isAppBarOrFullscreenOrTaskbarAddin() {
		// One test for the three modes that isResizableConsideringAllCircumstances treats as not
		// resizable.
		if (isAppBar() || isFullscreen() || isTaskbarAddin(SeenFrom.APPLICATION)) {
			return true;
		} else {
			return false;
		}
	}

	public void setAppBar(boolean dockable) {
		this.appBar = dockable;
	}

	public Double getGridElementGap() {
		// A missing element gap becomes 8.0 and a missing border gap 0.0; both are written back to
		// their fields on first read.
		if (gridElementGap == null) {
			gridElementGap = 8.0;
		}
		return gridElementGap;
	}

	public void setGridElementGap(Double gridElementGapPercent) {
		this.gridElementGap = gridElementGapPercent;
	}

	public double getGridBorderGap() {
		if (gridBorderGap == null) {
			gridBorderGap = 0.0;
		}
		return gridBorderGap;
	}

	public void setGridBorderGap(Double gridBorderGap) {
		this.gridBorderGap = gridBorderGap;
	}

	public Side getAppBarSide() {
		// A missing side becomes TOP and is kept in the field.
		if (appBarSide == null) {
			appBarSide = Side.TOP;
		}
		return appBarSide;
	}

	public void setAppBarSide(Side appBarSide) {
		this.appBarSide = appBarSide;
	}

	public AnchorPosition getDynamicAnchorPosition() {
		// Non-dynamic anchors return the base anchor itself, so dynamicAnchorPosition matters only
		// when isDynamicAnchor() is true. In that case a temporary entry beats the stored field.
		AnchorPosition anchorPosition = getAnchorPosition();
		if (anchorPosition.isDynamicAnchor()) {
			ValueStack<Object> valueStack;
			AnchorPosition myDynamicAnchorPosition;
			if ((valueStack = getValueStackFor("dynamicAnchorPosition", false)) != null && (myDynamicAnchorPosition = (AnchorPosition) valueStack.getValue()) != null) {
				return myDynamicAnchorPosition;
			} else {
				return dynamicAnchorPosition;
			}
		} else {
			return anchorPosition;
		}
	}

	public void setDynamicAnchorPosition(AnchorPosition currentAnchorPosition) {
		// Clears the temporary value first, so the getter returns this field afterwards;
		// setAnchorPosition below works the same way.
		setTemporaryDynamicAnchorPosition(null);
		this.dynamicAnchorPosition = currentAnchorPosition;
	}

	public AnchorPosition getAnchorPosition() {
		ValueStack<Object> valueStack;
		AnchorPosition myAnchorPosition;
		if ((valueStack = getValueStackFor("anchorPosition", false)) != null && (myAnchorPosition = (AnchorPosition) valueStack.getValue()) != null) {
			return myAnchorPosition;
		} else {
			return anchorPosition;
		}
	}

	public void setAnchorPosition(AnchorPosition anchorPosition) {
		setTemporaryAnchorPosition(null);
		this.anchorPosition = anchorPosition;
	}

	public ElementColor getDisplayElementColor(SeenFrom seenFrom) {
		// Taskbar add-ins always get TRANSPARENT; otherwise a missing value becomes LET_ALONE and
		// is kept.
		if (isTaskbarAddin(seenFrom)) {
			return ElementColor.TRANSPARENT;
		} else {
			if (displayElementColor == null) {
				displayElementColor = ElementColor.LET_ALONE;
			}
			return displayElementColor;
		}
	}

	public void setDisplayElementColor(ElementColor displayElementColor) {
		this.displayElementColor = displayElementColor;
	}

	public boolean isWindowTransparencyNeeded(SeenFrom seenFrom) {
		// Decorated borders never need transparency. Otherwise only an application background with
		// opacity below 1 needs it, whatever seenFrom is.
		if (getBorderType(seenFrom).isDecorated()) {
			return false;
		}
		if (getBackgroundConfigColor(SeenFrom.APPLICATION).getOpacity() < 1) {
			return true;
		}
		return false;
	}

	public Color getBackgroundColor(SeenFrom seenFrom, boolean withTemporaryChanges) {
		return getBackgroundConfigColor(seenFrom).toColor(withTemporaryChanges);
	}

	public ConfigColor getBackgroundConfigColor(SeenFrom seenFrom) {
		PlatformSpecific platformSpecific;
		// A taskbar add-in on a PlatformWindows instance takes the taskbar color. Otherwise the
		// stored color is used, and it becomes black and is kept when none was set.
		if (isTaskbarAddin(seenFrom) && (platformSpecific = PlatformSpecific.get()) instanceof PlatformWindows) {
			return ((PlatformWindows) platformSpecific).getTaskBarBackgroundColor();
		} else {
			if (backgroundColor == null) {
				backgroundColor = new ConfigColor(Color.BLACK);
			}
			return backgroundColor;
		}
	}

	public java.awt.Color getBackgroundColorAWT(boolean addTemporaryOpacity) {
		Color colorFX = getBackgroundColor(SeenFrom.APPLICATION, addTemporaryOpacity);
		// Converts JavaFX channels in 0..1 to 0..255 by truncation; for example, 0.5 becomes 127.
		return new java.awt.Color((int) (colorFX.getRed() * 255), (int) (colorFX.getGreen() * 255), (int) (colorFX.getBlue() * 255), (int) (colorFX.getOpacity() * 255));
	}

	public boolean isAngleParentDepending() {
		// True only for the -1 sentinel in app bar or taskbar add-in mode, which is the case where
		// getAngle(true) derives the angle from a side.
		if (angle == -1 && (isAppBar() || isTaskbarAddin(SeenFrom.APPLICATION))) {
			return true;
		} else {
			return false;
		}
	}

	public double getAngle(boolean applyParentsAngle) {
		// The sentinel -1 resolves from the app bar side or, for a taskbar add-in, the taskbar
		// side: LEFT gives 270, RIGHT gives 90, and TOP and BOTTOM give 0. Without such a side, or
		// with applyParentsAngle false, the raw value is returned, possibly -1.
		if (applyParentsAngle && angle == -1) {
			Side parentsSide = null;
			if (isAppBar()) {
				parentsSide = getAppBarSide();
			} else if (isTaskbarAddin(SeenFrom.APPLICATION)) {
				parentsSide = PlatformWindows.getTaskBarSide();
			}
			if (parentsSide != null) {
				switch (parentsSide) {
				case TOP:
					return 0;
				case LEFT:
					return 270;
				case RIGHT:
					return 90;
				case BOTTOM:
				default:
					return 0;
				}
			}
		}
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public Rectangle calcWindowPositionForSettings(SwingWindow realWindow) {
		// App bars are laid out by calcAppBarPosition from the window's current size. Other
		// windows go through calcWindowPosition with no previous location and position constraints
		// on, and the result is handed to patchWindowPosition before being returned.
		if (isAppBar()) {
			Rectangle bounds = calcAppBarPosition(realWindow.getSize(), null, 0);
			return bounds;
		} else {
			Dimension preferredSize;
			Rectangle calculatedPosition;
			if ((preferredSize = realWindow.getContentPane().getPreferredSize()).width > 1) {
				calculatedPosition = calcWindowPosition(null, preferredSize, realWindow.getBorderSizes(), true);
			} else {
				calculatedPosition = calcWindowPosition(null, null, realWindow.getBorderSizes(), true);
			}

			PlatformSpecific platformSpecific = PlatformSpecific.get();
			platformSpecific.patchWindowPosition(realWindow, false, calculatedPosition);
			return calculatedPosition;
		}
	}

	public Rectangle calcAppBarPosition(Dimension appBarSize, Side overwriteSide, int overwriteSideMonitorBezelWidth) {
		Screen screen = getScreenObject();
		// Works on a copy so the Screen's own rectangle stays unchanged, and subtracts the bar's
		// insets across its thickness.
		Rectangle finalPositionRect = (Rectangle) screen.getBoundsWithInsets().clone();
		Dimension dimension;
		if (getAppBarSide().isHorizontal()) {
			dimension = new Dimension(appBarSize.width, appBarSize.height - insets.top - insets.bottom);
		} else {
			dimension = new Dimension(appBarSize.width - insets.left - insets.right, appBarSize.height);
		}

		// overwriteSide enlarges the area by the bezel width on that side, moving the origin for
		// TOP and LEFT.
		if (overwriteSide != null) {
			if (Side.RIGHT.equals(overwriteSide)) {
				finalPositionRect.width += overwriteSideMonitorBezelWidth;
			} else if (Side.BOTTOM.equals(overwriteSide)) {
				finalPositionRect.height += overwriteSideMonitorBezelWidth;
			} else if (Side.TOP.equals(overwriteSide)) {
				finalPositionRect.y -= overwriteSideMonitorBezelWidth;
				finalPositionRect.height += overwriteSideMonitorBezelWidth;
			} else if (Side.LEFT.equals(overwriteSide)) {
				finalPositionRect.x -= overwriteSideMonitorBezelWidth;
				finalPositionRect.width += overwriteSideMonitorBezelWidth;
			}
		}

		// Keeps the bar at its chosen edge with the computed thickness. With area (0, 0, 1920,
		// 1040), BOTTOM, and a 1920x60 bar with top and bottom insets of 5, the thickness is 50
		// and y is 990.
		if (Side.LEFT.equals(getAppBarSide())) {
			finalPositionRect.width = dimension.width;
		} else if (Side.RIGHT.equals(getAppBarSide())) {
			finalPositionRect.x = finalPositionRect.x + finalPositionRect.width - dimension.width;
			finalPositionRect.width = dimension.width;
		} else if (Side.TOP.equals(getAppBarSide())) {
			finalPositionRect.height = dimension.height;
		} else if (Side.BOTTOM.equals(getAppBarSide())) {
			finalPositionRect.y = finalPositionRect.y + finalPositionRect.height - dimension.height;
			finalPositionRect.height = dimension.height;
		}

		// Finally pulls the bar back inside the full screen bounds, which limits any bezel
		// extension to the screen edge.
		Rectangle screenRect = screen.getBounds();
		if (finalPositionRect.y < screenRect.y) {
			finalPositionRect.y = screenRect.y;
		}
		if (finalPositionRect.x < screenRect.x) {
			finalPositionRect.x = screenRect.x;
		}
		if (finalPositionRect.x + finalPositionRect.width > screenRect.x + screenRect.width) {
			finalPositionRect.x = screenRect.x + screenRect.width - finalPositionRect.width;
		}
		if (finalPositionRect.y + finalPositionRect.height > screenRect.y + screenRect.height) {
			finalPositionRect.y = screenRect.y + screenRect.height - finalPositionRect.height;
		}

		return finalPositionRect;
	}

	public int getTimeTillApplyingChangedAppBarSize() {
		return timeTillApplyingChangedAppBarSize;
	}

	public void setTimeTillApplyingChangedAppBarSize(int timeTillApplySizeAfter) {
		this.timeTillApplyingChangedAppBarSize = timeTillApplySizeAfter;
	}

	public boolean isUseAero(SeenFrom seenFrom) {
		// The settings view shows the stored flag, while the running window of a taskbar add-in
		// uses aero even when the flag is off.
		if (SeenFrom.SETTINGS.equals(seenFrom)) {
			return useAero;
		} else {
			// always use aero glass for the taskbar on >=Win 10
			if (!isTaskbarAddin(seenFrom) && !useAero) {
				return false;
			} else {
				return true;
			}
		}
	}

	public void setUseAero(boolean useAero) {
		this.useAero = useAero;
	}

	public Color getLabelBackgroundColor(SeenFrom seenFrom) {
		PlatformSpecific platformSpecific;
		// Taskbar add-ins on Windows take label colors from the taskbar. Otherwise missing colors
		// fall back to a white background and black text without being stored.
		if (isTaskbarAddin(seenFrom) && (platformSpecific = PlatformSpecific.get()) instanceof PlatformWindows) {
			return ((PlatformWindows) platformSpecific).getTaskBarBackgroundColor().toColor(false);
		} else {
			if (labelBackgroundColor == null) {
				return Color.WHITE;
			}
			return labelBackgroundColor.toColor(false);
		}
	}

	public void setLabelBackgroundColor(Color color) {
		labelBackgroundColor = new ConfigColor(color);
	}

	public Color getLabelForegroundColor(SeenFrom seenFrom) {
		PlatformSpecific platformSpecific;
		if (isTaskbarAddin(seenFrom) && (platformSpecific = PlatformSpecific.get()) instanceof PlatformWindows) {
			return ((PlatformWindows) platformSpecific).getTaskBarForegroundColor().toColor(false);
		} else {
			if (labelForegroundColor == null) {
				return Color.BLACK;
			}
			return labelForegroundColor.toColor(false);
		}
	}

	public void setLabelForegroundColor(Color color) {
		labelForegroundColor = new ConfigColor(color);
	}

	public boolean isAppBarBorder() {
		return appBarBorder;
	}

	public void setAppBarBorder(boolean appBarBorder) {
		this.appBarBorder = appBarBorder;
	}

	public Insets getInsets() {
		return insets;
	}

	public void setInsets(Insets insets) {
		this.insets = insets;
	}

	/**
	 * Adds the left/top and right/bottom insets to the given rect.
	 * @param original
	 * @return
	 */
	public Rectangle getRectWithInsets(Rectangle original) {
		// For a horizontal side only the top and bottom insets are added, for a vertical side only
		// left and right. For example, (0, 100, 800, 40) with top 3 and bottom 2 becomes (0, 97,
		// 800, 45).
		if (getAppBarSide().isHorizontal()) {
			return new Rectangle(original.x, original.y - insets.top, original.width, original.height + insets.top + insets.bottom);
		} else {
			return new Rectangle(original.x - insets.left, original.y, original.width + insets.left + insets.right, original.height);
		}
	}

	public boolean isFixTransparency() {
		return fixTransparency;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isIgnoreTransparentBordersWhileCalculatingPosition() {
		return ignoreTransparentBordersWhileCalculatingPosition;
	}

	public DataSourceMode getDataSourceMode() {
		return dataSourceMode;
	}

	public void setDataSourceMode(DataSourceMode dataSourceMode) {
		this.dataSourceMode = dataSourceMode;
	}

	public boolean isSimpleDataSourceMode() {
		return DataSourceMode.SIMPLE.equals(dataSourceMode);
	}

	public void setValueByString(String field, String value) throws Exception {
		int posOfDot;
		// A field starting with "views." is routed to a view, and anything else goes to
		// Helper.setField on this object. The remainder after "views." must have the form
		// id.field.
		if ((posOfDot = field.indexOf('.')) != -1 && "views".equals(field.substring(0, posOfDot))) {
			setViewValueByString(field.substring(posOfDot + 1), value);
		} else {
			Helper.setField(this, field, value);
		}
	}

	private void setViewValueByString(String field, String value) throws Exception {
		// Without a second dot, indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException. An unknown view ID is ignored without notice.
		int posOfDot = field.indexOf('.');
		String subPart = field.substring(0, posOfDot);
		ViewConfiguration vc;
		if ((vc = views.getFromID(subPart)) != null) {
			vc.setValueByString(field.substring(posOfDot + 1), value);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String value) {
		this.id = value;
	}

	public boolean isMouseMovable() {
		// Dragging is allowed when the window is movable or the settings are open, but never for
		// fullscreen windows or app bars.
		if (isMovable(SeenFrom.APPLICATION) || DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
			if (isFullscreen() || isAppBar()) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public WindowConfiguration.PositionStorageFormat getPositionXStorageFormat() {
		return positionXStorageFormat;
	}

	public WindowConfiguration.PositionStorageFormat getPositionYStorageFormat() {
		return positionYStorageFormat;
	}

	public void setPositionXStorageFormat(WindowConfiguration.PositionStorageFormat positionXStorageFormat) {
		// Changing the format keeps the window in place: the current pixel position is read under
		// the old format and written back under the new one. With zero insets and output scale 1,
		// relative 0.5 on 1920 reads 960 and is stored as absolute 960. A first assignment or an
		// unchanged format is simply stored.
		if (this.positionXStorageFormat == null || this.positionXStorageFormat.equals(positionXStorageFormat)) {
			this.positionXStorageFormat = positionXStorageFormat;
		} else {
			AnchorPosition anchorPoint = getDynamicAnchorPosition();
			double factor = getPositionX(anchorPoint, PositionBase.SCREEN, false);
			this.positionXStorageFormat = positionXStorageFormat;

			setPositionX(anchorPoint, PositionBase.SCREEN, factor, false);
		}
	}

	public void setPositionYStorageFormat(WindowConfiguration.PositionStorageFormat positionYStorageFormat) {
		// Vertical counterpart of setPositionXStorageFormat, converting through getPositionY and
		// setPositionY.
		if (this.positionYStorageFormat == null || this.positionYStorageFormat.equals(positionYStorageFormat)) {
			this.positionYStorageFormat = positionYStorageFormat;
		} else {
			AnchorPosition anchorPoint = getDynamicAnchorPosition();
			double factor = getPositionY(anchorPoint, PositionBase.SCREEN, false);
			this.positionYStorageFormat = positionYStorageFormat;

			setPositionY(anchorPoint, PositionBase.SCREEN, factor, false);
		}
	}

	public WindowConfiguration.SizeStorageFormat getWidthStorageFormat() {
		return widthStorageFormat;
	}

	public void setWidthStorageFormat(WindowConfiguration.SizeStorageFormat widthStorageFormat) {
		// Reads both sizes under the old formats and writes both back after the switch. For
		// example, ABSOLUTETOPLEFT 960 on a 1920-wide reference switched to RELATIVETOPARENTSIZE
		// stores 0.5 at output scale 1.
		if (this.widthStorageFormat == null || this.widthStorageFormat.equals(widthStorageFormat)) {
			this.widthStorageFormat = widthStorageFormat;
		} else {
			double width = getWidth(false);
			double height = getHeight(false);
			this.widthStorageFormat = widthStorageFormat;

			setWidth(width);
			setHeight(height);
		}
	}

	public WindowConfiguration.SizeStorageFormat getHeightStorageFormat() {
		return heightStorageFormat;
	}

	public void setHeightStorageFormat(WindowConfiguration.SizeStorageFormat heightStorageFormat) {
		// Same read-then-rewrite of both sizes as setWidthStorageFormat, triggered here by a
		// height format change.
		if (this.heightStorageFormat == null || this.heightStorageFormat.equals(heightStorageFormat)) {
			this.heightStorageFormat = heightStorageFormat;
		} else {
			double width = getWidth(false);
			double height = getHeight(false);
			this.heightStorageFormat = heightStorageFormat;

			setWidth(width);
			setHeight(height);
		}
	}

	public ScalingStorageFormat getScalingStorageFormat() {
		return scalingStorageFormat;
	}

	public void setScalingStorageFormat(ScalingStorageFormat scalingStorageFormat) {
		// Keeps the effective scale when switching: it is read under the old format, including the
		// 0.02..10 clamp, and stored again under the new one.
		if (this.scalingStorageFormat == null || this.scalingStorageFormat.equals(scalingStorageFormat)) {
			this.scalingStorageFormat = scalingStorageFormat;
		} else {
			double scaleX = getScaleX(false);
			double scaleY = getScaleY(false);
			this.scalingStorageFormat = scalingStorageFormat;

			setScaleX(scaleX);
			setScaleY(scaleY);
		}
	}

	public Parent getParent(SeenFrom seenFrom) {
		// Taskbar add-ins always report WINDOW; other windows return the stored parent.
		if (isTaskbarAddin(seenFrom)) {
			return WindowConfiguration.Parent.WINDOW;
		}
		return parent;
	}

	public void setParent(Parent parent) {
		this.parent = parent;
	}

	/**
	 * Reads the stored position as measured at newAnchorPosition and shifts it by half or all of
	 * rect's size toward the anchor given by getDynamicAnchorPosition, then stores it for that
	 * anchor. For example, TOPLEFT to BOTTOMRIGHT with a 300x200 rect adds 300 to x and 200 to y.
	 * The method is synchronized on this configuration.
	 */
	public synchronized void morphPositionForNewAnchorPosition(Rectangle rect, AnchorPosition newAnchorPosition, boolean onlyTemporary) {
		AnchorPosition oldAnchorPosition = newAnchorPosition;
		double y = getPositionY(oldAnchorPosition, PositionBase.SCREEN, onlyTemporary);
		double x = getPositionX(oldAnchorPosition, PositionBase.SCREEN, onlyTemporary);

		AnchorPosition anchorPosition = getDynamicAnchorPosition();

		if (oldAnchorPosition.isTopAnchor()) {
			if (anchorPosition.isMiddleAnchor()) {
				y = y + rect.height / 2;
			} else if (anchorPosition.isBottomAnchor()) {
				y = y + rect.height;
			}
		} else if (oldAnchorPosition.isBottomAnchor()) {
			if (anchorPosition.isMiddleAnchor()) {
				y = y - rect.height / 2;
			} else if (anchorPosition.isTopAnchor()) {
				y = y - rect.height;
			}
		} else if (oldAnchorPosition.isMiddleAnchor()) {
			if (anchorPosition.isTopAnchor()) {
				y = y - rect.height / 2;
			} else if (anchorPosition.isBottomAnchor()) {
				y = y + rect.height / 2;
			}
		}

		if (oldAnchorPosition.isLeftAnchor()) {
			if (anchorPosition.isCenterAnchor()) {
				x = x + rect.width / 2;
			} else if (anchorPosition.isRightAnchor()) {
				x = x + rect.width;
			}
		} else if (oldAnchorPosition.isRightAnchor()) {
			if (anchorPosition.isCenterAnchor()) {
				x = x - rect.width / 2;
			} else if (anchorPosition.isLeftAnchor()) {
				x = x - rect.width;
			}
		} else if (oldAnchorPosition.isCenterAnchor()) {
			if (anchorPosition.isLeftAnchor()) {
				x = x - rect.width / 2;
			} else if (anchorPosition.isRightAnchor()) {
				x = x + rect.width / 2;
			}
		}

		setPositionX(anchorPosition, PositionBase.SCREEN, x, onlyTemporary);
		setPositionY(anchorPosition, PositionBase.SCREEN, y, onlyTemporary);
	}

	public Focus getFocusOnStart() {
		return focusOnStart;
	}

	public void setFocusOnStart(Focus focusOnStart) {
		this.focusOnStart = focusOnStart;
	}

	public boolean isPreventCursorFromEntering() {
		return preventCursorFromEntering;
	}

	public void setPreventCursorFromEntering(boolean lockedCursorBecauseOfLoadingProgress) {
		this.preventCursorFromEntering = lockedCursorBecauseOfLoadingProgress;
	}

	public String toJsonString() {
		// Builds its own GsonBuilder with pretty printing and explicit nulls instead of the
		// configuration Gson used by equals. A plain Gson leaves transient fields out.
		return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(this);
	}

	public String toString() {
		// Lists most persisted fields; position constraints, parent window identifier and several
		// flags are left out.
		return "WindowConfiguration [id=" + id + ", name=" + name + ", enabled=" + enabled + ", views=" + views + ", width=" + width + ", height=" + height
				+ ", fullscreen=" + fullscreen + ", opacity=" + opacity + ", opacityMouseOver=" + opacityMouseOver + ", clickable=" + clickable + ", zOrder=" + zOrder
				+ ", borderType=" + borderType + ", windowSizeFromContent=" + windowSizeFromContent + ", backgroundColor=" + backgroundColor
				+ ", labelBackgroundColor=" + labelBackgroundColor + ", labelForegroundColor=" + labelForegroundColor + ", taskbarVisible=" + taskbarVisible
				+ ", screen=" + screen + ", positionX=" + positionX + ", positionY=" + positionY + ", appBar=" + appBar + ", appBarSide=" + appBarSide
				+ ", timeTillApplyingChangedAppBarSize=" + timeTillApplyingChangedAppBarSize + ", anchorPosition=" + anchorPosition + ", gridElementGap="
				+ gridElementGap + ", gridBorderGap=" + gridBorderGap + ", scaleX=" + scaleX + ", scaleY=" + scaleY + ", movable=" + movable + ", resizable="
				+ resizable + ", restorePosition=" + restorePosition + ", restoreSize=" + restoreSize + ", displayElementColor=" + displayElementColor + ", angle=" + angle
				+ ", useAero=" + useAero + ", appBarBorder=" + appBarBorder + ", fixTransparency=" + fixTransparency
				+ ", ignoreTransparentBordersWhileCalculatingPosition=" + ignoreTransparentBordersWhileCalculatingPosition + ", dataSourceMode=" + dataSourceMode
				+ ", positionXStorageFormat=" + positionXStorageFormat + ", positionYStorageFormat=" + positionYStorageFormat + ", widthStorageFormat="
				+ widthStorageFormat + ", heightStorageFormat=" + heightStorageFormat + ", scalingStorageFormat=" + scalingStorageFormat + ", parent=" + parent
				+ ", dynamicAnchorPosition=" + dynamicAnchorPosition + "]";
	}

	public Insets getStickOutAllowedByWebApp() {
		return stickOutAllowedByWebApp;
	}

	public void setStickOutAllowedByWebApp(Insets stickOutAllowedByWebApp) {
		this.stickOutAllowedByWebApp = stickOutAllowedByWebApp;
	}

	public WindowIdentifier getParentWindowIdentifier(SeenFrom seenFrom) {
		// A taskbar add-in gets a new identifier on every call, matching both class name and title
		// completely; other windows use the stored identifier.
		if (isTaskbarAddin(seenFrom)) {
			WindowIdentifier result = new WindowIdentifier();
			result.setMatchByClassName(true);
			result.setClassName("Shell_TrayWnd");
			result.setClassNameMatchType(WindowIdentifier.MatchType.COMPLETELY);
			result.setMatchByTitle(true);
			result.setTitle("");
			result.setTitleMatchType(WindowIdentifier.MatchType.COMPLETELY);
			return result;
		}
		return parentWindowIdentifier;
	}

	public void setParentWindowIdentifier(WindowIdentifier parentWindowIdentifier) {
		this.parentWindowIdentifier = parentWindowIdentifier;
	}

	public int getCurrentScreen(SeenFrom seenFrom, Rectangle windowRect) {
		// For WINDOW parents this also updates the temporary dynamic anchor as a side effect. The
		// result is the first device whose bounds contain the window center; with no match, or
		// with another parent, the configured screen's index is returned.
		updateScreen();

		if (WindowConfiguration.Parent.WINDOW.equals(getParent(seenFrom))) {
			updateDynamicAnchorPosition(seenFrom, windowRect, true);
			AnchorPosition dynamicAnchorPosition = getDynamicAnchorPosition();
			Point positionToCheck = new Point(windowRect.x + insets.left, windowRect.y + insets.top);
			// we have to check some Point that belongs to the window => just use one of the border edges according to the direction
			if (dynamicAnchorPosition.isBottomAnchor()) {
				positionToCheck.y += windowRect.height;
			} else if (dynamicAnchorPosition.isMiddleAnchor()) {
				positionToCheck.y += windowRect.height / 2;
			}
			if (dynamicAnchorPosition.isRightAnchor()) {
				positionToCheck.x += windowRect.width;
			} else if (dynamicAnchorPosition.isCenterAnchor()) {
				positionToCheck.x += windowRect.width / 2;
			}

			// only the middle of the window decides for a certain monitor
			Point findScreen = new Point(windowRect.x + insets.left + windowRect.width / 2, windowRect.y + insets.top + windowRect.height / 2);
			int screenNo = 0;
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			for (GraphicsDevice gd : ge.getScreenDevices()) {
				GraphicsConfiguration gc = gd.getDefaultConfiguration();
				Rectangle dialogBorders = gc.getBounds();
				if (dialogBorders.contains(findScreen)) {
					return screenNo;
				}
				screenNo++;
			}
		}

		// else or could not be found => take currently configured or default
		return getScreenObject().getIndex();
	}

	public boolean isScaleStatusTexts() {
		return scaleStatusTexts;
	}

	public void setScaleStatusTexts(boolean scaleStatusTexts) {
		this.scaleStatusTexts = scaleStatusTexts;
	}

	public boolean isInsertSpaceBetweenAppBarAndMonitor() {
		return insertSpaceBetweenAppBarAndMonitor;
	}

	public void setInsertSpaceBetweenAppBarAndMonitor(boolean insertSpaceBetweenAppBarAndMonitor) {
		this.insertSpaceBetweenAppBarAndMonitor = insertSpaceBetweenAppBarAndMonitor;
	}

	public boolean isMovableToAnotherScreen() {
		return movableToAnotherScreen;
	}

	public void setMovableToAnotherScreen(boolean movableToAnotherScreen) {
		this.movableToAnotherScreen = movableToAnotherScreen;
	}

	public PositionConstraints getPositionConstraints() {
		return positionConstraints;
	}

	/**
	 * Returns the screen's output scale only where the stored value is in pixels: ABSOLUTE
	 * scaling, absolute size formats and non-relative positions. Relative values, and hiDPIScaling
	 * off, give 1.
	 */
	public double getOSScaleFactor(ScalableProperty property) {
		if (hiDPIScaling) {
			switch (property) {
			case scaleX:
				// For scaleX with a relative format, control falls into the scaleY case, whose
				// identical check fails and breaks, so the result is 1.
				if (ScalingStorageFormat.ABSOLUTE.equals(scalingStorageFormat)) {
					return getScreenObject().getOutputScaleX();
				}
				// no break
			case scaleY:
				if (ScalingStorageFormat.ABSOLUTE.equals(scalingStorageFormat)) {
					return getScreenObject().getOutputScaleY();
				}
				break;
			case width:
				if (SizeStorageFormat.ABSOLUTETOPLEFT.equals(widthStorageFormat) || SizeStorageFormat.ABSOLUTEPARENTBOTTOMRIGHT.equals(widthStorageFormat)) {
					return getScreenObject().getOutputScaleX();
				}
				break;
			case height:
				if (SizeStorageFormat.ABSOLUTETOPLEFT.equals(heightStorageFormat) || SizeStorageFormat.ABSOLUTEPARENTBOTTOMRIGHT.equals(heightStorageFormat)) {
					return getScreenObject().getOutputScaleY();
				}
				break;
			case positionX:
				if (!PositionStorageFormat.RELATIVETOPARENTSIZE.equals(positionXStorageFormat)) {
					return getScreenObject().getOutputScaleX();
				}
				break;
			case positionY:
				if (!PositionStorageFormat.RELATIVETOPARENTSIZE.equals(positionYStorageFormat)) {
					return getScreenObject().getOutputScaleY();
				}
				break;
			}
		}
		return 1;
	}

	public boolean isHiDPIScaling() {
		return hiDPIScaling;
	}

	public void setHiDPIScaling(boolean hiDPIScaling) {
		this.hiDPIScaling = hiDPIScaling;
	}

	public void setScreenInterface(ScreenInterface screenInterface) {
		this.screenInterface = screenInterface;
	}

	public boolean isOnVirtualScreen() {
		// Resolves the screen first, so a temporary screen name counts in this test.
		return getScreenObject() instanceof VirtualScreen;
	}

	public boolean isWindowSizeFromContentIsAllowedToShrink() {
		return windowSizeFromContentIsAllowedToShrink;
	}

	public void setWindowSizeFromContentIsAllowedToShrink(boolean windowSizeFromContentIsAllowedToShrink) {
		this.windowSizeFromContentIsAllowedToShrink = windowSizeFromContentIsAllowedToShrink;
	}

	public boolean isTaskbarAddin(SeenFrom seenFrom) {
		// && binds tighter than ||, so the flag is rejected when it is off, or when the view is
		// not SETTINGS and Helper.isWin10PlusOrWinServer2002R2Plus() is false. The settings view
		// therefore sees the stored flag as it is.
		if (!taskbarAddin || !seenFrom.settings() && !Helper.isWin10PlusOrWinServer2002R2Plus()) {
			return false;
		} else {
			return true;
		}
	}

	public void setTaskbarAddin(boolean taskbarAddin) {
		this.taskbarAddin = taskbarAddin;
	}

	public boolean isVisibleInSettings() {
		return visibleInSettings;
	}
}
