/*
 * Producer that is active while the platform layer knows a window matching windowIdentifier. start
 * sets the first state from a direct handle lookup, then registers for created and closed
 * callbacks for that identifier; bounds and always-on-top changes are ignored. State is stored at
 * once, while listener notification is queued onto the Swing thread.
 */
package de.brataLio.rules.producer;

import de.brataLio.Helper;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.WindowIdentifier;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.WindowWatcher;
import de.brataLio.settings.rules.EditRequest;

/**
 * Is active while a configured foreign window exists.
 */
public class ForeignWindowExistsProducerRule extends ProducerRule implements WindowWatcher.WindowChangedListener {
	
	/**
	 * Describes the foreign window to watch; when null, start registers nothing.
	 */
	protected WindowIdentifier windowIdentifier;
	
	protected transient boolean toggle;
	
	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener editFinishedListener) {
		return translateAndFormat("foreignWindowExists", new NamedWindowIdentifierAttribute("windowIdentifier"));
	}
	
	/**
	 * force lets start notify even without a change: a window that is absent at start keeps the
	 * state false, yet the listener still learns the initial value.
	 */
	private void toggle(final boolean newToggle, final boolean force) {
		if (toggle != newToggle || force) {
			toggle = newToggle;
			Helper.runLaterInSwingThread(() -> {
				fireProviderToggleListener();
			});
		}
	}
	
	@Override
	public void start() {
		// Without an identifier the rule stays inactive and gets no callbacks.
		if (windowIdentifier != null) {
			toggle(PlatformSpecific.get().getWindowHandle(windowIdentifier) != null,true);
			PlatformSpecific.get().addWindowPropertiesChangedListener(windowIdentifier, this);
		}
		super.start();
	}
	
	@Override
	public void stop() {
		// Removal runs even when start registered nothing because the identifier was null.
		PlatformSpecific.get().removeWindowPropertiesChangedListener(this);
		super.stop();
	}
	
	@Override
	public boolean isToggleActive() {
		return toggle;
	}
	
	@Override
	public void onWindowCreated() {
		toggle(true, false);
	}

	@Override
	public void onWindowClosed() {
		toggle(false, false);
	}

	@Override
	public void onWindowBoundsChanged() {
		// Ignore.
	}
	
	@Override
	public void onAlwaysOnTopChanged() {
		// Ignore.
	}
}
