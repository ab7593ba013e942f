/*
 * Extends the window-based producer with a chosen view of that window. getViewSelectionElement
 * builds a clickable label for picking the view, and hasMoreThanOneView tells whether the selected
 * window offers more than one view to choose from.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.ViewConfiguration;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.SelectFromListEditRequest;

import javafx.scene.control.Label;

public abstract class ViewBasedProducerRule extends WindowBasedProducerRule
{
	protected String viewId;

	protected Label getViewSelectionElement(DesktopClientConfiguration _config, EditRequest.RuleEditListener _listener)
	{
		WindowConfiguration window = _config.getWindows().getFromID(this.windowId);
		// With no matching window there are no views to list, so a plain non-interactive "..."
		// label is returned.
		if (window != null)
		{
			ViewConfiguration currentView = window.getViews().getFromID(this.viewId);
			// Picking an entry stores only its id in viewId; both the list and the label show view
			// ids.
			SelectFromListEditRequest.SelectFromListSelectionListener<ViewConfiguration> selectionListener = (_SelectFromListEditRequest, _selectedValue) -> this.viewId = _selectedValue.getId();
			SelectFromListEditRequest.StringConverter<ViewConfiguration> textConverter = _selectedValue -> _selectedValue.getId();
			SelectFromListEditRequest<ViewConfiguration> request = new SelectFromListEditRequest<>(currentView, window.getViews(), selectionListener, textConverter);
			Label text = new Label(currentView == null ? "\"...\"" : "\"" + currentView.getId() + "\"");
			makeNodeInteractive(text, _listener, request);
			return text;
		}
		else
		{
			return new Label("...");
		}
	}

	protected boolean hasMoreThanOneView(DesktopClientConfiguration _config)
	{
		for (WindowConfiguration entry : _config.getWindows())
		{
			// Only the first window with a matching id is checked; if none matches, the answer is
			// false.
			if (entry.getId().equals(this.windowId))
			{
				if (entry.getViews().size() > 1)
					return true;
				else
					return false;
			}
		}
		return false;
	}
}
