/*
 * Tracks whether the selected window currently exists, setting its state from window-created and
 * window-disposed events for that window.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.WindowBasedEvent;
import de.brataLio.eventBus.events.WindowCreatedEvent;
import de.brataLio.eventBus.events.WindowDisposedEvent;
import de.brataLio.settings.rules.EditRequest;

import java.util.Objects;

public class WindowExistsProducerRule extends WindowBasedProducerRule implements EventBus.EventListener
{
	protected transient boolean toggle;

	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration _config, EditRequest.RuleEditListener _listener)
	{
		return translateAndFormat("windowExists", getWindowSelectionElement(_config, _listener));
	}

	@Override
	public void start()
	{
		super.start();
		EventBus.get().addEventListener(WindowCreatedEvent.class, EventBus.ExecutionContext.SWING, this);
		EventBus.get().addEventListener(WindowDisposedEvent.class, EventBus.ExecutionContext.SWING, this);
		// Announces the stored state straight away: false on a fresh instance, or else the last
		// value seen, since stop does not reset toggle.
		fireProviderToggleListener();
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
		// Both subscribed event types are cast to WindowBasedEvent; events for other windows are
		// ignored.
		if (Objects.equals(this.windowId, ((WindowBasedEvent) _Event).getWindow().getConfiguration().getId()))
		{
			// A created event makes the rule active and a disposed event makes it inactive; each
			// one notifies, even when the state is unchanged.
			toggle = _Event instanceof WindowCreatedEvent;
			fireProviderToggleListener();
		}
	}
}
