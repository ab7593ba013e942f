package de.brataLio.settings;

import de.brataLio.DesktopClient;
import de.brataLio.View;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.SettingsEvent;
import de.brataLio.eventBus.events.SettingsPreviewCreatedEvent;
import de.brataLio.eventBus.events.SettingsRequestPreviewCreatedEvent;
import de.brataLio.eventBus.events.WindowBoundsChangedEvent;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.swing.SwingWindow;

import java.awt.Dimension;
import java.awt.Rectangle;

import javafx.util.Duration;

/**
 * Used as base class for all settings pages which have preview for some browser
 */
public class WindowControllerBase extends ControllerBase implements EventBus.EventListener {

	@SuppressWarnings("HidingField")
	protected WindowConfiguration windowConfiguration;
	private Rectangle desktopClientPreviewBounds; //the last update which we have recieved
	protected DesktopClient desktopClient;
	private boolean gotWindowSizeFromRealContent; // This is set true after first content display which included a content 

	@Override
	public void init() {
		super.init();
		// Listeners are added before the preview request is fired, so a reply dispatched in
		// response can reach this controller.
		EventBus.get().addEventListener(WindowBoundsChangedEvent.class, EventBus.ExecutionContext.JFX, this);
		EventBus.get().addEventListener(SettingsEvent.class, EventBus.ExecutionContext.JFX, this);
		EventBus.get().fireEvent(new SettingsRequestPreviewCreatedEvent(windowConfiguration));
	}

	@Override
	public void dispose() {
		EventBus.get().removeEventListener(this);
	}

	public void setWindowConfiguration(WindowConfiguration windowConfiguration) {
		this.windowConfiguration = windowConfiguration;
	}

	@Override
	public void onDesktopClientEvent(Event event) {
		if (event instanceof SettingsPreviewCreatedEvent) {
			SettingsPreviewCreatedEvent e = (SettingsPreviewCreatedEvent)event;
			// Identity comparison: only events for this page's own configuration object count, not
			// for an equal copy.
			if (e.getWindowConfiguration() == windowConfiguration) {
				desktopClient = e.getDesktopClient();
				SwingWindow w = desktopClient.getSwingWindow();
				// The preview may have no Swing window yet; then bounds stay unset until a
				// WindowBoundsChangedEvent arrives.
				if (w != null) {
					setDesktopClientPreviewBounds(desktopClient, w.getBounds());
				}
			}
		} else if (event instanceof WindowBoundsChangedEvent) {
			WindowBoundsChangedEvent e = (WindowBoundsChangedEvent)event;
			if (e.getWindow().getConfiguration() == windowConfiguration) {
				SwingWindow w = e.getWindow();
				setDesktopClientPreviewBounds(w.getDesktopClient(), w.getBounds());
			}

		}
	}

	/**
	 * Hook for subclasses, called once, when the first bounds arrive.
	 */
	protected void onDesktopClientPreviewBoundsAvailable(Rectangle bounds) {
		;
	}

	private int asyncInvalidate;

	public void setDesktopClientPreviewBounds(DesktopClient desktopClient, final Rectangle bounds) {
		// The first bounds are stored at once; all later ones go through the delayed update below.
		if (desktopClientPreviewBounds == null) {
			this.desktopClientPreviewBounds = bounds;
			onDesktopClientPreviewBoundsAvailable(desktopClientPreviewBounds);
		} else {
			// When the window size comes from the content, a view showing a label has no real content.
			// Before the first real content, such sizes are accepted; afterwards they are ignored.
			if (windowConfiguration.isWindowSizeFromContent()) {
				boolean labelShownOnUIThread = false;
				// This uses the desktopClient argument, not the field.
				for (View view : desktopClient.getViews()) {
					if (view.isDisplayingLabel()) {
						labelShownOnUIThread = true;
						break;
					}
				}

				// calculate if update of size from real content should happen
				boolean noUpdateFromContent = false;
				if (gotWindowSizeFromRealContent) {
					// after the first real content => look if any label is shown
					noUpdateFromContent = labelShownOnUIThread;
				} else {
					// before the first real content =>  remember if real content is available
					if (!labelShownOnUIThread) {
						gotWindowSizeFromRealContent = true;
					}
				}
				if (noUpdateFromContent) {
					return;
				}
			}

			// Take over the new bounds only if no further update arrives within two seconds.
			this.asyncInvalidate++;
			FXUtilities.startJFXTimer(Duration.seconds(2), false, new FXUtilities.JFXTimerCallback() {
				// Each call bumps the counter, so only the last timer started stores its bounds.
				// With three updates within two seconds the counter goes 1, 2, 3, and only the
				// timer that captured 3 applies its bounds.
				final int myAsyncInvalidate = asyncInvalidate;

				@Override
				public void call() {
					if (myAsyncInvalidate == asyncInvalidate) {
						WindowControllerBase.this.desktopClientPreviewBounds = bounds;
					}
				}
			});
		}
	}

	public Rectangle getDesktopClientPreviewBounds() {
		return desktopClientPreviewBounds;
	}

	/**
	 * Returns the size of the last bounds. Dont call the method too early (before receiving the preview created event).
	 */
	public Dimension getDesktopClientPreviewSize() {
		// Throws NullPointerException while no bounds have been received.
		return desktopClientPreviewBounds.getSize();
	}

	public void setIsInRuleWindow(boolean b) {
		;
	}

}
