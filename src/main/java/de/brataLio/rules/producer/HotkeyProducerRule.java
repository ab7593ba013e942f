/*
 * Producer that is active while a configured system hotkey is held down. start resets the state to
 * inactive, subscribes to hotkey events only when a hotkey is set, and notifies once so the
 * listener sees the reset. A down event turns it on and any other hotkey event turns it off, with
 * a notification on every event even when the state stays the same.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.SystemHotkeyDownEvent;
import de.brataLio.eventBus.events.SystemHotkeyEvent;
import de.brataLio.jfxExtensions.Hotkey;
import de.brataLio.settings.rules.EditRequest;

/**
 * Is active while the configured hotkey is pressed.
 */
public class HotkeyProducerRule extends ProducerRule implements EventBus.EventListener {
	
	protected Hotkey hotkey;
	
	protected transient boolean toggle;
	
	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener editFinishedListener) {
		return translateAndFormat("hotkey", new NamedHotkeyAttribute("hotkey"));
	}
	
	@Override
	public boolean isToggleActive() {
		return toggle;
	}
	
	@Override
	public void start() {
		super.start();
		// Reset on each start, since the key state from an earlier run is not known.
		toggle = false;
		if (hotkey != null) {
			EventBus.get().addEventListener(new SystemHotkeyEvent(hotkey), EventBus.ExecutionContext.SWING, this);
		}
		// Notifies even when no hotkey is set and nothing was subscribed.
		fireProviderToggleListener();
	}
	
	@Override
	public void stop() {
		super.stop();
		EventBus.get().removeEventListener(this);
	}
	
	@Override
	public void onDesktopClientEvent(final Event event) {
		if (event instanceof SystemHotkeyEvent) {
			// Down events switch on; any other subtype of hotkey event switches off.
			toggle = event instanceof SystemHotkeyDownEvent;
			fireProviderToggleListener();
		}
	}
}
