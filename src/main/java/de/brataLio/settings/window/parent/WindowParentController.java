/*
 * Settings page controller for where a window is anchored: the desktop, full screen or another
 * window, which screen or window that is, and a distance for each of the four edges. init fills
 * every control from windowConfiguration first and only then calls addComponentListeners, so
 * setting the first selections does not write back or refresh the preview. After that, each
 * listener copies one control's value into windowConfiguration or its PositionConstraints and
 * calls settingsController.updatePreviewContent with Purge.WINDOW. The edge text fields and the
 * pixel/percent boxes share the stickOutLoading flag so that refilling the fields is not read back
 * as user input.
 */
package de.brataLio.settings.window.parent;

import de.brataLio.config.PositionConstraints;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.config.WindowConfiguration.SeenFrom;
import de.brataLio.jfxExtensions.IntTextField;
import de.brataLio.jfxExtensions.ScreenChoiceBox;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.windows.PlatformWindows;
import de.brataLio.settings.SettingsController;
import de.brataLio.settings.WindowControllerBase;
import de.brataLio.settings.window.parent.windowSelectionDialog.WindowSelectionDialogController;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Every method here works on the windowConfiguration, resources and settingsController fields
 * inherited from WindowControllerBase.
 */
public class WindowParentController extends WindowControllerBase {
	@FXML
	AnchorPane root;
	@FXML
	private ScreenChoiceBox screenComboBox;
	@FXML
	private Button selectWindowButton;
	@FXML
	private ComboBox<ItemWrapper<WindowConfiguration.Parent>> parentComboBox;
	/**
	 * Enabled by onDesktopClientPreviewBoundsAvailable; the pixel/percent listeners divide or
	 * multiply by the desktop client preview size.
	 */
	@FXML
	private TabPane tpPositionConstraints;
	@FXML
	private IntTextField tfLeft;
	@FXML
	private IntTextField tfTop;
	@FXML
	private IntTextField tfRight;
	@FXML
	private IntTextField tfBottom;
	@FXML
	private ComboBox<ItemWrapper<LeaveStay>> cbLeaveStayTop;
	@FXML
	private ComboBox<ItemWrapper<LeaveStay>> cbLeaveStayLeft;
	@FXML
	private ComboBox<ItemWrapper<LeaveStay>> cbLeaveStayRight;
	@FXML
	private ComboBox<ItemWrapper<LeaveStay>> cbLeaveStayBottom;
	@FXML
	private ComboBox<ItemWrapper<PixelsPercent>> cbPixelsPercentTop;
	@FXML
	private ComboBox<ItemWrapper<PixelsPercent>> cbPixelsPercentLeft;
	@FXML
	private ComboBox<ItemWrapper<PixelsPercent>> cbPixelsPercentRight;
	@FXML
	private ComboBox<ItemWrapper<PixelsPercent>> cbPixelsPercentBottom;
	@FXML
	private Label descriptionLabel;
	@FXML
	private Label screenWindowLabel;

	// set while the text fields are filled from the configuration, so their listeners ignore the change
	boolean stickOutLoading;

