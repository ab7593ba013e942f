/*
 * Hands dial requests to an external Just Dial client by dropping the number into a file in that
 * client's folder. createEventListener must run first: it resolves the folder and subscribes to
 * DialEvents on the Swing context only if the folder exists. After that, each event writes one
 * number.
 */
package de.brataLio.dialer;

import de.brataLio.DesktopClient;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.DialEvent;
import de.brataLio.eventBus.events.Event;

import java.nio.file.Files;
import java.nio.file.Path;

public class JustDialClientDialer implements EventBus.EventListener {
	private org.apache.logging.log4j.Logger	logger	= org.apache.logging.log4j.LogManager.getLogger(getClass());
	private Path							justDialAppHomePath;

	public JustDialClientDialer() {
	}

	public void createEventListener() {
		// Two levels above the application home, e.g. home /opt/tools/app/bin with no
		// justDial.clientName property gives /opt/tools/JustDialCtc.
		justDialAppHomePath = DesktopClient.getApplicationHelper().getApplicationHome().getParent().getParent()
				.resolve(DesktopClient.getApplicationHelper().getBuildProperties().getProperty("justDial.clientName", "JustDialCtc"));
		if (Files.isDirectory(justDialAppHomePath)) {
			EventBus.get().addEventListener(EventBus.allOf(DialEvent.class), EventBus.ExecutionContext.SWING, this);
			logger.info("Using Just Dial Client in folder \"{}\" to handle DialEvents.", justDialAppHomePath);
		}
		else {
			logger.debug("Not using Just Dial Client to handle DialEvents, because folder \"{}\" does not exist.",
					justDialAppHomePath);
		}
	}

	@Override
	public void onDesktopClientEvent(Event event) {
		// The cast relies on the subscription being made for DialEvent only.
		DialEvent dialEvent = (DialEvent) event;
		Path tmpPath = justDialAppHomePath.resolve("tmp");
		try {
			Files.createDirectories(tmpPath);
			Path file;
			// Each dial replaces the previous file contents, encoded with the platform default
			// charset.
			Files.write(file = tmpPath.resolve("JustDial.txt"), dialEvent.getNumber().getBytes());
			logger.debug("Writing number \"{}\" into file \"{}\"", dialEvent.getNumber(), file);
		}
		catch (Exception e) {
			logger.error("Error dialing number \"{}\".", dialEvent.getNumber(), e);
		}
	}

}
