/*
 * Shows a modal message dialog with a single OK button, built from AlertDialog.fxml. alert tries
 * to show it on the JavaFX thread in this process. If the Swing window exists but is inactive, or
 * showing fails, it restarts the program as a helper process running this class's main. The parent
 * sends title and message over the child's stdin and waits until the child reports alertResult on
 * stdout. The UI block counter is raised for the whole call and lowered in finally.
 */
package de.brataLio.dialogs;

import com.sun.javafx.tk.Toolkit;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.MyStage;
import de.brataLio.platform.PlatformSpecific;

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

public class AlertDialog extends BaseDialog {

	@FXML // ResourceBundle that was given to the FXMLLoader
	private ResourceBundle	resources;

	@FXML // URL location of the FXML file that was given to the FXMLLoader
	private URL				location;

	@FXML // fx:id="actionParent"
	private HBox			actionParent;

	@FXML // fx:id="messageLabel"
	private Label			messageLabel;

	/**
	 * The style class of this label is switched to imageError for messages that look like errors.
	 */
	@FXML
	private Label			image;

	@FXML // fx:id="okButton"
	private Button			okButton;

	@FXML // fx:id="okParent"
	private HBox			okParent;

	protected Stage			stage;

	public AlertDialog() {
	}

	@FXML
	// This method is called by the FXMLLoader when initialization is
	// complete
	void initialize() {
		assert actionParent != null : "fx:id=\"actionParent\" was not injected: check your FXML file 'ConfirmDialog.fxml'.";
		assert messageLabel != null : "fx:id=\"messageLabel\" was not injected: check your FXML file 'ConfirmDialog.fxml'.";
		assert okButton != null : "fx:id=\"okButton\" was not injected: check your FXML file 'ConfirmDialog.fxml'.";
		assert okParent != null : "fx:id=\"okParent\" was not injected: check your FXML file 'ConfirmDialog.fxml'.";

		// Relies on the caller setting stage after loading, since the FXML loader cannot inject
		// it.
		okButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				stage.close();
			}
		});
	}

	public static void alert(DesktopClient desktopClient, String title, String message) {
		DesktopClient.incBlockUI();
		try {
			// The dialog is shown in-process when there is no client or no Swing window, or when
			// that window is active.
			if (desktopClient == null || desktopClient.getSwingWindow() == null || desktopClient.getSwingWindow().isActive()) {
				URL resource = AlertDialog.class.getResource("AlertDialog.fxml");
				FXMLLoader loader = new FXMLLoader(resource);
				loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
				Pane layout = (Pane) loader.load();
				WaitableStage stage = new WaitableStage();
				stage.initStyle(StageStyle.UTILITY);
				// APPLICATION_MODAL together with WaitableStage keeps the caller blocked until OK
				// or the close box ends the stage's event loop.
				stage.initModality(Modality.APPLICATION_MODAL);
				AlertDialog controller = loader.getController();
				controller.setMessage(message);
				controller.stage = stage;

				FXUtilities.setNTTStageIcon(stage);
				stage.setTitle(title);
				stage.setScene(new Scene(layout));
				stage.setAlwaysOnTop(true);
				stage.setOnShown(new EventHandler<WindowEvent>() {
					@Override
					public void handle(WindowEvent arg0) {
						PlatformSpecific.get().bringWindowToTop(stage);
					}
				});
				try {
					stage.showAndWait();
				}
				catch (IllegalStateException e) {
					org.apache.logging.log4j.LogManager.getLogger(AlertDialog.class).error("Error showing dialog, spawning subprocess, error was: ",
							(Exception) e);
					runDialogInHelperProcess(title, message);
				}
			}
			else {
				runDialogInHelperProcess(title, message);
			}
		}
		catch (Throwable ex) {
			DesktopClient.getApplicationHelper().showError(DesktopClient.getResources().getString("DesktopClient.error"), ex, true);
		}
		finally {
			DesktopClient.decBlockUI();
		}
	}

	private void setMessage(String message) {
		messageLabel.setText(message);
		// Matches either the English or the German word, e.g. "Fehler beim Wählen" gets the error
		// icon.
		if (message.contains("Error") || message.contains("Fehler")) {
			image.getStyleClass().setAll("imageError");
		}
	}

	/**
	 * Lombok rethrows checked exceptions such as IOException or InterruptedException without
	 * declaring them.
	 */
	@SneakyThrows
	protected static void runDialogInHelperProcess(String title, String message) {
		org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(AlertDialog.class);
		Process helperProcess = spawnHelperProcess(AlertDialog.class);

		// Java 7 workaround
		OutputStream helperProcessStdIn = helperProcess.getOutputStream();
		logger.info("Java 7 workaround: passing values");
		ObjectOutputStream oos = null;
		oos = new ObjectOutputStream(helperProcessStdIn);
		// The order must match main, which reads title then message with readUTF; flush pushes the
		// buffered bytes to the child.
		oos.writeUTF(title);
		oos.writeUTF(message);
		oos.flush();

		KVPStream in;
		try {
			in = new KVPStream(org.apache.logging.log4j.io.IoBuilder.forLogger(logger).setLevel(org.apache.logging.log4j.Level.INFO).setAutoFlush(true)
					.filter(helperProcess.getInputStream()).buildInputStream());
		}
		catch (Exception e) {
			throw new Exception("Could not launch subprocess.", e);
		}
		// Java 7 workaround: we block the JavaFX thread inside a nested
		// event loop, so subsequently fired JavaFX Platform.runLater
		// runnables will be executed after the dialog
		// finishes. But the wait-in-a-nested-event-loop-thread will
		// execute runnables from the outer event loop. Even though we
		// will exit the wait-nested event loop from a
		// Platform.runLater, we might still have a wait-nested event
		// loop thread that is caught in a nested event loop.
		logger.info("Java 7 workaround: waiting for subprocess");

		org.apache.commons.lang3.mutable.MutableBoolean waitDone = new org.apache.commons.lang3.mutable.MutableBoolean(
				false);
		Object waitMutex = new Object();
		Thread waitThread = new Thread() {
			@Override
			public void run() {
				try {
					// main prints alertResult=true once its dialog closes, and this read waits for
					// that entry; an error is only printed, so waiting ends anyway.
					in.get("alertResult");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// waitDone is set before taking the lock, so the fallback below either sees it
				// true or is notified.
				waitDone.setValue(true);
				synchronized (waitMutex) {
					waitMutex.notify();
				}
				Platform.runLater(() -> {
					try {
						Toolkit.getToolkit().exitNestedEventLoop(in, null);
					}
					catch (Exception ex) {
					}
				});
			}
		};
		// let thread wait for subprocess
		waitThread.start();
		// wait here in a nested event loop
		try {
			if (!waitDone.booleanValue()) {
				Toolkit.getToolkit().enterNestedEventLoop(in);
			}
		}
		catch (IllegalStateException e) {
			synchronized (waitMutex) {
				if (!waitDone.booleanValue()) {
					waitMutex.wait();
				}
			}
		}
		logger.info("Java 7 workaround: finished");
		Helper.closeProcess(helperProcess);

	}

	public static void main(String[] args) {
		// Initialize JavaFX
		new JFXPanel();
		FXUtilities.jfxRunAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					ObjectInputStream ois = new ObjectInputStream(System.in);
					String title = ois.readUTF();
					String message = ois.readUTF();
					URL resource = AlertDialog.class.getResource("AlertDialog.fxml");
					FXMLLoader loader = new FXMLLoader(resource);
					loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
					Pane layout = (Pane) loader.load();
					Stage stage = new MyStage();
					stage.initStyle(StageStyle.UTILITY);
					stage.initModality(Modality.APPLICATION_MODAL);
					AlertDialog controller = loader.getController();
					controller.setMessage(message);
					controller.stage = stage;

					FXUtilities.setNTTStageIcon(stage);
					stage.setTitle(title);
					stage.setScene(new Scene(layout));
					stage.setAlwaysOnTop(true);
					Thread exitWatcher = new Thread() {
						@Override
						public void run() {
							try {
								// Returns when the parent writes another byte or closes the pipe,
								// which ends the helper with exit code 3 even while the dialog is
								// open.
								System.in.read();
							}
							catch (Exception ex) {
							}
							PlatformSpecific.get().exit(3);
						}
					};
					exitWatcher.start();
					stage.showAndWait();
					// This line is the answer the parent waits for; exit code 0 marks a normal
					// close and 4 an error.
					System.out.println("alertResult=true");
					PlatformSpecific.get().exit(0);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					PlatformSpecific.get().exit(4);
				}
			}
		});

	}

}
