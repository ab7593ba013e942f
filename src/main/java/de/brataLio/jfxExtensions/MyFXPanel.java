/*
 * Embeds JavaFX content in a Swing container and controls how it reaches the screen. Nested
 * blockPaint/unblockPaint calls can freeze painting, and paint then redraws a captured ARGB image.
 * When transparent-border detection is configured, each paint first renders into that image. It
 * then scans the alpha channel near each edge to find transparent margins, pushes changed margins
 * to the window configuration on the Swing thread, and copies the image to the screen. Mouse
 * motion is recorded for cursor decisions and re-dispatched to the parent container.
 */
package de.brataLio.jfxExtensions;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.View;
import de.brataLio.config.BorderType;
import de.brataLio.config.ViewConfiguration;
import de.brataLio.config.WindowConfiguration;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.ref.WeakReference;
import java.util.Locale;

import javafx.embed.swing.JFXPanel;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** JFXPanel that can block painting, detect transparent borders of its rendering
 * and passes mouse motion events on to its parent.
 * */
public class MyFXPanel extends JFXPanel implements FXPanel, MouseMotionListener, Accessible {

    protected static final Logger logger = LogManager.getLogger(MyFXPanel.class);

    /**
     * Buffer width; -1 means no buffer exists, which makes clearBuffer allocate a new one on its
     * next call.
     */
    protected int w = -1;
    protected int h;
    protected BufferedImage bufferImage;
    protected Graphics bufferGraphics;
    /**
     * Backing int array of bufferImage, one ARGB value per pixel in row-major order, so pixel (x,
     * y) sits at y * w + x.
     */
    protected int[] pixels;
    /**
     * Transparent margins found by the detect methods; overwritten on every double-buffered paint,
     * which is why applyInsets hands a clone to the configuration.
     */
    protected Insets insets = new Insets(0, 0, 0, 0);
    /**
     * Count of array entries covering the top rows to scan, e.g. w = 400, h = 300 gives min(20,
     * 149) * 400 = 8000, the first 20 rows.
     */
    protected int maxScanVerticalPixels;
    protected int maxScanHorizontalLines;
    protected WeakReference<DesktopClient> desktopClient;
    protected boolean requiresDoubleBuffer;
    protected boolean ignoreTransparentBordersWhileCalculatingPosition;
    //depth counter in case painting is manually blocked/unblocked
    protected int blockPaint;
    /**
     * Last mouse position from mouseMoved or a drag that is not moving the window, in panel
     * coordinates; null until the first such event.
     */
    protected Point cursorPos;


    public MyFXPanel(DesktopClient desktopClient) {
        this.desktopClient = new WeakReference<>(desktopClient);
        WindowConfiguration configuration = desktopClient.getConfiguration();
        // Border detection only runs when the configuration asks for it and the application side
        // has no border; the double buffer exists only to feed that detection.
        this.ignoreTransparentBordersWhileCalculatingPosition = configuration.isIgnoreTransparentBordersWhileCalculatingPosition()
                && BorderType.NONE.equals(configuration.getBorderType(WindowConfiguration.SeenFrom.APPLICATION));
        this.requiresDoubleBuffer = ignoreTransparentBordersWhileCalculatingPosition;
        logger.info("FXPanel initialized, buffer required: {}", requiresDoubleBuffer);
        addMouseMotionListener(this);
    }

    /**
     * Helper method to provide the text for the screen reader.
     *
     * @return the AccessibleContext of the panel.
     */
    @Override
    public AccessibleContext getAccessibleContext()
    {
        // A new context is built on each call, and its description is assembled by the desktop
        // client into a StringBuilder each time it is requested, so it reflects current content.
        return new AccessibleContext()
        {
            {
                accessibleDescription = "Wallboard";
                accessibleName        = "Name";
            }

            @Override
            public String getAccessibleDescription()
            {
                StringBuilder sb = new StringBuilder();
                desktopClient.get().onGetTextForScreenReader(sb);
                return sb.toString();
            }

            @Override
            public Accessible getAccessibleChild(int i)
            {
                return null;
            }

            @Override
            public int getAccessibleChildrenCount()
            {
                return 0;
            }

            @Override
            public AccessibleRole getAccessibleRole()
            {
                return AccessibleRole.TEXT;
            }

            @Override
            public AccessibleStateSet getAccessibleStateSet()
            {
                AccessibleStateSet as = new AccessibleStateSet();
                as.add(AccessibleState.MULTI_LINE);
                return as;
            }

            @Override
            public Locale getLocale()
            {
                return Locale.getDefault();
            }

            @Override
            public int getAccessibleIndexInParent()
            {
                return 0;
            }
        };
    }

