/*
 * Imitates window transparency for an embedded web view by painting what lies behind the panel
 * into the page background. A repeating Swing timer started in addNotify calls updateBackBuffer,
 * which screenshots the screen area under the panel and builds an image in which each opaque panel
 * pixel takes the screen colour of the last transparent pixel before it. It then encodes that
 * image as PNG and points the first view's body background at a new provider URL, which WebKit
 * fetches through getResourceForWebKit. initBuffer clears the background and schedules a refresh
 * after each buffer change, and removeNotify stops the timer and unregisters the provider.
 */
package de.brataLio.jfxExtensions;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.View;
import de.brataLio.browser.WebKitResourceProvider;
import de.brataLio.platform.PlatformSpecific;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * An own panel only used for transparencyFix.
 *
 */
public class TransparencyFixPanel extends MyFXPanel implements WebKitResourceProvider.ResourceProvider {
    /**
     * URL prefix returned when registering as a WebKit resource provider; every background URL is
     * built from it.
     */
    protected String providerPrefix;
    /**
     * Null when addNotify did not enable the fix; initBuffer and removeNotify use this to decide
     * whether to act.
     */
    protected Timer transparencyFixTimer;
    /**
     * Latest PNG encoding of the back buffer, served for every resource request.
     */
    protected byte[] backBufferBytes;
    /**
     * Last accepted screenshot and its backing pixel array, kept so that an unchanged screen can
     * be detected and skipped.
     */
    protected BufferedImage oldScreenshot;
    protected int[] oldScreenshotPixels;
    /**
     * Last published back buffer and its pixels, compared with each new one so that identical
     * images are not encoded again.
     */
    protected BufferedImage oldBackBuffer;
    protected int[] oldBackbufferPixels;
    /**
     * Incremented on the JavaFX thread for each published image, so each background URL is new.
     */
    protected int pictureIndex;

    /**
     * Creates a pane for transparencyFix
     *
     * @param client
     *            the client that owns this pane
     */
    public TransparencyFixPanel(DesktopClient client) {
        super(client);
        requiresDoubleBuffer = true;
    }

