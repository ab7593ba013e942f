/*
 * Zooms the client window from the keyboard. With Ctrl or Meta held, minus shrinks the scale on
 * both axes, plus grows it and 0 resets it; the new scale is then applied to the client and a
 * delayed configuration write is requested.
 */
package de.brataLio;

import de.brataLio.config.WindowConfiguration;

import java.lang.ref.WeakReference;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class ZoomKeyHandler implements EventHandler<KeyEvent> {
    /**
     * Held weakly, so this handler alone does not keep the client reachable.
     */
    private WeakReference<DesktopClient> weakReference;

    public ZoomKeyHandler(DesktopClient desktopClient) {
        weakReference = new WeakReference<>(desktopClient);
    }

    @Override
    public void handle(KeyEvent e) {
        if (e.isControlDown() || e.isMetaDown()) {
            KeyCode code = e.getCode();
            // Both the main-row keys and the numeric keypad keys work for shrinking and growing.
            if (KeyCode.MINUS.equals(code) || KeyCode.SUBTRACT.equals(code) || KeyCode.PLUS.equals(code) || KeyCode.ADD.equals(code) || KeyCode.DIGIT0.equals(code)) {
                DesktopClient desktopClient = weakReference.get();
                WindowConfiguration configuration = desktopClient.configuration;
                // When the configuration reports restore size, false is passed on to the setters
                // and to applyScaling; otherwise true.
                boolean applyChanges = !configuration.isRestoreSize();
                if (KeyCode.MINUS.equals(code) || KeyCode.SUBTRACT.equals(code)) {
                    // Each step is 0.1, clamped to the range 0.1 to 2.0. For example, 0.15 shrinks
                    // to 0.1, and 1.95 grows to 2.0 instead of 2.05.
                    configuration.setScaleX(Math.max(0.1, configuration.getScaleX(true) - 0.1), applyChanges, this);
                    configuration.setScaleY(Math.max(0.1, configuration.getScaleY(true) - 0.1), applyChanges, this);
                } else if (KeyCode.PLUS.equals(code) || KeyCode.ADD.equals(code)) {
                    configuration.setScaleX(Math.min(2.0, configuration.getScaleX(true) + 0.1), applyChanges, this);
                    configuration.setScaleY(Math.min(2.0, configuration.getScaleY(true) + 0.1), applyChanges, this);
                } else if (KeyCode.DIGIT0.equals(code)) {
                    configuration.setScaleX(1.0, applyChanges, this);
                    configuration.setScaleY(1.0, applyChanges, this);
                } else {
                    return;
                }
                // Reads the scale back from the configuration, so the client applies exactly the
                // clamped values just stored.
                desktopClient.applyScaling(configuration.getScaleX(true), configuration.getScaleY(true), false, applyChanges);
                DesktopClient.writeConfigurationDelayed();
            }
        }
    }
}
