/*
 * macOS platform behaviour built on the POSIX base. The constructor hooks the application into the
 * system by setting the dock icon and the preferences, quit and about handlers. Windows are left
 * undecorated, the look and feel depends on the configured border type, and the command line falls
 * back to parsing ps output when the base class cannot supply it.
 */
package de.brataLio.platform;

import com.google.common.base.Splitter;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.config.BorderType;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.swing.SwingWindow;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Taskbar;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;

import org.jb2011.lnf.beautyeye.BeautyEyeLNFHelper;

/**
 * A class overriding stuff for MAC.
 *
 */
public class PlatformMAC extends PlatformPosix {
    /**
     * Any failure here, such as an unsupported Desktop or Taskbar action, is only logged, so
     * construction still succeeds.
     */
    public PlatformMAC() {
        // add quit and about stuff
        try {
            Taskbar.getTaskbar().setIconImage(DesktopClient.getApplicationHelper().getImage("applicationIcon.png").getImage());
            Desktop desktop = Desktop.getDesktop();
            desktop.enableSuddenTermination();
            desktop.setPreferencesHandler(preferencesEvent -> {
                DesktopClient.showSettings(null);
            });
            // The application's own exit runs first, and performQuit then lets the system continue
            // quitting.
            desktop.setQuitHandler((quitEvent, quitResponse) -> {
                DesktopClient.getApplicationHelper().exit("invoked from system");
                quitResponse.performQuit();
            });
            desktop.setAboutHandler(aboutEvent -> {
                DesktopClient.onShowAbout();
            });
        } catch (Exception e) {
            logger.warn("Error in constructor", e);
        }
    }

    @Override
    public void setWindowLookAndFeel(WindowConfiguration configuration) {
        // A border type of NONE uses the default look and feel; any other uses BeautyEye with
        // light gray line borders on frames and dialogs.
        if (BorderType.NONE.equals(configuration.getBorderType(WindowConfiguration.SeenFrom.APPLICATION))) {
            // if we are set to no-border, use default LookAndFeel.
            setDefaultLookAndFeel();
        } else {
            // The UIManager entries are written only when this call returns true.
            if (setLookAndFeelIfNotAlreadySet("org.jb2011.lnf.beautyeye.BeautyEyeLookAndFeel")) {
                BeautyEyeLNFHelper.translucencyAtFrameInactive = false;
                UIManager.put("RootPane.setupButtonVisible", Boolean.FALSE);
                BorderUIResource coloredLine = new BorderUIResource(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

                UIManager.put("RootPane.frameBorder", coloredLine);
                UIManager.put("RootPane.plainDialogBorder", coloredLine);
                UIManager.put("RootPane.informationDialogBorder", coloredLine);
                UIManager.put("RootPane.errorDialogBorder", coloredLine);
                UIManager.put("RootPane.colorChooserDialogBorder", coloredLine);
                UIManager.put("RootPane.fileChooserDialogBorder", coloredLine);
                UIManager.put("RootPane.questionDialogBorder", coloredLine);
                UIManager.put("RootPane.warningDialogBorder", coloredLine);
            }
        }
    }

    @Override
    public void patchWindowForPlatform(SwingWindow window, WindowConfiguration configuration) {
        super.patchWindowForPlatform(window, configuration);
        window.setDecorated(false);
    }

    @Override
    public List<String> getCommandLineElements() {
        List<String> superValue = super.getCommandLineElements();
        // The POSIX result from ProcessHandle takes priority; ps is consulted only when that
        // result is null.
        if (superValue != null) {
            return superValue;
        }
        try {
            // -ww lifts the width limit so the full command is printed, and -o command prints a
            // header line followed by this process's command line.
            ProcessBuilder pb = new ProcessBuilder().command("ps", "-ww", "-o", "command", "-p", String.valueOf(getPid()));

            java.lang.Process process = pb.start();
            try {
                // read command line from ps
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();
                // The header must read exactly COMMAND; anything else throws, which ends in the
                // logged error and a null result.
                if ("COMMAND".equals(line)) {
                    // split the command line at spaces
                    line = reader.readLine();
                    // Splits at each space with no quoting rules, so an argument containing spaces
                    // becomes several elements; a missing second line throws here and also yields
                    // null.
                    return Splitter.on(' ').splitToList(line);
                } else {
                    throw new Exception("First line of ps did not match \"COMMAND\"");
                }
            } finally {
                // Placed in finally so the process is closed on both the return path and the
                // exception path.
                Helper.closeProcess(process);
            }
        } catch (Exception e) {
            logger.error("Could not get command line", e);
        }
        return null;
    }
}
