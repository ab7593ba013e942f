/*
 * Runs the settings window. A tree of sections on the left decides which FXML page fills a scroll
 * pane, and window pages also get a live preview drawn from a per-window DesktopClient cached by
 * window id. showSettings loads Settings.fxml, sets the controller's fields and only then calls
 * init, which wires listeners, builds the tree and shows the stage. Each selection goes through
 * showPage, which disposes the previous page controller, initialises the new one with this
 * controller and the edited configuration, rearranges the split pane and refreshes the preview.
 * Rights are read from a separate configuration from the one being edited. Saving either installs
 * the edited configuration or writes it as JSON in provisioning mode, and closing releases
 * listeners, the page controller, the preview and the cached clients.
 */
package de.brataLio.settings;

import com.sun.javafx.scene.LayoutFlags;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.Screen;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.DefaultLocaleChangedEvent;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.SettingsPreviewCreatedEvent;
import de.brataLio.eventBus.events.SettingsRequestPreviewCreatedEvent;
import de.brataLio.eventBus.events.SettingsRequestScreenshotsCreatedEvent;
import de.brataLio.eventBus.events.SettingsScreenshotsCreatedEvent;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.MyFXMLLoader;
import de.brataLio.jfxExtensions.MyStage;
import de.brataLio.platform.PlatformLinux;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.settings.general.GeneralController;
import de.brataLio.settings.provisioning.ProvisioningController;
import de.brataLio.settings.rights.RightsController;
import de.brataLio.settings.rules.RulesController;
import de.brataLio.settings.window.colors.WindowColorsController;
import de.brataLio.settings.window.content.WindowContentController;
import de.brataLio.settings.window.general.WindowGeneralController;
import de.brataLio.settings.window.parent.WindowParentController;
import de.brataLio.settings.window.position.WindowPositionController;
import de.brataLio.settings.window.scaling.WindowScalingController;
import de.brataLio.settings.window.size.WindowSizeController;
import de.brataLio.settings.windows.WindowsController;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listens on the event bus from init until onWindowClosed removes it; locale and preview requests
 * arrive on the JavaFX thread, screenshot requests on the firing thread.
 */
public class SettingsController implements EventBus.EventListener {
  protected static final Logger logger = LogManager.getLogger(SettingsController.class);

  /**
   * updatePreviewContent treats any non-null value the same way, by discarding the cached client
   * of the window, so the two constants are not told apart there.
   */
  public static enum Purge {
    WINDOW,
    EVERYTHING
  }

  /**
   * Keeps an internal key in name apart from the displayed title, which is the item value; the
   * root, for example, has key "Welcome" and an empty title.
   */
  public static class MyTreeItem extends TreeItem<String> {
    protected String name;

    public MyTreeItem(String name, String title) {
      super(title);
      this.name = name;
    }
  }

  /**
   * Parent of all window nodes; showPage and the context menu recognise it by its type.
   */
  protected static class WindowsTreeItem extends MyTreeItem {
    public WindowsTreeItem(String name, String title) {
      super(name, title);
    }
  }

  /**
   * Describes one settings page of a window: the configuration it edits, the controller class and
   * FXML file that build it, whether the preview pane is shown, and the right, if any, needed for
   * the preview to be enabled.
   */
  public static class WindowTreeItem extends MyTreeItem {
    private WindowConfiguration configuration;
    private Class<?> controllerClass;
    private String fxmlFilename;
    private boolean requiresPreview;
    private UserRight requiresPreviewRight;

    public WindowTreeItem(String name, String title, WindowConfiguration configuration, Class<?> controllerClass, String fxmlFilename, boolean requiresPreview, UserRight requiresPreviewRight) {
      super(name, title);
      this.configuration = configuration;
      this.controllerClass = controllerClass;
      this.fxmlFilename = fxmlFilename;
      this.requiresPreview = requiresPreview;
      this.requiresPreviewRight = requiresPreviewRight;
    }

    public WindowConfiguration getConfiguration() {
      return configuration;
    }

    public Class<?> getController() {
      return controllerClass;
    }

    public String getFxml() {
      return fxmlFilename;
    }

    public boolean isRequiresPreview() {
      return requiresPreview;
    }

    public UserRight getRequiresPreviewRight() {
      return requiresPreviewRight;
    }
  }

  /**
   * Used for the top node of each window, which opens the general page; everywhere in this class
   * it is handled just like a WindowTreeItem.
   */
  protected static class WindowRootTreeItem extends WindowTreeItem {
    public WindowRootTreeItem(String name, String title, WindowConfiguration configuration, Class<?> controllerClass, String fxmlFilename, boolean requiresPreview, UserRight requiresPreviewRight) {
      super(name, title, configuration, controllerClass, fxmlFilename, requiresPreview, requiresPreviewRight);
    }
  }

  @FXML
  private ResourceBundle resources;

  @FXML
  private SplitPane contentSplitPane;

  @FXML
  private AnchorPane rootPane;

  @FXML
  private TreeView<String> treeView;

  @FXML
  private Button saveButton1;

  @FXML
  private Button saveButton2;

  @FXML
  private Button cancelButton;

  @FXML
  private ScrollPane settingsScrollPane;

  @FXML
  private StackPane previewStackPane;

  @FXML
  private Label selectionLabel;

  @FXML
  private Label provisioningLabel;

  @FXML
  private Label previewLabel;

