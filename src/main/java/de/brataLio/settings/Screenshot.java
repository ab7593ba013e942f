/*
 * Captures one screenshot per attached display and supplies it to the preview as a JavaFX image.
 * getScreenShots creates one per GraphicsDevice in the order the environment reports them, using
 * that position as the index. getFXImage converts the captured image once and caches it.
 */
package de.brataLio.settings;

import de.brataLio.Screen;
import de.brataLio.platform.PlatformSpecific;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

public class Screenshot extends Screen {

    public static List<Screenshot> getScreenShots()
    {
        List<Screenshot> screenShots = new ArrayList<Screenshot>();
        GraphicsEnvironment local = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screenDevices = local.getScreenDevices();
        for(int i=0; i<screenDevices.length; ++i) {
            screenShots.add(new Screenshot(i, screenDevices[i]));
        }
        return screenShots;
    }

    protected BufferedImage image;
	protected WritableImage fxImage;

    public WritableImage getFXImage() {
		if (this.fxImage == null) {
			this.fxImage = SwingFXUtils.toFXImage(this.image, null);
		}

        return this.fxImage;
    }
    
    public Screenshot(int index, GraphicsDevice gd)
    {
       super(index, gd);
       // Captures using bounds already set by the Screen constructor.
       this.image = PlatformSpecific.get().getScreenshot(this.bounds);
    }

	/**
	 * Leaves image null; subclasses must supply their own image through getFXImage.
	 */
	protected Screenshot()
	{
	}

    @Override
    public int getIndex() {
        return this.index;
    }
}
