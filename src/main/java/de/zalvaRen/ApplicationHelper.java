package de.zalvaRen;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.Logger;

public class ApplicationHelper {

	public final static List<Window> openWindows = new ArrayList<>();

	protected static ResourceBundle resourceBundle;


	public static class ResourceLoader {

		protected static String resourcePath;

		public static String getResourcePath() {

			return resourcePath;
		}

		private static com.google.common.cache.LoadingCache<String, ImageIcon> rawCache = com.google.common.cache.CacheBuilder.newBuilder()
				.concurrencyLevel(1)
				.expireAfterAccess(10, TimeUnit.MINUTES)
				.build(new com.google.common.cache.CacheLoader<String, ImageIcon>() {

					@Override
					public ImageIcon load(String resource) throws Exception {

						ByteArrayOutputStream os = new ByteArrayOutputStream();

						byte[] buffer = new byte[1024 * 1024];

						// A missing resource makes the first read below throw an IOException
						// ("Stream closed"), so the load fails instead of returning an icon.
						InputStream inputStream = openStream(resource);

						int length;

						while ((length = inputStream.read(buffer)) != -1) {
							os.write(buffer, 0, length);
						}

						inputStream.close();

						// An empty resource is rejected here rather than turned into a zero-size
						// icon.
						if (os.size() == 0) {
							throw new Exception("Empty file");
						}

						return new ImageIcon(Toolkit.getDefaultToolkit().createImage(os.toByteArray()));
					}
				});

		/**
		 * ImageIcon keeps identity equality, so an entry here matches only the exact icon instance
		 * passed in, not an equal-looking copy.
		 */
		private static com.google.common.cache.LoadingCache<ImageIcon, ImageIcon> grayCache = com.google.common.cache.CacheBuilder.newBuilder()
				.concurrencyLevel(1)
				.expireAfterAccess(10, TimeUnit.MINUTES)
				.build(new com.google.common.cache.CacheLoader<ImageIcon, ImageIcon>() {

					@Override
					public ImageIcon load(ImageIcon image) {

						int w = image.getIconWidth();

						int h = image.getIconHeight();

						BufferedImage dimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

						Graphics2D g = dimg.createGraphics();

						// Start from fully transparent pixels so areas the icon does not paint
						// stay transparent after graying. SRC_OVER then keeps the icon's own
						// alpha.
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));

						g.fillRect(0, 0, w, h);

						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));

						image.paintIcon(null, g, 0, 0);

						g.dispose();

