package de.brataLio.swing.notificationWindow;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.Screen;
import de.brataLio.platform.PlatformSpecific;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Small undecorated notice at the bottom right of the default screen. It stays on top, takes no
 * focus and closes itself after its display time or when it is clicked. The texts come from
 * DesktopClient's bundle.
 */
public class NotificationWindow extends JDialog {
	protected Timer closeTimer;

	protected NotificationWindow(String text, int displayMillis, boolean offerSettings) {
		setUndecorated(true);
		setType(Window.Type.UTILITY);
		setAlwaysOnTop(true);
		setAutoRequestFocus(false);
		setFocusableWindowState(false);

		Screen screen = Screen.getDefault();
		PlatformSpecific.get().setDefaultLookAndFeel();
		Map<Object, Object> originalFonts = Helper.setSwingHiDpiWorkaroundFonts(screen);
		try {
			JPanel panel = new JPanel(new BorderLayout(10, 10));
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")),
					BorderFactory.createEmptyBorder(10, 10, 10, 10)));
			panel.add(new JLabel(DesktopClient.getApplicationHelper().getImage("applicationIcon.png")), BorderLayout.WEST);
			// HTML lets the text wrap at about 300 px.
			panel.add(new JLabel("<html><body style='width:300px'>" + text + "</body></html>"), BorderLayout.CENTER);
			if (offerSettings) {
				JButton settingsButton = new JButton(DesktopClient.getResources().getString("DesktopClient.settings"));
				// Opening the settings fires the SettingsOpenedEvent, which also cancels a pending
				// exit of ExitApplicationConsumerRule.
				settingsButton.addActionListener(e -> {
					dispose();
					DesktopClient.showSettings(null);
				});
				JPanel buttonPanel = new JPanel(new BorderLayout());
				buttonPanel.add(settingsButton, BorderLayout.EAST);
				panel.add(buttonPanel, BorderLayout.SOUTH);
			}
			panel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					dispose();
				}
			});
			setContentPane(panel);
			pack();
		} finally {
			Helper.revertSwingHiDpiWorkaroundFonts(originalFonts);
		}

		Rectangle bounds = screen.getBoundsWithInsets();
		setLocation(bounds.x + bounds.width - getWidth() - 10, bounds.y + bounds.height - getHeight() - 10);

		closeTimer = new Timer(displayMillis, e -> dispose());
		closeTimer.setRepeats(false);
		closeTimer.start();
		setVisible(true);
	}

	@Override
	public void dispose() {
		closeTimer.stop();
		super.dispose();
	}

	protected static void show(String key, int displayMillis, boolean offerSettings, Object... args) {
		String text = String.format(DesktopClient.getResources().getString(key), args);
		Helper.runLaterInSwingThread(() -> new NotificationWindow(text, displayMillis, offerSettings));
	}

	/**
	 * After a start with -updated: tells that the application was updated to its version.
	 */
	public static void showUpdated() {
		show("NotificationWindow.updated", 10000, false, DesktopClient.getApplicationName(false),
				DesktopClient.getApplicationHelper().getBuildVersion());
	}

	/**
	 * Rules hide every window: tells how to reach the settings.
	 */
	public static void showWindowsHiddenNotification() {
		show("NotificationWindow.windowsHidden", 15000, true);
	}

	/**
	 * An exit rule fired right after the start: the application closes in 15 s unless the
	 * settings are opened.
	 */
	public static void showApplicationClosed() {
		show("NotificationWindow.applicationClosed", 15000, true, DesktopClient.getApplicationName(false));
	}
}
