package de.brataLio.dialogs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brataLio.platform.PlatformLinux;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ConfirmDialogTest {
	/**
	 * BaseDialog reruns this process's command line with -execute; the test JVM's is surefire's, so the client's is given.
	 */
	static class ClientCommandLine extends PlatformLinux {
		static void install() {
			instance = new ClientCommandLine();
		}

		@Override
		public List<String> getCommandLineElements() {
			return new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "de.brataLio.DesktopClient"));
		}
	}

	@Test
	@Timeout(60)
	void helperProcessAnswersOk() throws Exception {
		ClientCommandLine.install();
		Platform.startup(() -> {});
		Robot robot = new Robot();
		// Enter presses the helper dialog's focused OK button once it is up
		Thread enter = new Thread(() -> {
			while (true) {
				robot.delay(500);
				robot.keyPress(KeyEvent.VK_ENTER);
				robot.keyRelease(KeyEvent.VK_ENTER);
			}
		});
		enter.setDaemon(true);
		enter.start();
		assertTrue(ConfirmDialog.runDialogInHelperProcess("Title", "Message", "", ""));
	}
}