						return new ImageIcon(GrayFilter.createDisabledImage(dimg));
					}
				});

		/**
		 * Loads file as InputStream from classpath
		 */
		public static BufferedInputStream openStream(String resource) {

			return new BufferedInputStream(ResourceLoader.class.getResourceAsStream(resolvePath(resource)));
		}

		public static ImageIcon loadImage(String resource, boolean opaqueVisibleImage) throws ImageLoadException {

			if (Strings.isNullOrEmpty(resource))
				throw new ImageLoadException(resourceBundle.getString("pictureLoadError.0"));

			try {

				ImageIcon image = rawCache.get(resource);

				if (opaqueVisibleImage) {

					// The gray version is derived from the cached raw icon, so both variants share
					// one file read.
					image = grayCache.get(image);
				}

				return image;

			}
			catch (ExecutionException e) {
				// The bundle text takes the resource name as its single %s argument.
				throw new ImageLoadException(String.format(resourceBundle.getString("pictureLoadError.1"), resource), e);
			}
		}

		/**
		 * Resolves a resource to it full path
		 */
		private static String resolvePath(String resource) {

			// A leading "/" is taken as a classpath-absolute path. Anything else is relative to
			// resourcePath: "icon.png" becomes "/com/example/resources/icon.png".
			if (resource.startsWith("/"))
				return resource;

			return resourcePath + resource;
		}

		/**
		 * Reads a text resource into a String
		 */
		public static String readText(String resourceFile) throws IOException {
			String actualPath = resolvePath(resourceFile);
			InputStream in = ResourceLoader.class.getResourceAsStream(actualPath);
			String text = com.google.common.io.CharStreams.toString(new InputStreamReader(in, com.google.common.base.Charsets.UTF_8));
			com.google.common.io.Closeables.close(in, true);
			return text;
		}
	}

	public static final class ImageLoadException extends Exception {

		public ImageLoadException() {
		}

		public ImageLoadException(String message, ExecutionException e) {
			super(message, e);
		}

		public ImageLoadException(String message) {
			super(message);
		}
	}

	protected final Path userHome = Paths.get(System.getProperty("user.home"));

	/**
	 * Folder where the application can store its data
	 */
	protected Path applicationHome;

	/**
	 * The vendor name that is used for storing files in the application data folder. This is not really required to be modified.
	 */
	protected String vendor;

	/**
	 * Message that is displayed in standard dialog for error support information (support e-mail address or support hotline).
	 */
	protected String errorSupportMessage;

	/**
	 * The application name, used as folder name and window title of dialogs
	 */
	protected String applicationName;

	protected Properties buildProperties;

	protected boolean showingError;

	protected boolean headless;

	protected boolean logErrorsToConsole;

	static {

		// Bundle texts use the default locale from class initialization until loadResourceBundle
		// is called again.
		loadResourceBundle(Locale.getDefault());
	}


	/**
	 * Reads the log files into an zip file
	 * 
	 * @param zipFile
	 *            Target zip file
	 * @throws IOException
	 */
	public void saveLogsIntoZipFile(Path zipFile) throws IOException {

		final Path logPath = applicationHome.resolve("log");

		OutputStream out = Files.newOutputStream(zipFile);

		final ZipOutputStream zipOut = new ZipOutputStream(out);

		zipOut.setLevel(Deflater.BEST_COMPRESSION);

		final byte[] buffer = new byte[1024];

		try {
		Files.walkFileTree(logPath, new FileVisitor<Object>() {

			@Override
			public FileVisitResult preVisitDirectory(Object directory, BasicFileAttributes attrs) {
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Object directory, IOException exc) {
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Object objectFile, BasicFileAttributes attrs) throws IOException {

				Path file = (Path) objectFile;

				InputStream in = Files.newInputStream(file, StandardOpenOption.READ);

				try {
				String filename = file.toString();

				// Rotated ".gz" logs are stored unpacked under the name without ".gz":
				// "log/app-1.log.gz" becomes entry "app-1.log". If "app.log" and "app.log.gz" both
				// exist, putNextEntry throws a duplicate-entry ZipException.
				if (filename.endsWith(".gz")) {
					in = new GZIPInputStream(in);
					file = Paths.get(filename.substring(0, filename.length() - 3));
				}

				// Entry names use the platform's path separator from Path.toString.
				zipOut.putNextEntry(new ZipEntry(logPath.relativize(file).toString()));

				int read;

				// buffer is shared by all visits; the walk visits files one at a time.
				while ((read = in.read(buffer)) > 0) {

					zipOut.write(buffer, 0, read);
				}

				zipOut.closeEntry();
				}
				finally {
					in.close();
				}
				
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Object file, IOException exc) {
				// Unreadable files are skipped rather than aborting the archive.
				return FileVisitResult.CONTINUE;
			}
		});
		}
		finally {
			zipOut.close();
		}

	}

	/**
	 * Gets the stack trace element of the calling method
	 * 
	 * @return The stack trace element of the calling method or null if not found.
	 */
	public static StackTraceElement getCaller() {

		StackTraceElement[] elements = Thread.currentThread().getStackTrace();

		// 0 is getStackTrace, 1 is this method, 2 is its caller, and 3 is the caller's caller. The
		// result is null when the stack is shorter.
		return elements.length > 3 ? elements[3] : null;
	}

	/**
	 * Gets the first method of the caller hierarchy that is not in the given list of excludes.
	 * 
	 * @param methodNameExcludes
	 *            Names of the methods to exclude.
	 * @return The stack trace element of the caller or null if not found.
	 */
	public static StackTraceElement getCaller(String... methodNameExcludes) {

		List<String> list = Arrays.asList(methodNameExcludes);

		StackTraceElement[] elements = Thread.currentThread().getStackTrace();

		// Skips the same three frames as getCaller() before checking the excludes.
		for (int i = 3; i < elements.length; i++) {
			if (!list.contains(elements[i].getMethodName()))
				return elements[i];
		}

		return null;
	}

	public ImageIcon getImage(String resource) {
		return getImage(resource, false);
	}

	public ImageIcon getImage(String resource, boolean opaqueVisibleImage) {
		
		try {
			return ResourceLoader.loadImage(resource, opaqueVisibleImage);

		}
		catch (ImageLoadException e) {

			e.printStackTrace();
			
			// exit is true, so a failed image load ends the program after the dialog closes.
			showError(e.getMessage(), e, true);

			return null;
		}
	}

	/**
	 * Loads an image, returns null in case of exception
	 */
	protected ImageIcon getImageEatExceptions(String resource) {
		// Dialogs use this variant, so a missing dialog icon cannot trigger a second error dialog.
		try {
			return ResourceLoader.loadImage(resource, false);

		}
		catch (ImageLoadException e) {

			return null;
		}
	}
	
	public ApplicationHelper(String vendor, String applicationName) {

		// resourcePath is derived from the package name of the calling class
		if (ResourceLoader.resourcePath == null) {
			String classOfCaller = getCaller().getClassName();
			// Index 3 of getCaller is the class that invoked this constructor, so
			// "com.example.App" gives "/com/example/resources/". That class must be in a named
			// package. Only the first instance sets the path; later instances reuse it.
			ResourceLoader.resourcePath = "/" + classOfCaller.substring(0, classOfCaller.lastIndexOf('.')).replaceAll("\\.", "/") + "/resources/";
		}

		setApplicationName(applicationName);

		// Order matters: the application name and vendor must be set before getAppDataFolder,
		// which builds the folder from both.
		this.vendor = getBuildVendor(vendor);

		// determine application home from the platform's data folder
		applicationHome = getAppDataFolder();

		// depending on build properties / customer, modify application home folder
		String buildCustomer = getBuildCustomer();

		if (buildCustomer != null && !"".equals(buildCustomer)) {
			// Path.resolve("") returns the same path, so a customer name made only of filtered
			// characters leaves applicationHome unchanged.
			applicationHome = applicationHome.resolve(filterForFileName(buildCustomer));
		}

	}

	/**
	 * Creates a path
	 * 
	 * @param path
	 *            Path to create
	 * @throws Exception
	 *             If the creation attemt fails, with an exception containing the error message
	 */
	protected void createPath(Path path) throws Exception {

		try {
			Files.createDirectories(path);

		}
		catch (Exception e) {
			throw new Exception("Could not create the path " + path, e);
		}
	}

	/**
	 * Try to get the folder where the executable file is located
	 * 
	 * @return Folder where the executable file is located
	 */
	public Path getApplicationFolder() {

		try {
			ProtectionDomain protectionDomain = getClass().getProtectionDomain();

			if (protectionDomain != null) {
				CodeSource codeSource = protectionDomain.getCodeSource();

				if (codeSource != null) {
					URL location = codeSource.getLocation();

					if (location != null) {
						URI uri = location.toURI();

						// uri path is for example different when the ap is launched from a network share
						if (uri.getHost() != null) {
							return Paths.get("//" + uri.getHost() + "/" + uri.getPath()).getParent();
						}

						// For a jar this is the folder holding it. For a classes directory it is
						// the folder above.
						return new File(uri).toPath().getParent();

					}
				}
			}

		}
		catch (Exception e) {
			// Getting program location failed

			org.apache.logging.log4j.LogManager.getLogger().error("Error getting application folder", e);

		}

		// The working directory is the last resort.
		return Paths.get("").toAbsolutePath();
	}

	/**
	 * Writes a few system details as log message info messages into the log
	 * 
	 * @param logger
	 *            Logger for logging the infos
	 */
	public void logStartBlock(Logger logger) {

		List<String> lafs = new ArrayList<String>();

		for (LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
			lafs.add(laf.getName());
		}

		List<String> information = new ArrayList<String>();
		
		if (isRunningOnTerminalServer()) {
			information.add("(Terminal Server)");
		}

		logger.info(
				"----------------------------------------------------------------------------------------------");
		logger.info("| " + applicationName + " " + getBuildVersion() + " " + getBuildCustomer() + " built at "
				+ getBuildTime() + " started");
		logger.info(
				"----------------------------------------------------------------------------------------------");

		logger.info("| Java Version: " + System.getProperty("java.version"));

		// The {} placeholders are filled in order: processor count, then the terminal-server note
		// or an empty string.
		logger.info("| CPU Count: {} {}", Runtime.getRuntime().availableProcessors(), Joiner.on(", ").join(information));

		// Integer division, e.g. 268435456 bytes gives "256 MB".
		logger.info("| Max Memory: " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MB");
		logger.info("| Available L&F: {}", Joiner.on(", ").join(lafs));
		logger.info("| Application folder: {}", getApplicationFolder());

		logger.info(
				"----------------------------------------------------------------------------------------------");

		logger.info("| Environment: ");

		for (Map.Entry<String, String> envvar : System.getenv().entrySet()) {
			logger.info("|  " + envvar.getKey() + "=" + envvar.getValue());
		}

		logger.info(
				"----------------------------------------------------------------------------------------------");

		logger.info("| System properties: ");

		for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
			logger.info("|  " + property.getKey() + "=" + property.getValue());
		}

		logger.info(
				"----------------------------------------------------------------------------------------------");
	}

	public static boolean isRunningOnTerminalServer() {

		for (Map.Entry<String, String> envvar : System.getenv().entrySet()) {

			if ("sessionname".equalsIgnoreCase(envvar.getKey())) {

				// The key match ignores case. Any value not starting with "con" (ignoring case),
				// e.g. "RDP-Tcp#0", counts as a terminal server. A missing variable gives false.
				return envvar.getValue() != null && !envvar.getValue().toLowerCase().startsWith("con");
			}
		}

		return false;
	}

	/**
	 * Converts any String to valid file name.
	 * 
	 * @param s
	 *            String to convert
	 * @return Cleaned String
	 */
	private String filterForFileName(String s) {

		if (s == null)
			return null;

		// Replace all characters that are not (a-z, A-Z, 0-9, space, -, _) with nothing.

		return s.replaceAll("[^a-zA-Z0-9\\s\\-_]", "");
	}

	protected Path getAppDataFolder() {

		String cleanVendor = filterForFileName(vendor);

		String cleanApplicationName = filterForFileName(applicationName);

		Path p;

		// The first match wins. "Library/Application Support" under the user home is used only if
		// it already exists, giving ".../Application Support/<vendor>/<name>".
		if (SystemUtils.IS_OS_MAC && Files.exists((p = userHome.resolve("Library").resolve("Application Support"))))
			return p.resolve(cleanVendor).resolve(cleanApplicationName);

		String s;

		// APPDATA is used only when it is set and points to an existing folder.
		if (SystemUtils.IS_OS_WINDOWS && !StringUtils.isEmpty((s = System.getenv("APPDATA"))) && Files.exists(p = Paths.get(s)))
			return p.resolve(cleanVendor).resolve(cleanApplicationName);

		// The fallback has no vendor part: "My App!" becomes "~/.My App".
		return userHome.resolve("." + cleanApplicationName);
	}

	public Properties getBuildProperties() {

		if (buildProperties == null) {

			buildProperties = new Properties();

			// A missing /build.properties gives a null stream. BufferedInputStream then fails its
			// first read with an IOException, so this ends in the catch with empty properties.
			// Those empty properties are kept and never reloaded.
			try (InputStream inputStream = new BufferedInputStream(ApplicationHelper.class.getResourceAsStream("/build.properties"))) {
				buildProperties.load(inputStream);

			}
			catch (IOException e) {
				org.apache.logging.log4j.LogManager.getLogger().info("build.properties not found");
			}
		}

		return buildProperties;
	}

	/**
	 * Get build time from properties
	 * 
	 * @return The build time, or unknown if omitted
	 */
	public String getBuildTime() {
		return getBuildTime("unknown");
	}
	
	/**
	 * Get build time from properties or specified if omitted
	 * 
	 * @param versionIfOmitted	The value to return if build time is omitted.
	 * @return The build time, or default value of omitted
	 */
	public String getBuildTime(String versionIfOmitted) {
		
		String buildTime = getBuildProperties().getProperty("build.time");
		
		if (Strings.isNullOrEmpty(buildTime)) {
			return versionIfOmitted;
		}
		
		return buildTime;
	}
	
	/**
	 * Get customer information from properties
	 * 
	 * @return The customer information, or default value of omitted
	 */
	public String getBuildCustomer() {
		String buildCustomer = getBuildProperties().getProperty("build.customer");
		
		if (Strings.isNullOrEmpty(buildCustomer)) {
			return "development";
		}
		
		return buildCustomer;
	}
	
	private String getBuildVendor(String defaultVendor) {
		String buildVendor = getBuildProperties().getProperty("build.vendor");
		
		if (Strings.isNullOrEmpty(buildVendor)) {
			return defaultVendor;
		}
		
		return buildVendor;
	}

	private void setApplicationName(String defaultApplicationName) {
		// Get application name from properties
		applicationName = getBuildProperties().getProperty("build.applicationName");
		
		if (Strings.isNullOrEmpty(applicationName)) {
			applicationName = defaultApplicationName;
		}
	}

	public String getBuildVersion() {

		String buildVersion = getBuildProperties().getProperty("build.version");
		
		return Strings.isNullOrEmpty(buildVersion) ? "development" : buildVersion;
	}

	/**
	 * Initializes log4j2 with its configuration file in application home folder. If a configuration file is found in the application folder, its contents
	 * are used, otherwise the given resource is loaded. The log path placeholder is replaced by the log folder in application home folder and the result is
	 * written into application home folder and, if given, into the preferred configuration file.
	 * 
	 * @param resourceLog4jConfigurationFile
	 *            The resource of the default configuration file
	 * @param preferredLog4jConfigurationFile
	 *            Additional path the configuration is written to, may be null
	 * @exception Exception
	 *                Thrown when either writing the passed configuration file to application home folder or creating the log folder failed.
	 */
	public void initLog4j2(String resourceLog4jConfigurationFile, Path preferredLog4jConfigurationFile) throws Exception {

		Path logFolder = applicationHome.resolve("log");

		createPath(logFolder);

		Path log4jConfigurationFile = applicationHome.resolve("log4jconfiguration.xml");

		// An existing read-only configuration is left as is and still used by initialize below.
		if (!Files.exists(log4jConfigurationFile) || Files.isWritable(log4jConfigurationFile)) {
			try {
				String fileContents = null;

				// Determine file contents
				Path programLocationLog4jConfigurationFile = getApplicationFolder().resolve("log4jconfiguration.xml");

				// A configuration beside the program takes precedence over the bundled resource.
				if (Files.isReadable(programLocationLog4jConfigurationFile)) {
					try {
						fileContents = new String(Files.readAllBytes(programLocationLog4jConfigurationFile), StandardCharsets.UTF_8);
					}
					catch (Exception e) {
						org.apache.logging.log4j.LogManager.getLogger().error("Could not read {}", programLocationLog4jConfigurationFile);
					}
				}

				if (fileContents == null) {
					fileContents = ResourceLoader.readText(resourceLog4jConfigurationFile);
				}

				// Example: a home of "/home/u/.App" gives "/home/u/.App/log/"; the trailing
				// separator is included.
				fileContents = fileContents.replace("${logPath}", logFolder + File.separator);

				boolean updateLogConfiguration = true;

				if (preferredLog4jConfigurationFile != null) {
					try {
						String otherContents = new String(Files.readAllBytes(preferredLog4jConfigurationFile), StandardCharsets.UTF_8);

						// If the preferred file already matches, neither file is rewritten, even
						// when the home copy differs.
						updateLogConfiguration = !Objects.equals(fileContents, otherContents);

					}
					catch (Exception e) {
						// If preferredLog4jConfigurationFile is not readable, we override it with our
						// new fileContents
					}

					if (updateLogConfiguration) {
						Files.write(preferredLog4jConfigurationFile, fileContents.getBytes(StandardCharsets.UTF_8));
					}
				}

				if (updateLogConfiguration || !Files.exists(log4jConfigurationFile)) {

					Files.write(log4jConfigurationFile, fileContents.getBytes(StandardCharsets.UTF_8));
				}

			}
			catch (Exception e) {
				// Any failure, including reading the resource, surfaces as this wrapped exception.
				throw new Exception("Could not write " + log4jConfigurationFile + ", reason: " + e.getLocalizedMessage(), e);
			}
		}

		// This runs only after the file on disk is final, so log4j reads the replaced log path.
		Configurator.initialize("config", null, log4jConfigurationFile.toUri());
	}

	public void exit(String cause) {

		StackTraceElement exited = null;

		StackTraceElement[] elements = Thread.currentThread().getStackTrace();

		if (elements.length > 2) {

			// Frames 0 and 1 are getStackTrace and exit. Frames whose method name contains
			// "showError" or "exit" are skipped so the log names the real origin.
			int nr = 2;

			exited = elements[nr];

			while (exited.getMethodName().contains("showError") || exited.getMethodName().contains("exit")) {
				exited = elements[++nr];
			}

		}

		org.apache.logging.log4j.LogManager.getLogger().info("Exiting {}, exited from: {} reason: {}", applicationName, exited, cause);

		// The status is always 0, even when called for an error.
		System.exit(0);
	}

	public Window getActiveForm() {

		if (openWindows != null) {

			java.awt.Window window;

			// Checks from the end, so the most recently added window wins.
			for (int i = openWindows.size() - 1; i >= 0; i--) {

				if ((window = openWindows.get(i)).isActive()) {
					org.apache.logging.log4j.LogManager.getLogger().info("getActiveForm returns: {}", window);

					return window;
				}
			}

			// Active window not found? Take first visible.
			for (int i = openWindows.size() - 1; i >= 0; i--) {

				if ((window = openWindows.get(i)).isVisible()) {
					org.apache.logging.log4j.LogManager.getLogger().info("getActiveForm returns: {}", window);

					return window;
				}
			}
		}

		org.apache.logging.log4j.LogManager.getLogger().info("getActiveForm returns: null");

		return null;
	}

	/**
	 * Shows an information message
	 * 
	 * @param message
	 *            Message to show
	 */
	public void showInformation(final String message) {

		showGui(() -> JOptionPane.showMessageDialog(getActiveForm(), message, resourceBundle.getString("hint"), JOptionPane.INFORMATION_MESSAGE,
				getImageEatExceptions("applicationHelper_QuestionImage.png")), false, false);
	}

	/**
	 * Shows an error message with option to exit the program.
	 * 
	 * @param message
	 *            Message to show, if null, error message is derived from exception. If the exception has no message either, a generic error message is
	 *            taken.
	 * @param exception
	 *            Exception to show, may be null.
	 * @param exit
	 *            If the program should be exited after closing the error.
	 */
	public void showError(String message, Throwable exception, boolean exit) {

		showError(getActiveForm(), message, exception, exit);
	}

	/**
	 * See showError
	 * 
	 * @param owner
	 *            Parent window of the error dialog
	 */
	public void showError(Window owner, String message, final Throwable exception, final boolean exit) {

		// Reset only after the dialog closes, inside the runnable below.
		showingError = true;

		// Build error message

		if (message == null) {
			if (exception != null && exception.getLocalizedMessage() != null) {

				// Get error message from exception
				if (exception instanceof SQLException) {
					// The bundle text takes the SQL message as its single %s argument.
					message = String.format(resourceBundle.getString("error.2"), exception.getLocalizedMessage());

				}
				else {
					message = exception.getLocalizedMessage();
				}
			}
			else {
				message = resourceBundle.getString("error.1");
			}
		}

		String loggerName = null;

		StackTraceElement[] elements = Thread.currentThread().getStackTrace();

		if (elements.length > 2) {

			int nr = 2;

			StackTraceElement inside = elements[nr];

			// Skips all showError overloads so the logger is named after the class that reported
			// the error.
			while (inside.getMethodName().contains("showError")) {
				inside = elements[++nr];
			}

			loggerName = inside.getClassName();

		}
		else {
			loggerName = ApplicationHelper.class.getName();
		}

		// Write into log, always with exception! Even if exception is null!

		Logger logger = org.apache.logging.log4j.LogManager.getLogger(loggerName);

		logger.error(message, exception);

		if (logErrorsToConsole) {

			System.err.println(message);
			if (exception != null)
				exception.printStackTrace();
		}

		if (errorSupportMessage != null && errorSupportMessage.length() > 0) {
			// HTML-mode labels ignore "\n", so line breaks must be "<br>" there.
			if (message.contains("<html>")) {
				message += "<br><br>" + errorSupportMessage;

			}
			else {
				message += "\n\n" + errorSupportMessage;
			}

		}

		final String finalErrorMessage = message;

		// Show window

		showGui(new Runnable() {

			@Override
			public void run() {
				if (exception instanceof SQLException) {
					JOptionPane.showMessageDialog(owner, finalErrorMessage, resourceBundle.getString("error.3"), JOptionPane.ERROR_MESSAGE,
							getImageEatExceptions("applicationHelper_ErrorImage.png"));
				}
				else {
					JOptionPane.showMessageDialog(owner, finalErrorMessage, resourceBundle.getString("error.4"), JOptionPane.ERROR_MESSAGE,
							getImageEatExceptions("applicationHelper_ErrorImage.png"));
				}

				showingError = false;

				if (exit) {
					exit("Error");
				}

			}
		}, false, exit);
	}

	protected void showGui(Runnable run, boolean forceInvokeLater, boolean exitOnException) {

		// In headless mode the runnable is dropped, including any exit it would perform.
		if (isHeadless()) {
			return;
		}

		// invokeAndWait cannot be called on the event dispatch thread, so the runnable runs
		// directly there. On other threads the call blocks until the dialog is closed.
		if (SwingUtilities.isEventDispatchThread() && forceInvokeLater == false) {
			run.run();

			return;
		}

		try {
			SwingUtilities.invokeAndWait(run);

		}
		catch (Exception e) {

			org.apache.logging.log4j.LogManager.getLogger().error("Error while showing dialog", e);

			if (exitOnException) {
				exit("Error");
			}
		}
	}

	/**
	 * Shows and logs an error message, optionally exiting the program afterwards.
	 * 
	 * @param message
	 *            The message to show and to log.
	 * @param exit
	 *            If true, the program is exited after showing the error.
	 */
	public void showError(final String message, boolean exit) {

		// Display error / write error log

		showError(message, null, exit);
	}

	public Path getApplicationHome() {
		return applicationHome;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public static void loadResourceBundle(Locale locale) {

		// The bundle base name is this class's full name, so its properties files sit beside the
		// class in the same package.
		resourceBundle = ResourceBundle.getBundle(ApplicationHelper.class.getName(), locale);
	}

	/**
	 * Determines if the application is running without GUI
	 * 
	 * @return true when it is running in headless mode otherwise false
	 */
	public boolean isHeadless() {

		return headless;
	}


}
