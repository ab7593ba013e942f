/*
 * Backs the general page of a window's settings in a JavaFX UI. It fills combo boxes with choices
 * filtered by operating system, provisioning mode and user rights, and copies the current values
 * from windowConfiguration into the controls. Listeners then write each edit back into
 * windowConfiguration and, for visual changes, ask settingsController to refresh the preview. init
 * needs a fixed order: controls are filled before listeners are attached, so the initial values
 * are not written back, and enable and visibility states are computed last. The state rules depend
 * on the current selections.
 */
package de.brataLio.settings.window.general;

import com.sun.jna.Platform;

import de.brataLio.DesktopClient;
import de.brataLio.config.BorderType;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration.Focus;
import de.brataLio.config.WindowConfiguration.Parent;
import de.brataLio.config.WindowConfiguration.SeenFrom;
import de.brataLio.config.WindowConfiguration.ZOrder;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.settings.ControllerBase.ItemWrapper;
import de.brataLio.settings.SettingsController.Purge;
import de.brataLio.settings.WindowControllerBase;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class WindowGeneralController extends WindowControllerBase
{
	
	///////////////////////////////////////////////////////////////////////////
	//// ENUMS
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Specifies possible window types
	 */
	protected static enum WindowType
	{
		APPBAR,
		
		WINDOW,
		
		FULLSCREEN,
		
		TASKBAR_ADDIN
	}

	/**
	 * Rotation choices shown in rotationComboBox. The rotation listener maps ZERO, NINTY,
	 * ONEEIGHTY and TWOSEVENTY to degrees, and AUTOMATIC to -1.
	 */
	private static enum Angle
	{
		ZERO,
		
		NINTY,
		
		ONEEIGHTY,
		
		TWOSEVENTY,
		
		AUTOMATIC,
		
		/**
		 * Added only when the stored angle matches none of the other constants; it keeps such an
		 * angle visible without letting it be overwritten.
		 */
		SPECIAL
	}

	///////////////////////////////////////////////////////////////////////////
	//// FIELDS
	///////////////////////////////////////////////////////////////////////////
	
	@FXML private GridPane root;
	
	/**
	 * Its selection decides which of the taskbar add-in, fullscreen and app bar flags is set in
	 * the configuration.
	 */
	@FXML private ComboBox<ItemWrapper<WindowType>> windowTypeComboBox;
	
	@FXML private ComboBox<ItemWrapper<BorderType>> borderTypeComboBox;
	
	@FXML private ComboBox<ItemWrapper<Angle>> rotationComboBox;
	
	@FXML private CheckBox taskBarCheckBox;
	
	@FXML private CheckBox windowIsClickableCheckBox;
	
	@FXML private CheckBox windowIsFocusedOnDisplayCheckBox;
	
	@FXML private CheckBox hiDPIScalingCheckBox;
	
	@FXML private ComboBox<ItemWrapper<ZOrder>> zOrderComboBox;
	
	@FXML private CheckBox preventMouseEnteringCheckBox;
	
	@FXML private ComboBox<ItemWrapper<Side>> appBarSideComboBox;
	
	@FXML private Slider opacityWithoutMouseSlider;
	
	@FXML private Slider opacityWithMouseSlider;
	
	/**
	 * Shown only on Windows while the clickable check box is enabled but unchecked; it also
	 * controls whether the focus check box is disabled.
	 */
	@FXML private Label labelClickableHint;
	
	@FXML private Label appBarSideLabel;
	
	@FXML private Label borderTypeLabel;

	@FXML private TextField nameTextField;
	
	///////////////////////////////////////////////////////////////////////////
	//// METHODS
	///////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see de.brataLio.settings.WindowControllerBase#init()
	 */
	@Override
	public void init()
	{
		// The base class runs first, since windowConfiguration, settingsController and resources
		// are used throughout the rest of init.
		super.init();
		
		// Ties layout to visibility, so the hidden hint takes no space in the grid.
		labelClickableHint.managedProperty().bind(labelClickableHint.visibleProperty());
		// Window type is set up before the other boxes because it calls onWindowTypeChanged, which
		// sets which of them are visible.
		initWindowTypeComboBox();
		initAppBarSideComboBox();
		initBorderTypeComboBox();
		initZOrderComboBox();
		// Rotation must be filled before setDisabledStates, which reads the rotation combo box's
		// selected item.
		initRotationComboBox();

		hiDPIScalingCheckBox.setSelected(windowConfiguration.isHiDPIScaling());
		preventMouseEnteringCheckBox.setSelected(windowConfiguration.isPreventCursorFromEntering());
		taskBarCheckBox.setSelected(windowConfiguration.isTaskbarVisible());
		// Opacity is kept as a fraction and the slider shows percent; for example 0.75 becomes 75,
		// and the listener divides by 100 to get 0.75 back.
		opacityWithoutMouseSlider.setValue(windowConfiguration.getOpacity() * 100f);
		opacityWithMouseSlider.setValue(windowConfiguration.getOpacityMouseOver() * 100f);
		windowIsClickableCheckBox.setSelected(windowConfiguration.isClickable());
		// Calling equals on the constant keeps a null focus value from failing; null simply leaves
		// the box unchecked.
		windowIsFocusedOnDisplayCheckBox.setSelected(Focus.FOCUS.equals(windowConfiguration.getFocusOnStart()));
		nameTextField.setText(windowConfiguration.getName());
		
		// Listeners are added only after every control holds its initial value, so filling the
		// controls does not write back or refresh the preview.
		addComponentListeners();
		setDisabledStates();
		setTooltips();
	}
	
	/**
	 * Init {@link ZOrder} combo box.
	 */
	private void initZOrderComboBox()
	{
		List<ItemWrapper<ZOrder>> content = new ArrayList<>();
		// Keeping the window always in the background is offered only on Windows or while
		// provisioning; always on top and normal are offered everywhere.
		if (Platform.isWindows() || settingsController.isProvisioning())
		{
			content.add(new ItemWrapper<>(ZOrder.ALWAYSINBACKGROUND));
		}
		content.add(new ItemWrapper<>(ZOrder.ALWAYSONTOP));
		content.add(new ItemWrapper<>(ZOrder.NORMAL));
		zOrderComboBox.getItems().setAll(content);
		
		select(zOrderComboBox, windowConfiguration.getZOrder());
	}
	
	/**
	 * Init rotation combo box.
	 */
	private void initRotationComboBox()
	{
		Angle selectedAngle = null;
		List<ItemWrapper<Angle>> content = new ArrayList<>();
		// Automatic and zero degrees are always offered; each other fixed angle needs its own user
		// right.
		content.add(new ItemWrapper<>(Angle.AUTOMATIC));
		content.add(new ItemWrapper<>(Angle.ZERO));
		if (hasRightTo(UserRight.rotateWindow90))
		{
			content.add(new ItemWrapper<>(Angle.NINTY));
		}
		if (hasRightTo(UserRight.rotateWindow180))
		{
			content.add(new ItemWrapper<>(Angle.ONEEIGHTY));
		}
		if (hasRightTo(UserRight.rotateWindow270))
		{
			content.add(new ItemWrapper<>(Angle.TWOSEVENTY));
		}
		float angleFloat = (float) windowConfiguration.getAngle(false);
		// The cast truncates, so a stored 90.4 becomes 90 and selects NINTY, while 45.7 becomes 45
		// and falls to the default case.
		int angleInt = (int) angleFloat;
		switch (angleInt)
		{
			case -1:
				selectedAngle = Angle.AUTOMATIC;
				break;
				
			case 0:
				selectedAngle = Angle.ZERO;
				break;
				
			case 90:
				selectedAngle = Angle.NINTY;
				break;
				
			case 180:
				selectedAngle = Angle.ONEEIGHTY;
				break;
				
			case 270:
				selectedAngle = Angle.TWOSEVENTY;
				break;
				
			default:
				// SPECIAL is appended only here, so it is listed only when the stored angle is
				// non-standard.
				content.add(new ItemWrapper<>(Angle.SPECIAL));
				selectedAngle = Angle.SPECIAL;
				break;
		}
		rotationComboBox.getItems().setAll(content);
		select(rotationComboBox, selectedAngle);
	}

	private void setTooltips()
	{
		FXUtilities.setToolTip(taskBarCheckBox, 200d, resources.getString("taskBarCheckBoxHint"));
		FXUtilities.setToolTip(rotationComboBox, 300d, resources.getString("rotationComboBoxHint"));
	}

	/**
	 * Updates the disabled and visible states of the components.
	 */
	private void setDisabledStates()
	{
		// windowType stays null when nothing is selected, which counts as neither fullscreen nor
		// any other type below.
		WindowType windowType = null;
		ItemWrapper<WindowType> selectedItem = windowTypeComboBox.getSelectionModel().getSelectedItem();
		if (selectedItem != null)
		{
			windowType = selectedItem.getWrappedContent();
		}
		// The taskbar box is disabled on Mac, for windows whose parent is WINDOW, for
		// non-clickable windows, and off Windows unless the border is NORMAL.
		taskBarCheckBox.setDisable((!BorderType.NORMAL.equals(
				windowConfiguration.getBorderType(SeenFrom.SETTINGS))
				&& !Platform.isWindows())
				|| Platform.isMac()
				|| Parent.WINDOW.equals(
						windowConfiguration.getParent(SeenFrom.SETTINGS))
				|| !windowConfiguration.isClickable());
		// Clickability can be changed only on Windows and never for a fullscreen window.
		windowIsClickableCheckBox.setDisable(WindowType.FULLSCREEN
				.equals(windowType) || !Platform.isWindows());
		labelClickableHint.setVisible(!windowIsClickableCheckBox.isDisabled()
				&& !windowIsClickableCheckBox.isSelected()
				&& Platform.isWindows());
		// Focus on display is locked while the hint shows, that is, for a non-clickable window on
		// Windows.
		windowIsFocusedOnDisplayCheckBox.setDisable(labelClickableHint
				.isVisible());
		zOrderComboBox
				.setDisable(Parent.WINDOW.equals(
						windowConfiguration.getParent(SeenFrom.SETTINGS))
						|| !hasRightTo(UserRight.alwaysOnTop));
		// A non-standard angle locks the rotation box, so the user cannot leave the SPECIAL entry.
		rotationComboBox.setDisable(Angle.SPECIAL.equals(
				rotationComboBox.getSelectionModel().getSelectedItem()
						.getWrappedContent()));
		disablePageIfNotHasRight(UserRight.settingsWindowGeneral,
				zOrderComboBox);
	}

	/**
	 * Init border types {@link ComboBox}
	 */
	private void initBorderTypeComboBox()
	{
		List<ItemWrapper<BorderType>> items = new ArrayList<>();
		// Each border type is listed only with its own right; SMALL also needs Windows.
		if (hasRightTo(UserRight.borderTypeNone))
		{
			items.add(new ItemWrapper<>(BorderType.NONE));
		}
		if (hasRightTo(UserRight.borderTypeNormal))
		{
			items.add(new ItemWrapper<>(BorderType.NORMAL));
		}
		if (Platform.isWindows())
		{
			if (hasRightTo(UserRight.borderTypeSmall))
			{
				items.add(new ItemWrapper<>(BorderType.SMALL));
			}
		}
		borderTypeComboBox.getItems().setAll(items);
		select(borderTypeComboBox, windowConfiguration.getBorderType(SeenFrom.SETTINGS));
	}

	/**
	 * Initialize AppBar side {@link ComboBox}
	 */
	private void initAppBarSideComboBox()
	{
		List<ItemWrapper<Side>> items = new ArrayList<>();
		// Sides are listed in the order top, left, right, bottom, each only with its own right.
		if (hasRightTo(UserRight.windowTypeAppBarTop))
		{
			items.add(new ItemWrapper<>(Side.TOP));
		}
		if (hasRightTo(UserRight.windowTypeAppBarLeft))
		{
			items.add(new ItemWrapper<>(Side.LEFT));
		}
		if (hasRightTo(UserRight.windowTypeAppBarRight))
		{
			items.add(new ItemWrapper<>(Side.RIGHT));
		}
		if (hasRightTo(UserRight.windowTypeAppBarBottom))
		{
			items.add(new ItemWrapper<>(Side.BOTTOM));
		}
		appBarSideComboBox.getItems().setAll(items);
		select(appBarSideComboBox, windowConfiguration.getAppBarSide());
	}
	
	/**
	 * Initialize {@link WindowType} selection combo box.
	 */
	private void initWindowTypeComboBox()
	{
		List<ItemWrapper<WindowType>> items = new ArrayList<>();
		ItemWrapper<WindowType> appBarItem = null;
		ItemWrapper<WindowType> taskBarAddInItem = null;
		// The app bar type needs Windows or provisioning, plus the right to at least one of the
		// four sides.
		if (Platform.isWindows() || settingsController.isProvisioning())
		{
			if (DesktopClient.getDesktopClientConfiguration().hasRightTo(
					UserRight.windowTypeAppBarTop)
					|| DesktopClient.getDesktopClientConfiguration()
							.hasRightTo(UserRight.windowTypeAppBarRight)
					|| DesktopClient.getDesktopClientConfiguration().hasRightTo(
							UserRight.windowTypeAppBarBottom)
					|| DesktopClient.getDesktopClientConfiguration().hasRightTo(
							UserRight.windowTypeAppBarLeft))
			{
				appBarItem = new ItemWrapper<>(WindowType.APPBAR);
				items.add(appBarItem);
			}
		}
		ItemWrapper<WindowType> fullScreenItem = null;
		if (DesktopClient.getDesktopClientConfiguration().hasRightTo(
				UserRight.windowTypeFullscreen))
		{
			fullScreenItem = new ItemWrapper<>(WindowType.FULLSCREEN);
			items.add(fullScreenItem);
		}
		ItemWrapper<WindowType> windowItem = null;
		// A plain window is offered when any border type right is present, matching the choices
		// the border box can list.
		if (DesktopClient.getDesktopClientConfiguration().hasRightTo(
				UserRight.borderTypeNone)
				|| DesktopClient.getDesktopClientConfiguration().hasRightTo(
						UserRight.borderTypeSmall)
				|| DesktopClient.getDesktopClientConfiguration().hasRightTo(
						UserRight.borderTypeNormal))
		{
			windowItem = new ItemWrapper<>(WindowType.WINDOW);
			items.add(windowItem);
		}
		if (Platform.isWindows() || settingsController.isProvisioning())
		{
			taskBarAddInItem = new ItemWrapper<>(WindowType.TASKBAR_ADDIN);
			items.add(taskBarAddInItem);
		}
		windowTypeComboBox.getItems().setAll(items);
		// Selection priority is taskbar add-in, then fullscreen, then app bar, then plain window.
		// A stored flag is ignored when its item was not offered.
		if (windowConfiguration.isTaskbarAddin(SeenFrom.SETTINGS)
				&& taskBarAddInItem != null)
		{
			windowTypeComboBox.getSelectionModel().select(taskBarAddInItem);
		}
		else if (windowConfiguration.isFullscreen() && fullScreenItem != null)
		{
			windowTypeComboBox.getSelectionModel().select(fullScreenItem);
		}
		else if (windowConfiguration.isAppBar() && appBarItem != null)
		{
			windowTypeComboBox.getSelectionModel().select(appBarItem);
		}
		else if (windowItem != null)
		{
			windowTypeComboBox.getSelectionModel().select(windowItem);
		}
		else
		{
			// With no window item and no matching flag nothing can be selected, so the box is
			// disabled.
			windowTypeComboBox.setDisable(true);
		}
		WindowType windowType = null;
		ItemWrapper<WindowType> selectedItem = windowTypeComboBox.getSelectionModel().getSelectedItem();
		if (selectedItem != null)
		{
			windowType = selectedItem.getWrappedContent();
		}
		// The change listener is not attached yet, so the dependent visibility is applied directly
		// here.
		onWindowTypeChanged(windowType);
	}
	
	/**
	 * Adds one change listener to each component.
	 */
	protected void addComponentListeners()
	{
		windowTypeComboBox.getSelectionModel().selectedItemProperty().addListener(
						new ChangeListener<ItemWrapper<WindowType>>()
		{
			@Override
			public void changed(
					ObservableValue<? extends ItemWrapper<WindowType>> observable,
					ItemWrapper<WindowType> oldValue,
					ItemWrapper<WindowType> newValue)
			{
				WindowType windowType = newValue.getWrappedContent();
				windowConfiguration.setTaskbarAddin(WindowType.TASKBAR_ADDIN.equals(windowType));
				windowConfiguration.setFullscreen(WindowType.FULLSCREEN.equals(windowType));
				boolean appBar = WindowType.APPBAR.equals(windowType);
				windowConfiguration.setAppBar(appBar);
				// An app bar must have DESKTOP as its parent, so any other parent is replaced
				// before the preview refresh.
				if (appBar && !Parent.DESKTOP.equals(windowConfiguration.getParent(SeenFrom.SETTINGS)))
				{
					windowConfiguration.setParent(Parent.DESKTOP);
				}
				settingsController.updatePreviewContent(Purge.WINDOW);
				onWindowTypeChanged(windowType);
				// Runs after the parent change because the taskbar box's state depends on the
				// parent.
				setDisabledStates();
			}
		});
		
		appBarSideComboBox.getSelectionModel().selectedItemProperty()
					.addListener(new ChangeListener<ItemWrapper<Side>>()
		{
			@Override
			public void changed(
					ObservableValue<? extends ItemWrapper<Side>> observable,
					ItemWrapper<Side> oldValue, ItemWrapper<Side> newValue)
			{
				windowConfiguration.setAppBarSide(newValue.getWrappedContent());
				settingsController.updatePreviewContent(Purge.WINDOW);
			}
		});
		
		borderTypeComboBox.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<ItemWrapper<BorderType>>()
		{
			@Override
			public void changed(
					ObservableValue<? extends ItemWrapper<BorderType>> observable,
					ItemWrapper<BorderType> oldValue,
					ItemWrapper<BorderType> newValue)
			{
				windowConfiguration.setBorderType(newValue
						.getWrappedContent());
				// The border type feeds the taskbar rule in setDisabledStates, so states are
				// recomputed before the preview is refreshed.
				setDisabledStates();
				settingsController.updatePreviewContent(Purge.WINDOW);
			}
		});

		zOrderComboBox.getSelectionModel()
				.selectedItemProperty()
				.addListener(
						(ObservableValue<? extends ItemWrapper<ZOrder>> observable,
								ItemWrapper<ZOrder> oldValue,
								ItemWrapper<ZOrder> newValue) ->
						{
							// Z-order is only stored; no preview refresh follows.
							windowConfiguration
							.setZOrder(newValue.getWrappedContent());
						});

		preventMouseEnteringCheckBox.selectedProperty().addListener(
				new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue)
			{
				windowConfiguration.setPreventCursorFromEntering(
						newValue.booleanValue());
				
			}
		});

		hiDPIScalingCheckBox.selectedProperty().addListener(
				new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue)
			{
				windowConfiguration.setHiDPIScaling(newValue.booleanValue());
			}
		});

		taskBarCheckBox.selectedProperty().addListener(
				new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue)
			{
				windowConfiguration.setTaskbarVisible(newValue.booleanValue());
			}
		});

		opacityWithoutMouseSlider.valueProperty().addListener(
				new ChangeListener<Number>()
		{
			@Override
			public void changed(ObservableValue<? extends Number> observable,
					Number oldValue, Number newValue)
			{
				windowConfiguration.setOpacity(
						newValue.floatValue()/100f);
				// Only the opacity is passed, with null in the first argument, instead of a purge
				// level.
				settingsController.updatePreviewContent(null, windowConfiguration.getOpacity());
			}
		});

		opacityWithMouseSlider.valueProperty().addListener(
				new ChangeListener<Number>()
		{
			@Override
			public void changed(ObservableValue<? extends Number> observable,
					Number oldValue, Number newValue)
			{
				windowConfiguration.setOpacityMouseOver(
						newValue.floatValue()/100f);
				settingsController.updatePreviewContent(null, windowConfiguration.getOpacityMouseOver());
			}
		});
		windowIsClickableCheckBox.selectedProperty().addListener(
						new ChangeListener<Boolean>()
		{
			@Override
			public void changed(
					ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue)
			{
				windowConfiguration.setClickable(newValue.booleanValue());
				// Clickability feeds the taskbar, hint and focus rules, so all three are
				// recomputed.
				setDisabledStates();
			}
		});
		nameTextField.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				windowConfiguration.setName(newValue);
				// The name is stored and also passed on as the new window title.
				settingsController.onNewWindowTitle(newValue);
			}
			
		});
		windowIsFocusedOnDisplayCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) ->
		{
			// A checked box maps to FOCUS and an unchecked one to NOFOCUS.
			windowConfiguration.setFocusOnStart(newValue.booleanValue()? Focus.FOCUS: Focus.NOFOCUS);
		});
		rotationComboBox.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends ItemWrapper<Angle>> observable, ItemWrapper<Angle> oldValue, ItemWrapper<Angle> newValue) ->
		{
			Angle wrappedContent = newValue.getWrappedContent();
			int newAngle;
			// Reverses the mapping used in initRotationComboBox; AUTOMATIC goes back to -1.
			switch (wrappedContent)
			{
				case ZERO:
					newAngle = 0;
					break;
					
				case NINTY:
					newAngle = 90;
					break;
					
				case ONEEIGHTY:
					newAngle = 180;
					break;
					
				case TWOSEVENTY:
					newAngle = 270;
					break;

				case AUTOMATIC:
					newAngle = -1;
					break;
					
				default:
					// SPECIAL returns early, so the stored non-standard angle and the preview are
					// left untouched.
					return;
			}
			windowConfiguration.setAngle(newAngle);
			// Rotation refreshes the preview with Purge.EVERYTHING, while the other visual changes
			// use Purge.WINDOW.
			settingsController.updatePreviewContent(Purge.EVERYTHING);
		});
	}
	
	/**
	 * Update UI if {@link #windowTypeComboBox} was changed.
	 * @param windowType {@link WindowType}
	 */
	protected void onWindowTypeChanged(WindowType windowType)
	{
		// A null type counts as neither app bar nor window, which hides the side and border
		// controls and shows the taskbar box.
		boolean appBar = WindowType.APPBAR.equals(windowType);
		appBarSideComboBox.setVisible(appBar);
		appBarSideLabel.setVisible(appBar);
		// Preventing the cursor from entering applies only to app bars; the taskbar option is
		// hidden for them.
		preventMouseEnteringCheckBox.setVisible(appBar);
		taskBarCheckBox.setVisible(!appBar);
		boolean window = WindowType.WINDOW.equals(windowType);
		// Border choices are shown only for the plain window type.
		borderTypeComboBox.setVisible(window);
		borderTypeLabel.setVisible(window);
	}
}
