/*
 * Shares window placement between running processes through a PID-keyed SharedMap file named
 * TaskBarManager.ipc in the temp directory. Each process entry holds its executable and a
 * "windows" map from window name to x, y, width, height and opaque. setWindowInfo writes this
 * process's window under the file lock. The query methods open the map through
 * beginModifyingSharedMap only to get a locked, freshly read copy, and release it with
 * cancelModifyingSharedMap so the file is not rewritten.
 */
package de.brataLio;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskBarManager extends SharedMap.PIDBasedSharedMap
{
	/**
	 * Lazily created single instance; creation is not synchronized.
	 */
	private static TaskBarManager get;
	public static TaskBarManager get()
	{
		if(get == null)
		{
			get = new TaskBarManager();
		}
		return get;
	}
		
	public TaskBarManager()
	{
		super("TaskBarManager.ipc");
	}

	public List<Rectangle> getOpaqueRectangles()
	{
		List<Rectangle> result = new ArrayList<>();
		Map<String, Object> sharedMap = beginModifyingSharedMap();
		try
		{
			//the data in the map should ideally be stored as its own objects instead of map and list.

			for (Map.Entry<String, Object> processEntry : sharedMap.entrySet())
			{
				Map<String, Object> process = (Map<String, Object>)processEntry.getValue();
				Map<String, Map<String, Object>> windows = (Map<String, Map<String, Object>>)process.get("windows");
				for(Map.Entry<String, Map<String, Object>> windowEntry : windows.entrySet())
				{
					Map<String, Object> window = windowEntry.getValue();
					// Windows without an opaque flag count as not opaque, and missing coordinates
					// default to 0.
					if(Helper.getAsBoolean(window.get("opaque"), false))
					{
						Rectangle r = new Rectangle();
						r.x = Helper.getAsInteger(window.get("x"), 0);
						r.y = Helper.getAsInteger(window.get("y"), 0);
						r.width = Helper.getAsInteger(window.get("width"), 0);
						r.height = Helper.getAsInteger(window.get("height"), 0);
						result.add(r);
					}
				}
			}
		}
		finally
		{
			// do NOT modify the map!
			cancelModifyingSharedMap();
		}
		return result;
	}
	
	public int getTotalInsets(String key)
	{
		Map<String, Object> sharedMap = beginModifyingSharedMap();
		try
		{
			int result = 0;

			for (Map.Entry<String, Object> processEntry : sharedMap.entrySet())
			{
				Map<String, Object> process = (Map<String, Object>)processEntry.getValue();
				Map<String, Map<String, Object>> windows = (Map<String, Map<String, Object>>)process.get("windows");
				for(Map.Entry<String, Map<String, Object>> windowEntry : windows.entrySet())
				{
					Map<String, Object> window = windowEntry.getValue();
					// The compound assignment narrows to int at each step, so values 12.7 and 30.2
					// sum to 12 and then 42. A window without this key fails on unboxing, and the
					// exception propagates after the finally releases the lock.
					result += ((Double)window.get(key)).doubleValue();
				}
			}
			return result;
		}
		finally
		{
			cancelModifyingSharedMap();
		}
	}
	
	
	/**
	 * Sums the key over the windows iterated before this process's receiverWindow, in the map's
	 * iteration order; for example, windows with 30 and 20 visited before it give 50. If that
	 * window is never reached, the result equals getTotalInsets.
	 */
	public int getInsetsUntil(String receiverWindow, String key)
	{
		Map<String, Object> sharedMap = beginModifyingSharedMap();
		try
		{
			int result = 0;
			
			for (Map.Entry<String, Object> processEntry : sharedMap.entrySet())
			{
				Map<String, Object> process = (Map<String, Object>)processEntry.getValue();
				Map<String, Map<String, Object>> windows = (Map<String, Map<String, Object>>)process.get("windows");
				for(Map.Entry<String, Map<String, Object>> windowEntry : windows.entrySet())
				{
					if(processEntry.getKey().equals(myPID) && windowEntry.getKey().equals(receiverWindow))
						return result;
					
					Map<String, Object> window = windowEntry.getValue();
					result += ((Double)window.get(key)).doubleValue();
				}
			}
			return result;
		}
		finally
		{
			cancelModifyingSharedMap();
		}
	}
	
	synchronized public void setWindowInfo(String name, Rectangle rec, boolean opaque)
	{
		Map<String, Object> sharedMap = beginModifyingSharedMap();
		try
		{
			// The process and windows entries are created on demand, and the executable is
			// recorded so the PID cleanup can drop entries whose PID now runs a different program.
			Map<String, Object> process = (Map<String, Object>)sharedMap.get(myPID);
			if(process == null)
			{
				process = new HashMap<>();
				process.put("executable", getMyExecutable());
				sharedMap.put(myPID, process);
			}
			Map<String, Map<String, Object>> windows = (Map<String, Map<String, Object>>)process.get("windows");
			if(windows == null)
			{
				windows = new HashMap<>();
				process.put("windows", windows);
			}
			Map<String, Object> window = windows.get(name);
			if(window == null)
			{
				window = new HashMap<>();
				windows.put(name, window);
			}
			window.put("x", rec.x);
			window.put("y", rec.y);
			window.put("width", rec.width);
			window.put("height", rec.height);
			window.put("opaque", opaque);
			// Serializes and writes the map, then unlocks and closes the file; on an exception the
			// changes are dropped through cancel and the exception is rethrown.
			endModifyingSharedMap();
		}
		catch(Exception e)
		{
			cancelModifyingSharedMap();
			throw e;
		}
	}
}
