package de.brataLio.platform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.Platform;
import com.sun.jna.PointerType;
import com.sun.jna.platform.WindowUtils;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.ScreenReaderInterface;
import de.brataLio.config.BorderType;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.config.WindowIdentifier;
import de.brataLio.platform.windows.PlatformWindows32;
import de.brataLio.platform.windows.PlatformWindows64;
import de.brataLio.swing.SwingWindow;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Side;
import javafx.stage.Stage;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlatformSpecific {
	/**
	 * Plain pid and name pair as returned by getProcessList. Inside this file it shadows
	 * java.lang.Process.
	 */
	public static class Process {
		protected int pid;
		protected String name;
		
		public int getPid() {
			return pid;
		}
		public void setPid(int pid) {
			this.pid = pid;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Process(int pid,String name) {
			super();
			this.pid = pid;
			this.name = name;
		}
	}
	protected Logger logger=LogManager.getLogger(getClass());
	
	protected static PlatformSpecific instance;
	boolean restarting;
	protected String lookAndFeelClassName;
	
	static {
		// Chosen once when the class loads. Windows is split by JVM bitness; any system that is
		// neither Windows, Mac nor Linux gets the Posix variant.
		if (Platform.isWindows()) {
			if (Platform.is64Bit()) {
				instance = new PlatformWindows64();
			} else {
				instance = new PlatformWindows32();
			}
		} else if (Platform.isMac()) {
			instance = new PlatformMAC();
		} else if (Platform.isLinux()) {
			instance = new PlatformLinux();
		} else  {
			instance = new PlatformPosix();
		}
	}
	
	public static PlatformSpecific get() {
		return instance;
	}
	
	protected PlatformSpecific() {
		// Runs from the constructor while the static instance is being created. An override
		// therefore runs before the subclass's own fields are initialised.
		initPlatformMouseListener();
	}
	
	public void setUserFirstName(String userName) {
		// Write errors are swallowed and not reported to the caller.
		try {
			try (Writer w = Files.newBufferedWriter(DesktopClient.getApplicationHelper().getApplicationHome().resolve("userName.txt"))) {
				w.write(userName);
			}
		} catch (IOException e) {
			//Name is simply not stored
		}
	}
	
	public String getUserFirstName() {
		//Try to auto derive first name probability from user name on system
		String firstName = Strings.nullToEmpty(System.getProperty("user.name"));
		// Accepts the user name only if it has exactly one dot, with at least three characters
		// before it and two after. Example: "abcd.efgh" yields "abcd"; "ab.cdef" and "a.b.c" fall
		// through to the saved file.
		int space = firstName.indexOf('.');
		if (space>2 && space<firstName.length()-2 && firstName.lastIndexOf('.')==space) {
			return firstName.substring(0, space);
		}

		//Else read user customized first name from previously saved config:
		Path userNameFile = DesktopClient.getApplicationHelper().getApplicationHome().resolve("userName.txt");
		// A missing or unreadable file yields null.
		try (BufferedReader r = Files.newBufferedReader(userNameFile)) {
			return Strings.emptyToNull(r.readLine());
		} catch (IOException e) {
			//No saved first name available
			return null;
		}
	}
	
	public void initPlatformMouseListener() {
		new PollingMouseListener();
	}

	public void bringWindowToTop(SwingWindow w) {
		bringWindowToTop(w.getWindow()); //calls w.toFront();
	}

	public void bringWindowToTop(Window w) {
		w.toFront();
	}

	public void bringWindowToTop(Stage w) {
		// JavaFX stages also request focus, unlike the AWT variant.
		w.toFront();
		w.requestFocus();
	}
	
	public void unRegisterAsAppBar(SwingWindow dc) {
		logger.error("Feature unRegisterAsAppBar not supported on this platform.");
	}
	
	/**
	 * Should add space for appBar after registerAsAppBar was called before to given rectangle's bounds 
	 */
	public void addAppBarSpaceToScreenRectangle(DesktopClient dc,Rectangle rect) {
		
	}
	
	public int getAppBarSpace(DesktopClient dc) {
		return 0;
	}

	/**
	 * May be used to implement in {@link #addAppBarSpaceToScreenRectangle(DesktopClient, Rectangle)}
	 *  
	 * @param side
	 * @param rect
	 * @param barHeight
	 */
	public void addSpaceToScreenRectangle(Side side, Rectangle rect, int barHeight) {
		// Grows rect toward the given side; for TOP and LEFT the origin moves back as well.
		// Example: (0,40,1920,1040) with TOP and 40 becomes (0,0,1920,1080). A zero or negative
		// height or a null side changes nothing.
		if (barHeight>0) {
			if (Side.RIGHT.equals(side)) {
				rect.width+=barHeight;
			} else if (Side.BOTTOM.equals(side)) {
				rect.height+=barHeight;
			} else if (Side.TOP.equals(side)) {
				rect.y-=barHeight;
				rect.height+=barHeight;
			} else if (Side.LEFT.equals(side)) {
				rect.x-=barHeight;
				rect.width+=barHeight;
			}
		}
	}
	
	/**
	 * Registers the window as an appBar; not supported by default.
	 * 
	 * @param dc
	 * @param size Size given by frame (either width or height as appBar will have 100% size on the unused second dimension)
	 */
	public void registerAsAppBar(DesktopClient dc,Dimension size,WindowConfiguration winConf) {
		logger.error("Feature registerAsAppBar is not supported on this platform.");
	}
	
	public void setOpacity(SwingWindow w,float f) {
		// Only undecorated windows try the AWT opacity. If that throws, and for every decorated
		// window, the JNA route below is used.
		if (w.isUndecorated()) {
			try {
				w.getWindow().setOpacity(f);
				return;
			} catch (IllegalComponentStateException | UnsupportedOperationException e) {
				logger.error("Could not set opacity",e);
			}
		} 
		setOpacity(w.getWindow(), f);
	}

	public void setOpacity(Window w,float f) {
		// On Mac nothing is done. The property is set only around the setWindowAlpha call.
		if (!Platform.isMac()) {
			try {
				System.setProperty("sun.java2d.noddraw", "true");
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			//Requires jna:
			WindowUtils.setWindowAlpha(w, f);
			
			try { //Remove property in any case again
				System.getProperties().remove("sun.java2d.noddraw");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
	}

	/**
	 * @param w
	 * @param action
	 * @return Listener to remove or null if already displayable
	 */
	public HierarchyListener whenDisplayable(final Window w,final Runnable action) {
		// If the window is already displayable, the action runs synchronously and null is
		// returned. Otherwise the listener fires once, on the first change to displayable,
		// removing itself before running the action. The returned listener lets the caller cancel
		// before that.
		if (w.isDisplayable()) {
			//Execute General - Will NOT be executed later:
			action.run();
		} else {
			HierarchyListener listener = new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0
							&& e.getComponent().isDisplayable()) {
						e.getComponent().removeHierarchyListener(this);
						action.run();
					}
				}
			};
			w.addHierarchyListener(listener);
			return listener;
		}
		return null;
	}
	
	/**
	 * E.g. when there is a SwingWindow always on top
	 * 
	 * @param w
	 * @param clickable
	 */
	public void setWindowClickable(SwingWindow w,boolean clickable) {
		setWindowClickable(w.getWindow(), clickable);
	}
	
	/**
	 * @param w
	 * @param clickable Has to be false to implement for e.g. always on top windows having a specific window listener on top of them
	 */
	public void setWindowClickable(final Window w,boolean clickable) {
		logger.error("Feature setWindowClickable not supported on this platform.");
	}
	
	/**
	 * @return List of Process
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public List<Process> getProcessList() throws IOException, InterruptedException {
		logger.error("Feature getProcessList not supported on this platform.");
		return null;
	}
	
	/**
	 * @return The id of the current process
	 */
	public int getPid() {
		// Pids beyond the int range are truncated by the cast.
		return (int)ProcessHandle.current().pid();
	}
	
	/**
	 * Wait until all processes from the given list of pids terminated
	 * 
	 * @param pids
	 * @param timeout
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void waitForProcessesEnded(List<Integer> pids,int timeout) throws IOException, InterruptedException {
		// The timeout is in milliseconds. The list is re-read on every pass, and any still-running
		// pid costs a 100 ms sleep. The method returns silently when no pid is found or the
		// deadline passes, so a timeout of zero or less still checks once. It needs a platform
		// whose getProcessList returns a list.
		long end=System.currentTimeMillis()+timeout;
		boolean found;
		do {
			found=false;
			for (Process proc:getProcessList()) {
				if (pids.contains(proc.getPid())) {
					found=true;
					Thread.sleep(100);
					break; //skip to next loop
				}
			}
		} while (found && end>System.currentTimeMillis());
	}
	
	public BufferedImage getScreenshot(Rectangle rectangle) {
		return MyRobot.getRobot().createScreenCapture(rectangle);
	}
	
	public void setWindowBackgroundBlurring(WindowConfiguration wc,Window w,boolean blurringAlpha) {
		//Nothing per default
	}
	
	public boolean isJava17OrLower() {
		// Spec versions such as "1.7" give true; "1.8", "11" or "17" give false. A value that does
		// not parse as a double throws NumberFormatException.
		double v = Double.parseDouble(System.getProperty("java.specification.version"));
		if (v<1.8) {
			return true;
		}
		return false;
	}
	
	public void start() {
		
	}
	
	public void stop() {
		
	}
	
	/**
	 * May be for all users or only for current user, as decided by the current implementation.
	 * @param autoStartEnabled
	 */
	public void setAutoStart(boolean autoStartEnabled) {
		//Nothing
	}
	
	/**
	 * @return The absolute path to the current executable i.e. current java.exe or <application>.exe or <whatever>.sh
	 */
	public String getExecutable() {
		return null;
	}
	
	/**
	 * @return The absolute path to the executable for the given process, i.e. java.exe or <application>.exe or <whatever>.sh
	 */
	public String getExecutable(int pid) throws ProcessOpenFailedException {
		return null;
	}
	
	/**
	 * Get the elements of the command line that started the current process
	 * 
	 * If not supported, returns null
	 * 
	 * @return
	 */
	public List<String> getCommandLineElements() {
		return null;
	}
	
	public final String getCommandLine() {
		return Helper.joinCommandLineElements(getCommandLineElements());
	}
	
	public boolean isRestarting() {
		return restarting;
	}
	
	/**
	 * Use the given current command line elements and add/change some arguments
	 * 
	 * @param additionalCommandLineElements Inserted directly after the executable
	 * @param additionalJVMParameters Appended at the end
	 * @throws IOException 
	 */
	public void restartApplication(List<String> additionalCommandLineElements,String... additionalJVMParameters) throws IOException {
		// Only the first call restarts. restarting is set only after the new process has started,
		// so a failing start leaves it false and allows another attempt.
		if (!restarting) {
			List<String> commLineElements = getCommandLineElements();
			Preconditions.checkNotNull(commLineElements, "args are null");
			ArrayList<String> allCls = new ArrayList<>();  
			allCls.addAll(commLineElements);
			if (additionalCommandLineElements!=null) {
				// Index 1 puts the extra elements right after the executable, in their given
				// order. Example: [java, -cp, a.jar, Main] plus [-Xmx1g] gives [java, -Xmx1g, -cp,
				// a.jar, Main]. The varargs then go after Main.
				int idx = 1;
				for (String el : additionalCommandLineElements) {
					allCls.add(idx++,el);
				}
			}
			if (additionalJVMParameters!=null) {
				Collections.addAll(allCls, additionalJVMParameters);
			}
			if (logger.isInfoEnabled()) {
				logger.info("Starting process: {}", Helper.joinCommandLineElements(allCls));
			}
			ProcessBuilder processBuilder = new ProcessBuilder(allCls);
			// Fully qualified because the nested Process class shadows java.lang.Process here.
			java.lang.Process process = processBuilder.start();
			Helper.closeProcess(process);
			restarting=true;
			DesktopClient.getApplicationHelper().exit("restartApplication called");
		}
	}
	
	public int getOffscreenY() {
		return Short.MIN_VALUE;
	}
	
	protected boolean setLookAndFeelIfNotAlreadySet(String lookAndFeelClassName) {
		// The name is recorded before the attempt, so a failed set still returns true and is not
		// retried for the same name. Objects.equals lets null match null.
		if (!Objects.equals(lookAndFeelClassName, this.lookAndFeelClassName)) {
			this.lookAndFeelClassName=lookAndFeelClassName;
			try {
				UIManager.setLookAndFeel(lookAndFeelClassName);
			} catch (Exception e) {
				logger.error("Error setting LookAndFeel: {}", lookAndFeelClassName, e);
			}
			return true;
		}
		return false;
	}
	
	protected void setNimbusLookAndFeel() {
		//Set nimbus look and feel if present
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			if ("Nimbus".equals(info.getName())) {
				setLookAndFeelIfNotAlreadySet(info.getClassName());
				return;
			}
		}
	}
	
	protected boolean setSystemLookAndFeel() {
		return setLookAndFeelIfNotAlreadySet(UIManager.getSystemLookAndFeelClassName());
	}
	
	
	/**
	 * Set the standard look and feel for all windows and popups.
	 * Currently the {@link #setSystemLookAndFeel()} is used, but this could be changed here for all windows and popups.
	 */
	public void setDefaultLookAndFeel() {
		setSystemLookAndFeel();
	}
	
	/**
	 * Set a standard look and feel specifically for the current window. The standard look and feel currently is the {@link #setSystemLookAndFeel()}.
	 */
	public void setWindowLookAndFeel(WindowConfiguration wc) {
		setSystemLookAndFeel();
	}
	
	/**
	 * Patching for lookAndFeel
	 * 
	 * @param w
	 * @param wc
	 */
	public void patchWindowForPlatform(SwingWindow w,WindowConfiguration wc) {
		
	}

	/**
	 * Patching after close/open/...
	 *  
	 * @param w
	 * @param wc
	 */
	public void patchWindowForChangedParent(SwingWindow w,WindowConfiguration wc) {
		
	}
	
	public void addScreenReaderListener(SwingWindow w,ScreenReaderInterface sri) {
		
	}
	
	/**
	 * Will store actions in the "runWhenWindowStopsMovingOrSizing" property in the given window
	 * 
	 * @param frame
	 * @param run
	 */
	public void runWhenWindowStopsMovingOrSizing(final SwingWindow frame, final Runnable run) {
		// The default check is mouse-over only. While it holds, runs are queued in a per-window
		// list stored under the property key, and one 100 ms Swing timer polls. When the condition
		// ends, the timer stops, the property is removed and the queued runs execute in order on
		// the event thread. A run already queued is neither added nor executed twice.
		List runnables = (List) frame.get("runWhenWindowStopsMovingOrSizing");
		if (isWindowMovingOrSizingOrMouseOver(frame)) {
			if (runnables==null) {
				runnables=new ArrayList<>();
				frame.put("runWhenWindowStopsMovingOrSizing", runnables);
				Timer t;
				final List listWatcheds=runnables;
				(t=new Timer(100, ev -> {
					if (!isWindowMovingOrSizingOrMouseOver(frame)) {
						((Timer)ev.getSource()).stop();
						// Removed before running, so a runnable that calls back in starts a new
						// list and timer instead of appending to this one.
						frame.remove("runWhenWindowStopsMovingOrSizing");
						for (Object r : listWatcheds) {
							((Runnable)r).run();
						}
					}
				})).setRepeats(true);
				t.setCoalesce(true);
				t.start();
			}
			if (!runnables.contains(run)) {
				runnables.add(run);
			}
		} else if (runnables==null || !runnables.contains(run)) {
			// Reached when the run is not queued. A run still queued from an earlier call is
			// skipped here because the pending timer will run it.
			run.run();
		}
	}
	
	public void dontRunWhenWindowStopsMovingOrSizing(final SwingWindow frame, final Runnable run) {
		// Only drops a still-pending run. The timer keeps polling until the condition ends and
		// then runs whatever is left.
		List runnables = (List) frame.get("runWhenWindowStopsMovingOrSizing");
		if (runnables!=null) {
			runnables.remove(run);
		}
	}
	
	/**
	 * Returns true if the mouse pointer is over the window
	 * @return
	 */
	public boolean isWindowMovingOrSizingOrMouseOver(SwingWindow frame) {
		return frame.getBounds().contains(MouseInfo.getPointerInfo().getLocation());
	}

	/**
	 * Keeps the window in the background; nothing is done per default.
	 * 
	 * @param w
	 * @param wc
	 */
	public void setWindowAlwaysInBackground(final SwingWindow w,WindowConfiguration wc) {
		//Nothing specific per default
	}

	/**
	 * @param w
	 * @param always
	 * @param wc
	 */
	public void setWindowAlwaysOnTop(SwingWindow w,boolean always,WindowConfiguration wc) {
		w.getWindow().setAlwaysOnTop(always);
	}
	
	public Rectangle getWindowBounds(WindowIdentifier wId) {
		PointerType handle;
		// Null when the platform resolves no handle, which in this base class is always the case.
		if ((handle=getWindowHandle(wId))!=null) {
			return getWindowBounds(handle, null);
		}
		return null;
	}

	public Rectangle getWindowBounds(PointerType window, Rectangle rect) {
		//Implement on each platform
		return null;
	}

	public boolean isWindowMatching(PointerType handle, WindowIdentifier wId) {
		//Implement on each platform
		return false;
	}
	
	public boolean isWindowAlwaysOnTop(PointerType wndHandle) {
		//Implement on each platform
		return false;
	}

	public PointerType getWindowHandle(WindowIdentifier wId) {
		//Implement on each platform
		return null;
	}
	
	protected volatile WindowWatcher windowWatcher;
	
	/**
	 * Double-checked locking on the volatile field creates at most one watcher per instance, via
	 * the overridable createWindowWatcher on first use.
	 */
	protected WindowWatcher getWindowWatcher() {
		if (windowWatcher==null) {
			synchronized (this) {
				if (windowWatcher==null) {
					windowWatcher=createWindowWatcher();
				}
			}
		}
		return windowWatcher;
	}
	
	protected WindowWatcher createWindowWatcher() {
		return new PollingWindowWatcher();
	}
	
	public void addWindowPropertiesChangedListener(WindowIdentifier wId,WindowWatcher.WindowChangedListener wcl) {
		//Register a watcher service (of platform-specific-kind) for windowProperties of this window
		getWindowWatcher().addWatcher(wId, wcl);
	}

	public void removeWindowPropertiesChangedListener(WindowWatcher.WindowChangedListener wcl) {
		getWindowWatcher().removeWatcher(wcl);
	}

	public WindowIdentifier getWindowFromPoint(int x, int y) {
		return null;
	}
	
	public List<Integer> getPressedKeys() {
		return null;
	}
	
	public String mapKey(int keyCode) {
		return null;
	}
	
	public Insets getWindowBorderInsetsToIgnore(BorderType type) {
		return new Insets(0,0,0,0);
	}
	
	public void exit(int code) {
		// System.exit does not return, so the watchdog is stopped first.
		DesktopClient.stopWatchDog();
		System.exit(code);
	}
	
	public void patchWindowPosition(final SwingWindow window,boolean before,Rectangle origBounds) {
		
	}
	
	public boolean isHittingWindow(Point origPosition, SwingWindow w) {
		return w.getBounds().contains(origPosition);
	}
	
	public void preventZOrderBreakageOnShow(SwingWindow window) {
		
	}
	
	public Path showFileDialog(Window parent,boolean save,String... extensionDescriptionProposalPairs) {
		// Without a parent, a temporary zero-size undecorated frame with the application icon and
		// title owns the dialog. It is disposed in finally, also when the dialog throws.
		boolean disposeAfterAll=false;
		if (parent==null) {
			disposeAfterAll=true;
			parent = new JFrame();
			((JFrame)parent).setIconImage(DesktopClient.getApplicationHelper().getImage("applicationIcon.png").getImage());
			((JFrame)parent).setTitle(DesktopClient.getApplicationHelper().getApplicationName());
			parent.setBounds(0,0,0,0);
			((JFrame)parent).setUndecorated(true);
			((JFrame)parent).setLocationRelativeTo(null);
			parent.setVisible(true);
		}
		try {
			return showFileDialogInternal(parent, save, extensionDescriptionProposalPairs);
		} finally {
			if (disposeAfterAll) {
				parent.dispose();
			}
		}
	}
	
	/**
	 * Shows a save dialog if save is true, otherwise an open dialog
	 * 
	 * @param frame
	 * @param save
	 * @param extensionDescriptionProposalPairs Pairs of description and extension
	 * @return The selected file or null
	 */
	protected Path showFileDialogInternal(Window frame, boolean save, String... extensionDescriptionProposalPairs) {
		JFileChooser chooser = new JFileChooser();
		chooser.setAcceptAllFileFilterUsed(false);
		// Arguments alternate description and extension. An odd count throws
		// ArrayIndexOutOfBoundsException at the last description. The all-files filter is off, so
		// only the listed extensions are offered.
		for (int i=0;i<extensionDescriptionProposalPairs.length;i+=2) {
			chooser.addChoosableFileFilter(new FileNameExtensionFilter(extensionDescriptionProposalPairs[i], extensionDescriptionProposalPairs[i+1]));
		}

		if (save) {
		    int returnVal = chooser.showSaveDialog(frame);
		    if(returnVal == JFileChooser.APPROVE_OPTION) {
		       return chooser.getSelectedFile().toPath();
		    }
		} else {
		    int returnVal = chooser.showOpenDialog(frame);
		    if(returnVal == JFileChooser.APPROVE_OPTION) {
		       return chooser.getSelectedFile().toPath();
		    }
		}
		// Cancelling, an error or closing the dialog returns null.
		return null;
	}
	
	public void openFile(Path path) throws Exception {
		if (Desktop.isDesktopSupported()) {
			Desktop.getDesktop().open(path.toFile());
		} else {
			// An unavailable desktop API is reported as a plain Exception.
			throw new Exception("Unsupported opperation system");
		}
	}
	
	public void preWindowDispose(SwingWindow w) {
		
	}
}
