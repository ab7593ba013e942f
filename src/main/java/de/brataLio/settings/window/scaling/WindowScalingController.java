/*
 * Drives the window-scaling settings page: two sliders for horizontal and vertical scale, shown as
 * a percentage of the OS scale factor, a LinkButton that keeps them equal, checkboxes, a
 * storage-format choice and a live preview. Each control change writes straight into the shared
 * windowConfiguration, and most changes then call updateDesktopClientScaling so the settings
 * controller rebuilds the preview. The rebuilt preview arrives as a SettingsPreviewCreatedEvent
 * and is handed to the current PreviewNode in onDesktopClientEvent. The advanced pane swaps in a
 * preview that can simulate fixed virtual screens. dispose removes the size listeners that init
 * adds.
 */
package de.brataLio.settings.window.scaling;

import de.brataLio.Screen;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.config.WindowConfiguration.ScalableProperty;
import de.brataLio.config.WindowConfiguration.ScalingStorageFormat;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.SettingsPreviewCreatedEvent;
import de.brataLio.settings.ControllerBase;
import de.brataLio.settings.PreviewNode;
import de.brataLio.settings.Screenshot;
import de.brataLio.settings.SettingsController.Purge;
import de.brataLio.settings.VirtualScreen;
import de.brataLio.settings.VirtualScreenPreviewNode;
import de.brataLio.settings.WindowControllerBase;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

public class WindowScalingController extends WindowControllerBase
{
  @FXML
  AnchorPane                                                   root;
  
  @FXML
  StackPane                                                    previewContainer;
  
  @FXML
  StackPane                                                    previewDifferentScreens;
  
  @FXML
  Rectangle                                                    screenPreview1Background;
  
  @FXML
  private Slider                                               sliderWindowScaleX;
  
  @FXML
  private Slider                                               sliderWindowScaleY;
  
  @FXML
  private CheckBox                                             cbRestoreScaling;
  
  @FXML
  private CheckBox                                             cbScaleStatusTexts;
  
  @FXML
  private ChoiceBox<ControllerBase.ItemWrapper<ScalingStorageFormat>> cbStoreScalingAs;
  
  @FXML
  private LinkButton                                           linkButton;
  
  @FXML
  private ToggleButton                                         buttonAdvanced;
  
  @FXML
  private AnchorPane                                           paneAdvanced;
  
  @FXML
  private TabPane                                              tabPaneVirtualScreen;

  /**
   * This flag is set while one slider mirrors its value into the other. The mirrored slider's
   * listener then only stores its scale: it neither copies the value back nor requests a second
   * preview update.
   */
  protected boolean                                            linkedUpdate;
  
  protected PreviewNode                                        previewNode;
  
  /**
   * Kept in a field so dispose can remove the same listener instance that init added to both the
   * width and height of root.
   */
  protected ChangeListener<Number>                             rootSizeChangedListener;

  {
    rootSizeChangedListener = (oldV, v, newV) -> updatePreviewPosition();
  }

  /* (non-Javadoc)
   * @see de.brataLio.settings.WindowControllerBase#setIsInRuleWindow(boolean)
   */
  @Override
  public void setIsInRuleWindow(boolean isInRuleWindow)
  {
    // In a rule window the status-text and restore-scaling checkboxes are hidden.
    cbScaleStatusTexts.setVisible(!isInRuleWindow);
    cbRestoreScaling.setVisible(!isInRuleWindow);
  }

  private void createPreviewNode()
  {
    // The previous node is disposed before a new node is created for the current mode.
    if (previewNode != null)
    {
      previewNode.dispose();
    }
    if (paneAdvanced.isVisible())
    {
      // The first tab's label puts the real screen's output scale into the "yourScreen" pattern as
      // a whole percentage; for example, 1.25 becomes "125%".
      tabPaneVirtualScreen.getTabs().get(0).setText(String.format(resources.getString("yourScreen"), ((int)(windowConfiguration.getScreenObject().getOutputScaleX() * 100) + "%")));
      previewNode = new VirtualScreenPreviewNode();
      previewDifferentScreens.getChildren().add(previewNode);
    } else
    {
      previewNode = new PreviewNode();
      previewContainer.getChildren().add(previewNode);
    }
  }
  /* (non-Javadoc)
   * @see de.brataLio.settings.WindowControllerBase#init()
   */
  @Override
  public void init()
  {
    super.init();
    // A new LinkButton that starts linked replaces the injected one and is inserted as the first
    // child of root.
    linkButton = new LinkButton(true);
    root.getChildren().add(0, linkButton);
    // The advanced pane starts hidden, so createPreviewNode builds the plain PreviewNode in
    // previewContainer.
    paneAdvanced.setVisible(false);
    createPreviewNode();
    root.widthProperty().addListener(rootSizeChangedListener);
    root.heightProperty().addListener(rootSizeChangedListener);
    initCheckBoxes();
    // The slider shows the configured scale relative to the OS factor, in percent. With an OS
    // factor of 1.5, a scale of 1.5 gives 100 and a scale of 3.0 gives 200.
    sliderWindowScaleX.setValue(windowConfiguration.getScaleX(false) / windowConfiguration.getOSScaleFactor(ScalableProperty.scaleX) * 100);
    sliderWindowScaleY.setValue(windowConfiguration.getScaleY(false) / windowConfiguration.getOSScaleFactor(ScalableProperty.scaleY) * 100);
    setDisabledStates();
    // Listeners are attached only after the initial values are set. Loading the configuration into
    // the controls therefore does not write back to it or trigger preview rebuilds.
    addComponentListeners();
  }

