/*
 * Starts the whole client with the example configuration, its rules swapped for two IfThenRules.
 * The test then polls on the Swing thread until both windows report the width 300 set by
 * SizeWindowConsumerRule.
 */
package de.brataLio.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brataLio.DesktopClient;

import java.awt.Robot;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfiguredRulesTest {
	/**
	 * %s takes the window id; both rules use this same consumer, with width 300 and height 200.
	 */
	static final String SIZE = "{\"type\": \"SizeWindowConsumerRule\", \"windowId\": \"%s\", \"windowConfiguration\": {\"width\": 300, \"height\": 200}}";

	/** Rules read from the configuration file: one sizes window 1 when it exists, one window 2 while the pointer is over it. */
	@Test
	void rulesFromTheConfigurationFileSizeTheWindows(@TempDir Path home) throws Exception {
		System.setProperty("user.home", home.toString());
		Path file = home.resolve("configuration.json");
		// (?s) lets .*? span lines, and the lazy match stops at the first line holding only "
		// ],", so only the example's rules array is replaced.
		Files.writeString(file, Files.readString(Path.of("example/configuration.json")).replaceAll("(?s)\"rules\": \\[.*?\\n  \\],", "\"rules\": ["
				+ "{\"type\": \"IfThenRule\", \"enabled\": true, \"ifInput\": {\"type\": \"WindowExistsProducerRule\", \"windowId\": \"1\"}, \"thenOutput\": " + String.format(SIZE, 1) + "},"
				+ "{\"type\": \"IfThenRule\", \"enabled\": true, \"ifInput\": {\"type\": \"MouseOverRule\", \"windowId\": \"2\", \"checkVisibility\": false}, \"thenOutput\": " + String.format(SIZE, 2) + "}],"));
		DesktopClient.main(new String[] {"-configurationFile=" + file});
		new Robot().mouseMove(900, 300);
		AtomicReference<String> widths = new AtomicReference<>();
		// At most 150 polls of 200 ms, about 30 seconds, stopping once both widths read "300.0
		// 300.0".
		for (int i = 0; i < 150 && !"300.0 300.0".equals(widths.get()); i++) {
			Thread.sleep(200);
			// Reads on the Swing thread; the result is null until two clients exist, and otherwise
			// both widths as doubles.
			SwingUtilities.invokeAndWait(() -> widths.set(DesktopClient.getDesktopClients().size() < 2 ? null
					: DesktopClient.getDesktopClients().get(0).getConfiguration().getWidth(true) + " " + DesktopClient.getDesktopClients().get(1).getConfiguration().getWidth(true)));
		}
		assertEquals("300.0 300.0", widths.get());
		// After the configured width has been set, the first client's actual Swing window must
		// also have shrunk below 400 pixels.
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> assertTrue(DesktopClient.getDesktopClients().get(0).getSwingWindow().getWindow().getWidth() < 400));
	}
}
