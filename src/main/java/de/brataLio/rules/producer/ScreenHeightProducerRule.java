/*
 * Producer that compares the height of the screen holding the configured window against a
 * threshold, as at least or at most. It subscribes to all window bounds changes and all screen
 * size changes, caches the screen from bounds events of the matching window, and re-evaluates on
 * each. Listeners are notified only when the result flips. Until a bounds event for that window
 * arrives the cached screen is null and the rule stays off.
 */
package de.brataLio.rules.producer;

import de.brataLio.Screen;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.ScreenSizeChangedEvent;
import de.brataLio.eventBus.events.WindowBasedEvent;
import de.brataLio.eventBus.events.WindowBoundsChangedEvent;
import de.brataLio.settings.rules.EditRequest;

import java.util.Objects;

/**
 * Is active while the height of the configured window's screen is at least or at most the configured height.
 */
public class ScreenHeightProducerRule extends WindowBasedProducerRule implements EventBus.EventListener {
	
	/**
	 * Screen last reported for the configured window; null until a matching bounds event arrives.
	 */
	protected transient Screen screen;
	protected transient boolean toggle;
	
	
	/**
	 * Threshold compared with the screen bounds height; the editor allows 0 up to
	 * Integer.MAX_VALUE.
	 */
	protected int height;
	/**
	 * true checks the height is at least the threshold, false that it is at most the threshold.
	 */
	protected boolean min;
	
	
	@Override
	protected Object[] getOptionTextElements(final DesktopClientConfiguration config, final EditRequest.RuleEditListener editFinishedListener) {
		return translateAndFormat("ScreenHeightProducerRule.0",
				getWindowSelectionElement(config, editFinishedListener),
				new NamedBooleanAttribute("min",translate("ScreenHeightProducerRule.1"),translate("ScreenHeightProducerRule.2")),
				new NamedNumberAttribute("height", 0L, 2147483647L));
	}
	
	@Override
	public void start() {
		super.start();
		// Subscribing by class delivers events for every window, so onDesktopClientEvent filters
		// them by windowId.
		EventBus.get().addEventListener(WindowBoundsChangedEvent.class, EventBus.ExecutionContext.SWING, this);
		EventBus.get().addEventListener(ScreenSizeChangedEvent.class, EventBus.ExecutionContext.SWING, this);
	}
	
	@Override
	public void stop() {
		super.stop();
		EventBus.get().removeEventListener(this);
	}
	
	@Override
	public boolean isToggleActive() {
		return toggle;
	}
	
	@Override
	public void onDesktopClientEvent(final Event event) {
		if (event instanceof WindowBasedEvent) {
			// Objects.equals keeps a null windowId from throwing; it then matches only a window
			// whose configuration id is null.
			if (Objects.equals(windowId, ((WindowBasedEvent)event).getWindow().getConfiguration().getId())) {
				screen = ((WindowBasedEvent)event).getWindow().getConfiguration().getScreenObject();
				checkCondition();
			}
		} else if (event instanceof ScreenSizeChangedEvent) {
			// A screen size change re-checks the cached screen without fetching it again.
			checkCondition();
		}
	}
	
	/**
	 * Both comparisons include equality. Example: min true, threshold 1080, screen height 1080
	 * gives on; min false, threshold 1000, same screen gives off.
	 */
	private void checkCondition() {
		if (screen != null) {
			final boolean newToggle;
			if (min) {
				newToggle = screen.getBounds().height >= height;
			}else {
				newToggle = screen.getBounds().height <= height;
			}
			if (newToggle != toggle) {
				toggle = newToggle;
				fireProviderToggleListener();
			}
		}
	}
}
