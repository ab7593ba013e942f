/*
 * Runs a two-phase warm-up of the client and rewrites its launcher config file around it. Without
 * "-aotstep2", it finds a ".cfg" file in the application folder and stops if a running-instance
 * marker is present. It then edits the "[JavaOptions]" section and relaunches the same command
 * line with "-aotstep2". It shows a wait dialog, waits for the child, and restores or rewrites the
 * config before exiting. With "-aotstep2", it starts the client offscreen, opens the settings, and
 * selects every settings category so that code gets exercised. It logs progress to temp files and
 * always ends through exit.
 */
package de.brataLio;

import com.google.common.collect.Lists;

import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.settings.SettingsController;
import de.zalvaRen.ApplicationHelper;

import java.awt.Dialog;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.TreeItem;
import javafx.scene.layout.Region;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableObject;

public class AoT {
	/**
	 * Supplies the application folder, the application home directory, the icon image and the
	 * error dialog used in both phases.
	 */
	protected static ApplicationHelper applicationHelper = new ApplicationHelper("NTT", "Desktop Client");

	/**
	 * Exiting goes through the platform layer rather than System.exit, so platform-specific
	 * shutdown applies here too.
	 */
	private static void exit(int exitCode) {
		PlatformSpecific.get().exit(exitCode);
	}

