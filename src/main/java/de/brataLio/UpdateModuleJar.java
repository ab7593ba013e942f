/*
 * Checks a remote build.properties on a daemon thread started by the constructor, and when it
 * differs or is newer, downloads the update and restarts. checkUpdate compares either build hashes
 * or numeric build versions from the local build properties and calls doUpdate, which subclasses
 * override. The loaded remote properties stay in updateProperties so doUpdate can find the file
 * name. openURL handles HTTP redirects itself with a bounded count.
 */
package de.brataLio;

import com.google.common.base.Strings;

import de.brataLio.platform.PlatformSpecific;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateModuleJar
{
	protected Logger logger = LogManager.getLogger(this.getClass());
	
	protected String url;
	
	protected double remoteVersion;
	protected double localVersion;
	
	protected Properties updateProperties;//doUpdate() might need other info than remote/localVersion, available in the propertiesFile
	
	public UpdateModuleJar(String url)
	{
		this.url = url;
		
		// Runs the network check off the calling thread; as a daemon it does not keep the JVM
		// alive.
		Thread updateThread = new Thread("checkUpdateThread")
		{
			@Override
			public void run()
			{
				checkUpdate();
			}
		};
		updateThread.setDaemon(true);
		updateThread.start();
	}
	
	protected void checkUpdate()
	{
		try
		{
			Properties localProperties;
			localProperties = DesktopClient.getApplicationHelper().getBuildProperties();
			String localVersionString;
			// build.version.isHash selects whether build.hash or build.version is compared.
			boolean isHash = Helper.getAsBoolean(localProperties.get("build.version.isHash"), false);
			localVersionString = localProperties.getProperty(isHash ? "build.hash" : "build.version");
			
			if(localVersionString == null) 
			{
				logger.warn("Not checking for update at URL: {} because client does not contain any version information to compare with.", url);
				return;
			}
			
			try(InputStream is = openURL(url + "/build.properties");)
			{
				updateProperties = new Properties();
				updateProperties.load(is);
				
				logger.info("File contents: {}", updateProperties.toString());
				
				if(isHash)
				{
					String remoteBuildVersion = updateProperties.getProperty("build.hash");
					logger.info("Remote hash: {}, local hash: {}", remoteBuildVersion, localVersionString);
					// An empty remote hash skips the update; any other difference triggers it,
					// whichever build is newer.
					if(!Strings.isNullOrEmpty(remoteBuildVersion))
					{
						if(!localVersionString.equals(remoteBuildVersion))
						{
							doUpdate();
						}
					}
				}
				else
				{
					String remoteBuildVersionString = updateProperties.getProperty("build.version");
					// Versions are compared as decimal numbers, so "1.10" reads as 1.1 and is
					// lower than "1.9". A missing or non-numeric value throws and ends in the log
					// below.
					double remoteBuildVersion = Double.parseDouble(remoteBuildVersionString);
					remoteVersion = remoteBuildVersion;

					logger.info("Remote version: {}, local version: {}", remoteBuildVersion, localVersionString);

					localVersion = Double.parseDouble(localVersionString);
					if(localVersion < remoteBuildVersion)
					{
						doUpdate();
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.error("Error checking for update", e);
		}
	}
	
	protected void doUpdate() throws Exception
	{
		Path temp = Files.createTempFile("update", ".jar");
		logger.info("Downloading update to {}", temp);
		try (InputStream is = openURL(url + "/" + updateProperties.getProperty("jar"));
				OutputStream os = Files.newOutputStream(temp);)
		{
			Helper.copyStream(is, os);
		}
		Path f = DesktopClient.getApplicationHelper().getApplicationHome().resolve("update");
		Files.createDirectories(f);
		// remoteVersion is only set in the version branch, so in hash mode the file is named
		// update.0.0.jar, while version 1.3 gives update.1.3.jar.
		Path dest = f.resolve("update." + remoteVersion + ".jar");
		logger.info("Moving downloaded file {} to {}", temp, dest);
		Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING);
		
		logger.info("Restarting");
		
		// Closing the clients and restarting happen on the Swing thread; if the restart fails, the
		// user is told to restart and the application exits.
		Helper.runLaterInSwingThread(() -> {
			
			DesktopClient.closeAll(false);
			
			try
			{
				PlatformSpecific.get().restartApplication(null, "-updated");
			}
			catch(Exception e)
			{
				logger.warn("Failed to restart the application.", e);

				DesktopClient.getApplicationHelper().showInformation("The application was updated. Please restart it.");

				DesktopClient.getApplicationHelper().exit("Exiting after update.");
			}
		});
	}
	
	protected InputStream openURL(String url) throws Exception
	{
		// Spaces are encoded as %20 before building the URL, and 10 is the redirect budget.
		return openURL(new URL(url.replace(" ", "%20")), 10);
	}
	
	protected InputStream openURL(String url, int allowedRedirects) throws Exception
	{
		return openURL(new URL(url.replace(" ", "%20")), allowedRedirects);
	}

	protected InputStream openURL(URL url, int allowedRedirects) throws Exception
	{
        logger.info("Loading URL: {}", url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // HttpURLConnection does not follow redirects that change protocol, such as http to https,
        // which is why 301, 302 and 303 are still handled below.
        conn.setInstanceFollowRedirects(true);
        int status = conn.getResponseCode();
        
        logger.info("Got response code {} for URL: {}", status, url);
        
        boolean redirect = false;
        if (status != HttpURLConnection.HTTP_OK) 
        {
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER) 
            {
            	redirect = true;
            }
        }
        
        if(!redirect)
        {
        	// Any other status goes straight to getInputStream, which throws an IOException for
        	// error codes of 400 and above.
        	return conn.getInputStream();
        }

        String newUrl = conn.getHeaderField("Location");
        logger.info("Got redirect to URL: {}", newUrl);
        
        // Starting from 10, the tenth redirect brings the count to 0 and throws, so at most nine
        // are followed.
        --allowedRedirects;
        if(allowedRedirects == 0)
        {
        	throw new Exception("Maximum redirects reached, aborting.");
        }
        
        // The Location value goes back through the string overload, so its spaces are re-encoded
        // too.
        return openURL(newUrl, allowedRedirects);
	}
}
