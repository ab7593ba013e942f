/*
 * Binds the window colour settings page to the shared windowConfiguration. init copies the
 * configured values into the controls, then attaches listeners, then sets enabled states. Each
 * listener writes its value back to the configuration and asks settingsController to redraw the
 * preview with Purge.EVERYTHING. The background picker, the opacity slider and both element-colour
 * radio buttons all lead into onBackgroundColorChanged, which rebuilds the background colour with
 * an alpha taken from the slider.
 */
package de.brataLio.settings.window.colors;

import de.brataLio.Helper;
import de.brataLio.config.BorderType;
import de.brataLio.config.ElementColor;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration.SeenFrom;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.settings.SettingsController.Purge;
import de.brataLio.settings.WindowControllerBase;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

public class WindowColorsController extends WindowControllerBase {

	@FXML
	private GridPane root;

	@FXML
	private ColorPicker backgroundColorValue;

	@FXML
	private ColorPicker labelBackgroundColor;

	@FXML
	private ColorPicker labelForegroundColor;

	@FXML
	private Slider sliderBackgroundColorOpacity;

	@FXML
	private RadioButton rbDisplayElementLetAlone;

	@FXML
	private RadioButton rbDisplayElementTransparent;

	@FXML
	private CheckBox cbAero;

	@FXML
	private CheckBox cbAppBarBorder;

	@FXML
	private CheckBox cbInsertSpaceBetweenAppBarAndMonitor;

	@Override
	public void init() {
		super.init();

		this.cbAero.setSelected(this.windowConfiguration.isUseAero(SeenFrom.SETTINGS));

		this.cbAppBarBorder.setSelected(this.windowConfiguration.isAppBarBorder());
		this.cbInsertSpaceBetweenAppBarAndMonitor.setSelected(this.windowConfiguration.isInsertSpaceBetweenAppBarAndMonitor());

		// If the configured element colour is neither of these two values, neither button is
		// selected, and the next onBackgroundColorChanged would store TRANSPARENT.
		this.rbDisplayElementLetAlone.setSelected(ElementColor.LET_ALONE.equals(this.windowConfiguration.getDisplayElementColor(SeenFrom.SETTINGS)));
		this.rbDisplayElementTransparent.setSelected(ElementColor.TRANSPARENT.equals(this.windowConfiguration.getDisplayElementColor(SeenFrom.SETTINGS)));

		this.backgroundColorValue.setValue(this.windowConfiguration.getBackgroundColor(SeenFrom.SETTINGS, true));
		this.labelBackgroundColor.setValue(this.windowConfiguration.getLabelBackgroundColor(SeenFrom.SETTINGS));
		this.labelForegroundColor.setValue(this.windowConfiguration.getLabelForegroundColor(SeenFrom.SETTINGS));

		// Opacity is only adjustable without a border, or for app bars, fullscreen windows and taskbar add-ins
		if (this.windowConfiguration.getBorderType(SeenFrom.SETTINGS) == BorderType.NONE || this.windowConfiguration.isAppBarOrFullscreenOrTaskbarAddin()) {
			this.sliderBackgroundColorOpacity.setDisable(false);
			// The slider shows transparency in percent, the inverse of opacity: an opacity of 0.75
			// gives 100 - 75 = 25.
			this.sliderBackgroundColorOpacity.setValue(100 - (this.windowConfiguration.getBackgroundConfigColor(SeenFrom.SETTINGS)
					.getOpacity() * 100));
		} else {
			// A disabled slider keeps its FXML default value, and onBackgroundColorChanged still
			// uses that value for the alpha.
			this.sliderBackgroundColorOpacity.setDisable(true);
		}

		// Listeners are attached only after the controls are filled, so loading the initial values
		// neither writes to the configuration nor refreshes the preview.
		addComponentListeners();
		setDisabledStates();
	}