    @Override
    public void setCursor(Cursor cursor) {
        //first request: get the View based on the last known mouse position
        if (cursorPos != null) {
            View view = desktopClient.get().getViewFromPoint(cursorPos);
            if (view != null) {
                ViewConfiguration config = view.getConfig();
                if (config != null && !config.isForwardMouseEvents()) {
                    //view found and it does not want to forward mouse events to the underlying application --> use default cursor
                    super.setCursor(Cursor.getDefaultCursor());
                    return;
                }
            }
        }
        // Reached when no position is known yet, no view lies under the pointer, or that view
        // forwards mouse events.
        super.setCursor(cursor);
    }

    @Override
    public void blockPaint() {
        // Only the outermost block acts. Without double buffering, the buffer is allocated here (w
        // is -1 after release) and filled with the current rendering; with double buffering it
        // already holds the last painted frame.
        if (blockPaint++ == 0) {
            if (!requiresDoubleBuffer) {
                //capture current rendering in our buffer
                clearBuffer();
                super.paint(bufferGraphics);
            }
        }
    }

    @Override
    public void unblockPaint() {
        // Only the call that brings the depth back to zero releases the capture buffer and
        // triggers a fresh repaint.
        if (--blockPaint == 0) {
            if (!requiresDoubleBuffer) {
                releaseBuffer();
            }
            repaint();
        }
    }

    @Override
    public void paint(Graphics g) {
        // While blocked, the JavaFX rendering is not painted; the screen only receives the
        // captured image.
        if (blockPaint > 0) {
            //repaint last status from buffer
            g.drawImage(bufferImage, 0, 0, null);
            return;
        }
        if (requiresDoubleBuffer) {
            //repaint triggered, but do not forward to screen; try to get insets out the image, then paint
            clearBuffer();
            super.paint(bufferGraphics);
            // Detection reads the pixels of the frame just rendered, so it must follow
            // super.paint; applyInsets then compares the combined result with the configured
            // insets.
            if (ignoreTransparentBordersWhileCalculatingPosition) {
                detectTopInset();
                detectBottomInset();
                detectLeftInset();
                detectRightInset();
                applyInsets();
            }
            g.drawImage(bufferImage, 0, 0, null);
        } else {
            super.paint(g);
        }
    }

    private void applyInsets() {
        // Nothing is posted when the insets are unchanged, so steady frames cause no window
        // updates.
        WindowConfiguration configuration = desktopClient.get().getSwingWindow().getConfiguration();
        if (!insets.equals(configuration.getInsets())) {
            logger.info("Setting new insets {}", insets);
            //get configuration, set new insets and apply to window
            Helper.runLaterInSwingThread(() -> {
                configuration.setInsets((Insets)insets.clone());
                synchronized (desktopClient) {
                    desktopClient.get().getSwingWindow().applyWindowBounds(true, false);
                }
            });
        }
    }

    /**
     * Finds the first pixel with alpha above 200 among the top rows; its row index is the top
     * inset, e.g. w = 100 and first opaque index 350 gives 3. The inset is 0 if no such pixel is
     * found.
     */
    private void detectTopInset() {
        int offset = maxScanVerticalPixels;
        for (int i = 0; i < offset; i ++) {
            if (((pixels[i] >>> 24) > 200)) {
                insets.top = i / w;
                return;
            }
        }
        insets.top = 0;
    }

