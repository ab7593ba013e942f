/*
 * Producer that is active while the configured mouse button is held down on the configured window.
 * start resets the state to inactive, subscribes to down and up events for that window and button,
 * and notifies once. Each event sets the state and notifies without comparing against the old
 * value; stop removes the subscription. The option text offers the window picker plus a choice
 * among three mouse buttons.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.MouseDownOrUpWindowEvent;
import de.brataLio.eventBus.events.MouseDownWindowEvent;
import de.brataLio.settings.rules.EditRequest;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.MouseButton;

/**
 * Is active while the configured mouse button is down on the configured window.
 */
public class MouseClickRule extends WindowBasedProducerRule implements EventBus.EventListener {
	
	/**
	 * Defaults to the primary button; read only when start subscribes, so later changes need a
	 * restart.
	 */
	protected MouseButton mouseButton = MouseButton.PRIMARY;
	
	protected transient boolean toggle;
	
	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener editFinishedListener) {
		return translateAndFormat("mouseClick",
				getWindowSelectionElement(config, editFinishedListener),
				new NamedSelectionAttribute<MouseButton>("mouseButton"){
					@Override
					protected List<MouseButton> getItems() {
						// Only primary, secondary and middle are offered; no other MouseButton
						// value is listed.
						List<MouseButton> items = new ArrayList<MouseButton>();
						items.add(MouseButton.PRIMARY);
						items.add(MouseButton.SECONDARY);
						items.add(MouseButton.MIDDLE);
						return items;
					}
					
				});
	}
	
	@Override
	public boolean isToggleActive() {
		return toggle;
	}
	
	@Override
	public void start() {
		super.start();
		toggle = false;
		// windowId and mouseButton are fixed into the subscription at this point.
		EventBus.get().addEventListener(new MouseDownOrUpWindowEvent(windowId, mouseButton), EventBus.ExecutionContext.SWING, this);
		fireProviderToggleListener();
	}
	
	@Override
	public void stop() {
		EventBus.get().removeEventListener(this);
		super.stop();
	}
	
	@Override
	public void onDesktopClientEvent(final Event event) {
		// A down event turns the rule on; any other event from the subscription turns it off.
		toggle = event instanceof MouseDownWindowEvent;
		logger.debug("MouseClickRule for {}, toggle is: {}", windowId, toggle);
		fireProviderToggleListener();
	}
}
