package de.brataLio;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.javafx.runtime.VersionInfo;
import com.sun.tools.attach.VirtualMachine;

import de.brataLio.browser.PersistentCookieStore;
import de.brataLio.browser.ProxyHelper;
import de.brataLio.browser.WebKitResourceProvider;
import de.brataLio.config.AnchorPosition;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.DesktopClientConfiguration.ConfigurationFlag;
import de.brataLio.config.DesktopClientConfiguration.ResetFlag;
import de.brataLio.config.UserRight;
import de.brataLio.config.ViewConfiguration;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.config.WindowConfiguration.DataSourceMode;
import de.brataLio.config.WindowConfiguration.SeenFrom;
import de.brataLio.config.WindowIdentifier;
import de.brataLio.dialer.Dialer;
import de.brataLio.dialogs.BaseDialog;
import de.brataLio.dialogs.ConfirmDialog;
import de.brataLio.dialogs.aboutDialog.AboutDialogController;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.EventBus.EventListener;
import de.brataLio.eventBus.EventBus.ExecutionContext;
import de.brataLio.eventBus.events.ConfigurationSwitchedEvent;
import de.brataLio.eventBus.events.DefaultLocaleChangedEvent;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.PreConfigurationSwitchEvent;
import de.brataLio.eventBus.events.ProxyTypeChangedEvent;
import de.brataLio.eventBus.events.RuleEngineEvent;
import de.brataLio.eventBus.events.ScreenSizeChangedEvent;
import de.brataLio.eventBus.events.SettingsOpenedEvent;
import de.brataLio.eventBus.events.StartRuleEngineEvent;
import de.brataLio.eventBus.events.StopRuleEngineEvent;
import de.brataLio.eventBus.events.WindowClosedByUserEvent;
import de.brataLio.eventBus.events.WindowCreatedEvent;
import de.brataLio.eventBus.events.WindowDisposedEvent;
import de.brataLio.gson.IgnoreUnknownEnumsTypeAdapterFactory;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import de.brataLio.gson.ViewConfigurationTypeAdapterFactory;
import de.brataLio.gson.WindowConfigurationTypeAdapterFactory;
import de.brataLio.jfxExtensions.AutoSizePane;
import de.brataLio.jfxExtensions.ContentPaneInterface;
import de.brataLio.jfxExtensions.FXPanel;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.FXUtilities.JFXTimerCallback;
import de.brataLio.jfxExtensions.MyFXPanel;
import de.brataLio.jfxExtensions.SizeContentPanel2;
import de.brataLio.jfxExtensions.TransparencyFixPanel;
import de.brataLio.jfxExtensions.ZoomableScrollPane;
import de.brataLio.platform.PlatformLinux;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.WindowWatcher.WindowChangedListener;
import de.brataLio.platform.windows.PlatformWindows;
import de.brataLio.platform.windows.WindowUtils;
import de.brataLio.rules.Rule;
import de.brataLio.rules.RuleHelper;
import de.brataLio.settings.SettingsController;
import de.brataLio.swing.ForwardingMouseListener;
import de.brataLio.swing.SwingWindow;
import de.brataLio.swing.SwingWindowMouseListener;
import de.brataLio.swing.TrayHelper;
import de.brataLio.swing.notificationWindow.NotificationWindow;
import de.zalvaRen.ApplicationHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;

public class DesktopClient implements ScreenReaderInterface, EventListener {
	static {
	    // Runs once when the class loads, before main, so Log4j's own status messages about its
	    // setup stay silent from the first logging call on.
	    org.apache.logging.log4j.status.StatusLogger.getLogger().setLevel(org.apache.logging.log4j.Level.OFF);
	}

	/**
	 * Shared helper for folders, resources, dialogs and shutdown. Each dialog override below sets
	 * the platform look and feel first, then swaps in fonts sized for the default screen and
	 * restores the originals in a finally block, so a dialog that throws or exits still leaves
	 * Swing's fonts as they were.
	 */
	private static final ApplicationHelper                    applicationHelper = new ApplicationHelper("Acme", "Desktop Client") {
																				    // Prefers an "app" subfolder of the resolved
																				    // application folder. Path.endsWith compares whole
																				    // name elements, so /opt/client with an existing
																				    // /opt/client/app gives /opt/client/app,
																				    // /opt/client/app is kept as it is, and a folder
																				    // named "myapp" does not count as ending with "app".
																				    @Override
																				    public Path getApplicationFolder() {
																				        Path                                  applicationFolder = super.getApplicationFolder();
																				        Path                                  applicationFolder2;

																				        // The second path is assigned inside the condition
																				        // and only tested when the folder does not already
																				        // end with "app".
																				        if (!applicationFolder.endsWith("app") && Files.isDirectory((applicationFolder2 = applicationFolder.resolve("app"))))
																				            return applicationFolder2;
																				        return applicationFolder;
																				    }



																				    // Error dialog with an optional exit; only the look
																				    // and feel and the font swap are added around the
																				    // inherited behaviour.
																				    @Override
																				    public void showError(String message, boolean exit) {
																				        PlatformSpecific                   wallboardClient;
																				        Map<java.awt.Font, java.awt.Font>  fontsOriginal;

																				        wallboardClient = PlatformSpecific.get();
																				        wallboardClient.setDefaultLookAndFeel();

																				        // The returned map keeps the original fonts so that
																				        // the finally block can put them back after the
																				        // dialog closes.
																				        fontsOriginal = Helper.setSwingHiDpiWorkaroundFonts(Screen.getDefault());
																				        try {
																				            super.showError(message, exit);
																				        } finally {
																				            Helper.revertSwingHiDpiWorkaroundFonts(fontsOriginal);
																				        }
																				    }



																				    // Same look-and-feel and font handling as the
																				    // overload above, for an error that carries a
																				    // Throwable.
																				    @Override
																				    public void showError(String message, Throwable e, boolean exit) {
																				        PlatformSpecific                   wallboardClient;
																				        Map<java.awt.Font, java.awt.Font>  fontsOriginal;

																				        wallboardClient = PlatformSpecific.get();
																				        wallboardClient.setDefaultLookAndFeel();

																				        fontsOriginal = Helper.setSwingHiDpiWorkaroundFonts(Screen.getDefault());
																				        try {
																				            super.showError(message, e, exit);
																				        } finally {
																				            Helper.revertSwingHiDpiWorkaroundFonts(fontsOriginal);
																				        }
																				    }



																				    // Same handling again for an error dialog with an
																				    // explicit parent window; the parent is passed
																				    // through unchanged.
																				    @Override
																				    public void showError(Window parent, String message, Throwable e, boolean exit) {
																				        PlatformSpecific                   wallboardClient;
																				        Map<java.awt.Font, java.awt.Font>  fontsOriginal;

																				        wallboardClient = PlatformSpecific.get();
																				        wallboardClient.setDefaultLookAndFeel();

																				        fontsOriginal = Helper.setSwingHiDpiWorkaroundFonts(Screen.getDefault());
																				        try {
																				            super.showError(parent, message, e, exit);
																				        } finally {
																				            Helper.revertSwingHiDpiWorkaroundFonts(fontsOriginal);
																				        }
																				    }



																				    // Information dialog wrapped in the same
																				    // look-and-feel and font handling, without any exit
																				    // option.
																				    @Override
																				    public void showInformation(String message) {
																				        PlatformSpecific                   wallboardClient;
																				        Map<java.awt.Font, java.awt.Font>  fontsOriginal;

																				        wallboardClient = PlatformSpecific.get();
																				        wallboardClient.setDefaultLookAndFeel();

																				        fontsOriginal = Helper.setSwingHiDpiWorkaroundFonts(Screen.getDefault());
																				        try {
																				            super.showInformation(message);
																				        } finally {
																				            Helper.revertSwingHiDpiWorkaroundFonts(fontsOriginal);
																				        }
																				    }



																				    // Shuts the whole process down and never returns to
																				    // its caller. It logs which code asked to exit,
																				    // stops the watchdog, starts a thread that forces
																				    // the exit two seconds later, queues the orderly
																				    // cleanup on the Swing thread and then loops
																				    // forever, calling the platform exit every two
																				    // seconds.
																				    @Override
																				    public void exit(String reason) {
																				        StackTraceElement[]                stackTrace;
																				        StackTraceElement                  stackTraceElement = null;
																				        Thread                             thread;
																				        int                                level;

																				        // Frames 0 and 1 are getStackTrace and this method,
																				        // so the search starts at frame 2 and skips every
																				        // frame whose method name contains showError or
																				        // exit. For example, a call showError(message, true)
																				        // reaches this method through the inherited
																				        // showError, and the logged frame becomes the caller
																				        // of showError.
																				        stackTrace = Thread.currentThread().getStackTrace();
																				        if (stackTrace.length > 2) {
																				            stackTraceElement = stackTrace[2];

																				            level = 2;
																				            while (stackTraceElement.getMethodName().contains("showError") || stackTraceElement.getMethodName().contains("exit"))
																				                stackTraceElement = stackTrace[++level];
																				        }

																				        // applicationName comes from the inherited helper;
																				        // the reason text is logged as given.
																				        org.apache.logging.log4j.LogManager.getLogger(getClass()).info("Exiting {}, exited from: {} reason: {}", applicationName, stackTraceElement, reason);

																				        // Clears the static watchDog before any cleanup
																				        // starts; the startup timeout callback in main tests
																				        // the same field.
																				        DesktopClient.stopWatchDog();

																				        // Force the exit after 2 seconds in case the cleanup below hangs.
																				        thread = new Thread() {
																				                     @Override
																				                     public void run() {
																				                         try {
																				                             Thread.sleep(2000);
																				                         } catch (InterruptedException e) {
																				                         }
																				                         PlatformSpecific.get().exit(0);
																				                     }
																				                 };
																				        thread.start();

																				        // Orderly cleanup on the Swing thread: close the
																				        // windows, remove the tray icon, save a pending
																				        // configuration write, stop IPC and the platform
																				        // layer, then exit with status 0.
																				        Helper.runNowOrLaterIfNotSwingThread(() -> {
																				                                                 // close() passes exactly this reason when its last
																				                                                 // window has already been closed, so closing
																				                                                 // everything again is skipped; the two strings must
																				                                                 // stay identical or the windows would be closed a
																				                                                 // second time.
																				                                                 if (!"close called and no more windows open".equals(reason)) {
																				                                                     try {
																				                                                         // Passing false keeps each close from calling exit
																				                                                         // again for the last window; an exception is
																				                                                         // swallowed so that the tray, configuration and IPC
																				                                                         // steps still run.
																				                                                         DesktopClient.closeAll(false);
																				                                                     } catch (Exception e) {
																				                                                     }
																				                                                 }
																				                                                 if (trayHelper != null)
																				                                                     trayHelper.createOrDestroyTrayIcon(false);
																				                                                 // Writes only when the delayed-write timer is
																				                                                 // pending, so a change made less than a second
																				                                                 // before exiting is not lost.
																				                                                 writeConfigurationIfWaitingForWrite();
																				                                                 if (ipc != null)
																				                                                     ipc.stop();
																				                                                 PlatformSpecific.get().stop();
																				                                                 PlatformSpecific.get().exit(0);
																				                                             });

																				        // Keeps the calling thread here; if the cleanup
																				        // above hangs or is never run, the platform exit is
																				        // retried every two seconds.
																				        while (true) {
																				            try {
																				                Thread.sleep(2000);
																				            } catch (InterruptedException e) {
																				            }
																				            PlatformSpecific.get().exit(0);
																				        }
																				    }
																				};
	/**
	 * One listener object is shared by the panels of every window and added to each new panel in
	 * createFXPanel.
	 */
	protected static ForwardingMouseListener                  forwardingMouseListener = new ForwardingMouseListener();
	protected static CommandlineArguments                     commandlineArguments;
	protected static Logger                                   logger;
	/**
	 * Nesting counter, raised and lowered by incBlockUI and decBlockUI; while it is above zero the
	 * menu actions ignore clicks and onWindowActivated brings the open dialog to the front.
	 */
	protected static int                                      blockUI                 = 0;
	/**
	 * Stays null when the program is started with -disableIPC; exit checks for null before
	 * stopping it.
	 */
	protected static IPC                                      ipc;
	protected static Gson                                     gsonForConfiguration;
	/**
	 * Ensures at most one greeting per process; set on the first getGreetingOrLoadingText call and
	 * right away in the handover mode.
	 */
	private static boolean                                    greetingShown;
	/**
	 * Set from the -offscreen argument in main and never changed afterwards.
	 */
	private static boolean                                    startedInOffscreenMode;
	/**
	 * The active merged configuration, replaced by mainReadConfiguration, the handover read in
	 * main and setDesktopClientConfiguration.
	 */
	protected static DesktopClientConfiguration               desktopClientConfiguration;
	protected static WatchDog                                 watchDog;
	/**
	 * Non-null only while a delayed write is pending; writeConfigurationDelayed creates it and
	 * writeConfigurationNow stops and clears it.
	 */
	protected static Timer                                    writeConfigurationTimer;
	/**
	 * A CopyOnWriteArrayList, so the loops over it keep iterating over a snapshot while close()
	 * removes entries.
	 */
	protected static List<DesktopClient>                      desktopClients;
	protected static PlatformSpecific                         platformSpecific;
	protected static TrayHelper                               trayHelper;
	protected static ActionListener                           writeConfigurationActionListener;
	protected static ScreenSizeWatcherThread                  checkScreenSizeChangedWatcher;
	/**
	 * Non-null exactly while the settings are open; isSettingsOpened and getSeenFrom depend on it
	 * and onSettingsClosed clears it.
	 */
	protected static SettingsController                       settingsController;
	/**
	 * Stays null until readResources runs on the first DefaultLocaleChangedEvent, so the error
	 * text in main and getApplicationName both allow for null.
	 */
	protected static ResourceBundle                           resources;

	public String getTitle() {
	    return title;
	}



	/**
	 * IDMarker built from the window id in the constructor, so log lines of different windows can
	 * be told apart.
	 */
	protected Marker                                                   marker;
	/**
	 * Null before createWindow and after disposeWindow; delayed runnables re-check it because they
	 * may run after the window is gone.
	 */
	protected volatile SwingWindow                                     swingWindow;
	protected volatile WindowConfiguration                             configuration;
	/**
	 * Raised once for each scaling pass that came from a window resize event; read through
	 * getApplyBasePaneScalingRunCount.
	 */
	protected volatile int                                             applyBasePaneScalingRunCount = 0;
	/**
	 * Filled and cleared on the JavaFX thread by createFXPanel and createScene; onReplaceView
	 * swaps single entries.
	 */
	protected List<View>                                               views                        = new ArrayList<>();
	/**
	 * Null until the scene is built; createWindow waits on this object's monitor until it is set.
	 * In simple mode without size-from-content it is the same object as basePaneContainer.
	 */
	protected Parent                                                   basePane;
	protected Parent                                                   basePaneContainer;
	protected FXPanel                                                  fxPanel;
	/**
	 * While above zero, onBasePaneResized does nothing. applyScaling raises it for a resize-driven
	 * pass and a one-second JavaFX timer lowers it again, so the pane change caused by scaling
	 * does not resize the window once more.
	 */
	protected volatile int                                             ignoreBasePaneResized;
	protected SwingWindowMouseListener                                 swingWindowMouseListener     = new SwingWindowMouseListener(this);
	protected String                                                   title;
	/**
	 * Paint hooks registered by other code; firePaintHooks is true while the list is not empty.
	 */
	protected List<PaintHook>                                          paintHooks                   = new ArrayList<>();
	protected boolean                                                  firePaintHooks;
	/**
	 * Screen rectangle taken in createWindow; a screen-size event compares against it to decide
	 * between a full reset and a relayout.
	 */
	private Rectangle                                                  screenSizeOnWindowCreation;
	/**
	 * Registered in createWindow when the window's parent is another window, removed again in
	 * close. Every callback moves its work to the Swing thread before it touches the window.
	 */
	protected WindowChangedListener                                    parentWindowChangedListener  = new WindowChangedListener() {
																			                                // Applies the bounds, reads back which screen the
																			                                // window landed on, scales for that screen and
																			                                // applies the bounds a second time, so the final
																			                                // size uses the scale factors of the new screen
																			                                // rather than the old one.
																			                                private void moveWindowToItsPlace() {
																			                                    if (swingWindow != null) {
																			                                        swingWindow.applyWindowBounds(true, !configuration.isWindowSizeFromContent());
																			                                        configuration.setScreenFromWindow(swingWindow, true);
																			                                        applyScaling(configuration);
																			                                        swingWindow.applyWindowBounds(true, !configuration.isWindowSizeFromContent());
																			                                    }
																			                                }



																			                                @Override
																			                                public void onWindowBoundsChanged() {
																			                                    logger.info("Bounds of parent window have changed.");
																			                                    Helper.runLaterInSwingThread(() -> moveWindowToItsPlace());
																			                                }



																			                                // A re-created parent window needs the platform
																			                                // adjustment first, then the usual move; the null
																			                                // check covers a window disposed before the queued
																			                                // runnable runs.
																			                                @Override
																			                                public void onWindowCreated() {
																			                                    logger.info("Parent window was created.");
																			                                    Helper.runLaterInSwingThread(() -> {
																			                                                                     if (swingWindow != null) {
																			                                                                         platformSpecific.patchWindowForChangedParent(swingWindow, configuration);
																			                                                                         moveWindowToItsPlace();
																			                                                                     }
																			                                                                 });
																			                                }



																			                                @Override
																			                                public void onWindowClosed() {
																			                                    logger.info("Parent window was closed.");
																			                                    Helper.runLaterInSwingThread(() -> moveWindowToItsPlace());
																			                                }



																			                                // Only the platform adjustment is redone; position
																			                                // and scaling stay as they are.
																			                                @Override
																			                                public void onAlwaysOnTopChanged() {
																			                                    Helper.runLaterInSwingThread(() -> {
																			                                    												                                    if (swingWindow != null) 
																			                                    												                                        platformSpecific.patchWindowForChangedParent(swingWindow, configuration);
																			                                    												                                });
																			                                }
																			                            };
	/**
	 * Time the context menu was last shown or suppressed; the delayed menu in onMousePressed
	 * compares its saved copy with this value.
	 */
	protected long                                                     lastRightClickMenuShownAt;
	/**
	 * Zero means no reset is running; resetClient sets it to one and counts further requests until
	 * the reset runs again.
	 */
	protected static volatile int                                      countResetClientStatusRequested;

