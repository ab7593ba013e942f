/*
 * Shows a yes/no confirmation window built from ConfirmDialog.fxml, either blocking (confirm) or
 * through a callback (asyncConfirm), and reports whether the OK button closed it. Each entry point
 * raises the DesktopClient UI-block count first and lowers it once on every exit path. If the
 * caller's Swing window exists but is inactive, or if showing the stage throws
 * IllegalStateException, the dialog runs in a child process started by spawnHelperProcess instead.
 * In that case the parent writes title, message and labels to the child's stdin, main shows the
 * window there, and the child prints a key-value line that KVPStream reads back from its stdout.
 */
package de.brataLio.dialogs;

import com.google.common.base.Strings;
import com.sun.javafx.tk.Toolkit;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.MyStage;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.swing.SwingWindow;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves as the FXML controller, so each loaded window gets its own instance; the static entry
 * points fill in its stage field before showing and read its okClicked field afterwards.
 */
public class ConfirmDialog extends BaseDialog
{
  /**
   * Receives the outcome of asyncConfirm: true only when OK fired, false on cancel, on window
   * close or when the helper's answer could not be read.
   */
  public interface ConfirmCallback
  {
    public void onResult(boolean confirmed);
  }

  @FXML // ResourceBundle that was given to the FXMLLoader
  private ResourceBundle resources;

  @FXML // URL location of the FXML file that was given to the FXMLLoader
  private URL location;

  @FXML // fx:id="actionParent"
  private HBox actionParent;

  @FXML // fx:id="cancelButton"
  private Button cancelButton;

  @FXML // fx:id="messageLabel"
  private Label messageLabel;

  @FXML // fx:id="okButton"
  private Button okButton;

  @FXML // fx:id="okParent"
  private HBox okParent;

  // set by the OK button's handler, read once the dialog has closed
  protected boolean okClicked = false;

  /**
   * The window that the button handlers close; it must be assigned before the stage is shown,
   * because the handlers dereference it.
   */
  protected Stage stage;

