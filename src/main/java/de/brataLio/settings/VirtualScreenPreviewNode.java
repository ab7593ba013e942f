/*
 * Preview variant that always measures window and anchor positions against the first screenshot's
 * bounds, which suits virtual screens reporting index 0.
 */
package de.brataLio.settings;

import java.awt.Rectangle;
import java.util.Objects;

public class VirtualScreenPreviewNode extends PreviewNode
{
    @Override
    protected Rectangle getScreenBounds()
    {
        if (!Objects.equals(this.screenBoundsCache, this.windowBounds)) {
            this.screenBoundsCache = this.screenshots.get(0).getBounds();
        }
        return this.screenBoundsCache;
    }
}
