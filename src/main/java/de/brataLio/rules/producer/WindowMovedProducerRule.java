/*
 * Emits a momentary pulse each time the selected window's bounds change, comparing them against
 * the last bounds this rule saw.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.WindowBasedEvent;
import de.brataLio.eventBus.events.WindowBoundsChangedEvent;
import de.brataLio.settings.rules.EditRequest;

import java.awt.Rectangle;
import java.util.Objects;

public class WindowMovedProducerRule extends WindowBasedProducerRule implements EventBus.EventListener
{
	protected transient boolean toggle;
	/**
	 * Holds the last bounds seen for the selected window; it is null until the first matching
	 * event.
	 */
	protected transient Rectangle oldBounds;

	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration _config, EditRequest.RuleEditListener _listener)
	{
		return translateAndFormat("windowMoved", getWindowSelectionElement(_config, _listener));
	}

	@Override
	public void start()
	{
		super.start();
		EventBus.get().addEventListener(WindowBoundsChangedEvent.class, EventBus.ExecutionContext.SWING, this);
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
		if (Objects.equals(this.windowId, ((WindowBasedEvent) _Event).getWindow().getConfiguration().getId()))
		{
			Rectangle bounds = ((WindowBasedEvent) _Event).getWindow().getBounds();
			// Rectangle.equals compares x, y, width and height, so a resize also counts. While
			// oldBounds is null the first event always pulses. Bounds of (0,0,800,600) followed by
			// (10,0,800,600) pulse, while a repeat of the same rectangle does not.
			if (!bounds.equals(oldBounds))
			{
				// fire a short pulse: on, then off again
				oldBounds = bounds;
				toggle = true;
				fireProviderToggleListener();
				toggle = false;
				fireProviderToggleListener();
			}
		}
	}
}
