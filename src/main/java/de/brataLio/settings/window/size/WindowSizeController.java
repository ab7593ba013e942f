/*
 * Binds the window size settings page to the shared windowConfiguration: checkboxes,
 * storage-format choice boxes and two plus/minus sliders write each change straight into it.
 * Checkbox changes re-run setDisabledStates so dependent controls follow, and auto size and shrink
 * also ask settingsController to rebuild the whole preview. Slider moves adjust width or height,
 * scaled by the preview zoom, then push the new bounds to the live window on the Swing thread. A
 * root size listener added in init and removed in dispose lays out the preview rectangle, its
 * container and both sliders whenever the page resizes.
 */
package de.brataLio.settings.window.size;

import de.brataLio.Helper;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.PlusMinusSlider;
import de.brataLio.settings.ControllerBase;
import de.brataLio.settings.PreviewNode;
import de.brataLio.settings.SettingsController;
import de.brataLio.settings.WindowControllerBase;
import de.brataLio.swing.SwingWindow;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

public class WindowSizeController extends WindowControllerBase {

	@FXML
	AnchorPane root;
	
	@FXML
	StackPane previewContainer;

	@FXML
	Rectangle screenPreview1Background;

	@FXML
	PlusMinusSlider sliderSizeWidth;
	
	@FXML
	PlusMinusSlider sliderSizeHeight;
	

	@FXML
	private CheckBox cbSizable;
	
	@FXML
	private CheckBox cbRestoreSize;
	
	@FXML
	private CheckBox cbAutoSize;
	
	@FXML
	private CheckBox cbShrinkSize;
	
	@FXML
	private ChoiceBox<ControllerBase.ItemWrapper<WindowConfiguration.SizeStorageFormat>> cbStoreWidthAs;
	
	@FXML
	private ChoiceBox<ControllerBase.ItemWrapper<WindowConfiguration.SizeStorageFormat>> cbStoreHeightAs;
	
