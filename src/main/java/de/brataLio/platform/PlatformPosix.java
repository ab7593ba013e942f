/*
 * Platform behaviour shared by POSIX systems. getPid calls libc's getpid through JNA, and
 * getProcessList parses the output of ps x into pid and command pairs. getCommandLineElements
 * reads the current process's command and arguments from ProcessHandle, returning null so
 * subclasses fall back to their own means. Window patching adds always-on-top when it is
 * configured.
 */
package de.brataLio.platform;

import com.google.common.collect.Lists;
import com.sun.jna.Library;
import com.sun.jna.Native;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.swing.SwingWindow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A class overriding stuff for Posix-OS'es.
 *
 */
public class PlatformPosix extends PlatformSpecific {
    /**
     * Some libraries to access native code.
     *
     */
    private interface CLibrary extends Library {
        /**
         * libc is loaded when the interface is first used; a failure surfaces as a Throwable that
         * getPid catches.
         */
        CLibrary INSTANCE = Native.load("c", CLibrary.class);

        int getpid();
    }

    @Override
    public List<Process> getProcessList() throws IOException, InterruptedException {
        List<Process> result = new ArrayList<>();
        ProcessBuilder builder = new ProcessBuilder().command("ps", "x");
        java.lang.Process process = builder.start();
        // wait for process to terminate
        try {
            // The output is taken in full before the wait, so ps cannot block on a full pipe
            // (over 64 KB of output), and is parsed after ps has exited.
            byte[] output = process.getInputStream().readAllBytes();
            process.waitFor();
            // read output
            BufferedReader reader = new BufferedReader(new InputStreamReader(new java.io.ByteArrayInputStream(output)));
            String header;
            if (reader.ready() && (header = reader.readLine()) != null) {
                // Column positions come from the header, and the PID value is taken as ending
                // where the header word ends. Example: the header "  PID TTY      STAT   TIME
                // COMMAND" gives pidEnd 5 and commandStart 27, so each line's first five
                // characters are trimmed and parsed as the pid and everything from column 27 on is
                // the command.
                int pidEnd = header.indexOf("PID") + 3;
                int commandStart = header.indexOf("COMMAND");
                // ready() stays true until the captured output is consumed.
                while (reader.ready()) {
                    String line;
                    if ((line = reader.readLine()) != null) {
                        String pid = line.substring(0, pidEnd).trim();
                        String command = line.substring(commandStart);
                        try {
                            // Lines whose pid column is not a number are skipped.
                            result.add(new Process(Integer.parseInt(pid), command));
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }
                }
            }
        } finally {
            Helper.closeProcess(process);
        }
        return result;
    }

    @Override
    public int getPid() {
        // Any failure, including a library that cannot be loaded, falls back to the base class
        // method.
        try {
            return CLibrary.INSTANCE.getpid();
        } catch (Throwable t) {
            logger.error("Getting PID failed, using failback method", t);
            return super.getPid();
        }
    }

    @Override
    public List<String> getCommandLineElements() {
        Optional<String> firstElement = ProcessHandle.current().info().command();
        Optional<String[]> remainingElements = ProcessHandle.current().info().arguments();
        // Returns null when either part is unavailable, which tells subclasses to use their own
        // fallback.
        if (firstElement.isPresent() && remainingElements.isPresent()) {
            String[] remainingArray = remainingElements.get();
            List<String> result = Lists.newArrayListWithCapacity(remainingArray.length + 1);
            result.add(firstElement.get());
            Collections.addAll(result, remainingArray);
            return result;
        }
        return null;
    }

    @Override
    public void patchWindowForPlatform(SwingWindow window, WindowConfiguration configuration) {
        super.patchWindowForPlatform(window, configuration);

        // Always-on-top is applied only when neither the settings nor offscreen mode is open.
        if (!DesktopClient.isSettingsOpenedOrOpenedInOffscreenMode()) {
            if (WindowConfiguration.ZOrder.ALWAYSONTOP.equals(configuration.getZOrder())) {
                setWindowAlwaysOnTop(window, true, configuration);
            }
        }
    }
}