  boolean screenshotsProcess;
  /**
   * When true the stage gets the utility style and init skips the show sequence; the flag is also
   * handed to the preview.
   */
  protected boolean offscreen;
  /**
   * Set once in onWindowClosed; showPage, preview creation and the relayout timer check it so that
   * callbacks arriving after closing do nothing.
   */
  protected boolean closed;
  protected MyStage stage;
  /**
   * May start as null and be filled later on the Swing thread by init; selectMenuItem waits until
   * it is set.
   */
  protected List<Screenshot> screenshots;
  protected TreeItem<String> generalSettings;
  protected TreeItem<String> provisioningTreeItem;
  protected TreeItem<String> rulesTreeItem;
  /**
   * One preview node reused for every window; updatePreviewContent re-initialises it for the
   * current window.
   */
  protected PreviewNode previewNode = new PreviewNode();
  /**
   * The configuration the pages edit; the default entry point passes a clone, so changes reach the
   * running client only through the save button.
   */
  protected DesktopClientConfiguration desktopClientConfiguration;
  /**
   * Only hasRightTo reads this, so rights come from this configuration even while the edited copy
   * changes.
   */
  protected DesktopClientConfiguration desktopClientConfigurationForRights;
  /**
   * Keyed by window configuration id; entries are closed and removed on purge, on locale change
   * and on closing.
   */
  protected Map<String, DesktopClient> desktopClientCache = new HashMap<String, DesktopClient>();
  /**
   * Controller of the page now in the scroll pane; showPage casts it to ControllerBase, and
   * relayoutPage reads its root pane.
   */
  protected Object currentContentController;
  protected WindowsTreeItem windowRoot;
  protected boolean provisioning;
  /**
   * Target of the first save button in provisioning mode; when null, saving asks for a file.
   */
  public Path configurationFile;
  /**
   * Last item passed to showPage, compared by identity so that selecting the same item again does
   * not reload the page.
   */
  protected TreeItem<String> selectedTreeItem;
  /**
   * Set only when a window page is shown and kept while other sections are selected, so cloning,
   * deleting and the preview use the last shown window.
   */
  protected WindowConfiguration selectedWindowConfiguration;
  /**
   * On each rebuild of the split pane, cleanNodes clears the items of SplitPane entries and the
   * content of Tab entries; other types are ignored.
   */
  protected List<Object> nodesToCleanOnRelayout = new ArrayList<>();
  /**
   * Layout the split pane was last built for; it starts as null, which forces the first build in
   * createContentPanels.
   */
  protected AvailableContentWidth contentCreatedFor;
  protected boolean contentCreatedForPreview;

  /**
   * Opens the settings on a copy of the current configuration.
   *
   * @param offscreen
   */
  public static SettingsController showSettings(boolean offscreen) {
    // The pages edit the clone while the live configuration answers rights questions, so
    // cancelling leaves the running configuration untouched. No screenshots or file are passed, so
    // init captures its own screenshots.
    DesktopClientConfiguration configForSettings = (DesktopClientConfiguration) DesktopClient.getDesktopClientConfiguration().clone();
    return SettingsController.showSettings(configForSettings, DesktopClient.getDesktopClientConfiguration(), null, null, false, offscreen);
  }

  /**
   * Every field is set before init because init reads offscreen, provisioning, screenshots and
   * both configurations. Any failure while loading or initialising is shown as an error and null
   * is returned, so callers must check the result.
   */
  public static SettingsController showSettings(DesktopClientConfiguration desktopClientConfiguration, DesktopClientConfiguration desktopClientConfigurationForRights, List<Screenshot> screenshots, Path configurationFile, boolean provisioning, boolean offscreen) {
    try {
      MyFXMLLoader loader = new MyFXMLLoader(SettingsController.class, "Settings.fxml");
      MyStage newStage = new MyStage();
      newStage.setScene(new Scene(loader.load()));
      // The controller instance only exists after load, so this line must follow it.
      SettingsController controller = loader.getController();
      controller.offscreen = offscreen;
      controller.stage = newStage;
      controller.screenshots = screenshots;
      controller.provisioning = provisioning;
      controller.configurationFile = configurationFile;
      controller.desktopClientConfiguration = desktopClientConfiguration;
      controller.desktopClientConfigurationForRights = desktopClientConfigurationForRights;
      controller.init();
      return controller;
    } catch (Throwable t) {
      DesktopClient.getApplicationHelper().showError("Error showing settings.", t, false);
      return null;
    }
  }