	private void setDisabledStates() {
		boolean hasRightToEdit = desktopClientConfiguration.hasRightTo(UserRight.settingsWindowColors);

		// disable transparency if not supported by system
		boolean aeroSupported = Helper.isWindowsCompositionEnabled();
		// Without composition support Aero stays editable only while provisioning, and it is
		// always disabled for a taskbar add-in.
		cbAero.setDisable((!aeroSupported && !settingsController.isProvisioning()) || windowConfiguration.isTaskbarAddin(SeenFrom.SETTINGS));

		if (hasRightToEdit) {
			if (!aeroSupported) {
				FXUtilities.setToolTip(cbAero, 300, resources.getString("cbAeroDisabledHint"));
			}
			// This reads the disabled state set in init, so setDisabledStates must run after the
			// opacity branch there.
			if (sliderBackgroundColorOpacity.isDisable()) {
				FXUtilities.setToolTip(sliderBackgroundColorOpacity, 400, resources.getString("sliderBackgroundColorOpacityDisabledHint"));
			}
		}

		this.cbAppBarBorder.setDisable(!this.windowConfiguration.isAppBar());
		this.cbInsertSpaceBetweenAppBarAndMonitor.setDisable(!this.windowConfiguration.isAppBar());

		disablePageIfNotHasRight(UserRight.settingsWindowColors);

		// If is taskbar addin disable everything
		if (this.windowConfiguration.isTaskbarAddin(SeenFrom.SETTINGS)) {
			disableEverything();
		}
	}

	protected void addComponentListeners() {
		// Both radio buttons share this listener, so selecting or deselecting either one
		// recomputes the background and the element colour.
		ChangeListener<Boolean> rbChangeListener = new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				onBackgroundColorChanged();

			}
		};
		this.rbDisplayElementLetAlone.selectedProperty().addListener(rbChangeListener);
		this.rbDisplayElementTransparent.selectedProperty().addListener(rbChangeListener);

		// It fires on every value change, so dragging the slider refreshes the preview repeatedly.
		this.sliderBackgroundColorOpacity.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				onBackgroundColorChanged();
			}
		});

		this.cbAero.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				windowConfiguration.setUseAero(newValue);
				settingsController.updatePreviewContent(Purge.EVERYTHING);
			}
		});

		this.cbAppBarBorder.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				windowConfiguration.setAppBarBorder(newValue);
				settingsController.updatePreviewContent(Purge.EVERYTHING);
			}
		});

		this.cbInsertSpaceBetweenAppBarAndMonitor.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				windowConfiguration.setInsertSpaceBetweenAppBarAndMonitor(newValue);
				settingsController.updatePreviewContent(Purge.EVERYTHING);
			}
		});

		this.backgroundColorValue.valueProperty().addListener(new ChangeListener<Color>() {

			@Override
			public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
				// The picked colour is stored first; onBackgroundColorChanged then re-reads the
				// background colour and stores it again with the slider's alpha.
				windowConfiguration.setBackgroundColor(newValue);
				onBackgroundColorChanged();
			}
		});

		this.labelBackgroundColor.valueProperty().addListener(new ChangeListener<Color>() {

			@Override
			public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
				// Label colours skip the slider step and are stored exactly as picked.
				windowConfiguration.setLabelBackgroundColor(newValue);
				settingsController.updatePreviewContent(Purge.EVERYTHING);
			}
		});

		this.labelForegroundColor.valueProperty().addListener(new ChangeListener<Color>() {

			@Override
			public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
				windowConfiguration.setLabelForegroundColor(newValue);
				settingsController.updatePreviewContent(Purge.EVERYTHING);
			}
		});

	}

	protected void onBackgroundColorChanged() {
		Color color = windowConfiguration.getBackgroundColor(SeenFrom.SETTINGS, false);
		// This turns the slider's transparency back into alpha: a slider value of 25 gives (100 -
		// 25) / 100 = 0.75, keeping the red, green and blue parts.
		this.windowConfiguration.setBackgroundColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (100 - sliderBackgroundColorOpacity.getValue()) / 100));
		// Only LET_ALONE is checked, so any state without that button selected stores TRANSPARENT.
		if (this.rbDisplayElementLetAlone.isSelected()) {
			windowConfiguration.setDisplayElementColor(ElementColor.LET_ALONE);
		} else {
			windowConfiguration.setDisplayElementColor(ElementColor.TRANSPARENT);
		}

		// The preview is refreshed after both the colour and the element colour are written, so it
		// sees the two together.
		settingsController.updatePreviewContent(Purge.EVERYTHING);
	}

}