	@Override
	public void init() {
		super.init();

		initParentComboBox();
		initStickOut();
		initScreenComboBox();
		PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
		// Each leave/stay box gets LEAVE at index 0 and STAY at index 1; the select(... ? 1 : 0)
		// calls below depend on that order, so a true has-to-stay flag selects STAY.
		cbLeaveStayTop.getItems().add(new ItemWrapper<LeaveStay>("Top", LeaveStay.LEAVE));
		cbLeaveStayTop.getItems().add(new ItemWrapper<LeaveStay>("Top", LeaveStay.STAY));
		cbLeaveStayLeft.getItems().add(new ItemWrapper<LeaveStay>("Left", LeaveStay.LEAVE));
		cbLeaveStayLeft.getItems().add(new ItemWrapper<LeaveStay>("Left", LeaveStay.STAY));
		cbLeaveStayRight.getItems().add(new ItemWrapper<LeaveStay>("Right", LeaveStay.LEAVE));
		cbLeaveStayRight.getItems().add(new ItemWrapper<LeaveStay>("Right", LeaveStay.STAY));
		cbLeaveStayBottom.getItems().add(new ItemWrapper<LeaveStay>("Bottom", LeaveStay.LEAVE));
		cbLeaveStayBottom.getItems().add(new ItemWrapper<LeaveStay>("Bottom", LeaveStay.STAY));
		cbLeaveStayTop.getSelectionModel().select(positionConstraints.isTopIsHasToStay() ? 1 : 0);
		cbLeaveStayLeft.getSelectionModel().select(positionConstraints.isLeftIsHasToStay() ? 1 : 0);
		cbLeaveStayRight.getSelectionModel().select(positionConstraints.isRightIsHasToStay() ? 1 : 0);
		cbLeaveStayBottom.getSelectionModel().select(positionConstraints.isBottomIsHasToStay() ? 1 : 0);
		cbPixelsPercentTop.getItems().add(new ItemWrapper<PixelsPercent>(PixelsPercent.PIXELS));
		cbPixelsPercentTop.getItems().add(new ItemWrapper<PixelsPercent>(PixelsPercent.PERCENT));
		// Left, right and bottom reuse the top box's item list, so all four offer the same two
		// wrappers, with PIXELS at index 0 and PERCENT at index 1 as the selections below expect.
		cbPixelsPercentLeft.setItems(cbPixelsPercentTop.getItems());
		cbPixelsPercentRight.setItems(cbPixelsPercentTop.getItems());
		cbPixelsPercentBottom.setItems(cbPixelsPercentTop.getItems());
		cbPixelsPercentTop.getSelectionModel().select(positionConstraints.isTopIsPercentage() ? 1 : 0);
		cbPixelsPercentLeft.getSelectionModel().select(positionConstraints.isLeftIsPercentage() ? 1 : 0);
		cbPixelsPercentRight.getSelectionModel().select(positionConstraints.isRightIsPercentage() ? 1 : 0);
		cbPixelsPercentBottom.getSelectionModel().select(positionConstraints.isBottomIsPercentage() ? 1 : 0);

		// Sets the description, the label and the visibility of the screen box and window button
		// for the parent just selected, before the disabled states are applied.
		onParentChanged();
		setDisabledStates();
		addComponentListeners();
	}

	/**
	 * Desktop is always offered; full screen and window are added only when the window is not an
	 * app bar. For an app bar the list holds only DESKTOP, so the forced FULLSCREEN parent is not
	 * found and DESKTOP is selected. The parent listener also calls this to reset the list and
	 * selection from the configuration.
	 */
	private void initParentComboBox() {
		List<WindowConfiguration.Parent> visibleItems;
		(visibleItems = new ArrayList<>()).add(WindowConfiguration.Parent.DESKTOP);

		if (!windowConfiguration.isAppBar()) {
			visibleItems.add(WindowConfiguration.Parent.FULLSCREEN);
			visibleItems.add(WindowConfiguration.Parent.WINDOW);
		}
		parentComboBox.getItems().setAll(wrap(visibleItems));

		WindowConfiguration.Parent parent = windowConfiguration.isAppBar()
				? WindowConfiguration.Parent.FULLSCREEN
				: windowConfiguration.getParent(SeenFrom.SETTINGS);
		// A stored parent that is not in the offered list falls back to DESKTOP, so the box never
		// starts without a selection.
		if (!visibleItems.contains(parent)) {
			parent = WindowConfiguration.Parent.DESKTOP;
		}

		parentComboBox.getSelectionModel().select(new ItemWrapper<WindowConfiguration.Parent>(parent));
	}

	private void initScreenComboBox() {
		screenComboBox.setResources(resources);
		screenComboBox.setScreenIdentifier(windowConfiguration.getScreen(false));
	}

