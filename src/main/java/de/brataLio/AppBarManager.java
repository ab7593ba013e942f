/*
 * Publishes which screens and sides this process uses for app bars into a map shared between
 * processes, keyed per process. It reads all processes' entries back to tell whether a screen
 * already holds a bar. pushConfiguration writes this process's entry inside a begin/end modify
 * pair. getActiveBars turns every entry into screen index and side pairs, resolving both the
 * numeric screen format and the older WIDTHxHEIGHT format against the current displays.
 */
package de.brataLio;

import de.brataLio.config.WindowConfiguration;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Side;

/*
 * Shares the app bars of all running clients with each other.
 * 
 * 	Our data looks like this
 * 
 * 	<pid>@<host>
 * 		key: "executable"
 * 			value: path of the executable
 * 		
 * 		key: "bars"
 * 			value: [
 * 				{
 * 					"screen": "0",
 * 					"side": "LEFT"
 * 				},
 * 				{
 * 					"screen": "1",
 * 					"side": "LEFT"
 * 				}
 * 			]
 */
public class AppBarManager extends SharedMap.PIDBasedSharedMap {
	private static AppBarManager instance;
	
	/**
	 * Lazily creates one shared instance on first call.
	 */
	public static AppBarManager get() {
		if (instance == null) {
			instance = new AppBarManager();
		}
		return instance;
	}
	
	public AppBarManager() {
		super("AppBarManager.ipc");
	}
	
	public synchronized boolean screenAlreadyUsed(WindowConfiguration configuration) {
		return screenAlreadyUsed(configuration.getScreenObject().getIndex());
	}
	
	/**
	 * Passes false, so this process's own bars also count as using the screen.
	 */
	public synchronized boolean screenAlreadyUsed(int screenID) {
		List<AppBarScreenAndSide> existing = getActiveBars(false);
		
		for (AppBarScreenAndSide asas : existing) {
			if (asas.getScreenIndex() == screenID) {
				return true;
			}
		}
		
		return false;
	}
	
	/*
	 * Fetch all bars currently running 
	 */
	public synchronized List<AppBarScreenAndSide> getActiveBars(boolean ignoreMyself) {
		List<AppBarScreenAndSide> result = new ArrayList<>();
		
		Map<String, Map<String, Object>> data = (Map) getSharedMap();
		for (Map.Entry<String, Map<String,Object>> dataForPID : data.entrySet()) {
			if (ignoreMyself && dataForPID.getKey().equals(myPID)) {
				continue;
			}
			try {
				// A missing or malformed entry throws inside this try. That entry is logged and
				// skipped, but bars already added from it stay in the result.
				List<Map<String, Object>> bars = (List<Map<String, Object>>) dataForPID.getValue().get("bars");
				
				for (Map<String, Object> bar : bars) {
					String screen = (String)bar.get("screen");
					Side side = Side.valueOf((String)bar.get("side"));
					
					//need a solution for adoptation on changes - only if the same physical screen layout are used this works
					GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
					GraphicsDevice devices[] = env.getScreenDevices();
					int realScreenIndex = 0;
					// The old format is matched against the first display with the same width and
					// height. For example, "1920x1080" with displays 2560x1440 and 1920x1080
					// resolves to index 1. With no match, index 0 is used.
					if (screen.contains("x")) {
						//for backward compatibility with the WIDTHxHEIGHT format
						String[] split = screen.split("x");
						int screenWidth = Integer.parseInt(split[0]);
						int screenHeight = Integer.parseInt(split[1]);
						
						//find out the screen index for the new system
						int counter = 0;
						outerFor:
						for (GraphicsDevice device : devices) {

							Rectangle bounds = device.getDefaultConfiguration().getBounds();
							if (bounds.width == screenWidth && bounds.height == screenHeight) {
								realScreenIndex = counter;
								break outerFor;
							}
							counter++;
						}
					} else {
						// An out-of-range index is logged, and the bar is still added with index
						// 0.
						int index = Integer.parseInt(screen);
						if (index < 0) {
							logger.error("Screen index {} < 0.", index);
						} else if (index >= devices.length) {
							logger.error("Screen index {} > screens.size ({}).", index, devices.length);
						} else {
							realScreenIndex = index;
						}
					}
					AppBarScreenAndSide asas = new AppBarScreenAndSide(realScreenIndex, side);
					result.add(asas);
				}
			} catch (Exception e) {
				logger.error("Error processing entry.", e);
			}
		}
		
		return result;
	}
	
	public synchronized void pushConfiguration() {
		
		// The finally block ends the modification on every path, including the early return below.
		Map<String, Map<String, Object>> data = (Map) beginModifyingSharedMap();
		
		try {
			//get current process configuration
			for (Map.Entry<String,Map<String,Object>> dataForPID : data.entrySet()) {
				if (dataForPID.getKey().equals(myPID)) {
					// The existing bars list is cleared and refilled in place, so the entry
					// already in the map is updated without being replaced.
					pushConfiguration((List)dataForPID.getValue().get("bars"));
					return;
				}
			}
			
			//if we reach here this data is not available create an entry
			List<Map<String, Object>> bars = new ArrayList<>();
			pushConfiguration(bars);
			
			Map<String, Object> map = new HashMap<>();
			map.put("executable", getMyExecutable());
			map.put("bars", bars);
			data.put(myPID, map);
		} finally {
			endModifyingSharedMap();
		}
	}
	
	/**
	 * Only clients that have a Swing window and an app-bar configuration are written. The screen
	 * is always stored as an index string, never as WIDTHxHEIGHT.
	 */
	private void pushConfiguration(List<Map<String, Object>> bars) {
		bars.clear();
		
		/*
		 * Save the screen and the side on which the appbar resides 
		 */
		for (DesktopClient dc : DesktopClient.getDesktopClients()) {
			if (dc.getSwingWindow() != null) {
				WindowConfiguration config = dc.getConfiguration();
				if (config.isAppBar()) {
					HashMap<String, Object> bar = new HashMap<>();
					bar.put("screen", String.valueOf(config.getScreenObject().getIndex()));
					bar.put("side", config.getAppBarSide().toString());
					bars.add(bar);
				}
			}
		}
	}
	
	/**
	 * A value pair with equality over screen index and side, so equal bars from different entries
	 * compare equal.
	 */
	public static class AppBarScreenAndSide {
		protected int screenIndex;
		protected Side side;
		
		public AppBarScreenAndSide(int screenIndex, Side side) {
			super();
			this.screenIndex = screenIndex;
			this.side = side;
		}
		public int getScreenIndex() {
			return screenIndex;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + screenIndex;
			result = prime * result + ((side == null) ? 0 : side.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AppBarScreenAndSide other = (AppBarScreenAndSide) obj;
			if (screenIndex != other.screenIndex)
				return false;
			if (side != other.side)
				return false;
			return true;
		}
	}
}
