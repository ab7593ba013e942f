/*
 * Shared static helpers for a desktop client that mixes Swing and JavaFX: font scaling, thread
 * routing, Windows and Java version checks, stream and file utilities, reflective field access,
 * `${name}` placeholder expansion, loose number and boolean parsing, URL handling and a heap-dump
 * routine. Several helpers keep static state that is created lazily on first use: the random
 * generator, the weak-keyed keep-alive map, the CSS splitter and the cached Java major version.
 * None of this lazy setup is synchronized. The Swing font scaling must be undone by passing the
 * map it returns back to its revert method. UI work is sent to the AWT event queue, and the heap
 * dump runs on its own thread while showing a dialog on that queue.
 */
package de.brataLio;

import com.google.common.base.Splitter;
import com.sun.javafx.runtime.VersionInfo;
import com.sun.management.HotSpotDiagnosticMXBean;

import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.windows.PlatformWindows;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;

public class Helper {


    /**
     * Temporarily sets dpi scaled fonts, replacing the default Swing fonts, meaning all Swing texts
     * using the default font will be drawn with the scaled size.
     *
     * @param screen
     * The screen to get the scale from.
     * @return The previously/unscaled fonts to restore on {@link #revertSwingHiDpiWorkaroundFonts(Map)}.
     */
    public static <K, V> Map<K, V> setSwingHiDpiWorkaroundFonts(final Screen screen) {
        // Each font replaced below is recorded here under its key, so the revert method can put
        // the exact previous object back.
        final Map<Object, Object> originalFonts = new HashMap<>();
        // Keys come from the look-and-feel defaults, but values are read through `UIManager.get`,
        // which sees any font already overriding that key; only values of type `FontUIResource`
        // are scaled.
        for (final Enumeration<Object> keys = UIManager.getLookAndFeel().getDefaults().keys(); keys.hasMoreElements();) {
            final Object key, originalValue;
            if ((originalValue = UIManager.get(key = keys.nextElement())) instanceof FontUIResource) {
                final Font originalFont = (Font) originalValue;
                originalFonts.put(key, originalFont);
                // The new size is truncated to an int: a 12pt font at scale 1.5 becomes 18, and a
                // 13pt font at 1.25 becomes 16. Calling this twice without reverting reads the
                // already scaled fonts, scales them again and records them as the originals.
                UIManager.put(key, new FontUIResource(originalFont.getName(), originalFont.getStyle(),
                        (int) (originalFont.getSize() *
                                // Using the output scale instead of the sampling scale.
                                screen.getOutputScaleX())));
            }
        }
        // The cast is unchecked, so the caller picks any K and V; the map really holds UIManager
        // keys and `Font` values.
        return (Map<K, V>) originalFonts;
    }

    /**
     * See {@link #setSwingHiDpiWorkaroundFonts(Screen)}.
     */
    public static void revertSwingHiDpiWorkaroundFonts(final Map<?, ?> originalFonts) {
        // Writes the saved fonts back at the UIManager level, where they replace the scaled ones
        // set by `setSwingHiDpiWorkaroundFonts`.
        for (final Map.Entry<?, ?> entry : originalFonts.entrySet()) {
            UIManager.put(entry.getKey(), entry.getValue());
        }
    }

    private static Random random;
    /**
     * Created on the first call and then shared by every caller.
     */
    public static Random getRandom() {
        if (random == null)
            random = new Random();
        return random;
    }

    /**
     * Weak keys: an entry disappears once its key is garbage collected, while the value is held
     * strongly until then.
     */
    private static Map<Object, Object> protectFromGarbageCollectionMap;
    /**
     * Keeps the value reachable as long as the key is reachable.
     */
    public static void protectFromGarbageCollection(final Object value, final Object key) {
        // A value that itself refers to its key keeps that key reachable, so such an entry is
        // never dropped.
        if (protectFromGarbageCollectionMap == null)
            protectFromGarbageCollectionMap = new WeakHashMap<>();
        // A second call with an equal key replaces the value kept for that key.
        protectFromGarbageCollectionMap.put(key, value);
    }

