/*
 * Turns the width of the screen that shows a chosen window into an on/off producer state. start
 * subscribes to window-bounds and screen-size events on the SWING context, and stop removes this
 * listener's subscriptions. A bounds event for the configured window stores that window's screen
 * and re-evaluates the state, while a screen-size event only re-evaluates it. Listeners are
 * notified only when the computed state flips.
 */
package de.brataLio.rules.producer;

import de.brataLio.Screen;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.ScreenSizeChangedEvent;
import de.brataLio.eventBus.events.WindowBasedEvent;
import de.brataLio.eventBus.events.WindowBoundsChangedEvent;
import de.brataLio.rules.Rule;
import de.brataLio.settings.rules.EditRequest;

import java.util.Objects;

public class ScreenWidthProducerRule extends WindowBasedProducerRule implements EventBus.EventListener
{
	protected transient Screen screen;
	protected transient boolean toggle;
	protected int width;
	protected boolean min;

	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration _config, EditRequest.RuleEditListener _listener)
	{
		// The template gets three elements: the window picker, a min/max choice bound to the min
		// field, and a width number limited to 0 through Integer.MAX_VALUE.
		return translateAndFormat("ScreenWidthProducerRule.0", getWindowSelectionElement(_config, _listener),
				  new Rule.NamedBooleanAttribute("min", translate("ScreenWidthProducerRule.1"), translate("ScreenWidthProducerRule.2")),
				  new Rule.NamedNumberAttribute("width", 0L, (long) Integer.MAX_VALUE));
	}

	@Override
	public void start()
	{
		super.start();
		EventBus.get().addEventListener(WindowBoundsChangedEvent.class, EventBus.ExecutionContext.SWING, this);
		EventBus.get().addEventListener(ScreenSizeChangedEvent.class, EventBus.ExecutionContext.SWING, this);
	}

	@Override
	public void stop()
	{
		super.stop();
		EventBus.get().removeEventListener(this);
	}

	@Override
	public boolean isToggleActive()
	{
		return toggle;
	}

	@Override
	public void onDesktopClientEvent(Event _Event)
	{
		if (_Event instanceof WindowBasedEvent)
		{
			if (Objects.equals(this.windowId, ((WindowBasedEvent) _Event).getWindow().getConfiguration().getId()))
			{
				screen = ((WindowBasedEvent) _Event).getWindow().getConfiguration().getScreenObject();
				checkCondition();
			}
		}
		else if (_Event instanceof ScreenSizeChangedEvent)
		{
			checkCondition();
		}
	}

	private void checkCondition()
	{
		// Until a bounds event for the selected window has stored a screen, screen-size events
		// change nothing.
		if (screen != null)
		{
			// With min set, the rule is active at or above the threshold, otherwise at or below
			// it; for a 1920-wide screen and width 1280, min gives true and max gives false.
			boolean currentToggle = min ? screen.getBounds().width >= width : screen.getBounds().width <= width;
			if (currentToggle != toggle)
			{
				toggle = currentToggle;
				fireProviderToggleListener();
			}
		}
	}
}
