/*
 * Starts an external WatchDog.exe from the application folder, if it exists, ten seconds after
 * construction through a one-shot Swing timer. It then writes two lines to the watchdog's stdin:
 * this process's executable and the rest of its command line. stop cancels a pending timer and
 * sends an "exit" line, forcing the process down if that write fails.
 */
package de.brataLio;

import de.brataLio.platform.PlatformSpecific;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WatchDog
{
	protected Logger logger = LogManager.getLogger(WatchDog.class);
	
	private Process process;
	
	private Timer timer;
	
	public WatchDog()
	{
		Path f = DesktopClient.getApplicationFolder();
		Path watchDogApplication = f.resolve("WatchDog.exe");
		if(Files.exists(watchDogApplication))
		{
			timer = new Timer(10 * 1000, new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						List<String> commandLineElements = PlatformSpecific.get().getCommandLineElements();
						// The first command-line element is the executable; the others are joined
						// into one line.
						String application = commandLineElements.get(0);
						String commandLine = Helper.joinCommandLineElements(commandLineElements.subList(1, commandLineElements.size()));
						process = new ProcessBuilder().command(watchDogApplication.toString()).start();
						process.getOutputStream().write((application + "\n" + commandLine + "\n").getBytes());
						process.getOutputStream().flush();
					}
					catch(Exception ee)
					{
						logger.error("Error starting watch dog", ee);
					}
					// Cleared after firing, so stop only stops a timer that has not yet run.
					timer = null;
				}
			});
			timer.setRepeats(false);
			timer.start();
		}
	}
	
	public void stop()
	{
		if(timer != null)
		{
			timer.stop();
		}
		if(process != null)
		{
			try
			{
				process.getOutputStream().write("exit\n".getBytes());
				process.getOutputStream().flush();
			}
			catch(Exception e)
			{
				try
				{
					process.destroyForcibly();
				}
				catch(Exception ee)
				{
				}
			}
			process = null;
		}
	}
}
