/*
 * Producer that tracks whether a chosen view of a window currently has loaded content. start
 * subscribes to reset and content-loaded events for the windowId and viewId pair, so loading turns
 * the rule on and a reset turns it off; stop removes both subscriptions. Listeners are told only
 * when the state flips.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.ViewContentLoadedEvent;
import de.brataLio.eventBus.events.ViewResetEvent;
import de.brataLio.settings.rules.EditRequest;

/**
 * Is active while the configured view has loaded content.
 */
public class ContentLoadedProducerRule extends ViewBasedProducerRule implements EventBus.EventListener {
	
	/**
	 * Current state; starts false and is not serialized.
	 */
	protected transient boolean toggle;
	
	@Override
	public void start() {
		super.start();
		// Ids are read once here, so a changed window or view needs a fresh start to be followed.
		EventBus.get().addEventListener(new ViewResetEvent(windowId, viewId), EventBus.ExecutionContext.SWING, this);
		EventBus.get().addEventListener(new ViewContentLoadedEvent(windowId, viewId), EventBus.ExecutionContext.SWING, this);
	}
	
	@Override
	public void stop() {
		EventBus.get().removeEventListener(this);
		super.stop();
	}
	
	@Override
	protected Object[] getOptionTextElements(final DesktopClientConfiguration config, final EditRequest.RuleEditListener editFinishedListener) {
		if (hasMoreThanOneView(config)) {
			return translateAndFormat("contentLoadedWithView", getWindowSelectionElement(config, editFinishedListener), getViewSelectionElement(config, editFinishedListener));
		} else {
			return translateAndFormat("contentLoaded", getWindowSelectionElement(config, editFinishedListener));
		}
	}
	
	@Override
	public boolean isToggleActive() {
		return toggle;
	}
	
	@Override
	public void onDesktopClientEvent(final Event event) {
		final boolean wasToggled = toggle;
		// Any other subscribed event, here the reset, clears the state.
		toggle = event instanceof ViewContentLoadedEvent;
		if (wasToggled != toggle) {
			fireProviderToggleListener();
		}
	}
}
