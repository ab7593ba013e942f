package de.brataLio.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brataLio.DesktopClient;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrayHelperTest {
	/** The client started with language=de labels its tray menu from the German bundle. */
	@Test
	void languageDeGivesAGermanTrayMenu(@TempDir Path home) throws Exception {
		// a home of its own, so the stored language does not reach other tests
		System.setProperty("user.home", home.toString());
		DesktopClient.main(new String[] {"-configurationFile=example/configuration.json", "language=de"});
		AtomicReference<String> labels = new AtomicReference<>("");
		for (int i = 0; i < 150 && !labels.get().contains("Einstellungen"); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				StringBuilder sb = new StringBuilder();
				for (TrayIcon trayIcon : SystemTray.getSystemTray().getTrayIcons())
					for (int j = 0; j < trayIcon.getPopupMenu().getItemCount(); j++)
						sb.append(trayIcon.getPopupMenu().getItem(j).getLabel()).append('|');
				labels.set(sb.toString());
			});
		}
		assertTrue(labels.get().contains("|Einstellungen|"), labels.get());
	}
}
