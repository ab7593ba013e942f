/*
 * Asks the user to pick one string from a list in a modal JavaFX dialog, showing it either in the
 * current process or in a spawned helper process. Both asyncChoice and choice first call
 * DesktopClient.incBlockUI and later call decBlockUI exactly once on every path. If there is no
 * Swing window, or it is active, they load ChoiceDialog.fxml, fill the controller's label and
 * choice box, and read okClicked and the selection once the stage is hidden. Otherwise, or if
 * showing fails with IllegalStateException, the parent writes title, prompt, value and choices to
 * the child's stdin. The child's main shows the same dialog and prints choiceResult and
 * choiceSelected lines, which a KVPStream reads back by key.
 */
package de.brataLio.dialogs;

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
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 This is a simple javafx based choice dialog. The dialog is set up in the code.
 
 This dialog has a Java7 workaround for Swing interfaces.
 
 When ChoiceDialog.choice is called and the DesktopClient swing window is not
 active, a java process is called which runs the plain dialog.
 */
public class ChoiceDialog extends BaseDialog {

    /**
     * Injected by FXMLLoader from the bundle each loader gets through setResources before load.
     */
    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private HBox actionParent;

    @FXML
    private Button cancelButton;

    @FXML
    private Label messageLabel;

    /**
     * The selected item is the dialog's result only when okClicked is true; otherwise callers
     * report null.
     */
    @FXML
    private ChoiceBox<String> choiceBox;

    @FXML
    private Button okButton;

    @FXML
    private HBox okParent;

    /**
     * Set to true only by the OK handler, so closing by Cancel or by the window's close control
     * leaves it false and yields a null result. It is read only after the stage is hidden.
     */
    protected boolean okClicked;
    /**
     * Assigned by each show path right after loading and before the stage is shown, because both
     * button handlers close this stage.
     */
    protected Stage stage;

    // ----------------------------------------------------------------------
    public ChoiceDialog() {
        // Every new controller starts as "not confirmed".
        okClicked = false;
    }

    // ----------------------------------------------------------------------
    /**
     * callback function for async operation
     *
     */
    public interface ChoiceCallback {

        /**
         * Receives the selected entry, or null on Cancel, on a closed window or when the helper's
         * reply can't be read.
         */
        public void onChoice(String value);
    }

