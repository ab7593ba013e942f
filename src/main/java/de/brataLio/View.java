/*
 * Hosts one configured web page in a JavaFX WebView and keeps the view usable. It picks a URL from
 * the view configuration, loads it, measures the page to size the view, and shows a centred status
 * label in place of the page when loading fails or times out. Failures go through errorHandler
 * into a ReplacementView, which takes over while failover is requested or the connection is lost;
 * onContentLoaded hands control back to the web view once a page reports success. Content switches
 * go through fadeToContentNode, either as a cross-fade of nodes or by fading the whole Swing
 * window out and in. The nested JavaScriptInterface is the bridge object that page scripts call;
 * it stops acting once disposed. Web views are recycled through a static pool, and the last
 * working URL and the session storage are static, so every view shares them.
 */
package de.brataLio;

import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;

import de.brataLio.browser.PersistentCookieStore;
import de.brataLio.browser.ProxyHelper;
import de.brataLio.browser.WebEngineChangeListener;
import de.brataLio.config.BorderType;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.ElementColor;
import de.brataLio.config.ViewConfiguration;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.dialogs.AlertDialog;
import de.brataLio.dialogs.ChoiceDialog;
import de.brataLio.dialogs.ConfirmDialog;
import de.brataLio.dialogs.PromptDialog;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.ViewConnectionErrorEvent;
import de.brataLio.eventBus.events.ViewContentLoadedEvent;
import de.brataLio.eventBus.events.ViewLoadingEvent;
import de.brataLio.eventBus.events.ViewResetEvent;
import de.brataLio.jfxExtensions.ContentPaneInterface;
import de.brataLio.jfxExtensions.EatMouseEventHandler;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.MyStage;
import de.brataLio.jfxExtensions.SkipDefaultActionMouseEventHandler;
import de.brataLio.jfxExtensions.SuppressMouseDragEventHandler;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.windows.PlatformWindows;
import de.brataLio.rules.IfThenRule;
import de.brataLio.rules.Rule;
import de.brataLio.rules.RuleHelper;
import de.brataLio.rules.consumer.SequentialCycleConsumerRule;
import de.brataLio.swing.FlashScreenWindow;
import de.brataLio.swing.SwingWindow;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.Timer;

import netscape.javascript.JSObject;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.html.HTMLButtonElement;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLScriptElement;
import org.w3c.dom.html.HTMLSelectElement;
import org.w3c.dom.html.HTMLStyleElement;
import org.w3c.dom.html.HTMLTitleElement;

public class View implements ScreenReaderInterface {
    /**
     * Web views released by disposeWebView are parked here, and resetWebView takes the first one
     * before it creates a new WebView. Because the pool is static, any view may reuse a web view
     * that another view released.
     */
    protected static final List<WebView> webViewCache = new ArrayList<>();
    /**
     * JSON text that pages read through getSessionStorage and replace through
     * updateSessionStorage. It is static and kept only in memory, so every view and every page
     * sees the same value for the life of the process, starting as an empty JSON object.
     */
    protected static String sessionStorage = "{}";
    protected Logger logger = org.apache.logging.log4j.LogManager.getLogger(getClass());
    /**
     * Carries the view id and has the client's marker as parent, so every log line of this view
     * and its bridge can be traced to this view.
     */
    protected Marker marker;

    /**
     * Serves window.alert from the page as an AlertDialog titled like the client window. A dialog
     * that fails is only logged, so the page's script continues as if the alert had been
     * dismissed.
     */
    protected EventHandler<WebEvent<String>> alertHandler = new EventHandler<WebEvent<String>>() {
        @Override
        public void handle(WebEvent<String> event) {
            try {
                AlertDialog.alert(desktopClient, desktopClient.getTitle(), event.getData());
            } catch (Exception e) {
                logger.error(marker, "Error while showing AlertDialog", e);
            }
        }
    };
    /**
     * Serves window.confirm. The script gets the user's answer, or false when the dialog cannot be
     * shown.
     */
    protected Callback<String, Boolean> confirmHandler = new Callback<String, Boolean>() {
        @Override
        public Boolean call(String message) {
            try {
                return ConfirmDialog.confirm(desktopClient, desktopClient.getTitle(), message);
            } catch (Exception e) {
                logger.error(marker, "Error while showing ConfirmDialog {}", message, e);
            }
            return false;
        }
    };

