/*
 * Helpers for running work on the JavaFX application thread, with optional waiting and a timeout,
 * plus JavaFX timers, colour-to-CSS conversion, stage icons and hover tooltips. jfxRunAndWait
 * picks its strategy by the calling thread: a direct call on the FX thread, a Swing secondary loop
 * on the event dispatch thread, or a lock and condition on any other thread. In the last two cases
 * an AsyncResult carries the completion flag and any throwable back to the caller. Checked
 * failures in jfxRunAndWait and setStageIcon escape undeclared through rethrow.
 */
package de.brataLio.jfxExtensions;

import de.brataLio.Helper;
import de.zalvaRen.ApplicationHelper;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;

public class FXUtilities {

  /**
   * Read once at class load. Boolean.parseBoolean gives false when the property is unset.
   */
  private static boolean areSwingAndFXThreadsJoined = Boolean.parseBoolean(System.getProperty("javafx.embed.singleThread"));

  /**
   * Runs the task inline on the FX thread; on any other thread it queues the task and returns
   * without waiting.
   */
  public static void jfxRunLaterIfNotPlatformThread(Runnable runnable) {
    if (Platform.isFxApplicationThread()) {
      runnable.run();
    } else {
      Platform.runLater(runnable);
    }
  }

  public static void jfxRunAndWait(Runnable runnable) {
    jfxRunAndWait(-1, runnable);
  }

