/*
 * Starts the whole application with the example configuration and checks on the Swing thread that
 * window 1 shows while window 2 stays hidden. The client list and the windows are read inside
 * invokeAndWait, so they are seen from the event thread.
 */
package de.brataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DesktopClientTest {
	@Test
	void startsTheExampleConfiguration() throws Exception {
		DesktopClient.main(new String[] {"-configurationFile=example/configuration.json"});
		AtomicBoolean firstShowing = new AtomicBoolean();
		// Polls every 200 ms, up to 150 times (about 30 s), until both clients exist and the first
		// window shows.
		for (int i = 0; i < 150 && !firstShowing.get(); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> firstShowing.set(DesktopClient.getDesktopClients().size() == 2
					&& DesktopClient.getDesktopClients().get(0).getSwingWindow().getWindow().isShowing()));
		}
		assertTrue(firstShowing.get());
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("1", DesktopClient.getDesktopClients().get(0).getConfiguration().getId());
			// the mouse-over rule keeps the second window hidden while the pointer is not over the first
			assertEquals("2", DesktopClient.getDesktopClients().get(1).getConfiguration().getId());
			assertFalse(DesktopClient.getDesktopClients().get(1).getSwingWindow().getWindow().isShowing());
		});
	}
}
