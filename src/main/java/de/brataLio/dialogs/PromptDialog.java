/*
 * Shows a modal prompt with a message, an editable text field and OK/Cancel buttons, and reports
 * whether OK was pressed together with the final text. The dialog normally runs in-process as a
 * JavaFX stage built from PromptDialog.fxml. When the Swing window is inactive, or showing the
 * stage throws IllegalStateException, it runs in a child process started on this class's main
 * instead. The parent writes title, message and initial text to the child's stdin as three UTF
 * strings, and reads back "promptResult=" and "promptText=" lines through KVPStream. Both entry
 * points wrap the dialog in DesktopClient.incBlockUI/decBlockUI.
 */
package de.brataLio.dialogs;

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
import java.io.Serializable;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JDialog;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PromptDialog extends BaseDialog
{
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

	@FXML
	private Button okButton;

	@FXML
	private HBox okParent;

	@FXML
	private TextField textField;

	protected boolean	autoClosed	= false;
	/**
	 * Set only by the OK handler, so Cancel or closing the window reports false.
	 */
	protected boolean	okClicked	= false;
	protected JDialog	jDialog;
	protected Stage		stage;

	@FXML
	void initialize()
	{
		// Enter in the text field fires OK, so it goes through the same handler that sets
		// okClicked and closes.
		textField.setOnKeyReleased(event->{if(KeyCode.ENTER.equals(event.getCode()))
		{
			LogManager.getLogger(getClass()).info("enter pressed");
			okButton.fire();
		}});

		okButton.setOnAction(e->
		{
			okClicked = true;
			close();
		});

		cancelButton.setOnAction(e->
		{
			close();
		});
	}

	/**
	 * Disposes the Swing dialog if one is attached, otherwise closes the JavaFX stage; every show
	 * path sets stage right after loading, before any button can fire.
	 */
	protected void close()
	{
		if(jDialog != null)
		{
			jDialog.dispose();
			return;
		}
		stage.close();
	}

	/**
	 * Receives the result of asyncPrompt: from the stage's hidden handler on the JavaFX path, or
	 * through Platform.runLater on the child-process path, where it is null if the child's output
	 * could not be read.
	 */
	public interface PromptCallback
	{
		public void onResult(PromptResult promptResult);
	}

	protected PromptResult getPromptResult()
	{
		// Reads the field when called, so the text is whatever was in it at close, whichever
		// button was used.
		return new PromptResult(okClicked, textField.getText());
	}

	/**
	 * Returns without waiting for the user. Each path undoes the incBlockUI: the hidden handler,
	 * the helper callback, or the error catch.
	 */
	public static void asyncPrompt(DesktopClient desktopClient, String title, String message, String text,
			PromptCallback promptCallback)
	{
		DesktopClient.incBlockUI();
		// fallback for automatic hiding by SwingWindow
		try
		{
			SwingWindow swingWindow = desktopClient != null ? desktopClient.getSwingWindow() : null;
			// An inactive SwingWindow sends the prompt to the child process instead of a JavaFX
			// stage.
			if(swingWindow != null && swingWindow.isActive() == false)
			{
				// java 7 workaround
				asyncRunDialogInHelperProcess(title, message, text, (promptResult) ->
				{
					DesktopClient.decBlockUI();
					promptCallback.onResult(promptResult);
				});
				return;
			}
			FXMLLoader loader = new FXMLLoader(PromptDialog.class.getResource("PromptDialog.fxml"));
			loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
			Pane pane = loader.load();
			final BaseDialog.WaitableStage stage = new BaseDialog.WaitableStage();
			stage.setTitle(title);
			stage.setScene(new Scene(pane));
			final PromptDialog controller = loader.getController();
			controller.messageLabel.setText(message);
			controller.textField.setText(text);
			controller.stage = stage;
			stage.initStyle(StageStyle.UTILITY);
			// Application modal and always on top; the shown handler additionally asks the
			// platform layer to raise the window.
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setAlwaysOnTop(true);
			stage.setOnShown(new EventHandler<WindowEvent>()
			{

				@Override
				public void handle(WindowEvent arg0)
				{
					PlatformSpecific.get().bringWindowToTop(stage);

				}
			});
			try
			{
				// Installed before show. It runs on any hiding (OK, Cancel or window close), so
				// the callback always gets a result, with okPressed true only after OK.
				stage.setOnHidden((a)->{
						DesktopClient.decBlockUI();
						promptCallback.onResult(controller.getPromptResult());});
				stage.show();

			}
			catch(IllegalStateException e)
			{
				// java 7 workaround
				LogManager.getLogger(PromptDialog.class).error("Error showing dialog, spawning subprocess, error was: ", e);
				// If showing throws IllegalStateException, the same prompt is retried in the child
				// process.
				asyncRunDialogInHelperProcess(title, message, text, (promptResult) ->
				{
					DesktopClient.decBlockUI();
					promptCallback.onResult(promptResult);
				});
				return;
			}
		}
		catch(Throwable e)
		{
			// On this path the callback is never invoked; the error is shown to the user instead.
			DesktopClient.decBlockUI();
			DesktopClient.getApplicationHelper().showError(DesktopClient.getResources().getString("DesktopClient.error"),
					e, true);
		}
	}

	/**
	 * Blocks until the dialog closes. showAndWait throws IllegalStateException off the FX
	 * application thread, which leads to the child-process fallback. Returns null when anything is
	 * thrown, because the catch only reports the error.
	 */
	public static PromptResult prompt(DesktopClient desktopClient, String title, String message, String text)
	{
		DesktopClient.incBlockUI();
		// fallback for automatic hiding by SwingWindow
		try
		{
			SwingWindow swingWindow = desktopClient != null ? desktopClient.getSwingWindow() : null;
			if(swingWindow != null && swingWindow.isActive() == false)
			{
				// java 7 workaround
				return runDialogInHelperProcess(title, message, text);
			}
			FXMLLoader loader = new FXMLLoader(PromptDialog.class.getResource("PromptDialog.fxml"));
			loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
			Pane pane = loader.load();
			final BaseDialog.WaitableStage stage = new BaseDialog.WaitableStage();
			stage.setTitle(title);
			stage.setScene(new Scene(pane));
			final PromptDialog controller = loader.getController();
			controller.messageLabel.setText(message);
			controller.textField.setText(text);
			controller.stage = stage;
			stage.initStyle(StageStyle.UTILITY);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setAlwaysOnTop(true);
			stage.setOnShown(new EventHandler<WindowEvent>()
			{

				@Override
				public void handle(WindowEvent arg0)
				{
					PlatformSpecific.get().bringWindowToTop(stage);

				}
			});
			try
			{
				stage.showAndWait();
				return controller.getPromptResult();
			}
			catch(IllegalStateException e)
			{
				// java 7 workaround
				LogManager.getLogger(PromptDialog.class).error("Error showing dialog, spawning subprocess, error was: ", e);
				return runDialogInHelperProcess(title, message, text);
			}
		}
		catch(Throwable e)
		{
			DesktopClient.getApplicationHelper().showError(DesktopClient.getResources().getString("DesktopClient.error"),
					e, true);
		}
		finally
		{
			// Runs on every return, including the child-process returns inside the try.
			DesktopClient.decBlockUI();
		}
		return null;
	}

	/**
	 * Writes the three strings (writeUTF rejects null), then wraps the child's stdout in a stream
	 * that also logs each line at INFO. If setup fails, the process is closed and the exception
	 * rethrown. The result is read on a background thread and passed to the FX thread.
	 */
	protected static void asyncRunDialogInHelperProcess(String title, String message, String text,
			PromptCallback promptCallback) throws Exception
	{
		final Logger logger = LogManager.getLogger(PromptDialog.class);
		final Process process = spawnHelperProcess(PromptDialog.class);
		final KVPStream in;
		try
		{
			OutputStream o = process.getOutputStream();
			logger.info("Java 7 workaround: passing values");
			ObjectOutputStream oos = new ObjectOutputStream(o);
			oos.writeUTF(title);
			oos.writeUTF(message);
			oos.writeUTF(text);
			oos.flush();

			try
			{
				in = new KVPStream(IoBuilder.forLogger(logger).setLevel(Level.INFO).setAutoFlush(true).filter(process.getInputStream()).buildInputStream());
			}
			catch(Exception e2)
			{
				throw new Exception("Could not launch subprocess.", e2);
			}
		}
		catch(Exception e)
		{
			Helper.closeProcess(process);
			throw e;
		}
		logger.info("Java 7 workaround: waiting for subprocess");
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				logger.info("Java 7 workaround: finished");
				PromptResult promptResult;
				try
				{
					// parseBoolean yields false for anything but "true", including a missing
					// value. Any exception gives the callback null.
					promptResult = new PromptResult(Boolean.parseBoolean(in.get("promptResult")), in.get("promptText"));
				}
				catch(Exception e)
				{
					e.printStackTrace();
					promptResult = null;
				}
				final PromptResult promptResult2 = promptResult;
				Platform.runLater(()->{promptCallback.onResult(promptResult2);});
				// The process is closed only after the callback has been queued.
				Helper.closeProcess(process);
			}
		};
		t.start();
	}

	/**
	 * Blocking variant of the child-process path. On the FX thread it waits in a nested event loop
	 * keyed by the stream, so the UI keeps processing events. Elsewhere enterNestedEventLoop
	 * throws IllegalStateException, and the wait falls back to waitMutex.
	 */
	protected static PromptResult runDialogInHelperProcess(final String title, final String message, final String text)
	{
		Logger logger = LogManager.getLogger(PromptDialog.class);
		Process process = null;
		try
		{
			process = spawnHelperProcess(PromptDialog.class);
			OutputStream o = process.getOutputStream();
			logger.info("Java 7 workaround: passing values");
			ObjectOutputStream oos = new ObjectOutputStream(o);
			oos.writeUTF(title);
			oos.writeUTF(message);
			oos.writeUTF(text);
			oos.flush();

			final KVPStream in;
			try
			{
				in = new KVPStream(IoBuilder.forLogger(logger).setLevel(Level.INFO).setAutoFlush(true).filter(process.getInputStream()).buildInputStream());
			}
			catch(Exception e2)
			{
				throw new Exception("Could not launch subprocess.", e2);
			}
			logger.info("Java 7 workaround: waiting for subprocess");
			// The reader sets waitDone before notifying, and the waiter checks it while holding
			// waitMutex, so a notify that came earlier cannot leave the waiter blocked.
			final org.apache.commons.lang3.mutable.MutableBoolean waitDone = new org.apache.commons.lang3.mutable.MutableBoolean(false);
			final Object waitMutex = new Object();
			final MutableObject<PromptResult> resultHolder = new MutableObject<>();
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						resultHolder.setValue(new PromptResult(Boolean.parseBoolean(in.get("promptResult")), in.get("promptText")));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					waitDone.setValue(true);
					synchronized(waitMutex)
					{
						waitMutex.notify();
					}
					// Leaving the nested loop is posted to the FX thread. Failures are swallowed
					// because on the mutex path, or when waitDone was already true, no loop was
					// entered.
					Platform.runLater(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								Toolkit.getToolkit().exitNestedEventLoop(in, null);
							}
							catch(Exception e)
							{
							}
						}
					});
				}
			};
			t.start();
			try
			{
				// If the reader already finished, the loop is not entered, so an exit request
				// posted earlier is not waited for.
				if(waitDone.booleanValue() == false)
				{
					Toolkit.getToolkit().enterNestedEventLoop(in);
				}
			}
			catch(IllegalStateException e1)
			{
				// not on the FX thread: block until the reader thread signals
				synchronized(waitMutex)
				{
					if(waitDone.booleanValue() == false)
					{
						waitMutex.wait();
					}
				}
			}
			logger.info("Java 7 workaround: finished");
			Helper.closeProcess(process);
			// Null if reading the child's output failed.
			return resultHolder.getValue();
		}
		catch(Throwable e)
		{
			if(process != null)
			{
				Helper.closeProcess(process);
			}
			// Rethrows any Throwable, checked or not, undeclared; prompt catches it and reports
			// it.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Child-process side. Creating a JFXPanel starts the JavaFX toolkit. The child then reads the
	 * three strings from stdin, shows the dialog, prints the two key lines and exits with 0. It
	 * exits with 4 on error and with 3 when stdin returns.
	 */
	public static void main(String[] args)
	{
		new JFXPanel();
		FXUtilities.jfxRunAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ObjectInputStream ois = new ObjectInputStream(System.in);
					String title = ois.readUTF();
					String message = ois.readUTF();
					String text = ois.readUTF();
					FXMLLoader loader = new FXMLLoader(PromptDialog.class.getResource("PromptDialog.fxml"));
					loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
					Pane pane = loader.load();
					final Stage stage = new MyStage();
					stage.setTitle(title);
					stage.setScene(new Scene(pane));
					final PromptDialog controller = loader.getController();
					controller.messageLabel.setText(message);
					controller.textField.setText(text);
					controller.stage = stage;
					stage.initStyle(StageStyle.UTILITY);
					stage.initModality(Modality.APPLICATION_MODAL);
					stage.setAlwaysOnTop(true);
					Thread t = new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								// Blocks because the parent writes nothing after the three
								// strings. It returns when the parent closes the pipe or sends
								// another byte, and the child then exits.
								System.in.read();
							}
							catch(Exception e)
							{
							}
							// parent side of the pipe is gone, so exit
							PlatformSpecific.get().exit(3);
						}
					};
					t.start();
					stage.showAndWait();
					// Keys and format must match what the parent reads with in.get("promptResult")
					// and in.get("promptText").
					System.out.println("promptResult=" + controller.getPromptResult().isOkPressed());
					System.out.println("promptText=" + controller.getPromptResult().getText());
					PlatformSpecific.get().exit(0);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					PlatformSpecific.get().exit(4);
				}
			}
		});
	}

	/**
	 * The unchecked cast compiles because of erasure, so the original Throwable propagates
	 * unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T)t;
	}

	/**
	 * okPressed is false for Cancel or window close, and text is the field content either way.
	 */
	public static class PromptResult implements Serializable
	{
		protected boolean	okPressed;
		protected String	text;

		public PromptResult(boolean okPressed, String text)
		{
			super();
			this.okPressed = okPressed;
			this.text = text;
		}

		public boolean isOkPressed()
		{
			return okPressed;
		}

		public void setOkPressed(boolean okPressed)
		{
			this.okPressed = okPressed;
		}

		public String getText()
		{
			return text;
		}

		public void setText(String text)
		{
			this.text = text;
		}
	}
}