  /**
   * Rebuilds the whole tree and replaces the root, so the node fields point to fresh items
   * afterwards and older items leave the tree. It runs at start, after a window is added, cloned
   * or deleted, and on a locale change.
   */
  public void loadTreeView() {
    TreeItem<String> rootTreeItem = new MyTreeItem("Welcome", "");
    rootTreeItem.setExpanded(true);
    generalSettings = new MyTreeItem("GeneralSettings", resources.getString("GeneralSettings"));
    rootTreeItem.getChildren().add(generalSettings);
    windowRoot = new WindowsTreeItem("Windows", resources.getString("Windows"));
    windowRoot.setExpanded(true);
    rootTreeItem.getChildren().add(windowRoot);
    for (WindowConfiguration windowConfiguration : desktopClientConfiguration.getWindows()) {
      // Windows that are disabled or hidden from settings get no node, so getWindowTreeItem and
      // selectMenuItem cannot reach them.
      if (!windowConfiguration.isEnabled() || !windowConfiguration.isVisibleInSettings())
        continue;
      // Each window yields a root node plus six child pages. Position, Size and Scaling pass false
      // for the preview, so selecting them drops the preview pane; only General, Content and
      // Colors tie the preview to a right.
      TreeItem<String> windowTreeItem = new WindowRootTreeItem("Window", windowConfiguration.getName(), windowConfiguration, WindowGeneralController.class, "WindowGeneral.fxml", true, UserRight.settingsWindowGeneral);
      windowTreeItem.setExpanded(true);
      windowRoot.getChildren().add(windowTreeItem);
      WindowTreeItem windowContent = new WindowTreeItem("Content", resources.getString("Content"), windowConfiguration, WindowContentController.class, "WindowContent.fxml", true, UserRight.settingsWindowContent);
      windowTreeItem.getChildren().add(windowContent);
      WindowTreeItem windowColor = new WindowTreeItem("Colors", resources.getString("Colors"), windowConfiguration, WindowColorsController.class, "WindowColors.fxml", true, UserRight.settingsWindowColors);
      windowTreeItem.getChildren().add(windowColor);
      WindowTreeItem windowParent = new WindowTreeItem("Parent", resources.getString("Parent"), windowConfiguration, WindowParentController.class, "WindowParent.fxml", true, null);
      windowTreeItem.getChildren().add(windowParent);
      WindowTreeItem windowPosition = new WindowTreeItem("Position", resources.getString("Position"), windowConfiguration, WindowPositionController.class, "WindowPosition.fxml", false, null);
      windowTreeItem.getChildren().add(windowPosition);
      WindowTreeItem windowSize = new WindowTreeItem("Size", resources.getString("Size"), windowConfiguration, WindowSizeController.class, "WindowSize.fxml", false, null);
      windowTreeItem.getChildren().add(windowSize);
      WindowTreeItem windowScaling = new WindowTreeItem("Scaling", resources.getString("Scaling"), windowConfiguration, WindowScalingController.class, "WindowScaling.fxml", false, null);
      windowTreeItem.getChildren().add(windowScaling);
    }
    // Rules and provisioning nodes exist only with the matching right; without it the field stays
    // null.
    if (hasRightTo(UserRight.settingsRules)) {
      rulesTreeItem = new MyTreeItem("Rules", resources.getString("Rules"));
      rootTreeItem.getChildren().add(rulesTreeItem);
    }
    if (hasRightTo(UserRight.settingsProvisioning)) {
      // In provisioning mode the same node opens the rights page, so its key and title switch to
      // "Rights".
      String key = isProvisioning() ? "Rights" : "Provisioning";
      provisioningTreeItem = new MyTreeItem(key, resources.getString(key));
      rootTreeItem.getChildren().add(provisioningTreeItem);
    }
    treeView.setRoot(rootTreeItem);
  }

  private WindowTreeItem getWindowTreeItem(WindowConfiguration windowConfiguration) {
    return getWindowTreeItem(windowConfiguration, treeView.getRoot());
  }

  /**
   * Depth-first search that compares configurations by identity. A parent is checked before its
   * children, so the first match is the window's root node. It returns null when the window has no
   * node, for example when it is disabled.
   */
  private WindowTreeItem getWindowTreeItem(WindowConfiguration windowConfiguration, TreeItem<?> treeItem) {
    if (treeItem instanceof WindowTreeItem)
      if (((WindowTreeItem) treeItem).getConfiguration() == windowConfiguration)
        return (WindowTreeItem) treeItem;
    for (TreeItem<?> child : treeItem.getChildren()) {
      WindowTreeItem result = getWindowTreeItem(windowConfiguration, child);
      if (result != null)
        return result;
    }
    return null;
  }

  /**
   * Creates and initialises a client only on a cache miss for the window id, so later calls for
   * the same id return the same client until it is removed. updatePreviewContent calls this from
   * the Swing thread.
   */
  protected DesktopClient createDesktopClientFor(WindowConfiguration windowConfiguration) {
    DesktopClient desktopClient = desktopClientCache.get(windowConfiguration.getId());
    if (desktopClient == null) {
      desktopClient = DesktopClient.createNewDesktopClient(windowConfiguration);
      desktopClient.init(false);
      desktopClientCache.put(windowConfiguration.getId(), desktopClient);
    }

    return desktopClient;
  }

