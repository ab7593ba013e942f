/*
 * Replaces the jar download with an installer: doUpdate saves the file named by the remote "exe"
 * property to a temp .exe and launches it with switches for a silent run that closes and restarts
 * the applications, instead of restarting from Java.
 */
package de.brataLio;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateModuleInnoSetup extends UpdateModuleJar
{

	public UpdateModuleInnoSetup(String url)
	{
		super(url);
	}

	@Override
	protected void doUpdate() throws Exception
	{
		Path temp = Files.createTempFile("update", ".exe");
		logger.info("Downloading update to {}", temp);
		try (InputStream is = openURL(url + "/" + updateProperties.getProperty("exe"));
				OutputStream os = Files.newOutputStream(temp);)
		{
			Helper.copyStream(is, os);
		}
		Process p = new ProcessBuilder(
			temp.toAbsolutePath().toString()
			, "/SP"
			, "/SILENT"
			, "/NORESTART"
			, "/CLOSEAPPLICATIONS"
			, "/FORCECLOSEAPPLICATIONS"
			, "/RESTARTAPPLICATIONS"
			, "/NOCANCEL"
			)
		.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Helper.closeProcess(p);
	}
}