    private static Splitter.MapSplitter cssSplitter;
    public static Splitter.MapSplitter getCSSSplitter() {
        // Splits declarations like `color: red; font-size: 12px` into `{color=red,
        // font-size=12px}`, skipping empty entries and trimming both sides. Guava's map splitter
        // throws `IllegalArgumentException` for a duplicate key or for an entry without a colon.
        if (cssSplitter == null)
            cssSplitter = Splitter.on(";").omitEmptyStrings().trimResults().withKeyValueSeparator(Splitter.on(":").trimResults());
        return cssSplitter;
    }

    /**
     * Closes all streams of the given process.
     */
    public static void closeProcess(final Process process) {
        // Each close has its own try block, so a failure on one stream does not stop the others
        // from being closed; every throwable is swallowed.
        try {
            process.getInputStream().close();
        } catch (final Throwable t) {
        }
        try {
            process.getOutputStream().close();
        } catch (final Throwable t) {
        }
        try {
            process.getErrorStream().close();
        } catch (final Throwable t) {
        }
    }

    public static String getURLTillHostAndPort(final String urlString) {
        final int startProtocol;
        if ((startProtocol = urlString.indexOf("://")) != -1) {
            for (int i = startProtocol + 3; i < urlString.length(); i++) {
                final char c;
                if ((c = urlString.charAt(i)) == '/' || c == '?')
                    return urlString.substring(0, i);
            }
            return urlString;
        }
        return null;
    }

    public static String getURLHostAndPort(final String urlString) {
        final int startProtocol;
        if ((startProtocol = urlString.indexOf("://")) != -1) {
            final int start;
            for (int i = (start = startProtocol + 3); i < urlString.length(); i++) {
                final char c;
                if ((c = urlString.charAt(i)) == '/' || c == '?')
                    return urlString.substring(start, i);
            }
            return urlString.substring(start);
        }
        return null;
    }

    public static boolean isSwingDispatchThread() {
        // The JFX thread counts as Swing dispatch thread if the FX and Swing threads are joined.
        if (FXUtilities.areSwingAndFXThreadsJoined() && Platform.isFxApplicationThread())
            return true;

        // Otherwise decided only by the thread name prefix, not by asking the event queue.
        return Thread.currentThread().getName().startsWith("AWT-");
    }

    /**
     * Runs synchronously when already on the dispatch thread (or the joined FX thread), so callers
     * there see the effect at once; otherwise it is queued and this method returns before the
     * runnable runs.
     */
    public static void runNowOrLaterIfNotSwingThread(final Runnable runnable) {
        if (isSwingDispatchThread())
            runnable.run();
        else
            runLaterInSwingThread(runnable);
    }

