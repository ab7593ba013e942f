package de.brataLio;

import de.brataLio.platform.PlatformSpecific;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Commands between running instances over a shared folder. Each started instance announces
 * itself with the file "<pid>.instance". A message for an instance is the file
 * "<pid>.<unique>.msg": the command name in the first line, one argument per following line.
 * The receiver polls for its messages and carries them out on the Swing thread.
 */
public class IPC {
	public enum Command {
		SETTINGS, RESET, HEAPDUMP, CLOSE
	}

	protected static final Logger logger = LogManager.getLogger(IPC.class);

	protected final Path folder;
	protected final int pid = PlatformSpecific.get().getPid();
	protected volatile Thread pollThread;

	public IPC(Path folder) {
		this.folder = folder;
	}

	/**
	 * Announces this instance and starts polling for messages. Files left under this pid by an
	 * earlier process that had the same pid are deleted first, so its messages are not run.
	 */
	public void start() throws IOException {
		Files.createDirectories(folder);
		deleteOwnFiles();
		Files.createFile(folder.resolve(pid + ".instance"));

		pollThread = new Thread("IPC") {
			@Override
			public void run() {
				while (pollThread == this) {
					try {
						Thread.sleep(250);
						receiveMessages();
					} catch (InterruptedException e) {
					} catch (Exception e) {
						logger.error("Error receiving IPC messages", e);
					}
				}
			}
		};
		pollThread.setDaemon(true);
		pollThread.start();
	}

	public void stop() {
		Thread thread = pollThread;

		pollThread = null;
		if (thread != null)
			thread.interrupt();
		try {
			deleteOwnFiles();
		} catch (IOException e) {
			logger.error("Error deleting IPC files", e);
		}
	}

	/**
	 * The pids of the other announced instances that are still alive. The announcement of an
	 * instance that ended without stop() is deleted.
	 */
	public List<Integer> getOtherInstances() throws IOException {
		List<Integer> result = new ArrayList<>();

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.instance")) {
			for (Path path : stream) {
				String name = path.getFileName().toString();
				int otherPid = Integer.parseInt(name.substring(0, name.indexOf('.')));

				if (otherPid == pid)
					continue;
				if (ProcessHandle.of(otherPid).map(ProcessHandle::isAlive).orElse(false))
					result.add(otherPid);
				else
					Files.deleteIfExists(path);
			}
		}
		return result;
	}

	/**
	 * The message is written under a temporary name and then renamed, so the receiver never reads
	 * a half-written file. Errors are only logged.
	 */
	public void sendMessage(int pid, Command command, String... args) {
		try {
			List<String> lines = new ArrayList<>();
			Path tempFile;

			lines.add(command.name());
			lines.addAll(Arrays.asList(args));
			Files.createDirectories(folder);
			tempFile = Files.createTempFile(folder, pid + "." + System.currentTimeMillis() + ".", ".tmp");
			Files.write(tempFile, lines, StandardCharsets.UTF_8);
			Files.move(tempFile, tempFile.resolveSibling(tempFile.getFileName().toString().replaceFirst("\\.tmp$", ".msg")), StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			logger.error("Error sending {} to pid {}", command, pid, e);
		}
	}

	/**
	 * Messages are taken in the order of their names, which start with the sending time.
	 */
	protected void receiveMessages() throws IOException {
		List<Path> messages = new ArrayList<>();

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, pid + ".*.msg")) {
			stream.forEach(messages::add);
		}
		messages.sort(null);
		for (Path message : messages) {
			List<String> lines = Files.readAllLines(message, StandardCharsets.UTF_8);

			Files.delete(message);
			try {
				execute(Command.valueOf(lines.get(0)), lines.subList(1, lines.size()));
			} catch (Exception e) {
				logger.error("Invalid IPC message {}", lines, e);
			}
		}
	}

	/**
	 * Runs a command through the code that already does the same for the menus and the command
	 * line. exit never returns on its calling thread, so everything runs on the Swing thread.
	 */
	protected void execute(Command command, List<String> args) {
		logger.info("Received IPC command {} {}", command, args);
		Helper.runLaterInSwingThread(() -> {
			switch (command) {
				case SETTINGS:
					DesktopClient.showSettings(null);
					break;
				case RESET:
					DesktopClient.resetUserConfiguration();
					break;
				case HEAPDUMP:
					Helper.dumpHeap(args.get(0), true);
					break;
				case CLOSE:
					DesktopClient.getApplicationHelper().exit("IPC: close requested");
					break;
			}
		});
	}

	protected void deleteOwnFiles() throws IOException {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, pid + ".*")) {
			for (Path path : stream)
				Files.deleteIfExists(path);
		}
	}
}
