/*
 * Settings page that edits where a window is placed: movability and restore checkboxes, a position
 * storage format, anchor radio buttons, and two plus/minus sliders that nudge the stored position.
 * Each edit writes into the shared windowConfiguration, pushes the change to the live desktop
 * client, and refreshes the zoomed preview node. init must run once after FXML injection. It
 * installs the custom selection model, adds the preview, fills the controls from the configuration
 * and only then registers change listeners, so loading values writes nothing back. Work on Swing
 * window geometry runs on the Swing thread through Helper, and preview refreshes return to the FX
 * thread.
 */
package de.brataLio.settings.window.position;

import static de.brataLio.config.WindowConfiguration.PositionBase.ALLSCREENS;
import static de.brataLio.config.WindowConfiguration.PositionStorageFormat.SOPHISTICATED;
import static de.brataLio.config.WindowConfiguration.SeenFrom.SETTINGS;
import static de.brataLio.config.WindowConfiguration.SizeStorageFormat.ABSOLUTETOPLEFT;

import de.brataLio.Helper;
import de.brataLio.config.AnchorPosition;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.config.WindowConfiguration.PositionStorageFormat;
import de.brataLio.config.WindowConfiguration.SeenFrom;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.SettingsPreviewCreatedEvent;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.PlusMinusSlider;
import de.brataLio.settings.ControllerBase.ItemWrapper;
import de.brataLio.settings.PreviewNode;
import de.brataLio.settings.WindowControllerBase;
import de.brataLio.settings.window.position.positionDialog.PositionDialogController;

