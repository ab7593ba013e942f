/*
 * Starts a second JVM that runs this class's main, which registers through IPC in a temporary
 * folder. The test then finds that process by its pid and ends it with the CLOSE command. The
 * child would sleep for 60 s, so only the command can end it within the 20 s wait.
 */
package de.brataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPCTest {
	/**
	 * The other instance: announces itself in the given folder and waits for commands.
	 */
	public static void main(String[] args) throws Exception {
		new IPC(Paths.get(args[0])).start();
		Thread.sleep(60000);
	}

	@Test
	void closeEndsTheOtherInstance(@TempDir Path folder) throws Exception {
		// The child uses this JVM's java binary and class path. Headless mode means it needs no
		// display, and its errors appear in this test's error output.
		Process other = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), IPCTest.class.getName(), folder.toString())
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		IPC ipc = new IPC(folder);
		int otherPid = (int)other.pid();

		try {
			// Waits up to 20 s (200 × 100 ms) for the child to register.
			for (int i = 0; i < 200 && ipc.getOtherInstances().isEmpty(); i++)
				Thread.sleep(100);
			assertEquals(List.of(otherPid), ipc.getOtherInstances());
			ipc.sendMessage(otherPid, IPC.Command.CLOSE);
			assertTrue(other.waitFor(20, TimeUnit.SECONDS));
			// it ended without stop(), so it no longer counts
			assertEquals(List.of(), ipc.getOtherInstances());
		} finally {
			// Kills the child if an assertion failed before it exited.
			other.destroyForcibly();
		}
	}
}