  /* (non-Javadoc)
   * @see de.brataLio.settings.WindowControllerBase#dispose()
   */
  @Override
  public void dispose()
  {
    root.widthProperty().removeListener(rootSizeChangedListener);
    root.heightProperty().removeListener(rootSizeChangedListener);
    settingsController.disposeDesktopClientCache(windowConfiguration);
    super.dispose();
  }

  private void initCheckBoxes()
  {
    cbRestoreScaling.setSelected(windowConfiguration.isRestoreScaling());
    cbScaleStatusTexts.setSelected(windowConfiguration.isScaleStatusTexts());
    fillAndSelect(cbStoreScalingAs, ScalingStorageFormat.values(), windowConfiguration.getScalingStorageFormat());
  }

  protected void addComponentListeners()
  {
    cbScaleStatusTexts.selectedProperty().addListener(new ChangeListener<Boolean>()
    {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
      {
        windowConfiguration.setScaleStatusTexts(newValue);
      }
    });
    cbRestoreScaling.selectedProperty().addListener(new ChangeListener<Boolean>()
    {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
      {
        windowConfiguration.setRestoreScaling(newValue);
      }
    });
    sliderWindowScaleX.valueProperty().addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
      {
        // This reverses init's conversion and sets a floor of 0.1. With an OS factor of 1.5,
        // slider value 50 stores 0.75 and slider value 0 stores 0.1.
        windowConfiguration.setScaleX(Math.max(0.1, newValue.doubleValue() * windowConfiguration.getOSScaleFactor(ScalableProperty.scaleX) / 100));
        // When linked, moving X sets Y to the same percentage. Y's listener sees linkedUpdate,
        // stores its own scale and stops, so updateDesktopClientScaling runs once, from X's
        // listener.
        if (!linkedUpdate)
        {
          if (linkButton.isLinked())
          {
            linkedUpdate = true;
            sliderWindowScaleY.setValue(newValue.doubleValue());
            linkedUpdate = false;
          }
          updateDesktopClientScaling();
        }
      }
    });
    sliderWindowScaleY.valueProperty().addListener(new ChangeListener<Number>()
    {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
      {
        windowConfiguration.setScaleY(Math.max(0.1, newValue.doubleValue() * windowConfiguration.getOSScaleFactor(ScalableProperty.scaleY) / 100));
        // This mirrors the X listener: a Y change under link updates X without recursion, and only
        // the slider the user moved triggers the preview update.
        if (!linkedUpdate)
        {
          if (linkButton.isLinked())
          {
            linkedUpdate = true;
            sliderWindowScaleX.setValue(newValue.doubleValue());
            linkedUpdate = false;
          }
          updateDesktopClientScaling();
        }
      }
    });
    cbStoreScalingAs.getSelectionModel().selectedItemProperty().addListener((oldV, v, newV) -> {
      windowConfiguration.setScalingStorageFormat(newV.getWrappedContent());
      updateDesktopClientScaling();
    });
    // Toggling the advanced pane first rebuilds the preview node for the new mode and then
    // requests fresh content for it.
    buttonAdvanced.setOnAction(e -> {
      paneAdvanced.setVisible(!paneAdvanced.isVisible());
      createPreviewNode();
      updateDesktopClientScaling();
    });
    tabPaneVirtualScreen.getSelectionModel().selectedIndexProperty().addListener(e -> updateDesktopClientScaling());
  }

  protected WindowConfiguration getWindowConfigurationForVirtualScreen(int width, int height, double scale)
  {
    // The object returned by clone() gets screen "0" and a screen interface that yields a
    // VirtualScreen of the given size and scale. The preview is therefore computed against that
    // object, while the dialog's own windowConfiguration keeps its real screen.
    WindowConfiguration windowConfiguration = (WindowConfiguration)this.windowConfiguration.clone();
    windowConfiguration.setScreen("0");
    windowConfiguration.setScreenInterface(screen -> new VirtualScreen(width, height, scale));
    return windowConfiguration;
  }

  protected void updateDesktopClientScaling()
  {
    if (paneAdvanced.isVisible())
    {
      int selectedTab = tabPaneVirtualScreen.getSelectionModel().getSelectedIndex();
      java.awt.Rectangle rectangle = windowConfiguration.getScreenRectangle();
      double outputScaleX = windowConfiguration.getScreenObject().getOutputScaleX();
      // the first tab shows the real screen, the others fixed virtual screens
      switch (selectedTab)
      {
        case 0:
          break;
        // Tab 1 simulates 1920x1080 at scale 1, tab 2 3840x2160 at scale 2, and tab 3 7680x4320 at
        // scale 4.
        case 1:
          rectangle = new java.awt.Rectangle(0, 0, 1920, 1080);
          outputScaleX = 1;
          break;
        case 2:
          rectangle = new java.awt.Rectangle(0, 0, 3840, 2160);
          outputScaleX = 2;
          break;
        case 3:
          rectangle = new java.awt.Rectangle(0, 0, 7680, 4320);
          outputScaleX = 4;
          break;
      }
      // Only the width and height of the rectangle reach the virtual screen; its origin is
      // dropped.
      settingsController.updatePreviewContent(getWindowConfigurationForVirtualScreen(rectangle.width, rectangle.height, outputScaleX), Purge.EVERYTHING, 1f);
    } else
    {
      settingsController.updatePreviewContent(windowConfiguration, Purge.EVERYTHING, 1f);
    }
  }

  protected void updatePreviewPosition()
  {
    repositionPreviewContainer(previewContainer, screenPreview1Background);
  }

  protected void repositionPreviewContainer(StackPane previewContainer, Rectangle previewBackground)
  {
    // The background is stretched to fill root minus its own offset and a 100-pixel margin. For
    // example, with root 900 wide and background minX 40, the width is 760. The container sits 4
    // pixels inside it, making it 752 wide.
    Bounds b = previewBackground.getBoundsInParent();
    double width = root.getWidth() - b.getMinX() - 100;
    double height = root.getHeight() - b.getMinY() - 100;
    // When root is too small, including zero size before the first layout, nothing is moved or
    // resized.
    if (width > 0 && height > 0)
    {
      previewBackground.setWidth(width);
      previewBackground.setHeight(height);
      Rectangle2D previewRectangle = new Rectangle2D(previewBackground.getLayoutX() + 4, previewBackground.getLayoutY() + 4, width - 8, height - 8);
      previewContainer.relocate(previewRectangle.getMinX(), previewRectangle.getMinY());
      previewContainer.setPrefSize(previewRectangle.getWidth(), previewRectangle.getHeight());
      
      // The Y slider sits 20 pixels right of the preview at the same height, the X slider sits 20
      // pixels below it at the same width, and the link button sits 9 pixels beyond the
      // bottom-right corner.
      sliderWindowScaleY.relocate(previewRectangle.getMaxX() + 20, previewRectangle.getMinY());
      sliderWindowScaleY.setPrefHeight(previewRectangle.getMaxY() - previewRectangle.getMinY());
   
      sliderWindowScaleX.relocate(previewRectangle.getMinX(), previewRectangle.getMaxY() + 20);
      sliderWindowScaleX.setPrefWidth(previewRectangle.getMaxX() - previewRectangle.getMinX());
      
      linkButton.relocate(previewRectangle.getMaxX() + 9, previewRectangle.getMaxY() + 9);
    }
  }

  @Override
  public void onDesktopClientEvent(Event event)
  {
    super.onDesktopClientEvent(event);
    if (event instanceof SettingsPreviewCreatedEvent)
    {
      SettingsPreviewCreatedEvent e = (SettingsPreviewCreatedEvent)event;
      // An identity check separates events for this page's own configuration, which use the
      // settings controller's screenshots, from events for virtual-screen clones. For a clone, the
      // VirtualScreen itself becomes the only screenshot. Events for other configurations are
      // ignored.
      if (e.getWindowConfiguration() == this.windowConfiguration)
      {
        previewNode.init(settingsController.getScreenshots(), e.getDesktopClient(), windowConfiguration, 1f, settingsController.isOffscreen());
      } else
      {
        Screen screen = e.getWindowConfiguration().getScreenObject();
        if (screen instanceof VirtualScreen)
        {
          previewNode.init(com.google.common.collect.Lists.newArrayList(new Screenshot[] {(VirtualScreen)screen}), e.getDesktopClient(), e.getWindowConfiguration(), 1f, settingsController.isOffscreen());
        }
      }
    }
  }
  
  private void setDisabledStates()
  {
    // Passes the settingsWindowScaling right to disablePageIfNotHasRight.
    disablePageIfNotHasRight(UserRight.settingsWindowScaling);
  }
}
