/*
 * Stands in for a screen of a given size and scale, shown as a gray and white checkerboard instead
 * of a captured image. Checkerboards are looked up by size in a static cache, which a one-shot
 * Swing timer drops after 60 seconds without a getFXImage call. Its index is always 0 and its
 * bounds start at the origin.
 */
package de.brataLio.settings;

import de.brataLio.Helper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

import javax.swing.Timer;

public class VirtualScreen extends Screenshot {

    /**
     * Shared by all instances and searched by exact width and height; the timer resets it to null.
     */
    protected static List<WritableImage> imageCache;
    protected static Timer clearTimer;

    /**
     * Creates the one-shot 60 s timer if absent and restarts it; when it fires it drops both the
     * cache and itself, so the next call starts over.
     */
    protected static void resetClearTimer()
    {
        if (clearTimer == null) {
            clearTimer = new Timer(60000, e -> {
                imageCache = null;
                clearTimer = null;
            });
            clearTimer.setRepeats(false);
        }
        clearTimer.restart();
    }

    protected int width;
    protected int height;
    protected double osScaleFactor;

    public VirtualScreen(int width, int height, double scale)
    {
        super();
        this.width = width;
        this.height = height;
        this.osScaleFactor = scale;
        GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screenDevices = localGraphicsEnvironment.getScreenDevices();
        // There is no real device behind this screen, so the first device's default configuration
        // is used.
        this.graphicsConfiguration = screenDevices[0].getDefaultConfiguration();

        if (imageCache == null) {
            imageCache = new ArrayList<>();
        }
    }

    @Override
    public WritableImage getFXImage() {
        // Each image request pushes back the cache expiry.
        Helper.runLaterInSwingThread(() -> {
            VirtualScreen.resetClearTimer();
        });
        if (this.fxImage == null) {
            // A local reference keeps the loop working even if the timer nulls the static field
            // meanwhile.
            List<WritableImage> cache = imageCache;
            if (cache == null) {
                cache = new ArrayList<>();
                imageCache = cache;
            }
            for (WritableImage image : cache) {
                WritableImage i;
                if ((i = image).getWidth() == width &&
                    i.getHeight() == height) {
                    this.fxImage = i;
                    return this.fxImage;
                }
            }
            BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_3BYTE_BGR);
            Graphics graphics = image.getGraphics();
            // 10 px cells coloured by parity of (u + v); cell (0,0) is gray. Width 25 gives u = 1
            // and 0, covering x 0 to 19; leftover pixels keep the image's zero fill.
            for (int u = this.width / 10 - 1; u >= 0; --u) {
                for (int v = this.height / 10 - 1; v >= 0; --v) {
                    if ((u + v) % 2 == 0) {
                        graphics.setColor(Color.GRAY);
                    } else {
                        graphics.setColor(Color.WHITE);
                    }

                    graphics.fillRect(u * 10, v * 10, 10, 10);
                }
            }
            graphics.dispose();

            this.fxImage = SwingFXUtils.toFXImage(image, null);
        }
        return this.fxImage;
    }

    @Override
    public int getIndex()
    {
        return 0;
    }

    @Override
    public Rectangle getBounds()
    {
        // Always at the origin, independent of any physical screen position.
        return new Rectangle(0, 0, this.width, this.height);
    }

    @Override
    public Rectangle getBoundsWithInsets()
    {
        return this.getBounds();
    }

    @Override
    public double getOutputScaleX()
    {
        return this.osScaleFactor;
    }

    @Override
    public double getOutputScaleY()
    {
        return this.osScaleFactor;
    }

    @Override
    public int hashCode()
    {
        // Combines the parent hash with height, scale bits and width using multiplier 31, matching
        // the fields compared in equals.
        int result = super.hashCode();
        result = 31 * result + this.height;
        long temp;
        temp = Double.doubleToLongBits( this.osScaleFactor );
        result = 31 * result + (int) ( temp ^ ( temp >>> 32 ) );
        result = 31 * result + this.width;
        return result;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !super.equals( o ) )
        {
            return false;
        }
        if ( this.getClass() != o.getClass() )
        {
            return false;
        }
        final VirtualScreen that = (VirtualScreen) o;
        if ( this.height != that.height )
        {
            return false;
        }
        // Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0, in line with
        // hashCode.
        if ( Double.doubleToLongBits( this.osScaleFactor ) != Double.doubleToLongBits( that.osScaleFactor ) )
        {
            return false;
        }
        if ( this.width != that.width )
        {
            return false;
        }
        return true;
    }
}
