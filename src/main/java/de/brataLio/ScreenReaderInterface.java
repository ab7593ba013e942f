package de.brataLio;

/**
 * Supplies the text that a screen reader reads for a window.
 */
public interface ScreenReaderInterface {

	/**
	 * Appends the visible text to sb.
	 */
	void onGetTextForScreenReader(StringBuilder sb);
}
