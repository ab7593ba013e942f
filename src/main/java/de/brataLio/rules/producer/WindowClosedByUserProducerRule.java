/*
 * Emits a momentary pulse whenever the user closes the selected window. It subscribes only to
 * WindowClosedByUserEvent on the SWING context, which is why the handler casts every event to
 * WindowBasedEvent.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.WindowBasedEvent;
import de.brataLio.eventBus.events.WindowClosedByUserEvent;
import de.brataLio.settings.rules.EditRequest;

import java.util.Objects;

public class WindowClosedByUserProducerRule extends WindowBasedProducerRule implements EventBus.EventListener
{
	protected transient boolean toggle;

	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration _config, EditRequest.RuleEditListener _listener)
	{
		return translateAndFormat("windowClosedByUser", getWindowSelectionElement(_config, _listener));
	}

	@Override
	public void start()
	{
		super.start();
		EventBus.get().addEventListener(WindowClosedByUserEvent.class, EventBus.ExecutionContext.SWING, this);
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
		// Events for other windows are ignored; a null windowId matches only an event window whose
		// id is also null, because Objects.equals treats two nulls as equal.
		if (Objects.equals(this.windowId, ((WindowBasedEvent) _Event).getWindow().getConfiguration().getId()))
		{
			// fire a short pulse: on, then off again
			toggle = true;
			fireProviderToggleListener();
			// Resetting at once leaves the stored state false between closes.
			toggle = false;
			fireProviderToggleListener();
		}
	}
}
