/*
 * Producer that tracks whether a chosen view of a window is in a connection error. start
 * subscribes to connection-error and content-loaded events for the windowId and viewId pair, so an
 * error turns the rule on and loaded content turns it off again; stop drops both subscriptions.
 * Listeners are notified only when the state actually changes.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.ViewConnectionErrorEvent;
import de.brataLio.eventBus.events.ViewContentLoadedEvent;
import de.brataLio.settings.rules.EditRequest;

/**
 * Is active while the configured view has a connection error.
 */
public class ConnectionErrorProducerRule extends ViewBasedProducerRule implements EventBus.EventListener {
	
	/**
	 * Current state; starts false and is not serialized.
	 */
	protected transient boolean toggle;
	
	@Override
	public void start() {
		super.start();
		// The window and view ids are captured when start runs, so later edits to them affect the
		// subscriptions only after the rule is started again.
		EventBus.get().addEventListener(new ViewConnectionErrorEvent(windowId, viewId), EventBus.ExecutionContext.SWING, this);
		EventBus.get().addEventListener(new ViewContentLoadedEvent(windowId, viewId), EventBus.ExecutionContext.SWING, this);
	}
	
	@Override
	public void stop() {
		EventBus.get().removeEventListener(this);
		super.stop();
	}
	
	@Override
	protected Object[] getOptionTextElements(final DesktopClientConfiguration config, final EditRequest.RuleEditListener editFinishedListener) {
		// With several views in the window the text also carries a view picker; with one view only
		// the window is chosen.
		if (hasMoreThanOneView(config)) {
			return translateAndFormat("connectionErrorWithView", getWindowSelectionElement(config, editFinishedListener), getViewSelectionElement(config, editFinishedListener));
		} else {
			return translateAndFormat("connectionError", getWindowSelectionElement(config, editFinishedListener));
		}
	}
	
	@Override
	public boolean isToggleActive() {
		return toggle;
	}
	
	@Override
	public void onDesktopClientEvent(final Event event) {
		final boolean wasToggled = toggle;
		// Any event that is not a connection error, here the content-loaded event, clears the
		// state.
		toggle = event instanceof ViewConnectionErrorEvent;
		if (wasToggled != toggle) {
			fireProviderToggleListener();
		}
	}
}
