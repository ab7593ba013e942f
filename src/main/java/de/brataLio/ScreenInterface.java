package de.brataLio;

/**
 * Looks up a screen by its stored name. WindowConfiguration uses DEFAULT; the settings pass their
 * own for virtual screens.
 */
@FunctionalInterface
public interface ScreenInterface {

	ScreenInterface DEFAULT = Screen::getScreen;

	Screen getScreen(String screenName);
}