  @SuppressWarnings("deprecation")
  private void init() {
    logger.info("Settings opened");

    // When no screenshots were passed in they are captured later on the Swing thread, and the
    // field stays null until then.
    if (screenshots == null) {
      Helper.runLaterInSwingThread(() -> screenshots = Screenshot.getScreenShots());
    }

    // The locale and preview-request handlers touch controls and so run on the JavaFX thread,
    // while screenshot requests are answered at once on the firing thread.
    EventBus.get().addEventListener(DefaultLocaleChangedEvent.class, EventBus.ExecutionContext.JFX, this);
    EventBus.get().addEventListener(SettingsRequestPreviewCreatedEvent.class, EventBus.ExecutionContext.JFX, this);
    EventBus.get().addEventListener(SettingsRequestScreenshotsCreatedEvent.class, EventBus.ExecutionContext.IMMEDIATE, this);
    // adjust horizontal sizes
    selectionLabel.setText("");
    // Moves the preview label to the preview pane's left edge in scene coordinates and limits the
    // selection label: in the wide layout it ends 40 pixels before the preview, otherwise 10
    // pixels short of the preview's right edge.
    previewStackPane.boundsInParentProperty().addListener((observable, oldValue, newValue) -> {
      Bounds b = previewStackPane.localToScene(newValue);
      double startX = b.getMinX();
      previewLabel.setLayoutX(startX);
      selectionLabel.setMaxWidth(AvailableContentWidth.WIDEWIDTH.equals(contentCreatedFor) ? (startX - selectionLabel.getBoundsInParent().getMinX() - 40) : (b.getMaxX() - selectionLabel.getBoundsInParent().getMinX() - 10));
    });
    // load tree view content
    loadTreeView();
    // show the content for the selected tree view item
    treeView.getSelectionModel().selectedItemProperty().addListener((observableValue, treeItem, treeItem2) -> showPage(treeItem2));
    // create the context menu
    treeView.setOnMouseReleased(new EventHandler<MouseEvent>() {
      // Kept between releases so that a menu still open is hidden before a new one is built.
      private ContextMenu contextMenu;

      // Chooses the first free name of the form "<Window> n", counting n from 1 and comparing
      // exact names; with "Window 1" and "Window 3" present the result is "Window 2". The new
      // window gets defaults, the tree is rebuilt, and selecting its node opens its general page.
      private MenuItem getMenuItemNewWindow() {
        MenuItem menuItem = new MenuItem(resources.getString("newWindow"));
        menuItem.setOnAction(actionEvent -> {
          int windowNumber = 0;
          String newName;
          while (true) {
            newName = resources.getString("Window") + " " + (++windowNumber);
            boolean found = false;
            for (WindowConfiguration windowConfiguration : desktopClientConfiguration.getWindows()) {
              if (newName.equals(windowConfiguration.getName())) {
                found = true;
                break;
              }
            }
            if (!found)
              break;
          }
          WindowConfiguration configuration = new WindowConfiguration();
          configuration.setName(newName);
          configuration.initDefaults();
          desktopClientConfiguration.getWindows().add(configuration);
          loadTreeView();
          treeView.getSelectionModel().select(getWindowTreeItem(configuration));
        });
        return menuItem;
      }

      private MenuItem getMenuItemCloneWindow() {
        MenuItem menuItem = new MenuItem(resources.getString("cloneWindow"));
        menuItem.setOnAction(actionEvent -> {
          // Copies the last shown window and appends the localised word for clone in parentheses;
          // names are not checked for uniqueness here.
          WindowConfiguration windowConfiguration = (WindowConfiguration) selectedWindowConfiguration.clone();
          windowConfiguration.setName(windowConfiguration.getName() + " (" + resources.getString("clone") + ")");
          desktopClientConfiguration.getWindows().add(windowConfiguration);
          loadTreeView();
          treeView.getSelectionModel().select(getWindowTreeItem(windowConfiguration));
        });
        return menuItem;
      }

      private MenuItem getMenuItemDeleteWindow() {
        MenuItem menuItem = new MenuItem(resources.getString("deleteWindow"));
        menuItem.setOnAction(actionEvent -> {
          // Removes the last shown window from the list and rebuilds the tree; no new item is
          // selected here.
          desktopClientConfiguration.getWindows().remove(selectedWindowConfiguration);
          loadTreeView();
        });
        return menuItem;
      }

      // Counts the platform popup trigger, and on Linux any release of the secondary button as
      // well.
      private boolean isPopupTrigger(MouseEvent t) {
        if (!t.isPopupTrigger() && (!(PlatformSpecific.get() instanceof PlatformLinux) || !t.getButton().equals(MouseButton.SECONDARY)))
          return false;
        return true;
      }

      @Override
      public void handle(MouseEvent t) {
        // The menu entries depend on selectedTreeItem, the last shown page, and not on the item
        // under the mouse.
        if (isPopupTrigger(t)) {
          if (contextMenu != null)
            contextMenu.hide();
          contextMenu = new ContextMenu();
          // Entries whose right is missing are still added but disabled, so the user sees them
          // greyed out.
          if (selectedTreeItem instanceof WindowsTreeItem || selectedTreeItem instanceof WindowTreeItem) {
            MenuItem menuItem = getMenuItemNewWindow();
            menuItem.setDisable(!hasRightTo(UserRight.newWindow));
            contextMenu.getItems().add(menuItem);
          }
          if (selectedTreeItem instanceof WindowTreeItem) {
            MenuItem menuItem = getMenuItemCloneWindow();
            menuItem.setDisable(!hasRightTo(UserRight.newWindow));
            contextMenu.getItems().add(menuItem);
            menuItem = getMenuItemDeleteWindow();
            menuItem.setDisable(!hasRightTo(UserRight.destroyWindow));
            contextMenu.getItems().add(menuItem);
          }
          // ContextMenu.show expects screen coordinates, so the event position is converted from
          // tree coordinates first.
          Point2D treeViewCoords = treeView.localToScreen(t.getX(), t.getY());
          contextMenu.setAutoHide(true);
          contextMenu.show(stage, treeViewCoords.getX(), treeViewCoords.getY());
        }
      }
    });
    cancelButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent actionEvent) {
        close();
      }
    });
    // Outside provisioning, saving hands the edited configuration to the running client. In
    // provisioning it writes to configurationFile, which opens a save dialog when null, and the
    // window stays open when the dialog is cancelled or writing fails.
    saveButton1.setOnAction(actionEvent -> {
      if (isProvisioning()) {
        if (saveConfigurationToFile(configurationFile))
          close();
      } else {
        DesktopClient.setDesktopClientConfiguration(desktopClientConfiguration);
        close();
      }
    });
    // With a known file the first button saves there and the second asks for a new path; without
    // one, the only visible button asks for a path.
    if (isProvisioning()) {
      if (configurationFile != null) {
        saveButton1.setText(resources.getString("saveConfigurationFileAndClose1"));
        saveButton2.setText(resources.getString("saveConfigurationFileAndClose2"));
        saveButton2.setOnAction(evt -> {
          if (saveConfigurationToFile(null))
            close();
        });
      } else {
        saveButton1.setText(resources.getString("saveConfigurationFileAndClose2"));
        saveButton2.setVisible(false);
      }
    } else {
      saveButton2.setVisible(false);
      provisioningLabel.setVisible(false);
    }
    // Every width change re-checks the layout, but createContentPanels rebuilds only when the
    // width crosses 800 pixels or the need for a preview changes.
    contentSplitPane.widthProperty().addListener((observableValue, oldValue, newValue) -> {
      createContentPanels(newValue.doubleValue());
    });
    FXUtilities.setNTTStageIcon(stage);
    updateTitle();
    stage.setResizable(true);
    // initStyle must come before the stage is first shown, which happens only in later runnables.
    if (offscreen)
      stage.initStyle(StageStyle.UTILITY);
    // On non-Linux platforms the stage is shown at opacity 0 on the next pulse and faded in at the
    // end of the sequence below; on Linux it is shown only at that end.
    if (!isProvisioning()) {
      rootPane.setPrefWidth(1280);
      rootPane.setPrefHeight(710);
      if (!(PlatformSpecific.get() instanceof PlatformLinux))
        Platform.runLater(() -> {
          stage.setOpacity(0);
          stage.show();
        });
    }
    // The window's close button runs the same cleanup as close, without the fade-out.
    stage.setOnCloseRequest(event -> onWindowClosed());
    // The width before the first layout is normally 0, which is below 800 and gives the narrow
    // layout; the width listener switches to the wide one once the real width is known.
    createContentPanels(contentSplitPane.getWidth());
    setNoSelectionContent();
    if (!offscreen && !isProvisioning()) {
      Runnable showSettingsStage = new Runnable() {
        /**
         * Alternates a few times between the JFX and the Swing thread, then maximizes the stage
         * if it does not fit on its screen and shows it.
         */
        int count = 5;

        @Override
        public void run() {
          // After the decrement the count is 4, 3, 2, 1 and 0 on the first five calls; even values
          // queue the next call on the JavaFX thread and odd ones on the Swing thread. The last
          // hop is therefore to the JavaFX thread, so the stage code below runs there on the sixth
          // call.
          if (count-- > 0) {
            if ((count & 1) == 0)
              Platform.runLater(this);
            else
              Helper.runLaterInSwingThread(this);
            return;
          }
          Screen screen = Screen.getScreenOf(stage);
          Rectangle screenBounds = screen.getBoundsWithInsets();
          // Compares the screen's usable area with the stage size in output pixels; at scale 1.5 a
          // 710-pixel-high stage needs 1065 pixels, so a usable height of 1040 maximises the
          // stage.
          if (screenBounds.width < stage.getWidth() * screen.getOutputScaleX() || screenBounds.height < stage.getHeight() * screen.getOutputScaleY()) {
            stage.setMaximized(true);
          }
          if (PlatformSpecific.get() instanceof PlatformLinux) {
            stage.setOpacity(1);
            stage.show();
            stage.toFront();
          } else
            stage.fadeIn();
        }
      };
      showSettingsStage.run();
    }
  }

  /**
   * Rebuilt from the current bundle, so a locale change can refresh it.
   */
  private void updateTitle() {
    stage.setTitle(DesktopClient.getApplicationHelper().getApplicationName() + " " + DesktopClient.getApplicationHelper().getBuildCustomer() + " " + DesktopClient.getApplicationHelper().getBuildVersion() + " - " + resources.getString("Settings"));
  }

  public AnchorPane getRootPane() {
    return rootPane;
  }

  /**
   * A null path opens a file chooser with configuration.json as the default name. It returns true
   * only after the whole configuration is written as UTF-8 JSON; a cancelled chooser or a failed
   * write returns false, and a failed write also shows an error.
   */
  protected boolean saveConfigurationToFile(Path path) {
    if (path == null) {
      FileChooser fileChooser = new FileChooser();
      fileChooser.setTitle(resources.getString("Save"));
      fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(String.format(resources.getString("fileType"), DesktopClient.getApplicationName(true)), "configuration.json"), new FileChooser.ExtensionFilter(resources.getString("AllFiles"), "*.*"));
      fileChooser.setInitialFileName("configuration.json");
      File afile = fileChooser.showSaveDialog(stage);
      if (afile != null)
        path = afile.toPath();
    }
    if (path != null) {
      String content = DesktopClient.getGsonForConfiguration().toJson(desktopClientConfiguration);
      try {
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        return true;
      } catch (Exception e) {
        DesktopClient.getApplicationHelper().showError(resources.getString("errorWriting"), e, false);
      }
    }
    return false;
  }

  private void setNoSelectionContent() {
    setNoSelectionSettings();
  }

  /**
   * Loads the welcome page with the current bundle; a load failure is only logged and leaves the
   * old content in place.
   */
  private void setNoSelectionSettings() {
    FXMLLoader loader = new FXMLLoader(getClass().getResource("Welcome.fxml"));
    loader.setResources(resources);
    try {
      settingsScrollPane.setContent((Parent) loader.load());
    } catch (IOException e) {
      logger.error("Error in setNoSelectionSettings", e);
    }
  }

  /**
   * Below 800 pixels the preview sits above the settings in a vertical split, otherwise the
   * settings sit left and the preview right. Example: at width 1000 with a preview the split is
   * horizontal and the divider goes to 550/1000 = 0.55.
   */
  private void createContentPanels(double width) {
    AvailableContentWidth newWidth = width < 800 ? AvailableContentWidth.SMALLWIDTH : AvailableContentWidth.WIDEWIDTH;
    boolean previewNeeded = isPreviewNeeded();
    if (!newWidth.equals(contentCreatedFor) || contentCreatedForPreview != previewNeeded) {
      contentCreatedForPreview = previewNeeded;
      contentCreatedFor = newWidth;
      List<Node> nodes = new ArrayList<>();
      // The old items and the registered nodes are emptied before setAll puts the panes back in
      // their new order.
      contentSplitPane.getItems().clear();
      cleanNodes();
      if (AvailableContentWidth.SMALLWIDTH.equals(newWidth)) {
        contentSplitPane.setOrientation(Orientation.VERTICAL);
        if (previewNeeded) {
          nodes.add(previewStackPane);
        }
        nodes.add(getSettingsContent());
        previewLabel.setVisible(false);
      } else {
        contentSplitPane.setOrientation(Orientation.HORIZONTAL);
        nodes.add(getSettingsContent());
        if (previewNeeded) {
          nodes.add(previewStackPane);
        }
        previewLabel.setVisible(previewNeeded);
      }
      contentSplitPane.getItems().setAll(nodes);
      // The divider is placed on a later pulse, after the new items are in place. Horizontally it
      // keeps the settings about 550 pixels wide, so a width of 1100 gives 0.5; vertically both
      // parts get half.
      Platform.runLater(() -> {
        if (contentSplitPane.getOrientation() == Orientation.HORIZONTAL) {
          contentSplitPane.setDividerPosition(0, 550.0 / contentSplitPane.getWidth());
        } else {
          contentSplitPane.setDividerPosition(0, 0.5);
        }
      });
    }
  }

  private void cleanNodes() {
    for (Object node : nodesToCleanOnRelayout) {
      if (node instanceof SplitPane)
        ((SplitPane) node).getItems().clear();
      else if (node instanceof Tab)
        ((Tab) node).setContent(null);
    }
  }

  private Node getSettingsContent() {
    return settingsScrollPane;
  }

  /**
   * Rights always come from the rights configuration, so edits made in the pages do not change
   * what this window allows.
   */
  public boolean hasRightTo(UserRight userRight) {
    return desktopClientConfigurationForRights.hasRightTo(userRight);
  }

  public void showPage(TreeItem<String> treeItem) {
    showPage(treeItem, null);
  }

  /**
   * Returns at once for the item already shown and after closing. Errors from loading or
   * initialising a page are printed to uitestWriter when one is given and shown as an error dialog
   * otherwise.
   */
  public void showPage(TreeItem<String> treeItem, Writer uitestWriter) {
    logger.info("showPage called with {}", treeItem);
    if (selectedTreeItem == treeItem || closed)
      return;
    try {
      selectedTreeItem = treeItem;
      // Keeps the tree selection in step when called directly, as from selectMenuItem; the
      // selection event then calls showPage again, which returns at the identity check because
      // selectedTreeItem is already set.
      if (treeView.getSelectionModel().getSelectedItem() != selectedTreeItem)
        treeView.getSelectionModel().select(selectedTreeItem);
      selectionLabel.setText(selectedTreeItem == null ? "" : selectedTreeItem.getValue());
      MyFXMLLoader loader = null;
      boolean disablePreview = false;
      if (generalSettings == treeItem) {
        loader = new MyFXMLLoader(GeneralController.class, "General.fxml");
      } else if (rulesTreeItem == treeItem) {
        loader = new MyFXMLLoader(RulesController.class, "Rules.fxml");
      } else if (provisioningTreeItem == treeItem) {
        if (isProvisioning())
          loader = new MyFXMLLoader(RightsController.class, "Rights.fxml");
        else
          loader = new MyFXMLLoader(ProvisioningController.class, "Provisioning.fxml");
      } else if (treeItem instanceof WindowsTreeItem) {
        loader = new MyFXMLLoader(WindowsController.class, "Windows.fxml");
      } else if (treeItem instanceof WindowTreeItem) {
        selectedWindowConfiguration = ((WindowTreeItem) treeItem).getConfiguration();
        // The preview is disabled only when the page names a right the user lacks; a null right
        // leaves it enabled.
        disablePreview = ((WindowTreeItem) treeItem).getRequiresPreviewRight() != null && !hasRightTo(((WindowTreeItem) treeItem).getRequiresPreviewRight());
        if (treeItem instanceof WindowTreeItem) {
          WindowTreeItem windowTreeItem = (WindowTreeItem) treeItem;
          loader = new MyFXMLLoader(windowTreeItem.getController(), windowTreeItem.getFxml());
        }
      }
      if (loader != null) {
        logger.info("Loading {}", loader.getFxmlName());
        Parent parent = loader.load();
        // The new content is shown before the previous controller is disposed.
        settingsScrollPane.setContent(parent);
        disposeCurrentContentController();
        Object controller = loader.getController();
        // Every page controller must extend ControllerBase; otherwise the cast throws and the
        // catch below reports it.
        ControllerBase base = (ControllerBase) controller;
        base.setSettingsController(this);
        base.setRootPane(parent);
        base.setDesktopClientConfiguration(desktopClientConfiguration);
        if (controller instanceof WindowControllerBase) {
          WindowControllerBase windowBase = (WindowControllerBase) controller;
          windowBase.setWindowConfiguration(selectedWindowConfiguration);
        }
        // The setters run first so that init can use this controller, the root pane, the
        // configuration and, for window pages, the window.
        base.init();
        setCurrentContentController(controller);
      } else {
        setNoSelectionSettings();
      }
      // The preview need depends on the new selection, so the split pane layout is checked again.
      createContentPanels(contentSplitPane.getWidth());
      workaroundLayoutBug();
      previewNode.setDisable(disablePreview);
      updatePreviewContent();
    } catch (Exception e) {
      if (uitestWriter != null) {
        e.printStackTrace(new PrintWriter(uitestWriter));
      } else {
        DesktopClient.getApplicationHelper().showError("Error displaying the page.", e, false);
      }
    }
  }

  /**
   * Only on Java versions below 9: relays the page now, once more on the next pulse, and then
   * every 50 milliseconds for up to 10 passes, stopping early once the window is closed.
   */
  private void workaroundLayoutBug() {
    if (Helper.getJavaMajor() < 9) {
      relayoutPage();
      Platform.runLater(() -> {
        if (!closed)
          relayoutPage();
      });
      FXUtilities.startJFXTimer(Duration.millis(50), true, new FXUtilities.JFXTimerCallback() {
        int pass;

        @Override
        public void call() {
          if (++pass > 10 || closed) {
            stopTimer();
            return;
          }
          relayoutPage();
        }
      });
    }
  }

  /**
   * Sets the private layoutFlag field of Parent to NEEDS_LAYOUT through reflection before
   * requesting layout on the page's root pane. An IllegalAccessError is ignored; other failures
   * are only logged.
   */
  private void relayoutPage() {
    if (currentContentController != null) {
      try {
        Parent rootPane = ((ControllerBase) currentContentController).getRootPane();
        Field f = Parent.class.getDeclaredField("layoutFlag");
        f.setAccessible(true);
        f.set(rootPane, LayoutFlags.NEEDS_LAYOUT);
        rootPane.requestLayout();
      } catch (IllegalAccessError e) {
        // ignore
      } catch (Exception e) {
        logger.error("Error relayouting pane.", e);
      }
    }
  }

  /**
   * Only window pages can need a preview, and only when their tree item asks for one.
   */
  private boolean isPreviewNeeded() {
    if (selectedTreeItem instanceof WindowTreeItem) {
      WindowTreeItem windowTreeItem = (WindowTreeItem) selectedTreeItem;
      return windowTreeItem.isRequiresPreview();
    } else
      return false;
  }

  private void setCurrentContentController(Object currentContentController) {
    this.currentContentController = currentContentController;
  }

  /**
   * Errors from dispose are logged, and the field is cleared in every case so the old controller
   * is not disposed twice.
   */
  private void disposeCurrentContentController() {
    if (currentContentController != null) {
      if (currentContentController instanceof ControllerBase) {
        try {
          ((ControllerBase) currentContentController).dispose();
        } catch (Exception e) {
          logger.error("Error disposing currentContentController", e);
        }
      }
      currentContentController = null;
    }
  }

  /**
   * Call this method to show the preview.
   *
   */

  public void updatePreviewContent() {
    updatePreviewContent(null);
  }

  /**
   * Without a purge, a cached client for the window is reused; the scale defaults to 1.
   */
  public void updatePreviewContent(Purge purge) {
    updatePreviewContent(purge, 1f);
  }

  public void updatePreviewContent(Purge purge, Float scale) {
    updatePreviewContent(selectedWindowConfiguration, purge, scale);
  }

  /**
   * With no cached client, or after a purge, the client is created on the Swing thread; when that
   * ends this method runs again on the JavaFX thread with no purge, now finds the client,
   * initialises previewNode and announces the new client. The preview node goes into the pane at
   * once either way, and nothing changes for a null window or after closing.
   */
  public void updatePreviewContent(WindowConfiguration windowConfiguration, Purge purge, Float scale) {
    PreviewNode previewInStage = null;
    if (windowConfiguration != null && !closed) {
      previewInStage = previewNode;
      DesktopClient windowClient = desktopClientCache.get(windowConfiguration.getId());
      if (purge != null && windowClient != null) {
        desktopClientCache.remove(windowConfiguration.getId());
        windowClient.close(false);
        windowClient = null;
      }
      if (windowClient == null) {
        // Create the desktop client in the Swing thread
        Helper.runNowOrLaterIfNotSwingThread(() -> {
          if (!closed) {
            DesktopClient createSwingRoot = createDesktopClientFor(windowConfiguration);
            FXUtilities.jfxRunLaterIfNotPlatformThread(() -> {
              // This overload reads selectedWindowConfiguration at the time it runs, while the
              // event names the window whose client was just created.
              updatePreviewContent(null, scale);
              EventBus.get().fireEvent(new SettingsPreviewCreatedEvent(windowConfiguration, createSwingRoot));
            });
          }
        });
      } else
        previewNode.init(screenshots, windowClient, windowConfiguration, scale, offscreen);
    }
    if (previewInStage != null)
      setPreviewScrollPaneContent(previewInStage);
  }

  /**
   * Children are replaced only when the first child differs, so the same node is not removed and
   * re-added.
   */
  private void setPreviewScrollPaneContent(Node node) {
    Node current;
    if (previewStackPane.getChildren().isEmpty())
      current = null;
    else
      current = previewStackPane.getChildren().get(0);
    if (current != node)
      previewStackPane.getChildren().setAll(node);
  }

  /**
   * Fades the stage out and runs the same cleanup as the window's close button.
   */
  public void close() {
    stage.fadeOut(true);
    onWindowClosed();
  }

  /**
   * The listener is removed first so that no event is handled during teardown. Outside
   * provisioning, the running client is told on the Swing thread that settings are closed.
   */
  protected void onWindowClosed() {
    closed = true;
    logger.info("Settings closed");
    EventBus.get().removeEventListener(this);
    disposeCurrentContentController();
    previewNode.dispose();
    disposeDesktopClientCache();
    if (!isProvisioning()) {
      Helper.runLaterInSwingThread(() -> DesktopClient.onSettingsClosed());
    }
  }

  /**
   * Closes and forgets one window's cached client; it does nothing when none is cached.
   */
  public void disposeDesktopClientCache(WindowConfiguration windowConfiguration) {
    DesktopClient desktopClient = desktopClientCache.remove(windowConfiguration.getId());
    if (desktopClient != null)
      desktopClient.close(false);
  }

  /**
   * Closes every cached client and then empties the map, so the next preview creates new clients.
   */
  public void disposeDesktopClientCache() {
    for (Map.Entry<String, DesktopClient> entry : desktopClientCache.entrySet()) {
      entry.getValue().close(false);
    }
    desktopClientCache.clear();
  }

  public List<Screenshot> getScreenshots() {
    return screenshots;
  }

  public TreeItem<String> getSelectedTreeItem() {
    return selectedTreeItem;
  }

  /**
   * Lists the tree breadth-first: the index starts at -1 and is pre-incremented, and each visited
   * item appends its children to the list being walked, so the root comes first and each level
   * follows the one before.
   */
  public List<TreeItem<?>> getAvailableTreeItems() {
    List<TreeItem<?>> result = new ArrayList<>();
    result.add(treeView.getRoot());
    for (int i = -1; ++i < result.size(); )
      result.addAll(result.get(i).getChildren());
    return result;
  }

  /**
   * Expects a selected item; it renames that tree node and the heading to the new window title.
   */
  public void onNewWindowTitle(String newTitle) {
    getSelectedTreeItem().setValue(newTitle);
    selectionLabel.setText(newTitle);
  }

  public void selectMenuItem(Object id) {
    selectMenuItem(id, null);
  }

  /**
   * Until screenshots exist the call retries after a hop to the Swing thread and back to the
   * JavaFX thread, using the one-argument form. A TreeItem is shown directly, settingsRules
   * selects the rules node, and any other id is matched against the window ids under windowRoot,
   * whose children loadTreeView creates only as WindowTreeItems.
   */
  public void selectMenuItem(Object id, Writer uitestWriter) {
    if (screenshots == null) {
      Helper.runLaterInSwingThread(() -> Platform.runLater(() -> selectMenuItem(id)));
      return;
    }
    if (id instanceof TreeItem<?>) {
      //noinspection unchecked
      TreeItem<String> item = (TreeItem<String>) id;
      showPage(item, uitestWriter);
      return;
    }
    if (UserRight.settingsRules.equals(id)) {
      treeView.getSelectionModel().select(rulesTreeItem);
      return;
    }
    for (TreeItem<String> child : windowRoot.getChildren()) {
      WindowTreeItem windowTreeItem = (WindowTreeItem) child;
      if (Objects.equals(id, windowTreeItem.getConfiguration().getId())) {
        treeView.getSelectionModel().select(windowTreeItem);
        return;
      }
    }
  }

  @Override
  public void onDesktopClientEvent(Event event) {
    // Acts only while the stage is showing: it reloads the bundle, relabels the fixed controls and
    // title, rebuilds the tree, selects the general page, and drops cached clients so that later
    // previews are created afresh.
    if (event instanceof DefaultLocaleChangedEvent) {
      if (stage.isShowing()) {
        resources = ResourceBundle.getBundle(SettingsController.class.getName());
        previewLabel.setText(resources.getString("Preview"));
        cancelButton.setText(resources.getString("Cancel"));
        saveButton1.setText(resources.getString("SaveSettings"));
        updateTitle();
        loadTreeView();
        treeView.getSelectionModel().select(generalSettings);
        // dispose all cached desktop clients
        disposeDesktopClientCache();
      }
    } else if (event instanceof SettingsRequestPreviewCreatedEvent) {
      WindowConfiguration windowConfiguration = ((SettingsRequestPreviewCreatedEvent) event).getWindowConfiguration();
      final DesktopClient desktopClient = desktopClientCache.get(windowConfiguration.getId());
      // For a window without a cached client, a purge-mode update starts creation and fires the
      // created event when it is done; otherwise the event is answered at once with the cached
      // client.
      if (desktopClient == null) {
        updatePreviewContent(windowConfiguration, Purge.EVERYTHING, 1f);
      } else {
        EventBus.get().fireEvent(new SettingsPreviewCreatedEvent(windowConfiguration, desktopClient));
      }
    } else if (event instanceof SettingsRequestScreenshotsCreatedEvent) {
      // Answers with the current screenshots, which are still null while the first capture is
      // running.
      EventBus.get().fireEvent(new SettingsScreenshotsCreatedEvent(screenshots));
    }
  }

  /**
   * The two width classes, split at 800 pixels by createContentPanels.
   */
  protected enum AvailableContentWidth {
    SMALLWIDTH, WIDEWIDTH
  }

  public boolean isProvisioning() {
    return provisioning;
  }

  public MyStage getStage() {
    return stage;
  }

  public boolean isOffscreen() {
    return offscreen;
  }

  public boolean isScreenshotsProcess() {
    return screenshotsProcess;
  }

  public void setScreenshotProcess(boolean screenshotProcess) {
    this.screenshotsProcess = screenshotProcess;
  }
}