	public static void main(String[] args) throws IOException, InterruptedException, InvocationTargetException {
		boolean isRunning = false;
		Path configFile = null;
		
		//check if a .cfg file exists and if any process runs from the same folder
		List<Path> folderEntries;
		try (Stream<Path> entries = Files.list(applicationHelper.getApplicationFolder())) {
			folderEntries = entries.collect(Collectors.toList());
		}
		// Any ".cfg" entry becomes the config file, and if there are several, the last one listed
		// wins. Any entry whose name contains the marker counts as a running instance.
		for (Path p : folderEntries) {
			if (p.getFileName().toString().endsWith(".cfg")) {
				configFile = p;
			} else if (p.getFileName().toString().contains("_wallboard_desktop_client_")) {
				isRunning = true;
			} 
		}
		
		// Without a config file, main returns without calling exit and without touching anything.
		if (configFile == null) {
			return;
		}
		
		
		// First phase: the process that the user launched.
		if (!Arrays.asList(args).contains("-aotstep2")) {
			if (isRunning) {
				//is running from AppDir, abort
				exit(0);
			}
			
			//find place where to change, existence and java-option=
			List<String> configFileContent = Files.readAllLines(configFile);
			// Only an exact line "[JavaOptions]" matches; lines are inserted relative to this
			// index below.
			final int index = configFileContent.indexOf("[JavaOptions]");
			if (index == -1) {
				exit(0);
				return;
			}
			
			try (Writer log = Files.newBufferedWriter(Paths.get(System.getProperty("java.io.tmpdir"), "desktop_client_aot.log"))) {
				
				// Records whether the home directory existed before this run, so that only a
				// directory created by the warm-up is deleted at the end.
				boolean original = Files.exists(applicationHelper.getApplicationHome());
				// Looks at the second line after the header to decide whether option lines need
				// the "java-options=" prefix. The same prefix choice is used for every line
				// written below.
				boolean isJavaOption = configFileContent.get(index+2).startsWith("java-options=");
				
				
				
				final String javaOptionString = (isJavaOption ? "java-options=" : "")+"-Xshareclasses:nonfatal,persistent,readonly,name=wallboard_desktop_client,cacheDir=$APPDIR";
				
				// The snapshot is taken before the removal below, so the catch block can restore
				// the file exactly as it was read.
				List<String> originalContent = Lists.newArrayList(configFileContent);
				// Removes the first line equal to the final option, so it is not left in place
				// while the two temporary lines are active.
				configFileContent.remove(javaOptionString);
				
				List<String> newContent = Lists.newArrayList(configFileContent);
				
				//add line to prevent aot to be used
				newContent.add(index+1, (isJavaOption ? "java-options=" : "")+"-Xaot:count=0");
				
				//add cache again
				newContent.add(index+1, (isJavaOption ? "java-options=" : "")+"-Xshareclasses:nonfatal,persistent,name=wallboard_desktop_client,cacheDir=$APPDIR");
				
				//write new file
				Files.write(configFile, newContent);
				
				try {
					
					java.util.List<String> elements = PlatformSpecific.get().getCommandLineElements();
					
					// Throwing here goes to the catch below, which writes the original config back
					// and shows the error.
					if (elements == null || elements.isEmpty()) {
						throw new Exception("abort");
					}
					
					// The extra flag makes the child take the second phase of main.
					elements.add("-aotstep2");
					log.write("starting suprocess"+"\n");log.flush();
					
					// The child's stdout and stderr go to separate temp files, because this
					// process only polls whether it is alive.
					Process p = new ProcessBuilder(elements)
					.redirectOutput(Paths.get(System.getProperty("java.io.tmpdir"), "desktop_client_aot_step2_output.log").toFile())
					.redirectError(Paths.get(System.getProperty("java.io.tmpdir"), "desktop_client_aot_step2_error.log").toFile())
					.start();
					
					
					// The dialog is modeless and is never closed here; it disappears when this
					// process exits.
					SwingUtilities.invokeLater(() -> {
						PlatformSpecific.get().setDefaultLookAndFeel();
						final JDialog dialog = new JDialog();
						dialog.setIconImage(applicationHelper.getImage("applicationIcon.png").getImage());
						dialog.setTitle("Please wait");
				
						JPanel contentPanel = new JPanel();
						contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
				
						contentPanel.add(new JLabel("<html>Precompiling the application for your architecture.<br>This will take a minute or two."));
						dialog.setContentPane(contentPanel);
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						dialog.setModalityType(Dialog.ModalityType.MODELESS);
						dialog.setVisible(true);
					});
					
					boolean destroyed = false;
					//wait max 2 min for process to finish
					long wait = System.currentTimeMillis() + 2 * 60 * 1000;
					// Polls once per second. After 120000 ms it requests termination, allows 10
					// more seconds, and then kills the child forcibly.
					while(p.isAlive()) {
						Thread.sleep(1000);
						
						if (wait < System.currentTimeMillis()) {
							destroyed = true;
							log.write("destroying suprocess"+"\n");log.flush();
							p.destroy();
							
							wait = System.currentTimeMillis() + 10 * 1000;
							while(p.isAlive()) {
								Thread.sleep(1000);
								if (wait < System.currentTimeMillis()) {
									log.write("destroying suprocess forcibily"+"\n");log.flush();
									p.destroyForcibly().waitFor();
								}
							}
						}
					}
					log.write("wait done"+"\n");log.flush();
					
					// A timed-out child is not checked for its exit value. The flow then falls
					// through and writes the final config as on success.
					if (!destroyed) {
						if (p.exitValue() != 0) {
							throw new Exception("Process exitvalue ("+p.exitValue()+") mismatching.");
						}
					}
					
					//process done, uncache java options
					log.write("writing new config"+"\n");log.flush();
					List<String> cleanConfig = Lists.newArrayList(configFileContent);
					// The final config is the read content minus the removed line, with the
					// read-only option placed directly after the header.
					cleanConfig.add(index+1, javaOptionString);
					Files.write(configFile, cleanConfig);
				} catch (Exception e) {
					//write back the original config file
					
					log.write("exception "+e.getMessage()+"\n");log.flush();
					
					// On any failure, the file is returned to exactly its original lines before
					// the error is shown on the Swing thread.
					Files.write(configFile, originalContent);
					//show the error message
					SwingUtilities.invokeAndWait(() -> {
						applicationHelper.showError("Error creating AoT file. "+e.getMessage(), e, false);
					});
				}

				// The cleanup runs after both success and failure. A delete error is only logged.
				if (!original) {
					log.write("deleting apphome directory"+"\n");log.flush();
					//remove the app home dir if it was not already there
					try {
						Helper.deleteDirectory(applicationHelper.getApplicationHome());
					} catch (Exception e) {
						log.write("failed deleting apphome directory "+e.getMessage()+"\n");log.flush();
					}
				}
				log.write("exiting"+"\n");log.flush();
			}
			
			exit(0);
		} else  {
			
			// Second phase, running inside the relaunched child process.
			try (BufferedWriter log = Files.newBufferedWriter(Paths.get(System.getProperty("java.io.tmpdir"), "desktop_client_aot_step2.log"))) {
				try {
					long start = System.currentTimeMillis();
					log.write(LocalDateTime.now()+" - pre start"+"\n");log.flush();
					//this is starting the real AoT procedure and all the configuration screens must be opened to get compiled
					//start the offscreen version to be safe
					DesktopClient.main(new String[] {"-offscreen", "-blockupdate", "-ignoreAutostart", "-disableIPC"});

					log.write(LocalDateTime.now()+" - after main"+"\n");log.flush();
					
					//wait for at least one desktop client
					long waitMax = System.currentTimeMillis() + 30 * 1000;
					
					List<DesktopClient> desktopClients;
					
					// Polls every 100 ms for up to 30 s. On timeout it logs and carries on anyway.
					while ((desktopClients = DesktopClient.getDesktopClients()) == null || desktopClients.isEmpty()) {
						if (waitMax < System.currentTimeMillis()) {
							log.write("failed waiting for windows"+"\n");
							//no window got created - abort the mission guys ;-)
							break;
						}
						Thread.sleep(100);
					}		
					
					log.write(LocalDateTime.now()+" - after waiting for windows"+"\n");log.flush();		
					//get the settings of the desktopclient
					MutableObject<SettingsController> settingsController = new MutableObject<>();
					// Opening the settings must run on the FX thread. The holder passes the
					// controller back to this thread, and a failure exits with code 1.
					FXUtilities.jfxRunAndWait(() -> {
						try {
							SettingsController settings = SettingsController.showSettings(true);
							((Region)settings.getRootPane()).setPrefWidth(1080);
							((Region)settings.getRootPane()).setPrefHeight(610);
							settings.setScreenshotProcess(true);
							//get the reference so we can use it later in this thread
							settingsController.setValue(settings);
						} catch (Exception e) {	
							e.printStackTrace();
							try {
								log.write("Could not open settings, reason:"+"\n");
								e.printStackTrace(new PrintWriter(log));
								log.flush();
							} catch (IOException ex) {
								//ignore
							}
							exit(1);
						}
					});
					
					log.write(LocalDateTime.now()+" - after settings controller created"+"\n");log.flush();
					Thread.sleep(500);
					
					//pre load all categories
					SettingsController controller = settingsController.getValue();
					
					// A 100 s budget for all categories. Items reached after the deadline are
					// logged as skipped and not selected.
					long wait = System.currentTimeMillis() + 100 * 1000;
					for (TreeItem item : controller.getAvailableTreeItems()) {
						if (wait < System.currentTimeMillis()) {
							log.write(LocalDateTime.now()+" - skipping "+item+" because of time out"+"\n");
							continue;
						}
						log.write(LocalDateTime.now()+" - before selected "+item+"\n");log.flush();
						FXUtilities.jfxRunAndWait(() -> {
							controller.selectMenuItem(item, log);
						});
						log.write(LocalDateTime.now()+" - after selected "+item+", time: "+(System.currentTimeMillis() - start)+" ms"+"\n");
					}
					log.write(LocalDateTime.now()+" - done, time total: "+(System.currentTimeMillis() - start)+" ms");
				} catch (Exception e) {
					log.write(LocalDateTime.now()+" - Error: "+e.toString()+"\n");
					log.write(ExceptionUtils.getStackTrace(e));
				}
			}
			finally {
				// The log resource is closed, and thereby flushed, before this finally runs. The
				// child always exits with code 0, even after a logged error.
				exit(0);
				//we are done
			}
		}
	}
}
