package de.brataLio.eventBus.events;

import de.brataLio.View;
import de.brataLio.swing.SwingWindow;

import java.util.Objects;

/**
 * An event which is dependent of a {@link WindowBasedEvent} and a {@link View}.
 */
public class ViewBasedEvent extends WindowBasedEvent {
    /**
     * The referenced {@link View}, {@code null} when the event was constructed from ids.
     */
    protected final View view;
    /**
     * The referenced id of the {@link View}.
     * This is used for the filtering; {@code null} matches all views.
     */
    protected final String viewId;

    /**
     * Constructs a new {@link ViewBasedEvent}, linked to only {@link View} {@code view}.
     * You can only match {@link ViewBasedEvent}s created for this exact view with {@code viewId}.
     *
     * @param window the given window to match with.
     * @param view   the targeted view.
     */
    public ViewBasedEvent(SwingWindow window, View view) {
        super(window);
        this.view = view;
        // Throws NullPointerException when view is null. The id comes from the view's
        // configuration, and a null id there makes the filter match all views.
        this.viewId = (view.getConfig().getId());
    }

    /**
     * Constructs a new {@link ViewBasedEvent}, linked to only {@link View} {@code viewId} and
     * window {@code windowId}.
     * You can only match {@link ViewBasedEvent}s created for this exact view with {@code viewId}.
     *
     * @param windowId the given window to match with.
     * @param viewId   the targeted view.
     */
    public ViewBasedEvent(String windowId, String viewId) {
        super(windowId);
        // No View object exists for id-based events, so getView returns null for them, and only
        // ids take part in matching.
        this.view = null;
        this.viewId = viewId;
    }

    /**
     * Returns the {@link View} this {@link ViewBasedEvent} is built for.
     *
     * @return creator as a {@link View}.
     */
    public View getView() {
        return view;
    }

    /**
     * Returns the View id.
     *
     * @return the id.
     */
    public String getViewId() {
        return viewId;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // The window id is checked first, then the view id. A null filter value matches anything,
        // so filter (null, "v1") fires for view v1 in any window.
        return super.isFiresFor(event) && (viewId == null ||
                Objects.equals(viewId, ((ViewBasedEvent) event).viewId));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + (windowId == null
                ? "all windows" : "window with id: " + windowId) + ", " + (viewId == null
                ? "all views" : "view with id:" + viewId) + ")";
    }
}
