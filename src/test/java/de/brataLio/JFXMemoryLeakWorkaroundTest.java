/*
 * Checks that handover writes the current configuration to the standby process, followed by the
 * string go. The configuration includes its suffix, flags, super configuration and previous
 * configuration. cat echoes its input, so reading its output with readHandoverConfiguration gives
 * back what a standby process would receive. The Gson setup is invoked through reflection before
 * anything is written.
 */
package de.brataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.DesktopClientConfiguration.ConfigurationFlag;
import de.brataLio.config.DesktopClientConfiguration.Language;

import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class JFXMemoryLeakWorkaroundTest {
	@Test
	void handoverSendsTheConfigurationAndGo() throws Exception {
		Method createGson = DesktopClient.class.getDeclaredMethod("mainCreateGsonForConfiguration");
		DesktopClientConfiguration configuration = new DesktopClientConfiguration(), superConfiguration = new DesktopClientConfiguration(), previous = new DesktopClientConfiguration();

		createGson.setAccessible(true);
		createGson.invoke(null);
		superConfiguration.initDefaults();
		previous.initDefaults();
		// The previous configuration is set to English and the current one to German, so if the
		// two were mixed up in transfer, the equality checks would fail.
		previous.setLanguage(Language.en);
		configuration.initDefaults();
		configuration.setLanguage(Language.de);
		// A suffix and a flag that differ from the defaults show that these fields are sent as
		// well.
		configuration.setConfigurationSuffix("team");
		configuration.setConfigurationFlags(EnumSet.of(ConfigurationFlag.LINK_RULES));
		configuration.setSuperConfiguration(superConfiguration);
		configuration.setPreviousConfiguration(previous);
		DesktopClient.desktopClientConfiguration = configuration;
		// cat stands in for the standby process: what it reads comes back as the standby would read it
		JFXMemoryLeakWorkaround.standbyProcess = new ProcessBuilder("cat").start();
		try {
			assertTrue(JFXMemoryLeakWorkaround.handover());
			ObjectInputStream ois = new ObjectInputStream(JFXMemoryLeakWorkaround.standbyProcess.getInputStream());
			DesktopClientConfiguration read = JFXMemoryLeakWorkaround.readHandoverConfiguration(ois);

			// The stream holds the configuration first and then the UTF string go, and the test
			// reads them in that order.
			assertEquals("go", ois.readUTF());
			assertEquals(configuration, read);
			assertEquals("team", read.getConfigurationSuffix());
			assertEquals(configuration.getConfigurationFlags(), read.getConfigurationFlags());
			assertEquals(superConfiguration, read.getSuperConfiguration());
			assertEquals(previous, read.getPreviousConfiguration());
		} finally {
			// Ends cat, which would otherwise keep waiting for more input.
			JFXMemoryLeakWorkaround.standbyProcess.destroy();
		}
	}
}
