package de.brataLio;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.DesktopClientConfiguration.ConfigurationFlag;
import de.brataLio.platform.PlatformSpecific;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JavaFX keeps memory after the settings window has been open. So while the settings are open a
 * standby process is started from this program's own command line, and when they close the
 * client continues there: the configuration is handed over on the standby's standard input,
 * followed by the UTF string "go" (read in DesktopClient.main with desktopClientMode=workaroundVM).
 * If this process ends without a handover, the standby reads the end of its input and exits.
 */
public class JFXMemoryLeakWorkaround {
	protected static final Logger logger = LogManager.getLogger(JFXMemoryLeakWorkaround.class);

	protected static Process standbyProcess;

	/**
	 * Needs the command line to start the standby. Offscreen mode has no settings to leave.
	 */
	public static boolean isActive() {
		return !DesktopClient.isStartedInOffscreenMode() && PlatformSpecific.get().getCommandLineElements() != null;
	}

	/**
	 * Does nothing while a standby process is alive. -agentlib: options are not passed on, as for
	 * the dialog helper processes.
	 */
	public static synchronized void createStandbyProcess() {
		if (standbyProcess != null && standbyProcess.isAlive())
			return;
		try {
			List<String> commandLine = new ArrayList<>(PlatformSpecific.get().getCommandLineElements());
			ProcessBuilder processBuilder;

			commandLine.removeIf(element -> element.startsWith("-agentlib:"));
			logger.info("Starting standby process: {}", Helper.joinCommandLineElements(commandLine));
			processBuilder = new ProcessBuilder(commandLine);
			processBuilder.environment().put("desktopClientMode", "workaroundVM");
			processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
			standbyProcess = processBuilder.start();
		} catch (Exception e) {
			logger.error("Could not start standby process", e);
			standbyProcess = null;
		}
	}

	/**
	 * Sends the current configuration and "go". False without a living standby process or on any
	 * error; the standby is then ended and the caller goes on in this process.
	 */
	public static synchronized boolean handover() {
		if (standbyProcess == null || !standbyProcess.isAlive()) {
			standbyProcess = null;
			return false;
		}
		try {
			ObjectOutputStream oos = new ObjectOutputStream(standbyProcess.getOutputStream());

			writeConfiguration(oos, DesktopClient.getDesktopClientConfiguration());
			oos.writeUTF("go");
			oos.flush();
			logger.info("Handed over to standby process {}", standbyProcess.pid());
			return true;
		} catch (Exception e) {
			logger.error("Handover failed", e);
			standbyProcess.destroy();
			standbyProcess = null;
			return false;
		}
	}

	/**
	 * The configuration is not Serializable and its links to other configurations are not part
	 * of its JSON, so each configuration goes as its JSON, followed by suffix, flags, reset state
	 * and then, the same way, its super and previous configuration (null ends a chain).
	 */
	static void writeConfiguration(ObjectOutputStream oos, DesktopClientConfiguration configuration) throws IOException {
		oos.writeObject(configuration == null ? null : DesktopClient.getGsonForConfiguration().toJson(configuration));
		if (configuration != null) {
			oos.writeObject(configuration.getConfigurationSuffix());
			oos.writeObject(configuration.getConfigurationFlags());
			oos.writeBoolean(configuration.isResetPossible());
			writeConfiguration(oos, configuration.getSuperConfiguration());
			writeConfiguration(oos, configuration.getPreviousConfiguration());
		}
	}

	@SuppressWarnings("unchecked")
	public static DesktopClientConfiguration readHandoverConfiguration(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		String json = (String)ois.readObject();
		DesktopClientConfiguration configuration;

		if (json == null)
			return null;
		configuration = DesktopClient.getGsonForConfiguration().fromJson(json, DesktopClientConfiguration.class);
		configuration.setConfigurationSuffix((String)ois.readObject());
		configuration.setConfigurationFlags((EnumSet<ConfigurationFlag>)ois.readObject());
		configuration.setResetPossible(ois.readBoolean());
		configuration.setSuperConfiguration(readHandoverConfiguration(ois));
		configuration.setPreviousConfiguration(readHandoverConfiguration(ois));
		return configuration;
	}
}