    // updates the background "backbuffer"
    private void updateBackBuffer() {
        // With no size there is nothing to capture.
        if (w <= 0 || h <= 0) {
            return;
        }

        // get point for screenshot
        Point point = new Point(0, 0);
        // Maps the panel's origin to screen coordinates, so the screenshot covers exactly the w by
        // h area under the panel.
        SwingUtilities.convertPointToScreen(point, TransparencyFixPanel.this);

        // get screenshot and its pixels
        final BufferedImage screenshot = PlatformSpecific.get().getScreenshot(new Rectangle(point.x, point.y, w, h));
        // The cast relies on the screenshot being backed by an int raster; data is that raster's
        // live pixel array.
        final int[] data = ((DataBufferInt) screenshot.getRaster().getDataBuffer()).getData();

        // && binds tighter than ||, so the screenshot is used when it is the first one and matches
        // the panel's pixel count, or whenever its pixels differ from the previous screenshot.
        boolean screenShotIsOk = data.length == pixels.length && oldScreenshot == null
                || !Arrays.equals(data, oldScreenshotPixels);
        if (screenShotIsOk) {
            if (oldScreenshot != null) {
                // Releases the replaced screenshot's resources before the reference is dropped.
                oldScreenshot.flush();
            }
            oldScreenshot = screenshot;
            oldScreenshotPixels = data;

            // create backBuffer
            final BufferedImage backBuffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

            int[] backBufferPixels = ((DataBufferInt) backBuffer.getRaster().getDataBuffer()).getData();

            // fill every visible pixel with the screenshot pixel of the
            // last transparent pixel before it
            int lastTransparent = -1;
            // The scan runs over the flat arrays, so lastTransparent carries across row ends, and
            // alpha is the top byte of each pixels entry. Example with alphas [0,255,255,0,255]:
            // the result is [0, data[0], data[0], 0, data[3]]. Transparent positions, and opaque
            // pixels before the first transparent one, stay 0, which is fully transparent.
            for (int i = 0; i < data.length; i++) {
                if (pixels[i] >>> 24 == 0) { // remember transparent pixel
                    lastTransparent = i;
                } else {
                    if (lastTransparent >= 0) {
                        backBufferPixels[i] = data[lastTransparent]; // copy screenshot pixel of the last
                                                                         // transparent pixel
                    }
                }
            }

            // An identical back buffer means nothing visible changed, so no PNG is encoded and no
            // script runs.
            if (oldBackBuffer != null && Arrays.equals(backBufferPixels, oldBackbufferPixels)) {
                backBuffer.flush();
                return;
            }

            // create png for providing to webkit as background resource
            try {
                ByteArrayOutputStream resultByteArrayOutputStream = new ByteArrayOutputStream();
                ImageIO.write(backBuffer, "png", resultByteArrayOutputStream);
                // Stored before the script is scheduled, so the bytes are in place when WebKit
                // requests the new URL.
                backBufferBytes = resultByteArrayOutputStream.toByteArray();
                // Web view calls must run on the JavaFX thread; any exception from the script is
                // swallowed.
                Platform.runLater(() -> {
                    try {
                        // addNotify enables the fix only when exactly one view is configured, so
                        // index 0 is the target.
                        View view = desktopClient.get().getViews().get(0);
                        view.getWebView().getEngine().executeScript("document.body.style.backgroundImage = \"url("
                                + providerPrefix + (++pictureIndex) + ".png)\"");
                    } catch (Exception e) {
                        // ignore
                    }
                });
            } catch (IOException e) {
                logger.error("Error writing backBuffer", e);
            }

            // delete old backbuffer and set new
            if (oldBackBuffer != null) {
                oldBackBuffer.flush();
            }
            oldBackBuffer = backBuffer;
            oldBackbufferPixels = backBufferPixels;
        } else {
            // An unchanged screenshot is discarded and the previous one is kept.
            screenshot.flush();
        }
    }

    @Override
    protected void initBuffer() {
        super.initBuffer();
        // Acts only while the fix is active: it clears the old background, which no longer fits
        // the new buffer, and rebuilds it on the Swing thread, the same thread the timer uses.
        if (transparencyFixTimer != null) {
            // delete backgroundimage
            Platform.runLater(() -> {
                WebView webView = desktopClient.get().getViews().get(0).getWebView();
                if (webView != null) {
                    try {
                        webView.getEngine().executeScript("document.body.style.backgroundImage = \"\"");
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });

            Helper.runLaterInSwingThread(() -> {
                updateBackBuffer();
            });
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        logger.info("Initializing transparencyfix");

        // Enabled only at scale 1.0 on both axes with one configured view; otherwise the timer and
        // providerPrefix stay null.
        if (desktopClient.get().getConfiguration().getScaleX(false) == 1.0
                && desktopClient.get().getConfiguration().getScaleY(false) == 1.0
                && desktopClient.get().getConfiguration().getViews().size() == 1) {
            // register as resource provider for webkit
            providerPrefix = WebKitResourceProvider.registerProvider(this);
            logger.info("Registered providerPrefix {}", providerPrefix);

            // start transparencyFixTimer for updating the background
            // "backbuffer"
            transparencyFixTimer = new Timer(250, event -> {
                updateBackBuffer();
            });
            transparencyFixTimer.setRepeats(true);
            transparencyFixTimer.start();
        } else {
            logger.error("Transparencyfix only works with one view and no scaling.");
        }
    }

    @Override
    public void removeNotify() {
        // Undoes the registration made by addNotify only when the fix was enabled.
        if (transparencyFixTimer != null) {
            transparencyFixTimer.stop();
            WebKitResourceProvider.unRegisterProvider(this);
        }
        super.removeNotify();
    }

    @Override
    public byte[] getResourceForWebKit(String pic2screenResPath) {
        // The requested path is ignored, so every URL under the prefix, whatever its picture
        // index, yields the most recent PNG.
        return backBufferBytes;
    }
}
