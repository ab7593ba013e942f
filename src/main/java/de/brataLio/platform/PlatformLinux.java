package de.brataLio.platform;

import de.brataLio.DesktopClient;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.swing.SwingWindow;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;

import org.jb2011.lnf.beautyeye.BeautyEyeLNFHelper;
import org.jb2011.lnf.beautyeye.utils.IconFactory;

/**
 * A class overriding stuff for Linux.
 *
 */
public class PlatformLinux extends PlatformPosix {
    @Override
    public int getOffscreenY() {
        return -32768;
    }

    @Override
    public List<String> getCommandLineElements() {
        List<String> superValue = super.getCommandLineElements();
        if (superValue != null) {
            return superValue;
        }
        try (Scanner scannerRunsAt = new Scanner(Files.newInputStream(Paths.get("/proc/self/cmdline")))) {
            scannerRunsAt.useDelimiter("\u0000");
            List<String> result = new ArrayList<>();
            while (scannerRunsAt.hasNext()) {
                result.add(scannerRunsAt.next());
            }
            return result;

        } catch (Exception e1) {
            DesktopClient.getApplicationHelper().showError("Could not retrieve command line", e1, true);
        }
        return null;
    }

    @Override
    protected boolean setSystemLookAndFeel() {
        if (setLookAndFeelIfNotAlreadySet("org.jb2011.lnf.beautyeye.BeautyEyeLookAndFeel")) {
            BeautyEyeLNFHelper.translucencyAtFrameInactive = false;
            UIManager.put("RootPane.setupButtonVisible", Boolean.FALSE);

            // show appropriate decoration icons
            IconFactory iconFactory = new IconFactory("internal_frame");

            UIManager.put("Frame.icon", iconFactory.get("icon"));

            ImageIcon iconify = iconFactory.get("iconify");
            UIManager.put("Frame.iconifyIcon", iconify);
            UIManager.put("Frame.iconifyIcon_rover", iconify);
            UIManager.put("Frame.iconifyIcon_pressed", iconify);

            ImageIcon min = iconFactory.get("min");
            UIManager.put("Frame.minimizeIcon", min);
            UIManager.put("Frame.minimizeIcon_rover", min);
            UIManager.put("Frame.minimizeIcon_pressed", min);

            ImageIcon max = iconFactory.get("max");
            UIManager.put("Frame.maximizeIcon", max);
            UIManager.put("Frame.maximizeIcon_rover", max);
            UIManager.put("Frame.maximizeIcon_pressed", max);

            ImageIcon close = iconFactory.get("close");
            UIManager.put("Frame.closeIcon", close);
            UIManager.put("Frame.closeIcon_rover", close);
            UIManager.put("Frame.closeIcon_pressed", close);
            UIManager.put("RootPane.setupButtonVisible", Boolean.FALSE);

            // use a light gray line as border for frames and dialogs
            BorderUIResource coloredLine = new BorderUIResource(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

            UIManager.put("RootPane.frameBorder", coloredLine);
            UIManager.put("RootPane.plainDialogBorder", coloredLine);
            UIManager.put("RootPane.informationDialogBorder", coloredLine);
            UIManager.put("RootPane.errorDialogBorder", coloredLine);
            UIManager.put("RootPane.colorChooserDialogBorder", coloredLine);
            UIManager.put("RootPane.fileChooserDialogBorder", coloredLine);
            UIManager.put("RootPane.questionDialogBorder", coloredLine);
            UIManager.put("RootPane.warningDialogBorder", coloredLine);

            return true;
        }
        return false;
    }

    @Override
    public void patchWindowForPlatform(SwingWindow window, WindowConfiguration configuration) {
        super.patchWindowForPlatform(window, configuration);
        window.setDecorated(false);

        // make the window fully transparent
        window.setOpacity(0.0f);
    }
}
