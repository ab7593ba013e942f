/*
 * Adds timed opacity fades and pointer-aware centering to a JavaFX stage. Both fades step opacity
 * by 0.1 in a 50 ms timer callback and stop the timer once the limit is passed. Centering uses the
 * screen that holds the mouse pointer.
 */
package de.brataLio.jfxExtensions;

import com.sun.jna.Platform;

import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.geom.Point2D;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class MyStage extends Stage {

    public MyStage(StageStyle style) {
        super(style);
    }

    public MyStage() {
        super();
    }

    public void fadeIn() {
        if (!isShowing()) {
            // A hidden stage is shown fully transparent so the fade starts from 0; an already
            // visible stage fades up from its current opacity.
            setOpacity(0);
            show();
        }
        FXUtilities.startJFXTimer(Duration.millis(50), true, new FXUtilities.JFXTimerCallback() {
            @Override
            public void call() {
               double newValue = getOpacity() + 0.1;
               // Starting from 0, opacity reaches 1 after about ten ticks, roughly half a second.
               if (newValue > 1) {
                   newValue = 1;
                   stopTimer();
               }
               setOpacity(newValue);
            }
        });
        show();
    }

    public void fadeOut(final boolean closeAfter) {
        if (Platform.isWindows() && closeAfter) {
            //on Windows, close without fading out
            close();
            return;
        }
        // Saved so that hiding without closing can restore the opacity, letting the next show
        // appear visible.
        final double initialOpacity = getOpacity();
        FXUtilities.startJFXTimer(Duration.millis(50), true, new FXUtilities.JFXTimerCallback() {
            @Override
            public void call() {
                double newValue = getOpacity() - 0.1;
                // Once opacity would drop below zero the timer stops; closing returns without
                // touching opacity, while hiding resets it to the saved value.
                if (newValue < 0) {
                    stopTimer();
                    if (closeAfter) {
                        close();
                        return;
                    } else {
                        hide();
                        newValue = initialOpacity;
                    }
                }
                setOpacity(newValue);
            }
        });
    }

    protected Screen getWindowScreen() {
        //screen containing the mouse pointer, otherwise the primary screen
        PointerInfo pi = MouseInfo.getPointerInfo();
        if (pi != null) {
            Point2D point = pi.getLocation();
            // The AWT pointer location is tested against each JavaFX screen's bounds; with no
            // pointer info or no match, the primary screen is used.
            for (Screen screen : Screen.getScreens()) {
                if (screen.getBounds().contains(point.getX(), point.getY())) {
                    return screen;
                }
            }
        }
        return Screen.getPrimary();
    }

    public void centerOnScreen() {
        Screen s = getWindowScreen();
        // Visual bounds leave out areas such as taskbars; e.g. minX 0, width 1920 and an 800-wide
        // stage give x = 560.
        Rectangle2D bounds = s.getVisualBounds();
        setX(bounds.getMinX() + (bounds.getWidth() - getWidth()) / 2);
        setY(bounds.getMinY() + (bounds.getHeight() - getHeight()) / 2);
    }
}
