/*
 * Shared support for dialogs. WaitableStage blocks in its own glass event loop while shown and
 * registers itself in a static list of open dialogs, which bringToTop uses to raise every open
 * dialog. spawnHelperProcess restarts the current program with an extra -execute argument so a
 * dialog class runs in a separate JVM.
 */
package de.brataLio.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.sun.glass.ui.Application;
import com.sun.glass.ui.EventLoop;

import de.brataLio.Helper;
import de.brataLio.jfxExtensions.MyStage;
import de.brataLio.platform.PlatformSpecific;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class BaseDialog {

	protected static class WaitableStage extends MyStage {
		private EventLoop	eventLoop;

		protected WaitableStage() {
			// Closing is deferred with runLater so it goes through the overridden close and leaves
			// the event loop.
			setOnCloseRequest(event -> Platform.runLater(() -> close()));
		}

		@Override
		public void showAndWait() {
			eventLoop = Application.GetApplication().createEventLoop();
			show();
			openDialogs.add(this);
			// Blocks until close calls leave on this same loop.
			eventLoop.enter();
		}

		@Override
		public void close() {
			super.close();
			openDialogs.remove(this);
			if (eventLoop != null) {
				// Clearing the field makes a second close skip leave.
				eventLoop.leave(null);
				eventLoop = null;
			}
		}

	}

	/**
	 * Not synchronized; both stage methods and bringToTop's runLater use it on the JavaFX thread.
	 */
	protected static List<WaitableStage> openDialogs = new ArrayList<WaitableStage>();

	public static void bringToTop() {
		Platform.runLater(() -> openDialogs.forEach(ds -> PlatformSpecific.get().bringWindowToTop(ds)));
	}

	protected static Process spawnHelperProcess(Class<?> dialogClass) throws Exception {
		List<String> commandList1 = PlatformSpecific.get().getCommandLineElements();
		Preconditions.checkNotNull(commandList1, "commandLineElements is null.");
		if (commandList1.isEmpty()) {
			throw new Exception("commandArray size is 0.");
		}
		// One extra slot for the -execute argument.
		List<String> list = Lists.newArrayListWithCapacity(commandList1.size() + 1);
		for (String elem : commandList1) {
			// Dropping -agentlib: options stops the child from starting debugger or profiler
			// agents that the parent was launched with.
			if (!elem.startsWith("-agentlib:")) {
				list.add(elem);
			}
		}
		// For example -execute=de.brataLio.dialogs.AlertDialog.
		list.add("-execute=" + dialogClass.getName());
		org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(BaseDialog.class);
		if (logger.isInfoEnabled()) {
			logger.info("Executing: {}", Helper.joinCommandLineElements(list));
		}
		ProcessBuilder pb = new ProcessBuilder(list);
		Process p = pb.start();
		InputStream errorStream = org.apache.logging.log4j.io.IoBuilder.forLogger(logger).setLevel(
				org.apache.logging.log4j.Level.ERROR).setAutoFlush(true).filter(p.getErrorStream())
				.buildInputStream();
		// A daemon thread drains the child's stderr into the logger at ERROR level without keeping
		// this JVM alive.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					Helper.consume(errorStream);
				}
				catch (Exception e1) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return p;
	}
}