	public boolean isWindowDraggedByMouseInClientArea() {
	    return swingWindowMouseListener.isWindowDraggedByMouseInClientArea();
	}



	public void resetWindowDragging() {
	    swingWindowMouseListener.resetMovingPosIfMoving();
	}



	/**
	 * False only for a window whose application-level border is none while at least one view shows
	 * a label; every other case allows offscreen positions. The result is passed into each
	 * calcWindowPosition call here.
	 */
	public boolean isOffscreenConfigurationAllowed() {
	    if (configuration.getBorderType(WindowConfiguration.SeenFrom.APPLICATION).isNoneBorder()) {
	        for (View view : views) {
	            if (view.isDisplayingLabel())
	                return false;
	        }
	    }

	    return true;
	}



	/**
	 * The title field is updated on the calling thread right away, the Swing window title on the
	 * Swing thread. Without a window only an error is logged, and createWindow sets the title
	 * again after it has built a window.
	 */
	protected void setTitle(final String title) {
	    this.title = title;
	    Helper.runNowOrLaterIfNotSwingThread(() -> {
	                                             if (swingWindow == null) {
	                                                 logger.error(marker, "Cannot set caption, swingWindow is null");
	                                                 return;
	                                             }
	                                             swingWindow.setTitle(title);
	                                         });
	}



	/**
	 * Logs the caller's stack and ends the application instead of throwing, so no Swing-only code
	 * continues on a wrong thread.
	 */
	protected static void checkForSwingDispatchThread() {
	    if (!Helper.isSwingDispatchThread()) {
	        logger.error("Only calls from swing event dispatch thread are allowed but got called from: {}", Thread.currentThread().getName(), new Exception("Call stack:"));
	        applicationHelper.exit("Only calls from swing event dispatch thread are allowed, exiting.");
	    }
	}



	/**
	 * Can be called more than once; after the first call watchDog is null and nothing happens.
	 */
	public static void stopWatchDog() {
	    if (watchDog != null) {
	        watchDog.stop();
	        watchDog = null;
	    }
	}



	/**
	 * No effect without a window. The disposed event is fired while the window still exists, then
	 * listeners and children are detached, the JavaFX scene is dropped on the JavaFX thread and
	 * the window is disposed; an app bar finally lets AppBarManager recompute without it.
	 */
	public void disposeWindow() {
	    Container                                                       contentPane;
	    FXPanel                                                         fxPanel;

	    if (swingWindow != null) {
	        logger.info(marker, "disposeWindow - start");

	        EventBus.get().fireEvent(new WindowDisposedEvent(swingWindow));

	        // The local copy lets the queued JavaFX task clear the panel that belonged to this
	        // window even if createFXPanel later replaces the field.
	        fxPanel = this.fxPanel;

	        contentPane = swingWindow.getContentPane();
	        contentPane.removeMouseListener(swingWindowMouseListener);
	        contentPane.removeMouseMotionListener(swingWindowMouseListener);
	        contentPane.removeAll();

	        if (fxPanel != null) {
	            try {
	                // Any exception while releasing the scene is ignored so that the window is
	                // still disposed.
	                FXUtilities.jfxRunLaterIfNotPlatformThread(() -> fxPanel.setScene(null));
	            } catch (Exception e) {
	            }
	        }

	        swingWindow.dispose();
	        swingWindow = null;

	        // Comes after swingWindow is set to null, so the manager no longer sees this window
	        // among the app bars.
	        if (configuration.isAppBar())
	            AppBarManager.get().pushConfiguration();

	        logger.info(marker, "disposeWindow - finished");
	    }
	}



	/**
	 * Must run on the Swing dispatch thread and after createFXPanel, because the existing fxPanel
	 * is put into the new content pane. Any previous window is disposed first; the final setup
	 * waits until the JavaFX thread has set basePane.
	 */
	public void createWindow(boolean validateAppBar) {
	    checkForSwingDispatchThread();

	    logger.info(marker, "createWindow - started");

	    disposeWindow();

	    configuration.invalidateScreenData(); // Re-read screen sizes.

	    // When another app bar already occupies this screen, an error is shown and this window is
	    // changed into a normal window; the change is made in the configuration itself.
	    if (configuration.isAppBar() && validateAppBar && AppBarManager.get().screenAlreadyUsed(configuration)) {
	        getApplicationHelper().showError(resources.getString("DesktopClient.errorDuplicateAppBar"), false);
	        configuration.setAppBar(false);
	    }

	    // Kept so that a later ScreenSizeChangedEvent can tell whether this window's screen really
	    // changed size.
	    screenSizeOnWindowCreation = configuration.getScreenRectangle();

	    platformSpecific.setWindowLookAndFeel(configuration);

	    swingWindow = SwingWindow.create(this, configuration);

	    swingWindow.init();

	    if (configuration.isAppBar())
	        AppBarManager.get().pushConfiguration();

	    swingWindow.setSymbol(applicationHelper.getImage("applicationIcon.png").getImage());
	    setTitle(configuration.getName() == null ? applicationHelper.getApplicationName() : configuration.getName());

	    // The null layout leaves the panel exactly where applyFXPanelPositionInWindow and the
	    // sizing methods put it; the mouse listener gives dragging and the context menu on the
	    // pane.
	    ContentPane contentPane;
	    contentPane = new ContentPane(this);
	    contentPane.setLayout(null);
	    contentPane.addMouseListener(swingWindowMouseListener);
	    contentPane.addMouseMotionListener(swingWindowMouseListener);
	    contentPane.add((Component)fxPanel);
	    swingWindow.setContentPane(contentPane);
	    // Lays the new pane out now: the first fade can place the window by the pane's size before
	    // the window is shown.
	    swingWindow.getWindow().validate();
	    swingWindow.applyWindowColor(configuration);

	    Runnable runnable;
	    // Finishes the window once the scene exists; it requeues itself on the Swing thread while
	    // basePane is still null.
	    runnable = new Runnable() {
	        @Override
	        public void run() {
	            Timer timer;

	            // The window may have been disposed while this runnable was queued.
	            if (swingWindow == null)
	                return;

	            // Wait for the scene to be created on the JavaFX thread.
	            try {
	                // Checks again under the monitor, then waits at most 500 ms; the JavaFX task
	                // in createFXPanel calls notifyAll after setting the scene. A scene that needs
	                // 1.2 s therefore takes two requeues, and other Swing events run between the
	                // attempts instead of blocking the thread.
	                if (basePane == null) {
	                    synchronized (DesktopClient.this) {
	                        if (basePane == null)
	                            DesktopClient.this.wait(500);
	                    }

	                    if (basePane == null) {
	                        // Not ready yet, try again later.
	                        Helper.runLaterInSwingThread(this);
	                        return;
	                    }
	                }
	            } catch (InterruptedException e) {
	                // An interrupt ends the setup here and the window stays invisible.
	                logger.error("Error waiting for basePane", e);
	                return;
	            }

	            if (swingWindow == null)
	                return;

	            // The window gets its content size before it is made visible, so it does not
	            // appear with a wrong size first.
	            applyBasePaneSizeToWindowSize(configuration);

	            swingWindow.setVisible(true);

	            swingWindow.initWindowListener();

	            // Rule positions apply only in normal operation, not while settings are open or in
	            // offscreen mode.
	            if (!isSettingsOpenedOrOpenedInOffscreenMode())
	                RuleHelper.applyRuleWindowPosition(desktopClientConfiguration.getRules(), configuration.getId());

	            // Only ordinary windows react to user resizing; app bars, fullscreen windows and
	            // taskbar add-ins are sized by this code alone.
	            if (!configuration.isAppBarOrFullscreenOrTaskbarAddin())
	                swingWindow.initWindowSizeListener();

	            if (isSettingsOpenedOrOpenedInOffscreenMode()) {
	                boolean isLinux;

	                isLinux = platformSpecific instanceof de.brataLio.platform.PlatformLinux;

	                // On Linux the window stays invisible and is pushed behind all other windows every 500 ms.
	                swingWindow.setOpacity(isLinux ? 0 : 1);
	                if (isLinux) {
	                    // Repeats every 500 ms with no end; it stops only when toBack throws, as
	                    // it does with a NullPointerException once swingWindow is null.
	                    timer = new Timer(500, event -> {
	                                               try {
	                                                   swingWindow.getWindow().toBack();
	                                               } catch (Exception e) {
	                                                   ((Timer)event.getSource()).stop();
	                                                   return;
	                                               }
	                                           });
	                    timer.setRepeats(true);
	                    timer.start();

	                    swingWindow.setFinishedInitializing(true);
	                }
	            } else {
	                // Normal operation: bring the window to the front, then fade it in from a
	                // one-second timer.
	                platformSpecific.bringWindowToTop(swingWindow.getWindow());

	                // Fade in after one second.
	                timer = new Timer(1000, (event) -> {
	                                            if (swingWindow != null) {
	                                                // A window that the rules hide is marked invisible
	                                                // before the fade, so the fade does not show it.
	                                                if (RuleHelper.RuleWindowVisibility.HIDE.equals(RuleHelper.getRuleWindowVisibility(desktopClientConfiguration.getRules(), configuration.getId())))
	                                                    swingWindow.setTemporaryVisibility(false);

	                                                swingWindow.fadeToOpacity(configuration.getOpacity());

	                                                swingWindow.setFinishedInitializing(true);
	                                            }
	                                        });
	                timer.setRepeats(false);
	                timer.start();
	            }

	            // App bars, fullscreen windows and taskbar add-ins get their panel size and
	            // position one Swing event later, after showing the window has settled its bounds.
	            if (configuration.isAppBarOrFullscreenOrTaskbarAddin())
	                Helper.runLaterInSwingThread(() -> {
	                                                 if (swingWindow != null) {
	                                                     applyFXPanelSizeinWindow();
	                                                 }
	                                             });

	            // Listeners get the window only after it is visible and its listeners are in
	            // place.
	            EventBus.get().fireEvent(new WindowCreatedEvent(swingWindow));

	            platformSpecific.addScreenReaderListener(swingWindow, DesktopClient.this);

	            // A window placed relative to another window listens for that window's changes,
	            // then aligns its screen, scaling and bounds once, the way moveWindowToItsPlace
	            // does.
	            if (WindowConfiguration.Parent.WINDOW.equals(configuration.getParent(WindowConfiguration.SeenFrom.APPLICATION))) {
	                platformSpecific.addWindowPropertiesChangedListener(configuration.getParentWindowIdentifier(WindowConfiguration.SeenFrom.APPLICATION), parentWindowChangedListener);

	                configuration.setScreenFromWindow(swingWindow, true);
	                applyScaling(configuration);
	                swingWindow.applyWindowBounds(true, !configuration.isWindowSizeFromContent());
	            }

	            logger.info(marker, "createWindow - finished");
	        }
	    };

	    // The first attempt runs synchronously inside createWindow; only the retries are queued.
	    runnable.run();
	}



	public static boolean isSettingsOpenedOrOpenedInOffscreenMode() {
	    if (isSettingsOpened() || isStartedInOffscreenMode())
	        return true;

	    return false;
	}



	public static boolean isStartedInOffscreenMode() {
	    return startedInOffscreenMode;
	}



	/**
	 * App bar: the position is computed from origin (0, 0) with the panel size, made relative to
	 * the screen, and the axis across the bar is set to zero. A two-pixel border adds 2 on the
	 * right or bottom side and the extra spacing adds 2 on the left or top side; a RIGHT bar with
	 * a border ends at x = 2. applyBasePaneSizeToWindowSize adds the same pixels to the window
	 * size.
	 */
	public void applyFXPanelPositionInWindow(WindowConfiguration configuration) {
	    Point             location;
	    Rectangle         screenRectangleForCalculations;

	    if (configuration.isAppBar()) {
	        location = configuration.calcWindowPosition(new Point(0, 0), fxPanel.getSize(), true, new Insets(0, 0, 0, 0), isOffscreenConfigurationAllowed()).getLocation();
	        screenRectangleForCalculations = configuration.getRectangleForCalculations(null);

	        // relative to the screen
	        location = new Point(location.x - screenRectangleForCalculations.x, location.y - screenRectangleForCalculations.y);
	        if (configuration.getAppBarSide().isHorizontal()) {
	            location.y = 0;
	        } else {
	            location.x = 0;
	        }

	        if (configuration.isAppBarBorder()) {
	            if (Side.RIGHT.equals(configuration.getAppBarSide()))
	                location.x += 2;
	            else if (Side.BOTTOM.equals(configuration.getAppBarSide()))
	                location.y += 2;
	        }

	        if (configuration.isInsertSpaceBetweenAppBarAndMonitor()) {
	            if (Side.LEFT.equals(configuration.getAppBarSide()))
	                location.x += 2;
	            else if (Side.TOP.equals(configuration.getAppBarSide()))
	                location.y += 2;
	        }

	        // The location is set only when it changed, which avoids needless moves and log lines.
	        if (!fxPanel.getLocation().equals(location)) {
	            logger.info(marker, "Setting fxPanel location {} its size is {}", location, fxPanel.getSize());
	            fxPanel.setLocation(location);
	        }
	    } else if (configuration.isFullscreen() || configuration.isTaskbarAddin(WindowConfiguration.SeenFrom.APPLICATION)) {
	        Rectangle rectangle = configuration.calcFXPanelPositionInIndependentWindow(swingWindow, configuration.isWindowSizeFromContent() ? fxPanel.getSize() : null);
	        if (configuration.isWindowSizeFromContent()) {
	            Point location2 = rectangle.getLocation();
	            if (!fxPanel.getLocation().equals(location2)) {
	                logger.info(marker, "Setting fxPanel location: {}", location2);
	                fxPanel.setLocation(location2);
	            }
	        } else {
	            if (!rectangle.equals(fxPanel.getBounds())) {
	                logger.info(marker, "Setting fxPanel bounds: {}", rectangle);
	                fxPanel.setBounds(rectangle);
	            }
	        }
	    }
	}



	/**
	 * Uses the scale factors stored in the configuration; they are not treated as window sizes.
	 */
	public void applyScaling(WindowConfiguration configuration) {
	    applyScaling(configuration.getScaleX(true), configuration.getScaleY(true), false, false);
	}