import java.awt.Insets;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public class WindowPositionController extends WindowControllerBase
{
	@FXML
	AnchorPane root;

	@FXML
	StackPane previewContainer;
	@FXML
	Rectangle screenPreview1Background;

	@FXML
	PlusMinusSlider sliderPositionX;
	@FXML
	PlusMinusSlider sliderPositionY;

	@FXML
	private AnchorPane apAnchorPosition;
	@FXML
	private CheckBox cbMovable;
	@FXML
	private CheckBox cbMovableToOtherScreen;
	@FXML
	private CheckBox cbRestorePosition;
	@FXML
	private ChoiceBox<ItemWrapper<PositionStorageFormat>> cbStorePositionAs;

	/**
	 * Selection model for the storage-format choice box. It keeps the selected index in step with
	 * changes to the items list, steps over Separator entries, and opens the position dialog when
	 * the user picks SOPHISTICATED from the open popup.
	 */
	protected class MyPositionStorageFormatChoiceBoxSelectionModel<T> extends SingleSelectionModel<T>
	{

		private final ChoiceBox<T> choiceBox;

		public MyPositionStorageFormatChoiceBoxSelectionModel(final ChoiceBox<T> choiceBox)
		{
			if (choiceBox == null)
				throw new NullPointerException("ChoiceBox can not be null");
			this.choiceBox = choiceBox;
			// When the list becomes empty the index is cleared. When the index is -1 but an item
			// is still held, that item is looked up again and its index restored if it is present.
			ListChangeListener itemsListener = (javafx.collections.ListChangeListener.Change c) -> {
				if (choiceBox.getItems() == null || choiceBox.getItems().isEmpty())
				{
					setSelectedIndex(-1);
				}
				else if (getSelectedIndex() == -1 && getSelectedItem() != null)
				{
					int newIndex = choiceBox.getItems().indexOf(getSelectedItem());
					if (newIndex != -1)
					{
						setSelectedIndex(newIndex);
					}
				}
			};

			// The items list may be null, so the listener is attached only to an existing list;
			// the property listener below moves it when the list is replaced.
			if (this.choiceBox.getItems() != null)
			{
				this.choiceBox.getItems().addListener(itemsListener);
			}

			// watching for the items list being replaced
			ChangeListener<ObservableList<T>> itemsPropertyListener = (valueModel, oldList, newList) -> {
				// note that both the oldList and newList may be null.
				if (oldList != null)
				{
					oldList.removeListener(itemsListener);
				}
				if (newList != null)
				{
					newList.addListener(itemsListener);
				}

				// The index is reset first, so if the held item is absent from the new list the
				// selection stays at -1.
				setSelectedIndex(-1);

				if (getSelectedItem() != null)
				{
					int newIndex = choiceBox.getItems().indexOf(getSelectedItem());
					if (newIndex != -1)
					{
						setSelectedIndex(newIndex);
					}
				}
			};
			this.choiceBox.itemsProperty().addListener(itemsPropertyListener);
		}

		/**
		 * Returns null for a null list or an out-of-range index instead of throwing, so select can
		 * probe index + 1 past a separator without a bounds check.
		 */
		protected T getModelItem(int index)
		{
			ObservableList items = choiceBox.getItems();
			if (items == null)
			{
				return null;
			}

			if (index < 0 || index >= items.size())
				return null;
			return (T) items.get(index);
		}

		protected int getItemCount()
		{
			ObservableList items = choiceBox.getItems();
			return items == null ? 0 : items.size();
		}

		/**
		 * A Separator is skipped by selecting the next index recursively, so consecutive
		 * separators are passed one after another. The dialog branch runs only while the popup is
		 * showing, i.e. for a user pick, and only after init has finished. The selectedItem
		 * listener in addComponentListeners ignores SOPHISTICATED, so this dialog is the only path
		 * that applies it; afterwards the possibly changed position is pushed to the client and
		 * preview.
		 */
		@Override
		public void select(int index)
		{
			T modelItem = getModelItem(index);
			if (modelItem instanceof Separator)
			{
				// skip the separator
				select(index + 1);
			}
			else
			{
				super.select(index);
			}

			if (choiceBox.isShowing())
			{
				choiceBox.hide();
				if (initialized)
				{
					ItemWrapper<PositionStorageFormat> selectedItem = (ItemWrapper<PositionStorageFormat>) getSelectedItem();
					if (selectedItem != null
							&& SOPHISTICATED.equals(selectedItem.getWrappedContent()))
					{
						PositionDialogController.showPositionDialog((Stage) choiceBox.getScene().getWindow(), windowConfiguration);

						updateDesktopClientPosition();
						previewNode.update();
					}
				}
			}
		}
	}

	/**
	 * Its zoom converts slider deltas from preview pixels to configuration units; it is
	 * initialized only when a matching SettingsPreviewCreatedEvent arrives.
	 */
	private PreviewNode previewNode = new PreviewNode();

	@FXML
	RadioButton rbApParentCenter;
	@FXML
	RadioButton rbApAwayFromParentCenter;

	/**
	 * Any width or height change of root re-lays out the preview rectangle and both sliders.
	 */
	private ChangeListener<Number> rootSizeChangedListener = new ChangeListener<Number>()
	{
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
		{
			updatePreviewPosition();
		}
	};

	/**
	 * Set true as the last step of init; the selection model reads it before opening the position
	 * dialog.
	 */
	private boolean initialized = false;

	/**
	 * Only the movable and restore-position boxes are hidden in a rule window; all other controls
	 * stay visible.
	 */
	@Override
	public void setIsInRuleWindow(boolean inRuleWindow)
	{
		cbMovable.setVisible(!inRuleWindow);
		cbRestorePosition.setVisible(!inRuleWindow);
	}

	/**
	 * The selection model is replaced before initUpperCheckBoxes selects a format, so the initial
	 * selection already goes through it. Listeners are added after the values are loaded, so
	 * filling the controls triggers no writes.
	 */
	@Override
	public void init()
	{
		super.init();

		cbStorePositionAs.setSelectionModel(new MyPositionStorageFormatChoiceBoxSelectionModel<>(cbStorePositionAs));

		previewContainer.getChildren().add(previewNode);

		root.widthProperty().addListener(rootSizeChangedListener);
		root.heightProperty().addListener(rootSizeChangedListener);

		initUpperCheckBoxes();
		initAnchorPosition();

		setDisabledStates();
		addComponentListeners();

		initialized = true;
	}

	@Override
	public void dispose()
	{
		// Only the root size listeners are removed here; the other listeners sit on controls of
		// this page.
		root.widthProperty().removeListener(rootSizeChangedListener);
		root.heightProperty().removeListener(rootSizeChangedListener);

		super.dispose();
	}

	/**
	 * When the X and Y formats differ, no single simple format describes both, so the box shows
	 * SOPHISTICATED; equal formats show that shared value.
	 */
	private void initUpperCheckBoxes()
	{
		cbMovable.setSelected(windowConfiguration.isMovable(SeenFrom.SETTINGS));
		cbMovableToOtherScreen.setSelected(windowConfiguration.isMovableToAnotherScreen());
		cbRestorePosition.setSelected(windowConfiguration.isRestorePosition());
		fill(cbStorePositionAs.getItems(), PositionStorageFormat.values());

		PositionStorageFormat formatX = windowConfiguration.getPositionXStorageFormat();
		PositionStorageFormat formatY = windowConfiguration.getPositionYStorageFormat();
		PositionStorageFormat item;
		if (Objects.equals(formatX, formatY))
		{
			item = windowConfiguration.getPositionXStorageFormat();
		}
		else
		{
			item = SOPHISTICATED;
		}
		select(cbStorePositionAs, item);
	}

	/**
	 * Depth-first search for a RadioButton whose id equals valueId. The break ends only the
	 * current level, so sibling branches in the calling levels are still searched.
	 */
	private void selectRadioButton(Parent parent, String valueId)
	{
		for (Node child : parent.getChildrenUnmodifiable())
		{
			if (child instanceof RadioButton && child.getId().equals(valueId))
			{
				((RadioButton) child).setSelected(true);
				break;
			}
			else if (child instanceof Parent)
			{
				selectRadioButton((Parent) child, valueId);
			}
		}
	}

	/**
	 * The configured anchor's toString must match a radio button id. The tooltip is 280 wide for
	 * an English locale and 400 for any other.
	 */
	private void initAnchorPosition()
	{
		selectRadioButton(root, windowConfiguration.getAnchorPosition().toString());

		Tooltip tooltip = new Tooltip(resources.getString("hintAnchor"));
		tooltip.setWrapText(true);
		if (Locale.ENGLISH.getLanguage().equals(desktopClientConfiguration.getLocale().getLanguage()))
			tooltip.setPrefWidth(280);
		else
			tooltip.setPrefWidth(400);

		FXUtilities.setToolTip(apAnchorPosition, tooltip);
		FXUtilities.setToolTip(rbApAwayFromParentCenter, tooltip);
		FXUtilities.setToolTip(rbApParentCenter, tooltip);
	}

	protected void addComponentListeners()
	{
		// The event value is a delta in preview pixels. Dividing it by the zoom gives
		// configuration units, which are added to the current X for the dynamic anchor across all
		// screens. The result is clamped to the base rectangle widened by the allowed stick-out.
		// Example: zoom 0.25 and delta 10 give +40, so X 100 becomes 140. With base x 0, width
		// 1920 and stick-out 50 on each side, the range is -50..1970, so 140 is kept. The max is
		// applied before the min, so the min wins if they cross.
		sliderPositionX.setOnValueChanged(new EventHandler<PlusMinusSlider.PlusMinusEvent>()
		{
			@Override
			public void handle(PlusMinusSlider.PlusMinusEvent event)
			{
				AnchorPosition anchorPosition = windowConfiguration.getDynamicAnchorPosition();

				double zoomFactor = previewNode.getZoom();
				double delta = event.getValue();
				double desiredX = (delta / zoomFactor) + windowConfiguration.getPositionX(anchorPosition, ALLSCREENS, false);

				java.awt.Rectangle baseRectangle = windowConfiguration.getRectangleForCalculations(ABSOLUTETOPLEFT);

				Insets stickOutAllowed = windowConfiguration.getPositionConstraints(getDesktopClientPreviewSize());

				double finalX = desiredX;
				double maxX = baseRectangle.x + baseRectangle.width + stickOutAllowed.right;
				if (desiredX > maxX)
				{
					finalX = maxX;
				}
				double minX = baseRectangle.x - stickOutAllowed.left;
				if (finalX < minX)
				{
					finalX = minX;
				}

				logger.info("SlideEventX, desiredX={}, minX={}, maxX={}, finalX={}, baseRectangle={}, stickOutAllowed={}", //
						desiredX, minX, maxX, finalX, baseRectangle, stickOutAllowed);

				windowConfiguration.setPositionX(anchorPosition, ALLSCREENS, finalX, false);

				updateDesktopClientPosition();
				previewNode.update();

				// update the dynamic position in relation to screen boundaries
				updateDynamicAnchorPosition();
			}
		});

		// The delta is subtracted, so a positive slider value lowers Y. Example: zoom 0.5 and
		// delta 6 move Y by -12. Clamping then follows the X handler, using the top and bottom
		// stick-out and the same order.
		sliderPositionY.setOnValueChanged(new EventHandler<PlusMinusSlider.PlusMinusEvent>()
		{
			@Override
			public void handle(PlusMinusSlider.PlusMinusEvent event)
			{
				AnchorPosition anchorPosition = windowConfiguration.getDynamicAnchorPosition();

				double zoomFactor = previewNode.getZoom();
				double delta = event.getValue();
				double desiredY = windowConfiguration.getPositionY(anchorPosition, ALLSCREENS, false) - (delta / zoomFactor);

				java.awt.Rectangle baseRectangle = windowConfiguration.getRectangleForCalculations(ABSOLUTETOPLEFT);

				Insets stickOutAllowed = windowConfiguration.getPositionConstraints(getDesktopClientPreviewSize());

				double finalY = desiredY;
				double maxY = baseRectangle.y + baseRectangle.height + stickOutAllowed.bottom;
				if (desiredY > maxY)
				{
					finalY = maxY;
				}
				double minY = baseRectangle.y - stickOutAllowed.top;
				if (finalY < minY)
				{
					finalY = minY;
				}

				logger.info("SlideEventY, desiredY={}, minY={}, maxY={}, finalY={}, baseRectangle={}, stickOutAllowed={}", //
						desiredY, minY, maxY, finalY, baseRectangle, stickOutAllowed);

				windowConfiguration.setPositionY(anchorPosition, ALLSCREENS, finalY, false);

				updateDesktopClientPosition();
				previewNode.update();

				// update the dynamic position in relation to screen boundaries
				updateDynamicAnchorPosition();
			}
		});

		// One listener serves every button in apAnchorPosition. Each child there must be a
		// RadioButton whose id names an AnchorPosition constant, since it is cast and parsed with
		// valueOf. Deselection events are ignored, and the first selected child wins.
		final ChangeListener<Boolean> anchorPositionSelectedListener = new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				if (newValue)
				{
					for (Node child : apAnchorPosition.getChildrenUnmodifiable())
					{
						RadioButton rb = (RadioButton) child;
						if (rb.isSelected())
						{
							setAnchorPosition(AnchorPosition.valueOf(child.getId()));
							break;
						}
					}
				}
			}
		};
		for (Node radioButton : apAnchorPosition.getChildrenUnmodifiable())
		{
			((RadioButton) radioButton).selectedProperty().addListener(anchorPositionSelectedListener);
		}
		// These two buttons map to fixed anchor constants rather than to their ids.
		rbApParentCenter.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				if (newValue)
				{
					setAnchorPosition(AnchorPosition.TOWARDSCENTER);
				}
			}
		});
		rbApAwayFromParentCenter.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				if (newValue)
				{
					setAnchorPosition(AnchorPosition.AWAYFROMCENTER);
				}
			}
		});

		// Restore-position depends on movable, so the disabled states are recomputed after each
		// change.
		cbMovable.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				windowConfiguration.setMovable(newValue);
				setDisabledStates();
			}
		});
		cbMovableToOtherScreen.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				windowConfiguration.setMovableToAnotherScreen(newValue);
			}
		});
		cbRestorePosition.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				windowConfiguration.setRestorePosition(newValue);
			}
		});
		// Every format except SOPHISTICATED is written to both axes here; SOPHISTICATED needs
		// per-axis values and is handled by the dialog in the selection model.
		cbStorePositionAs.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<ItemWrapper<PositionStorageFormat>>()
		{
			@Override
			public void changed(ObservableValue<? extends ItemWrapper<PositionStorageFormat>> observable, ItemWrapper<PositionStorageFormat> oldValue,
					ItemWrapper<PositionStorageFormat> newValue)
			{
				PositionStorageFormat format = newValue.getWrappedContent();
				if (!SOPHISTICATED.equals(format)) // as SOPHISTICATED requires different logic
				{
					windowConfiguration.setPositionXStorageFormat(format);
					windowConfiguration.setPositionYStorageFormat(format);

					updateDesktopClientPosition();
					previewNode.update();
				}
			}
		});
	}

	/**
	 * Runs on the Swing thread. The client bounds and the old dynamic anchor are read before the
	 * new anchor is stored, and the dynamic anchor is then recomputed from those bounds. The frame
	 * is shrunk by the web app's stick-out insets before morphPositionForNewAnchorPosition
	 * converts the stored position from the old anchor to the new one. Example: frame 100,100
	 * 400x300 with insets of 10 becomes 110,110 380x280. The preview refresh is posted back to the
	 * FX thread.
	 */
	protected void setAnchorPosition(AnchorPosition anchorPosition)
	{
		Helper.runLaterInSwingThread(() ->
		{
			java.awt.Rectangle frame = getDesktopClientContentBounds();

			AnchorPosition oldApDynamic = windowConfiguration.getDynamicAnchorPosition();
			windowConfiguration.setAnchorPosition(anchorPosition);

			windowConfiguration.updateDynamicAnchorPosition(SETTINGS, frame, false);

			Insets stickOutAllowed = windowConfiguration.getStickOutAllowedByWebApp();
			frame.x += stickOutAllowed.left;
			frame.y += stickOutAllowed.top;
			frame.width -= stickOutAllowed.left + stickOutAllowed.right;
			frame.height -= stickOutAllowed.top + stickOutAllowed.bottom;

			windowConfiguration.morphPositionForNewAnchorPosition(frame, oldApDynamic, false);

			updateDesktopClientPosition();

			Platform.runLater(() -> previewNode.update());
		});
	}

	/**
	 * Same steps as setAnchorPosition without changing the configured anchor. The slider handlers
	 * call it after a move, so the stored position follows when the dynamic anchor flips near a
	 * screen edge. It pushes nothing to the client or preview.
	 */
	protected void updateDynamicAnchorPosition()
	{
		Helper.runLaterInSwingThread(() ->
		{
			java.awt.Rectangle frame = getDesktopClientContentBounds();

			AnchorPosition oldApDynamic = windowConfiguration.getDynamicAnchorPosition();

			windowConfiguration.updateDynamicAnchorPosition(SETTINGS, frame, false);

			Insets stickOutAllowed = windowConfiguration.getStickOutAllowedByWebApp();
			frame.x += stickOutAllowed.left;
			frame.y += stickOutAllowed.top;
			frame.width -= stickOutAllowed.left + stickOutAllowed.right;
			frame.height -= stickOutAllowed.top + stickOutAllowed.bottom;

			windowConfiguration.morphPositionForNewAnchorPosition(frame, oldApDynamic, false);
		});
	}

	/**
	 * For app bar, fullscreen or taskbar addin modes, the frame origin is shifted by the FX
	 * panel's offset inside the window and the frame takes the panel's size. Otherwise the border
	 * sizes are added to width and height without moving the origin.
	 */
	private java.awt.Rectangle getDesktopClientContentBounds()
	{
		// calculate frame bounds from position, size and border
		java.awt.Rectangle frame = windowConfiguration.calcWindowPositionForSettings(desktopClient.getSwingWindow());
		if (windowConfiguration.isAppBarOrFullscreenOrTaskbarAddin())
		{
			// frame size = content size
			java.awt.Rectangle contentBounds = desktopClient.getFxPanel().getBounds();
			frame.x += contentBounds.x;
			frame.y += contentBounds.y;
			frame.width = contentBounds.width;
			frame.height = contentBounds.height;
		}
		else
		{
			// add border sizes
			Insets borderSizes = desktopClient.getSwingWindow().getBorderSizes();
			frame.width += borderSizes.left;
			frame.width += borderSizes.right;
			frame.height += borderSizes.top;
			frame.height += borderSizes.bottom;
		}

		return frame;
	}

	/**
	 * Only those three modes reposition the FX panel. The call runs at once on the Swing thread
	 * and is queued from any other thread.
	 */
	protected void updateDesktopClientPosition()
	{
		Helper.runNowOrLaterIfNotSwingThread(() ->
		{
			if (windowConfiguration.isAppBarOrFullscreenOrTaskbarAddin())
			{
				desktopClient.applyFXPanelPositionInWindow(windowConfiguration);
			}
		});
	}

	protected void updatePreviewPosition()
	{
		repositionPreviewContainer(previewContainer, screenPreview1Background);
	}

	/**
	 * The preview rectangle grows to fill root, minus its own offset and 100 px kept for the
	 * sliders. The content area sits 4 px inside it on each side, and each slider is placed 20 px
	 * beyond that area. Example: root 800x600 with the preview at 20,20 gives 680x480, a content
	 * area of 672x472, and the Y slider at content maxX + 20. Nothing changes while either size is
	 * not positive.
	 */
	protected void repositionPreviewContainer(StackPane previewContainer, Rectangle screenPreview)
	{
		Bounds bounds = screenPreview.getBoundsInParent();
		final double neededSpaceForSliders = 100;
		double maxWidth = root.getWidth() - bounds.getMinX() - neededSpaceForSliders;
		double maxHeight = root.getHeight() - bounds.getMinY() - neededSpaceForSliders;

		if (maxWidth > 0 && maxHeight > 0)
		{
			screenPreview.setWidth(maxWidth);
			screenPreview.setHeight(maxHeight);

			Rectangle2D contentBounds = new Rectangle2D(//
					screenPreview.getLayoutX() + 4, screenPreview.getLayoutY() + 4, //
					maxWidth - 8, maxHeight - 8);

			previewContainer.relocate(contentBounds.getMinX(), contentBounds.getMinY());
			previewContainer.setPrefSize(contentBounds.getWidth(), contentBounds.getHeight());

			sliderPositionY.relocate(contentBounds.getMaxX() + 20, contentBounds.getMinY());
			sliderPositionY.setPrefHeight(contentBounds.getMaxY() - contentBounds.getMinY());
			sliderPositionX.relocate(contentBounds.getMinX(), contentBounds.getMaxY() + 20);
			sliderPositionX.setPrefWidth(contentBounds.getMaxX() - contentBounds.getMinX());
		}
	}

	/**
	 * The preview is initialized only for the same configuration instance, compared by identity,
	 * at zoom 1.
	 */
	@Override
	public void onDesktopClientEvent(Event event)
	{
		super.onDesktopClientEvent(event);

		if (event instanceof SettingsPreviewCreatedEvent)
		{
			SettingsPreviewCreatedEvent spe = (SettingsPreviewCreatedEvent) event;
			if (spe.getWindowConfiguration() == windowConfiguration)
			{
				previewNode.init(settingsController.getScreenshots(), spe.getDesktopClient(), //
						windowConfiguration, 1f, settingsController.isOffscreen());
			}
		}
	}

	/**
	 * Movable is disabled for app bars and taskbar addins. Movable-to-other-screen is also
	 * disabled when the parent is a WINDOW, and restore-position is disabled for app bars or when
	 * the window is not movable. The X slider is disabled on vertical app bars and the Y slider on
	 * horizontal ones. The user-right check runs last, after these per-control states are set.
	 */
	private void setDisabledStates()
	{
		boolean isAppBar = windowConfiguration.isAppBar();
		boolean isTaskbarAddin = windowConfiguration.isTaskbarAddin(SETTINGS);

		cbMovable.setDisable(isAppBar || isTaskbarAddin);
		cbMovableToOtherScreen.setDisable(cbMovable.isDisable() //
				|| WindowConfiguration.Parent.WINDOW.equals(windowConfiguration.getParent(SETTINGS)));
		cbRestorePosition.setDisable(isAppBar || !windowConfiguration.isMovable(SETTINGS));
		sliderPositionX.setDisable(isAppBar && windowConfiguration.getAppBarSide().isVertical());
		sliderPositionY.setDisable(isAppBar && windowConfiguration.getAppBarSide().isHorizontal());

		disablePageIfNotHasRight(UserRight.settingsWindowPosition);
	}
}