    // ----------------------------------------------------------------------
    /**
     * When this dialog is defined by fxml, the default init components method
     * stored in fxml is called after all @FXML members are filled. We use this
     * for initialization.
     */
    @FXML
    void initialize() {
        // okClicked is set before close so that the onHidden handler, or code after showAndWait,
        // already sees the confirmation when the stage hides.
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                okClicked = true;
                stage.close();
            }
        });
        
        // Only closes the stage, so okClicked stays false and the result is null.
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                stage.close();
            }
        });

        // Up/down keys open the popup instead of being passed on to the choice box.
        choiceBox.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent key) {
                // An event filter runs before the choice box's own key handling, so consuming the
                // event here keeps UP and DOWN from reaching it.
                if (key.getCode() == KeyCode.UP || key.getCode() == KeyCode.DOWN) {
                    key.consume();
                    choiceBox.show();
                }
            }
        });

        // The matching release events are swallowed as well, so neither half of an UP or DOWN key
        // stroke reaches the choice box.
        choiceBox.addEventFilter(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent key) {
                if (key.getCode() == KeyCode.UP || key.getCode() == KeyCode.DOWN) {
                    key.consume();
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    /**
     * Shows a simple choice dialog. It is a asynchronous call; the selected
     * entry, or null if the dialog was cancelled, is passed to the callback.
     * "value" is the entry that is selected initially.
     *
     * For Java7 in conjunction with Swing interface, if the swing window is not
     * active, a new process will be started to run this dialog in minimalistic
     * way.
     *
     * @param client
     * @param title
     * @param prompt
     * @param value
     * @param choices
     * @param callback
     */
    public static void asyncChoice(final DesktopClient client, String title,
            final String prompt, final String value, final List<String> choices,
            final ChoiceCallback callback) {
        // The UI block is released on three separate paths: the onHidden handler, the helper
        // callback and the catch block. A finally clause is not used because the dialog outlives
        // this call.
        DesktopClient.incBlockUI();

        try {
            // A null client counts like a missing Swing window and leads to the in-process dialog.
            SwingWindow swingWindow = (client != null) ? client.getSwingWindow() : null;
            if (swingWindow == null || swingWindow.isActive()) {
                URL res = ChoiceDialog.class.getResource("ChoiceDialog.fxml");
                FXMLLoader loader = new FXMLLoader(res);
                loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
                // load creates the controller and runs initialize, so the buttons and key filters
                // are wired before the fields below are filled.
                Pane page = (Pane) loader.load();

                final WaitableStage dialogStage = new WaitableStage();
                dialogStage.initStyle(StageStyle.UTILITY);
                dialogStage.initModality(Modality.APPLICATION_MODAL);

                final ChoiceDialog controller = loader.<ChoiceDialog>getController();
                controller.messageLabel.setText(prompt);
                controller.choiceBox.getItems().setAll(choices);
                // For example, with choices [a, b, c], value "b" gives index 1, while "x" or null
                // gives -1 and falls back to 0. With an empty list the index stays -1 and is
                // passed to select unchanged.
                int selectIdx = choices.indexOf(value);
                if (selectIdx == -1 && choices.size() > 0) {
                    selectIdx = 0;
                }
                controller.choiceBox.getSelectionModel().select(selectIdx);
                controller.stage = dialogStage;

                FXUtilities.setNTTStageIcon(dialogStage);

                dialogStage.setTitle(title);
                dialogStage.setScene(new Scene(page));
                dialogStage.setAlwaysOnTop(true);

                // Runs after the window appears and asks the platform layer to raise it above
                // other windows.
                dialogStage.setOnShown(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        PlatformSpecific.get().bringWindowToTop(dialogStage);
                    }
                });

                try {
                    // Showing the stage may fail with an IllegalStateException.
                    dialogStage.setOnHidden((evt) -> {
                        // Fires once, whichever way the stage closed. The block is released before
                        // the callback, so the callback runs with the UI already unblocked.
                        DesktopClient.decBlockUI();
                        callback.onChoice(controller.okClicked
                                ? controller.choiceBox.getSelectionModel().getSelectedItem()
                                : null);
                    });
                    // Returns at once; the result reaches the caller only through the onHidden
                    // handler.
                    dialogStage.show();
                } catch (IllegalStateException ex) {
                    // In this case the dialog is run in a helper process.
                    LogManager.getLogger(ChoiceDialog.class)
                            .error("Error showing dialog, spawning subprocess, error was: ", ex);
                    // This callback also releases the block, because the onHidden handler set
                    // above never runs when the stage failed to show.
                    asyncRunDialogInHelperProcess(title, prompt, value, choices, (r) -> {
                        DesktopClient.decBlockUI();
                        callback.onChoice(r);
                    });
                    return;
                }
            } else {
                // Taken when a Swing window exists but is not active.
                asyncRunDialogInHelperProcess(title, prompt, value, choices, (r) -> {
                    DesktopClient.decBlockUI();
                    callback.onChoice(r);
                });
            }

        } catch (Throwable e) {
            // asyncRunDialogInHelperProcess throws only before it starts its waiter thread, so its
            // callback has not run and the block is released exactly once here. The caller's
            // callback is not invoked on this path.
            DesktopClient.decBlockUI();
            DesktopClient.getApplicationHelper().showError(
                    DesktopClient.getResources().getString("DesktopClient.error"), e, true);
        }
    }

    // ----------------------------------------------------------------------
    /**
     * Runs this dialog in own process.
     *
     * @param title
     * @param prompt
     * @param value
     * @param choices
     * @param callback
     */
    protected static void asyncRunDialogInHelperProcess(String title, final String prompt,
            String value, final List<String> choices, final ChoiceCallback callback) throws Exception {

        final Logger logger = LogManager.getLogger(ChoiceDialog.class);
        // From here on the process must be closed on every failure, which is why each step below
        // that can throw calls Helper.closeProcess first.
        final Process p = ChoiceDialog.spawnHelperProcess(ChoiceDialog.class);

        OutputStream out = p.getOutputStream();
        logger.info("Java 7 workaround: passing values");
        try {
            ObjectOutputStream ous = new ObjectOutputStream(out);
            // The order title, prompt, value, choices must match the order in which main reads its
            // stdin.
            ous.writeUTF(title);
            ous.writeUTF(prompt);
            // writeUTF rejects null, so a missing value is sent as an empty string. In main it
            // then matches no entry (unless a choice is "") and selects index 0.
            ous.writeUTF(value == null ? "" : value);
            // Written with Java serialization, so the list and its elements must be serializable.
            ous.writeObject(choices);
            // Flushed so the child receives all values before the parent starts waiting for the
            // reply.
            ous.flush();
        } catch (Exception ex) {
            Helper.closeProcess(p);
            throw ex;
        }

        final KVPStream in;
        // The child's stdout is wrapped by log4j's filter, which writes every line read to the
        // logger at INFO while the KVPStream parses it.
        try {
            in = new KVPStream(IoBuilder.forLogger(logger)
                    .setLevel(Level.INFO).setAutoFlush(true).filter(p.getInputStream()).buildInputStream());
        } catch (Exception ex) {
            Helper.closeProcess(p);
            throw new Exception("Could not launch subprocess.", ex);
        }

        logger.info("Java 7 workaround: waiting for subprocess");

        // Blocking reads happen on this extra thread so the method can return at once. Any text
        // for choiceResult other than a case-insensitive "true" leaves the result null.
        Thread waiter = new Thread() {
            @Override
            public void run() {
                logger.info("Java 7 workaround: finished");
                String result = null;
                try {
                    if (Boolean.parseBoolean(in.get("choiceResult"))) {
                        result = in.get("choiceSelected");
                    }
                } catch (Exception ex) {
                    // A failed read leaves result null, and the callback below is still called, so
                    // the caller always gets an answer.
                    ex.printStackTrace();
                }
                final String finalResult = result;

                // The callback is handed to the JavaFX thread; for asyncChoice this is where
                // decBlockUI runs.
                Platform.runLater(() -> {
                    callback.onChoice(finalResult);
                });

                // Called after the callback is scheduled, so closing the child never delays the
                // reply.
                Helper.closeProcess(p);
            }
        };
        waiter.start();
    }

    // ----------------------------------------------------------------------
    /**
     * Shows a simple choice dialog. All UI actions are done before this method
     * returns. It is a synchronous call. "value" is the entry that is selected
     * initially. Returns the selected entry, or null if the dialog was
     * cancelled.
     *
     * For Java7 in conjunction with Swing interface, if the swing window is not
     * active, a new process will be started to run this dialog in minimal way.
     *
     * @param client
     * @param title
     * @param prompt
     * @param value
     * @param choices
     * @return
     */
    public static String choice(final DesktopClient client, String title,
            final String prompt, final String value, final List<String> choices) {
        // Balanced by the finally block below, which runs on every return and after every
        // exception.
        DesktopClient.incBlockUI();

        try {
            SwingWindow swingWindow = (client != null) ? client.getSwingWindow() : null;
            if (swingWindow == null || swingWindow.isActive()) {
                URL res = ChoiceDialog.class.getResource("ChoiceDialog.fxml");
                FXMLLoader loader = new FXMLLoader(res);
                loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
                Pane page = (Pane) loader.load();

                final WaitableStage dialogStage = new WaitableStage();
                dialogStage.initStyle(StageStyle.UTILITY);
                dialogStage.initModality(Modality.APPLICATION_MODAL);

                final ChoiceDialog controller = loader.<ChoiceDialog>getController();
                controller.messageLabel.setText(prompt);
                controller.choiceBox.getItems().setAll(choices);
                int selectIdx = choices.indexOf(value);
                if (selectIdx == -1 && choices.size() > 0) {
                    selectIdx = 0;
                }
                controller.choiceBox.getSelectionModel().select(selectIdx);
                controller.stage = dialogStage;

                FXUtilities.setNTTStageIcon(dialogStage);

                dialogStage.setTitle(title);
                dialogStage.setScene(new Scene(page));
                dialogStage.setAlwaysOnTop(true);

                dialogStage.setOnShown(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        PlatformSpecific.get().bringWindowToTop(dialogStage);
                    }
                });

                try {
                    // showAndWait() may fail with an IllegalStateException.
                    dialogStage.showAndWait();
                    // showAndWait has returned, so the stage is hidden and okClicked tells
                    // confirmation from cancel.
                    return !controller.okClicked ? null
                            : controller.choiceBox.getSelectionModel().getSelectedItem();
                } catch (IllegalStateException ex) {
                    // In this case the dialog is run in a helper process.
                    LogManager.getLogger(ChoiceDialog.class)
                            .error("Error showing dialog, spawning subprocess, error was: ", ex);
                    // The helper process is blocked on, just as the in-process dialog was.
                    return runDialogInHelperProcess(title, prompt, value, choices);
                }
            } else {
                return runDialogInHelperProcess(title, prompt, value, choices);
            }

        } catch (Throwable e) {
            // The error is shown to the user and null is returned, so the caller sees the same
            // result as for Cancel.
            DesktopClient.getApplicationHelper().showError(
                    DesktopClient.getResources().getString("DesktopClient.error"), e, true);
            return null;
        } finally {
            DesktopClient.decBlockUI();
        }
    }

    // ----------------------------------------------------------------------
    /**
     * Runs this dialog in own process.
     *
     * @param title
     * @param prompt
     * @param value
     * @param choices
     * @return
     */
    protected static String runDialogInHelperProcess(String title, final String prompt,
            String value, final List<String> choices) {
        // Stays null until the process exists, so the catch block below only closes a process that
        // was actually started.
        Process p = null;
        try {
            final Logger logger = LogManager.getLogger(ChoiceDialog.class);
            p = ChoiceDialog.spawnHelperProcess(ChoiceDialog.class);

            OutputStream out = p.getOutputStream();
            logger.info("Java 7 workaround: passing values");
            ObjectOutputStream ous = new ObjectOutputStream(out);
            ous.writeUTF(title);
            ous.writeUTF(prompt);
            // As in the async variant, null becomes an empty string because writeUTF rejects null.
            ous.writeUTF(value == null ? "" : value);
            ous.writeObject(choices);
            ous.flush();

            final KVPStream in;
            try {
                in = new KVPStream(IoBuilder.forLogger(logger)
                        .setLevel(Level.INFO).setAutoFlush(true).filter(p.getInputStream()).buildInputStream());
            } catch (Exception ex) {
                throw new Exception("Could not launch subprocess.", ex);
            }

            logger.info("Java 7 workaround: waiting for subprocess");
            // waitDone, waitMutex and holder are shared between this thread and the waiter. holder
            // gets a value only when choiceResult is "true", so it stays null on cancel or on a
            // failed read.
            final org.apache.commons.lang3.mutable.MutableBoolean waitDone = new org.apache.commons.lang3.mutable.MutableBoolean(false);
            final Object waitMutex = new Object();
            final MutableObject<String> holder = new MutableObject<>();

            Thread waiter = new Thread() {
                @Override
                public void run() {
                    try {
                        if (Boolean.parseBoolean(in.get("choiceResult"))) {
                            holder.setValue(in.get("choiceSelected"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // waitDone is set before the notify, and the notify happens under the lock. A
                    // caller that reaches its check later sees true, and one already waiting is
                    // woken.
                    waitDone.setValue(true);
                    synchronized (waitMutex) {
                        waitMutex.notify();
                    }

                    // Ends the nested event loop entered with the same key object, in. Exceptions
                    // are swallowed because the caller may have waited on the mutex instead of
                    // entering a loop.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                com.sun.javafx.tk.Toolkit.getToolkit()
                                        .exitNestedEventLoop(in, (Object) null);
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            };
            waiter.start();

            try {
                // On the JavaFX thread a nested event loop keyed on in keeps the UI processing
                // events until the waiter ends it. The check skips the loop if the reply already
                // arrived.
                if (!waitDone.booleanValue()) {
                    com.sun.javafx.tk.Toolkit.getToolkit().enterNestedEventLoop(in);
                }
            } catch (IllegalStateException ex) {
                synchronized (waitMutex) {
                    // Checked under the lock so a notify sent between the check and wait cannot be
                    // missed; the waiter's notify needs this same lock.
                    if (!waitDone.booleanValue()) {
                        waitMutex.wait();
                    }
                }
            }

            logger.info("Java 7 workaround: finished");
            // The child is closed only after the reply has been read.
            Helper.closeProcess(p);

            return holder.getValue();
        } catch (Throwable ex) {
            if (p != null)
                Helper.closeProcess(p);
            // sneakyThrow rethrows ex itself, checked or not, without wrapping it; choice catches
            // it as a Throwable and reports it.
            throw sneakyThrow(ex);
        }
    }

    // ----------------------------------------------------------------------
    /**
     * Rethrows the given throwable unchanged, also if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because T is erased, so the original throwable is thrown as is.
        // The RuntimeException return type exists only so callers can write "throw
        // sneakyThrow(ex)".
        throw (T) thrown;
    }

    // ----------------------------------------------------------------------
    /**
     * Entry point of the helper process.
     */
    public static void main(String[] args) {
        // Initializes the JavaFX toolkit.
        new JFXPanel();

        // The whole dialog, including the blocking showAndWait and the exits, runs inside the
        // Runnable given to FXUtilities.jfxRunAndWait.
        FXUtilities.jfxRunAndWait(new Runnable() {
            @Override
            public void run() {
                try {

                    // read from stdin
                    ObjectInputStream ins = new ObjectInputStream(System.in);
                    // Read in the order the parent writes them; an empty value here means the
                    // parent passed null.
                    String title = ins.readUTF();
                    String prompt = ins.readUTF();
                    String value = ins.readUTF();
                    List<String> choices = (List<String>) ins.readObject();

                    URL res = ChoiceDialog.class.getResource("ChoiceDialog.fxml");
                    FXMLLoader loader = new FXMLLoader(res);
                    loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
                    Pane page = (Pane) loader.load();

                    // Uses MyStage instead of the WaitableStage used by the in-process paths.
                    final Stage dialogStage = new MyStage();
                    dialogStage.initStyle(StageStyle.UTILITY);
                    dialogStage.initModality(Modality.APPLICATION_MODAL);

                    final ChoiceDialog controller = loader.<ChoiceDialog>getController();
                    controller.messageLabel.setText(prompt);
                    controller.choiceBox.getItems().setAll(choices);
                    // The same selection rule as the in-process paths: no match picks index 0, and
                    // an empty list keeps -1.
                    int selectIdx = choices.indexOf(value);
                    if (selectIdx == -1 && choices.size() > 0) {
                        selectIdx = 0;
                    }
                    controller.choiceBox.getSelectionModel().select(selectIdx);
                    controller.stage = dialogStage;

                    FXUtilities.setNTTStageIcon(dialogStage);

                    dialogStage.setTitle(title);
                    dialogStage.setScene(new Scene(page));
                    dialogStage.setAlwaysOnTop(true);

                    // All communication is given on simple stdin/stdout streams.
                    // As soon as anything more arrives on stdin or it is closed,
                    // this process terminates.
                    Thread exitWatcher = new Thread() {
                        @Override
                        public void run() {
                            try {
                                System.in.read();
                            } catch (Exception ex) {
                            }
                            // Exit code 3 marks a shutdown triggered by the parent's stdin.
                            PlatformSpecific.get().exit(3);
                        }
                    };
                    exitWatcher.start();

                    // Show it.
                    dialogStage.showAndWait();

                    // Send reply.
                    if (controller.okClicked) {
                        // Printed only on OK; the parent reads this key only when choiceResult is
                        // true.
                        System.out.println("choiceSelected=" + controller.choiceBox.getSelectionModel().getSelectedItem());
                    }
                    // Printed in every case as "true" or "false", which the parent parses with
                    // Boolean.parseBoolean.
                    System.out.println("choiceResult=" + controller.okClicked);

                    // Quit.
                    PlatformSpecific.get().exit(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Exit code 4 marks a failure while reading input or building the dialog; the
                    // stack trace goes to stderr.
                    PlatformSpecific.get().exit(4);
                }
            }
        });
    }
}
