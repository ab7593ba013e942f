package de.brataLio.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brataLio.DesktopClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SizeWindowRuleTest {
	@Test
	void sizeRuleFromTheConfigurationFileResizesTheWindow(@TempDir Path home) throws Exception {
		System.setProperty("user.home", home.toString());
		Path file = home.resolve("configuration.json");
		Files.writeString(file, Files.readString(Path.of("example/configuration.json")).replace("\"rules\": [", "\"rules\": [{\"type\": \"IfThenRule\", \"enabled\": true,"
				+ " \"ifInput\": {\"type\": \"WindowExistsProducerRule\", \"windowId\": \"1\"},"
				+ " \"thenOutput\": {\"type\": \"SizeWindowConsumerRule\", \"windowId\": \"1\", \"windowConfiguration\": {\"width\": 300, \"height\": 200}}},"));
		DesktopClient.main(new String[] {"-configurationFile=" + file});
		AtomicReference<Double> width = new AtomicReference<>();
		for (int i = 0; i < 150 && !Double.valueOf(300).equals(width.get()); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> width.set(DesktopClient.getDesktopClients().isEmpty() ? null
					: DesktopClient.getDesktopClients().get(0).getConfiguration().getWidth(true)));
		}
		assertEquals(300, width.get());
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> assertTrue(DesktopClient.getDesktopClients().get(0).getSwingWindow().getWindow().getWidth() < 400));
	}
}