	PreviewNode previewNode = new PreviewNode();
	
	
	@Override
	public void setIsInRuleWindow(boolean isInRuleWindow)
	{
		super.setIsInRuleWindow(isInRuleWindow);
		
		// In a rule window auto size and shrink stay visible but greyed out, while resizable and
		// restore size are hidden entirely.
		cbAutoSize.setDisable(isInRuleWindow);
		cbShrinkSize.setDisable(isInRuleWindow);
		cbSizable.setVisible(!isInRuleWindow);
		cbRestoreSize.setVisible(!isInRuleWindow);
		
	}
	
	
	@Override
	public void init()
	{
		super.init();

		previewContainer.getChildren().add(previewNode);
		
		// Both dimensions are watched so the preview and sliders are laid out again on any page
		// resize.
		root.widthProperty().addListener(rootSizeChangedListener);
		root.heightProperty().addListener(rootSizeChangedListener);
		
		// Controls are filled before addComponentListeners attaches listeners, so these initial
		// setSelected calls neither write back into the configuration nor trigger preview
		// rebuilds.
		initUpperCheckBoxes();
		setDisabledStates();
		addComponentListeners();

	}

	
	@Override
	public void dispose()
	{
		// The same listener instance that init attached is removed, so the closed page no longer
		// relays out on size changes.
		root.widthProperty().removeListener(rootSizeChangedListener);
		root.heightProperty().removeListener(rootSizeChangedListener);
		
		super.dispose();
	}

	
	/**
	 * Initializes the auto size, resizable, restore size and shrink checkBoxes and the storage format choice boxes.
	 */
	private void initUpperCheckBoxes()
	{
		cbAutoSize.setSelected(windowConfiguration.isWindowSizeFromContent());
		FXUtilities.setToolTip(cbAutoSize, 400.0, resources.getString("cbAutoSizeHint"));
		
		cbSizable.setSelected(windowConfiguration.isResizable());
		cbRestoreSize.setSelected(windowConfiguration.isRestoreSize());
		cbShrinkSize.setSelected(windowConfiguration.isWindowSizeFromContentIsAllowedToShrink());
		
		// Each choice box is given all SizeStorageFormat values together with the format currently
		// stored in the configuration.
		fillAndSelect(cbStoreWidthAs, "width", WindowConfiguration.SizeStorageFormat.values(), windowConfiguration.getWidthStorageFormat());
		fillAndSelect(cbStoreHeightAs, "height", WindowConfiguration.SizeStorageFormat.values(), windowConfiguration.getHeightStorageFormat());
		
	}

	
	protected void addComponentListeners()
	{
		// resizable.
		cbSizable.selectedProperty().addListener((value, oldValue, newValue) -> {
			
			windowConfiguration.setResizable(newValue);
			// Restore size depends on whether the window is resizable, so enabled states are
			// recomputed after every toggle.
			setDisabledStates();
			
		});

		// restore size.
		cbRestoreSize.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> value, Boolean b, Boolean b1)
			{
				windowConfiguration.setRestoreSize(b1);
			}
		});

		// auto size.
		cbAutoSize.selectedProperty().addListener((value, oldValue, newValue) -> {
			
			windowConfiguration.setWindowSizeFromContent(newValue);
			
			// With auto size on, the sliders, preview and storage formats are disabled and shrink
			// becomes available; the preview is fully purged because the size source changed.
			setDisabledStates();
			
			settingsController.updatePreviewContent(SettingsController.Purge.EVERYTHING);
			
		});
		
		// shrink.
		cbShrinkSize.selectedProperty().addListener((value, oldValue, newValue) -> {
			
			windowConfiguration.setWindowSizeFromContentIsAllowedToShrink(newValue);
			
			setDisabledStates();

			settingsController.updatePreviewContent(SettingsController.Purge.EVERYTHING);
			
		});

		
		// window width slider was used.
		sliderSizeWidth.setOnValueChanged(event -> {
			
			// The slider value is in preview pixels, so dividing by the zoom converts it to window
			// units, e.g. a value of 10 at zoom 0.5 widens the window by 20.
			windowConfiguration.setWidth(windowConfiguration.getWidth(false)+(event.getValue()/previewNode.getZoom()));
			
			// Bounds are applied on the Swing thread; a fullscreen window only resizes its
			// embedded FX panel, and a missing client or window is logged and skipped.
			Helper.runLaterInSwingThread(() -> {
				if (null==desktopClient) {
					logger.error("desktopClient is null.");
					return;
				}

				if (windowConfiguration.isFullscreen()) {
					desktopClient.applyFXPanelSizeinWindow();
					return;
				}

				SwingWindow swingWindow = desktopClient.getSwingWindow();
				if (null==swingWindow) {
					logger.error("swingWindow is null.");
					return;
				}

				swingWindow.applyWindowBounds(windowConfiguration, true, true);
			});
			

		});
		
		// window height slider was used.
		sliderSizeHeight.setOnValueChanged(event -> {
			
			// Height subtracts the scaled value where width adds it, so a positive slider value
			// shrinks the window, e.g. value 10 at zoom 2 lowers the height by 5.
			windowConfiguration.setHeight(windowConfiguration.getHeight(false)-(event.getValue()/previewNode.getZoom()));
			
			Helper.runLaterInSwingThread(() -> {
				if (null==desktopClient) {
					logger.error("desktopClient is null.");
					return;
				}

				if (windowConfiguration.isFullscreen()) {
					desktopClient.applyFXPanelSizeinWindow();
					return;
				}

				SwingWindow swingWindow = desktopClient.getSwingWindow();
				if (null==swingWindow) {
					logger.error("swingWindow is null.");
					return;
				}

				swingWindow.applyWindowBounds(windowConfiguration, true, true);
			});

		});
		
		// Storage format choices are written through without recomputing enabled states, since no
		// other control depends on them.
		cbStoreWidthAs.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
			windowConfiguration.setWidthStorageFormat(newValue.getWrappedContent());
		});

		cbStoreHeightAs.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
			windowConfiguration.setHeightStorageFormat(newValue.getWrappedContent());
		});
		
	}

	
	/**
	 * This page's size has changed - reposition the screen preview and the sliders.
	 */
	ChangeListener<Number> rootSizeChangedListener = new ChangeListener<Number>() {
		@Override
		public void changed(ObservableValue<? extends Number> value, Number oldValue, Number newValue)
		{
			updatePreviewPosition();
		}
	};
	
	
	protected void updatePreviewPosition()
	{
		repositionPreviewContainer(previewContainer, screenPreview1Background);
	}
	
	
	/**
	 * Stretches the background rectangle from its own top-left to the page edge minus fixed
	 * reserves, insets the preview container 4 pixels inside it, and puts the height slider 20
	 * pixels to its right and the width slider 20 pixels below. For a root of 800x600 with the
	 * background at (20,30), the background becomes 680x500 and the container 672x492.
	 */
	protected void repositionPreviewContainer(StackPane previewContainer, Rectangle screenPreviewBackground)
	{
		Bounds b = screenPreviewBackground.getBoundsInParent();
		double availableWidth = root.getWidth() - b.getMinX() - 100; // 100 reserve.
		double availableHeight = root.getHeight() - b.getMinY() - 70; // 70 reserve.
		
		// bail out if there's no room.
		if (!(availableWidth > 0 && availableHeight > 0))
			return;

		screenPreviewBackground.setWidth(availableWidth);
		screenPreviewBackground.setHeight(availableHeight);

		Rectangle2D newFXPanelBounds = new Rectangle2D(screenPreviewBackground.getLayoutX() + 4, screenPreviewBackground.getLayoutY() + 4, availableWidth - 8, availableHeight - 8);
		previewContainer.relocate(newFXPanelBounds.getMinX(), newFXPanelBounds.getMinY());
		previewContainer.setPrefSize(newFXPanelBounds.getWidth(), newFXPanelBounds.getHeight());

		sliderSizeHeight.relocate(newFXPanelBounds.getMaxX() + 20, newFXPanelBounds.getMinY());
		sliderSizeHeight.setPrefHeight(newFXPanelBounds.getMaxY() - newFXPanelBounds.getMinY());

		sliderSizeWidth.relocate(newFXPanelBounds.getMinX(), newFXPanelBounds.getMaxY() + 20);
		sliderSizeWidth.setPrefWidth(newFXPanelBounds.getMaxX() - newFXPanelBounds.getMinX());

	}
	
	
	@Override
	public void onDesktopClientEvent(de.brataLio.eventBus.events.Event e)
	{
		super.onDesktopClientEvent(e);

		de.brataLio.eventBus.events.SettingsPreviewCreatedEvent ev = null;
		if (e instanceof de.brataLio.eventBus.events.SettingsPreviewCreatedEvent) {
			// Only a preview created for this page's own configuration, compared by identity,
			// initialises the preview node, at scale 1 with the controller's screenshots.
			if ((ev = (de.brataLio.eventBus.events.SettingsPreviewCreatedEvent) e).getWindowConfiguration() == windowConfiguration) {
				
				previewNode.init(settingsController.getScreenshots(), ev.getDesktopClient(), windowConfiguration, 1f, settingsController.isOffscreen());
				
			} 
		} 		
	}	
	
	
	private void setDisabledStates()
	{
		boolean isAppbar = windowConfiguration.isAppBar();
		
		cbSizable.setDisable(isAppbar || !windowConfiguration.isMovable(WindowConfiguration.SeenFrom.SETTINGS) || windowConfiguration.isResizableDisabledBecauseOfHigherMathFunctionMissing());
		// Restore size is only offered when the size is not taken from content, the window is
		// resizable and movable, and restore position is on.
		cbRestoreSize.setDisable(windowConfiguration.isWindowSizeFromContent() || !windowConfiguration.isResizableConsideringAllCircumstances() || !windowConfiguration.isMovable(WindowConfiguration.SeenFrom.SETTINGS) || !windowConfiguration.isRestorePosition());
		cbShrinkSize.setDisable(!windowConfiguration.isWindowSizeFromContent());
		cbStoreWidthAs.setDisable(windowConfiguration.isWindowSizeFromContent());
		cbStoreHeightAs.setDisable(windowConfiguration.isWindowSizeFromContent());
		
		// Sliders and preview follow the checkbox rather than the configuration; the two agree
		// because the auto size listener writes the configuration before calling here.
		sliderSizeWidth.setDisable(cbAutoSize.isSelected());
		sliderSizeHeight.setDisable(cbAutoSize.isSelected());
		
		previewNode.setDisable(cbAutoSize.isSelected());

		// The user-right check runs after every per-control state has been set.
		disablePageIfNotHasRight(UserRight.settingsWindowSize);
	}

	
}
