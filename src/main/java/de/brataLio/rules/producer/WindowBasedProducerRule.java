/*
 * Base class for producer rules tied to one window, identified by windowId.
 * getWindowSelectionElement turns the current choice into an interactive label whose edit request
 * lists the configured windows by name and writes the picked window's id back to windowId.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.SelectFromListEditRequest;

import javafx.scene.control.Label;

public abstract class WindowBasedProducerRule extends ProducerRule
{
	protected String windowId;

	protected Label getWindowSelectionElement(DesktopClientConfiguration _config, EditRequest.RuleEditListener _listener)
	{
		// A windowId that matches no window leaves currentWindow null, so the label shows a quoted
		// placeholder and null is passed to the request as the current value.
		WindowConfiguration currentWindow = _config.getWindows().getFromID(this.windowId);
		SelectFromListEditRequest.SelectFromListSelectionListener selectionListener = new SelectFromListEditRequest.SelectFromListSelectionListener<WindowConfiguration>()
		{
			@Override
			public void onSetAttribute(SelectFromListEditRequest<WindowConfiguration> _SelectFromListEditRequest, WindowConfiguration _selectedValue)
			{
				// The id, not the displayed name, is what gets stored.
				WindowBasedProducerRule.this.windowId = _selectedValue.getId();
			}
		};
		SelectFromListEditRequest.StringConverter textConverter = new SelectFromListEditRequest.StringConverter<WindowConfiguration>()
		{
			@Override
			public String getTextToDisplay(WindowConfiguration _selectedValue)
			{
				return _selectedValue.getName();
			}
		};
		SelectFromListEditRequest<WindowConfiguration> request = new SelectFromListEditRequest<>(currentWindow, _config.getWindows(), selectionListener, textConverter);
		Label text = new Label(currentWindow == null ? "\"...\"" : "\"" + currentWindow.getName() + "\"");
		makeNodeInteractive(text, _listener, request);
		return text;
	}

	public String getWindowId()
	{
		return windowId;
	}
}