	/**
	 * Runs on the JavaFX thread. From a window event, scaleX and scaleY are the new client width
	 * and height and become factors by dividing by the content size, limited to 0.1 up to ten
	 * times the OS scale factor. Example: client width 1200 and content width 800 give 1.5; client
	 * width 20 gives 0.025, which is raised to 0.1.
	 */
	public void applyScaling(double scaleX, double scaleY, boolean wasFromWindowEvent, boolean isResetAfterTimer) {
	    FXUtilities.jfxRunLaterIfNotPlatformThread(new Runnable() {
	                                                   @Override
	                                                   public void run() {
	                                                       Dimension currentSize;
	                                                       Dimension2D currentWebSize;
	                                                       double     currentWebSizeWidth;
	                                                       double     currentWebSizeHeight;
	                                                       Bounds     layoutBounds;
	                                                       int        angle;
	                                                       View       view;
	                                                       double     scaleXToSet;
	                                                       double     scaleYToSet;

	                                                       // From a window event, scaleX and scaleY are the new client size and get converted to scale factors.
	                                                       if (wasFromWindowEvent) {
	                                                           double scaleXFactor;
	                                                           double scaleYFactor;

	                                                           // A simple window with exactly one view is measured
	                                                           // by that view's content; until its node exists and
	                                                           // its width is above zero nothing happens.
	                                                           if (configuration.isSimpleDataSourceMode() && views.size() == 1) {
	                                                               view = views.get(0);
	                                                               currentSize = view.getContentSize();

	                                                               if (view.getContainer().getNode() == null || currentSize.width == 0) {
	                                                                   // The return comes before ignoreBasePaneResized is
	                                                                   // raised, so no timer has to lower it again.
	                                                                   return; // content not loaded yet
	                                                               }

	                                                               angle = (int)configuration.getAngle(true);

	                                                               currentWebSize = view.getContentSize();
	                                                               currentWebSizeWidth = currentWebSize.getWidth();
	                                                               currentWebSizeHeight = currentWebSize.getHeight();
	                                                               // For a view turned by 90 or 270 degrees the axes
	                                                               // swap. Example: client 600 x 1000 with content 800
	                                                               // x 500 gives scaleX = 1000 / 800 = 1.25 and scaleY
	                                                               // = 600 / 500 = 1.2.
	                                                               if (angle == 90 || angle == 270) {
	                                                                   scaleXFactor = scaleY / currentWebSizeWidth;
	                                                                   scaleYFactor = scaleX / currentWebSizeHeight;
	                                                               } else {
	                                                                   scaleXFactor = scaleX / currentWebSizeWidth;
	                                                                   scaleYFactor = scaleY / currentWebSizeHeight;
	                                                               }
	                                                           } else {
	                                                               // A grid window is measured by the layout bounds of
	                                                               // the whole base pane.
	                                                               layoutBounds = basePane.getLayoutBounds();
	                                                               scaleXFactor = scaleX / layoutBounds.getWidth();
	                                                               scaleYFactor = scaleY / layoutBounds.getHeight();
	                                                           }
	                                                           // Suppresses onBasePaneResized until the one-second
	                                                           // timer below lowers the counter again.
	                                                           ignoreBasePaneResized++;
	                                                           scaleXToSet = Math.max(Math.min(scaleXFactor, 10 * configuration.getOSScaleFactor(WindowConfiguration.ScalableProperty.scaleX)), 0.1);
	                                                           scaleYToSet = Math.max(Math.min(scaleYFactor, 10 * configuration.getOSScaleFactor(WindowConfiguration.ScalableProperty.scaleY)), 0.1);
	                                                       } else {
	                                                           scaleXToSet = scaleX;
	                                                           scaleYToSet = scaleY;
	                                                       }

	                                                       if (wasFromWindowEvent) {
	                                                           // A reset-after-timer pass only sets temporary scale
	                                                           // values, while any other resize pass stores the new
	                                                           // scale in the configuration.
	                                                           if (isResetAfterTimer) {
	                                                               configuration.setTemporaryScaleX(scaleXToSet);
	                                                               configuration.setTemporaryScaleY(scaleYToSet);
	                                                           } else {
	                                                               configuration.setScaleX(scaleXToSet);
	                                                               configuration.setScaleY(scaleYToSet);
	                                                           }
	                                                       }

	                                                       // The single view of a simple window scales its own
	                                                       // web view from its config; otherwise the base pane
	                                                       // node itself gets the factors.
	                                                       if (configuration.isSimpleDataSourceMode() && views.size() == 1) {
	                                                           view = views.get(0);
	                                                           view.applyWebViewScaling(view.getConfig(), wasFromWindowEvent, true);
	                                                       } else {
	                                                           basePane.setScaleX(scaleXToSet);
	                                                           basePane.setScaleY(scaleYToSet);
	                                                       }

	                                                       if (wasFromWindowEvent) {
	                                                           FXUtilities.startJFXTimer(Duration.seconds(1), false, new JFXTimerCallback() {
	                                                                                                                     @Override
	                                                                                                                     public void call() {
	                                                                                                                         ignoreBasePaneResized--;
	                                                                                                                     }

	                                                                                                                 });
	                                                           applyBasePaneScalingRunCount++;
	                                                       }
	                                                   }
	                                               });
	}



	/**
	 * Only stores the configuration and subscribes to screen-size events on the Swing thread; init
	 * builds the panel and the window, and close unsubscribes.
	 */
	public DesktopClient(WindowConfiguration configuration) {
	    super();
	    this.configuration = configuration;
	    marker = new IDMarker(configuration.getId());
	    EventBus.get().addEventListener(ScreenSizeChangedEvent.class, ExecutionContext.SWING, this);
	}



	/**
	 * The panel must exist before the window, because createWindow puts fxPanel into the new
	 * content pane.
	 */
	public void init(boolean sanityCheckAppBar) {
	    createFXPanel();
	    createWindow(sanityCheckAppBar);
	}