	/**
	 * Copies the four position constraints into the text fields. A percentage is stored as a
	 * fraction and shown multiplied by 100, so 0.25 appears as 25. The product is rounded to the
	 * nearest whole number, so 0.254 shows as 25.
	 */
	private void initStickOut() {
		// Raised for the whole refill, so the text listeners skip the setValue calls below.
		stickOutLoading = true;
		PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
		if (positionConstraints.isTopIsPercentage()) {
			// Percentage fields are limited to 0 through 100, while pixel fields get null bounds
			// and take any whole number.
			tfTop.setMinValue((long) 0);
			tfTop.setMaxValue((long) 100);
			tfTop.setValue(Math.round(positionConstraints.getTop() * 100));
		} else {
			tfTop.setMinValue(null);
			tfTop.setMaxValue(null);
			// A pixel value is cut toward zero by the cast rather than rounded, so 12.7 shows as
			// 12.
			tfTop.setValue((long) positionConstraints.getTop());
		}
		if (positionConstraints.isLeftIsPercentage()) {
			tfLeft.setMinValue((long) 0);
			tfLeft.setMaxValue((long) 100);
			tfLeft.setValue(Math.round(positionConstraints.getLeft() * 100));
		} else {
			tfLeft.setMinValue(null);
			tfLeft.setMaxValue(null);
			tfLeft.setValue((long) positionConstraints.getLeft());
		}
		if (positionConstraints.isRightIsPercentage()) {
			tfRight.setMinValue((long) 0);
			tfRight.setMaxValue((long) 100);
			tfRight.setValue(Math.round(positionConstraints.getRight() * 100));
		} else {
			tfRight.setMinValue(null);
			tfRight.setMaxValue(null);
			tfRight.setValue((long) positionConstraints.getRight());
		}
		if (positionConstraints.isBottomIsPercentage()) {
			tfBottom.setMinValue((long) 0);
			tfBottom.setMaxValue((long) 100);
			tfBottom.setValue(Math.round(positionConstraints.getBottom() * 100));
		} else {
			tfBottom.setMinValue(null);
			tfBottom.setMaxValue(null);
			tfBottom.setValue((long) positionConstraints.getBottom());
		}
		stickOutLoading = false;
	}

