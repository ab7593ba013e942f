/*
 * A watchdog timer. If finished() is not called within the given delay in milliseconds, it logs
 * the message and every thread's stack trace at warn level, then runs the optional callback.
 * Calling finished() cancels the timer, so the dump never happens.
 */
package de.brataLio;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.Logger;

public class DelayedStackTraceLogger {
	protected Timer timer;
	
	public DelayedStackTraceLogger(final Logger logger, final String errorMessage, int delay, Runnable runAfterStackTraceLog) {
		timer = new Timer("DelayedStackTraceLogger");
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				logger.warn(errorMessage);
				for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
					logger.warn("{}:", e.getKey().getName());
					for (StackTraceElement ste : e.getValue()) {
						logger.warn("\tat {}.{} ({}:{})", ste.getClassName(), ste.getMethodName(), ste.getFileName(), ste.getLineNumber());
					}
				}
				if (runAfterStackTraceLog != null) {
					runAfterStackTraceLog.run();
				}
			}
		}, delay);
	}
	
	public void finished() {
		timer.cancel();
	}
}
