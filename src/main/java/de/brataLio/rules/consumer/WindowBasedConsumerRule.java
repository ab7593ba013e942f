/*
 * Holds the id of the window a consumer is limited to and builds the editable label for picking
 * it. The choice list is filtered through getWindowsToDisplay, which subclasses can override to
 * hide fullscreen and app bar windows. The selection listener writes the chosen window's id back
 * into windowId, which the view-based subclass then reads to find the window's views.
 */
package de.brataLio.rules.consumer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.SelectFromListEditRequest;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;

/**
 * For windows a consumer can be limited to one window.
 */
public abstract class WindowBasedConsumerRule extends ConsumerRule {
	
	/**
	 * Which windows the selection list offers: ALL keeps every configured window, NORMAL_WINDOW
	 * drops fullscreen and app bar windows.
	 */
	protected enum WindowType {
		ALL,
		NORMAL_WINDOW
	}
	
	/**
	 * Id of the chosen window; when null or matching no configured window the label shows a quoted
	 * "...".
	 */
	protected String windowId;
	
	protected Label getWindowSelectionElement(final DesktopClientConfiguration config, final EditRequest.RuleEditListener editFinishedListener) {
		// The current selection is looked up in the full window list, so it is found even if the
		// filter below leaves it out of allSelectable.
		final WindowConfiguration selectedWindow = config.getWindows().getFromID(windowId);
		final SelectFromListEditRequest.SelectFromListSelectionListener<WindowConfiguration> selectionListener = new SelectFromListEditRequest.SelectFromListSelectionListener<WindowConfiguration>() {
			@Override public void onSetAttribute(final SelectFromListEditRequest<WindowConfiguration> editEl, final WindowConfiguration selectedWindowLater) {
				WindowBasedConsumerRule.this.windowId = selectedWindowLater.getId();
			}};
		final SelectFromListEditRequest.StringConverter<WindowConfiguration> stringConverter = new SelectFromListEditRequest.StringConverter<WindowConfiguration>() {
			@Override public String getTextToDisplay(final WindowConfiguration w) {
				// Windows are listed and labelled by name, while only their id is stored.
				return w.getName();
			}};
			
			final WindowType windowsToDisplay = getWindowsToDisplay();
			final List<WindowConfiguration> allSelectable = new ArrayList<>();
			for (final WindowConfiguration cfg : config.getWindows()) {
				// When only normal windows are requested, fullscreen and app bar windows are left out.
				if (!WindowType.NORMAL_WINDOW.equals(windowsToDisplay) ||
						(!cfg.isFullscreen() && !cfg.isAppBar())) {
					allSelectable.add(cfg);
				}
			}
			
			final SelectFromListEditRequest<WindowConfiguration> editRequest = new SelectFromListEditRequest<>(
					selectedWindow, allSelectable, selectionListener, stringConverter);
			
			final Label el;
			// The label shows the selected window's name in quotes.
			makeNodeInteractive(el = new Label(selectedWindow == null ? "\"...\"" : "\"" + selectedWindow.getName() + "\""),
					editFinishedListener, editRequest);
			return el;
	}
	
	/**
	 * Get which windows can be selected by editing this rule.
	 * @return Which windows can be selected by editing this rule.
	 */
	protected WindowType getWindowsToDisplay() {
		// Default offers every window; override to narrow the list.
		return WindowType.ALL;
	}
	
	public String getWindowId() {
		return windowId;
	}
}
