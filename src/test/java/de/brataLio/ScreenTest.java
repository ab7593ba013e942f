package de.brataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

class ScreenTest {
	@Test
	void screenByNameFallsBackToPrimary() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		int last = ge.getScreenDevices().length - 1;
		assertEquals(last, Screen.getScreen(String.valueOf(last)).getIndex());
		assertEquals(ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds(), Screen.getDefault().getBounds());
		// a screen this machine lacks, an unknown name and no name give the primary screen
		for (String name : new String[] {String.valueOf(last + 1), "left", null}) {
			assertEquals(Screen.getDefault(), Screen.getScreen(name));
		}
	}
}
