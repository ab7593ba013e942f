/*
 * Producer that is active while the mouse is over the configured window. start resets the state,
 * subscribes to enter and exit events for windowId together with the visibility flag, and also to
 * creation of that window, then notifies once. Every event sets the state and notifies, with no
 * check for change; stop removes all subscriptions.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.MouseEnteredOrExitedWindowEvent;
import de.brataLio.eventBus.events.MouseEnteredWindowEvent;
import de.brataLio.eventBus.events.WindowCreatedEvent;
import de.brataLio.settings.rules.EditRequest;

/**
 * Is active while the mouse is over the configured window.
 */
public class MouseOverRule extends WindowBasedProducerRule implements EventBus.EventListener {
	
	/**
	 * Passed into the enter and exit subscription at start; toggled in the editor between two
	 * translated phrases.
	 */
	protected boolean checkVisibility = true;
	
	protected transient boolean toggle;
	
	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener editFinishedListener) {
		return translateAndFormat("mouseOver", getWindowSelectionElement(config, editFinishedListener), new NamedBooleanAttribute("checkVisibility", translate("mouseOver1"), translate("mouseOver2")));
	}
	
	@Override
	public boolean isToggleActive() {
		// Logs the state on every query, not only on changes.
		logger.debug("MouseOverRule for {}, toggle is: {}", windowId, toggle);
		return toggle;
	}
	
	@Override
	public void start() {
		super.start();
		toggle = false;
		EventBus.get().addEventListener(new MouseEnteredOrExitedWindowEvent(windowId, checkVisibility), EventBus.ExecutionContext.SWING, this);
		// A created event is not an entered event, so creating the window resets the state to off.
		EventBus.get().addEventListener(new WindowCreatedEvent(windowId), EventBus.ExecutionContext.SWING, this);
		fireProviderToggleListener();
	}
	
	@Override
	public void stop() {
		EventBus.get().removeEventListener(this);
		super.stop();
	}
	
	@Override
	public void onDesktopClientEvent(final Event event) {
		// Only an entered event switches on; exit and window creation both switch off.
		toggle = event instanceof MouseEnteredWindowEvent;
		fireProviderToggleListener();
	}
}
