/*
 * Starts the client with -updated and the example configuration, then polls on the Swing thread,
 * up to 150 times at 200 ms intervals, until a NotificationWindow is showing.
 */
package de.brataLio.swing.notificationWindow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.brataLio.DesktopClient;

class NotificationWindowTest {
	@Test
	void startAfterAnUpdateShowsTheUpdatedNotice() throws Exception {
		DesktopClient.main(new String[] {"-updated", "-configurationFile=example/configuration.json"});
		AtomicBoolean shown = new AtomicBoolean();
		for (int i = 0; i < 150 && !shown.get(); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> shown.set(Arrays.stream(Window.getWindows())
					.anyMatch(window -> window instanceof NotificationWindow && window.isShowing())));
		}
		assertTrue(shown.get());
	}
}
