/*
 * Places a Swing window inside the Windows taskbar, next to the tray area, and keeps the taskbar's
 * own layout and clip region in step with it. patchWindowPosition derives the window bounds from
 * the taskbar, rebar and tray windows and records them in TaskBarManager. updateTaskBar then
 * shrinks the rebar to make room and calls updateTaskbarRgn to cut opaque widget areas out of the
 * taskbar region. The window-message hook forwards mouse messages to the taskbar when the window
 * is not clickable. The win-event callback watches the rebar, set through setWindowToWatch, and
 * triggers a relayout when its bounds change, while event bus events for visibility, fading,
 * accent color and disposal update the shared TaskBarManager state or reinitialise the client.
 */
package de.brataLio.platform.windows;

import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.TaskBarManager;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.AccentColorChangedEvent;
import de.brataLio.eventBus.events.DesktopTaskbarChangedEvent;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.MouseExitedWindowEvent;
import de.brataLio.eventBus.events.WindowDisposedEvent;
import de.brataLio.eventBus.events.WindowFadeAnimationEvent;
import de.brataLio.eventBus.events.WindowVisibilityChangedEvent;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.WindowWatcher;
import de.brataLio.swing.SwingWindow;

import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.List;

import javafx.scene.Node;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskbarAddinHook implements EventBus.EventListener, HookWindowWatcher.WinEventProc, PlatformWindows.WndHook {

    protected Logger logger = LogManager.getLogger(getClass());

    //range for mouse events that are forwarded to the taskbar
    private final static int FIRST_FORWARDED_MOUSE_MSG = 512;
    private final static int LAST_FORWARDED_MOUSE_MSG = 522;

    /**
     * Window whose bound changes the win-event callback acts on; it stays null until
     * setWindowToWatch runs, so events arriving earlier are ignored.
     */
    private volatile WinDef.HWND modifiedTaskbarWindowToKeepAnEyeOn;
    /**
     * Last known bounds of the watched window, compared against freshly read bounds to detect a
     * change.
     */
    private volatile Rectangle oldBounds;
    /**
     * Rectangle passed to getWindowBounds as a reusable target; it is cleared after a change is
     * reported because oldBounds then refers to the same object.
     */
    private Rectangle newBounds;
    /**
     * Weak, so the hook does not keep the window alive; get() can return null once the window has
     * been collected.
     */
    private WeakReference<SwingWindow> swingWindow;
    /**
     * Refreshed by updateTaskBarWindow from the configured parent window identifier; null when no
     * matching window exists.
     */
    private WinDef.HWND taskbarHWND;
    private WindowWatcher windowWatcher;
    /**
     * Transparency state as last seen; the accent color handler flips it when the platform reports
     * a different value.
     */
    private boolean taskbarIsTransparent;
    /**
     * True when the window is configured as not clickable, so its mouse messages are passed on to
     * the taskbar instead.
     */
    private boolean forwardMouseEvents;
    /**
     * Configured angle at construction or at the last reinit; patchWindowPosition compares against
     * it to detect a rotation change.
     */
    private double angleOnInit;
    /**
     * Epoch millis until which bound changes of the watched window are ignored, debouncing bursts
     * of events.
     */
    private long eventsBlockedUntil = 0;

    /**
     * The cast requires the watcher to be a HookWindowWatcher; listeners are bound to this
     * window's id except the accent color one, and the instance is stored in the window under
     * "taskbar_hook".
     */
    public TaskbarAddinHook(SwingWindow swingWindow, WindowWatcher windowWatcher) {
        this.swingWindow = new WeakReference<>(swingWindow);
        this.windowWatcher = windowWatcher;
        ((HookWindowWatcher) windowWatcher).addInterceptingWinEventProc(this);
        EventBus.get().addEventListener(new WindowVisibilityChangedEvent(swingWindow.getId()), EventBus.ExecutionContext.IMMEDIATE, this);
        EventBus.get().addEventListener(new WindowDisposedEvent(swingWindow.getId()), EventBus.ExecutionContext.IMMEDIATE, this);
        EventBus.get().addEventListener(new WindowFadeAnimationEvent(swingWindow.getId(), null), EventBus.ExecutionContext.IMMEDIATE, this);
        EventBus.get().addEventListener(new AccentColorChangedEvent(), EventBus.ExecutionContext.IMMEDIATE, this);

        swingWindow.put("taskbar_hook", this);

        ((PlatformWindows) PlatformSpecific.get()).addWindowHook(swingWindow, this);
        taskbarIsTransparent = ((PlatformWindows) PlatformSpecific.get()).isTaskBarTransparent();
        this.forwardMouseEvents = !swingWindow.getConfiguration().isClickable();
        this.angleOnInit = swingWindow.getConfiguration().getAngle(true);
    }

    //WndHook
    @Override
    public boolean callback(WinDef.HWND hWnd, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam, MutableObject<WinDef.LRESULT> lRes) {
        if (forwardMouseEvents && (msg >= FIRST_FORWARDED_MOUSE_MSG && msg <= LAST_FORWARDED_MOUSE_MSG)) {
            // lParam packs client coordinates with x in the low 16 bits and y in the high 16 bits;
            // masking keeps both unsigned.
            int y = ((lParam.intValue() >> 16) & 0xFFFF);
            int x = (lParam.intValue() & 0xFFFF);
            Rectangle thisWindowRect = PlatformSpecific.get().getWindowBounds(hWnd, null);
            Rectangle taskbarWindowRect = PlatformSpecific.get().getWindowBounds(taskbarHWND, null);
            // Shifts from this window's origin to the taskbar's: x=10 in a window at screen x=1500
            // over a taskbar at x=0 becomes 1510.
            x = x + thisWindowRect.x - taskbarWindowRect.x;
            y = y + thisWindowRect.y - taskbarWindowRect.y;

            if (msg != 512) { //not WM_MOUSEMOVE
                //Raise the taskbar so its contents get the input
                PlatformWindows.DirectMappedUser32.SetForegroundWindow(taskbarHWND);
            }

            // Repacks as x + (y << 16), mirroring the unpacking above: x=1510, y=20 gives
            // 20*65536+1510 = 1312230.
            PlatformWindows.DirectMappedUser32.PostMessageW(taskbarHWND, msg, wParam, new WinDef.LPARAM((x + (y << 16))));

            if (msg == 517) { //WM_RBUTTONUP
                //Report the mouse as having left this window
                EventBus.get().fireEvent(new MouseExitedWindowEvent(swingWindow.get(), true));
            }

            // Signals to the hook caller that this message was taken over; every message outside
            // the forwarded range returns false.
            return true;
        }

        return false;
    }

    //WinEventProc
    @Override
    public void callback(WinNT.HANDLE hWinEventHook, int event, WinDef.HWND hWnd, int idObject, int idChild, int idEventThread, int dwmsEventTime) {
        // Only events for the watched window count; all other events from the watcher are ignored.
        if (modifiedTaskbarWindowToKeepAnEyeOn != null && modifiedTaskbarWindowToKeepAnEyeOn.equals(hWnd)) {
            long now = System.currentTimeMillis();
            // After a reported change, further events within 500 ms are skipped.
            if (now > eventsBlockedUntil) {
                newBounds = PlatformSpecific.get().getWindowBounds(modifiedTaskbarWindowToKeepAnEyeOn, newBounds);
                if (oldBounds != null && !oldBounds.equals(newBounds)) {
                    logger.info("Bounds changed old: {}, new {}", oldBounds, newBounds);
                    // newBounds is cleared after being stored in oldBounds, so the next query
                    // cannot overwrite the rectangle now kept as oldBounds.
                    oldBounds = newBounds;
                    newBounds = null;
                    eventsBlockedUntil = now + 500;

                    // The change notification and the parent-window bounds listener run later on
                    // the Swing thread rather than inside this callback.
                    Helper.runLaterInSwingThread(() -> {
                        EventBus.get().fireEvent(new DesktopTaskbarChangedEvent());
                        swingWindow.get().getDesktopClient().getParentWindowChangedListener().onWindowBoundsChanged();
                    });
                }
            }
        }
    }

    /**
     * Called before each layout pass so that a changed taskbar handle is picked up.
     */
    protected void updateTaskBarWindow() {
        taskbarHWND = WindowUtils.get().findWindow(swingWindow.get().getConfiguration().getParentWindowIdentifier(WindowConfiguration.SeenFrom.APPLICATION));
    }

    /**
     * Returns the taskbar's "ReBarWindow32" child, which updateTaskBar resizes, or null when there
     * is no taskbar or no such child.
     */
    protected WinDef.HWND getRebarWindow() {
        if (taskbarHWND != null) {
            return PlatformWindows.DirectMappedUser32.FindWindowExW(taskbarHWND, null, new WString("ReBarWindow32"), PlatformWindows.WSTRING_EMPTY);
        }
        return null;
    }

    /**
     * Finds the tray area that the window is placed before: to its left when the taskbar is
     * horizontal, above it when vertical.
     */
    protected WinDef.HWND getTrayNotifyWindow() {
        WinDef.HWND result;

        if (taskbarHWND != null) {
            WinDef.HWND dyn;
            // The assignment inside the condition keeps the handle for the visibility test; a null
            // title argument matches any title.
            if (((dyn = PlatformWindows.DirectMappedUser32.FindWindowExW(taskbarHWND, null, new WString("DynamicContent1"), null)) != null) &&
                    PlatformWindows.DirectMappedUser32.IsWindowVisible(dyn)) {
                //Prefer a visible DynamicContent1 child
                result = dyn;
            } else {
                //Otherwise fall back to TrayNotifyWnd
                result = PlatformWindows.DirectMappedUser32.FindWindowExW(taskbarHWND, null, new WString("TrayNotifyWnd"), PlatformWindows.WSTRING_EMPTY);
            }
        } else {
            result = null;
        }

        return result;
    }

    public void setWindowToWatch(WinDef.HWND window) {
        // The bounds snapshot is taken before the handle is published, so the callback never
        // compares the new window against bounds from a previous one.
        this.oldBounds = PlatformSpecific.get().getWindowBounds(window, null);
        this.modifiedTaskbarWindowToKeepAnEyeOn = window;
    }

    //Leave the taskbar untouched while the settings are open
    protected boolean isModifyTaskbar() {
        if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
            return true;
        }
        return false;
    }

    /**
     * Adjusts awtBounds in place. With panelInit only the thickness across the taskbar is set;
     * otherwise the window is positioned before the tray, registered with TaskBarManager, the
     * rebar is shrunk and then watched. Nothing changes when the rebar or tray window cannot be
     * found.
     */
    public void patchWindowPosition(boolean panelInit, Rectangle awtBounds) {
        updateTaskBarWindow();
        WinDef.HWND rebarHWND = getRebarWindow();
        WinDef.HWND trayNotifyHWND = getTrayNotifyWindow();

        if (rebarHWND == null || trayNotifyHWND == null) {
            return;
        }

        SwingWindow swingWindow = this.swingWindow.get();
        final Rectangle taskbarBounds = PlatformSpecific.get().getWindowBounds(taskbarHWND, null);
        final Rectangle rebarBounds = PlatformSpecific.get().getWindowBounds(rebarHWND, null);
        // Orientation follows the aspect ratio: 1920x40 is horizontal, 60x1080 vertical, and a
        // square taskbar counts as vertical.
        boolean isHorizontal = taskbarBounds.width > taskbarBounds.height;
        double newAngle = swingWindow.getConfiguration().getAngle(true);

        // On an angle change the window is moved offscreen, the client is released and
        // reinitialised on the Swing thread, and the rest of this pass is skipped.
        if (this.angleOnInit != newAngle && !DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
            this.angleOnInit = newAngle;
            awtBounds.y = PlatformSpecific.get().getOffscreenY();

            Helper.runLaterInSwingThread(() -> {
                DesktopClient dc = swingWindow.getDesktopClient();
                dc.releaseAllResources();
                dc.init(true);
            });

            return;
        }

        swingWindow.put("taskbar_horizontal", isHorizontal);

        if (panelInit) {
            //Only fit the size across the taskbar to the rebar window
            if (isHorizontal) {
                // Thickness is the rebar's minus 4, leaving 2 px on each side: a rebar 40 px high
                // gives 36.
                awtBounds.height = rebarBounds.height - 4;
            } else {
                awtBounds.width = rebarBounds.width - 4;
            }
        } else {
            final Rectangle trayNotifyWndBounds = PlatformSpecific.get().getWindowBounds(trayNotifyHWND, null);
            if (isHorizontal) {
                if (swingWindow.getConfiguration().isWindowSizeFromContent()) {
                    // With content sizing, the width follows the JavaFX base pane's local bounds,
                    // truncated to int.
                    awtBounds.width = (int) ((Node) swingWindow.getDesktopClient().getBasePaneContainer()).getBoundsInLocal().getWidth();
                }
                // The right edge sits 2 px left of the tray: with the tray at x=1700 and width
                // 100, x becomes 1598.
                awtBounds.x = trayNotifyWndBounds.x - awtBounds.width - 2;
                awtBounds.y = taskbarBounds.y + 2;
                awtBounds.height = rebarBounds.height - 4;

                if (isModifyTaskbar()) {
                    // Moves left by the width insets TaskBarManager reports up to this window's
                    // id, e.g. 120 px moves x from 1598 to 1478.
                    awtBounds.x = awtBounds.x - TaskBarManager.get().getInsetsUntil(swingWindow.getId(), "width");
                    // A hidden window registers an empty rectangle; the flag records whether the
                    // window is fully opaque.
                    TaskBarManager.get().setWindowInfo(swingWindow.getId(), swingWindow.isVisibleConsideringAllCircumstances() ? awtBounds : new Rectangle(), swingWindow.getOpacity() == 1.0f);
                    updateTaskBar();
                }
            } else {
                if (swingWindow.getConfiguration().isWindowSizeFromContent()) {
                    awtBounds.height = (int) ((Node) swingWindow.getDesktopClient().getBasePaneContainer()).getBoundsInLocal().getHeight();
                }
                // Vertical counterpart: with the tray at y=900 and height 80, y becomes 818 before
                // insets.
                awtBounds.y = trayNotifyWndBounds.y - awtBounds.height - 2;
                awtBounds.x = taskbarBounds.x + 2;
                awtBounds.width = rebarBounds.width - 4;

                if (isModifyTaskbar()) {
                    awtBounds.y = awtBounds.y - TaskBarManager.get().getInsetsUntil(swingWindow.getId(), "height");
                    TaskBarManager.get().setWindowInfo(swingWindow.getId(), swingWindow.isVisibleConsideringAllCircumstances() ? awtBounds : new Rectangle(), swingWindow.getOpacity() == 1.0f);
                    updateTaskBar();
                }
            }

            // Watching the rebar after resizing it means later outside changes to its bounds
            // trigger a relayout.
            setWindowToWatch(rebarHWND);
        }
    }

    /**
     * Shrinks the rebar so it ends before the space claimed by all registered windows, then
     * rebuilds the taskbar region from re-read bounds.
     */
    private void updateTaskBar() {
        if (isModifyTaskbar()) {
            updateTaskBarWindow();

            if (taskbarHWND != null) {
                WinDef.HWND rebarHWND = getRebarWindow();
                WinDef.HWND trayNotifyHWND = getTrayNotifyWindow();

                if (rebarHWND != null && trayNotifyHWND != null) {
                    final Rectangle taskbarBounds = PlatformSpecific.get().getWindowBounds(taskbarHWND, null);
                    final Rectangle rebarBounds = PlatformSpecific.get().getWindowBounds(rebarHWND, null);
                    final Rectangle trayNotifyWndBounds = PlatformSpecific.get().getWindowBounds(trayNotifyHWND, null);
                    boolean horizontal = taskbarBounds.width > taskbarBounds.height;

                    if (horizontal) {
                        int totalInsets = TaskBarManager.get().getTotalInsets("width");
                        // The 4 px gap is added only when windows take space; without insets the
                        // rebar reaches right up to the tray.
                        if (totalInsets > 0) {
                            //Leave space from TrayNotifyWnd/DynamicContent1
                            totalInsets += 4;
                        }
                        // Width example: tray at x=1700, rebar at x=50, insets 220 plus 4 give
                        // 1700-50-224 = 1426.
                        PlatformWindows.DirectMappedUser32.SetWindowPos(rebarHWND, 0, 0, 0, trayNotifyWndBounds.x - rebarBounds.x - totalInsets, rebarBounds.height, 17942);
                    } else {
                        int totalInsets = TaskBarManager.get().getTotalInsets("height");
                        if (totalInsets > 0) {
                            //Leave space from TrayNotifyWnd
                            totalInsets += 4;
                        }
                        PlatformWindows.DirectMappedUser32.SetWindowPos(rebarHWND, 0, 0, 0, rebarBounds.width, trayNotifyWndBounds.y - rebarBounds.y - totalInsets, 17942);
                    }
                }

                updateTaskbarRgn(PlatformSpecific.get().getWindowBounds(taskbarHWND, null));
            }
        }
    }

    /**
     * The region is only changed once the window has reached its configured opacity; region
     * coordinates are relative to the taskbar's top-left corner.
     */
    private void updateTaskbarRgn(Rectangle taskbarBounds) {
        if (isModifyTaskbar() && (swingWindow.get().getOpacity() >= swingWindow.get().getConfiguration().getOpacity())) {
            List<Rectangle> opaqueRectangles = TaskBarManager.get().getOpaqueRectangles();

            if (opaqueRectangles.isEmpty()) {
                //No opaque widgets, so the taskbar gets its full region back
                PlatformWindows.DirectMappedUser32.SetWindowRgn(taskbarHWND, null, true);
            } else {
                //Cut the opaque widget areas out of the taskbar region
                WinDef.HRGN accumulator = PlatformWindows.DirectMappedGdi32.CreateRectRgn(0, 0, taskbarBounds.width, taskbarBounds.height);

                for (Rectangle rectangle : opaqueRectangles) {
                    // Each step subtracts one widget rectangle into a fresh region and deletes
                    // both inputs, so only the final region remains allocated, and SetWindowRgn
                    // hands it to the system.
                    WinDef.HRGN oldAccumulator = accumulator;
                    accumulator = PlatformWindows.DirectMappedGdi32.CreateRectRgn(0, 0, 0, 0);
                    // Screen to taskbar-relative: a widget at x=1478 with width 100 on a taskbar
                    // at x=0 becomes 1478..1578.
                    WinDef.HRGN next = PlatformWindows.DirectMappedGdi32.CreateRectRgn(rectangle.x - taskbarBounds.x, rectangle.y - taskbarBounds.y, rectangle.x - taskbarBounds.x + rectangle.width, rectangle.y - taskbarBounds.y + rectangle.height);

                    PlatformWindows.DirectMappedGdi32.CombineRgn(accumulator, oldAccumulator, next, WinGDI.RGN_DIFF);

                    PlatformWindows.DirectMappedGdi32.DeleteObject(oldAccumulator);
                    PlatformWindows.DirectMappedGdi32.DeleteObject(next);
                }

                PlatformWindows.DirectMappedUser32.SetWindowRgn(taskbarHWND, accumulator, true);
            }
        }
    }

    /**
     * A null argument uses the window's current visibility; a hidden window yields an empty
     * rectangle.
     */
    private Rectangle getSwingWindowBounds(Boolean visible) {
        SwingWindow swingwindow = swingWindow.get();
        if (visible == null) {
            visible = swingwindow.isVisibleConsideringAllCircumstances();
        }
        if (visible) {
            return swingwindow.getBounds();
        }
        return new Rectangle();
    }

    /**
     * The interrupt is swallowed and the thread's interrupt flag is not restored.
     */
    private void sleepNoInterrupt(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void onDesktopClientEvent(Event e) {
        SwingWindow swingWindow = this.swingWindow.get();

        if (e instanceof AccentColorChangedEvent) {
            // If the taskbar's transparency changed, the client is fully reinitialised; otherwise
            // listeners are notified, blurring is reapplied when transparent and colors are
            // refreshed.
            Helper.runLaterInSwingThread(() -> {
                DesktopClient dc = swingWindow.getDesktopClient();
                if (taskbarIsTransparent != ((PlatformWindows) PlatformSpecific.get()).isTaskBarTransparent()) {
                    taskbarIsTransparent = !taskbarIsTransparent;
                    dc.releaseAllResources();
                    dc.init(true);
                } else {
                    EventBus.get().fireEvent(new DesktopTaskbarChangedEvent());
                    if (taskbarIsTransparent) {
                        ((PlatformWindows) PlatformSpecific.get()).setWindowBackgroundBlurring(swingWindow.getConfiguration(), swingWindow.getWindow(), true);
                    }
                    swingWindow.getDesktopClient().updateColors();
                }
            });
        } else if (e instanceof WindowVisibilityChangedEvent) {
            boolean visible = ((WindowVisibilityChangedEvent) e).isVisible();
            if (swingWindow != null) {
                TaskBarManager.get().setWindowInfo(swingWindow.getId(), getSwingWindowBounds(visible), swingWindow.getOpacity() == 1);
            }
            // The info is written again after 300 ms so that the stored bounds reflect the window
            // at that later point.
            sleepNoInterrupt(300);
            if (swingWindow != null) {
                TaskBarManager.get().setWindowInfo(swingWindow.getId(), getSwingWindowBounds(visible), swingWindow.getOpacity() == 1);
            }
            updateTaskBar();
            if (!visible) {
                sleepNoInterrupt(50);
            }
        } else if (e instanceof WindowFadeAnimationEvent) {
            // Taskbar bounds are captured before the window info changes and used for the region
            // update.
            final Rectangle startingTaskbarBounds = PlatformSpecific.get().getWindowBounds(taskbarHWND, null);
            if (WindowFadeAnimationEvent.WFAType.START.equals(((WindowFadeAnimationEvent) e).getType())) {
                TaskBarManager.get().setWindowInfo(swingWindow.getId(), getSwingWindowBounds(null), false);
            } else if (WindowFadeAnimationEvent.WFAType.DONE.equals(((WindowFadeAnimationEvent) e).getType())) {
                TaskBarManager.get().setWindowInfo(swingWindow.getId(), getSwingWindowBounds(null), swingWindow.getOpacity() == 1);
            }
            updateTaskbarRgn(startingTaskbarBounds);
        } else if (e instanceof WindowDisposedEvent) {
            // Unregisters from the bus and the watcher, then registers an empty, non-opaque
            // rectangle so the rebar and region give back this window's space.
            EventBus.get().removeEventListener(this);
            ((HookWindowWatcher) windowWatcher).removeInterceptingWinEventProc(this);

            if (swingWindow != null) {
                TaskBarManager.get().setWindowInfo(swingWindow.getId(), new Rectangle(), false);
            }
            updateTaskBar();
            sleepNoInterrupt(50);
        }
    }

}
