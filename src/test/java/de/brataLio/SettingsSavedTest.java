/*
 * Starts the application with the example configuration and applies settings to window First like
 * those the settings pages produce. It then checks that the window rebuilt after onSettingsClosed
 * comes back at its old location 100,150. The changes are made on a clone, which then replaces the
 * current configuration.
 */
package de.brataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brataLio.config.AnchorPosition;
import de.brataLio.config.BorderType;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.config.WindowConfiguration.PositionBase;
import de.brataLio.swing.SwingWindow;

import java.awt.Point;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.paint.Color;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SettingsSavedTest {
	@Test
	void aBorderlessSeeThroughWindowAnchoredBottomRightStaysWhereItWas() throws Exception {
		DesktopClient.main(new String[] {"-configurationFile=example/configuration.json"});
		AtomicBoolean firstOnScreen = new AtomicBoolean();
		for (int i = 0; i < 150 && !firstOnScreen.get(); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> firstOnScreen.set(DesktopClient.getDesktopClients().size() == 2
					&& DesktopClient.getDesktopClients().get(0).getSwingWindow().getWindow().isShowing()));
		}
		assertTrue(firstOnScreen.get());
		SwingUtilities.invokeAndWait(() -> {
			// Using a clone means the running windows keep their old configuration until
			// setDesktopClientConfiguration swaps in the new one.
			DesktopClientConfiguration configuration = (DesktopClientConfiguration)DesktopClient.getDesktopClientConfiguration().clone();
			WindowConfiguration first = configuration.getWindows().get(0);

			// "First" (500x400 at 100,150) as the settings pages leave it: no border, 50 % transparency, anchored bottom right where it was
			first.setBorderType(BorderType.NONE);
			first.setBackgroundColor(new Color(0, 0, 0, 0.5));
			first.setAnchorPosition(AnchorPosition.BOTTOMRIGHT);
			// With the bottom right anchor, the position is that corner measured from the screen:
			// 100 + 500 = 600 across and 150 + 400 = 550 down.
			first.setPositionX(AnchorPosition.BOTTOMRIGHT, PositionBase.SCREEN, 600, false);
			first.setPositionY(AnchorPosition.BOTTOMRIGHT, PositionBase.SCREEN, 550, false);
			// what Save runs when no standby process takes over; the standby builds the windows the same way
			DesktopClient.setDesktopClientConfiguration(configuration);
			DesktopClient.onSettingsClosed();
		});
		// The window is rebuilt, so the test polls again, this time until a SwingWindow exists and
		// is not off screen.
		firstOnScreen.set(false);
		for (int i = 0; i < 150 && !firstOnScreen.get(); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				SwingWindow swingWindow = DesktopClient.getDesktopClients().get(0).getSwingWindow();
				firstOnScreen.set(swingWindow != null && !swingWindow.isOffscreen());
			});
		}
		assertTrue(firstOnScreen.get());
		// An offset caused by the removed border or by converting the anchored position would move
		// the location away from 100,150.
		SwingUtilities.invokeAndWait(() -> assertEquals(new Point(100, 150), DesktopClient.getDesktopClients().get(0).getSwingWindow().getWindow().getLocation()));
	}
}
