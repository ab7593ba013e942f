/*
 * Extends the window-limited consumer with a view id, offering an editable label for picking that
 * view and running a per-view action when the rule fires. The view list comes from the window
 * whose id matches windowId, so a window has to be chosen before the view label offers any
 * choices. action first runs the superclass action, then finds the first running desktop client
 * showing that window and hands the chosen view to actionOnView, which subclasses override.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.View;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.ViewConfiguration;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.SelectFromListEditRequest;

import javafx.scene.control.Label;

/**
 * For views a consumer can be limited to one window and one view.
 */
public class ViewBasedConsumerRule extends WindowBasedConsumerRule {
	
	/**
	 * Id of the chosen view within the window named by windowId; overwritten whenever the user
	 * picks an entry in the view selection list.
	 */
	protected String viewId;
	
	/**
	 * If windowId matches no configured window, a plain "..." label with no edit request is
	 * returned, so no view can be picked until a window is.
	 */
	protected Label getViewSelectionElement(final DesktopClientConfiguration config, final EditRequest.RuleEditListener editFinishedListener) {
		final WindowConfiguration windowToSearch;
		if ((windowToSearch = config.getWindows().getFromID(windowId)) != null) {
			final ViewConfiguration selectedView = windowToSearch.getViews().getFromID(viewId);
			// Writes the picked view's id back into viewId; views are also listed by their id, as
			// the converter below shows.
			final SelectFromListEditRequest.SelectFromListSelectionListener<ViewConfiguration> selectionListener = (el, selectedViewLater) -> viewId = selectedViewLater.getId();
			final SelectFromListEditRequest.StringConverter<ViewConfiguration> stringConverterViews = (viewLater) -> viewLater.getId();
			final SelectFromListEditRequest<ViewConfiguration> editRequest = new SelectFromListEditRequest<>(
					selectedView, windowToSearch.getViews(), selectionListener, stringConverterViews);
			
			final Label el;
			// The label shows the view id in quotes, or a quoted "..." when viewId matches no view
			// of the window.
			makeNodeInteractive(el = new Label(selectedView == null ? "\"...\"" : "\"" + selectedView.getId() + "\""),
					editFinishedListener, editRequest);
			return el;
			
		} else {
			return new Label("...");
		}
	}
	
	/**
	 * Returns false when no window has windowId, so callers fall back to the shorter window-only
	 * text. Example: a matched window with two views gives true, one with a single view gives
	 * false.
	 */
	protected boolean hasMoreThanOneView(final DesktopClientConfiguration config) {
		for (final WindowConfiguration windowConfig : config.getWindows()) {
			if (windowConfig.getId().equals(windowId))
			{
				return windowConfig.getViews().size() > 1;
			}
		}
		return false;
	}
	
	@Override
	public void action(boolean enabled) {
		super.action(enabled);
		
		for (DesktopClient dc : DesktopClient.getDesktopClients()) {
			if (dc.getWindowConfiguration().getId().equals(windowId)) {
				final View view;
				// With exactly one view that view is used whatever viewId holds; otherwise the
				// view is looked up by viewId and nothing happens if it is missing.
				if ((view = dc.getViews().size() == 1 ? dc.getViews().get(0) : dc.getViewFromId(viewId)) != null) {
					actionOnView(view);
				}
				// The loop stops at the first client whose window id matches, even when no view
				// was found there.
				break;
			}
		}
	}
	
	/**
	 * Does nothing here; subclasses override it to act on the resolved view.
	 */
	protected void actionOnView(View view) {}
	
}
