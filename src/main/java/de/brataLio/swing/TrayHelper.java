/*
 * Keeps a system tray icon whose popup menu holds one submenu per enabled window configuration,
 * followed by fixed application commands. createOrDestroyTrayIcon adds or removes the icon. Adding
 * it builds the menu, attaches a mouse listener, puts the icon in the tray and subscribes to event
 * bus events in the Swing context. The whole menu is rebuilt on locale changes and when the
 * Shift+Ctrl state at a mouse press changes. Window events replace only the leading window
 * submenus, and the fixed items after them are counted in itemCount.
 */
package de.brataLio.swing;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.Screen;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.DefaultLocaleChangedEvent;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.ScreenSizeChangedEvent;
import de.brataLio.eventBus.events.WindowBasedEvent;
import de.brataLio.eventBus.events.WindowCreatedEvent;
import de.brataLio.eventBus.events.WindowDisposedEvent;
import de.brataLio.platform.PlatformSpecific;

import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Timer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;

/**
 * Helper class that creates a tray icon and shows a menu for it.
 */
public class TrayHelper implements EventBus.EventListener
{
	/**
	 * Obtained when the object is constructed; SystemTray.getSystemTray throws
	 * UnsupportedOperationException where the platform offers no tray, so construction fails
	 * there.
	 */
	protected final SystemTray		tray		= SystemTray.getSystemTray();

	/**
	 * The {@link TrayIcon}.
	 */
	protected TrayIcon				trayIcon;

	/**
	 * The menu that is opened if the tray icon is activated.
	 */
	protected PopupMenu				popupMenu;

	/**
	 * The number of the items that is always available and is not associated with a window.
	 */
	protected int					itemCount;

	/**
	 * {@code true}, if the user has requested the developer menu.
	 */
	protected boolean				isShowDeveloperMenu;

	/**
	 * Creates the {@link TrayIcon}.
	 */
	private void createTrayIcon()
	{
		LogManager.getLogger(getClass()).info("Creating system tray icon.");

		trayIcon = new TrayIcon(DesktopClient.getApplicationHelper().getImage("applicationIcon.png").getImage(), DesktopClient.getApplicationName(true));
		trayIcon.setImageAutoSize(true);

		try
		{
			// updatePopupMenu ends with trayIcon.setPopupMenu, so trayIcon must be assigned first.
			// Any exception up to the subscriptions lands in the catch, which clears trayIcon so a
			// later enable tries creation again.
			updatePopupMenu();

			trayIcon.addMouseListener(new MouseListener()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
				}

				@Override
				public void mousePressed(MouseEvent event)
				{
					// The expert submenu is wanted only while both Shift and Control are held. The
					// menu is rebuilt only when that differs from the current state: a Shift+Ctrl
					// press after a plain one rebuilds with it, and the next plain press rebuilds
					// without it.
					boolean isDeveloperMenuRequested = event.isShiftDown() && event.isControlDown();

					if (isShowDeveloperMenu != isDeveloperMenuRequested)
					{
						isShowDeveloperMenu = isDeveloperMenuRequested;

						updatePopupMenu();
					}
					PlatformSpecific.get().setDefaultLookAndFeel();
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
				}

				@Override
				public void mouseEntered(MouseEvent e)
				{
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
				}
			});

			// The icon is added only after its menu and listener are attached.
			tray.add(trayIcon);

