package de.brataLio;

import java.lang.ref.WeakReference;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;

/**
 * Forwards base-pane bounds changes to the client's resize handler. It holds the client only
 * weakly, so it does nothing once the client has been collected.
 */
public class BasePaneBoundsChangedListener implements ChangeListener<Bounds> {
	private WeakReference<DesktopClient> weakReference;
	public BasePaneBoundsChangedListener(DesktopClient desktopClient) {
		this.weakReference = new WeakReference<>(desktopClient);
	}
	
	@Override
	public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
		DesktopClient client = weakReference.get();
		if (client != null) {
			client.onBasePaneResized();
		}
	}

}
