package de.brataLio.platform;

import de.brataLio.config.WindowIdentifier;

/**
 * Reports creation, closing, bounds and always-on-top changes of windows located by
 * WindowIdentifier to listeners.
 */
public interface WindowWatcher {
	public static interface WindowChangedListener {

		/**
		 * This method is called after a found window is no longer available.
		 */
		void onWindowClosed();

		/**
		 * This method is called as soon as the window for the {@link WindowIdentifier} is found
		 * <p>
		 * It is called every time the window is found again after being closed.
		 */
		void onWindowCreated();

		/**
		 * This method is called when the position or size changes.
		 */
		void onWindowBoundsChanged();
		
		/**
		 * The "always on top" state is compared every 100 polling cycles to be able to raise the event.
		 */
		void onAlwaysOnTopChanged();
	}
	
	
	void addWatcher(WindowIdentifier windowIdentifier, WindowChangedListener windowChangedListener);

	/**
	 * Removes every registration made with this listener instance.
	 */
	void removeWatcher(WindowChangedListener windowChangedListener);

}