    /**
     * Serves window.prompt. A null dialog result gives the script null, and OK gives the entered
     * text. Any other outcome, such as cancel, ends the whole application through the application
     * helper; if control comes back, null is returned.
     */
    protected Callback<PromptData, String> promptHandler = new Callback<PromptData, String>() {
        @Override
        public String call(PromptData data) {
            try {
                PromptDialog.PromptResult result = PromptDialog.prompt(desktopClient, desktopClient.getTitle(), data.getMessage(), data.getDefaultValue());
                if (result == null) {
                    return null;
                }
                if (result.isOkPressed()) {
                    return result.getText();
                }
                DesktopClient.getApplicationHelper().exit("User clicked cancel in PromptDialog");
            } catch (Exception e) {
                logger.error(marker, "Error while showing PromptDialog", e);
            }
            return null;
        }
    };
    /**
     * Opens every popup a page requests in its own decorated JavaFX stage and returns the new
     * engine, which WebView then loads the popup's content into. The new engine gets the same
     * dialog and popup handlers, so a popup opened from a popup comes back through this handler.
     */
    protected Callback<PopupFeatures, WebEngine> newWindowHandler = new Callback<PopupFeatures, WebEngine>() {
        @Override
        public WebEngine call(PopupFeatures features) {
            javafx.stage.Stage subStage = new MyStage(StageStyle.DECORATED);
            // Popups follow the window's z-order: they are always on top only when the client
            // window is configured that way.
            subStage.setAlwaysOnTop(WindowConfiguration.ZOrder.ALWAYSONTOP.equals(desktopClient.getConfiguration().getZOrder()));
            try {
                FXUtilities.setNTTStageIcon(subStage);
            } catch (Exception e) {
                logger.error(marker, "Error setting stage icon", e);
            }

            WebView subWebView = new WebView();
            WebEngine subWebEngine = subWebView.getEngine();

            subWebEngine.setOnAlert(alertHandler);
            subWebEngine.setConfirmHandler(confirmHandler);
            subWebEngine.setPromptHandler(promptHandler);
            subWebEngine.setCreatePopupHandler(newWindowHandler);

            // The popup stage gets no explicit size, so the Scene takes the WebView's preferred
            // size.
            subStage.setScene(new Scene(subWebView));

            // Acts on the first location change only, because it removes itself. If that URL lacks
            // the thickClient marker, the popup reloads with thickClient=1 appended, as loadUrl
            // does for the main page.
            subWebEngine.locationProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (newValue != null && !newValue.contains("thickClient")) {
                        subWebEngine.load(appendThickClientToUrl(newValue));
                    }
                    subWebEngine.locationProperty().removeListener(this);
                }
            });
            // The stage title follows the popup page's document title.
            subWebEngine.titleProperty().addListener((observable, oldTitle, newTitle) -> subStage.setTitle(newTitle));

            subWebEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
                String location = subWebEngine.getLocation();
                if (location != null) {
                    int i = location.lastIndexOf("thickClient=1");
                    if (i != -1) {
                        location = location.substring(0, i - 1) + location.substring(i + 13);
                    }
                }
                logger.info(marker, "SubWindow - URL: {} Status: {}", location, newState);
                // The objects are injected again after every successful load because each new page
                // starts with a fresh window object. thickClientWindow lets the page move or
                // resize its own stage, and thickClient is the main view's shared
                // JavaScriptInterface.
                if (newState == Worker.State.SUCCEEDED) {
                    try {
                        JSObject win = (JSObject) subWebEngine.executeScript("window");
                        WindowInterface windowInterface = new WindowInterface(subStage);
                        // The WindowInterface holds its stage only weakly; this call is made
                        // before the object is handed to the page.
                        Helper.protectFromGarbageCollection(windowInterface, subWebEngine);
                        win.setMember("thickClientWindow", windowInterface);
                        win.setMember("thickClient", getJavaScriptInterface());
                    } catch (Throwable e) {
                        // just ignore
                    }
                }
            });

            // When the page reports that it became invisible, the stage closes and the engine
            // loads null, which stops the popup page.
            subWebEngine.setOnVisibilityChanged(event -> {
                Boolean visible = event.getData();
                if (!visible) {
                    subStage.close();
                    subWebEngine.load(null);
                }
            });

            // Popups are tracked so closeSubWindows can close them with the view. A stage removes
            // itself from the list once it is hidden, however it was closed.
            if (subWindowsToClose == null) {
                subWindowsToClose = new ArrayList<>();
            }
            subWindowsToClose.add(subStage);
            subStage.setOnHidden(event -> subWindowsToClose.remove(subStage));

            subStage.show();
            return subWebEngine;
        }
    };
    /**
     * Popup stages that are still open. The popup handler creates the list lazily; closeSubWindows
     * reads it.
     */
    protected List<javafx.stage.Stage> subWindowsToClose;
    protected DesktopClient desktopClient;
    protected WebView webView;
    protected ContentPaneInterface container;
    protected boolean preferredSizeSet;
    /**
     * Repeating reload timer owned by setReloadEvery; null when periodic reload is off.
     */
    protected Timeline reloadAfterTimeLine;
    protected ViewConfiguration config;
    /**
     * Set when the page calls setPreferredSize on the bridge. Such pages report readiness
     * themselves, so onWorkerSucceeded leaves sizing and onContentLoaded to them. disposeWebView
     * clears it.
     */
    protected boolean containsWallboard;
    /**
     * Bridge for the current page, created lazily by getJavaScriptInterface and disposed with the
     * web view or when replaced.
     */
    protected JavaScriptInterface javaScriptInterface;
    /**
     * When true, sizes measured from the page no longer change the web view's preferred size (see
     * onDocumentSizeChanged). resetWebView clears it.
     */
    protected boolean webViewSizeOverride;
    /**
     * Set when the page declares a thin client version and takes over right-click handling; reset
     * for every new web view.
     */
    protected boolean contentHandlesContextMenu;
    protected DocumentChangeListener documentChangeListener;
    protected ChangeListener<String> titleChangedListener;
    /**
     * Every mouse filter added through addMouseEventHandler, so disposeWebView can remove exactly
     * those filters before the web view goes back to the pool.
     */
    protected List<EventHandler<MouseEvent>> mouseEventHandlers = new ArrayList<>();
    /**
     * Non-null while a ReplacementView handles a load failure or failover. errorLoadHandler
     * creates at most one; disposeReplacementView clears it.
     */
    protected ReplacementView replacementView;
    protected WebEngineChangeListener webEngineChangeListener = new WebEngineChangeListener(this);
    /**
     * Set by prepareForReplacement. Afterwards setFailoverMode and onDocumentSizeChanged ignore
     * their calls.
     */
    protected boolean isGoingToBeReplaced;
    protected int failoverMode = -1; // -1=unknown 0=off 1=requested 2=no connection
    /**
     * Last error line written by errorHandler, used to drop identical consecutive lines.
     * lastPotentialSpamLogMessage does the same for size messages.
     */
    private String lastPotentialSpamLogMessage2;
    protected String currentUrl;
    /**
     * URL as taken from the configuration, before Helper.resolveVariablesInString; currentUrl
     * holds the resolved form.
     */
    protected String currentUrlBeforeResolving;
    /**
     * URLs not yet tried in the current round. selectNextUrl refills the list from fetchUrlsToTry
     * when it is empty and removes each URL as it is chosen.
     */
    protected List<String> urlsToTry;
    /**
     * 15-second guard that loadUrl starts for remote URLs. It is stopped on success and on every
     * error path, so one load reports at most one timeout.
     */
    private Timeline loadTimeoutTimeline;
    /**
     * Last page size measured by js_getContentSize, in page pixels before zoom; 0 by 0 until the
     * first measurement and again after resetWebView.
     */
    private Dimension contentSize = new Dimension(0, 0);
    /**
     * Pending one-second retry after an exception in onDocumentSizeChanged; non-null means a retry
     * is already scheduled.
     */
    private Timeline documentSizeTimeLine;
    /**
     * Pending 10-second retry after the page measured zero in width or height. While it is
     * pending, onDocumentSizeChanged knows a retry is already running.
     */
    private Timeline documentSizeErrorTimeline;
    private String lastPotentialSpamLogMessage;
    /**
     * True while fadeOver has faded the Swing window to zero and not yet restored it, so a later
     * immediate switch can restore the configured opacity.
     */
    boolean windowFadedOutByUs = false;
    /**
     * Incremented by each fadeOver call. A fade callback acts only if the number it captured is
     * still the latest, so when fades overlap only the newest one switches content.
     */
    private int fadeOverRunCount;
    /**
     * Last node requested through fadeToContentNode, used to drop a repeated request for the same
     * node while its fade may still be running.
     */
    private Node latestNodeToSet;


    /**
     * Becomes true once applyWebViewSize has applied a size caused by a content change. From then
     * on, content changes may only grow the web view unless the configuration allows shrinking.
     */
    private boolean contentSizeSetFromContent;
    /**
     * Last URL that loaded successfully in any view. It is static, so it steers the first URL
     * choice in every view and survives web view resets.
     */
    protected static String globallyLastWorkingURL;

    private void setGloballyLastWorkingURL(String newGloballyLastWorkingURL) {
        View.globallyLastWorkingURL = newGloballyLastWorkingURL;
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * Shows the server-updating text through the full errorHandler, without suppression and
     * without clearing the proxy-settings cache. needsReload goes to the resetProxyAuth parameter,
     * which decides whether a replacement view starts even when only one URL is configured.
     */
    public void setServerIsUpdatingMessage(boolean showErrorInGUI, boolean needsReload) {
        errorHandler("setServerIsUpdatingMessage", DesktopClient.getResources().getString("View.serverIsUpdating"), false, false, needsReload, showErrorInGUI, true);
    }

    /**
     * Ignores repeated reports of the same mode, and all reports once the view is about to be
     * replaced, so initFailover runs only on real transitions.
     */
    protected void setFailoverMode(int mode, String calledFrom) {
        if (!isGoingToBeReplaced && failoverMode != mode) {
            failoverMode = mode;
            initFailover(calledFrom);
        }
    }

    /**
     * Acts on the mode just stored. Modes above 0 clear the remembered working URL when it sits on
     * the host currently in use, so the next pick avoids that host. When several URLs are
     * configured, they also start or update a replacement view: reason FAILOVER for mode 1,
     * NOCONNECTION otherwise. Modes -1 and 0 dispose the replacement view.
     */
    protected void initFailover(String calledFrom) {
        // The mode name is built only for the info log, so the switch is skipped when info logging
        // is off.
        if (logger.isInfoEnabled()) {
            String mode;
            switch (failoverMode) {
                case -1:
                    mode = "unknown";
                    break;
                case 0:
                    mode = "off";
                    break;
                case 2:
                    mode = "no connection";
                    break;
                default:
                    mode = "requested";
                    break;
            }

            logger.info(marker, "setFailoverMode called from {}, failoverMode: {}", calledFrom, mode);
        }

        if (failoverMode > 0) {
            // forget the last working URL if it is on the host currently in use
            if (!com.google.common.base.Strings.isNullOrEmpty(globallyLastWorkingURL) && !com.google.common.base.Strings.isNullOrEmpty(currentUrl)) {
                String urlTillHostAndPort = Helper.getURLTillHostAndPort(globallyLastWorkingURL);
                if (currentUrl.startsWith(urlTillHostAndPort)) {
                    globallyLastWorkingURL = null;
                }
            }

            // With a single configured URL, this method starts no replacement view.
            if (config.isMoreThanOneUrlSpecified()) {
                // switch to another url
                errorLoadHandler(false, failoverMode == 1 ? ReplacementView.Reason.FAILOVER : ReplacementView.Reason.NOCONNECTION);
            }
        } else {
            // failoverMode is 0 or -1 here, which is the condition disposeReplacementView needs
            // without force.
            disposeReplacementView(false);
        }
    }

    public int getFailoverMode() {
        return failoverMode;
    }

    /**
     * Marks the view as about to be replaced and disables its bridge, so page calls into this view
     * do nothing from now on.
     */
    public void prepareForReplacement() {
        isGoingToBeReplaced = true;
        if (javaScriptInterface != null) {
            javaScriptInterface.dispose();
        }
    }

    /**
     * F5, Ctrl+R or Cmd+R call loadUrl, which first picks the next URL. With several configured
     * URLs, a manual reload can therefore land on another server.
     */
    protected void addKeyHandlers(final WebView webView) {
        webView.setOnKeyPressed(ev -> {
            if (KeyCode.F5.equals(ev.getCode()) || (ev.isMetaDown() || ev.isControlDown()) && KeyCode.R.equals(ev.getCode())) {
                loadUrl();
            }
        });
    }

    /**
     * Each close is queued with runLater. The stage's onHidden handler, which removes it from
     * subWindowsToClose, therefore does not run while this loop still iterates that list.
     */
    protected void closeSubWindows() {
        if (subWindowsToClose != null) {
            for (Stage subStage : subWindowsToClose) {
                Platform.runLater(() -> subStage.close());
            }
        }
    }

    /**
     * Same as setServerIsUpdatingMessage but with the server-error text; here the parameter order
     * is needsReload first, then showErrorInGUI.
     */
    public void setServerErrorMessage(boolean needsReload, boolean showErrorInGUI) {
        errorHandler("setServerErrorMessage", DesktopClient.getResources().getString("View.serverError"), false, false, needsReload, showErrorInGUI, true);
    }

    /**
     * Replaces the bridge. The previous one is disposed, which deactivates it and removes it from
     * the event bus, so a page still holding it gets no further effect.
     */
    public JavaScriptInterface createJavaScriptInterface() {
        if (javaScriptInterface != null) {
            javaScriptInterface.dispose();
        }
        return javaScriptInterface = new JavaScriptInterface();
    }

    /**
     * Creates the bridge lazily. The main page and every popup opened from it share this one
     * instance.
     */
    public JavaScriptInterface getJavaScriptInterface() {
        if (javaScriptInterface == null) {
            return createJavaScriptInterface();
        }
        return javaScriptInterface;
    }

    /**
     * Tests the prefix only: https matches through http, and everything else, such as file URLs or
     * plain paths, counts as local.
     */
    protected boolean isCurrentUrlRemote() {
        if (currentUrl != null && (currentUrl.startsWith("http") || currentUrl.startsWith("ftp"))) {
            return true;
        }
        return false;
    }

    /**
     * Picks the text shown to the user from the kind of URL: none configured, remote (plural
     * wording when several URLs exist), or local file. Remote failures also publish a
     * ViewConnectionErrorEvent. It then delegates with the proxy-settings cache always cleared and
     * resetProxySettings passed on as resetProxyAuth.
     */
    public void errorHandler(String calledFrom, boolean resetProxySettings, boolean showErrorInGUI) {
        // The load has ended or failed, so stopping the timeout keeps the same load from being
        // reported a second time.
        stopLoadTimeoutTimeline();

        boolean suppress = false;
        String text;
        if (currentUrl == null) {
            text = DesktopClient.getResources().getString("View.noURLSpecified");
        } else if (isCurrentUrlRemote()) {
            // The plural text is chosen by the number of configured URLs, not by how many remain
            // in the round.
            text = DesktopClient.getResources().getString(config.getUrls().size() > 1 ? "View.serversAreNotReachable" : "View.serverIsNotReachable");
            if (checkSuppressDisplayingError()) {
                suppress = true;
            }

            SwingWindow swingWindow = desktopClient.getSwingWindow();
            if (swingWindow != null) {
                // notify listeners about the connection error
                EventBus.get().fireEvent(new ViewConnectionErrorEvent(swingWindow, this));
            }
        } else {
            text = DesktopClient.getResources().getString("View.fileNotFound");
            if (checkSuppressDisplayingError()) {
                suppress = true;
            }
        }
        errorHandler(calledFrom, text, suppress, true, resetProxySettings, showErrorInGUI, true);
    }

    /**
     * True only while URLs remain in this round and the please-wait label is shown, so failures in
     * between do not replace it with an error before the last URL has been tried.
     */
    protected boolean checkSuppressDisplayingError() {
        if (urlsToTry != null && !urlsToTry.isEmpty()) {
            // there are more urls to try: keep showing the please wait label instead of the error
            if (isDisplayingPleaseWaitLabel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Central failure path. It logs each distinct message once, may clear the proxy detected for
     * currentUrl, and shows the text as a label unless that exact text is already displayed, or
     * suppression applies while some label is shown. Finally it starts or updates a replacement
     * view when resetProxyAuth is set or several URLs are configured.
     */
    public void errorHandler(String calledFrom, String text, boolean suppress, boolean resetProxySettingsCache, boolean resetProxyAuth, boolean showErrorInGUI, boolean disposeWebViewIfLabel) {
        if (logger.isErrorEnabled()) {
            String logMessage = "errorHandler called from " + calledFrom +
                    " with text \"" + text + "\", resetProxySettings: " + resetProxySettingsCache + ", needsReload: " + resetProxyAuth + ", showErrorInGUI: " + showErrorInGUI;
            // The whole message, flags included, is compared, so the same text with other flags is
            // logged again.
            if (!logMessage.equals(lastPotentialSpamLogMessage2)) {
                lastPotentialSpamLogMessage2 = logMessage;
                logger.error(marker, logMessage);
            }
        }

        if (resetProxySettingsCache) {
            ProxyHelper.removeDetectedProxyFromCache(currentUrl);
        }
        if (showErrorInGUI && !text.equals(getContentLabelText())) {
            // With suppress set, a label already on screen (typically please wait) stays. Without
            // any label, for example while the page is shown, the error is displayed anyway.
            if (!suppress || !isDisplayingLabel()) {
                setContentLabel("messageLabel", text);
            }
        }
        if (resetProxyAuth || config.isMoreThanOneUrlSpecified()) {
            // While failover is active, the replacement view may swap itself back in place of this
            // view; when it does, nothing else is needed here.
            if (failoverMode > 0 && replacementView != null && replacementView.switchWithOriginalView()) {
                return;
            }

            // The web view is disposed only if a label already replaced it on screen, so this path
            // never tears down a page that is visible.
            errorLoadHandler(disposeWebViewIfLabel && isDisplayingLabel(), ReplacementView.Reason.NOCONNECTION);
        }
    }

    /**
     * Keeps at most one replacement view: the first failure creates and starts it, and later
     * failures only update its reason.
     */
    protected void errorLoadHandler(boolean disposeWebView, ReplacementView.Reason reason) {
        if (replacementView == null) {
            if (disposeWebView) {
                disposeWebView();
            }
            replacementView = new ReplacementView(this, reason);
            replacementView.start();
        } else {
            replacementView.updateReason(reason);
        }
    }

    /**
     * Builds the status display: a wrapping label with a tooltip, scaled like other status texts
     * and centred in a VBox. The VBox padding is the configured message insets plus, in
     * single-view windows, the stick-out the page allowed. The early return avoids restarting a
     * fade for an unchanged message.
     */
    public void setContentLabel(String id, String text) {
        if (getContentNode() instanceof Label && java.util.Objects.equals(((Label) getContentNode()).getText(), text) && java.util.Objects.equals(((Label) getContentNode()).getId(), id)) {
            // nothing to do, new text message is the same as the currently displayed message
            return;
        }

        Label label = new Label();
        label.setText(text);
        label.setTooltip(new Tooltip(text));
        label.setId(id);
        label.setWrapText(true);
        updateLabelScaling(label);

        // Example: message insets of 10 on every side and a stick-out of 20 at the bottom give
        // padding 10, 10, 30, 10 (top, right, bottom, left).
        Insets messageInsets = config.getMessageInsets();
        // as the content node (label) is always at (0,0) of the app's screen, we have to add the sticks out inset
        WindowConfiguration wc = desktopClient.getConfiguration();
        Insets stickOutInsets;
        // Only a window with exactly one view takes the page's stick-out into account; otherwise
        // it is treated as zero.
        if (wc.getViews().size() == 1) {
            stickOutInsets = desktopClient.getConfiguration().getStickOutAllowedByWebApp();
        } else {
            stickOutInsets = new Insets(0, 0, 0, 0);
        }

        VBox vbox = new VBox();
        vbox.setAlignment(Pos.CENTER);
        vbox.getChildren().add(label);
        vbox.setPadding(new javafx.geometry.Insets(messageInsets.top + stickOutInsets.top, messageInsets.right + stickOutInsets.right,
                messageInsets.bottom + stickOutInsets.bottom, messageInsets.left + stickOutInsets.left));

        // Must run after the label has been added to the VBox, because setLabelStyle also styles
        // the label's parent.
        setLabelStyle(label);
        // The 130-pixel minimum width applies only to decorated windows that are not app bars,
        // fullscreen or taskbar add-ins.
        if (!wc.isAppBarOrFullscreenOrTaskbarAddin() && wc.getBorderType(WindowConfiguration.SeenFrom.APPLICATION).isDecorated()) {
            label.setMinWidth(130);
        }
        // Goes through fadeToContentNode, so the label arrives with the same fade as any other
        // content switch.
        fadeToContentNode(vbox);

        logger.info(marker, "Setting content: {}", text);
    }

    /**
     * One builder serves both styles: the parent gets only the background colour, then the label
     * gets the background plus the text colour. The label and its padding therefore share one
     * background.
     */
    private void setLabelStyle(Label label) {
        StringBuilder sb = new StringBuilder();
        sb.append("-fx-background-color: ").append(FXUtilities.colorToHTMLColor(desktopClient.getConfiguration().getLabelBackgroundColor(WindowConfiguration.SeenFrom.APPLICATION))).append(';');
        label.getParent().setStyle(sb.toString());
        sb.append("-fx-text-fill: ").append(FXUtilities.colorToHTMLColor(desktopClient.getConfiguration().getLabelForegroundColor(WindowConfiguration.SeenFrom.APPLICATION))).append(';');
        label.setStyle(sb.toString());
    }

    /**
     * When status texts are scaled, the label follows the window's configured scale; otherwise it
     * uses the output scale of the window's screen.
     */
    private void updateLabelScaling(Label label) {
        WindowConfiguration windowConfiguration = desktopClient.getConfiguration();
        Screen screen = windowConfiguration.getScreenObject();
        if (windowConfiguration.isScaleStatusTexts()) {
            label.setScaleX(windowConfiguration.getScaleX(true));
            label.setScaleY(windowConfiguration.getScaleY(true));
        } else {
            label.setScaleX(screen.getOutputScaleX());
            label.setScaleY(screen.getOutputScaleY());
        }
    }

    /**
     * Reapplies label scaling after a scale change; a page being shown is not touched.
     */
    public void updateOSScaling() {
        Label contentLabel = getContentLabel();
        if (contentLabel != null) {
            updateLabelScaling(contentLabel);
        }
    }

    /**
     * Must run on the JavaFX application thread, because resetWebView throws
     * IllegalArgumentException on any other thread. The marker is set up first, so even the
     * creation log line carries the view id. The web view is built before the reload timer starts.
     */
    public View(DesktopClient desktopClient, ViewConfiguration config, ContentPaneInterface container) {
        marker = new IDMarker(config.getId());
        marker.addParents(desktopClient.getMarker());

        logger.info(marker, "View created");
        this.config = config;
        this.desktopClient = desktopClient;
        setContainer(container);
        resetWebView();
        setReloadEvery(config.getReloadEvery());
    }

    public boolean isPreferredSizeSet() {
        return preferredSizeSet;
    }

    public void setPreferredSizeSet(boolean preferredSizeSet) {
        this.preferredSizeSet = preferredSizeSet;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public ContentPaneInterface getContainer() {
        return container;
    }

    public void setContainer(ContentPaneInterface container) {
        this.container = container;
    }

    /**
     * True for a plain Label and for the VBox built by setContentLabel.
     */
    public boolean isDisplayingLabel() {
        if (getContentLabel() != null) {
            return true;
        }
        return false;
    }

    /**
     * The please-wait label is recognised only by its node id pleaseWaitLabel; labels built by
     * setContentLabel carry the id passed in, for example messageLabel.
     */
    public boolean isDisplayingPleaseWaitLabel() {
        Node node = getContentLabel();
        if (node != null && "pleaseWaitLabel".equals(node.getId())) {
            return true;
        }
        return false;
    }

    public String getContentLabelText() {
        Labeled labeled = getContentLabel();
        if (labeled != null) {
            return labeled.getText();
        }
        return null;
    }

    /**
     * A VBox content node is taken to be the one built by setContentLabel, whose first child is
     * the label; a VBox with any other first child would fail the cast.
     */
    protected Label getContentLabel() {
        Node contentNode = getContentNode();
        if (contentNode instanceof Label) {
            return (Label) contentNode;
        } else if (contentNode instanceof VBox) {
            VBox vbox = (VBox) contentNode;
            return (Label) vbox.getChildren().get(0);
        }
        return null;
    }

    public Node getContentNode() {
        return container.getNode();
    }

    /**
     * Moves keyboard focus to the new node when the old node had it, or when nothing was shown
     * before, so swapping content keeps the view focused.
     */
    public void setContentNode(Node node) {
        Node oldNode = container.getNode();
        boolean wasFocused = oldNode == null || oldNode.isFocused();

        container.setNode(node);

        if (wasFocused && node != null) {
            node.requestFocus();
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Hook that supplies the candidate URLs for each new round; by default it adds every
     * configured URL.
     */
    protected void fetchUrlsToTry(List<String> urlsToTry) {
        urlsToTry.addAll(config.getUrls());
    }

    /**
     * Sets currentUrlBeforeResolving and currentUrl. A single configured URL is always reused.
     * With several, each round draws URLs without repetition until all have been tried, then
     * refills. preselectNextUrl may steer the first pick of a round; later picks are random. With
     * no URLs both fields stay unchanged.
     */
    protected void selectNextUrl() {
        List<String> urls = getConfig().getUrls();
        if (urls.size() < 2) {
            if (urls.isEmpty()) {
                return;
            }
            currentUrlBeforeResolving = urls.get(0);
        } else {
            if (urlsToTry == null) {
                urlsToTry = new ArrayList<>();
            }
            int useUrlAt = -1;
            // Only a fresh round asks preselectNextUrl; every later pick in the round is random.
            if (urlsToTry.isEmpty()) {
                fetchUrlsToTry(urlsToTry);
                logger.info(marker, "Fetched URLs to try: {}", com.google.common.base.Joiner.on(", ").join(urlsToTry));
                useUrlAt = preselectNextUrl();
            }

            if (useUrlAt < 0) {
                useUrlAt = Helper.getRandom().nextInt(urlsToTry.size());
            }
            // Removing the pick means each URL is tried once per round. Example: A, B and C
            // without preselection might come out as B, then A, then C, then a refill.
            currentUrlBeforeResolving = urlsToTry.remove(useUrlAt);
        }

        if (currentUrlBeforeResolving != null) {
            // When real URLs are configured, an empty entry is skipped by drawing again.
            if ("".equals(currentUrlBeforeResolving) && getConfig().isUrlSpecified()) {
                selectNextUrl();
                return;
            }
            try {
                // Resolves variables in this order: language from the default locale, autostart as
                // true or false, then an environment variable, then a system property, else an
                // empty string with a warning. If resolution throws, currentUrl keeps its previous
                // value.
                currentUrl = Helper.resolveVariablesInString(currentUrlBeforeResolving, new Helper.VariableResolver() {
                    @Override
                    public Object getVariable(String name) {
                        if ("language".equals(name)) {
                            return getLanguage();
                        }
                        if ("autostart".equals(name)) {
                            return String.valueOf(DesktopClient.isStartedOnLogin());
                        }
                        Object value = System.getenv().get(name);
                        if (value == null) {
                            value = System.getProperties().get(name);
                        }
                        if (value == null) {
                            logger.warn(marker, "Could not resolve variable {} in url {}. Returning an empty string.", name, currentUrlBeforeResolving);
                            value = "";
                        }
                        return value;
                    }
                });
            } catch (Exception e) {
                logger.error(marker, "Could not resolve variables in url {}.", currentUrlBeforeResolving, e);
            }
        }
    }

    /**
     * Returns the index in urlsToTry to use first, or -1 for a random pick. It prefers the URL on
     * the host of the last URL that worked in any view; if that host is also the one in use now,
     * it takes the neighbouring entry instead. Example: with [A, B, C] and both URLs on B's host,
     * B sits at 1, so index 0 (A) is returned; had B been at 0, index 1 would be returned.
     */
    protected int preselectNextUrl() {
        if (globallyLastWorkingURL != null && urlsToTry.size() > 1) {
            String urlTillHostAndPort = Helper.getURLTillHostAndPort(globallyLastWorkingURL);
            if (urlTillHostAndPort != null) {
                String currHAP = null;
                if (currentUrl != null) {
                    currHAP = Helper.getURLTillHostAndPort(currentUrl);
                }
                for (int i = 0; i < urlsToTry.size(); i++) {
                    String url = urlsToTry.get(i);
                    if (url.startsWith(urlTillHostAndPort)) {
                        if (Objects.equals(urlTillHostAndPort, currHAP)) {
                            // if new url is on the same host used by current url, then use the one before
                            return i > 0 ? i - 1 : 1;
                        }
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Runs on the JavaFX thread. Each call resets failover to unknown and picks the next URL.
     * Remote URLs get a 15-second timeout that reports a connection error and clears the proxy
     * cache, and they load with the thickClient marker. file: URLs load unchanged; anything else
     * is treated as a local path and turned into a file URI.
     */
    public void loadUrl() {
        FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
            if (webView == null) {
                return;
            }
            WebEngine webEngine = webView.getEngine();
            if (webEngine == null) {
                return;
            }
            // The mode is written directly, not through setFailoverMode, so no failover handling
            // runs for this reset.
            failoverMode = -1;
            selectNextUrl();

            if (currentUrl == null) {
                // Without any URL, the engine shows the plain message and the view shrinks to a
                // 170 by 40 box.
                webEngine.loadContent(DesktopClient.getResources().getString("View.noURLSpecified"));
                webView.setPrefSize(170, 40);
            } else {
                logger.info(marker, "loading URL: {}", currentUrl);

                // Listeners hear about the load before it starts, also for local files.
                SwingWindow swingWindow = desktopClient.getSwingWindow();
                if (swingWindow != null) {
                    EventBus.get().fireEvent(new ViewLoadingEvent(swingWindow, this));
                }
                if (currentUrl.startsWith("http") || currentUrl.startsWith("ftp")) {
                    loadTimeoutTimeline = FXUtilities.startJFXTimer(Duration.seconds(15), false, new FXUtilities.JFXTimerCallback() {
                        @Override
                        public void call() {
                            errorHandler("loadTimeoutTimeline", true, true);
                        }
                    });
                    webEngine.load(appendThickClientToUrl(currentUrl));
                } else {
                    if (currentUrl.startsWith("file")) {
                        webEngine.load(currentUrl);
                    } else {
                        File file = new File(currentUrl);
                        webEngine.load(file.toURI().toString());
                    }
                }
            }
        });
    }

    private String appendThickClientToUrl(String url) {
        String toAppend;
        if (url.contains("?")) {
            toAppend = "&thickClient=1";
        } else {
            toAppend = "?thickClient=1";
        }

        int i = url.indexOf('#');
        if (i == -1) {
            return url + toAppend;
        }

        url = url.substring(0, i) + toAppend + url.substring(i);
        return url;
    }

    /**
     * In simple data-source mode, the larger of the two configured scale factors becomes the page
     * zoom, and the node is squeezed along the other axis. Example: scaleX 2 and scaleY 1 give
     * zoom 2 with node scale 1 by 0.5, an overall stretch of 2 by 1. In other modes only the
     * view's own zoom applies.
     */
    public synchronized void applyWebViewScaling(ViewConfiguration viewConfig, boolean recheckIfNeeded, boolean fetchContentSize) {
        WindowConfiguration wc = desktopClient.getConfiguration();
        if (webView != null) {
            if (wc.isSimpleDataSourceMode()) {
                double scaleX = wc.getScaleX(true);
                double scaleY = wc.getScaleY(true);
                double maxFactor = Math.max(scaleX, scaleY);
                double xFactor = scaleX / maxFactor;
                double yFactor = scaleY / maxFactor;
                webView.setScaleY(yFactor);
                webView.setScaleX(xFactor);
                webView.setZoom(maxFactor);

                // The preferred size is the measured page size times the zoom. If measuring fails,
                // the method returns before the label scaling below.
                if (fetchContentSize) {
                    try {
                        contentSize = js_getContentSize();
                    } catch (Exception e) {
                        logger.warn(marker, "Could not fetch content size, reason: {}", e.getMessage());
                        return;
                    }
                    webView.setPrefSize(contentSize.getWidth() * maxFactor, contentSize.getHeight() * maxFactor);
                }
                logger.debug(marker, "View: {}, scaleX: {}, scaleY: {}, zoom: {}",
                        viewConfig.getId(), xFactor, yFactor, maxFactor);
            } else {
                webView.setZoom(viewConfig.getZoom());
            }
        }
        // Status labels get the same configured scale, but only when status-text scaling and
        // simple data-source mode are both on.
        if (wc.isScaleStatusTexts() && wc.isSimpleDataSourceMode()) {
            Node label = getContentLabel();
            if (label != null) {
                label.setScaleX(wc.getScaleX(true));
                label.setScaleY(wc.getScaleY(true));
            }
        }
    }

    /**
     * Counts a page as empty only when both sides are below 10 pixels: 5 by 200 is displayable, 5
     * by 5 is not.
     */
    public boolean containsDisplayableContent() {
        try {
            if (contentSize.width < 10 && contentSize.height < 10) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Measures the page in page pixels through scripts. Wallboard pages use only the root
     * element's scroll size; other pages take the largest of five width measures and five height
     * measures. A script result that is not an Integer throws ClassCastException, which the
     * callers catch.
     */
    protected Dimension js_getContentSize() {
        int contentHeight, contentWidth;
        if (containsWallboard) {
            contentWidth = ((Integer) webView.getEngine().executeScript("document.documentElement.scrollWidth")).intValue();
            contentHeight = ((Integer) webView.getEngine().executeScript("document.documentElement.scrollHeight")).intValue();
        } else {
            String js = "Math.max( document.body.scrollWidth, document.body.offsetWidth, document.documentElement.clientWidth, document.documentElement.scrollWidth, document.documentElement.offsetWidth)";
            contentWidth = ((Integer) webView.getEngine().executeScript(js)).intValue();
            js = "Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)";
            contentHeight = ((Integer) webView.getEngine().executeScript(js)).intValue();
        }
        return new Dimension(contentWidth, contentHeight);
    }

    /**
     * Reports the label's local bounds while a label is shown, otherwise the last measured page
     * size.
     */
    public Dimension getContentSize() {
        Node label = getContentLabel();
        if (label != null) {
            Bounds bounds = label.getBoundsInLocal();
            return new Dimension((int) bounds.getWidth(), (int) bounds.getHeight());
        }
        return contentSize;
    }

    /**
     * Resizes the view to the page when size-from-content is on. A zero width or height starts a
     * 10-second retry, and if the retry measures zero again, the noAutoSize error is shown. This
     * works because the retry callback calls this method before it clears
     * documentSizeErrorTimeline, so the second measurement sees the pending timeline. An exception
     * schedules one retry after a second.
     */
    public synchronized void onDocumentSizeChanged(final String executedFrom) {
        if (webView == null || isGoingToBeReplaced) {
            return;
        }

        if (config.isSizeFromContent()) {
            try {
                Dimension newContentSize = js_getContentSize();
                if (logger.isInfoEnabled()) {
                    String logMessage = "onDocumentSizeChanged width: " + newContentSize.width + ", height: " + newContentSize.height
                            + ", containsWB: " + containsWallboard + ", calledFrom: " + executedFrom;
                    if (!logMessage.equals(lastPotentialSpamLogMessage)) {
                        lastPotentialSpamLogMessage = logMessage;
                        logger.info(marker, logMessage);
                    }
                }
                // One zero side is enough: a page of 800 by 0 is treated like an empty one.
                if (newContentSize.width == 0 || newContentSize.height == 0) {
                    if (documentSizeErrorTimeline == null) {
                        documentSizeErrorTimeline = FXUtilities.startJFXTimer(Duration.seconds(10), false, new FXUtilities.JFXTimerCallback() {
                            @Override
                            public void call() {
                                onDocumentSizeChanged("sizeandwidthzerohandler");
                                documentSizeErrorTimeline = null;
                            }
                        });
                    } else {
                        if ("sizeandwidthzerohandler".equals(executedFrom)) {
                            errorHandler("onDocumentSizeChanged", DesktopClient.getResources().getString("View.noAutoSize"),
                                    false, false, false, true, false);
                        }
                    }
                    return;
                }

                // The size is applied before the comparison below, so the view follows the page
                // even when no content switch is needed.
                if (!webViewSizeOverride) {
                    applyWebViewSize(newContentSize.width, newContentSize.height, true);
                }
                // Content is announced when something other than the page is shown, or when the
                // size changed, unless the caller passed applyWebViewScaling. The new size is
                // stored first, so the next equal measurement does not announce again.
                if (getContentNode() != webView || (!newContentSize.equals(contentSize) && !"applyWebViewScaling".equals(executedFrom))) {
                    contentSize = newContentSize;
                    patchWebViewContent();
                    onContentLoaded();
                }
            } catch (Exception e) {
                logger.error(marker, "Error settings webView size", e);
                // At most one retry is pending at a time; further exceptions while it waits add
                // none.
                if (documentSizeTimeLine == null) {
                    documentSizeTimeLine = FXUtilities.startJFXTimer(Duration.seconds(1), false, new FXUtilities.JFXTimerCallback() {
                        @Override
                        public void call() {
                            onDocumentSizeChanged("exception");
                            documentSizeTimeLine = null;
                        }
                    });
                }
                return;
            }
        }
    }

    protected void fadeToContentNode(Node newNode) {
        fadeToContentNode(newNode, null);
    }

    /**
     * Drops a repeated request for the node already being faded in. Size-from-content views fade
     * the whole window out, swap the node and fade back in; other views cross-fade the nodes
     * inside the view.
     */
    protected void fadeToContentNode(Node newNode, final Runnable doAfterSwitch) {
        if (latestNodeToSet == newNode) {
            return;
        }

        latestNodeToSet = newNode;
        if (config.isSizeFromContent()) {
            fadeOver(() -> {
                setContentNode(newNode);
                if (doAfterSwitch != null) {
                    doAfterSwitch.run();
                }
            }, doAfterSwitch);
        } else {
            internalFadeOver(newNode, doAfterSwitch);
        }
    }

    /**
     * Cross-fade: the old and new nodes are stacked, and the new one starts invisible. It gains
     * 0.04 opacity every 10 ms, about 25 ticks or a quarter second, and then becomes the only
     * content node. Without an old node, or with a null new node, the switch happens at once.
     */
    private void internalFadeOver(Node newNode, final Runnable doAfterSwitch) {
        Node oldNode = getContentNode();
        if (oldNode == null) {
            setContentNode(newNode);
        } else {
            if (newNode == null) {
                setContentNode(null);
            } else {
                // Putting the old node into the StackPane takes it out of the container, so the
                // container shows the StackPane holding both nodes.
                StackPane oldAndNewNodeContainer = new StackPane(new Node[]{oldNode, newNode});
                newNode.setOpacity(0.0);
                setContentNode(oldAndNewNodeContainer);
                FXUtilities.startJFXTimer(Duration.millis(10), true, new FXUtilities.JFXTimerCallback() {
                    @Override
                    public void call() {
                        // Stops when another switch replaced the StackPane in the meantime: the
                        // new node is taken out of it and made fully opaque again, and
                        // doAfterSwitch still runs.
                        if (getContentNode() != oldAndNewNodeContainer) {
                            // something else has changed the content node meanwhile
                            oldAndNewNodeContainer.getChildren().remove(newNode);
                            newNode.setOpacity(1.0);
                            stopTimer();
                            if (doAfterSwitch != null) {
                                doAfterSwitch.run();
                            }
                            return;
                        }
                        double newOpacity = newNode.getOpacity() + 0.04;
                        if (newOpacity >= 1.0) {
                            newOpacity = 1.0;
                            stopTimer();
                            // Taken out of the StackPane first, because a JavaFX node can have
                            // only one parent.
                            oldAndNewNodeContainer.getChildren().remove(newNode);
                            setContentNode(newNode);
                            if (doAfterSwitch != null) {
                                doAfterSwitch.run();
                            }
                        }
                        newNode.setOpacity(newOpacity);
                    }
                });
            }
        }
    }

    /**
     * Fades the whole window. When the window is missing, not in simple data-source mode, settings
     * are open, it is already invisible, fullscreen, not sized from content, or hidden by a rule,
     * the content switches at once and any fade-out left by an earlier run is undone. Otherwise
     * the Swing window fades to zero, the switch runs on the JavaFX thread, and a one-shot 500 ms
     * Swing timer fades back to the configured opacity.
     */
    private void fadeOver(Runnable doAfterFadedOut, final Runnable doAfterSwitch) {
        fadeOverRunCount++;
        final int runId = fadeOverRunCount;
        final SwingWindow swingWindow;
        if (desktopClient.getSwingWindow() == null
                || !WindowConfiguration.DataSourceMode.SIMPLE.equals(desktopClient.configuration.getDataSourceMode())
                || DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()
                || desktopClient.getSwingWindow().getOpacity() <= 0.0f
                || desktopClient.configuration.isFullscreen()
                || !desktopClient.configuration.isWindowSizeFromContent()
                || RuleHelper.RuleWindowVisibility.HIDE.equals(RuleHelper.getRuleWindowVisibility(DesktopClient.getDesktopClientConfiguration().getRules(), desktopClient.getWindowConfiguration().getId()))) {
            doAfterFadedOut.run();
            // Only a fade started here is undone, so a window made transparent by other code keeps
            // its opacity.
            if (windowFadedOutByUs && (swingWindow = desktopClient.getSwingWindow()) != null) {
                windowFadedOutByUs = false;
                swingWindow.fadeToOpacity(desktopClient.getConfiguration().getOpacity());
            }
        } else {
            // A run overtaken by a newer fadeOver call skips the switch and only runs
            // doAfterSwitch, leaving the window to the newest run.
            Runnable fadeToOpacityFinishedCallback = () -> {
                if (runId == fadeOverRunCount) {
                    windowFadedOutByUs = true;
                    FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
                        if (runId == fadeOverRunCount) {
                            doAfterFadedOut.run();
                            // The 500 ms pause gives the swapped content time before the window
                            // fades back in; if the window is gone by then, doAfterSwitch runs
                            // instead.
                            Timer timer = new Timer(500, event -> {
                                SwingWindow sw;
                                if ((sw = desktopClient.getSwingWindow()) != null) {
                                    windowFadedOutByUs = false;
                                    sw.fadeToOpacity(desktopClient.getConfiguration().getOpacity());
                                } else if (doAfterSwitch != null) {
                                    doAfterSwitch.run();
                                }
                            });
                            timer.setRepeats(false);
                            timer.start();
                        } else if (doAfterSwitch != null) {
                            doAfterSwitch.run();
                        }
                    });
                } else if (doAfterSwitch != null) {
                    doAfterSwitch.run();
                }
            };
            desktopClient.getSwingWindow().fadeToOpacity(0.0f, fadeToOpacityFinishedCallback);
        }
    }

    /**
     * Ignored for wallboard pages until they have registered an event callback. Otherwise it
     * records the URL as the last working one and drops the replacement view unless failover is
     * active. It then notifies listeners and shows the web view when failover is off or no
     * replacement view is left.
     */
    public void onContentLoaded() {
        if (isNotWallboardOrWallboardIsInitialized()) {
            setGloballyLastWorkingURL(getCurrentUrl());
            disposeReplacementView(false);
            SwingWindow swingWindow = desktopClient.getSwingWindow();
            if (swingWindow != null) {
                // notify listeners that the content has been loaded
                EventBus.get().fireEvent(new ViewContentLoadedEvent(swingWindow, this));
            }
            if (failoverMode == 0 || replacementView == null) {
                forceFadeToWebView();
            }
        }
    }

    protected void forceFadeToWebView() {
        fadeToContentNode(webView);
    }

    /**
     * Sets the preferred size in device pixels: page size times zoom, rounded up, so 300.2 at zoom
     * 1.5 is 450.3 and becomes 451. A dimension is refreshed when it grows, when shrinking is
     * allowed, before the first content-driven size, or on a non-content call that changes it;
     * otherwise the current preferred size is kept. Example: a preferred width of 500 with a
     * content-driven 400 and no shrinking allowed stays 500.
     */
    public synchronized void applyWebViewSize(double width, double height, boolean adjustSizeDueToContentChange) {
        if (webView != null) {
            double zoom = webView.getZoom();
            width = Math.ceil(width * zoom);
            height = Math.ceil(height * zoom);
            boolean refreshWidth = (webView.getPrefWidth() != width && !adjustSizeDueToContentChange) ||
                    !contentSizeSetFromContent ||
                    config.isSizeFromContentIsAllowedToShrink() ||
                    width > webView.getPrefWidth();
            boolean refreshHeight = (webView.getPrefHeight() != height && !adjustSizeDueToContentChange) ||
                    !contentSizeSetFromContent ||
                    config.isSizeFromContentIsAllowedToShrink() ||
                    height > webView.getPrefHeight();
            if (refreshWidth || refreshHeight) {
                boolean changed = false;
                if (refreshWidth) {
                    if (width != webView.getPrefWidth()) {
                        webView.setPrefWidth(width);
                        changed = true;
                    }
                } else {
                    // An unchanged dimension is read back, so the log line below reports the size
                    // actually in effect.
                    width = webView.getPrefWidth();
                }
                if (refreshHeight) {
                    if (height != webView.getPrefHeight()) {
                        webView.setPrefHeight(height);
                        changed = true;
                    }
                } else {
                    height = webView.getPrefHeight();
                }
                if (changed) {
                    logger.info(marker, "applyWebViewSize: {}x{} considering zoom: {}", width, height, zoom);
                }
                // Content-driven calls switch on the grow-only rule for later content changes.
                if (adjustSizeDueToContentChange) {
                    contentSizeSetFromContent = true;
                }
            }
        }
    }

    public boolean isContentSizeSetFromContent() {
        return contentSizeSetFromContent;
    }

    protected void stopLoadTimeoutTimeline() {
        if (loadTimeoutTimeline != null) {
            loadTimeoutTimeline.stop();
            loadTimeoutTimeline = null;
        }
    }

    /**
     * Stops the reload timer, the one-second size retry and the load timeout.
     */
    protected void stopTimer() {
        if (reloadAfterTimeLine != null) {
            reloadAfterTimeLine.stop();
            reloadAfterTimeLine = null;
        }
        if (documentSizeTimeLine != null) {
            documentSizeTimeLine.stop();
            documentSizeTimeLine = null;
        }
        stopLoadTimeoutTimeline();
    }

    /**
     * Final teardown. After dispose0, the dialog and popup handler fields are cleared, so this
     * view no longer hands them to any engine.
     */
    public void dispose() {
        logger.info(marker, "View destroyed");
        dispose0();

        alertHandler = null;
        confirmHandler = null;
        promptHandler = null;
        newWindowHandler = null;
    }

    /**
     * Without force, the replacement view stays while failover is requested or the connection is
     * lost, that is while the mode is above 0.
     */
    private void disposeReplacementView(boolean force) {
        if (replacementView != null && (force || failoverMode <= 0)) {
            replacementView.dispose();
            replacementView = null;
        }
    }

    /**
     * Shared by dispose and resetWebView. Timers stop first, so nothing reloads a view that is
     * being torn down; then the replacement view, the popups and the web view follow.
     */
    private void dispose0() {
        stopTimer();
        disposeReplacementView(true);
        closeSubWindows();
        disposeWebView();
    }

    /**
     * Detaches the bridge, then clears the webView field at once so other methods see no view. The
     * old view is cleaned up on the JavaFX thread: removed from the container if shown, stripped
     * of each handler, listener and filter that resetWebView and setThinClientVersion added,
     * unloaded, and put into the shared pool.
     */
    private void disposeWebView() {
        if (javaScriptInterface != null) {
            javaScriptInterface.dispose();
            javaScriptInterface = null;
        }

        if (webView != null) {
            // keep the used web view in a cache for reuse
            final WebView webView0 = this.webView;
            this.webView = null;
            FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
                // The container is emptied only if it still shows this web view; a label or
                // replacement shown meanwhile stays.
                if (getContentNode() == webView0) {
                    setContentNode(null);
                }
                WebEngine webEngine = webView0.getEngine();
                webView0.setOnKeyPressed(null);
                webView0.setOnMouseClicked(null);
                if (documentChangeListener != null) {
                    webEngine.documentProperty().removeListener(documentChangeListener);
                }
                webEngine.setOnAlert(null);
                webEngine.setConfirmHandler(null);
                webEngine.setPromptHandler(null);
                webEngine.setCreatePopupHandler(null);
                if (titleChangedListener != null) {
                    webEngine.titleProperty().removeListener(titleChangedListener);
                }
                for (EventHandler<MouseEvent> eventHandler : mouseEventHandlers) {
                    webView0.removeEventFilter(MouseEvent.ANY, eventHandler);
                }
                mouseEventHandlers.clear();
                webEngine.getLoadWorker().stateProperty().removeListener(webEngineChangeListener);
                try {
                    // Loading null stops the current page and its scripts before the view can be
                    // reused; a failure here is ignored so the view still reaches the pool.
                    webEngine.load(null);
                } catch (Exception e) {
                }
                webViewCache.add(webView0);
            });
        }
        containsWallboard = false;
    }

    /**
     * Replaces any running reload timer; zero or a negative value turns periodic reload off. Each
     * tick reloads the current page, or builds a new web view if the view was disposed.
     */
    public void setReloadEvery(int seconds) {
        if (reloadAfterTimeLine != null) {
            reloadAfterTimeLine.stop();
            reloadAfterTimeLine = null;
        }
        if (seconds > 0) {
            logger.info(marker, "Starting reloadAfterTimeLine with duration {}", seconds);
            reloadAfterTimeLine = FXUtilities.startJFXTimer(Duration.seconds(seconds), true, new FXUtilities.JFXTimerCallback() {
                @Override
                public void call() {
                    logger.info(marker, "Reloading content after configured interval.");
                    if (webView == null) {
                        resetWebView();
                    } else {
                        webView.getEngine().reload();
                    }
                }
            });
        }
    }

    public ViewConfiguration getConfig() {
        return config;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Builds a web view, from the pool or new, and wires it up; must run on the JavaFX application
     * thread. The previous view, timers, popups and replacement view are disposed first, the size
     * state is cleared, and a ViewResetEvent is fired.
     */
    public void resetWebView() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalArgumentException("Not Platform Thread");
        }
        logger.info(marker, "View resetted");
        dispose0();
        // notify listeners that the view has been reset
        SwingWindow swingWindow = desktopClient.getSwingWindow();
        if (swingWindow != null) {
            EventBus.get().fireEvent(new ViewResetEvent(swingWindow, this));
        }
        webViewSizeOverride = false;
        contentSize = new Dimension(0, 0);

        // The first pooled view is reused, whichever view released it.
        if (webViewCache.size() > 0) {
            webView = webViewCache.get(0);
            webViewCache.remove(0);
        } else {
            webView = new WebView();
        }
        webView.setFocusTraversable(true);
        final WebEngine webEngine = webView.getEngine();

        // The user style sheet is a resource next to PersistentCookieStore, and the engine keeps
        // its data in webEngine under the application home.
        webEngine.setUserStyleSheetLocation(PersistentCookieStore.class.getResource("Style Sheet.css").toString());
        webEngine.setUserDataDirectory(DesktopClient.getApplicationHelper().getApplicationHome().resolve("webEngine").toFile());

        // Transparent windows need a transparent page. On JavaFX 18 or later this uses the
        // setPageFill method looked up by reflection; earlier versions use a
        // DocumentChangeListener that patches the page once the first document arrives.
        if (isWebViewBackgroundToBeSetTransparent()) {
            if (Helper.isJavaFXMinimumVersion(18)) {
                // from JavaFX 18 on, the non-public setPageFill is used instead of the reflective page access below
                try {
                    Method method = webView.getClass().getDeclaredMethod("setPageFill", javafx.scene.paint.Color.class);
                    method.invoke(webView, javafx.scene.paint.Color.TRANSPARENT);
                } catch (Exception e) {
                    logger.error(marker, "Failed to set the WebView's background to transparent", e);
                }
            } else {
                if (documentChangeListener == null) {
                    documentChangeListener = new DocumentChangeListener(marker);
                }
                documentChangeListener.setWebEngine(webEngine);
                webEngine.documentProperty().addListener(documentChangeListener);
            }
        }

        // Fixed-size views get their configured size right away; size-from-content views are sized
        // later from the page.
        if (!config.isSizeFromContent()) {
            applyWebViewSize(config.getSize().width, config.getSize().height, false);
        }
        applyWebViewScaling(config, false, false);

        webView.setId("webView");
        webView.setContextMenuEnabled(false);
        contentHandlesContextMenu = false;
        webView.setPrefSize(config.getSize().getWidth(), config.getSize().getHeight());
        webView.setRotate(config.getAngle());

        // In off-screen mode, no dialogs, popups or reload keys are installed.
        if (!DesktopClient.isStartedInOffscreenMode()) {
            webEngine.setOnAlert(alertHandler);
            webEngine.setConfirmHandler(confirmHandler);
            webEngine.setPromptHandler(promptHandler);
            webEngine.setCreatePopupHandler(newWindowHandler);
            addKeyHandlers(webView);
        }

        // Mouse filters depend on forwarding. With forwarding on, default actions are skipped and
        // drags may be suppressed; with it off, default actions are skipped and the eating handler
        // is added after that.
        if (config.isForwardMouseEvents()) {
            if (config.isDragMove()) {
                addMouseEventHandler(new SuppressMouseDragEventHandler(desktopClient));
            }
            addMouseEventHandler(new SkipDefaultActionMouseEventHandler(marker, desktopClient.getConfiguration().getId()));
        } else {
            addMouseEventHandler(new SkipDefaultActionMouseEventHandler(marker, desktopClient.getConfiguration().getId()));
            addMouseEventHandler(EatMouseEventHandler.getInstance());
        }

        // The shared webEngineChangeListener follows load states; disposeWebView removes it again.
        webEngine.getLoadWorker().stateProperty().addListener(webEngineChangeListener);

        // Title changes reach the client only when the configuration allows the page to set the
        // window title. The listener is created once and reused for later web views.
        if (config.isAllowedToSetWindowTitle()) {
            if (titleChangedListener == null) {
                titleChangedListener = (observable, oldTitle, newTitle) -> desktopClient.onViewGotTitle(View.this, newTitle);
            }
            webEngine.titleProperty().addListener(titleChangedListener);
        }
    }

    /**
     * Filters are added only through this method, so the list matches what disposeWebView has to
     * remove.
     */
    private void addMouseEventHandler(EventHandler<MouseEvent> eventHandler) {
        mouseEventHandlers.add(eventHandler);
        webView.addEventFilter(MouseEvent.ANY, eventHandler);
    }

    /**
     * Always answers false; no scroll bar test is made.
     */
    public boolean isHittingScrollBar(Point mousePointWebView) {
        return false;
    }

    /**
     * Hit-tests the page on the JavaFX thread with document.elementFromPoint at the given page
     * coordinates. Only select, input and button elements count as interactive. The callback is
     * always called, with false when there is no view or the script fails.
     */
    public void isHittingInteractiveElement(Point mousePointWebView, final BooleanResultRunnable callback) {
        FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
            boolean ret = false;
            if (webView != null) {
                try {
                    WebEngine webEngine = webView.getEngine();
                    if (webEngine != null) {
                        Object htmlElementObject = webEngine.executeScript("document" +
                                ".elementFromPoint(" + mousePointWebView.x + "," + mousePointWebView.y + ")");
                        boolean isHittingInteractiveElement = htmlElementObject instanceof HTMLSelectElement
                                || htmlElementObject instanceof HTMLInputElement
                                || htmlElementObject instanceof HTMLButtonElement;

                        ret = isHittingInteractiveElement;
                    }
                } catch (Exception e) {
                    logger.error("Error in isHittingInteractiveElement.", e);
                }
            }
            callback.onResult(ret);
        });
    }

    /**
     * True when element colours are managed and the window needs transparency.
     */
    private boolean isWebViewBackgroundToBeSetTransparent() {
        if (!ElementColor.LET_ALONE.equals(desktopClient.getConfiguration().getDisplayElementColor(WindowConfiguration.SeenFrom.APPLICATION)) && desktopClient.getConfiguration().isWindowTransparencyNeeded(WindowConfiguration.SeenFrom.APPLICATION)) {
            return true;
        }
        return false;
    }

    /**
     * Runs one script guarded by a document check. Size-from-content pages get overflow hidden, so
     * no scroll bars appear, and the body background becomes transparent or the configured colour.
     * The colour is getRGB in hex without the first two digits, the alpha: 0xFF336699 gives
     * ff336699, then 336699. Script errors are only logged at debug level.
     */
    public void patchWebViewContent() {
        try {
            StringBuilder sb = new StringBuilder("if(document != null) {");
            if (config.isSizeFromContent()) {
                sb.append("document.documentElement.style.overflow = 'hidden';");
            }
            if (isWebViewBackgroundToBeSetTransparent()) {
                sb.append("document.body.style.background = 'rgba(0,0,0,0)';");
            } else if (!ElementColor.LET_ALONE.equals(desktopClient.getConfiguration().getDisplayElementColor(WindowConfiguration.SeenFrom.APPLICATION))) {
                sb.append("document.body.style.background = '#")
                        .append(Integer.toHexString(desktopClient.getConfiguration().getBackgroundColorAWT(true).getRGB()).substring(2).toUpperCase())
                        .append("';");
            }

            sb.append('}');
            webView.getEngine().executeScript(sb.toString());
        } catch (Throwable e) {
            // script errors are only logged
            logger.debug(marker, "JavaScript error", e);
        }
    }

    /**
     * Refreshes colours on the JavaFX thread: a label gets new styles, a page is patched again,
     * and a replacement view updates its own colours.
     */
    public void updateColors() {
        FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
            if (isDisplayingLabel()) {
                setLabelStyle(getContentLabel());
            } else {
                patchWebViewContent();
            }
            if (replacementView != null) {
                replacementView.updateColors();
            }
        });
    }

    /**
     * Like updateColors, but always patches the page and leaves any label untouched.
     */
    public void updateBackgroundColor() {
        FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
            patchWebViewContent();
            if (replacementView != null) {
                replacementView.updateBackgroundColor();
            }
        });
    }

    public void setWebViewSizeOverride(boolean override) {
        webViewSizeOverride = override;
    }

    public boolean containsWallboard() {
        return containsWallboard;
    }

    public void setContainsWallboard(boolean containsWallboard) {
        this.containsWallboard = containsWallboard;
    }

    // ========= View helper functions =========

    private boolean isNotWallboardOrWallboardIsInitialized() {
        // A wallboard page counts as initialized once its bridge holds an event callback.
        if (!containsWallboard || (javaScriptInterface != null && javaScriptInterface.eventCallback != null)) {
            return true;
        }
        return false;
    }

    /**
     * Handles a finished load: the timeout stops and the page is patched. Wallboard pages report
     * later through setPreferredSize; other pages are either measured or announced as loaded at
     * once.
     */
    public void onWorkerSucceeded() {
        stopLoadTimeoutTimeline();

        patchWebViewContent();
        if (!containsWallboard) {
            if (config.isSizeFromContent()) {
                onDocumentSizeChanged("onWorkerSucceeded");
            } else {
                onContentLoaded();
            }
        }
    }

    /**
     * Collects visible text depth first into sb, separated by single spaces. Style, script, title
     * and noscript subtrees are skipped, as are elements whose inline style sets display none or
     * visibility hidden, and elements with a style that cannot be parsed. Only inline styles are
     * checked, so text hidden by style sheets is still collected.
     */
    private void addNodesText(org.w3c.dom.Node node, StringBuilder sb) {
        if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
            String text = node.getTextContent();
            if (text != null) {
                text = text.trim();
                if (text.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(text);
                }
            }
        }
        for (org.w3c.dom.Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
            if (childNode instanceof HTMLStyleElement
                    || childNode instanceof HTMLScriptElement
                    || childNode instanceof HTMLTitleElement
                    || childNode.getNodeName().equalsIgnoreCase("noscript")) {
                continue;
            }
            boolean visible = true;
            // Text nodes have no attributes, so attrs is null for them and they count as visible.
            NamedNodeMap attrs = childNode.getAttributes();
            if (attrs != null) {
                org.w3c.dom.Node styleNode = attrs.getNamedItem("style");
                if (styleNode != null) {
                    String styleStr = styleNode.getNodeValue();
                    if (!com.google.common.base.Strings.isNullOrEmpty(styleStr)) {
                        try {
                            Map<String, String> styleMap = Helper.getCSSSplitter().split(styleStr);
                            for (Map.Entry<String, String> entry : styleMap.entrySet()) {
                                if (("display".equals(entry.getKey()) && "none".equals(entry.getValue())) ||
                                        "visibility".equals(entry.getKey()) && "hidden".equals(entry.getValue())) {
                                    visible = false;
                                    break;
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            // unparsable style, treat as invisible
                            visible = false;
                        }
                    }
                }
            }
            if (visible) {
                addNodesText(childNode, sb);
            }
        }
    }

    /**
     * Gives the screen reader the status label's text when one is shown, otherwise the visible
     * text of the loaded document.
     */
    @Override
    public void onGetTextForScreenReader(StringBuilder sb) {
        String labelText = getContentLabelText();
        if (labelText != null) {
            sb.append(labelText);
        } else {
            // Reads the field once, because disposeWebView can set it to null.
            WebView webView0 = webView;
            if (webView0 != null) {
                WebEngine webEngine = webView0.getEngine();
                if (webEngine != null) {
                    org.w3c.dom.Document doc = webEngine.getDocument();
                    if (doc != null) {
                        addNodesText(doc, sb);
                    }
                }
            }
        }
    }

    public void start() {
        loadUrl();
    }

    /**
     * Makes the page background transparent on JavaFX versions without setPageFill. It waits for
     * the first document with child nodes and unregisters itself, so it acts once. Then it reaches
     * the engine's private page field by reflection and sets that page's background colour to 0, a
     * fully transparent ARGB value. Failures are logged and leave the background as it was.
     */
    public static class DocumentChangeListener implements ChangeListener<org.w3c.dom.Document> {
        private WebEngine webEngine;
        private Marker marker;

        public DocumentChangeListener(Marker marker) {
            this.marker = marker;
        }

        public void setWebEngine(WebEngine webEngine) {
            this.webEngine = webEngine;
        }

        @Override
        public void changed(ObservableValue<? extends org.w3c.dom.Document> observable,
                            org.w3c.dom.Document oldValue, org.w3c.dom.Document newValue) {
            if (webEngine != null && newValue != null && newValue.hasChildNodes()) {
                webEngine.documentProperty().removeListener(this);
                try {
                    java.lang.reflect.Field pageField = WebEngine.class.getDeclaredField("page");
                    pageField.setAccessible(true);
                    Object page = pageField.get(webEngine);

                    java.lang.reflect.Method setBackgroundColorMethod = page.getClass().getDeclaredMethod("setBackgroundColor", int.class);
                    setBackgroundColorMethod.setAccessible(true);

                    // Set the color to transparent (0 alpha)
                    setBackgroundColorMethod.invoke(page, 0);
                } catch (Throwable e) { // Throwable includes IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException
                    org.apache.logging.log4j.LogManager.getLogger(View.class).error(marker, "Failed to set the WebView's background to transparent", e);
                }
            }
        }
    }

    /**
     * Bridge object that page scripts call; popups receive it as window.thickClient. After dispose
     * sets active to false, most entry points do nothing. Those touching configuration, rules,
     * window visibility, events or closing also need the view configuration to allow setting
     * configuration. It also listens on the event bus and forwards events to the page's callback.
     */
    public class JavaScriptInterface implements EventBus.EventListener {
        protected boolean active = true;
        /**
         * Set by connectError and cleared by connectionBackToNormal. While it is set,
         * setPreferredSize and the size polling do nothing.
         */
        protected boolean containsDesktopClientError;
        /**
         * Log4j loggers by name, dropped after ten minutes without use.
         */
        protected LoadingCache<String, Logger> loggerCache =
                com.google.common.cache.CacheBuilder.newBuilder().expireAfterAccess(10L, TimeUnit.MINUTES).build(new com.google.common.cache.CacheLoader<String, Logger>() {
                    @Override
                    public Logger load(String key) {
                        return org.apache.logging.log4j.LogManager.getLogger(key);
                    }
                });
        /**
         * Created by the first setWindowSymbol call; holds at most 10 images, keyed by URL.
         */
        protected LoadingCache<String, java.awt.Image> symbolCache;
        protected UpdatePrefSizeRunnable updatePrefSizeRunnable;
        protected JSObject eventCallback;
        /**
         * Events waiting for delivery to the page, at most one per distinct content, drained one
         * per 100 ms tick.
         */
        protected List<JsEvent> staggerList = new ArrayList<>();
        protected Timeline staggerTimer;

        protected JavaScriptInterface() {
        }

        /**
         * Writes a page log line under the logger name the page chose, with this view's marker.
         * Level names are parsed by Log4j's Level.toLevel, which falls back to DEBUG for unknown
         * names.
         */
        public void log(String loggerName, String level, String message) {
            if (active) {
                try {
                    loggerCache.get(loggerName).log(org.apache.logging.log4j.Level.toLevel(level), marker, message);
                } catch (ExecutionException e) {
                    logger.error(marker, "Error getting logger for name {}", loggerName, e);
                }
            }
        }

        public void preventPopupMenu() {
            if (active) {
                Helper.runNowOrLaterIfNotSwingThread(() -> desktopClient.preventRightClickMenu());
            }
        }

        /**
         * Builds a Swing context menu from JSON whose children entries carry a caption and an
         * optional enabled. Choosing an item calls callback.onSelected with the item's index, on
         * the JavaFX thread. Example: children Open and Delete with enabled false shows Delete
         * greyed out, and Open reports 0. The HiDPI font workaround is active only while the items
         * are built.
         */
        public void showPopupMenu(String content, JSObject callback) {
            if (active) {
                List<JMenuItem> abstractButtons = new ArrayList<>();
                Map<String, Object> json = new Gson().fromJson(content, LinkedHashMap.class);
                List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("children");
                if (items != null) {
                    Map replacedFonts = Helper.setSwingHiDpiWorkaroundFonts(desktopClient.getConfiguration().getScreenObject());
                    int selected = -1;
                    for (Map item : items) {
                        selected++;
                        int selectedFinal = selected;
                        JMenuItem jMenuItem = new JMenuItem(item.get("caption").toString());
                        // Only an explicit false disables an item; a missing enabled leaves it
                        // enabled.
                        jMenuItem.setEnabled(!Boolean.FALSE.equals(item.get("enabled")));
                        jMenuItem.addActionListener((e) -> Platform.runLater(() -> {
                            List<Object> args = new ArrayList<>();
                            args.add(selectedFinal);
                            callback.call("onSelected", args);
                        }));

                        abstractButtons.add(jMenuItem);
                    }
                    Helper.revertSwingHiDpiWorkaroundFonts(replacedFonts);
                }
                Helper.runNowOrLaterIfNotSwingThread(() -> desktopClient.showRightClickMenu(abstractButtons));
            }
        }

        /**
         * Tells the client that the page draws its own context menu. It defines a simulate helper
         * in the page, then turns secondary clicks on the web view into a synthetic contextmenu
         * event on the element under the pointer.
         */
        public void setThinClientVersion(double version) {
            View.this.contentHandlesContextMenu = true;
            webView.getEngine().executeScript("function simulate(element, eventName)\n" +
                    "{\n" +
                    "    var options = extend(defaultOptions, arguments[2] || {});\n" +
                    "    var oEvent, eventType = null;\n" +
                    "\n" +
                    "    for (var name in eventMatchers)\n" +
                    "    {\n" +
                    "        if (eventMatchers[name].test(eventName)) { eventType = name; break; }\n" +
                    "    }\n" +
                    "\n" +
                    "    if (!eventType)\n" +
                    "        throw new SyntaxError('Only HTMLEvents and MouseEvents interfaces are supported');\n" +
                    "\n" +
                    "    if (document.createEvent)\n" +
                    "    {\n" +
                    "        oEvent = document.createEvent(eventType);\n" +
                    "        if (eventType == 'HTMLEvents')\n" +
                    "        {\n" +
                    "            oEvent.initEvent(eventName, options.bubbles, options.cancelable);\n" +
                    "        }\n" +
                    "        else\n" +
                    "        {\n" +
                    "            oEvent.initMouseEvent(eventName, options.bubbles, options.cancelable, document.defaultView,\n" +
                    "            options.button, options.pointerX, options.pointerY, options.pointerX, options.pointerY,\n" +
                    "            options.ctrlKey, options.altKey, options.shiftKey, options.metaKey, options.button, element);\n" +
                    "        }\n" +
                    "        element.dispatchEvent(oEvent);\n" +
                    "    }\n" +
                    "    else\n" +
                    "    {\n" +
                    "        options.clientX = options.pointerX;\n" +
                    "        options.clientY = options.pointerY;\n" +
                    "        var evt = document.createEventObject();\n" +
                    "        oEvent = extend(evt, options);\n" +
                    "        element.fireEvent('on' + eventName, oEvent);\n" +
                    "    }\n" +
                    "    return element;\n" +
                    "}\n" +
                    "\n" +
                    "function extend(destination, source) {\n" +
                    "    for (var property in source)\n" +
                    "      destination[property] = source[property];\n" +
                    "    return destination;\n" +
                    "}\n" +
                    "\n" +
                    "var eventMatchers = {\n" +
                    "    'HTMLEvents': /^(?:load|unload|contextmenu|abort|error|select|change|submit|reset|focus|blur|resize|scroll)$/,\n" +
                    "    'MouseEvents': /^(?:click|dblclick|mouse(?:down|up|over|move|out))$/\n" +
                    "};\n" +
                    "var defaultOptions = {\n" +
                    "    pointerX: 0,\n" +
                    "    pointerY: 0,\n" +
                    "    button: 0,\n" +
                    "    ctrlKey: false,\n" +
                    "    altKey: false,\n" +
                    "    shiftKey: false,\n" +
                    "    metaKey: false,\n" +
                    "    bubbles: true,\n" +
                    "    cancelable: true\n" +
                    "};");
            webView.setOnMouseClicked(event -> {
                if (MouseButton.SECONDARY.equals(event.getButton())) {
                    WebEngine webEngine;
                    if ((webEngine = webView.getEngine()) != null) {
                        // Screen coordinates are divided by the zoom to get page coordinates: a
                        // click at 200, 100 with zoom 2 targets the element at 100, 50.
                        webEngine.executeScript("simulate(document.elementFromPoint(" + event.getX() / webView.getZoom() + ", " + event.getY() / webView.getZoom() + "), \"contextmenu\");");
                    }
                }
            });
        }

        /**
         * Pauses or resumes painting of the client's FX panel on the page's request.
         */
        public void blockPaint(boolean block) {
            if (active) {
                if (block) {
                    desktopClient.getFxPanel().blockPaint();
                } else {
                    desktopClient.getFxPanel().unblockPaint();
                }
            }
        }

        /**
         * Resolves a simple class name in the package of the Event base class, so the name Foo
         * becomes de.brataLio.eventBus.events.Foo.
         */
        private Class<? extends de.brataLio.eventBus.events.Event> getEventClass(String eventName) throws ClassNotFoundException {
            String eventBaseClassName = de.brataLio.eventBus.events.Event.class.getName();
            return (Class<? extends de.brataLio.eventBus.events.Event>) Class.forName(eventBaseClassName.substring(0, eventBaseClassName.lastIndexOf('.') + 1) + eventName);
        }

        /**
         * Builds a prototype event that serves as the subscription key. Only names ending in Event
         * qualify. Window events get the Swing window, Mouse events get the Swing window and true,
         * and Desktop events use the no-argument constructor. Every other name, and any name whose
         * reflective construction fails, ends in the not-allowed exception.
         */
        private de.brataLio.eventBus.events.Event createWindowBasedEvent(String eventName) throws Exception {
            if (eventName.endsWith("Event")) {
                final boolean isWindowEvent = eventName.startsWith("Window");
                boolean isMouseEvent = !isWindowEvent && eventName.startsWith("Mouse");
                if (isWindowEvent || isMouseEvent) {
                    SwingWindow swingWindow = desktopClient.getSwingWindow();
                    if (swingWindow == null) {
                        throw new Exception("SwingWindow for event " + eventName + " is null.");
                    }
                    try {
                        Class<? extends de.brataLio.eventBus.events.Event> eventClass = getEventClass(eventName);
                        final de.brataLio.eventBus.events.Event newEvent;
                        if (isMouseEvent) {
                            newEvent = eventClass.getDeclaredConstructor(SwingWindow.class, boolean.class).newInstance(swingWindow, true);
                        } else {
                            newEvent = eventClass.getDeclaredConstructor(SwingWindow.class).newInstance(swingWindow);
                        }

                        return newEvent;
                    } catch (Exception e) {
                        logger.error(marker, "Error adding event listener.", e);
                    }
                }
                boolean isDesktopEvent = eventName.startsWith("Desktop");
                if (isDesktopEvent) {
                    try {
                        Class<? extends de.brataLio.eventBus.events.Event> eventClass = getEventClass(eventName);
                        return eventClass.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        logger.error(marker, "Error adding event listener.", e);
                    }
                }
            }
            throw new Exception("Registering events of type " + eventName + " is not allowed.");
        }

        /**
         * Subscribes this bridge to events of the named type, with delivery on the JavaFX thread;
         * returns false when inactive or when the name is refused.
         */
        public boolean addEventListener(String eventName) {
            if (active) {
                try {
                    de.brataLio.eventBus.events.Event eventObj = createWindowBasedEvent(eventName);
                    EventBus.get().addEventListener(eventObj, EventBus.ExecutionContext.JFX, this);
                    return true;
                } catch (Exception e) {
                    logger.error(marker, "Error adding event listener.", e);
                }
            }
            return false;
        }

        public void removeEventListener(String eventName) {
            if (active) {
                try {
                    EventBus.get().removeEventListener(createWindowBasedEvent(eventName), this);
                } catch (Exception e) {
                    logger.error(marker, "Error removing event listener.", e);
                }
            }
        }

        /**
         * Lets a permitted page publish any event class from the events package, built from JSON
         * with the configuration Gson instance.
         */
        public void fireEvent(String eventName, String eventAttributesJson) {
            if (active && config.isAllowedToSetConfiguration()) {
                try {
                    Class<? extends de.brataLio.eventBus.events.Event> eventClass = getEventClass(eventName);
                    de.brataLio.eventBus.events.Event event = DesktopClient.getGsonForConfiguration().fromJson(eventAttributesJson, eventClass);
                    EventBus.get().fireEvent(event);
                } catch (Exception e) {
                    logger.error(marker, "Error firing event {} with attributes {}.", eventName, eventAttributesJson, e);
                }
            }
        }

        /**
         * Maps the window anchor onto the page's bottom edge for the current rotation: angle 0
         * uses the bottom anchor, 90 the left, 180 the top, and any other angle the right.
         */
        public boolean isAnchorPointBottom() {
            WindowConfiguration windowConfiguration = desktopClient.getWindowConfiguration();
            double angle = windowConfiguration.getAngle(true);
            if (angle == 0d) {
                return windowConfiguration.getDynamicAnchorPosition().isBottomAnchor();
            } else if (angle == 90d) {
                return windowConfiguration.getDynamicAnchorPosition().isLeftAnchor();
            } else if (angle == 180d) {
                return windowConfiguration.getDynamicAnchorPosition().isTopAnchor();
            } else {
                return windowConfiguration.getDynamicAnchorPosition().isRightAnchor();
            }
        }

        public boolean isVisible() {
            SwingWindow swingWindow = desktopClient.getSwingWindow();
            if (swingWindow != null) {
                return swingWindow.isVisibleConsideringAllCircumstances();
            }
            return false;
        }

        public double getZoom() {
            return webView.getZoom();
        }

        public boolean isWindowDragged() {
            return desktopClient.isWindowDraggedByMouseInClientArea();
        }

        /**
         * Picks the page edge that lands on screen edge which after rotation. Each 90 degrees
         * moves the index by one, wrapping once past 3, and the chosen value is multiplied by the
         * zoom. Example: which 1 with angle 90 becomes 2 and returns the right value times zoom;
         * which 3 with 270 becomes 6, then 2.
         */
        private int getRotated(int which, int lt, int tp, int rt, int bm, double angle, double zoom) {
            while (angle > 0) {
                which++;
                angle -= 90.0;
            }
            if (which > 3) {
                which -= 4;
            }
            switch (which) {
                case 0:
                    return (int) (lt * zoom);
                case 1:
                    return (int) (tp * zoom);
                case 2:
                    return (int) (rt * zoom);
                default:
                    return (int) (bm * zoom);
            }
        }

        /**
         * Only single-view windows accept this. Each page-relative stick-out is rotated and
         * zoomed, then written into the Insets that getStickOutAllowedByWebApp returns. When any
         * side changed, the window bounds are applied again on the Swing thread.
         */
        public void setStickOutAllowed(int left, int top, int right, int bottom) {
            if (active) {
                if (desktopClient.getConfiguration().getViews().size() == 1) {
                    Insets oldSticksOut = desktopClient.getConfiguration().getStickOutAllowedByWebApp();
                    double angle = desktopClient.getConfiguration().getAngle(true);
                    boolean sticksOutChanged = false;
                    double zoom = webView.getZoom();

                    int newLeft = getRotated(0, left, top, right, bottom, angle, zoom);
                    if (newLeft != oldSticksOut.left) {
                        oldSticksOut.left = newLeft;
                        sticksOutChanged = true;
                    }

                    int newTop = getRotated(1, left, top, right, bottom, angle, zoom);
                    if (newTop != oldSticksOut.top) {
                        oldSticksOut.top = newTop;
                        sticksOutChanged = true;
                    }

                    int newRight = getRotated(2, left, top, right, bottom, angle, zoom);
                    if (newRight != oldSticksOut.right) {
                        oldSticksOut.right = newRight;
                        sticksOutChanged = true;
                    }

                    int newBottom = getRotated(3, left, top, right, bottom, angle, zoom);
                    if (newBottom != oldSticksOut.bottom) {
                        oldSticksOut.bottom = newBottom;
                        sticksOutChanged = true;
                    }

                    if (sticksOutChanged) {
                        Helper.runLaterInSwingThread(new Runnable() {
                            @Override
                            public void run() {
                                desktopClient.swingWindow.applyWindowBounds(true, false);
                            }
                        });
                    }
                }
            }
        }

        /**
         * java.awt.Insets takes top, left, bottom, right, hence the argument order. Values are
         * scaled by the zoom and truncated: 10 at zoom 1.5 becomes 15.
         */
        public void setMessageInsets(int left, int top, int right, int bottom) {
            if (active) {
                // zoom only affects webviews.
                double zoom = webView.getZoom();
                config.setMessageInsets(new Insets((int) (top * zoom), (int) (left * zoom), (int) (bottom * zoom), (int) (right * zoom)));
            }
        }

        public boolean isInSettings() {
            return DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode();
        }

        public boolean isAppBarOrFullScreen() {
            return desktopClient.getConfiguration().isAppBarOrFullscreenOrTaskbarAddin();
        }

        public boolean isAlternateURLAvailable() {
            if (config.getUrls().size() > 1) {
                return true;
            }
            return false;
        }

        /**
         * False for borderless windows and for app bars, fullscreen windows and taskbar add-ins.
         */
        public boolean isWindowBorder() {
            if (BorderType.NONE.equals(desktopClient.configuration.getBorderType(WindowConfiguration.SeenFrom.APPLICATION)) || desktopClient.configuration.isAppBarOrFullscreenOrTaskbarAddin()) {
                return false;
            }
            return true;
        }

        public boolean isAllowedToSetWindowTitle() {
            return config.isAllowedToSetWindowTitle();
        }

        public String getWindowConfigurationWindowTitle() {
            return desktopClient.getConfiguration().getName();
        }

        public String getThickClientConfigurationSuffix() {
            return com.google.common.base.Strings.nullToEmpty(DesktopClient.getDesktopClientConfiguration().getConfigurationSuffix());
        }

        /**
         * A build version that does not parse as a number reports Double.MAX_VALUE: 2.5 gives 2.5,
         * while 2.5.1 gives the maximum.
         */
        public double getVersion() {
            String v = DesktopClient.getApplicationHelper().getBuildVersion();
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return Double.MAX_VALUE;
            }
        }

        /**
         * Mode 0 runs the output action of an if-then rule; mode 1 finishes a sequential cycle.
         * The result is true only when a rule with that id exists and has the matching type.
         */
        public boolean triggerRule(String ruleID, int mode) {
            if (config.isAllowedToSetConfiguration()) {
                if (mode == 0) {
                    Rule rule = DesktopClient.getDesktopClientConfiguration().getRuleWithId(ruleID);
                    if (rule instanceof IfThenRule) {
                        ((IfThenRule) rule).callOutputRuleAction();
                        return true;
                    }
                } else if (mode == 1) {
                    Rule rule = DesktopClient.getDesktopClientConfiguration().getRuleWithId(ruleID);
                    if (rule instanceof SequentialCycleConsumerRule) {
                        ((SequentialCycleConsumerRule) rule).finishCycle();
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Size along the page's vertical axis, or along its horizontal axis when inverted: an
         * unrotated window reports its height, a window at 90 or 270 degrees its width.
         */
        private double getWindowSize(boolean inverted) {
            boolean orientationMode;
            double angle = desktopClient.getConfiguration().getAngle(true);
            if (angle == 270 || angle == 90) {
                orientationMode = true;
            } else {
                orientationMode = false;
            }
            if (inverted) {
                orientationMode = !orientationMode;
            }
            if (orientationMode) {
                return desktopClient.getSwingWindow().getWindow().getWidth();
            } else {
                return desktopClient.getSwingWindow().getWindow().getHeight();
            }
        }

        /**
         * Mode 0 is the window extent along the page's height, mode 1 along its width, anything
         * else -1. At angle 0, mode 0 gives the window height and mode 1 its width.
         */
        public double getValue(int mode) {
            switch (mode) {
                case 0:
                    return getWindowSize(false);
                case 1:
                    return getWindowSize(true);
                default:
            }
            return -1;
        }

        /**
         * Taskbar background (0) or foreground (1) as ARGB on Windows; other platforms and modes
         * get opaque black.
         */
        public int getColor(int mode) {
            switch (mode) {
                case 0:
                    if (PlatformSpecific.get() instanceof PlatformWindows) {
                        return ((PlatformWindows) PlatformSpecific.get()).getTaskBarBackgroundARGB();
                    }
                    break;
                case 1:
                    if (PlatformSpecific.get() instanceof PlatformWindows) {
                        return ((PlatformWindows) PlatformSpecific.get()).getTaskbarForegroundARGB();
                    }
                    break;
                default:

            }
            return 0xff000000;
        }

        /**
         * Closes the whole client, but only when the view may set configuration; the request is
         * logged either way.
         */
        public void close() {
            if (active) {
                boolean allowed = config.isAllowedToSetConfiguration();
                logger.info(marker, "close called, allowedToSetConfiguration: {}", allowed);
                if (allowed) {
                    desktopClient.close();
                }
            }
        }

        /**
         * Serializes the whole client configuration, or its super configuration when asked for and
         * present; an empty string when the view is not permitted.
         */
        public String getThickClientConfiguration(boolean superConfig) {
            if (config.isAllowedToSetConfiguration()) {
                DesktopClientConfiguration superConfiguration = DesktopClient.getDesktopClientConfiguration().getSuperConfiguration();
                if (superConfig && superConfiguration != null) {
                    return DesktopClient.getGsonForConfiguration().toJson(DesktopClient.getDesktopClientConfiguration().getSuperConfiguration());
                }

                return DesktopClient.getGsonForConfiguration().toJson(DesktopClient.getDesktopClientConfiguration());
            }
            return "";
        }

        /**
         * Reads another configuration file from the application home; the current suffix is served
         * from memory instead. Suffix test gives configuration_test.json, or
         * hashes/super_configuration_test.json with superConfig, and an empty suffix gives
         * configuration.json. Double dots are removed, and the normalized path must still lie
         * under the application home; otherwise, and on read errors, the result is empty.
         */
        public String getThickClientConfigurationFromSuffix(String suffix, boolean superConfig) {
            if (config.isAllowedToSetConfiguration()) {
                if (getThickClientConfigurationSuffix().equals(suffix)) {
                    return getThickClientConfiguration(superConfig);
                }
                if (suffix.length() > 0) {
                    suffix = "_" + suffix;
                }
                Path applicationHome = DesktopClient.getApplicationHelper().getApplicationHome().toAbsolutePath().normalize();
                Path configPath = applicationHome.resolve((superConfig ? "hashes/super_" : "") + "configuration" + suffix.replace("..", "") + ".json").normalize();
                if (!configPath.startsWith(applicationHome)) {
                    return "";
                }
                try {
                    return new String(Files.readAllBytes(configPath), StandardCharsets.UTF_8);
                } catch (Exception e) {
                }
            }
            return "";
        }

        /**
         * JSON of this window's configuration, or of the window with the same id in the super
         * configuration.
         */
        public String getWindowConfiguration(boolean superConfig) {
            if (config.isAllowedToSetConfiguration()) {
                DesktopClientConfiguration superConfiguration = DesktopClient.getDesktopClientConfiguration().getSuperConfiguration();
                if (superConfig && superConfiguration != null) {
                    return superConfiguration.getWindows().getFromID(desktopClient.getWindowConfiguration().getId()).toJsonString();
                }
                return desktopClient.getConfiguration().toJsonString();
            }
            return "";
        }

        /**
         * Loads the symbol on the Swing thread through a small cache. An image is fetched only
         * when its host equals the host of the page shown; otherwise the loader throws and the
         * error is logged.
         */
        public void setWindowSymbol(String url) {
            // setting the window symbol to a different url is only allowed, if setting the full thick client configuration is allowed
            if (active && config.isAllowedToSetConfiguration()) {
                Helper.runLaterInSwingThread(() -> {
                    if (symbolCache == null) {
                        symbolCache = com.google.common.cache.CacheBuilder.newBuilder().maximumSize(10L)
                                .build(new com.google.common.cache.CacheLoader<String, java.awt.Image>() {
                                    @Override
                                    public java.awt.Image load(String url) throws Exception {
                                        URL imageUrl = new URL(url);
                                        String currUrl = webView.getEngine().getLocation();
                                        if (new URL(currUrl).getHost().equals(imageUrl.getHost())) {
                                            return ImageIO.read(imageUrl);
                                        }
                                        throw new Exception("Symbol URL " + url + " does not have the same origin as " + currUrl);
                                    }
                                });
                    }
                    try {
                        java.awt.Image image = symbolCache.get(url);
                        if (image != null) {
                            desktopClient.getSwingWindow().setSymbol(image);
                        }
                    } catch (ExecutionException e) {
                        logger.error(marker, "Error settings window's symbol.", e);
                    }
                });
            }
        }

        /**
         * Passes the first name to the platform layer, as an empty string when null.
         */
        public void setUserName(String fname, String sname) {
            // setting the user's name is only allowed if setting the full configuration is allowed
            if (active && config.isAllowedToSetConfiguration()) {
                PlatformSpecific.get().setUserFirstName(com.google.common.base.Strings.nullToEmpty(fname));
            }
        }

        /**
         * Switches configuration with the default flag set; the flags travel as a comma-separated
         * string of enum names.
         */
        public void setThickClientConfiguration(String suffix, String configuration) {
            setThickClientConfigurationEx(suffix, null, configuration, DesktopClientConfiguration.ConfigurationFlag.OVERRIDE_URL.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.PRESERVE_RULES.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.LINK_RULES.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.PRESERVE_GENERAL_SETTINGS.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.LINK_GENERAL_SETTINGS.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.TRY_TO_PRESERVE_EXISTING_WINDOWS.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.LINK_PRESERVED_WINDOW_CONFIGURATION.name());

        }

        public void setThickClientConfigurationAndSuperConfiguration(String suffix, String superConfiguration, String configuration) {
            setThickClientConfigurationEx(suffix, configuration, superConfiguration, DesktopClientConfiguration.ConfigurationFlag.OVERRIDE_URL.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.PRESERVE_RULES.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.LINK_RULES.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.PRESERVE_GENERAL_SETTINGS.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.LINK_GENERAL_SETTINGS.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.TRY_TO_PRESERVE_EXISTING_WINDOWS.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.LINK_PRESERVED_WINDOW_CONFIGURATION.name() + ", " +
                    DesktopClientConfiguration.ConfigurationFlag.IGNORE_SUPER_CONFIGURATION_CHANGE.name());
        }

        /**
         * Sets a flag when its name occurs anywhere in updaterFlags, then hands the switch to
         * DesktopClient. Nothing happens without permission or while settings are open.
         */
        public void setThickClientConfigurationEx(String suffix, String superConfiguration, String configuration, String updaterFlags) {
            if (active) {
                boolean allowed = config.isAllowedToSetConfiguration();
                if (logger.isDebugEnabled()) {
                    logger.debug(marker, "setThickClientConfiguration called with suffix: {}, flags: {}, allowedToSetConfiguration: {}, configuration:\n{}", suffix, updaterFlags, allowed, superConfiguration);
                } else {
                    logger.info(marker, "setThickClientConfiguration called with suffix: {}, flags: {}, allowedToSetConfiguration: {}", suffix, updaterFlags, allowed);
                }
                if (allowed) {
                    if (DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
                        // configuration switches are ignored while the settings are opened
                        logger.info("Ignoring configuration switch as settings are opened.");
                        return;
                    }

                    EnumSet<DesktopClientConfiguration.ConfigurationFlag> flags = EnumSet.noneOf(DesktopClientConfiguration.ConfigurationFlag.class);
                    for (DesktopClientConfiguration.ConfigurationFlag flag : DesktopClientConfiguration.ConfigurationFlag.values()) {
                        if (updaterFlags.contains(flag.name())) {
                            flags.add(flag);
                        }
                    }

                    DesktopClient.switchConfiguration(suffix, superConfiguration, configuration, flags);
                }
            }
        }

        /**
         * ALL flashes every screen from Screen.getScreenDescriptions; any other value names a
         * single screen.
         */
        public void flashScreen(String screen, int for_milliseconds) {
            if (active) {
                if ("ALL".equals(screen)) {
                    for (String screenName : Screen.getScreenDescriptions()) {
                        FlashScreenWindow.flash(screenName, for_milliseconds, null);
                    }
                } else {
                    FlashScreenWindow.flash(screen, for_milliseconds, null);
                }
            }
        }

        /**
         * Reads the choices from a JavaScript array slot by slot until a slot yields the string
         * undefined, which is what WebView returns past the end. The dialog runs asynchronously:
         * cancelling exits the application, and a choice is passed to callback.onChoice.
         */
        public void choice(String description, String defaultValue, JSObject choiceSlots, JSObject callback) {
            if (active) {
                try {
                    List<String> choiceFrom = new ArrayList<>();
                    int i = 0;
                    while (true) {
                        String current = (String) choiceSlots.getSlot(i++);
                        if ("undefined".equals(current)) {
                            break;
                        }
                        choiceFrom.add(current);
                    }
                    logger.info(marker, "Displaying ChoiceDialog. Description: {}, defaultValue: {}, choiceFrom: {}", description, defaultValue, com.google.common.base.Joiner.on(',').join(choiceFrom));
                    ChoiceDialog.asyncChoice(desktopClient, desktopClient.getTitle(), description, defaultValue, choiceFrom, (button) -> {
                        if (button == null) {
                            DesktopClient.getApplicationHelper().exit("User clicked cancel in ChoiceDialog");
                        }
                        callback.call("onChoice", button);
                    });
                } catch (Exception e) {
                    logger.error(marker, "Error while showing ChoiceDialog", e);
                }
            }
        }

        /**
         * The same callback serves as switch action and as after-switch action. onHidden therefore
         * fires when the window has faded out, when no fade is possible, or when a newer fade
         * overtook this one.
         */
        public void fadeOver(JSObject callback) {
            if (active) {
                logger.info(marker, "FadeOver requested by JS client.");
                Runnable onFadeFinished = () -> callback.call("onHidden");
                View.this.fadeOver(onFadeFinished, onFadeFinished);
            }
        }

        /**
         * Shows a two-button confirm dialog asynchronously and reports the pressed button to
         * callback.onResult.
         */
        public void confirm(String description, String yes, String no, int buttonToShowAsDefault, JSObject callback) {
            if (active) {
                try {
                    logger.info(marker, "Displaying ConfirmDialog. Description: {}", description);
                    ConfirmDialog.asyncConfirm(desktopClient, desktopClient.getTitle(), description, yes, no, (button) -> {
                        callback.call("onResult", button);
                    });
                } catch (Exception e) {
                    logger.error(marker, "Error while showing ConfirmDialog", e);
                }
            }
        }

        /**
         * Asynchronous prompt: cancelling exits the application, otherwise the text goes to
         * callback.onChoice.
         */
        public void prompt(String description, String defaultValue, JSObject callback) {
            if (active) {
                try {
                    logger.info(marker, "Displaying PromptDialog. Description: {}, defaultValue: {}", description, defaultValue);
                    PromptDialog.asyncPrompt(desktopClient, desktopClient.getTitle(), description, defaultValue, (result) -> {
                        if (result == null || !result.isOkPressed()) {
                            DesktopClient.getApplicationHelper().exit("User clicked cancel in PromptDialog");
                        }
                        callback.call("onChoice", result.getText());
                    });
                } catch (Exception e) {
                    logger.error(marker, "Error while showing PromptDialog", e);
                }
            }
        }

        /**
         * Temporary visibility is keyed by this bridge instance.
         */
        public void setWindowVisible(boolean visible) {
            if (active && config.isAllowedToSetConfiguration()) {
                desktopClient.getSwingWindow().setTemporaryVisibility(this, visible);
            }
        }

        /**
         * Called by wallboard pages when they are ready; marks the view as a wallboard. With
         * size-from-content, UpdatePrefSizeRunnable polls the size; otherwise the page is patched
         * and announced at once. Ignored while a connection error is flagged.
         */
        public void setPreferredSize() {
            if (active) {
                containsWallboard = true;
                if (containsDesktopClientError) {
                    return;
                }
                if (config.isSizeFromContent()) {
                    if (updatePrefSizeRunnable == null) {
                        updatePrefSizeRunnable = new UpdatePrefSizeRunnable();
                    }
                    updatePrefSizeRunnable.reset();
                } else {
                    patchWebViewContent();
                    onContentLoaded();
                }
            }
        }

        /**
         * Forwards the page's failover state, using the codes of the failoverMode field; the
         * current URL is logged as the caller.
         */
        public void failoverMode(int failoverMode) {
            if (active) {
                setFailoverMode(failoverMode, "WebClient(" + getCurrentUrl() + ")");
            }
        }

        /**
         * An optional NO_GUI_ERROR: prefix keeps the message off the screen. Texts containing
         * status 404 show the server-updating message, 500 the server-error message, and anything
         * else takes the generic connection-error path. The error flag blocks size updates until
         * connectionBackToNormal.
         */
        public void connectError(String e) {
            if (active) {
                boolean showErrorInGUI;
                final String NO_GUI_ERROR = "NO_GUI_ERROR: ";
                if (e.startsWith(NO_GUI_ERROR)) {
                    e = e.substring(NO_GUI_ERROR.length());
                    showErrorInGUI = false;
                } else {
                    showErrorInGUI = true;
                }
                containsDesktopClientError = true;
                logger.error(marker, "Connect error in JavaScript: {}", e);
                if (e.contains("Received http status code 404")) {
                    // error code 404 => server is updating
                    setServerIsUpdatingMessage(showErrorInGUI, false);

                } else if (e.contains("Received http status code 500")) {
                    // error code 500 =>  server error
                    setServerErrorMessage(false, showErrorInGUI);
                } else {
                    // any other connection error
                    errorHandler("JavaScriptInterface", false, showErrorInGUI);
                }
            }
        }

        /**
         * Shows the page's own text and starts replacement handling even with a single URL,
         * because resetProxyAuth is passed as true.
         */
        public void licenseError(String e) {
            if (active) {
                boolean showErrorInGUI;
                final String NO_GUI_ERROR = "NO_GUI_ERROR: ";
                if (e.startsWith(NO_GUI_ERROR)) {
                    e = e.substring(NO_GUI_ERROR.length());
                    showErrorInGUI = false;
                } else {
                    showErrorInGUI = true;
                }
                logger.error(marker, "License maximum reached error.");
                errorHandler("JavaScriptInterface", e, false, false, true, showErrorInGUI, true);
            }
        }

        /**
         * Clears the error flag and runs onContentLoaded, so the page is shown again.
         */
        public void connectionBackToNormal() {
            if (active) {
                containsDesktopClientError = false;
                onContentLoaded();
            }
        }

        protected Path getLocalStorageFile() {
            if (webView == null) {
                return null;
            }
            WebEngine webEngine = webView.getEngine();
            if (webEngine == null) {
                return null;
            }
            String urlWithParam = webEngine.getLocation();
            if (urlWithParam == null) {
                return null;
            }
            int i = urlWithParam.indexOf(':');
            if (i != -1) {
                i += 3; // jump over ://
                if (i < urlWithParam.length()) {
                    i = urlWithParam.indexOf('/', i);
                    if (i >= 0) {
                        urlWithParam = urlWithParam.substring(0, i);
                    }
                }
            }
            return getLocalStorageFile(urlWithParam);
        }

        /**
         * Session storage is the static View.sessionStorage, shared by all views and kept only in
         * memory.
         */
        public String getSessionStorage() {
            return sessionStorage;
        }

        public void updateSessionStorage(String sessionStorage) {
            View.sessionStorage = sessionStorage;
        }

        /**
         * Files live in webEngine/ls under the application home, created on demand; each run of
         * non-word characters becomes one underscore. IO failures are rethrown unchecked through
         * sneakyThrow.
         */
        protected Path getLocalStorageFile(String urlWithParam) {
            try {
                Path path = DesktopClient.getApplicationHelper().getApplicationHome().resolve("webEngine").resolve("ls");
                Files.createDirectories(path);
                return path.resolve(urlWithParam.replaceAll("\\W+", "_") + ".json");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Returns an empty JSON object when the file is missing or unreadable, does not start with
         * a brace, or cannot be read, so the page always gets JSON object text.
         */
        public String getLocalStorage() {
            // minimal file based local storage
            try {
                Path localStorageFile = getLocalStorageFile();
                if (localStorageFile == null || !Files.isReadable(localStorageFile)) {
                    return "{}";
                }

                logger.info(marker, "Reading local storage file: {}", localStorageFile);
                String ret = new String(Files.readAllBytes(localStorageFile), StandardCharsets.UTF_8);
                if (!ret.startsWith("{")) {
                    return "{}";
                }
                return ret;
            } catch (Exception e) {
                logger.error(marker, "Error reading local storage", e);
                return "{}";
            }
        }

        /**
         * Overwrites the whole file with the page's JSON. Without a location the write fails and
         * is only logged.
         */
        public void updateLocalStorage(String localStorage) {
            if (active) {
                try {
                    Path localStorageFile = getLocalStorageFile();
                    logger.info(marker, "Writing local storage file: {}", localStorageFile);
                    Files.write(localStorageFile, localStorage.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (Exception e) {
                    logger.error(marker, "Error saving local storage", e);
                }
            }
        }

        /**
         * Storage that does not depend on the page origin, keyed by fixed_ plus the id: id a.b
         * maps to fixed_a_b.json.
         */
        public String getFixedLocalStorage(String fixed_id) {
            try {
                Path localStorageFile = getLocalStorageFile("fixed_" + fixed_id);
                if (!Files.isReadable(localStorageFile)) {
                    return "{}";
                }
                logger.info(marker, "Reading local storage file: {}", localStorageFile);
                String ret = new String(Files.readAllBytes(localStorageFile), StandardCharsets.UTF_8);
                if (!ret.startsWith("{")) {
                    return "{}";
                }
                return ret;
            } catch (Exception e) {
                logger.error(marker, "Error reading local storage", e);
                return "{}";
            }
        }

        public void updateFixedLocalStorage(String fixed_id, String localStorage) {
            if (active) {
                try {
                    Path localStorageFile = getLocalStorageFile("fixed_" + fixed_id);
                    logger.info(marker, "Writing local storage file: {}", localStorageFile);
                    Files.write(localStorageFile, localStorage.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (Exception e) {
                    logger.error(marker, "Error saving local storage", e);
                }
            }
        }

        /**
         * Turns a bus event into a JsEvent listing each declared field up the class tree as name
         * and toString value, then queues it. An equal event already queued is removed and the new
         * one appended, so three identical events inside one tick arrive once. A repeating 100 ms
         * timer delivers one event per tick to eventCallback.onEvent. It stops when the queue is
         * empty or the callback is gone; a failing call unregisters the bridge from the bus.
         */
        @Override
        public void onDesktopClientEvent(de.brataLio.eventBus.events.Event event) {
            if (eventCallback != null) {
                Class<? extends de.brataLio.eventBus.events.Event> eventClass = event.getClass();
                JsEvent e = new JsEvent(eventClass.getSimpleName());
                Helper.runForEveryDeclaredFieldInTree(eventClass, (clazz, field) -> {
                    try {
                        field.setAccessible(true);
                        Object value = Helper.getField(event, field);
                        if (value != null) {
                            value = value.toString();
                        }
                        e.addField(field.getName(), value);
                    } catch (Exception ex) {
                        logger.error(marker, "Error accessing event's field", ex);
                    }
                });

                Iterator<JsEvent> iterator = staggerList.iterator();
                while (iterator.hasNext()) {
                    JsEvent event0 = iterator.next();
                    if (event0.equals(e)) {
                        iterator.remove();
                    }
                }

                staggerList.add(e);
                if (staggerTimer == null) {
                    staggerTimer = FXUtilities.startJFXTimer(Duration.millis(100), true, new FXUtilities.JFXTimerCallback() {
                        @Override
                        public void call() {
                            // The callback is read once per tick, because dispose can clear the
                            // field meanwhile.
                            JSObject eventCallback0 = eventCallback;
                            if (staggerList.isEmpty() || eventCallback0 == null) {
                                staggerList.clear();
                                staggerTimer.stop();
                                staggerTimer = null;
                            } else {
                                try {
                                    eventCallback0.call("onEvent", staggerList.remove(0).toJs());
                                } catch (Throwable t) {
                                    logger.warn(marker, "Unable to propagate event to web client. Unregistering event handler.", t);
                                    EventBus.get().removeEventListener(JavaScriptInterface.this);
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * Registering a callback also makes a wallboard page count as initialized for
         * onContentLoaded.
         */
        public void setEventCallback(JSObject eventCallback) {
            this.eventCallback = eventCallback;
        }

        /**
         * Deactivates every guarded entry point, leaves the event bus and stops the size polling.
         */
        protected void dispose() {
            active = false;
            EventBus.get().removeEventListener(JavaScriptInterface.this);
            eventCallback = null;
            if (updatePrefSizeRunnable != null) {
                updatePrefSizeRunnable.dispose();
                updatePrefSizeRunnable = null;
            }
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is erased at run time, so the original throwable propagates unwrapped; the
            // RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }

        /**
         * Polls the page size after setPreferredSize. Each reset lowers maxCount by one, so the
         * first reset polls until count reaches 25 and later resets poll for less. Once maxCount
         * reaches 1 the timer is dropped, and later resets measure only twice through runLater.
         */
        protected class UpdatePrefSizeRunnable implements Runnable {
            private int count;
            private int maxCount = 26;
            private Timeline resizeTimer;

            protected UpdatePrefSizeRunnable() {
                // The timeline repeats until stopTimer; each 100 ms tick measures once and stops
                // once count reaches maxCount.
                resizeTimer = new Timeline(new KeyFrame[]{new KeyFrame(Duration.millis(100), ev -> {
                    run();
                    if (count >= maxCount) {
                        stopTimer();
                    }
                }, new KeyValue[0])});
                resizeTimer.setCycleCount(-1);
            }

            public void reset() {
                if (maxCount > 1) {
                    maxCount--;
                    resizeTimer.play();
                    if (maxCount == 1) {
                        stopTimer();
                        resizeTimer = null;
                    }
                }
                // Restarting count gives the timer its full, now shorter, allowance again.
                count = 0;
                Platform.runLater(this);
            }

            private void stopTimer() {
                if (resizeTimer != null) {
                    resizeTimer.stop();
                }
            }

            public void dispose() {
                if (resizeTimer != null) {
                    FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
                        if (resizeTimer != null) {
                            resizeTimer.stop();
                            resizeTimer = null;
                        }
                    });
                }
            }

            @Override
            public void run() {
                // The first run after a reset schedules one more run on the next pulse; runs do
                // nothing once the bridge is inactive or an error is flagged.
                count++;
                if (active && !containsDesktopClientError && config.isSizeFromContent()) {
                    onDocumentSizeChanged("JavaScriptInterface");
                    if (count == 1) {
                        Platform.runLater(this);
                    }
                }
            }
        }
    }

    /**
     * Handle that popup pages receive as thickClientWindow. It holds its target weakly, so a
     * closed stage can be collected. A Stage is moved or resized directly, a View through its
     * Swing window on the Swing thread, and calls do nothing once the target is gone.
     */
    public static class WindowInterface {
        WeakReference<Object> windowRef;

        public WindowInterface(Object window) {
            this.windowRef = new WeakReference(window);
        }

        public void moveBy(final int widthInPixel, final int heightInPixel) {
            Object window = windowRef.get();
            if (window instanceof javafx.stage.Stage) {
                Window w = (javafx.stage.Stage) window;
                w.setX(w.getX() + widthInPixel);
                w.setY(w.getY() + heightInPixel);
            } else if (window instanceof View) {
                View view = (View) window;
                final SwingWindow swingWindow = view.desktopClient.getSwingWindow();
                Helper.runLaterInSwingThread(() -> {
                    Point p = swingWindow.getLocation();
                    swingWindow.setLocation(p.x + widthInPixel, p.y + heightInPixel);
                });
            }
        }

        public void resizeBy(final int widthInPixel, final int heightInPixel) {
            Object window = windowRef.get();
            if (window instanceof javafx.stage.Stage) {
                Window w = (javafx.stage.Stage) window;
                w.setWidth(w.getWidth() + widthInPixel);
                w.setHeight(w.getHeight() + heightInPixel);
            } else if (window instanceof View) {
                View view = (View) window;
                final SwingWindow swingWindow = view.desktopClient.getSwingWindow();
                Helper.runLaterInSwingThread(() -> {
                    Dimension d = swingWindow.getSize();
                    swingWindow.getWindow().setSize(d.width + widthInPixel, d.height + heightInPixel);
                });
            }
        }
    }

    /**
     * Snapshot of an event for the page. fields is a flat list alternating name and value, and
     * equality covers the name and every value, so queued duplicates can be dropped. toJs yields a
     * two-element array of name and list.
     */
    protected static class JsEvent {
        String eventName;
        List<Object> fields = new ArrayList<>();

        JsEvent(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public int hashCode() {
            return Objects.hash(eventName, fields);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            JsEvent other = (JsEvent) obj;
            return Objects.equals(eventName, other.eventName) && Objects.equals(fields, other.fields);
        }

        public Object[] toJs() {
            return new Object[]{eventName, fields};
        }

        public void addField(String name, Object value) {
            fields.add(name);
            fields.add(value);
        }
    }
}
