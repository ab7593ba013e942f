/*
 * Builds the general settings page by filling the language and proxy combo boxes and the autostart
 * and tray check boxes from the shared desktop client configuration, then writing each later user
 * change back into that configuration. Selections are set before any listener is attached, so
 * loading the page neither stores values nor fires events. Language and proxy changes also notify
 * the rest of the application over the event bus. When the configuration forces the tray, the tray
 * box is checked, left without a listener and disabled.
 */
package de.brataLio.settings.general;

import de.brataLio.config.DesktopClientConfiguration.Language;
import de.brataLio.config.DesktopClientConfiguration.ProxyType;
import de.brataLio.config.UserRight;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.DefaultLocaleChangedEvent;
import de.brataLio.eventBus.events.ProxyTypeChangedEvent;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.settings.ControllerBase;

import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

public class GeneralController extends ControllerBase {
	@FXML
	ComboBox<ItemWrapper<Language>> cbLanguage;
	@FXML
	ComboBox<ItemWrapper<ProxyType>> cbProxy;
	@FXML
	CheckBox cbStartOnLogin;
	@FXML
	CheckBox cbTray;

	@Override
	public void init() {
		super.init();
		// Components must be filled before setDisabledStates runs, since that step disables
		// controls these calls have just set up.
		initComponents();
		setDisabledStates();
	}

	private void initComponents() {
		cbLanguage.getItems().setAll(new ItemWrapper<Language>(Language.osdefault), new ItemWrapper<Language>(Language.de), new ItemWrapper<Language>(Language.en));
		cbProxy.getItems().setAll(new ItemWrapper<ProxyType>(ProxyType.automatic), new ItemWrapper<ProxyType>(ProxyType.os), new ItemWrapper<ProxyType>(ProxyType.firefox), new ItemWrapper<ProxyType>(ProxyType.none));
		// Picks the wrapper whose content equals the stored language; if none matches, the combo
		// box stays without a selection.
		for (ItemWrapper<Language> e : cbLanguage.getItems()) {
			if (e.getWrappedContent().equals(desktopClientConfiguration.getLanguage())) {
				cbLanguage.getSelectionModel().select(e);
				break;
			}
		}

		for (ItemWrapper<ProxyType> e : cbProxy.getItems()) {
			if (e.getWrappedContent().equals(desktopClientConfiguration.getProxyType())) {
				cbProxy.getSelectionModel().select(e);
				break;
			}
		}

		// Both check boxes are set here, before their listeners exist, so these initial values are
		// not written back.
		cbStartOnLogin.setSelected(desktopClientConfiguration.isAutostartOnLogin());
		cbTray.setSelected(desktopClientConfiguration.isTrayVisible());

		cbLanguage.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ItemWrapper<Language>>() {
			@Override
			public void changed(ObservableValue<? extends ItemWrapper<Language>> observable, ItemWrapper<Language> oldValue, ItemWrapper<Language> newValue) {
				desktopClientConfiguration.setLanguage(newValue.getWrappedContent());
				// While provisioning, the language is only stored in the configuration being
				// edited; the running client's default locale stays unchanged and no locale event
				// is sent.
				if (!settingsController.isProvisioning()) {
					Locale.setDefault(desktopClientConfiguration.getLocale());
					EventBus.get().fireEvent(new DefaultLocaleChangedEvent());
				}
			}
		});

		cbProxy.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ItemWrapper<ProxyType>>() {
			@Override
			public void changed(ObservableValue<? extends ItemWrapper<ProxyType>> observable, ItemWrapper<ProxyType> oldValue, ItemWrapper<ProxyType> newValue) {
				desktopClientConfiguration.setProxyType(newValue.getWrappedContent());
				// Other listeners learn the new proxy type, and cached desktop clients are dropped
				// so later previews are rebuilt.
				EventBus.get().fireEvent(new ProxyTypeChangedEvent(desktopClientConfiguration.getProxyType()));
				settingsController.disposeDesktopClientCache();
			}
		});

		cbStartOnLogin.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				desktopClientConfiguration.setAutostartOnLogin(newValue);
			}
		});

		// With a forced tray no listener is added, so toggling this box can never change the
		// stored tray visibility.
		if (desktopClientConfiguration.isForceTray()) {
			cbTray.setSelected(true);
		} else {
			cbTray.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					desktopClientConfiguration.setTrayVisible(newValue);
				}
			});
		}
	}

	private void setDisabledStates() {
		disablePageIfNotHasRight(UserRight.settingsGeneral);

		// The tray hint and lock apply only when the user may edit this page; otherwise the whole
		// page is already disabled above.
		if (desktopClientConfiguration.hasRightTo(UserRight.settingsGeneral)) {
			boolean ft = desktopClientConfiguration.isForceTray();
			if (ft) {
				FXUtilities.setToolTip(cbTray, 500, resources.getString("cbTrayDisabledHint"));
				cbTray.setDisable(ft);
			}
		}

	}
}