  /**
   * The timeout is in milliseconds, and -1 means no limit. A timeout does not cancel the runnable,
   * which may still run later on the FX thread.
   */
  public static void jfxRunAndWait(long timeout, Runnable runnable) {
    try {
      // Running inline here is required, because queueing onto this same thread while blocking it
      // would never finish.
      if (Platform.isFxApplicationThread()) {
        try {
          runnable.run();
        } catch (Exception e) {
          throw new ExecutionException(e);
        }
      } else if (Helper.isSwingDispatchThread()) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        EventQueue eventQueue = tk.getSystemEventQueue();
        // The secondary loop keeps processing AWT events on the dispatch thread while this call
        // waits.
        SecondaryLoop innerLoop = eventQueue.createSecondaryLoop();
        AsyncResult asyncResult = new AsyncResult();
        Platform.runLater(() -> {
          try {
            runnable.run();
          } catch (Throwable t) {
            asyncResult.throwable = t;
          } finally {
            asyncResult.done = true;
            innerLoop.exit();
          }
        });
        if (timeout != -1) {
          // A one-shot Swing timer ends the wait early, with the timeout cast to int milliseconds.
          Timer timer = new Timer((int) timeout, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
              innerLoop.exit();
            }
          });
          timer.setRepeats(false);
          timer.start();
        }
        // enter blocks until the task or the timer calls exit. A false result is only logged.
        if (!innerLoop.enter()) {
          LogManager.getLogger(FXUtilities.class).error("Could not enter inner loop.");
        }
        // If done is still false, the timer and not the task ended the loop.
        if (!asyncResult.done) {
          throw new TimeoutException("Did not run in specified time");
        }
        if (asyncResult.throwable != null) {
          throw new ExecutionException(asyncResult.throwable);
        }
      } else {
        Lock lock = new ReentrantLock();
        Condition condition = lock.newCondition();
        AsyncResult asyncResult = new AsyncResult();
        // The caller takes the lock before queueing, so the task's lock() blocks until await
        // releases it. The signal therefore cannot arrive before the caller is waiting.
        lock.lock();
        try {
          Platform.runLater(() -> {
            lock.lock();
            try {
              runnable.run();
            } catch (Throwable t) {
              asyncResult.throwable = t;
            } finally {
              asyncResult.done = true;
              try {
                condition.signal();
              } finally {
                lock.unlock();
              }
            }
          });
          if (timeout == -1) {
            // Waits again after spurious wakeups until the task sets done.
            while (!asyncResult.done) {
              condition.await();
            }
          } else {
            // A single timed wait. If it returns without done set, a timeout is reported.
            condition.await(timeout, TimeUnit.MILLISECONDS);
            if (!asyncResult.done) {
              throw new TimeoutException("Did not run in specified time");
            }
          }
          if (asyncResult.throwable != null) {
            throw new ExecutionException(asyncResult.throwable);
          }
        } finally {
          lock.unlock();
        }
      }
    } catch (Throwable undeclared) {
      // TimeoutException, ExecutionException and anything else leave unchecked through rethrow.
      throw rethrow(undeclared);
    }
  }

  /**
   * Throws the given throwable unchecked, without wrapping it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the original throwable propagates.
    // The return type lets callers write throw rethrow(e).
    throw (T) thrown;
  }

  /**
   * The queued FX task writes this record, and the waiting caller reads it after waking.
   */
  private static class AsyncResult {

    boolean done;
    Throwable throwable;
  }

  /**
   * startJFXTimer sets timeline before playing, so call() may use stopTimer.
   */
  public static abstract class JFXTimerCallback implements EventHandler<javafx.event.ActionEvent> {

    protected Timeline timeline;

    public abstract void call();

    protected void stopTimer() {
      timeline.stop();
    }

    @Override
    public void handle(javafx.event.ActionEvent actionEvent) {
      try {
        call();
      } catch (Throwable t) {
        // The failure is logged here and not propagated out of the key frame handler.
        LogManager.getLogger(getClass()).error("Exception in timer", t);
      }
    }
  }

  public static Timeline startJFXTimer(Duration initialDelay, boolean repeat, JFXTimerCallback callback) {
    // The single key frame makes each cycle last initialDelay. A repeating timer with 500 ms
    // therefore fires at 0.5 s, 1 s, 1.5 s and so on.
    Timeline timeline = new Timeline(new KeyFrame(initialDelay, callback));
    callback.timeline = timeline;
    if (repeat) {
      timeline.setCycleCount(Timeline.INDEFINITE);
    } else {
      timeline.setCycleCount(1);
    }
    timeline.play();
    return timeline;
  }

  public static String colorToHTMLColor(Color color) {
    // Each channel is scaled to 0–255 and truncated, and Locale.US keeps a dot as the decimal
    // separator. For example, red 1.0, green 0.5, blue 0 and opacity 0.25 give
    // "rgba(255,127,0,0.25)".
    return String.format(Locale.US, "rgba(%d,%d,%d,%.2f)", (int) (color.getRed() * 255), (int) (color.getGreen() * 255), (int) (color.getBlue() * 255), color.getOpacity());
  }

  /**
   * Set the standard application's icon.
   */
  public static void setNTTStageIcon(Stage stage) {
    setStageIcon(stage, "applicationIcon.png");
  }

  /**
   * Set an icon for the stage.
   */
  public static void setStageIcon(Stage stage, String name) {
    try {
      {
        InputStream resourceAsStream = ApplicationHelper.ResourceLoader.openStream(name);
        // Clearing first leaves this image as the stage's only icon.
        stage.getIcons().clear();
        stage.getIcons().add(new Image(resourceAsStream));
        // Image(InputStream) reads the stream while it is constructed, so the stream is closed
        // only afterwards.
        resourceAsStream.close();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }

  }

  /**
   * Create a new tooltip on a node.
   */
  public static void setToolTip(Node node, double width, String text) {
    // Wrapping plus a preferred width makes long texts break into lines at that width.
    PopupControl ttip = new Tooltip(text);
    ((Tooltip) ttip).setWrapText(true);
    ttip.setPrefWidth(width);
    setToolTip(node, ttip);
  }

  /**
   * Set a tooltip control which should be shown when the {@link Node} is
   * hovered.
   */
  public static void setToolTip(Node node, PopupWindow ttip) {
    node.addEventFilter(MouseEvent.MOUSE_ENTERED, mouseEnteredEvent -> {
      // Places the popup 10 pixels past the node's width, level with its top edge, in screen
      // coordinates.
      Point2D p = node.localToScreen(new Point2D(node.getBoundsInParent().getWidth() + 10, 0));
      ttip.show(node, p.getX(), p.getY());
    });
    node.addEventFilter(MouseEvent.MOUSE_EXITED, mouseEnteredEvent -> {
      ttip.hide();
    });
    // The parent is read once, so the parent filters are installed only if the node is already
    // attached. Each call adds new filters rather than replacing earlier ones.
    Node parent = node.getParent();
    if (parent != null) {
      parent.addEventFilter(MouseEvent.MOUSE_MOVED, mouseEnteredEvent -> {
        // Converts the pointer into node coordinates, so moves over the parent show the popup
        // inside the node and hide it elsewhere.
        Point2D p = node.sceneToLocal(mouseEnteredEvent.getSceneX(), mouseEnteredEvent.getSceneY());
        if (node.getBoundsInLocal().contains(p)) {
          p = node.localToScreen(new Point2D(node.getBoundsInParent().getWidth() + 10, 0));
          ttip.show(node, p.getX(), p.getY());
        } else {
          ttip.hide();
        }
      });
      parent.addEventFilter(MouseEvent.MOUSE_EXITED, mouseEnteredEvent -> {
        ttip.hide();
      });
    }
  }

  public static boolean areSwingAndFXThreadsJoined() {
    return areSwingAndFXThreadsJoined;
  }
}