    public static void runLaterInSwingThread(final Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    /**
     * Tests whether this is Windows Vista or Windows 7.
     */
    public static boolean isWinVistaOrWin7() {
        if (PlatformSpecific.get() instanceof PlatformWindows) {
            final double version;
            // The range (5.9, 6.2) takes `os.version` 6.0 and 6.1; for example "6.1" gives true
            // and "10.0" gives false. A non-numeric version makes `parseDouble` throw.
            return (version = Double.parseDouble(System.getProperty("os.version"))) > 5.9 && version < 6.2;
        }
        return false;
    }

    public static boolean isWinServer() {
        return System.getProperty("os.name").contains("Server");
    }

		/**
		 * Tests whether this is Windows 10 or newer, or a Windows Server with version 6.3 or newer.
		 */
		public static boolean isWin10PlusOrWinServer2002R2Plus() {
    	if (PlatformSpecific.get() instanceof PlatformWindows) {
    		final double version;
				// "10.0" gives true on any edition, while "6.3" gives true only when `os.name`
				// contains "Server".
				return (version = Double.parseDouble(System.getProperty("os.version"))) >= 10. || (version >= 6.3 && isWinServer());
			}
			return false;
		}

		public static boolean isWin11() {
			// Needs an exact match of the whole `os.name` property.
			if (PlatformSpecific.get() instanceof PlatformWindows)
				return "Windows 11".equals(System.getProperty("os.name"));
			return false;
		}

	public static boolean isOSAbleToBlurBackgroundOfWindows() {
        // Both checks first require the Windows platform object, so this is false on every other
        // platform.
        return isWin10PlusOrWinServer2002R2Plus() || isWinVistaOrWin7();
    }

    private static int major;
    public static int getJavaMajor() {
        // Zero means not computed yet; the parsed value is cached after the first call.
        if (major == 0)
            major = getJavaMajor0();
        return major;
    }

    private static int getJavaMajor0() {
        try {
            final String version;
            final int i;
            // "17.0.2" gives 17, while "1.8.0_292" starts with 1, so the number between the first
            // two dots, 8, is used. Without a dot, "21" gives 21 and "9-ea" gives 9.
            if ((i = (version = System.getProperty("java.version")).indexOf('.')) != -1) {
                final int major;
                if ((major = Integer.parseInt(version.substring(0, i))) == 1) {
                    // Old versions like 1.8 keep the major version in the part after the first dot.
                    return Integer.parseInt(version.substring(i + 1, version.indexOf('.', i + 1)));
                }
                return major;
            }

            // Versions without a dot, like 9-ea.
            final int i0;
            return Integer.parseInt(version.substring(0, (i0 = version.indexOf('-')) == -1 ? version.length() : i0));

        } catch (final Exception e) {
            // Any parse failure, for example "1.8" with no second dot, falls back to 8.
            return 8;
        }
    }

    /**
     * Tests whether Windows composition is enabled on an OS able to blur the background of windows.
     */
    public static boolean isWindowsCompositionEnabled() {
        // The left side is true only for a `PlatformWindows` instance, so the short-circuit keeps
        // the cast from ever running on other platforms.
        return isOSAbleToBlurBackgroundOfWindows() && ((PlatformWindows) PlatformSpecific.get()).isCompositionEnabled();
    }

    /**
     * Reads the given stream, without doing anything with the data.
     */
    public static void consume(final InputStream stream) throws IOException {
        // Reads one byte per call until end of stream; the stream is left open.
        while (stream.read() != -1)
            ;
    }

    public static String convertStreamToString(final InputStream stream) throws IOException {
        int size = 0;
        byte[] result = new byte[1024];
        int read;
        while ((read = stream.read(result, size, result.length - size)) != -1) {
            // When the buffer is full it grows tenfold (1024, then 10240, then 102400), so the
            // next read always has free space; the loop ends only at end of stream.
            if ((size += read) == result.length) {
                final byte[] newResult = new byte[result.length * 10];
                System.arraycopy(result, 0, newResult, 0, result.length);
                result = newResult;
            }
        }
        // Decoding happens once over all collected bytes, so a multi-byte UTF-8 character split
        // across two reads still comes out whole.
        return new String(result, 0, size, StandardCharsets.UTF_8);
    }

    public static String convertRandomAccessFileToString(final RandomAccessFile stream) throws IOException {
        // Reads from the file's current pointer to its end, using the same tenfold buffer growth
        // as `convertStreamToString`; the file is not closed.
        int size = 0;
        byte[] result = new byte[1024];
        int read;
        while ((read = stream.read(result, size, result.length - size)) != -1) {
            if ((size += read) == result.length) {
                final byte[] newResult = new byte[result.length * 10];
                System.arraycopy(result, 0, newResult, 0, result.length);
                result = newResult;
            }
        }
        return new String(result, 0, size, StandardCharsets.UTF_8);
    }

    public static void copyStream (final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        // Copies in 1024-byte chunks until end of input; neither stream is flushed or closed.
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * Deletes / removes the given directory.
     *
     * @param path
     *            Delete this directory.
     * @throws Exception
     *             In case of an error.
     */
    protected static void deleteDirectory(final Path path) throws Exception {
        // Holds only the first error; the walk keeps going after failures so as much as possible
        // gets deleted, then that first error is thrown.
        final MutableObject<Exception> result = new MutableObject<>();
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {

            private void setException(final Exception e) {
                if (result.getValue() == null)
                    result.setValue(e);
            }

            // Shared across the whole walk, so only the first file that fails to delete gets the
            // GC-and-wait retry; later failures are recorded at once.
            boolean didGC = false;

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
                try {
                    Files.delete(file);
                } catch (final Exception e) {
                    // Retry once after a garbage collection and a 1s wait.
                    if (!didGC && Files.exists(file)) {
                        didGC = true;
                        try {
                            System.gc();
                            Thread.sleep(1000);
                            Files.deleteIfExists(file);
                        } catch (final Exception e1) {
                            setException(e1);
                        }
                    } else
                        setException(e);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) {
                try {
                    // Runs after the directory's entries have been visited, so it succeeds only if
                    // every file inside was deleted; the `exc` argument is not looked at.
                    Files.delete(dir);
                } catch (final Exception e) {
                    setException(e);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        // Nothing is thrown unless some step failed, and then only the earliest recorded
        // exception.
        if (result.getValue() != null)
            throw result.getValue();
    }

    public static void setField(final Object object, final String fieldName, final String value) throws Exception {
        // Resolves the field through the class hierarchy and opens access to it before handing off
        // to the converting overload.
        final Field field;
        (field = getDeclaredFieldInTree(object, fieldName)).setAccessible(true);
        setField(object, field, value);
    }

    public static Field getDeclaredFieldInTree(final Object object, final String fieldName) throws NoSuchFieldException {
        return getDeclaredFieldInTree(object.getClass(), fieldName);
    }

    public static Field getDeclaredFieldInTree(final Class<?> cls, final String fieldName) throws NoSuchFieldException {
        // The declaring class is searched before its superclasses, so a field shadows a same-named
        // one higher up. The search stops before `Object`.
        Class<?> current = cls;
        do
            for (final Field field : current.getDeclaredFields())
                if (field.getName().equals(fieldName))
                    return field;
        while ((current = current.getSuperclass()) != Object.class);
        throw new NoSuchFieldException("Class " + cls + " did not contain field " + fieldName);
    }

    public interface RunForEveryDeclaredField {
        void onField(Class<?> cls, Field field);
    }

    public static void runForEveryDeclaredFieldInTree(Class<?> cls, final RunForEveryDeclaredField runForEveryDeclaredField) {
        // The callback receives the class that declares each field, walking from `cls` upward and
        // stopping before `Object`.
        do
            for (final Field field : cls.getDeclaredFields())
                runForEveryDeclaredField.onField(cls, field);
        while ((cls = cls.getSuperclass()) != Object.class);
    }

    public static void setField(final Object object, final Field field, final Object value) throws Exception {
        final Class<?> fieldType;
        // A null value or a value whose class is exactly the field type is stored as is; for
        // anything else the value's string form is converted to the field type.
        if (value == null || (fieldType = field.getType()) == value.getClass())
            field.set(object, value);
        else {
            final String valueString;
            // Converts by type: for example "42" into an int field becomes 42, and "true" into a
            // boolean field becomes true. The field must already be accessible, since this
            // overload does not call `setAccessible`.
            if (fieldType.equals(int.class))
                field.setInt(object, Integer.parseInt(valueString = value.toString()));
            else if (fieldType.equals(long.class))
                field.setLong(object, Long.parseLong(valueString = value.toString()));
            else if (fieldType.equals(float.class))
                field.setFloat(object, Float.parseFloat(valueString = value.toString()));
            else if (fieldType.equals(double.class))
                field.setDouble(object, Double.parseDouble(valueString = value.toString()));
            else if (fieldType.equals(boolean.class))
                field.setBoolean(object, Boolean.parseBoolean(valueString = value.toString()));
            else if (fieldType.equals(String.class))
                field.set(object, valueString = value.toString());
            else if (fieldType.equals(Long.class))
                field.set(object, Long.valueOf(valueString = value.toString()));
            else if (fieldType.equals(Integer.class))
                field.set(object, Integer.valueOf(valueString = value.toString()));
            else if (fieldType.equals(List.class)) {
                // The list field must already hold a mutable list: it is emptied and the value is
                // added as its single element. An enum field takes the constant named by the
                // value's string form, and any other type throws.
                final List<?> existing;
                (existing = (List<?>) field.get(object)).clear();
                ((List<Object>) existing).add(value);
            } else if (fieldType.isEnum())
                field.set(object, Enum.valueOf((Class<Enum>) field.getType(), value.toString()));
            else
                throw new Exception("setField not implemented yet for type: " + fieldType);
        }
    }

    public static Object getField(final Object object, final Field field) throws IllegalAccessException {
        return field.get(object);
    }

    /**
     * Lookups fall back along a chain of parents; subclasses override `getVariable` to supply
     * their own names.
     */
    public static class VariableResolver {
        protected VariableResolver parentResolver;

        public VariableResolver() {
        }

        public VariableResolver(final VariableResolver parentResolver) {
            this.parentResolver = parentResolver;
        }

        /**
         * Returns the given variable called <code>variableName</code>.
         *
         * @param variableName
         *            The name of this variable to resolve. Does not contain the prefix
         *            <code>$</code> nor the <code>{</code> and <code>}</code> around it.
         */
        public Object getVariable(final String variableName) {
            // The base lookup only delegates, so a chain without an overriding resolver yields
            // null, which the string resolver treats as not found.
            if (parentResolver != null)
                return parentResolver.getVariable(variableName);
            return null;
        }

        public VariableResolver getParentResolver() {
            return parentResolver;
        }

        public VariableResolver setParentResolver(final VariableResolver parentResolver) {
            this.parentResolver = parentResolver;
            // Returns this resolver so that creation and linking can be chained.
            return this;
        }

    }

    /**
     * Resolves variables written as <code>${variable}</code>. A <code>$</code> not followed by
     * <code>{</code> is kept as it is.
     *
     * @param input
     *            The text containing variables to resolve.
     * @param variableResolver
     *            A place to get the variables from.
     * @return The input with the variables resolved.
     * @throws VariableNotFoundException
     *             If a variable could not be found.
     */
    public static String resolveVariablesInString(final String input, final VariableResolver variableResolver)
            throws VariableNotFoundException {
        final StringBuilder resultBuilder = new StringBuilder();
        int previousCharacterIndex = -1, variableStart = -1, characterIndex, indexAfterDollar = -1;
        char currentCharacter = 0;
        // variableStart is the index of a pending '$', or -1, and indexAfterDollar is the index
        // right after it. For example, "a$b${x}" gives "a$b" followed by the value of x.
        while ((characterIndex = ++previousCharacterIndex) < input.length()) {
            currentCharacter = input.charAt(characterIndex);
            if (variableStart != -1) {
                // A `$` whose next character is not `{` is written back together with that
                // character, so `a$b` stays `a$b` and `$$` stays `$$`.
                if (characterIndex == indexAfterDollar && currentCharacter != '{') {
                    // Do not resolve variable.
                    resultBuilder.append('$');
                    resultBuilder.append(currentCharacter);
                    variableStart = -1;
                    continue;
                } else if (currentCharacter == '}') {
                    // Use the {} to resolve variable names.
                    final String variableName = input.substring(variableStart + 2, characterIndex);
                    try {
                        final Object variable;
                        // A null from the resolver counts as missing; any other object is appended
                        // through its `toString`.
                        if ((variable = variableResolver.getVariable(variableName)) == null)
                            throw new VariableNotFoundException(variableName);
                        resultBuilder.append(variable);
                    } catch (final Exception e) {
                        // Every exception from the lookup, including unchecked ones from a
                        // resolver, is logged with the variable name and then rethrown unchanged.
                        LogManager.getLogger(Helper.class).error("Error, while resolving variable: {}", variableName, e);
                        throw e;
                    }
                    variableStart = -1;
                    continue;
                }
            } else if (currentCharacter == '$') {
                variableStart = characterIndex;
                indexAfterDollar = characterIndex + 1;
                continue;
            }

            // Characters inside a pending `${...}` are skipped here, because the name is taken
            // later as one substring.
            if (variableStart == -1)
                resultBuilder.append(currentCharacter);
        }
        // An unfinished reference at the end, such as `x${abc`, or a trailing `$` is copied
        // literally.
        if (variableStart != -1)
            resultBuilder.append(input, variableStart, input.length());
        return resultBuilder.toString();
    }

    public static class VariableNotFoundException extends Exception {
        public VariableNotFoundException(final String variableName) {
            super("Variable " + variableName + " not found.");
        }
    }

    /**
     * Only `IOException` is swallowed; other exceptions, including a null argument, still
     * propagate.
     */
    public static void closeSilently(final Closeable closable) {
        try {
            closable.close();
        } catch (final IOException e) {
        }
    }

    /**
     * Joins the given elements to a single command line.
     *
     * @param arguments
     *            The elements to join, each gets quoted.
     */
    public static String joinCommandLineElements(final Iterable<String> arguments) {
        final StringBuilder builder = new StringBuilder();
        // Despite its name, `first` becomes true after the first element, and a space is written
        // before every later element; an empty iterable gives an empty string.
        boolean first = false;
        for (final String argument : arguments) {
            if (first)
                builder.append(' ');
            else
                first = true;

            // Each element is wrapped in double quotes as it is; quotes inside an element are not
            // escaped. For example `a` and `b c` become `"a" "b c"`.
            builder.append('"');
            builder.append(argument);
            builder.append('"');
        }
        return builder.toString();
    }

    /**
     * Tests whether this JVM is an OpenJ9 JVM.
     */
    public static boolean isOpenJ9VM() {
        // Defaults to an empty string, so a JVM without this property counts as not OpenJ9.
        return System.getProperty("java.fullversion", "").contains("OpenJ9");
    }

    public static void dumpHeap(final String filePath, final boolean dumpOnlyLiveObjects) {
        // The dump runs on a separate non-daemon thread so the JVM does not exit while the file is
        // being written.
        final Thread thread = new Thread() {
            @Override
            public void run() {

                // Adds `.dmp` on OpenJ9 or `.hprof` on other JVMs unless the path already ends
                // with it; `dump` becomes `dump.hprof` on HotSpot.
                String path = filePath;
                if (isOpenJ9VM()) {
                    if (!path.endsWith(".dmp"))
                        path += ".dmp";
                } else if (!path.endsWith(".hprof"))
                    path += ".hprof";

                // The latch makes the worker wait until the dialog is visible, so the notice is on
                // screen before the dump begins.
                final CountDownLatch latch = new CountDownLatch(1);
                final String finalPath = path;
                runLaterInSwingThread(() -> {
                    PlatformSpecific.get().setDefaultLookAndFeel();
                    final JPanel panel;
                    (dumpFrame = new JDialog()).setIconImage(DesktopClient.getApplicationHelper()
                            .getImage("applicationIcon.png").getImage());
                    dumpFrame.setTitle(DesktopClient.getResources().getString("DesktopClient.pleaseWait"));
                    (panel = new JPanel()).setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                    panel.add(new JLabel(String.format(
                            DesktopClient.getResources().getString("DesktopClient.writingMemoryDump"), finalPath)));
                    dumpFrame.setContentPane(panel);
                    dumpFrame.pack();
                    dumpFrame.setLocationRelativeTo(null);
                    dumpFrame.setModalityType(Dialog.ModalityType.MODELESS);
                    dumpFrame.setVisible(true);
                    latch.countDown();
                });
                try {
                    latch.await();
                    // An existing file is removed first, because the HotSpot `dumpHeap` operation
                    // fails when its target file already exists.
                    Files.deleteIfExists(Paths.get(path));
                    // OpenJ9's dump class is reached by reflection, since it exists only on that
                    // JVM; `dumpOnlyLiveObjects` is used only on the HotSpot path.
                    if (isOpenJ9VM())
                        org.apache.commons.lang3.reflect.MethodUtils.invokeStaticMethod(Class.forName("com.ibm.jvm.Dump"), "systemDumpToFile", path);
                    else
                        org.apache.commons.lang3.reflect.MethodUtils.invokeMethod(ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                                "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class), "dumpHeap",
                                path, dumpOnlyLiveObjects);
                } catch (final Exception e) {
                    // The error message shows the path as the caller passed it, without the added
                    // extension.
                    DesktopClient.getApplicationHelper()
                            .showError(String.format(DesktopClient.getResources().getString("DesktopClient.couldNotWrite"), filePath),
                                    e, false);
                }
                // Runs whether or not the dump succeeded; it is queued on the event thread, where
                // the dialog was created.
                runLaterInSwingThread(() -> dumpFrame.dispose());
            }

            // Written and read only inside runnables on the event thread, so the dialog created
            // there is the one disposed later.
            JDialog dumpFrame;
        };
        thread.setDaemon(false);
        thread.start();
    }

    public static int getAsInteger(final Object object, final int defaultValue) {
        final String string;
        // A number is truncated by `intValue` (for example 3.9 gives 3), and a boolean maps to 1
        // or 0.
        if (object instanceof Number)
            return ((Number) object).intValue();
        else if (object instanceof Boolean)
            return (boolean) ((Boolean) object) ? 1 : 0;
        else if (object instanceof String && testForNumber(string = (String) object) == TEST_RESULT_INT)
            return Integer.parseInt(string);
        // Null, other types and strings that are not plain integers fall back to the default.
        return defaultValue;
    }

    public static int getAsInteger(final String input, final int defaultValue) {
        // An integer string too large for an int, such as "99999999999", passes the digit test but
        // fails parsing, so the default is returned.
        if (input != null && testForNumber(input) == TEST_RESULT_INT)
            try {
                return Integer.parseInt(input);
            } catch (final NumberFormatException e) {
            }
        return defaultValue;
    }

    /**
     * Result codes of `testForNumber`: not a number, an integer, or a number with a decimal point
     * or exponent.
     */
    public static int TEST_RESULT_NONE = 0, TEST_RESULT_INT = 1, TEST_RESULT_DOUBLE = 2;

    /**
     * Accepts digits, a leading minus, at most one dot and an exponent written as `e+` or `e-`
     * followed by digits. "-12" gives INT, "1.5" and "2e-3" give DOUBLE, while "", "-", "1.2.3",
     * "1e5" and "1E+5" give NONE.
     */
    public static int testForNumber(final String input) {
        final int length;
        if ((length = input.length()) == 0)
            return TEST_RESULT_NONE;
        boolean isDecimal = false;
        for (int i = 0; i < length; i++) {
            char c;
            if (!((c = input.charAt(i)) < '0' || c > '9')
                    || c == '-' && i == 0 && length != 1)
                continue;
            else if (c == '.' && !isDecimal)
                isDecimal = true;
            else if (c == 'e' && ++i < length && ((c = input.charAt(i)) == '+' || c == '-')) {
                // The rest has to be the digits of the exponent.
                while (++i < length) {
                    if ((c = input.charAt(i)) < '0' || c > '9')
                        return TEST_RESULT_NONE;
                }
                return TEST_RESULT_DOUBLE;
            } else
                return TEST_RESULT_NONE;
        }
        // Only digits, a leading minus and at most one dot were seen by this point.
        return isDecimal ? TEST_RESULT_DOUBLE : TEST_RESULT_INT;
    }

    public static boolean getAsBoolean(Object object, final boolean defaultValue) {
        if (object instanceof Boolean)
            return (boolean) ((Boolean) object);
        // Numbers go through their string form: Integer 3 becomes "3" and gives true, while Double
        // 2.0 becomes "2.0", which is not an integer, so the default is used.
        if (object instanceof Number)
            object = object.toString();
        if (object instanceof String)
            return getAsBoolean((String) object, defaultValue);
        return defaultValue;
    }

    public static boolean getAsBoolean(final String input, final boolean defaultValue) {
        // "TRUE" and "false" match in any case before numeric parsing is tried.
        if ("true".equalsIgnoreCase(input))
            return true;
        else if ("false".equalsIgnoreCase(input))
            return false;

        // A nonzero integer string means true: "2" gives true and "0" gives false. Other text
        // returns the default, because the default is handed on as 1 or 0.
        if (getAsInteger(input, defaultValue ? 1 : 0) != 0)
            return true;

        return false;
    }

    public static int getJavaFXMajor() {
        try {
            final String version;
            final int i;
            // "17.0.1" gives 17; without a dot, "9-ea" gives 9.
            if ((i = (version = VersionInfo.getRuntimeVersion()).indexOf('.')) != -1)
                return Integer.parseInt(version.substring(0, i));
            else {
                // Versions without a dot, like 9-ea.
                final int i0;
                return Integer
                        .parseInt(version.substring(0, (i0 = version.indexOf('-')) == -1 ? version.length() : i0));
            }
        } catch (final Exception e) {
            // Zero on any failure, so `isJavaFXMinimumVersion` then returns false for every
            // positive minimum.
            return 0;
        }
    }

    public static boolean isJavaFXMinimumVersion(final int major) {
        if (getJavaFXMajor() >= major)
            return true;
        else
            return false;
    }

    public static boolean isBrowseSupported() {
        return Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
    }

    public static void browse(final String urlString) throws IOException, URISyntaxException {
        // Uses the string as it is when it is already a valid URI; otherwise builds the URI from
        // the single parts, so that illegal characters get quoted.
        final URL url = new URL(urlString);
        URI uri;
        try {
            uri = new URI(urlString);
        } catch (final URISyntaxException e) {
            uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                    url.getPath(), url.getQuery(), url.getRef());
        }
        Desktop.getDesktop().browse(uri);
    }

    public static String getUrlWithParameters(final String urlString, final String... parameters) {
        final int beforeAnchor;
        // The fragment is cut off here and appended again at the end, so the new parameters land
        // before `#`.
        final StringBuilder builder =
                new StringBuilder((beforeAnchor = urlString.indexOf('#')) == -1 ? urlString : urlString.substring(0, beforeAnchor));
        // Starts with `?` when the URL has none; otherwise every pair is joined with `&`.
        boolean first = urlString.indexOf('?') == -1;
        for (int i = 0, l = parameters.length; i < l; i++) {
            if (first) {
                builder.append('?');
                first = false;
            } else
                builder.append('&');
            builder.append(URLEncoder.encode(parameters[i++], StandardCharsets.UTF_8));
            builder.append('=');
            builder.append(URLEncoder.encode(parameters[i], StandardCharsets.UTF_8));
        }
        if (beforeAnchor != -1)
            builder.append(urlString.substring(beforeAnchor));
        return builder.toString();
    }

    private static Class<JFrame> getRDPTransportClass() {
        try {
            // Loaded by name so the window class is optional at runtime; a missing class gives
            // null.
            return (Class<JFrame>) Class.forName("de.rdpTransport.RDPTransport");
        } catch (final Exception e) {
            return null;
        }
    }

    public static boolean isRDPTransportAvailable() {
        return getRDPTransportClass() != null;
    }

    public static void openRDPTransport() {
        final Class<JFrame> rdpTransportClass;
        // Does nothing when the class is missing or `DesktopClient.isBlockUI()` is true; failures
        // while building the window are only logged.
        if ((rdpTransportClass = getRDPTransportClass()) != null && !DesktopClient.isBlockUI())
            try {
                PlatformSpecific.get().setDefaultLookAndFeel();
                final JFrame rdpTransportFrame;
                (rdpTransportFrame = ConstructorUtils.invokeConstructor(rdpTransportClass)).pack();
                // Centers using the packed size: a 1920×1080 screen and an 800×600 frame give the
                // location (560, 240).
                final Dimension dimension;
                // Center window on screen.
                rdpTransportFrame.setLocation((dimension = Toolkit.getDefaultToolkit().getScreenSize()).width / 2 - rdpTransportFrame.getSize().width / 2,
                        dimension.height / 2 - rdpTransportFrame.getSize().height / 2);
                rdpTransportFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                rdpTransportFrame.setVisible(true);

            } catch (final Exception e) {
                LogManager.getLogger(Helper.class).error("Error opening RDP Transport window.", e);
            }
    }
}
