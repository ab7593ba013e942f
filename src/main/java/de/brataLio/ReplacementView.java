package de.brataLio;

import de.brataLio.browser.ProxyHelper;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.ViewHASwitchEvent;
import de.brataLio.jfxExtensions.AutoSizePane;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.swing.SwingWindow;

import java.util.List;

import javafx.animation.Timeline;
import javafx.util.Duration;

/**
 * Loads the original view's configuration in the background, leaving out the original's URL at
 * first, and takes the original's place in the window as soon as its content has loaded. Until
 * then it shows nothing itself: a failing URL is followed by the next one after a delay.
 */
public class ReplacementView extends View {

    public enum Reason {
        FAILOVER,
        NOCONNECTION
    }

    /**
     * The view to replace, null once replaced; from then on this is a normal view.
     */
    protected View original;
    protected Reason reason;
    protected boolean loaded;
    protected int fetchCount;
    protected Timeline retryTimeline;

    public ReplacementView(View original, Reason reason) {
        super(original.desktopClient, original.getConfig(), new AutoSizePane());
        this.original = original;
        this.reason = reason;
        // reloading is left to the retries until the switch
        setReloadEvery(0);
        logger.info(marker, "Replacement view created, reason: {}", reason);
    }

    public void updateReason(Reason reason) {
        logger.info(marker, "Replacement reason: {}", reason);
        this.reason = reason;
    }

    @Override
    protected void fetchUrlsToTry(List<String> urlsToTry) {
        super.fetchUrlsToTry(urlsToTry);
        // the first round leaves out the original's URL, later rounds try all again
        if (original != null && fetchCount++ == 0) {
            urlsToTry.remove(original.currentUrlBeforeResolving);
        }
    }

    @Override
    protected void forceFadeToWebView() {
        if (original == null) {
            super.forceFadeToWebView();
        } else {
            loaded = true;
            switchWithOriginalView();
        }
    }

    public boolean switchWithOriginalView() {
        if (!loaded || original == null) {
            return false;
        }
        View view = original;
        original = null;
        logger.info(marker, "Switching from {} to {}, reason: {}", view.getCurrentUrl(), currentUrl, reason);
        view.prepareForReplacement();
        view.replacementView = null;
        desktopClient.onReplaceView(view, this);
        setContainer(view.getContainer());
        setReloadEvery(config.getReloadEvery());
        forceFadeToWebView();
        view.dispose();
        SwingWindow swingWindow = desktopClient.getSwingWindow();
        if (swingWindow != null) {
            EventBus.get().fireEvent(new ViewHASwitchEvent(swingWindow, this));
        }
        return true;
    }

    @Override
    public void errorHandler(String calledFrom, String text, boolean suppress, boolean resetProxySettingsCache, boolean resetProxyAuth, boolean showErrorInGUI, boolean disposeWebViewIfLabel) {
        if (original == null) {
            super.errorHandler(calledFrom, text, suppress, resetProxySettingsCache, resetProxyAuth, showErrorInGUI, disposeWebViewIfLabel);
            return;
        }
        logger.info(marker, "Replacement could not load {}: {} (called from {})", currentUrl, text, calledFrom);
        if (resetProxySettingsCache) {
            ProxyHelper.removeDetectedProxyFromCache(currentUrl);
        }
        if (showErrorInGUI && (urlsToTry == null || urlsToTry.isEmpty()) && original.isDisplayingLabel()) {
            // none of the URLs is reachable
            original.setContentLabel("messageLabel", text);
        }
        errorLoadHandler(false, reason);
    }

    @Override
    protected void errorLoadHandler(boolean disposeWebView, Reason reason) {
        if (original == null) {
            super.errorLoadHandler(disposeWebView, reason);
            return;
        }
        // try the next URL later
        stopLoadTimeoutTimeline();
        if (retryTimeline != null) {
            retryTimeline.stop();
        }
        retryTimeline = FXUtilities.startJFXTimer(Duration.seconds(5), false, new FXUtilities.JFXTimerCallback() {
            @Override
            public void call() {
                if (original != null) {
                    loadUrl();
                }
            }
        });
    }
}