    private void detectBottomInset() {
        // Scans backward from the last pixel; the distance from the end divided by w counts rows
        // from the bottom, e.g. w = 100, h = 50, opaque at 4780 gives (4999 - 4780) / 100 = 2.
        int offset = w * h - 1;
        for (int i = offset; i >= Math.max(0, maxScanVerticalPixels); i --) {
            if (((pixels[i] >>> 24) > 200)) {
                insets.bottom = (w * h - 1 - i) / w;
                return;
            }
        }
        insets.bottom = 0;
    }

    private void detectLeftInset() {
        int myWidth = w;
        int myHeight = h;
        int scanWidth = maxScanHorizontalLines;
        // Scans column by column, walking each column top to bottom by stepping offset by the row
        // width; the first column holding an opaque pixel is the left inset.
        for (int i = 0; i < scanWidth; i ++) {
            int offset = i;
            for (int y = 0; y < myHeight; y ++) {
                if (((pixels[offset] >>> 24) > 200)) {
                    insets.left = i;
                    return;
                }
                offset += myWidth;
            }
        }
        insets.left = 0;
    }

    private void detectRightInset() {
        int offset = w - 1;
        int myHeight = h;
        int scanWidth = maxScanHorizontalLines;
        // Walks columns from the right edge inward; the inset is the distance from the last
        // column, e.g. w = 400 and first opaque column 395 gives 4.
        for (int i = offset; i > scanWidth; i --) {
            offset = i;
            for (int y = 0; y < myHeight; y ++) {
                if (((pixels[offset] >>> 24) > 200)) {
                    insets.right = w - 1 - i;
                    return;
                }
                offset += w;
            }
        }
        insets.right = 0;
    }

    @Override
    public void addNotify() {
        try {
            // Any exception from the superclass is swallowed, so the listener re-registration
            // below still runs.
            super.addNotify();
        } catch (Exception e) {
        }
        // Removing first keeps the panel from being registered twice, since the constructor
        // already added it.
        removeMouseMotionListener(this);
        addMouseMotionListener(this);
        logger.info("panel added");
    }

    @Override
    public void removeNotify() {
        logger.info("panel removed");
        // Frees the image when the panel leaves the hierarchy; w resets to -1, so the next paint
        // reallocates.
        releaseBuffer();
        removeMouseMotionListener(this);
        try {
            super.removeNotify();
        } catch (NullPointerException e) {
            //ignore
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        cursorPos = e.getPoint();
        //pass event to window
        ((Container)e.getSource()).getParent().dispatchEvent(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        //pass event to window
        ((Container)e.getSource()).getParent().dispatchEvent(e);
        // The event is forwarded either way; the position is only tracked when the drag is not
        // moving the window itself.
        if (desktopClient.get().isDraggedByMouse()) {
            //when dragging our own window, consume the drag event
            e.consume();
        } else {
            cursorPos = e.getPoint();
        }
    }

    protected void releaseBuffer() {
        if (bufferImage != null) {
            bufferGraphics.dispose();
            bufferGraphics = null;
            bufferImage.flush();
            bufferImage = null;
            w = -1;
        }
    }

    protected void clearBuffer() {
        // A size change, or w = -1 after release, reallocates; a fresh TYPE_INT_ARGB image starts
        // fully transparent, so no clearing is needed then.
        if ((w != getWidth()) || (h != getHeight())) {
            initBuffer();
            return;
        }
        // Otherwise every pixel is reset to 0, fully transparent, so content from the previous
        // frame does not count as opaque in the border scans.
        for (int i = pixels.length - 1; i >= 0; i--) {
            pixels[i] = 0;
        }
    }

    protected void initBuffer() {
        if (bufferImage != null) {
            bufferGraphics.dispose();
            bufferImage.flush();
        }
        w = getWidth();
        h = getHeight();
        // Scan limits are capped at 20 rows or columns and kept below half the size; h = 10 gives
        // min(20, 4) = 4 rows.
        maxScanVerticalPixels = Math.min(20, h / 2 - 1) * w;
        maxScanHorizontalLines = Math.min(20, w / 2 - 1);
        bufferImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        bufferGraphics = bufferImage.getGraphics();
        // The detect methods read this live array directly, so they see whatever super.paint just
        // drew into bufferGraphics.
        pixels = ((DataBufferInt) bufferImage.getRaster().getDataBuffer()).getData();
    }
}