  @FXML // This method is called by the FXMLLoader when initialization is complete
  void initialize()
  {
    // OK records the choice before closing, so onHidden handlers and showAndWait callers already
    // see true.
    okButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event)
      {
        okClicked = true;
        stage.close();
      }
    });
    okButton.requestFocus();

    // Cancel only closes and leaves okClicked false; closing through the window's own close
    // control gives the same result.
    cancelButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event)
      {
        stage.close();
      }
    });

    // Enter on the focused cancel button fires OK instead of cancelling; consuming the event stops
    // further handling of that key press.
    cancelButton.addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, (event) -> {
      if (event.getCode() == javafx.scene.input.KeyCode.ENTER) {
        okButton.fire();
        event.consume();
      }
    });
  }

  /**
   * Non-blocking variant that returns once the stage is shown or the helper is started. The block
   * count raised here is lowered exactly once: by the hidden handler, by the helper callback, or
   * by the catch when setup fails, in which case callback is never called.
   */
  public static void asyncConfirm(DesktopClient p, String title, String message, String okLabel, String cancelLabel, ConfirmDialog.ConfirmCallback callback)
  {
    DesktopClient.incBlockUI();
    try {
      SwingWindow sw;
      // An inactive Swing window routes the dialog to the child process. The wrapper lowers the
      // block count before the caller's callback sees the result.
      if (p != null && (sw = p.getSwingWindow()) != null && !sw.isActive()) {
        asyncRunDialogInHelperProcess(title, message, okLabel, cancelLabel, (boolean b) -> {
          DesktopClient.decBlockUI();
          callback.onResult(b);
        });
        return;
      }

      URL location = PromptDialog.class.getResource("ConfirmDialog.fxml");

      FXMLLoader loader = new FXMLLoader(location);
      loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
      Pane root = loader.load();

      // Style and modality have to be set before the stage is first shown.
      final Stage stage = new WaitableStage();
      stage.initStyle(StageStyle.UTILITY);
      stage.initModality(Modality.APPLICATION_MODAL);

      final ConfirmDialog controller = loader.getController();
      controller.messageLabel.setText(message);

      if (!Strings.isNullOrEmpty(okLabel))
        controller.okButton.setText(okLabel);

      if (!Strings.isNullOrEmpty(cancelLabel))
        controller.cancelButton.setText(cancelLabel);

      // The handlers installed in initialize read this field, so it is set before the stage is
      // shown.
      controller.stage = stage;

      FXUtilities.setNTTStageIcon(stage);

      stage.setTitle(title);
      stage.setScene(new Scene(root));
      stage.setAlwaysOnTop(true);
      // Once the stage is visible, the platform layer is asked to raise it, in addition to
      // always-on-top.
      stage.setOnShown(new EventHandler<WindowEvent>() {
        public void handle(WindowEvent event)
        {
          PlatformSpecific.get().bringWindowToTop(stage);
        }
      });

      try {
        // Installed before show, so a close at any time releases the block count and reports
        // okClicked.
        stage.setOnHidden((e) -> {
          DesktopClient.decBlockUI();
          callback.onResult(controller.okClicked); // correct even if cancelled b/c okClicked is false by default
        });

        // Returns at once; the result arrives later through the hidden handler.
        stage.show();
      } catch (IllegalStateException e) {
        // Showing failed, so the same dialog is run in the helper process with the same callback
        // wrapping.
        LogManager.getLogger(ConfirmDialog.class).error("Error showing dialog, spawning subprocess, error was: ", e);
        asyncRunDialogInHelperProcess(title, message, okLabel, cancelLabel, (boolean b) -> {
          DesktopClient.decBlockUI();
          callback.onResult(b);
        });
      }
    } catch (Throwable t) {
      // Setup failed before any result path was armed, so the count is released here and the error
      // is shown; callback is not called.
      DesktopClient.decBlockUI();

      DesktopClient.getApplicationHelper().showError(DesktopClient.getResources().getString("DesktopClient.error"), t, true);
    }
  }

  /**
   * Empty labels keep the button texts defined in the FXML file.
   */
  public static boolean confirm(DesktopClient p, String title, String message)
  {
    return confirm(p, title, message, "", "");
  }

  /**
   * Blocking variant that returns true only if OK closed the dialog. It returns false on cancel,
   * on window close, or after an error has been shown. The finally block lowers the block count on
   * every return, including the helper-process returns.
   */
  public static boolean confirm(DesktopClient p, String title, String message, String okLabel, String cancelLabel)
  {
    DesktopClient.incBlockUI();
    try {

      SwingWindow sw;
      if (p != null && (sw = p.getSwingWindow()) != null && !sw.isActive())
        return runDialogInHelperProcess(title, message, okLabel, cancelLabel);

      URL location = ConfirmDialog.class.getResource("ConfirmDialog.fxml");

      FXMLLoader loader = new FXMLLoader(location);
      loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
      Pane root = loader.load();

      final Stage stage = new WaitableStage();
      stage.initStyle(StageStyle.UTILITY);
      stage.initModality(Modality.APPLICATION_MODAL);

      final ConfirmDialog controller = loader.getController();
      controller.messageLabel.setText(message);

      if (!Strings.isNullOrEmpty(okLabel))
        controller.okButton.setText(okLabel);

      if (!Strings.isNullOrEmpty(cancelLabel))
        controller.cancelButton.setText(cancelLabel);

      controller.stage = stage;

      FXUtilities.setNTTStageIcon(stage);

      stage.setTitle(title);
      stage.setScene(new Scene(root));
      stage.setAlwaysOnTop(true);
      stage.setOnShown(new EventHandler<WindowEvent>() {
        public void handle(WindowEvent event)
        {
          PlatformSpecific.get().bringWindowToTop(stage);
        }
      });

      // showAndWait throws IllegalStateException when called off the FX application thread or
      // during animation or layout processing; that exception routes the dialog to the helper
      // process.
      try {
        stage.showAndWait(); // blocks until stage.close() is called
      } catch (IllegalStateException e) {
        LogManager.getLogger(ConfirmDialog.class).error("Error showing dialog, spawning subprocess, error was: ", e);
        return runDialogInHelperProcess(title, message, okLabel, cancelLabel);
      }

      // Only the OK handler sets okClicked, so any other way of closing yields false.
      return controller.okClicked;
    } catch (Throwable t) {
      DesktopClient.getApplicationHelper().showError(DesktopClient.getResources().getString("DesktopClient.error"), t, true);
    } finally {
      DesktopClient.decBlockUI();
    }

    // Reached only after an error has been shown to the user.
    return false;
  }

  /**
   * Shows the dialog in a helper process and waits for its answer.
   */
  @SneakyThrows
  protected static boolean runDialogInHelperProcess(String title, String message, String okLabel, String cancelLabel)
  {
    Logger l = LogManager.getLogger(ConfirmDialog.class);
    // The child runs ConfirmDialog.main, which reads exactly the four strings written below, in
    // this order.
    Process process = spawnHelperProcess(ConfirmDialog.class);

    // Stays null unless the reader thread got an answer; the final return maps null to false.
    final MutableObject<Boolean> result = new MutableObject<>();

    try {
      OutputStream out = process.getOutputStream();
      l.info("Java 7 workaround: passing values");

      ObjectOutputStream output = new ObjectOutputStream(out);
      // writeUTF throws UTFDataFormatException if a string encodes to more than 65535 bytes.
      output.writeUTF(title);
      output.writeUTF(message);
      // writeUTF rejects null, hence the empty-string conversion; main turns empty labels back
      // into the FXML defaults.
      output.writeUTF(Strings.nullToEmpty(okLabel));
      output.writeUTF(Strings.nullToEmpty(cancelLabel));
      // Flushed so the child receives the values before the parent starts waiting on its output.
      output.flush();

      // Each line the child prints is logged at INFO while it passes through to the KVPStream
      // parser.
      final KVPStream in;

      try {
        in = new KVPStream(IoBuilder.forLogger(l).setLevel(Level.INFO).setAutoFlush(true).filter(process.getInputStream()).buildInputStream());
      } catch (Exception e) {
        throw new Exception("Could not launch subprocess.", e);
      }

      l.info("Java 7 workaround: waiting for subprocess");

      // waitDone and waitMutex let the waiter skip or end its wait, whether the reader finishes
      // before or after the wait begins.
      final org.apache.commons.lang3.mutable.MutableBoolean waitDone = new org.apache.commons.lang3.mutable.MutableBoolean(false);
      final Object waitMutex = new Object();

      // Reader thread that blocks until the child prints confirmResult or its output ends, in
      // which case null parses to false. It then wakes whichever kind of waiter is in use.
      Thread t = new Thread() {
        public void run()
        {
          try {
            String s = in.get("confirmResult");
            result.setValue(Boolean.parseBoolean(s));
          } catch (Exception e) {
            e.printStackTrace();
          }

          // The flag is set before notify, so a waiter that checks it under the mutex either sees
          // true or is already waiting and gets woken.
          waitDone.setValue(true);

          synchronized (waitMutex) {
            waitMutex.notify();
          }

          // exitNestedEventLoop must run on the FX thread, hence runLater. The key in matches the
          // one used to enter the loop, and any exception is swallowed.
          Platform.runLater(new Runnable() {
            @Override
            public void run()
            {
              try {
                Toolkit.getToolkit().exitNestedEventLoop(in, null);
              } catch (Exception e) {
                ;
              }
            }
          });
        }
      };
      t.start();

      // Keeps the FX thread processing events while the child runs; the loop ends when the reader
      // thread exits it.
      try {
        //event loop while waiting
        if (!waitDone.booleanValue())
          Toolkit.getToolkit().enterNestedEventLoop(in);
      } catch (IllegalStateException ex) {
        // If the nested loop cannot be entered, the method blocks on the mutex instead; checking
        // the flag under the lock avoids waiting after the notify has already happened.
        synchronized (waitMutex) {
          if (!waitDone.booleanValue())
            waitMutex.wait();
        }
      }
    } finally {
      l.info("Java 7 workaround: finished");

      // The process is closed on every exit, including when writing the values or wrapping its
      // output throws.
      Helper.closeProcess(process);
    }

    return Boolean.TRUE.equals(result.getValue());
  }

  /**
   * Like runDialogInHelperProcess, but returns right after starting the reader thread; the
   * callback runs later on the FX thread. Exceptions thrown before the thread starts close the
   * process and propagate, and the callback is then never called.
   */
  protected static void asyncRunDialogInHelperProcess(String title, String message, String okLabel, String cancelLabel, ConfirmDialog.ConfirmCallback confirmCallback) throws Exception
  {
    Logger l = LogManager.getLogger(ConfirmDialog.class);
    Process process = spawnHelperProcess(ConfirmDialog.class);

    try {
    OutputStream out = process.getOutputStream();
    l.info("Java 7 workaround: passing values");

    ObjectOutputStream output = new ObjectOutputStream(out);
    output.writeUTF(title);
    output.writeUTF(message);
    output.writeUTF(Strings.nullToEmpty(okLabel));
    output.writeUTF(Strings.nullToEmpty(cancelLabel));
    output.flush();

    final KVPStream in;

    try {
      in = new KVPStream(IoBuilder.forLogger(l).setLevel(Level.INFO).setAutoFlush(true).filter(process.getInputStream()).buildInputStream());
    } catch (Exception e) {
      throw new Exception("Could not launch subprocess.", e);
    }

    l.info("Java 7 workaround: waiting for subprocess");

    // Blocks off the FX thread until the child answers or its output ends; a read error reports
    // false.
    Thread t = new Thread() {
      public void run()
      {
        l.info("Java 7 workaround: finished");
        boolean b;
        try {
          String s = in.get("confirmResult");
          b = Boolean.parseBoolean(s);
        } catch (Exception e) {
          e.printStackTrace();
          b = false;
        }

        final boolean b_ = b;

        // Delivered on the FX thread so the callback can work with JavaFX nodes.
        Platform.runLater(() -> {
          confirmCallback.onResult(b_);
        });

        // The process is closed only after the answer has been handed over.
        Helper.closeProcess(process);
      }
    };
    t.start();
    } catch (Exception ex) {
      Helper.closeProcess(process);
      throw ex;
    }
  }

  /**
   * Entry point of the helper process. It reads title, message, OK and cancel labels from stdin in
   * the order the parent wrote them, shows the dialog and prints confirmResult with true or false
   * on stdout for the parent's KVPStream. It exits with 0 after printing, 3 when stdin delivers
   * anything further, ends or fails first, and 4 on any setup error.
   */
  public static void main(String[] args)
  {
    new JFXPanel(); // starts the JavaFX toolkit
    // All dialog work runs on the FX application thread, which showAndWait requires.
    FXUtilities.jfxRunAndWait(new Runnable() {
      @Override
      public void run()
      {
        try {
          ObjectInputStream input = new ObjectInputStream(System.in);
          String title = input.readUTF();
          String message = input.readUTF();
          String okLabel = input.readUTF();
          String cancelLabel = input.readUTF();

          FXMLLoader loader = new FXMLLoader(PromptDialog.class.getResource("ConfirmDialog.fxml"));
          loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
          Pane root = loader.load();

          final Stage stage = new MyStage();
          stage.setTitle(title);
          stage.setScene(new Scene(root));

          final ConfirmDialog controller = loader.getController();
          controller.messageLabel.setText(message);

          if (!Strings.isNullOrEmpty(okLabel))
            controller.okButton.setText(okLabel);

          if (!Strings.isNullOrEmpty(cancelLabel))
            controller.cancelButton.setText(cancelLabel);

          controller.stage = stage;

          // Style and modality are set after the scene, but still before the first show, which is
          // what JavaFX requires.
          stage.initStyle(StageStyle.UTILITY);
          stage.initModality(Modality.APPLICATION_MODAL);
          stage.setAlwaysOnTop(true);

          // Watchdog: nothing more is expected on stdin after the four strings, so any further
          // byte, end of stream or read error ends the process with 3.
          Thread t = new Thread() {
            public void run()
            {
              try {
                System.in.read(); // wait for close
              } catch (Exception e) {

              }

              PlatformSpecific.get().exit(3);
            }
          };
          t.start();

          stage.showAndWait(); // blocks until stage.close() is called

          // The parent's reader looks for exactly this key.
          System.out.println("confirmResult=" + controller.okClicked);

          PlatformSpecific.get().exit(0);
        } catch (Exception e) {
          e.printStackTrace();

          PlatformSpecific.get().exit(4);
        }

      }
    });
  }
}