	protected void addComponentListeners() {
		parentComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Picking WINDOW while no valid parent window is stored opens the selection dialog
			// first. If the identifier it returns is still not valid, the combo box is rebuilt
			// from the configuration and the parent is left as it was.
			if (WindowConfiguration.Parent.WINDOW.equals(newValue.getWrappedContent())
					&& !windowConfiguration.getParentWindowIdentifier(SeenFrom.SETTINGS).isValid()) {
				windowConfiguration.setParentWindowIdentifier(
						WindowSelectionDialogController.showWindowSelectionDialog(
								(Stage) selectWindowButton.getScene().getWindow(),
								windowConfiguration.getParentWindowIdentifier(SeenFrom.SETTINGS)));
				if (!windowConfiguration.getParentWindowIdentifier(SeenFrom.SETTINGS).isValid()) {
					initParentComboBox();
					return;
				}
			}
			// Stored before onParentChanged, because onParentChanged reads the parent back from
			// windowConfiguration.
			windowConfiguration.setParent(newValue.getWrappedContent());
			onParentChanged();
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
		// A screen change goes straight into the configuration.
		screenComboBox.screenIdentifierProperty().addListener((observable, oldValue, newValue) -> {
			windowConfiguration.setScreen(newValue);
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
		// The button reopens the dialog with the current identifier as its starting choice,
		// whatever parent is selected.
		selectWindowButton
				.setOnAction(
						event -> {
							windowConfiguration.setParentWindowIdentifier(
									WindowSelectionDialogController.showWindowSelectionDialog(
											(Stage) selectWindowButton.getScene().getWindow(),
											windowConfiguration.getParentWindowIdentifier(SeenFrom.SETTINGS)));
							settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
						});
		// Text is applied only outside a refill and only while the field reports a valid value. A
		// percentage field stores the text divided by 100, so "25" becomes 0.25, and a pixel field
		// stores the number as typed.
		tfTop.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!stickOutLoading && tfTop.isValid()) {
				PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
				if (positionConstraints.isTopIsPercentage()) {
					positionConstraints.setTop(Double.parseDouble(newValue) / 100.0);
				} else {
					positionConstraints.setTop(Double.parseDouble(newValue));
				}
				settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
			}
		});
		// Same rules as the top field, for the left constraint.
		tfLeft.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!stickOutLoading && tfLeft.isValid()) {
				PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
				if (positionConstraints.isLeftIsPercentage()) {
					positionConstraints.setLeft(Double.parseDouble(newValue) / 100.0);
				} else {
					positionConstraints.setLeft(Double.parseDouble(newValue));
				}
				settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
			}
		});
		// Same rules as the top field, for the right constraint.
		tfRight.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!stickOutLoading && tfRight.isValid()) {
				PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
				if (positionConstraints.isRightIsPercentage()) {
					positionConstraints.setRight(Double.parseDouble(newValue) / 100.0);
				} else {
					positionConstraints.setRight(Double.parseDouble(newValue));
				}
				settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
			}
		});
		// Same rules as the top field, for the bottom constraint.
		tfBottom.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!stickOutLoading && tfBottom.isValid()) {
				PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
				if (positionConstraints.isBottomIsPercentage()) {
					positionConstraints.setBottom(Double.parseDouble(newValue) / 100.0);
				} else {
					positionConstraints.setBottom(Double.parseDouble(newValue));
				}
				settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
			}
		});
		// Selecting STAY sets the has-to-stay flag; LEAVE clears it.
		cbLeaveStayTop.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			windowConfiguration.getPositionConstraints()
					.setTopIsHasToStay(LeaveStay.STAY.equals(newValue.getWrappedContent()));
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
		cbLeaveStayLeft.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			windowConfiguration.getPositionConstraints()
					.setLeftIsHasToStay(LeaveStay.STAY.equals(newValue.getWrappedContent()));
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
		cbLeaveStayRight.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			windowConfiguration.getPositionConstraints()
					.setRightIsHasToStay(LeaveStay.STAY.equals(newValue.getWrappedContent()));
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
		cbLeaveStayBottom.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			windowConfiguration.getPositionConstraints()
					.setBottomIsHasToStay(LeaveStay.STAY.equals(newValue.getWrappedContent()));
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
		// The unit flag is set first. When the selection really changed, the stored value is
		// converted with the preview height: 270 pixels at a height of 1080 become 270 / 1080 =
		// 0.25, and 0.25 going back to pixels becomes 270. initStickOut then refills the field
		// with the new bounds while the flag keeps the text listener from converting again.
		cbPixelsPercentTop.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
			positionConstraints.setTopIsPercentage(PixelsPercent.PERCENT.equals(newValue.getWrappedContent()));
			if (!newValue.equals(oldValue)) {
				if (PixelsPercent.PERCENT.equals(newValue.getWrappedContent()))
					positionConstraints.setTop(positionConstraints.getTop()
							/ getDesktopClientPreviewSize().getHeight());
				else
					positionConstraints.setTop(positionConstraints.getTop()
							* getDesktopClientPreviewSize().getHeight());
				initStickOut();
			}
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
		// Left and right convert with the preview width instead of the height, so 480 pixels on a
		// width of 1920 become 0.25.
		cbPixelsPercentLeft.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
			positionConstraints.setLeftIsPercentage(PixelsPercent.PERCENT.equals(newValue.getWrappedContent()));
			if (!newValue.equals(oldValue)) {
				if (PixelsPercent.PERCENT.equals(newValue.getWrappedContent()))
					positionConstraints.setLeft(positionConstraints.getLeft()
							/ getDesktopClientPreviewSize().getWidth());
				else
					positionConstraints.setLeft(positionConstraints.getLeft()
							* getDesktopClientPreviewSize().getWidth());
				initStickOut();
			}
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
		// Same conversion as the left box, using the width, for the right constraint.
		cbPixelsPercentRight.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
			positionConstraints.setRightIsPercentage(PixelsPercent.PERCENT.equals(newValue.getWrappedContent()));
			if (!newValue.equals(oldValue)) {
				if (PixelsPercent.PERCENT.equals(newValue.getWrappedContent()))
					positionConstraints.setRight(positionConstraints.getRight()
							/ getDesktopClientPreviewSize().getWidth());
				else
					positionConstraints.setRight(positionConstraints.getRight()
							* getDesktopClientPreviewSize().getWidth());
				initStickOut();
			}
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
		// Same conversion as the top box, using the height, for the bottom constraint.
		cbPixelsPercentBottom.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			PositionConstraints positionConstraints = windowConfiguration.getPositionConstraints();
			positionConstraints.setBottomIsPercentage(PixelsPercent.PERCENT.equals(newValue.getWrappedContent()));
			if (!newValue.equals(oldValue)) {
				if (PixelsPercent.PERCENT.equals(newValue.getWrappedContent()))
					positionConstraints.setBottom(positionConstraints.getBottom()
							/ getDesktopClientPreviewSize().getHeight());
				else
					positionConstraints.setBottom(positionConstraints.getBottom()
							* getDesktopClientPreviewSize().getHeight());
				initStickOut();
			}
			settingsController.updatePreviewContent(SettingsController.Purge.WINDOW);
		});
	}

	@Override
	protected void onDesktopClientPreviewBoundsAvailable(Rectangle bounds) {
		tpPositionConstraints.setDisable(false);
	}

	/**
	 * Reads the parent back from the configuration. WINDOW shows the window selection button and
	 * the window label; every other parent shows the screen box and the screen label, because the
	 * two controls always have opposite visibility.
	 */
	private void onParentChanged() {
		descriptionLabel
				.setText(resources.getString("description." + windowConfiguration.getParent(SeenFrom.SETTINGS)));
		selectWindowButton
				.setVisible(WindowConfiguration.Parent.WINDOW.equals(windowConfiguration.getParent(SeenFrom.SETTINGS)));
		screenComboBox.setVisible(!selectWindowButton.isVisible());
		screenWindowLabel.setText(
				resources.getString(WindowConfiguration.Parent.WINDOW.equals(windowConfiguration.getParent(SeenFrom.SETTINGS)) ? "windowLabel"
						: "screenLabel"));
	}

	/**
	 * An app bar locks the parent box, and the window button also needs the Windows platform. The
	 * page is then disabled without the settingsWindowParent right, and a taskbar add-in disables
	 * everything regardless.
	 */
	private void setDisabledStates() {
		boolean appBar = windowConfiguration.isAppBar();
		parentComboBox.setDisable(appBar);
		selectWindowButton.setDisable(appBar || !(PlatformSpecific.get() instanceof PlatformWindows));
		disablePageIfNotHasRight(UserRight.settingsWindowParent);
		if (windowConfiguration.isTaskbarAddin(WindowConfiguration.SeenFrom.SETTINGS))
			disableEverything();
	}

	/**
	 * Choices shown only in this page; STAY maps to a true has-to-stay flag in
	 * PositionConstraints.
	 */
	protected enum LeaveStay {
		LEAVE, STAY
	}

	/**
	 * PERCENT maps to a true percentage flag, with the value stored as a fraction of the preview
	 * size.
	 */
	protected enum PixelsPercent {
		PIXELS,
		PERCENT
	}

}
