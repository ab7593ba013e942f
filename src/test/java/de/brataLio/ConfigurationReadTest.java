/*
 * Checks how mainReadConfiguration combines a stored user configuration with a super configuration
 * given as JSON text, and what a View's script bridge and screen reader text then see. setUp
 * prepares the static DesktopClient state once and deletes the stored files of suffixes a and b,
 * so no stored configuration exists at the start of the run. The tests share that static state,
 * and each one begins by reading suffix a. view() builds a View for the first window of whichever
 * configuration is current.
 */
package de.brataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brataLio.config.DesktopClientConfiguration.ConfigurationFlag;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.jfxExtensions.AutoSizePane;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javafx.application.Platform;
import javafx.concurrent.Worker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationReadTest {
	/**
	 * Empty flag set, passed as the configuration flags to every read in these tests.
	 */
	static final EnumSet<ConfigurationFlag> NONE = EnumSet.noneOf(ConfigurationFlag.class);

	/**
	 * Window 1 is named Super and the reset right is granted, so a test can tell super data from
	 * user data by the name and the right. A new description gives a super configuration that
	 * reads as changed.
	 */
	static String superConfiguration(String description) {
		return "{\"description\":\"" + description + "\",\"userRights\":[\"reset\"],\"windows\":[{\"id\":\"1\",\"name\":\"Super\","
				+ "\"views\":[{\"id\":\"1\",\"allowedToSetConfiguration\":true,\"urls\":[]}]}]}";
	}

	@BeforeAll
	static void setUp() throws Exception {
		DesktopClient.commandlineArguments = new CommandlineArguments(new String[0]);
		DesktopClient.logger = org.apache.logging.log4j.LogManager.getLogger(DesktopClient.class);
		// The method is reached by reflection, and setAccessible lets the test call it despite its
		// access modifier; it runs before any configuration is read.
		Method createGson = DesktopClient.class.getDeclaredMethod("mainCreateGsonForConfiguration");
		createGson.setAccessible(true);
		createGson.invoke(null);
		DesktopClient.readResources();
		Path home = DesktopClient.getApplicationHelper().getApplicationHome();
		Files.createDirectories(home.resolve("hashes"));
		// Removes stored user configurations and hash files of both suffixes, so a leftover from
		// an earlier run cannot make the first read keep an old user configuration.
		for (String file : new String[] {"configuration_a.json", "configuration_b.json", "hashes/super_configuration_a.json", "hashes/super_configuration_b.json"})
			Files.deleteIfExists(home.resolve(file));
		try {
			// Platform.startup throws IllegalStateException once the FX toolkit runs in this JVM,
			// for example when another test class started it; the catch ignores that case.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	static View view() throws Exception {
		WindowConfiguration wc = DesktopClient.getDesktopClientConfiguration().getWindows().get(0);
		// fx runs the View constructor on the FX thread and waits up to 30 s for the result.
		return ReplacementViewTest.fx(() -> new View(new DesktopClient(wc), wc.getViews().get(0), new AutoSizePane()));
	}

	@Test
	void userConfigurationIsKeptUntilTheSuperConfigurationChanges() throws Exception {
		DesktopClient.mainReadConfiguration("a", null, superConfiguration("one"), NONE);
		DesktopClient.getDesktopClientConfiguration().getWindows().get(0).setName("User");
		DesktopClient.getDesktopClientConfiguration().getUserRights().clear();
		// The rename is stored now, so the next read with the unchanged description one finds it
		// on disk.
		DesktopClient.writeConfigurationNow();
		DesktopClient.mainReadConfiguration("a", null, superConfiguration("one"), NONE);
		assertEquals("User", DesktopClient.getDesktopClientConfiguration().getWindows().get(0).getName());
		assertTrue(DesktopClient.getDesktopClientConfiguration().hasRightTo(UserRight.reset)); // rights come from the super configuration
		// Description two changes the super configuration, and the stored user name gives way to
		// Super.
		DesktopClient.mainReadConfiguration("a", null, superConfiguration("two"), NONE);
		assertEquals("Super", DesktopClient.getDesktopClientConfiguration().getWindows().get(0).getName());
	}

	@Test
	void pageReadsTheSuperConfigurationOfAnActiveOrStoredSuffix() throws Exception {
		// Suffix a is stored with description one. Suffix b then becomes current with description
		// two and an unsaved rename to User. The bridge answers with the super configuration in
		// both cases: "one" for the stored suffix a and "Super", not "User", for the active suffix
		// b.
		DesktopClient.mainReadConfiguration("a", null, superConfiguration("one"), NONE);
		DesktopClient.writeConfigurationNow();
		DesktopClient.mainReadConfiguration("b", null, superConfiguration("two"), NONE);
		DesktopClient.getDesktopClientConfiguration().getWindows().get(0).setName("User");
		View.JavaScriptInterface js = view().getJavaScriptInterface();
		assertTrue(js.getThickClientConfigurationFromSuffix("a", true).contains("\"one\""));
		assertTrue(js.getThickClientConfigurationFromSuffix("b", true).contains("\"Super\""));
	}

	@Test
	void screenReaderTextLeavesOutElementsHiddenByStyle() throws Exception {
		DesktopClient.mainReadConfiguration("a", null, superConfiguration("one"), NONE);
		View view = view();
		ReplacementViewTest.fx(() -> {
			// Both paragraphs share the red color, so only display: none tells them apart.
			view.getWebView().getEngine().loadContent("<p style='color: red; display: none;'>hidden</p><p style='color: red;'>shown</p>");
			return null;
		});
		// loadContent returns before the page is loaded, so the test waits for SUCCEEDED before it
		// collects the text.
		ReplacementViewTest.await(() -> view.getWebView().getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
		assertEquals("shown", ReplacementViewTest.fx(() -> {
			StringBuilder text = new StringBuilder();
			view.onGetTextForScreenReader(text);
			return text.toString();
		}));
	}
}