			// All handlers run in the Swing execution context, where the menu is built. The screen
			// size subscription is given an event instance instead of a class.
			EventBus.get().addEventListener(DefaultLocaleChangedEvent.class, EventBus.ExecutionContext.SWING, this);
			EventBus.get().addEventListener(WindowCreatedEvent.class, EventBus.ExecutionContext.SWING, this);
			EventBus.get().addEventListener(WindowDisposedEvent.class, EventBus.ExecutionContext.SWING, this);
			EventBus.get().addEventListener(new ScreenSizeChangedEvent(false), EventBus.ExecutionContext.SWING, this);
		}
		catch (Exception ex)
		{
			DesktopClient.getApplicationHelper().showError("System tray icon could not be added.", ex, false);
			trayIcon = null;
		}
	}

	/**
	 * Removes the {@link TrayIcon}.
	 */
	private void removeTrayIcon()
	{
		LogManager.getLogger(getClass()).info("Removing SystemTray Icon.");

		// Unsubscribing comes first because a later locale event would call updatePopupMenu, which
		// dereferences trayIcon once it is null.
		EventBus.get().removeEventListener(this);

		tray.remove(trayIcon);
		trayIcon = null;
		popupMenu = null;
	}

	/**
	 * Checks if the {@link TrayIcon} is shown.
	 * 
	 * @return {@code true} if the {@link TrayIcon} is shown.
	 */
	public boolean isTrayIconVisible()
	{
		// Visibility depends only on trayIcon being non-null, which the catch in createTrayIcon
		// and removeTrayIcon both keep up.
		if (trayIcon != null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Enables or disables the tray icon.
	 * 
	 * @param isTrayIconEnabled If {@code true}, the tray icon is enabled; otherwise disabled.
	 */
	public void createOrDestroyTrayIcon(boolean isTrayIconEnabled)
	{
		// Enabling an existing icon or disabling an absent one does nothing.
		if (isTrayIconEnabled)
		{
			if (trayIcon == null)
			{
				createTrayIcon();
			}
		}
		else
		{
			if (trayIcon != null)
			{
				removeTrayIcon();
			}
		}
	}

	/**
	 * Updates the popup menu.
	 */
	private void updatePopupMenu()
	{
		// A fresh menu is built and only attached at the end. The font update runs after the
		// assignment because it does nothing while popupMenu is null.
		popupMenu = new PopupMenu();

		updatePopupMenuFontSize();

		// The exit label is a format string filled with the application name.
		MenuItem itemExit = new MenuItem(String.format(DesktopClient.getResources().getString("DesktopClient.exit"), DesktopClient.getApplicationName(false)));
		itemExit.addActionListener(e -> DesktopClient.getApplicationHelper().exit("exit called in tray menu"));

		MenuItem itemResetSettings = new MenuItem(DesktopClient.getResources().getString("DesktopClient.restoreDefaultConfiguration"));

		// Enabled only with the reset right and when the configuration allows a reset. The click
		// handlers also check isBlockUI, because the menu may be opened long after it is built.
		itemResetSettings.setEnabled(DesktopClient.getDesktopClientConfiguration().hasRightTo(UserRight.reset) && DesktopClient.getDesktopClientConfiguration().isResetPossible());
		itemResetSettings.addActionListener(e -> {
			if (!DesktopClient.isBlockUI())
			{
				DesktopClient.resetUserConfiguration();
			}
		});

		MenuItem itemSettings = new MenuItem(DesktopClient.getResources().getString("DesktopClient.settings"));

		itemSettings.setEnabled(DesktopClient.getDesktopClientConfiguration().hasRightTo(UserRight.openSettings));
		itemSettings.addActionListener(e -> {
			if (!DesktopClient.isBlockUI())
			{
				DesktopClient.showSettings(null);
			}
		});

		// The separator is the first fixed item. Window submenus are later inserted from index 0,
		// so it separates them from the commands.
		popupMenu.addSeparator();

		// The TreeMap orders items by label in String natural order, so the order follows the
		// localized texts. Two items with the same label would collapse into the later one.
		Map<String, MenuItem> items = new TreeMap<>();

		MenuItem itemAbout = new MenuItem(DesktopClient.getResources().getString("DesktopClient.about"));

		itemAbout.addActionListener(e -> DesktopClient.onShowAbout());
		items.put(itemAbout.getLabel(), itemAbout);

		if (DesktopClient.isFeedbackSupported())
		{
			MenuItem itemFeedback = new MenuItem(DesktopClient.getResources().getString("DesktopClient.feedback"));

			itemFeedback.addActionListener(e -> DesktopClient.onOpenFeedback());
			items.put(itemFeedback.getLabel(), itemFeedback);
		}
				
		items.put(itemSettings.getLabel(), itemSettings);

		if (isShowDeveloperMenu)
		{
			MenuItem itemSaveLogs = new MenuItem(DesktopClient.getResources().getString("DesktopClient.saveLogs"));
	
			itemSaveLogs.addActionListener(e -> {
				if (!DesktopClient.isBlockUI())
				{
					Path file = PlatformSpecific.get().showFileDialog(null, true, DesktopClient.getResources().getString("DesktopClient.zipFile"), "zip");
	
					if (file != null)
					{
						try
						{
							DesktopClient.getApplicationHelper().saveLogsIntoZipFile(file);
						}
						catch (Exception ex)
						{
							DesktopClient.getApplicationHelper()
									.showError(String.format(DesktopClient.getResources().getString("DesktopClient.couldNotWrite"), file), ex, false);
						}
					}
				}
			});
	
			MenuItem dumpHeap = new MenuItem(DesktopClient.getResources().getString("DesktopClient.dumpHeap"));
	
			dumpHeap.addActionListener(e -> {
				if (!DesktopClient.isBlockUI())
				{
					// The heap file extension depends on the running VM.
					Path file = PlatformSpecific.get().showFileDialog(null, true, DesktopClient.getResources().getString("DesktopClient.heapFile"), Helper.isOpenJ9VM() ? "dmp" : "hprof");
	
					if (file != null)
					{
						Helper.dumpHeap(file.toString(), true);
					}
				}
			});
	
			MenuItem itemEditConfig = new MenuItem(DesktopClient.getResources().getString("DesktopClient.editConfig"));
	
			itemEditConfig.addActionListener(e -> {
				if (!DesktopClient.isBlockUI())
				{
					Path file = DesktopClient.getApplicationHelper().getApplicationHome().resolve("configuration.json");
	
					try
					{
						PlatformSpecific.get().openFile(file);
					}
					catch (Exception ex)
					{
						DesktopClient.getApplicationHelper()
								.showError(String.format(DesktopClient.getResources().getString("DesktopClient.couldNotOpenFile"), file), ex, false);
					}
				}
			});
	
			MenuItem itemEditLog4jConfig = new MenuItem(DesktopClient.getResources().getString("DesktopClient.editLog4jConfig"));
	
			itemEditLog4jConfig.addActionListener(e -> {
				if (!DesktopClient.isBlockUI())
				{
					Path file = DesktopClient.getApplicationHelper().getApplicationHome().resolve("log4jconfiguration.xml");
	
					try
					{
						PlatformSpecific.get().openFile(file);
					}
					catch (Exception ex)
					{
						DesktopClient.getApplicationHelper()
								.showError(String.format(DesktopClient.getResources().getString("DesktopClient.couldNotOpenFile"), file), ex, false);
					}
				}
			});

			// Expert items are sorted by label in the same String order as the top-level items.
			List<MenuItem> items2 = new ArrayList<>();
			
			items2.add(itemSaveLogs);
			items2.add(dumpHeap);
			items2.add(itemEditConfig);
			items2.add(itemEditLog4jConfig);
			
			if (Helper.isRDPTransportAvailable())
			{
				MenuItem rdpTransport = new MenuItem(DesktopClient.getResources().getString("DesktopClient.rdpTransport"));
				
				rdpTransport.addActionListener(e -> Helper.openRDPTransport());
				items2.add(rdpTransport);
			}
			
			items2.sort(new Comparator<MenuItem>() {
				@Override
				public int compare(MenuItem item0, MenuItem item1)
				{
					return item0.getLabel().compareTo(item1.getLabel());
				}
			});
			
			Menu expertMenu = new Menu(DesktopClient.getResources().getString("DesktopClient.expert"));
	
			for (MenuItem item2: items2)
			{
				expertMenu.add(item2);
			}
	
			// The expert submenu is placed among the top-level items by its own label.
			items.put(expertMenu.getLabel(), expertMenu);
		}
		
		items.put(itemResetSettings.getLabel(), itemResetSettings);

		for (MenuItem item: items.values())
		{
			popupMenu.add(item);
		}
		
		// Exit is added after the sorted items, so it is always last.
		popupMenu.add(itemExit);

		// Counts the separator, the sorted items and exit. For example, About, Settings and Reset
		// with no feedback or expert menu give 1 + 3 + 1 = 5. updatePopupMenuWindows relies on
		// this to tell fixed items from window submenus.
		itemCount = popupMenu.getItemCount();

		updatePopupMenuWindows();

		trayIcon.setPopupMenu(popupMenu);
	}

	/**
	 * Sets the size of the font of the menu depending on the displays scale factor.
	 * If the screen cannot be determined yet, it is tried again after one second.
	 */
	private void updatePopupMenuFontSize()
	{
		// popupMenu is null after removal, so a pending retry timer then does nothing.
		if (popupMenu != null)
		{
			PointerInfo info = MouseInfo.getPointerInfo();

			if (info != null)
			{
				Screen screen = Screen.getScreenOf(info.getLocation());

				if (screen != null)
				{
					// 12 points scaled by the screen's output scale: 1.5 gives 18, and 1.25 gives
					// (int) 15.0 = 15.
					popupMenu.setFont(new Font("SansSerif", Font.PLAIN, (int) (12 * screen.getOutputScaleX())));

					return;
				}
			}

			// When there is no pointer info or screen, a single-shot Swing timer retries after
			// 1000 ms. This repeats each second until a screen is found, and it applies to
			// whichever menu is current by then.
			Timer timer = new Timer(1000, (e) -> updatePopupMenuFontSize());

			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Updates the window items of the popup menu.
	 */
	private void updatePopupMenuWindows()
	{
		// Window submenus occupy indices 0 to n-1, ahead of the itemCount fixed items, so removing
		// index 0 drops exactly the old window entries. For example, 7 items with itemCount 5 lose
		// two.
		while (popupMenu.getItemCount() > itemCount)
		{
			popupMenu.remove(0);
		}

		// index advances only for enabled configurations, so the submenus stay contiguous from 0
		// and keep the configuration order.
		int index = 0;

		for (WindowConfiguration windowConfiguration: DesktopClient.getDesktopClientConfiguration().getWindows())
		{
			if (windowConfiguration.isEnabled())
			{
				// An open window gets a submenu titled with its window title, or with the
				// application name if the title is empty, and filled by buildContextMenu. A closed
				// one gets a submenu named after the configuration, with a single item that opens
				// it.
				DesktopClient desktopClient = getDesktopClientFromWindowConfiguration(windowConfiguration);
				Menu windowMenu;

				if (desktopClient != null)
				{
					windowMenu = new Menu(StringUtils.isEmpty(desktopClient.getTitle()) ? DesktopClient.getApplicationName(true) : desktopClient.getTitle());
					desktopClient.buildContextMenu(windowMenu, false);
				}
				else
				{
					MenuItem openMenuItem = new MenuItem(DesktopClient.getResources().getString("DesktopClient.openWindow"));

					openMenuItem.addActionListener(e -> DesktopClient.mainOpenDesktopClient(windowConfiguration));

					windowMenu = new Menu(windowConfiguration.getName());
					windowMenu.add(openMenuItem);
				}

				// The blocked state is read when the menu is built and is not checked again until
				// the next update.
				windowMenu.setEnabled(!DesktopClient.isBlockUI());

				popupMenu.insert(windowMenu, index++);
			}
		}
	}

	/**
	 * Returns the {@link DesktopClient} from a {@link WindowConfiguration} object.
	 * 
	 * @param windowConfiguration The {@link WindowConfiguration} object.
	 * 
	 * @return The {@link DesktopClient}. {@code null} if the window has not been opened.
	 */
	protected DesktopClient getDesktopClientFromWindowConfiguration(WindowConfiguration windowConfiguration)
	{
		for (DesktopClient desktopClient: DesktopClient.getDesktopClients())
		{
			// Compared by identity, so only the same WindowConfiguration instance matches. The
			// first matching client is returned.
			if (desktopClient.getWindowConfiguration() == windowConfiguration)
			{
				return desktopClient;
			}
		}

		return null;
	}

	@Override
	public void onDesktopClientEvent(Event event)
	{
		// A screen size change only rescales the font. A locale change rebuilds the whole menu,
		// and any WindowBasedEvent refreshes only the window submenus.
		if (event instanceof ScreenSizeChangedEvent)
		{
			updatePopupMenuFontSize();
		}
		else if (event instanceof DefaultLocaleChangedEvent)
		{
			// While settings are open, a locale change is skipped, and the old labels remain until
			// the next full rebuild.
			if (!DesktopClient.isSettingsOpened())
			{
				updatePopupMenu();
			}
		}
		else if (event instanceof WindowBasedEvent)
		{
			updatePopupMenuWindows();
		}
	}
}