	/**
	 * On the JavaFX thread every view shows the loading label, drops its web view and loads its
	 * URL again.
	 */
	public void resetViews() {
	    FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
	                                                   for (View view : views) {
	                                                       view.setContentLabel("pleaseWaitLabel", resources.getString("DesktopClient.loading"));
	                                                       view.resetWebView();
	                                                       view.loadUrl();
	                                                   }
	                                               });
	}



	/**
	 * Swing thread only. TransparencyFixPanel is used only when that option is on, both stored
	 * scales are exactly 1.0 and there is exactly one view; otherwise MyFXPanel. A content-sized
	 * panel starts hidden until applyBasePaneSizeToWindowSize shows it.
	 */
	public void createFXPanel() {
	    FXPanel            oldFXPanel;

	    checkForSwingDispatchThread();

	    oldFXPanel = fxPanel;
	    fxPanel = null;

	    if (configuration.isFixTransparency()) {
	        if (configuration.getScaleX(false) == 1.0 && configuration.getScaleY(false) == 1.0 && configuration.getViews().size() == 1) {
	            logger.info(marker, "Initializing TransparencyFixPanel");
	            fxPanel = new TransparencyFixPanel(this);
	        } else {
	            logger.warn("Transparencyfix only works with one view and no scaling.");
	        }
	    }

	    if (fxPanel == null) {
	        logger.info(marker, "Initializing FXPanel");
	        fxPanel = new MyFXPanel(this);
	    }

	    fxPanel.setOpaque(false);
	    fxPanel.setVisible(!configuration.isWindowSizeFromContent());
	    fxPanel.addMouseListener(forwardingMouseListener);

	    FXUtilities.jfxRunLaterIfNotPlatformThread(new Runnable() {
	                                                   // Records which panel this task belongs to; if
	                                                   // createFXPanel runs again before the task, fxPanel
	                                                   // differs and the outdated task only releases the
	                                                   // old scene.
	                                                   final FXPanel compare = fxPanel;



	                                                   @Override
	                                                   public void run() {
	                                                       if (oldFXPanel != null)
	                                                           oldFXPanel.setScene(null); // please release all resources
	                                                       if (compare != fxPanel)
	                                                           return;

	                                                       try {
	                                                           // The old views are disposed and removed before
	                                                           // createScene adds new ones, so views never holds
	                                                           // both sets.
	                                                           for (View view : views)
	                                                               view.dispose();
	                                                           views.clear();

	                                                           // createScene sets basePane; onBasePaneResized then
	                                                           // sizes a window that already exists, and notifyAll
	                                                           // wakes createWindow's wait.
	                                                           compare.setScene(createScene(configuration));
	                                                           onBasePaneResized();
	                                                           synchronized (DesktopClient.this) {
	                                                               DesktopClient.this.notifyAll();
	                                                           }
	                                                       } catch (Exception e) {
	                                                           // A failure shows the error dialog without exiting
	                                                           // the application.
	                                                           applicationHelper.showError(resources.getString("DesktopClient.error"), e, false);
	                                                       }
	                                                   }
	                                               });
	}



	/**
	 * The new view is added at the end of the list, so the order of views may change.
	 */
	public void onReplaceView(View oldView, View newView) {
	    views.remove(oldView);
	    views.add(newView);
	}



	/**
	 * Two layouts. A simple configuration with exactly one view puts that view straight into the
	 * base pane and may show the greeting; any other configuration places each view in its own
	 * AutoSizePane at its grid cell, inside an AutoSizePane container when sized from content or a
	 * ZoomableScrollPane otherwise. Both get the window rotation, the zoom keys, scaling, the
	 * style sheet and a transparent fill.
	 */
	protected Scene createScene(WindowConfiguration configuration) {
	    int                i;
	    View               view;
	    Node               webView;

	    if (DataSourceMode.SIMPLE.equals(configuration.getDataSourceMode()) && (configuration.getViews().size() == 1)) {
	        createBasePanesForSimpleMode(configuration);

	        i = 0;
	        basePane.setRotate(configuration.getAngle(true));

	        addZoomKeyHandler(basePane);

	        ViewConfiguration viewConfiguration2;
	        viewConfiguration2 = configuration.getViews().get(i);
	        // The view takes the window's size-from-content settings before it is created.
	        viewConfiguration2.setSizeFromContent(configuration.isWindowSizeFromContent());
	        viewConfiguration2.setSizeFromContentIsAllowedToShrink(configuration.isWindowSizeFromContentIsAllowedToShrink());
	        view = new View(this, viewConfiguration2, (ContentPaneInterface)basePane);
	        // Only a simple window can show the greeting; grid views always show the loading text.
	        view.setContentLabel("pleaseWaitLabel", getGreetingOrLoadingText());
	        views.add(view);
	        view.start();
	    } else {
	        basePane = new GridPane();
	        ((GridPane)basePane).setAlignment(Pos.CENTER);
	        ((GridPane)basePane).setHgap(configuration.getGridElementGap());
	        ((GridPane)basePane).setVgap(configuration.getGridElementGap());
	        i = 0;
	        basePane.setRotate(configuration.getAngle(true));

	        addZoomKeyHandler(basePane);

	        for (ViewConfiguration viewConfiguration2 : configuration.getViews()) {
	            AutoSizePane gridElement = new AutoSizePane();
	            ((GridPane)basePane).add(gridElement, viewConfiguration2.getGridX(), viewConfiguration2.getGridY());

	            view = new View(this, viewConfiguration2, gridElement);
	            webView = view.getWebView();
	            // The pre-increment numbers the web views "1", "2" and so on in configuration
	            // order.
	            webView.setId(String.valueOf(++i));
	            view.setContentLabel("pleaseWaitLabel", resources.getString("DesktopClient.loading"));
	            views.add(view);
	            view.start();
	        }

	        if (configuration.isWindowSizeFromContent())
	            basePaneContainer = new AutoSizePane();
	        else
	            basePaneContainer = new ZoomableScrollPane();
	        ((ContentPaneInterface)basePaneContainer).setNode(basePane);
	    }

	    // The scale comes from the configuration, since no window exists yet.
	    applyScaling(configuration);

	    // Uses the field, not the parameter; the listener is added only when this window is sized
	    // from its content.
	    if (this.configuration.isWindowSizeFromContent()) {
	        ((Node)basePaneContainer).boundsInLocalProperty().addListener(new BasePaneBoundsChangedListener(this));
	    }
	    Scene scene = new Scene(basePaneContainer);
	    scene.getStylesheets().setAll(getClass().getResource("resources/DesktopClient.css").toExternalForm());
	    // The transparent fill lets the window colour and opacity show through the parts the
	    // content leaves empty.
	    scene.setFill(Color.TRANSPARENT);
	    return scene;
	}



	/**
	 * Greets only on the first call in the process and only when the platform reports a first name
	 * longer than two characters. The key is "Greeting." plus the two-digit hour, such as
	 * "Greeting.09"; one of its variants split at '|' is chosen at random and gets the name with a
	 * capital first letter, so "aNNa" becomes "Anna". Every other call returns the loading text.
	 */
	private String getGreetingOrLoadingText() {
	    String                             firstname;
	    String                             greetings;
	    List<String>                       greeting;

	    if (!greetingShown) {
	        // Set before the name check, so a first call that cannot greet still uses up the
	        // greeting.
	        greetingShown = true;

	        firstname = platformSpecific.getUserFirstName();

	        if (firstname != null && firstname.length() > 2) {
	            greetings = resources.getString("Greeting." + DateTimeFormatter.ofPattern("HH").format(LocalTime.now()));
	            if (greetings != null) {
	                greeting = Splitter.on('|').splitToList(greetings);
	                firstname = firstname.substring(0, 1).toUpperCase() + firstname.substring(1).toLowerCase();
	                return String.format(greeting.get(Helper.getRandom().nextInt(greeting.size())), firstname);
	            }
	        }
	    }
	    return resources.getString("DesktopClient.loading");
	}



	/**
	 * The zoom keys are added only when the user has the right to scale windows in the settings.
	 */
	private void addZoomKeyHandler(Parent basePane) {

	    if (getDesktopClientConfiguration().hasRightTo(UserRight.settingsWindowScaling)) {
	        basePane.setOnKeyPressed(new ZoomKeyHandler(this));
	    }
	}



	/**
	 * Sized from content: two nested AutoSizePanes, the outer one being the container. Otherwise a
	 * single SizeContentPanel2 serves as both pane and container.
	 */
	protected void createBasePanesForSimpleMode(WindowConfiguration configuration) {
	    if (configuration.isWindowSizeFromContent()) {
	        basePane = new AutoSizePane();
	        basePaneContainer = new AutoSizePane();
	        ((AutoSizePane)basePaneContainer).getChildren().add(basePane);
	    } else {
	        basePaneContainer = new SizeContentPanel2();
	        basePane = basePaneContainer;
	    }
	}



	public WindowConfiguration getConfiguration() {
	    return configuration;
	}



	/**
	 * Synchronized on this instance, like the wait in createWindow. It does nothing without a
	 * window or while scaling suppresses resize feedback.
	 */
	public synchronized void onBasePaneResized() {
	    if (swingWindow == null || ignoreBasePaneResized > 0)
	        return;
	    applyBasePaneSizeToWindowSize(configuration);
	}



	/**
	 * A simple window of fixed size takes the size computed for the window; any other window takes
	 * its container's local bounds, cut to whole pixels. The position is applied after the size.
	 */
	public synchronized void applyFXPanelSizeinWindow() {
	    Bounds            bounds;
	    Dimension         size;

	    if (basePaneContainer != null) {
	        if (configuration.isSimpleDataSourceMode() && !configuration.isWindowSizeFromContent()) {
	            size = configuration.calcWindowPosition(getSwingWindow(), false, isOffscreenConfigurationAllowed()).getSize();
	        } else {
	            bounds = basePaneContainer.getBoundsInLocal();
	            size = new Dimension((int)bounds.getWidth(), (int)bounds.getHeight());
	        }
	        fxPanel.setSize(size);
	        applyFXPanelPositionInWindow(configuration);
	    }
	}



	public Parent getBasePaneContainer() {
	    return basePaneContainer;
	}



	/**
	 * The window size is the container's bounds, cut to whole pixels, plus the app bar's extra
	 * pixels: two for a border and two for spacing. Example: bounds 300.7 x 80.2 on a horizontal
	 * bar with both gives 300 x 84. The Swing part waits while the user moves or sizes the window,
	 * then sizes app bars and content-sized windows and shows the panel; other windows are left
	 * alone.
	 */
	public void applyBasePaneSizeToWindowSize(WindowConfiguration configuration) {
	    Bounds            bounds;
	    int               left;
	    int               top;
	    int               thickness;
	    Dimension         sizeToSet;

	    if (basePaneContainer == null) {
	        return;
	    }
	    bounds = basePaneContainer.getBoundsInLocal();

	    left = 0;
	    top = 0;

	    if (configuration.isAppBar()) {
	        thickness = 0;
	        if (configuration.isAppBarBorder()) {
	            thickness += 2;
	        }

	        if (configuration.isInsertSpaceBetweenAppBarAndMonitor()) {
	            thickness += 2;
	        }

	        if (configuration.getAppBarSide().isHorizontal()) {
	            top += thickness;
	        } else {
	            left += thickness;
	        }
	    }

	    sizeToSet = new Dimension((int)bounds.getWidth() + left, (int)bounds.getHeight() + top);
	    Helper.runNowOrLaterIfNotSwingThread(new Runnable() {
	                                             @Override
	                                             public void run() {
	                                                 // On Windows, while a move or resize is running, the
	                                                 // same runnable is handed over to run again when it
	                                                 // ends.
	                                                 if (platformSpecific instanceof PlatformWindows && ((PlatformWindows)platformSpecific).isWindowMovingOrSizing(swingWindow)) {
	                                                     ((PlatformWindows)platformSpecific).runWhenWindowStopsMovingOrSizing(swingWindow, this);
	                                                     return;
	                                                 }

	                                                 if (configuration.isAppBarOrFullscreenOrTaskbarAddin()) {
	                                                     if (swingWindow != null) {

	                                                         if (configuration.isFullscreen()) {
	                                                             swingWindow.applyWindowBounds(true, true);
	                                                         } else {
	                                                             swingWindow.applyWindowBounds(true, true, sizeToSet);
	                                                         }

	                                                         fxPanel.setSize(sizeToSet);
	                                                         applyFXPanelPositionInWindow(configuration);
	                                                         fxPanel.setVisible(true);
	                                                     }
	                                                 } else if (configuration.isWindowSizeFromContent()) {
	                                                     if (swingWindow != null) {
	                                                         // The client size is set before the bounds are
	                                                         // applied, and the bounds use that same size.
	                                                         swingWindow.setClientSizeWithoutInvokingEvents(sizeToSet);
	                                                         swingWindow.applyWindowBounds(true, false, sizeToSet);
	                                                         fxPanel.setVisible(true);
	                                                     }
	                                                 }
	                                             }
	                                         });
	}



	public SwingWindow getSwingWindow() {
	    return swingWindow;
	}



	/**
	 * Swing thread only. Every close removes its client from the list, so the loop ends; false
	 * keeps each close from exiting the application.
	 */
	public static void closeAll(boolean exitIfLastWindow) {
	    checkForSwingDispatchThread();
	    while (desktopClients.size() > 0)
	        desktopClients.get(0).close(exitIfLastWindow);
	}



	/**
	 * Only for JavaFX versions below 18: when webview-patch.jar exists in the application folder,
	 * the process attaches to itself by its own process id and loads the jar as an agent. The
	 * attach handle is always detached, and any failure is only logged, so startup goes on.
	 */
	protected static void patchJavaFXWebView() {
	    VirtualMachine                     vm;
	    Path                               agentFile;

	    if (!Helper.isJavaFXMinimumVersion(18)) {

	        agentFile = applicationHelper.getApplicationFolder().resolve("webview-patch.jar");

	        if (Files.exists(agentFile)) {
	            try {
	                vm = VirtualMachine.attach(String.valueOf(platformSpecific.getPid()));
	                try {
	                    vm.loadAgent(agentFile.toString());
	                    logger.info("Loaded agent file '{}'.", agentFile);
	                } finally {
	                    vm.detach();
	                }
	            } catch (Exception e) {
	                logger.error("Could not load agent file '{}' reason:", agentFile, e);
	            }
	        } else {
	            logger.warn("Agent file '{}' does not exist.", agentFile);
	        }
	    }
	}



	/**
	 * Program entry. Special arguments may run another task and return first; after that come
	 * logging, process checks, system properties, configuration support, the handover read, and
	 * the GUI runnable on the Swing thread, which also handles other instances through IPC. The
	 * main thread waits on a latch until the runnable finishes.
	 */
	public static void main(String[] args) {
	    boolean                            vm;
	    Path                               hashesFolder;
	    Path                               log4jConfigFile;
	    DelayedStackTraceLogger            delayedStackTracePrinter;
	    List<String>                       commandLineStringList;
	    String                             commandLine;
	    List<String>                       commandLineWithoutDetach;
	    String                             detachCommandLine;
	    Path                               folderTrustJks;
	    Path                               folderTrust;
	    Path                               folder;
	    Thread                             checkForEclipseTerminationThread;
	    boolean                            readFinishedFileLocations;
	    ProcessBuilder                     processBuilder;
	    CountDownLatch                     countDownLatch;
	    Runnable                           runnable;
	    String                             className;
	    Method                             mainMethod;

	    try {
	        commandlineArguments = new CommandlineArguments(args);

	        // Runs the RDP transport on the Swing thread and returns without starting the client.
	        if (commandlineArguments.isCommandLineArgumentSetIgnoreCase("-rdptransport")) {
	            SwingUtilities.invokeAndWait(() -> Helper.openRDPTransport());
	            return;
	        }

	        // "execute" names a class whose static main gets the same arguments; the client itself
	        // does not start.
	        if ((className = commandlineArguments.getParameter("execute")) != null) {
	            try {
	                mainMethod = Class.forName(className).getDeclaredMethod("main", new Class<?>[] { String[].class });
	                mainMethod.invoke(null, new Object[] { args });
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            return;
	        }

	        // The handover mode is chosen by an environment variable, not an argument; it skips
	        // console output and the greeting and reads the configuration from standard input
	        // later.
	        vm = "workaroundVM".equals(System.getenv("desktopClientMode"));

	        startedInOffscreenMode = commandlineArguments.contains("-offscreen");

	        hashesFolder = applicationHelper.getApplicationHome().resolve("hashes");

	        if (vm) {
	            greetingShown = true;
	        } else {
	            System.out.print(getApplicationName(true, true));
	            System.out.println(" started.");

	            // Optional delay in milliseconds before startup; a missing or unreadable value
	            // gives 0 and no sleep.
	            int startDelay = Helper.getAsInteger(commandlineArguments.getParameter("startDelay"), 0);
	            if (startDelay > 0) {
	                try {
	                    Thread.sleep(startDelay);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }

	            // Move the home folder over from the old "Wallboard" location.
	            if ("Wallboard Client".equals(applicationHelper.getApplicationName())) {
	                // With home A/B/C the old home is A/<old name>/C: the sibling of the parent
	                // folder with the same relative child. The whole folder is moved, then its
	                // update subfolder is moved back to the old location; any error is ignored.
	                Path applicationHome = applicationHelper.getApplicationHome();
	                if (!Files.isDirectory(applicationHome)) {
	                    Path parentFolder = applicationHome.getParent();
	                    Path oldHome = parentFolder.resolveSibling("Wallboard").resolve(parentFolder.relativize(applicationHome));
	                    if (Files.isDirectory(oldHome)) {
	                        try {
	                            Files.createDirectories(parentFolder);
	                            Files.move(oldHome, applicationHome);
	                            Path updateFolder = applicationHome.resolve("update");
	                            if (Files.exists(updateFolder)) {
	                                Files.createDirectories(oldHome);
	                                Files.move(updateFolder, oldHome.resolve("update"));
	                            }
	                        } catch (Exception e) {
	                        }
	                    }
	                }
	            }

	            // On the first run the hashes folder is created and earlier
	            // super_configuration*.json files from the home folder are moved into it,
	            // replacing files of the same name.
	            if (!Files.isDirectory(hashesFolder)) {
	                Files.createDirectories(hashesFolder);
	                try (Stream<Path> homeEntries = Files.list(applicationHelper.getApplicationHome())) {
	                homeEntries.forEach(path -> {
	                                                                                String                             name = path.getFileName().toString();

	                                                                                if (name.startsWith("super_configuration") && name.endsWith(".json"))
	                                                                                    try {
	                                                                                        Files.move(path, hashesFolder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
	                                                                                    } catch (Exception e) {
	                                                                                    }
	                                                                            });
	                }
	            }
	        }

	        try {
	            readFinishedFileLocations = false;
	            // A readable file named by the log4jconfiguration parameter has priority;
	            // otherwise the bundled configuration is used together with the
	            // super_log4jconfiguration.xml path in the hashes folder. A failure only prints a
	            // stack trace.
	            if (commandlineArguments.hasParameter("log4jconfiguration")) {
	                log4jConfigFile = Paths.get(commandlineArguments.getParameter("log4jconfiguration"));
	                if (Files.isReadable(log4jConfigFile)) {
	                    if (!vm) {
	                        System.out.print("Using Log4jConfiguration file ");
	                        System.out.println(log4jConfigFile);
	                    }

	                    Configurator.initialize("config", log4jConfigFile.toString());

	                    readFinishedFileLocations = true;
	                }
	            }

	            if (!readFinishedFileLocations) {
	                applicationHelper.initLog4j2(ApplicationHelper.ResourceLoader.getResourcePath() + "log4jconfiguration.xml", hashesFolder.resolve("super_log4jconfiguration.xml"));
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        // Until this point only System.out and printStackTrace are available; the logger
	        // exists from here on.
	        logger = org.apache.logging.log4j.LogManager.getLogger(DesktopClient.class);
	        // Logs every uncaught exception. For one exact message from the AWT event dispatch
	        // thread it also restarts the application through the platform layer.
	        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
	                                                      logger.error("Uncaught exception", e);

	                                                      String msg = e.getMessage();

	                                                      if (msg != null && msg.contains("Cannot invoke \"java.awt.EventDispatchThread.filterAndCheckEvent(java.awt.AWTEvent)\" because \"this.this$1.this$0.dispatchThread\" is null")) {
	                                                          logger.error("This is a unrecoverable exception of JavaFX, trying to restart.");
	                                                          try {
	                                                              platformSpecific.restartApplication(new ArrayList<>());
	                                                          } catch (Exception e2) {
	                                                              logger.error("Restart failed", e2);
	                                                          }
	                                                      }
	                                                  });

	        if (!vm) {
	            applicationHelper.logStartBlock(logger);
	            // Unless finished() is called within 60000 ms, the logger writes a thread dump and
	            // runs the callback, which exits only when a watchdog is running. The handover
	            // mode has no such timeout.
	            delayedStackTracePrinter = new DelayedStackTraceLogger(logger, "Application did not start within 30 seconds. Thread dump follows:", 60000, () -> {
	                                                                                                                                                            if (watchDog != null) {
	                                                                                                                                                                logger.info("Did not start and watchdog is running. Killing myself so a new instance can take over.");
	                                                                                                                                                                watchDog = null;
	                                                                                                                                                                getApplicationHelper().exit("main");
	                                                                                                                                                            }
	                                                                                                                                                        });
	        } else {
	            delayedStackTracePrinter = null;
	        }

	        // Turns off Java2D's own HiDPI scaling; scaling is applied through applyScaling and
	        // the screen output scale instead.
	        System.setProperty("sun.java2d.uiScale", "1.0");

	        platformSpecific = PlatformSpecific.get();

	        // On Windows with the startedFromEclipse parameter, a thread checks every second for a
	        // window whose title contains a fixed text and exits the application when no such
	        // window remains.
	        if (commandlineArguments.hasParameter("startedFromEclipse") && platformSpecific instanceof PlatformWindows) {
	            checkForEclipseTerminationThread = new Thread() {
	                                                   @Override
	                                                   public void run() {
	                                                       WindowIdentifier windowIdentifier;

	                                                       try {
	                                                           windowIdentifier = new WindowIdentifier();
	                                                           windowIdentifier.setMatchByTitle(true);
	                                                           windowIdentifier.setTitle("Eclipse IDE");
	                                                           windowIdentifier.setTitleMatchType(WindowIdentifier.MatchType.PARTLY);

	                                                           while (true) {
	                                                               Thread.sleep(1000);
	                                                               if (WindowUtils.get().findWindow(windowIdentifier) == null)
	                                                                   getApplicationHelper().exit(getName());
	                                                           }
	                                                       } catch (InterruptedException e) {
	                                                       }
	                                                   }
	                                               };

	            checkForEclipseTerminationThread.setName("checkForEclipseTerminationThread");
	            checkForEclipseTerminationThread.start();
	        }

	        if (!vm) {
	            logger.info("|  JavaFX Version={}", VersionInfo.getRuntimeVersion());
	            logger.info("|  JavaFX Build Time={}", VersionInfo.getBuildTimestamp());
	            logger.info("|  Arguments={}", commandlineArguments);

	            commandLineStringList = platformSpecific.getCommandLineElements();
	            if (commandLineStringList != null) {

	                commandLine = Helper.joinCommandLineElements(commandLineStringList);

	                logger.info("|  Commandline={}", commandLine);

	                // Matches any command line that mentions java, then update, then a .jar name,
	                // such as "java -jar update.jar", and exits.
	                if (Pattern.matches(".*java.*update.*\\.jar.*", commandLine)) {
	                    applicationHelper.exit("Update jar is not allowed to be executed directly.");
	                }

	                // Starts the same command line again without any "-detach" element, sharing
	                // this process's console, and exits with 0; a failed start exits with 1.
	                if (commandlineArguments.contains("-detach")) {
	                    commandLineWithoutDetach = new ArrayList<>();
	                    for (String candidate : commandLineStringList) {
	                        if (!"-detach".equals(candidate))
	                            commandLineWithoutDetach.add(candidate);
	                    }

	                    detachCommandLine = Helper.joinCommandLineElements(commandLineWithoutDetach);
	                    System.out.print("Executing: ");
	                    System.out.println(detachCommandLine);

	                    logger.info("Programm was invoked with the command line option \"-detach\". Spawning new subprocess and quitting.");
	                    logger.info("Executing {}", detachCommandLine);
	                    try {
	                        processBuilder = new ProcessBuilder(commandLineWithoutDetach);
	                        processBuilder.inheritIO();
	                        Helper.closeProcess(processBuilder.start());
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        logger.error("Error detaching", e);
	                        PlatformSpecific.get().exit(1);
	                    }
	                    PlatformSpecific.get().exit(0);
	                }

	                // The check always returns false, so execution goes on.
	                if (mainJava9Patch_RestartIfCommandLineArgumentsMissing(commandLine)) {
	                    PlatformSpecific.get().exit(0);
	                }
	            }
	        }

	        folder = getApplicationFolder();
	        // trustStore.jks in the application folder is preferred over a file named trustStore;
	        // without either the JVM defaults stay in effect.
	        if (Files.isReadable(folderTrustJks = folder.resolve("trustStore.jks"))) {
	            logger.info("|  Trust Store={}", folderTrustJks);
	            System.setProperty("javax.net.ssl.trustStore", folderTrustJks.toString());
	            System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_JKS_PASSWORD");
	        } else if (Files.isReadable(folderTrust = folder.resolve("trustStore"))) {
	            logger.info("|  Trust Store={}", folderTrust);
	            System.setProperty("javax.net.ssl.trustStore", folderTrust.toString());
	            System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD");
	        }

	        if (!vm)
	            logger.info("----------------------------------------------------------------------------------------------");

	        // Keep-alive connections, with up to 500 of them, for the JDK's HTTP client.
	        System.setProperty("http.keepalive", "true");
	        System.setProperty("http.maxConnections", "500");

	        // Disable the HTTP/2 loader of WebKit.
	        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");

	        // Runs before any web view is created.
	        patchJavaFXWebView();

	        // The JDK allows one stream handler factory per JVM; a second call throws an Error.
	        URL.setURLStreamHandlerFactory(new WebKitResourceProvider());

	        // The configuration Gson must exist before any configuration is read or written.
	        mainCreateGsonForConfiguration();

	        desktopClients = new CopyOnWriteArrayList<>();
	        trayHelper = new TrayHelper();
	        // The delayed-write timer calls this listener, which stops the timer and writes at
	        // once.
	        writeConfigurationActionListener = (event -> writeConfigurationNow());

	        mainCreateStandardEventListeners();

	        // In handover mode the configuration arrives as a serialized object on standard input,
	        // followed by a UTF string; any failure ends the process with status 0.
	        if (vm) {
	            try {
	                ObjectInputStream ois = new ObjectInputStream(System.in);
	                desktopClientConfiguration = JFXMemoryLeakWorkaround.readHandoverConfiguration(ois);
	                if (!"go".equals(ois.readUTF())) // this is the signal that the configuration was read and we may now proceed.
	                    PlatformSpecific.get().exit(0);
	            } catch (Exception e) {
	                PlatformSpecific.get().exit(0);
	            }
	        }

	        // Counted down in the runnable's finally block, so main stops waiting after success
	        // and after failure alike.
	        countDownLatch = new CountDownLatch(1);
	        runnable = (() -> {
	                                logThreadStatus();

	                                try {
	                                    // Needs IPC, unless -disableIPC. -settings and -reset are
	                                    // forwarded to other running instances and end this one if
	                                    // any exist; heapdump requests a dump from every other
	                                    // instance and always ends this one; otherwise other
	                                    // instances are told to close unless
	                                    // ignoreRunningInstances is given.
	                                    if (!commandlineArguments.contains("-disableIPC")) {
	                                        List<Integer> runningPids;
	                                        String        heapdumpFile;

	                                        ipc = new IPC(applicationHelper.getApplicationHome().resolve("ipc"));
	                                        ipc.start();

	                                        runningPids = new ArrayList<>();
	                                        if (!vm) {
	                                            if (commandlineArguments.contains("-settings")) {
	                                                // The startup timeout is cancelled first, because
	                                                // this process may end right after forwarding.
	                                                if (delayedStackTracePrinter != null)
	                                                    delayedStackTracePrinter.finished();

	                                                for (int runningPid : ipc.getOtherInstances()) {
	                                                    ipc.sendMessage(runningPid, IPC.Command.SETTINGS);
	                                                    logger.info("Sending invoke settings command to pid {}", runningPid);
	                                                }

	                                                if (ipc.getOtherInstances().size() > 0)
	                                                    PlatformSpecific.get().exit(0);
	                                            }

	                                            if (commandlineArguments.contains("-reset")) {
	                                                if (delayedStackTracePrinter != null)
	                                                    delayedStackTracePrinter.finished();

	                                                for (int runningPid : ipc.getOtherInstances()) {
	                                                    ipc.sendMessage(runningPid, IPC.Command.RESET);
	                                                    logger.info("Sending reset command to pid {}", runningPid);
	                                                }

	                                                if (ipc.getOtherInstances().size() > 0)
	                                                    PlatformSpecific.get().exit(0);
	                                            }

	                                            if (!com.google.common.base.Strings.isNullOrEmpty(heapdumpFile = commandlineArguments.getParameter("heapdump"))) {
	                                                if (delayedStackTracePrinter != null)
	                                                    delayedStackTracePrinter.finished();

	                                                for (int runningPid : ipc.getOtherInstances()) {
	                                                    ipc.sendMessage(runningPid, IPC.Command.HEAPDUMP, heapdumpFile);
	                                                    logger.info("Requesting heapdump of running instance pid {} into file {}", runningPid, heapdumpFile);
	                                                    runningPids.add(runningPid);
	                                                }
	                                                PlatformSpecific.get().exit(0);
	                                            }

	                                            if (!commandlineArguments.contains("ignoreRunningInstances")) {
	                                                for (int runningPid : ipc.getOtherInstances()) {
	                                                    ipc.sendMessage(runningPid, IPC.Command.CLOSE);
	                                                    logger.info("Closing running instance pid {}", runningPid);
	                                                    runningPids.add(runningPid);
	                                                }
	                                            }
	                                        }

	                                        // -close ends this process after other instances were
	                                        // told to close; it only works with IPC.
	                                        if (commandlineArguments.contains("-close"))
	                                            PlatformSpecific.get().exit(0);

	                                        // Waits up to 5000 ms for the instances told to close.
	                                        if (runningPids.size() > 0)
	                                            platformSpecific.waitForProcessesEnded(runningPids, 5000);
	                                    }

	                                    // Every JPopupMenu now opens in its own heavyweight
	                                    // window.
	                                    JPopupMenu.setDefaultLightWeightPopupEnabled(false);

	                                    platformSpecific.setDefaultLookAndFeel();

	                                    logger.info("After setting look and feel.");

	                                    Path webEngineFolder = applicationHelper.getApplicationHome().resolve("webEngine");
	                                    Files.createDirectories(webEngineFolder);
	                                    // Cookies of the web views are kept in
	                                    // webEngine/cookies.json, and every cookie is accepted.
	                                    CookieManager.setDefault(new CookieManager(new PersistentCookieStore(webEngineFolder.resolve("cookies.json")), CookiePolicy.ACCEPT_ALL));

	                                    // The screen-size watcher is created before the platform
	                                    // layer starts.
	                                    checkScreenSizeChangedWatcher = new ScreenSizeWatcherThread();
	                                    platformSpecific.start();

	                                    // In handover mode the configuration has already been
	                                    // read, so it only needs the post-read step and the
	                                    // language; otherwise it is read from the files without
	                                    // flags.
	                                    if (vm) {
	                                        desktopClientConfiguration.afterReadingConfiguration();
	                                        mainSetLanguage();
	                                    } else
	                                        mainReadConfiguration(null, null, null, EnumSet.noneOf(ConfigurationFlag.class));

	                                    // Every popup comes from this factory from here on;
	                                    // super.getPopup creates the popup window, and the queued
	                                    // task then finds that window through the contents.
	                                    PopupFactory.setSharedInstance(new PopupFactory() {
	                                                                       @Override
	                                                                       public Popup getPopup(Component owner, Component contents, int x, int y) {
	                                                                           // Make the window of the popup fully opaque.
	                                                                           Helper.runLaterInSwingThread(() -> {
	                                                                                                            Window window;

	                                                                                                            if ((window = SwingUtilities.getWindowAncestor(contents)) != null) {
	                                                                                                                window.setOpacity(1);
	                                                                                                                contents.repaint();
	                                                                                                            }
	                                                                                                        });

	                                                                           return super.getPopup(owner, contents, x, y);
	                                                                       }
	                                                                   });

	                                    // Builds the tray icon and the windows, or opens settings
	                                    // when the configuration holds no window.
	                                    mainCreateGUI();

	                                    if (!vm)
	                                        if (commandlineArguments.contains("-updated"))
	                                            NotificationWindow.showUpdated();

	                                    // Outside handover mode, and unless -blockupdate is given
	                                    // or the update URL is empty, the class named by the
	                                    // updateModuleClass build property is built reflectively
	                                    // with the update URL.
	                                    if (!vm)
	                                        if (!commandlineArguments.contains("-blockupdate"))
	                                            if (!com.google.common.base.Strings.isNullOrEmpty(desktopClientConfiguration.getUpdateUrl()))
	                                                org.apache.commons.lang3.reflect.ConstructorUtils.invokeConstructor(Class.forName(applicationHelper.getBuildProperties().getProperty("updateModuleClass", "de.brataLio.UpdateModuleJar")), desktopClientConfiguration.getUpdateUrl());

	                                    // Applies the autostart choice to the platform unless
	                                    // -ignoreAutostart is given.
	                                    if (!commandlineArguments.contains("-ignoreAutostart"))
	                                        platformSpecific.setAutoStart(desktopClientConfiguration.isAutostartOnLogin());

	                                    // With -settings and no other instance to forward to,
	                                    // settings open two seconds after startup.
	                                    if (!vm)
	                                        if (commandlineArguments.contains("-settings"))
	                                            FXUtilities.startJFXTimer(Duration.seconds(2), false, new JFXTimerCallback() {
	                                                                                                      @Override
	                                                                                                      public void call() {
	                                                                                                          DesktopClient.showSettings(null);
	                                                                                                      }
	                                                                                                  });

	                                    if (!vm)
	                                        if (commandlineArguments.contains("-dumpRules")) {
	                                            // With -dumpRules the rule activity graph is printed
	                                            // to standard output every second between separator
	                                            // lines; the timer is never stopped.
	                                            Timer timer = new Timer(1000, new ActionListener() {
	                                                                              Writer out = new OutputStreamWriter(System.out);



	                                                                              @Override
	                                                                              public void actionPerformed(ActionEvent e) {
	                                                                                  try {
	                                                                                      out.write("------\n");
	                                                                                      RuleHelper.dumpRuleActivityGraph(getDesktopClientConfiguration().getRules(), out);
	                                                                                      out.write("------\n");

	                                                                                      out.flush();
	                                                                                  } catch (IOException e1) {
	                                                                                      e1.printStackTrace();
	                                                                                  }
	                                                                              }
	                                                                          });
	                                            timer.start();
	                                        }

	                                    // Startup finished, so the thread-dump timeout is
	                                    // cancelled.
	                                    if (delayedStackTracePrinter != null)
	                                        delayedStackTracePrinter.finished();

	                                    watchDog = new WatchDog();
	                                } catch (Exception e) {
	                                    // resources is null if startup failed before the locale
	                                    // event loaded them, so a fixed English text is used; the
	                                    // application then exits.
	                                    applicationHelper.showError(resources != null ? resources.getString("DesktopClient.error") : "An error occurred, additional information can be found within the log files.", e, true);
	                                } finally {
	                                    countDownLatch.countDown();
	                                }
	                            });

	        // Initialize GUI
	        logger.info("Before initializing JavaFX.");
	        logThreadStatus();

	        // When Swing and JavaFX share a thread, JavaFX start, output scale and the runnable
	        // all run inside one Swing event; otherwise JavaFX starts here, the scale is read on
	        // the JavaFX thread and the runnable is queued to Swing.
	        if (FXUtilities.areSwingAndFXThreadsJoined()) {
	            EventQueue.invokeLater(
	                                      () -> {
	                                          // Creating a JFXPanel starts the JavaFX toolkit.
	                                          new JFXPanel(); // initializes JavaFX environment
	                                          // JavaFX keeps running when its last window closes;
	                                          // the application ends through
	                                          // applicationHelper.exit instead.
	                                          Platform.setImplicitExit(false);

	                                          Screen.fillOutputScale();

	                                          runnable.run();
	                                      }
	                                  );

	        } else {
	            new JFXPanel();
	            Platform.setImplicitExit(false);

	            Platform.runLater(() -> Screen.fillOutputScale());

	            EventQueue.invokeLater(runnable);
	        }
	        logger.info("After initializing JavaFX.");

	        // Wait for GUI initialized
	        countDownLatch.await();
	    } catch (Throwable e) {
	        // Passes any Throwable out of main unchanged, checked ones included.
	        throw sneakyThrow(e);
	    }
	}



	private static void logThreadStatus() {
	    logger.info("JFX thread: {}, Swing thread: {}, Dispatch Thread: {}", Platform.isFxApplicationThread(), SwingUtilities.isEventDispatchThread(), Helper.isSwingDispatchThread());
	}



	/**
	 * Always false, so main never restarts at this step.
	 */
	private static boolean mainJava9Patch_RestartIfCommandLineArgumentsMissing(String commandLine) {
	    return false;
	}



	/**
	 * Registered once in main: the proxy and dialer listeners, a locale listener that reloads the
	 * resource bundle, and a rule-engine listener.
	 */
	private static void mainCreateStandardEventListeners() {
	    ProxyHelper.createEventListener();

	    EventBus.get().addEventListener(DefaultLocaleChangedEvent.class, ExecutionContext.IMMEDIATE,
	                                    (event) -> readResources());

	    // The started flag makes repeated start or stop events harmless; a start runs only the
	    // enabled rules, while a stop stops every rule.
	    EventBus.get().addEventListener(RuleEngineEvent.class, ExecutionContext.IMMEDIATE, new EventListener() {
	                                                                                           boolean started;



	                                                                                           @Override
	                                                                                           public void onDesktopClientEvent(Event event) {
	                                                                                               if (event instanceof StartRuleEngineEvent) {
	                                                                                                   if (!started) {
	                                                                                                       started = true;
	                                                                                                       for (Rule rule : desktopClientConfiguration.getRules()) {
	                                                                                                           if (rule.isEnabled())
	                                                                                                               rule.start();
	                                                                                                       }
	                                                                                                   }
	                                                                                               } else if (event instanceof StopRuleEngineEvent) {
	                                                                                                   if (started) {
	                                                                                                       started = false;
	                                                                                                       for (Rule rule : desktopClientConfiguration.getRules()) {
	                                                                                                           rule.stop();
	                                                                                                       }
	                                                                                                   }
	                                                                                               }
	                                                                                           }
	                                                                                       });
	    Dialer.createEventListeners();
	}



	/**
	 * Builds the Gson used for all configuration reading, writing, comparing and cloning. Each
	 * available Rule subclass is registered under its simple class name, so a rule list keeps its
	 * concrete types through a save and a load.
	 */
	private static void mainCreateGsonForConfiguration() {
	    GsonBuilder gsonBuilder;
	    RuntimeTypeAdapterFactory<Rule> runtimeTypeAdapterFactory;

	    runtimeTypeAdapterFactory = RuntimeTypeAdapterFactory.of(Rule.class);
	    for (Class rule : Rule.getListOfAllAvailableRules())
	        runtimeTypeAdapterFactory.registerSubtype(rule);

	    // Pretty printing and explicit nulls also shape the text that mainReadConfiguration
	    // compares, so both sides of that comparison must come from this one instance.
	    gsonBuilder = new GsonBuilder().setPrettyPrinting()
	    	.serializeNulls()
	        .registerTypeAdapterFactory(runtimeTypeAdapterFactory)
	        .registerTypeAdapterFactory(new WindowConfigurationTypeAdapterFactory())
	        .registerTypeAdapterFactory(new ViewConfigurationTypeAdapterFactory())
	        .registerTypeAdapterFactory(new IgnoreUnknownEnumsTypeAdapterFactory());

	    gsonForConfiguration = gsonBuilder.create();
	}



	/**
	 * Characters that are not word characters are removed from the suffix. "Sales-2 Team" gives
	 * configuration_Sales2Team.json, a null or empty suffix gives configuration.json, and "--"
	 * gives configuration_.json.
	 */
	protected static Path getUserConfigurationFile(String configurationSuffix) {
	    return applicationHelper.getApplicationHome().resolve("configuration" + (com.google.common.base.Strings.isNullOrEmpty(configurationSuffix) ? "" : "_" + configurationSuffix.replaceAll("\\W+", "")) + ".json");
	}



	/**
	 * Same naming as the user file, with the super_configuration prefix, in the hashes subfolder.
	 */
	protected static Path getUserSuperConfigurationFile(String suffix) {
	    return applicationHelper.getApplicationHome().resolve("hashes").resolve("super_configuration" + (com.google.common.base.Strings.isNullOrEmpty(suffix) ? "" : ("_" + suffix.replaceAll("\\W+", ""))) + ".json");
	}



	/**
	 * Writes only when a delayed write is pending.
	 */
	protected synchronized static void writeConfigurationIfWaitingForWrite() {
	    if (writeConfigurationTimer != null) {
	        writeConfigurationNow();
	    }
	}



	/**
	 * Cancels the pending timer first, so the timer and this call do not both write.
	 */
	protected synchronized static void writeConfigurationNow() {
	    if (writeConfigurationTimer != null) {
	        writeConfigurationTimer.stop();
	        writeConfigurationTimer = null;
	    }
	    writeConfigurationNow(desktopClientConfiguration);
	}



	/**
	 * Synchronized on the class, like mainReadConfiguration. A linked previous configuration first
	 * takes over general settings or rules when this configuration's flags say so, and is written
	 * first, recursively. Then the user JSON and the super configuration are written, each with up
	 * to ten attempts one second apart; the tenth failure shows the error dialog and exits.
	 */
	protected synchronized static void writeConfigurationNow(DesktopClientConfiguration desktopClientConfiguration) {
	    try {
	        DesktopClientConfiguration previousConfiguration;
	        String currentJSONString;
	        int retryCount = 10;

	        if ((previousConfiguration = desktopClientConfiguration.getPreviousConfiguration()) != null) {
	            if (desktopClientConfiguration.getConfigurationFlags().contains(ConfigurationFlag.LINK_GENERAL_SETTINGS))
	                previousConfiguration.assignGeneralSettingsFrom(desktopClientConfiguration);

	            if (desktopClientConfiguration.getConfigurationFlags().contains(ConfigurationFlag.LINK_RULES))
	                previousConfiguration.assignRulesFrom(desktopClientConfiguration);
	        }

	        if (previousConfiguration != null)
	            writeConfigurationNow(desktopClientConfiguration.getPreviousConfiguration());

	        currentJSONString = gsonForConfiguration.toJson(desktopClientConfiguration);
	        while (true) {
	            // CREATE with TRUNCATE_EXISTING overwrites the file in place, so a reader at the
	            // same moment may see partial content.
	            try (OutputStream outputStream = Files.newOutputStream(getUserConfigurationFile(desktopClientConfiguration.getConfigurationSuffix()), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
	                outputStream.write(currentJSONString.getBytes(StandardCharsets.UTF_8));
	                break;
	            } catch (Exception e) {
	                if (--retryCount == 0)
	                    throw e;
	                // Between attempts a garbage collection is requested and the calling thread
	                // sleeps one second; when a timer triggers the write, that thread is the Swing
	                // thread.
	                System.gc();
	                Thread.sleep(1000);
	            }
	        }

	        // The super configuration used for this read is saved to the hashes folder, where the
	        // next read compares it with the current one.
	        currentJSONString = gsonForConfiguration.toJson(desktopClientConfiguration.getSuperConfiguration());
	        retryCount = 10;
	        while (true) {
	            try (OutputStream outputStream = Files.newOutputStream(getUserSuperConfigurationFile(desktopClientConfiguration.getConfigurationSuffix()), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
	                outputStream.write(currentJSONString.getBytes(StandardCharsets.UTF_8));
	                break;
	            } catch (Exception e) {
	                if (--retryCount == 0)
	                    throw e;
	                System.gc();
	                Thread.sleep(1000);
	            }
	        }
	    } catch (Exception e) {
	        applicationHelper.showError(resources.getString("DesktopClient.error"), e, true);
	    }
	}



	protected static void mainSetLanguage() {
	    // Make sure the default locale is the locale of the user.
	    Locale.setDefault(desktopClientConfiguration.getLocale());

	    // The listener registered in mainCreateStandardEventListeners reloads the resource bundle
	    // for the new default locale.
	    EventBus.get().fireEvent(new de.brataLio.eventBus.events.DefaultLocaleChangedEvent());
	}



	/**
	 * The window class comes from the windowClass build property, DesktopClient by default, and
	 * needs a public constructor that takes a WindowConfiguration. A failure shows the error
	 * dialog and exits, returning null.
	 */
	public static DesktopClient createNewDesktopClient(WindowConfiguration configuration) {
	    try {
	        return (DesktopClient)org.apache.commons.lang3.reflect.ConstructorUtils.invokeConstructor(Class.forName(applicationHelper.getBuildProperties().getProperty("windowClass", DesktopClient.class.getName())), configuration);
	    } catch (Exception e) {
	        applicationHelper.showError(resources.getString("DesktopClient.error"), e, true);
	        return null;
	    }
	}



	/**
	 * Reloads the helper's bundle and then this class's bundle, both for the current default
	 * locale.
	 */
	public static void readResources() {
	    ApplicationHelper.loadResourceBundle(Locale.getDefault());

	    // Read resources.
	    resources = ResourceBundle.getBundle(DesktopClient.class.getName());
	}



	/**
	 * The client is added to the shared list before init, so it is already listed while its window
	 * is built.
	 */
	public static DesktopClient mainOpenDesktopClient(WindowConfiguration windowConfiguration) {
	    DesktopClient desktopClient;
	    desktopClient = DesktopClient.createNewDesktopClient(windowConfiguration);
	    desktopClients.add(desktopClient);
	    desktopClient.init(true);
	    return desktopClient;
	}



	/**
	 * The proxy event and tray icon come first, and an empty window list opens settings instead.
	 * Clients whose configuration is gone are closed; enabled configurations keep their existing
	 * client or get a new one; the rule engine starts before any new window is built. A timer then
	 * checks whether the rules hide every window.
	 */
	public static void mainCreateGUI() {
	    logger.info("mainCreateGUI called");
	    EventBus.get().fireEvent(new ProxyTypeChangedEvent(desktopClientConfiguration.getProxyType()));

	    mainCreateTrayIcon();

	    DesktopClient desktopClient;

	    if (desktopClientConfiguration.getWindows().size() == 0) {
	        showSettings(null);
	        return;
	    }

	    List<DesktopClient> oldDesktopClients;
	    // A copy, because the shared list is closed from and cleared below.
	    oldDesktopClients = Lists.newArrayList(desktopClients);
	    for (DesktopClient oldDesktopClient : oldDesktopClients) {
	        if (!desktopClientConfiguration.getWindows().contains(oldDesktopClient.getConfiguration()))
	            oldDesktopClient.close(false);
	    }
	    desktopClients.clear();

	    if (logger.isInfoEnabled())
	        logger.info("Starting GUI with configuration:\n{}", gsonForConfiguration.toJson(desktopClientConfiguration));

	    EventBus.get().fireEvent(new StartRuleEngineEvent());

	    List<DesktopClient> desktopClientsToInit = new ArrayList<>();

	    for (WindowConfiguration windowConfiguration : desktopClientConfiguration.getWindows()) {
	        if (windowConfiguration.isEnabled()) {
	            boolean found = false;
	            for (DesktopClient oldDesktopClient : oldDesktopClients) {
	                // A client is reused when its configuration is equal; the reused window is not
	                // rebuilt.
	                if (oldDesktopClient.getConfiguration().equals(windowConfiguration)) {
	                    found = true;
	                    desktopClients.add(oldDesktopClient);
	                    break;
	                }
	            }
	            if (!found) {
	                // Only new windows drop their non-standard temporary values.
	                windowConfiguration.removeAllNonStandardTemporaryValues();
	                desktopClient = createNewDesktopClient(windowConfiguration);
	                desktopClientsToInit.add(desktopClient);
	                desktopClients.add(desktopClient);
	            }
	        }
	    }

	    // New clients are started only after the whole list is rebuilt, so every window sees the
	    // full set while it is created.
	    for (DesktopClient desktopClient2 : desktopClientsToInit)
	        desktopClient2.init(true);

	    // Notify the user if all windows stay hidden by rules.
	    Timer timer;
	    // Every two seconds it checks whether the user may edit rules, settings are closed, at
	    // least one window exists and the rules hide every window. The first check that fails
	    // stops the timer. The second passing check shows the notification and stops it, so the
	    // notice comes about four seconds after startup.
	    timer = new Timer(2000, new ActionListener() {
	                                private int tick = 0;



	                                @Override
	                                public void actionPerformed(ActionEvent e) {
	                                    boolean                            stop;
	                                    List<DesktopClient>                desktopClients;

	                                    stop = false;

	                                    if (DesktopClient.getDesktopClientConfiguration().hasRightTo(UserRight.settingsRules) && (!isSettingsOpenedOrOpenedInOffscreenMode())) {
	                                        stop = false;
	                                        if ((desktopClients = DesktopClient.getDesktopClients()).size() > 0) {
	                                            stop = true;
	                                            for (DesktopClient desktopClient : desktopClients) {
	                                                if (!RuleHelper.RuleWindowVisibility.HIDE.equals(RuleHelper.getRuleWindowVisibility(getDesktopClientConfiguration().getRules(), desktopClient.getConfiguration().getId()))) {
	                                                    stop = false;
	                                                    break;
	                                                }
	                                            }
	                                        }
	                                    }

	                                    if (stop) {
	                                        // tick grows only on passing checks, and a failing
	                                        // check stops the timer, so two passing checks in a
	                                        // row are needed.
	                                        if (++tick > 1) {
	                                            NotificationWindow.showWindowsHiddenNotification();
	                                            stop = false;
	                                        }
	                                    }

	                                    if (!stop) {
	                                        ((Timer)e.getSource()).stop();
	                                        System.gc();
	                                    }
	                                }
	                            });

	    timer.setRepeats(true);
	    timer.start();
	}



	private static void mainCreateTrayIcon() {
	    // Shown unless offscreen mode is on, when the tray is set visible or forced.
	    trayHelper.createOrDestroyTrayIcon(!isStartedInOffscreenMode() && (desktopClientConfiguration.isTrayVisible() || desktopClientConfiguration.isForceTray()));
	}



	/**
	 * Merges configurations: the user configuration comes from the given string or the user file,
	 * the super configuration from the given string, the configurationFile parameter,
	 * configuration.json in the application folder or the bundled resource. A changed or missing
	 * saved super configuration drops the user one. Then come command-line overrides, links to the
	 * previous configuration, suffix and flags, and the language.
	 */
	protected synchronized static void mainReadConfiguration(String configurationSuffix, String newConfigurationString, String superUserConfigurationString, EnumSet<ConfigurationFlag> configurationFlags) throws Exception {
	    DesktopClientConfiguration previousConfiguration = desktopClientConfiguration;
	    boolean                            readUserconfiguration;
	    Path                               userConfigurationFile;
	    DesktopClientConfiguration         superUserConfiguration;
	    Path                               configurationFile;
	    Path                               applicationFolder;
	    boolean                            superUserConfigurationOK;



	    // First we fill desktopClientConfiguration with the users previous configuration.
	    if (newConfigurationString != null) {
	        // A given string is used as it is and counts as read, even when no file exists.
	        desktopClientConfiguration = gsonForConfiguration.fromJson(newConfigurationString, DesktopClientConfiguration.class);
	        readUserconfiguration = true;
	    } else if (Files.exists((userConfigurationFile = getUserConfigurationFile(configurationSuffix)))) {
	        try (InputStream inputStream = Files.newInputStream(userConfigurationFile)) {
	            desktopClientConfiguration = gsonForConfiguration.fromJson(Helper.convertStreamToString(inputStream), DesktopClientConfiguration.class);
	            // A file that parses to null counts as not read, and a file that cannot be parsed
	            // is logged and skipped.
	            readUserconfiguration = desktopClientConfiguration != null;
	        } catch (Throwable t) {
	            logger.error("Error reading the user's configuration. Ignoring it.", t);
	            readUserconfiguration = false;
	        }
	    } else {
	        readUserconfiguration = false;
	    }

	    // Now we read the default or overwrite it with the super admins configuration.
	    if (superUserConfigurationString == null && commandlineArguments.hasParameter("configurationFile"))
	        if (Files.isReadable(configurationFile = Paths.get(commandlineArguments.getParameter("configurationFile"))))
	            try (InputStream inputStream = Files.newInputStream(configurationFile)) {
	                superUserConfigurationString = Helper.convertStreamToString(inputStream);
	            }

	    if (superUserConfigurationString == null && (applicationFolder = getApplicationFolder()) != null && Files.isReadable(configurationFile = applicationFolder.resolve("configuration.json")))
	        try (InputStream inputStream = Files.newInputStream(configurationFile)) {
	            superUserConfigurationString = Helper.convertStreamToString(inputStream);
	        }

	    if (superUserConfigurationString == null) {
	        try (InputStream inputStream = DesktopClient.class.getResourceAsStream("resources/configuration.json")) {
	            if (inputStream != null) {
	                superUserConfigurationString = Helper.convertStreamToString(inputStream);
	            }
	        }
	    }

	    // Unlike the user file, an invalid super configuration is not skipped: the whole JSON text
	    // goes into the message of the exception.
	    if (superUserConfigurationString != null) {
	        try {
	            superUserConfiguration = gsonForConfiguration.fromJson(superUserConfigurationString, DesktopClientConfiguration.class);
	            superUserConfigurationOK = true;
	        } catch (Exception e) {
	            throw new Exception("Invalid JSON: " + superUserConfigurationString, e);
	        }

	        superUserConfiguration.afterReadingConfiguration();
	    } else {
	        // With no super configuration at all, plain defaults are used and resetting is marked
	        // impossible.
	        superUserConfiguration = new DesktopClientConfiguration();
	        superUserConfiguration.initDefaults();
	        superUserConfigurationOK = false;
	    }

	    if (!configurationFlags.contains(ConfigurationFlag.IGNORE_SUPER_CONFIGURATION_CHANGE)) {
	        // Did the superUserConfiguration change since the last starting? If so, reset the desktopClientConfiguration.
	        if (Files.isReadable((configurationFile = getUserSuperConfigurationFile(configurationSuffix))))
	            try (BufferedReader bufferedReader = Files.newBufferedReader(configurationFile)) {
	                // Both sides go through the post-read step and this same Gson before their
	                // JSON strings are compared. Changing a single URL in configuration.json makes
	                // them differ, which drops the user configuration for a clone of the super
	                // one. A read error is only logged and keeps the user configuration.
	                DesktopClientConfiguration oldConfig = gsonForConfiguration.fromJson(bufferedReader, DesktopClientConfiguration.class);
	                oldConfig.afterReadingConfiguration();
	                if (!gsonForConfiguration.toJson(oldConfig).equals(gsonForConfiguration.toJson(superUserConfiguration))) {
	                    readUserconfiguration = false;
	                    logger.info("Resetting userconfiguration, because previous and current super user configuration do not match.");
	                }
	            } catch (Throwable t) {
	                logger.error("Error reading the user's previous super configuration. Ignoring it.", t);
	            }
	        else {
	            readUserconfiguration = false;
	            logger.info("Resetting userconfiguration, because previous super user configuration does not exist.");
	        }
	    }

	    if (!readUserconfiguration) {
	        // A clone keeps later user changes out of the stored super configuration; the
	        // scheduled write also saves the super configuration for the next comparison.
	        desktopClientConfiguration = (DesktopClientConfiguration)superUserConfiguration.clone();
	        writeConfigurationDelayed();
	    } else if (superUserConfigurationOK) {
	        // User rights always come from the super configuration. With OVERRIDE_URL the URL list
	        // of every view found by both window id and view id is replaced by the super
	        // configuration's list.
	        desktopClientConfiguration.setUserRights(superUserConfiguration.getUserRights());
	        if (configurationFlags.contains(ConfigurationFlag.OVERRIDE_URL))
	            for (WindowConfiguration superUserWindowConfiguration : superUserConfiguration.getWindows()) {
	                WindowConfiguration windowConfiguration = desktopClientConfiguration.getWindows().getFromID(superUserWindowConfiguration.getId());
	                if (windowConfiguration != null) {
	                    for (ViewConfiguration superUserViewConfiguration : superUserWindowConfiguration.getViews()) {
	                        ViewConfiguration viewConfiguration;
	                        if ((viewConfiguration = windowConfiguration.getViews().getFromID(superUserViewConfiguration.getId())) != null) {
	                            viewConfiguration.getUrls().clear();
	                            viewConfiguration.getUrls().addAll(superUserViewConfiguration.getUrls());
	                        }
	                    }
	                }
	            }
	    }

	    // Command-line overrides come after the merge, so they win over both files.
	    mainReadSettingsFromCommandLine();

	    if (previousConfiguration != null) {
	        if (configurationFlags.contains(ConfigurationFlag.PRESERVE_GENERAL_SETTINGS))
	            desktopClientConfiguration.assignGeneralSettingsFrom(previousConfiguration);

	        if (configurationFlags.contains(ConfigurationFlag.PRESERVE_RULES))
	            desktopClientConfiguration.assignRulesFrom(previousConfiguration);

	        // Link the previous configuration directly to the oldest one of its chain.
	        DesktopClientConfiguration olderConfiguration = previousConfiguration;
	        // With the chain P to Q to R, the first pass sets P's previous to Q, the second to R,
	        // and then R has no previous, so P ends up linked straight to R.
	        while ((olderConfiguration = olderConfiguration.getPreviousConfiguration()) != null)
	            previousConfiguration.setPreviousConfiguration(olderConfiguration);
	    }

	    // The new configuration takes over its super configuration, suffix, previous
	    // configuration, flags and reset flag before the post-read step.
	    desktopClientConfiguration.setSuperConfiguration(superUserConfiguration);
	    desktopClientConfiguration.setConfigurationSuffix(configurationSuffix);
	    desktopClientConfiguration.setPreviousConfiguration(previousConfiguration);
	    desktopClientConfiguration.setConfigurationFlags(configurationFlags);
	    desktopClientConfiguration.setResetPossible(superUserConfigurationOK);

	    desktopClientConfiguration.afterReadingConfiguration();

	    if (previousConfiguration != null) {
	        // LINK_OLD_WINDOW_CONFIGURATION_TO_NEW puts each new window configuration whose id is
	        // in the super configuration into the previous configuration's matching window.
	        // TRY_TO_PRESERVE_EXISTING_WINDOWS works the other way, taking the matching window
	        // from the previous configuration into the same index here. Each change schedules a
	        // write.
	        if (configurationFlags.contains(ConfigurationFlag.LINK_OLD_WINDOW_CONFIGURATION_TO_NEW)) {
	            for (int i = desktopClientConfiguration.getWindows().size() - 1; i >= 0; --i) {
	                WindowConfiguration usersWindowConfiguration = desktopClientConfiguration.getWindows().get(i);
	                WindowConfiguration oldWindowConfiguration;

	                if ((oldWindowConfiguration = superUserConfiguration.getWindows().getFromID(usersWindowConfiguration.getId())) != null) {
	                    previousConfiguration.replaceMatchingWindowConfiguration(usersWindowConfiguration, oldWindowConfiguration);
	                    writeConfigurationDelayed();
	                }
	            }
	        } else if (configurationFlags.contains(ConfigurationFlag.TRY_TO_PRESERVE_EXISTING_WINDOWS)) {
	            // Take over the window configuration that matches our window configuration in the previous version
	            for (int i = desktopClientConfiguration.getWindows().size() - 1; i >= 0; --i) {
	                WindowConfiguration usersWindowConfiguration = desktopClientConfiguration.getWindows().get(i);
	                WindowConfiguration oldWindowConfiguration;

	                if ((oldWindowConfiguration = superUserConfiguration.getWindows().getFromID(usersWindowConfiguration.getId())) != null) {
	                    WindowConfiguration matchingConfiguration = previousConfiguration.findAndGetMatchingWindowConfiguration(oldWindowConfiguration, !configurationFlags.contains(ConfigurationFlag.LINK_PRESERVED_WINDOW_CONFIGURATION));
	                    if (matchingConfiguration != null) {
	                        logger.info("Taking over {}", matchingConfiguration);
	                        desktopClientConfiguration.getWindows().set(i, matchingConfiguration);
	                        writeConfigurationDelayed();
	                    }
	                }
	            }
	        }
	    }

	    // Duplicate suffixes are removed after all merging, and the language is set last.
	    desktopClientConfiguration.removeConfigurationsWithDuplicateSuffix();

	    mainSetLanguage();
	}



	/**
	 * The applicationFolder parameter wins over the folder the helper resolves.
	 */
	public static Path getApplicationFolder() {
	    String folderStr;
	    if ((folderStr = commandlineArguments.getParameter("applicationFolder")) != null)
	        return Paths.get(folderStr);
	    return applicationHelper.getApplicationFolder();
	}



	/**
	 * Every argument that does not start with "-" and contains '=' is split at its first '=' and
	 * set on the configuration. "a=b=c" gives key "a" and value "b=c", and a failing argument is
	 * logged while the others are still applied.
	 */
	private static void mainReadSettingsFromCommandLine() {
	    int ix;

	    for (String commandLineArgument : commandlineArguments) {
	        if (!commandLineArgument.startsWith("-")) {
	            try {
	                ix = commandLineArgument.indexOf('=');
	                if (ix >= 0) {
	                    desktopClientConfiguration.setValueByString(commandLineArgument.substring(0, ix), commandLineArgument.substring(ix + 1));
	                }
	            } catch (Throwable t) {
	                logger.error("Error reading commandline argument.", t);
	            }
	        }
	    }
	}



	/**
	 * Builds an AWT menu with settings, reload and close. The listeners hold the client only
	 * through a WeakReference, so the menu does not keep a closed client reachable.
	 */
	public void buildContextMenu(Menu menu, boolean includeOptions) {
	    MenuItem item;
	    MenuItem optionsItem;
	    final WeakReference<DesktopClient>                  desktopClientWR;

	    desktopClientWR = new WeakReference<>(this);

	    if (includeOptions) {
	        optionsItem = menu.add(new MenuItem(resources.getString("DesktopClient.settings")));
	        optionsItem.setEnabled(desktopClientConfiguration.hasRightTo(UserRight.openSettings));
	        // Settings and reload ignore clicks while the UI is blocked; close is not blocked.
	        optionsItem.addActionListener((event) -> {
	                                           if (!isBlockUI())
	                                               showSettings(desktopClientWR.get().configuration.getId());
	                                       });
	    }

	    // Build menu
	    item = menu.add(new MenuItem(resources.getString("DesktopClient.reload")));
	    item.addActionListener((event) -> {
	                                if (!isBlockUI())
	                                    desktopClientWR.get().resetViews();
	                            });

	    item = menu.add(new MenuItem(resources.getString("DesktopClient.closeWindow")));
	    item.setEnabled(desktopClientConfiguration.hasRightTo(UserRight.closeWindow));
	    item.addActionListener((event) -> {
	                                        EventBus.get().fireEvent(new WindowClosedByUserEvent(desktopClientWR.get().getSwingWindow()));
	                                        desktopClientWR.get().close();
	                                    });
	}



	/**
	 * Returns JMenuItems plus this client itself as a separator marker, which showRightClickMenu
	 * turns into a separator. For mouse-over menus about, feedback, reload and reset go into an
	 * "advanced" submenu sorted by their text; otherwise they are listed flat.
	 */
	public List<Object> buildHoverContextMenu(boolean forMouseOver) {
	    List<Object> items = new ArrayList<>();
	    JMenuItem optionsItem;
	    JMenu advancedItem;
	    JMenuItem resetItem;
	    JMenuItem closeItem;
	    TreeMap<String, JMenuItem> advancedItems;
	    final WeakReference<DesktopClient> desktopClientWR;

	    desktopClientWR = new WeakReference<>(this);

	    advancedItem = null;
	    advancedItems = null;
	    optionsItem = new JMenuItem(resources.getString("DesktopClient.settings"));
	    optionsItem.setEnabled(desktopClientConfiguration.hasRightTo(UserRight.openSettings));
	    items.add(optionsItem);
	    optionsItem.addActionListener((event) -> {
	                                       if (!isBlockUI())
	                                           showSettings(desktopClientWR.get().configuration.getId());
	                                   });
	    if (forMouseOver) {
	        advancedItem = new JMenu(resources.getString("DesktopClient.advanced"));
	        items.add(advancedItem);
	        advancedItems = new TreeMap<>();
	    }

	    // Items of the advanced menu are collected sorted by their text.
	    optionsItem = new JMenuItem(resources.getString("DesktopClient.about"));
	    if (forMouseOver) {
	        advancedItems.put(optionsItem.getText(), optionsItem);
	    } else {
	        items.add(optionsItem);
	    }
	    optionsItem.addActionListener((event) -> {
	                                       if (!isBlockUI())
	                                           onShowAbout();
	                                   });

	    if (isFeedbackSupported()) {
	        optionsItem = new JMenuItem(resources.getString("DesktopClient.feedback"));
	        if (forMouseOver) {
	            advancedItem.add(optionsItem);
	            advancedItems.put(optionsItem.getText(), optionsItem);
	        } else {
	            items.add(optionsItem);
	        }
	        optionsItem.addActionListener((event) -> {
	                                           onOpenFeedback();
	                                       });
	    }

	    optionsItem = new JMenuItem(resources.getString("DesktopClient.reload"));
	    if (forMouseOver) {
	        advancedItems.put(optionsItem.getText(), optionsItem);
	    } else {
	        items.add(optionsItem);
	    }
	    optionsItem.addActionListener((event) -> {
	                                       if (!isBlockUI())
	                                           desktopClientWR.get().resetViews();
	                                   });

	    resetItem = new JMenuItem(resources.getString("DesktopClient.restoreDefaultConfiguration"));
	    // Reset needs both the reset right and a super configuration that was read, so that
	    // defaults exist to return to.
	    resetItem.setEnabled(desktopClientConfiguration.hasRightTo(UserRight.reset) && desktopClientConfiguration.isResetPossible());
	    if (forMouseOver) {
	        advancedItems.put(resetItem.getText(), resetItem);
	    } else {
	        items.add(resetItem);
	    }
	    resetItem.addActionListener((event) -> {
	                                      if (!isBlockUI())
	                                          resetUserConfiguration();
	                                  });

	    if (advancedItems != null)
	        for (JMenuItem item : advancedItems.values())
	            advancedItem.add(item);

	    // marks a separator
	    items.add(this);

	    closeItem = new JMenuItem(resources.getString("DesktopClient.closeWindow"));
	    closeItem.setEnabled(desktopClientConfiguration.hasRightTo(UserRight.closeWindow));
	    items.add(closeItem);
	    closeItem.addActionListener((event) -> {
	                                     EventBus.get().fireEvent(new WindowClosedByUserEvent(desktopClientWR.get().getSwingWindow()));
	                                     desktopClientWR.get().close();
	                                 });

	    return items;
	}



	/**
	 * Only a right click while the UI is not blocked and settings are closed. Over a view whose
	 * content handles its own menu the menu appears after 500 ms, and only if no menu was shown or
	 * suppressed meanwhile; everywhere else it appears at once.
	 */
	public void onMousePressed(final MouseEvent event) {
	    View view;
	    final long                currentRightClickMenuShownAt;

	    // Show the context menu if we are not blocked.
	    if (SwingUtilities.isRightMouseButton(event) && !isBlockUI() && !isSettingsOpenedOrOpenedInOffscreenMode()) {
	        view = getViewFromPoint(event.getPoint());
	        if (view != null && view.contentHandlesContextMenu && !view.isDisplayingLabel() && view.containsWallboard && view.getConfig().isForwardMouseEvents()) {
	            // Show our menu only if the content did not show its own menu meanwhile.
	            currentRightClickMenuShownAt = lastRightClickMenuShownAt;
	            Timer timer;
	            timer = new Timer(500, (actionEvent) -> {
	                                        if (currentRightClickMenuShownAt == lastRightClickMenuShownAt) {
	                                            event.consume();
	                                            showRightClickMenu(null);
	                                        }
	                                    });
	            timer.setRepeats(false);
	            timer.start();
	        } else {
	            event.consume();
	            showRightClickMenu(null);
	        }
	    }
	}



	protected void preventRightClickMenu() {
	    // Moving the timestamp cancels a menu that onMousePressed has scheduled.
	    lastRightClickMenuShownAt = System.currentTimeMillis();
	}



	/**
	 * Extra items come first, then a separator and the hover menu. The screen's fonts are used
	 * only while the menu is built; it then opens at the current pointer position in content-pane
	 * coordinates, not at the event position.
	 */
	protected void showRightClickMenu(List<JMenuItem> extraItems) {
	    JPopupMenu popupMenu;
	    Point location;
	    List<Object> menuItems;
	    Container contentPane;
	    Map<java.awt.Font, java.awt.Font> fonts;

	    lastRightClickMenuShownAt = System.currentTimeMillis();
	    platformSpecific.setDefaultLookAndFeel();

	    fonts = Helper.setSwingHiDpiWorkaroundFonts(configuration.getScreenObject());

	    popupMenu = new JPopupMenu();
	    if (extraItems != null && extraItems.size() > 0) {
	        for (JMenuItem mi : extraItems)
	            popupMenu.add(mi);
	        popupMenu.addSeparator();
	    }

	    menuItems = buildHoverContextMenu(true);
	    for (Object o : menuItems) {
	        if (o instanceof JMenuItem)
	            popupMenu.add((JMenuItem)o);
	        else
	            popupMenu.addSeparator();
	    }

	    Helper.revertSwingHiDpiWorkaroundFonts(fonts);

	    contentPane = getSwingWindow().getContentPane();
	    SwingUtilities.convertPointFromScreen((location = MouseInfo.getPointerInfo().getLocation()), contentPane);
	    popupMenu.show(contentPane, location.x, location.y);
	}



	/**
	 * Nothing happens when settings are already open. Otherwise rules stop, the event is fired,
	 * every window closes, and the controller is created on the JavaFX thread after a Swing event.
	 * With the memory-leak workaround active a standby process is started five seconds later.
	 */
	public static void showSettings(Object selectedItem) {
	    if (isSettingsOpened())
	        return;

	    EventBus.get().fireEvent(new StopRuleEngineEvent());
	    EventBus.get().fireEvent(new SettingsOpenedEvent());

	    // close all client windows
	    closeAllDesktopClients();

	    Helper.runLaterInSwingThread(() -> {
	                                     Platform.runLater(() -> {
	                                                           settingsController = SettingsController.showSettings(isStartedInOffscreenMode());

	                                                           settingsController.selectMenuItem(selectedItem);

	                                                           // Start the standby process after 5 seconds.
	                                                           if (JFXMemoryLeakWorkaround.isActive()) {
	                                                               FXUtilities.startJFXTimer(Duration.seconds(5), false, new JFXTimerCallback() {
	                                                                                                                         @Override
	                                                                                                                         public void call() {
	                                                                                                                             JFXMemoryLeakWorkaround.createStandbyProcess();
	                                                                                                                         }
	                                                                                                                     });
	                                                           }
	                                                       });
	                                 });
	}



	/**
	 * Runs backwards because each close removes its client from the list; outside Linux the window
	 * is moved offscreen before closing.
	 */
	private static void closeAllDesktopClients() {
	    SwingWindow currentWindow;

	    for (int i = desktopClients.size() - 1; i >= 0; --i) {
	        if (!(platformSpecific instanceof PlatformLinux) && (currentWindow = (desktopClients.get(i)).getSwingWindow()) != null)
	            currentWindow.moveOffscreen(true, false);
	        desktopClients.get(i).close(false);
	    }
	}



	public WindowConfiguration getWindowConfiguration() {
	    return configuration;
	}



	/**
	 * The window is released before the views; the views list itself is kept.
	 */
	public void releaseAllResources() {
	    disposeWindow();
	    releaseViews();
	}



	public void releaseViews() {
	    for (View view : views) {
	        view.dispose();
	    }
	}



	public void close() {
	    close(true);
	}



	/**
	 * Leaves the listeners and the shared list on the calling thread right away, then releases
	 * everything on the Swing thread. The application ends only when asked to and when no other
	 * client is left; the reason text must match the one tested in exit.
	 */
	public void close(final boolean tryToExitApplication) {
	    EventBus.get().removeEventListener(this);
	    platformSpecific.removeWindowPropertiesChangedListener(parentWindowChangedListener);

	    desktopClients.remove(this);
	    logger.info(marker, "Window closed");

	    Helper.runNowOrLaterIfNotSwingThread(() -> {
	                                             releaseAllResources();
	                                             if (tryToExitApplication) {
	                                                 if (desktopClients.isEmpty()) {
	                                                     logger.info(marker, "No other windows open, exiting application.");
	                                                     applicationHelper.exit("close called and no more windows open");
	                                                 }
	                                             }
	                                         });
	}



	public static ApplicationHelper getApplicationHelper() {
	    return applicationHelper;
	}



	public static void onShowAbout() {
	    Platform.runLater(() -> AboutDialogController.showAbout());
	}



	/**
	 * The point is turned into panel coordinates and counts as a scroll bar hit when it lies
	 * inside the scroll pane but outside its viewport. Only a ZoomableScrollPane container can
	 * report true. Example: pane width 500 with viewport width 485 makes x = 490 a hit.
	 */
	public boolean isHittingScrollBar(Point pt) {
	    int x;
	    int y;

	    x = pt.x - fxPanel.getX();
	    y = pt.y - fxPanel.getY();

	    if (basePaneContainer instanceof ZoomableScrollPane) {
	        ZoomableScrollPane scrollPane = (ZoomableScrollPane)basePaneContainer;
	        Bounds layoutBounds = scrollPane.getLayoutBounds();

	        if (layoutBounds.contains(x, y) && !scrollPane.getViewportBounds().contains(x - scrollPane.getLayoutX(), y - scrollPane.getLayoutY())) {
	            return true;
	        }
	    }
	    return false;
	}



	public View getViewFromId(String id) {
	    for (View view : views) {
	        // Objects.equals also matches a null id against a view whose id is null.
	        if (Objects.equals(id, view.getConfig().getId())) {
	            return view;
	        }
	    }
	    return null;
	}



	/**
	 * For ordinary windows the panel offset is subtracted first; app bars, fullscreen windows and
	 * taskbar add-ins use the point unchanged. The first view whose container layout bounds
	 * contain the point is returned, or null.
	 */
	public View getViewFromPoint(Point p) {
	    int x;
	    int y;

	    x = p.x;
	    y = p.y;

	    if (!configuration.isAppBarOrFullscreenOrTaskbarAddin()) {
	        x -= fxPanel.getX();
	        y -= fxPanel.getY();
	    }

	    for (View view : views) {
	        Bounds layoutBounds;
	        if ((layoutBounds = view.getContainer().getLayoutBounds()).contains(x, y))
	            return view;
	    }
	    return null;
	}



	/**
	 * Starts a one-second timer only when none is pending, so many changes lead to one write about
	 * a second after the first. writeConfigurationNow stops and clears the timer, which lets the
	 * next change start a new one.
	 */
	public static void writeConfigurationDelayed() {
	    if (writeConfigurationTimer == null) {
	        writeConfigurationTimer = new Timer(1000, writeConfigurationActionListener);
	        writeConfigurationTimer.setRepeats(true);
	        writeConfigurationTimer.start();
	    }
	}



	public static PlatformSpecific getPlatformSpecific() {
	    return platformSpecific;
	}



	/**
	 * Re-reads screens, re-scales and computes the window rectangle. App bars, fullscreen windows
	 * and taskbar add-ins take the panel's offset and size, other windows add their border sizes,
	 * so a 400 x 300 client with borders 8, 8, 31 and 8 becomes 416 x 339. The anchor is then
	 * updated and the position adjusted before the bounds are applied.
	 */
	public void doRelayout() {
	    Rectangle             rectangle;
	    Rectangle             fxPanelBounds;
	    Insets                borderSizes;
	    AnchorPosition        oldAnchorPosition;

	    configuration.invalidateScreenData(); // Re-read screen sizes.
	    applyScaling(configuration);

	    if (swingWindow != null) {
	        rectangle = configuration.calcWindowPosition(swingWindow, true, isOffscreenConfigurationAllowed());

	        if (configuration.isAppBarOrFullscreenOrTaskbarAddin()) {
	            fxPanelBounds = fxPanel.getBounds();

	            rectangle.x += fxPanelBounds.x;
	            rectangle.y += fxPanelBounds.y;
	            rectangle.width = fxPanelBounds.width;
	            rectangle.height = fxPanelBounds.height;
	        } else {
	            borderSizes = swingWindow.getBorderSizes();
	            rectangle.width += borderSizes.left;
	            rectangle.width += borderSizes.right;
	            rectangle.height += borderSizes.top;
	            rectangle.height += borderSizes.bottom;
	        }

	        oldAnchorPosition = configuration.getDynamicAnchorPosition();

	        configuration.updateDynamicAnchorPosition(getSeenFrom(), rectangle, !configuration.isRestorePosition());
	        configuration.morphPositionForNewAnchorPosition(rectangle, oldAnchorPosition, !configuration.isRestorePosition());

	        // Size is applied for non-app-bar windows of fixed size and for fullscreen windows;
	        // app bars and content-sized windows keep their size.
	        swingWindow.applyWindowBounds(true, !configuration.isAppBar() && (!configuration.isWindowSizeFromContent() || configuration.isFullscreen()));
	        if (configuration.isAppBarOrFullscreenOrTaskbarAddin()) {
	            applyFXPanelPositionInWindow(configuration);
	            applyFXPanelSizeinWindow();
	        }

	        // Every view then updates its OS scaling on the JavaFX thread.
	        Platform.runLater(() -> {
	                              for (View view : views)
	                                  view.updateOSScaling();
	                          });
	    }
	}



	/**
	 * Exits when no windows are configured. With the memory-leak workaround active the
	 * configuration is written at once and a successful handover ends this process; otherwise
	 * language, tray icon and windows are built again.
	 */
	public static void onSettingsClosed() {
	    boolean createGUI;
	    settingsController = null;

	    if (getDesktopClientConfiguration().getWindows().size() == 0)
	        getApplicationHelper().exit("Closed settings and no windows to display.");

	    createGUI = true;
	    if (JFXMemoryLeakWorkaround.isActive()) {
	        writeConfigurationNow();

	        if (JFXMemoryLeakWorkaround.handover()) {
	            createGUI = false;
	            getApplicationHelper().exit("Handing over to subprocess");
	        }
	    }

	    if (createGUI) {
	        mainSetLanguage();
	        trayHelper.createOrDestroyTrayIcon(desktopClientConfiguration.isTrayVisible());
	        mainCreateGUI();
	    }
	}



	public FXPanel getFxPanel() {
	    return fxPanel;
	}



	/**
	 * Confirmation on the JavaFX thread, the work on Swing: close all windows, stop rules, write
	 * pending data, delete the configuration*.json files in the home folder and, unless the reset
	 * flags say otherwise, the webEngine folder. The configuration is then read again with the
	 * current super configuration and the windows are rebuilt.
	 */
	public static void resetUserConfiguration() {
	    FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
	                                                   if (ConfirmDialog.confirm(null, getApplicationName(true), resources.getString("DesktopClient.reset"))) {
	                                                       Helper.runLaterInSwingThread(() -> {
	                                                                                        try {
	                                                                                            for (DesktopClient desktopClient : Lists.newArrayList(desktopClients))
	                                                                                                desktopClient.close(false);
	                                                                                            desktopClients.clear();

	                                                                                            EventBus.get().fireEvent(new StopRuleEngineEvent());
	                                                                                            writeConfigurationNow();

	                                                                                            Path applicationFolder = getApplicationHelper().getApplicationHome();

	                                                                                            // Delete the user's configuration files in the application home.
	                                                                                            Files.walkFileTree(applicationFolder, new FileVisitor<Path>() {
	                                                                                                                                      @Override
	                                                                                                                                      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
	                                                                                                                                          // Only the home folder itself is entered; every
	                                                                                                                                          // subfolder, the hashes folder included, is skipped.
	                                                                                                                                          if (applicationFolder.equals(dir))
	                                                                                                                                              return FileVisitResult.CONTINUE;
	                                                                                                                                          return FileVisitResult.SKIP_SUBTREE;
	                                                                                                                                      }



	                                                                                                                                      @Override
	                                                                                                                                      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
	                                                                                                                                          String name = file.getFileName().toString();
	                                                                                                                                          if (name.startsWith("configuration") && name.endsWith(".json"))
	                                                                                                                                              Files.delete(file);
	                                                                                                                                          return FileVisitResult.CONTINUE;
	                                                                                                                                      }



	                                                                                                                                      @Override
	                                                                                                                                      public FileVisitResult visitFileFailed(Path file, IOException exc) {
	                                                                                                                                          // Files that cannot be read do not stop the walk.
	                                                                                                                                          return FileVisitResult.CONTINUE;
	                                                                                                                                      }



	                                                                                                                                      @Override
	                                                                                                                                      public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
	                                                                                                                                          return FileVisitResult.CONTINUE;
	                                                                                                                                      }
	                                                                                                                                  });

	                                                                                            if (!desktopClientConfiguration.getResetFlags().contains(ResetFlag.DO_NOT_RESET_WEB_ENGINE))
	                                                                                                try {
	                                                                                                    Helper.deleteDirectory(applicationFolder.resolve("webEngine"));
	                                                                                                } catch (Exception e) {
	                                                                                                }

	                                                                                            EnumSet<ConfigurationFlag> configurationFlags = EnumSet.noneOf(ConfigurationFlag.class);
	                                                                                            // A configuration that both preserves and links
	                                                                                            // windows gets its old windows linked to the new
	                                                                                            // ones.
	                                                                                            if (desktopClientConfiguration.getConfigurationFlags().contains(ConfigurationFlag.TRY_TO_PRESERVE_EXISTING_WINDOWS) && desktopClientConfiguration.getConfigurationFlags().contains(ConfigurationFlag.LINK_PRESERVED_WINDOW_CONFIGURATION))
	                                                                                                configurationFlags = EnumSet.of(ConfigurationFlag.LINK_OLD_WINDOW_CONFIGURATION_TO_NEW);

	                                                                                            // The current super configuration is passed as a
	                                                                                            // string, so it is read again without touching the
	                                                                                            // files, and with the user file gone a clone of it
	                                                                                            // is used.
	                                                                                            mainReadConfiguration(desktopClientConfiguration.getConfigurationSuffix(), null, gsonForConfiguration.toJson(desktopClientConfiguration.getSuperConfiguration()), configurationFlags);

	                                                                                            setDesktopClientConfiguration(desktopClientConfiguration);
	                                                                                            mainCreateGUI();
	                                                                                        } catch (Exception e) {
	                                                                                            applicationHelper.showError(resources.getString("DesktopClient.error"), e, true);
	                                                                                        }
	                                                                                    });
	                                                   }
	                                               });
	}



	/**
	 * On the Swing thread: a pending write of the old configuration is saved and rules are
	 * stopped. Listeners of the pre-switch event may change the suffix and data, which are read
	 * back from the event. Then the configuration is read, the switch event fired and the windows
	 * rebuilt; any failure exits.
	 */
	public static void switchConfiguration(String configurationSuffix, String configurationString, String superConfigurationString, EnumSet<ConfigurationFlag> configurationFlags) {
	    Helper.runLaterInSwingThread(() -> {
	                                     try {
	                                         writeConfigurationIfWaitingForWrite();

	                                         EventBus.get().fireEvent(new StopRuleEngineEvent());

	                                         PreConfigurationSwitchEvent preConfigurationSwitchEvent = new PreConfigurationSwitchEvent(configurationSuffix, configurationString, superConfigurationString);
	                                         EventBus.get().fireEvent(preConfigurationSwitchEvent);

	                                         mainReadConfiguration(preConfigurationSwitchEvent.getConfigurationSuffix(), preConfigurationSwitchEvent.getConfigurationData(), preConfigurationSwitchEvent.getSuperConfigurationData(), configurationFlags);
	                                         EventBus.get().fireEvent(new ConfigurationSwitchedEvent(preConfigurationSwitchEvent.getConfigurationSuffix(), desktopClientConfiguration));

	                                         mainCreateGUI();
	                                     } catch (Exception e) {
	                                         applicationHelper.showError(resources.getString("DesktopClient.error"), e, true);
	                                     }
	                                 });
	}



	public static boolean isSettingsOpened() {
	    if (settingsController != null)
	        return true;
	    return false;
	}



	public static String getApplicationName(boolean withDMSuffix) {
	    return getApplicationName(withDMSuffix, false);
	}



	/**
	 * A customer of null or "development" gets a development suffix: the fixed English text when
	 * forced, the translated one once resources are loaded, nothing before that. Any other
	 * customer is appended as " - " plus its name. The first parameter adds a fixed prefix in
	 * front.
	 */
	public static String getApplicationName(boolean getNonTranslatableName, boolean forceDMSuffix) {
	    String customer;

	    if ((customer = applicationHelper.getBuildCustomer()) == null || "development".equals(customer)) {
	        return (getNonTranslatableName ? "Acme " : "") + applicationHelper.getApplicationName() + (forceDMSuffix ? " - Development Mode" : (resources == null ? "" : " - " + resources.getString("DesktopClient.dm")));
	    } else {
	        return (getNonTranslatableName ? "Acme " : "") + applicationHelper.getApplicationName() + " - " + applicationHelper.getBuildCustomer();
	    }
	}



	public static DesktopClientConfiguration getDesktopClientConfiguration() {
	    return desktopClientConfiguration;
	}



	/**
	 * The counter must be raised and lowered in pairs; isBlockUI reports true while it is above
	 * zero.
	 */
	public synchronized static void incBlockUI() {
	    blockUI += 1;
	}



	public synchronized static void decBlockUI() {
	    blockUI -= 1;
	}



	public synchronized static boolean isBlockUI() {
	    if (blockUI > 0)
	        return true;
	    return false;
	}



	public static List<DesktopClient> getDesktopClients() {
	    return desktopClients;
	}



	public static ScreenSizeWatcherThread getScreenSizeChangedWatcher() {
	    return checkScreenSizeChangedWatcher;
	}



	public List<View> getViews() {
	    return views;
	}



	public interface PaintHook {
	    public void paint(Graphics g);
	}



	/**
	 * Painting checks firePaintHooks; removing the last hook turns it off.
	 */
	public void addPaintHook(PaintHook paintHook) {
	    paintHooks.add(paintHook);
	    firePaintHooks = true;
	}



	public void removePaintHook(PaintHook paintHook) {
	    paintHooks.remove(paintHook);
	    if (paintHooks.size() == 0)
	        firePaintHooks = false;
	}



	/**
	 * Paint hooks are switched off during the capture so the image shows only the window content,
	 * and turned back to their earlier state afterwards. Returns null without a window.
	 */
	public BufferedImage getImage(BufferedImage bufferedImage) {
	    SwingWindow swingWindow;
	    boolean         oldFirePaintHooks;
	    BufferedImage   result;

	    oldFirePaintHooks = firePaintHooks;
	    if ((swingWindow = getSwingWindow()) != null) {
	        firePaintHooks = false;
	        result = swingWindow.getImage(bufferedImage);
	        firePaintHooks = oldFirePaintHooks;
	        return result;
	    } else
	        return null;
	}



	public void drawContentsTo(Graphics g) {
	    SwingWindow swingWindow;
	    boolean         oldFirePaintHooks;

	    oldFirePaintHooks = firePaintHooks;
	    if ((swingWindow = getSwingWindow()) != null) {
	        firePaintHooks = false;
	        swingWindow.getContentPane().paintAll(g);
	        firePaintHooks = oldFirePaintHooks;
	    }
	}



	/**
	 * Replaces the active configuration, schedules its write, applies language, tray icon and
	 * autostart; the windows are not rebuilt here.
	 */
	public static void setDesktopClientConfiguration(DesktopClientConfiguration userConfiguration) {
	    DesktopClient.desktopClientConfiguration = userConfiguration;
	    writeConfigurationDelayed();
	    mainSetLanguage();
	    mainCreateTrayIcon();

	    if (!commandlineArguments.contains("-ignoreAutostart"))
	        platformSpecific.setAutoStart(desktopClientConfiguration.isAutostartOnLogin());
	}



	/**
	 * Only a window with a single view takes that view's title.
	 */
	public void onViewGotTitle(View view, String title) {
	    if (views.size() == 1) {
	        setTitle(title);
	    }
	}



	/**
	 * True when the tray icon is hidden, the window cannot be clicked and it is not a taskbar
	 * add-in.
	 */
	public boolean isMenuOnMouseOver() {
	    if (!trayHelper.isTrayIconVisible() && !configuration.isClickable() && !configuration.isTaskbarAddin(WindowConfiguration.SeenFrom.APPLICATION)) {
	        return true;
	    }
	    return false;
	}



	public static ResourceBundle getResources() {
	    return resources;
	}



	public Parent getBasePane() {
	    return basePane;
	}



	public int getApplyBasePaneScalingRunCount() {
	    return applyBasePaneScalingRunCount;
	}



	public boolean isDraggedByMouse() {
	    return swingWindowMouseListener.isWindowDraggedByMouseInClientArea();
	}



	/**
	 * If collecting the text throws, the partial text is cleared and collected once more; a second
	 * failure logs the first exception and keeps whatever text the retry produced.
	 */
	@Override
	public void onGetTextForScreenReader(StringBuilder text) {
	    try {
	        if (views != null)
	            for (View view : views)
	                view.onGetTextForScreenReader(text);
	    } catch (Exception e) {
	        text.setLength(0);
	        try {
	            for (View view : views)
	                view.onGetTextForScreenReader(text);
	        } catch (Exception e2) {
	            logger.warn(marker, "Could not get view contents.", e);
	        }
	    }
	}



	/**
	 * While the UI is blocked, activating a window brings the open dialog to the front.
	 */
	public void onWindowActivated() {
	    if (isBlockUI()) {
	        Helper.runLaterInSwingThread(() -> BaseDialog.bringToTop());
	    }
	}



	public static Gson getGsonForConfiguration() {
	    return gsonForConfiguration;
	}



	/**
	 * Only the first request starts the reset: a non-daemon thread waits two seconds, closes every
	 * window, waits two more, then reads the configuration again and rebuilds the windows.
	 * Requests in between only raise the counter and return false. Three screen events within one
	 * second return true, false, false, and the counter goes 1, 2, 3 and back to 0.
	 */
	protected static boolean resetClient() {
	    if (countResetClientStatusRequested == 0) {
	        countResetClientStatusRequested = 1;

	        Thread resetClientThread = new Thread() {
	                                       @Override
	                                       public void run() {
	                                           try {
	                                               sleep(2000L);

	                                               // close all client windows; further requests are discarded while countResetClientStatusRequested > 0
	                                               Helper.runLaterInSwingThread(() -> {
	                                                                                logger.info("Resetting client.");
	                                                                                try {
	                                                                                    closeAllDesktopClients();
	                                                                                } catch (Exception e) {
	                                                                                    logger.error("Error resetting client.", e);
	                                                                                }
	                                                                            });

	                                               sleep(2000L);

	                                               // accept requests again and rebuild the windows
	                                               Helper.runLaterInSwingThread(() -> {
	                                                                                countResetClientStatusRequested = 0;

	                                                                                try {
	                                                                                    mainReadConfiguration(null, null, null, EnumSet.noneOf(ConfigurationFlag.class));
	                                                                                    mainCreateGUI();
	                                                                                } catch (Exception e) {
	                                                                                    logger.error("Error resetting client.", e);
	                                                                                }
	                                                                            });
	                                           } catch (Exception e) {
	                                               logger.error("Error resetting client.", e);
	                                           }
	                                       }
	                                   };

	        resetClientThread.setDaemon(false);
	        resetClientThread.start();

	        return true;
	    }

	    countResetClientStatusRequested += 1;

	    return false;
	}

	/**
	 * the size of the screen/window has changed
	 */
	@Override
	public void onDesktopClientEvent(Event desktopClientEvent) {
	    // Events from an app bar are ignored by app bars. With reset-on-screen-size-change enabled
	    // and settings closed, a screen rectangle that differs from the one at window creation
	    // resets the client; every other case only relayouts this window.
	    boolean resetRequired;

	    if (desktopClientEvent instanceof ScreenSizeChangedEvent) {
	        // Ignore events invoked from an AppBar if this window is an AppBar.
	        if (!(((ScreenSizeChangedEvent)desktopClientEvent).isInvokedFromAppBar() && this.configuration.isAppBar())) {
	            resetRequired = false;

	            if (desktopClientConfiguration.isResetOnScreenSizeChange()) {
	                if (!isSettingsOpenedOrOpenedInOffscreenMode()) {
	                    // Re-read screen sizes.
	                    configuration.invalidateScreenData();

	                    // reset if the screen size differs from the size on creating this window
	                    resetRequired = !screenSizeOnWindowCreation.equals(configuration.getScreenRectangle());
	                }
	            }
	            if (resetRequired) {
	                // Only the request that started the reset is logged.
	                if (resetClient())
	                    logger.info("Resetting client because screen size changed from {} to {}.", screenSizeOnWindowCreation, configuration.getScreenRectangle());
	            } else {
	                logger.info(marker, "onScreenSizeChanged, relayouting window {}", getTitle());
	                doRelayout();
	            }
	        }
	    }
	}



	/**
	 * For an app bar, the screen under the current window bounds is pushed as a temporary screen
	 * to read its rectangle, then removed; if it differs from the configured screen, the window is
	 * unregistered as an app bar before its bounds are applied. Fullscreen and taskbar add-ins
	 * then place the panel; ordinary windows apply bounds only.
	 */
	public void updateWindowPositionFromConfiguration() {
	    Helper.runLaterInSwingThread(() -> {
	                                     Rectangle    rectangleBefore;
	                                     Rectangle    rectangleAfter;
	                                     String       screenForWindow;

	                                     if (swingWindow == null)
	                                         return;

	                                     if (configuration.isAppBarOrFullscreenOrTaskbarAddin()) {
	                                         if (configuration.isAppBar()) {
	                                             screenForWindow = configuration.getScreenForWindowRectangle(swingWindow.getBoundsIgnoreOffscreen());
	                                             configuration.pushTemporaryScreen(this, screenForWindow);
	                                             rectangleBefore = configuration.getScreenRectangle();
	                                             configuration.removeTemporaryScreen(this);

	                                             rectangleAfter = configuration.getScreenRectangle();
	                                             if (!rectangleAfter.equals(rectangleBefore))
	                                                 platformSpecific.unRegisterAsAppBar(swingWindow);
	                                         }
	                                         swingWindow.applyWindowBounds(true, configuration.isFullscreen());
	                                         applyFXPanelPositionInWindow(configuration);
	                                     } else {
	                                         swingWindow.applyWindowBounds(true, !configuration.isWindowSizeFromContent());
	                                     }
	                                 });
	}



	public void updateWindowScalingFromConfiguration() {
	    applyScaling(configuration);
	}



	/**
	 * Boolean.parseBoolean is true only for "true" in any case; a missing parameter gives false.
	 */
	public static boolean isStartedOnLogin() {
	    return Boolean.parseBoolean(commandlineArguments.getParameter("autostart"));
	}



	/**
	 * Deep copy through JSON with the configuration Gson, using the object's runtime class, so
	 * fields that Gson does not write, such as transient ones, are lost.
	 */
	public static Object cloneObject(Object objectToClone) {
	    Gson gson;
	    gson = getGsonForConfiguration();
	    return gson.fromJson(gson.toJson(objectToClone), objectToClone.getClass());
	}



	public Marker getMarker() {
	    return marker;
	}



	public void incIgnoreBasePaneResized() {
	    ignoreBasePaneResized++;
	}



	public void decIgnoreBasePaneResized() {
	    ignoreBasePaneResized--;
	}



	public WindowChangedListener getParentWindowChangedListener() {
	    return parentWindowChangedListener;
	}



	/**
	 * The window colour is updated only while a window exists; the views are updated in any case.
	 */
	public void updateColors() {
	    if (swingWindow != null) {
	        swingWindow.applyWindowColor(configuration);
	    }
	    for (View view : views) {
	        view.updateColors();
	    }
	}



	/**
	 * The first client whose configuration id equals the given id, or null.
	 */
	public static DesktopClient getFromId(String id) {
	    for (DesktopClient desktopClient : desktopClients) {
	        if (desktopClient.getConfiguration().getId().equals(id)) {
	            return desktopClient;
	        }
	    }
	    return null;
	}



	public static boolean isFeedbackSupported() {
	    return Helper.isBrowseSupported();
	}



	/**
	 * Opens the feedback page in the browser with diagnostics as URL parameters. Maximum memory is
	 * given in whole MiB, so 4294967296 bytes become 4096; missing system properties become empty
	 * strings, and any failure is only logged.
	 */
	public static void onOpenFeedback() {
	    String applicationName;
	    String user;
	    String javaVersion;
	    String os;
	    String buildTime;
	    String maxMem;
	    String vmVersion;
	    String cpus;

	    try {
	        applicationName = com.google.common.base.Strings.nullToEmpty(applicationHelper.getApplicationName());
	        user = com.google.common.base.Strings.nullToEmpty(System.getProperty("user.name"));
	        vmVersion = VersionInfo.getRuntimeVersion() + " (" + VersionInfo.getBuildTimestamp() + ")";
	        javaVersion = com.google.common.base.Strings.nullToEmpty(System.getProperty("java.version"));
	        os = com.google.common.base.Strings.nullToEmpty(System.getProperty("os.name"));
	        cpus = String.valueOf(Runtime.getRuntime().availableProcessors());
	        buildTime = applicationHelper.getBuildTime();
	        maxMem = String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024);

	        Helper.browse(Helper.getUrlWithParameters(
	                                                     "https://wallboard.example/Feedback/index.html",

	                                                     "language", Locale.getDefault().getLanguage(),
	                                                     "userName", user,
	                                                     "applicationName", applicationName,
	                                                     "customer", applicationHelper.getBuildCustomer(),
	                                                     "version", applicationHelper.getBuildVersion(),
	                                                     "buildTime", buildTime,
	                                                     "javaVersion", javaVersion,
	                                                     "javaFxVersion", vmVersion,
	                                                     "os", os,
	                                                     "cores", cpus,
	                                                     "maxMemory", maxMem
	                                                 ));
	    } catch (Exception e) {
	        logger.error("Could not open URL", e);
	    }
	}



	/**
	 * SETTINGS while the settings are open, APPLICATION otherwise.
	 */
	public SeenFrom getSeenFrom() {
	    if (isSettingsOpened())
	        return SeenFrom.SETTINGS;

	    return SeenFrom.APPLICATION;
	}



	// Rethrows any throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	    // T is erased at runtime, so the cast never fails and checked exceptions pass the compiler
	    // unwrapped; the RuntimeException return type lets callers write "throw sneakyThrow(e)".
	    throw (T)thrown;
	}
}
