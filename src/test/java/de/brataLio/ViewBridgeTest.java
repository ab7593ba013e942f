/*
 * Starts the application with a copy of the example configuration in a temporary home folder,
 * where every view may set the configuration, and drives window.thickClient from page script. It
 * checks that the page's callback stops after its listener is removed. It also checks that
 * setThickClientConfigurationAndSuperConfiguration keeps the user and super configurations apart.
 */
package de.brataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.WindowBoundsChangedEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page's bridge object (window.thickClient), called by the page's script as a page would. */
class ViewBridgeTest {
	/**
	 * Format template for one enabled window with one view; the placeholders take the window id
	 * and name.
	 */
	static final String WINDOW = "{\"windows\": [{\"id\": \"%s\", \"name\": \"%s\", \"enabled\": true, \"views\": [{\"id\": \"1\", \"urls\": [\"example/first.html\"]}]}]}";

	/**
	 * Runs the script in the first view's WebView on the FX thread and returns its result, waiting
	 * with no time limit.
	 */
	static Object script(String script) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(DesktopClient.getDesktopClients().get(0).getViews().get(0).getWebView().getEngine().executeScript(script));
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get();
	}

	/**
	 * Reads the value on the Swing thread every 200 ms, up to 150 times, until it equals expected.
	 * An exception becomes its text, so a failed assertion shows the last value or error.
	 */
	static String waitFor(String expected, Callable<String> value) throws Exception {
		AtomicReference<String> current = new AtomicReference<>();
		for (int i = 0; i < 150 && !expected.equals(current.get()); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				try {
					current.set(value.call());
				} catch (Exception e) {
					current.set(e.toString());
				}
			});
		}
		return current.get();
	}

	@Test
	void removedEventsStopAndAConfigurationSwitchKeepsUserAndSuperApart(@TempDir Path home) throws Exception {
		System.setProperty("user.home", home.toString());
		Path file = home.resolve("configuration.json");
		// Inserting the flag before every urls key makes every view in the copy allowed to set the
		// configuration.
		Files.writeString(file, Files.readString(Path.of("example/configuration.json")).replace("\"urls\"", "\"allowedToSetConfiguration\": true, \"urls\""));
		DesktopClient.main(new String[] {"-configurationFile=" + file});
		// Waits until a client exists and its page has the thickClient object.
		assertEquals("object", waitFor("object", () -> DesktopClient.getDesktopClients().isEmpty() ? null : String.valueOf(script("typeof thickClient"))));

		script("window.events = 0; thickClient.setEventCallback({onEvent: function(e) { window.events++; }}); thickClient.addEventListener('WindowBoundsChangedEvent')");
		EventBus.get().fireEvent(new WindowBoundsChangedEvent(DesktopClient.getDesktopClients().get(0).getSwingWindow(), false));
		assertEquals("true", waitFor("true", () -> String.valueOf(script("window.events > 0"))));
		script("thickClient.removeEventListener('WindowBoundsChangedEvent')");
		// The 500 ms pauses give the removal, and then the fired event, time to reach the page
		// before the counter is checked for 0.
		Thread.sleep(500);
		script("window.events = 0");
		EventBus.get().fireEvent(new WindowBoundsChangedEvent(DesktopClient.getDesktopClients().get(0).getSwingWindow(), false));
		Thread.sleep(500);
		assertEquals(0, script("window.events"));

		// Suffix beta gets super window 7 named BetaSuper and user window 8 named BetaUser. The
		// first client must show the user name, while the super configuration keeps its own name.
		script("thickClient.setThickClientConfigurationAndSuperConfiguration('beta', '" + String.format(WINDOW, 7, "BetaSuper") + "', '" + String.format(WINDOW, 8, "BetaUser") + "')");
		assertEquals("BetaUser BetaSuper", waitFor("BetaUser BetaSuper", () -> DesktopClient.getDesktopClients().get(0).getConfiguration().getName() + " "
				+ DesktopClient.getDesktopClientConfiguration().getSuperConfiguration().getWindows().get(0).getName()));
	}
}
