package de.brataLio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.ProcessOpenFailedException;

import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SharedMap
{
	public static class PIDBasedSharedMap extends SharedMap
	{
		protected String myPID;
		
		public PIDBasedSharedMap(String name)
		{
			super(name);
			
			try
			{
				myPID = String.valueOf(PlatformSpecific.get().getPid());
			}
			catch(Exception e)
			{
				logger.error("Error getting my pid", e);
			}

			cleanSharedMap();
			logger.info("After cleaning map has {} entries.", getSharedMap().size());
		}
		
		synchronized private void cleanSharedMap()
		{
			Map<String, Object> sharedMap = super.getSharedMap();
			try
			{
				List<String> pidsFromSystem = PlatformSpecific.get().getProcessList().stream().map(o -> String.valueOf(o.getPid())).collect(Collectors.toList());
				pidsFromSystem.remove(myPID);
				
				//walk through the shared list of pids and remove those where the pid can't be found or does refer to a different executable.
				List<Object> pidsToRemove = new ArrayList<>();
				for (Map.Entry<String, Object> entry : sharedMap.entrySet())
				{
					//does the map entry's key refer to a pid that can't be found? If yes, remove it.
					if(!pidsFromSystem.contains(entry.getKey()))
					{
						pidsToRemove.add(entry.getKey());
						continue;
					}
					String executableFromMap = null;
					try
					{
						Map<String, Object> details = (Map<String, Object>)entry.getValue();
						executableFromMap = (String)details.get("executable");
					}
					catch(Exception e)
					{
						//getting the executable from the map failed? Remove it.
						pidsToRemove.add(entry.getKey());
					}
					
					try
					{
						//pid exists. But what is the executable of that pid? If it is different from the executable stored in the map
						//, then remove it too.
						if(executableFromMap != null)
						{
							String executableFromSystem = PlatformSpecific.get().getExecutable(Integer.parseInt(entry.getKey()));
							if(executableFromSystem != null && !executableFromSystem.equals(executableFromMap))
								pidsToRemove.add(entry.getKey());
						}
					}
					catch(ProcessOpenFailedException e)
					{
						//process vanished? Remove it!
						pidsToRemove.add(entry.getKey());
					}
					catch(Exception e)
					{
						//getting executable failed? We ignore this.
					}
				}
				//remove all.
				Map<String, Object> sharedMapChanging = beginModifyingSharedMap();
				try
				{
					for(Object pidToRemove : pidsToRemove)
					{
						sharedMapChanging.remove(pidToRemove);
					}
				}
				finally
				{
					endModifyingSharedMap();
				}
			}
			catch(Exception e)
			{
				//an error occured while retrieving current pids.
				logger.error("Error cleaning old pids", e);
			}
		}

		protected String getMyExecutable()
		{
			try
			{
				return String.valueOf(PlatformSpecific.get().getExecutable());
			}
			catch(Exception e)
			{
				logger.error("Error getting my executable", e);
			}
			return null;
		}
	}
	
	protected final Logger logger = LogManager.getLogger(getClass());
	
	protected Path path;

	protected Map<String, Object> sharedMap = new HashMap<>();
	
	protected long lastRead;
	
	protected RandomAccessFile raf;
	
	protected Gson gson;
	{
		GsonBuilder builder = new GsonBuilder();
		builder = builder.setPrettyPrinting();
		gson = builder.serializeNulls().create();
	}
	
	public SharedMap(String name)
	{
		path = Paths.get(System.getProperty("java.io.tmpdir"), name);
		logger.info("initialized with {}", path);
	}

	protected void lockRAF(RandomAccessFile raf) throws Exception
	{
		try
		{
			raf.getChannel().lock();
		}
		catch(OverlappingFileLockException o)
		{
			//retry in a loop for 3 seconds.
			long endTime = System.currentTimeMillis() + 3000l;
			while(true)
			{
				try
				{
					raf.getChannel().lock();
					break;
				}
				catch(OverlappingFileLockException oo)
				{
				}
				Thread.sleep(10);
				if(endTime < System.currentTimeMillis())
				{
					throw new Exception("could not lock RAF!");
				}
			}
		}
	}
	
	synchronized public Map<String, Object> getSharedMap()
	{
		if(raf != null)
		{
			//currently opened for modifying: just return the modified map!
			return sharedMap;
		}
		try
		{
			long lastModified = Files.getLastModifiedTime(path).toMillis();
			if(lastModified > lastRead)
			{
				try(RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw"))
				{
					lockRAF(raf);
					readSharedMapFromRandomAccessFile(raf);				
					//take the time before reading because there might be a change while reading!
					lastRead = lastModified;
				}
			}
		}
		catch(Exception e)
		{
			//ignore
		}
		return sharedMap;
	}
	
	protected Class<? extends Map> getMapClass()
	{
		return HashMap.class;
	}

	private void readSharedMapFromRandomAccessFile(RandomAccessFile raf)
	{
		try
		{
			String json = Helper.convertRandomAccessFileToString(raf);
			if(json.length() > 0)
			{
				Map<String, Object> newOne = gson.fromJson(json, getMapClass());
				if(newOne != null)
				{
					sharedMap = newOne;
				}
			}
		}
		catch(Exception e)
		{
			//ignore
		}
	}
	
	synchronized public Map<String, Object> beginModifyingSharedMap()
	{
		if(raf != null)
		{
			logger.error("This should not happen, raf is not null at beginModifyingProperties. Did you forget to call cancel/endModifyingProperties?");
			try
			{
				Thread.sleep(1000);
				closeModificationObjects();
			}
			catch(Exception e)
			{
				//ignore
			}
		}
		try
		{
			raf = new RandomAccessFile(path.toString(), "rw");
			lockRAF(raf);
			
			readSharedMapFromRandomAccessFile(raf);
			
			//reset back to the start of the file after reading.
			raf.seek(0);
		}
		catch(Exception e)
		{
			closeModificationObjects();
			logger.error("Error startModifyingProperties", e);
		}
		return sharedMap;
	}
	
	synchronized public void endModifyingSharedMap()
	{
		try
		{
			String json = gson.toJson(sharedMap);
			raf.write(json.getBytes(StandardCharsets.UTF_8));
			//File should never ever be longer than the following pointer.
			raf.setLength(raf.getFilePointer());
			lastRead = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			if(raf == null)
			{
				logger.error("This should not happen, raf is null at endModifyingProperties!", e);
			}
			else
			{
				logger.error("Error startModifyingProperties", e);
			}
		}
		closeModificationObjects();
	}
	
	synchronized public void cancelModifyingSharedMap()
	{
		closeModificationObjects();
	}
	
	private void closeModificationObjects()
	{
		if(raf != null)
		{
			Helper.closeSilently(raf);
			raf = null;
		}
	}
}
