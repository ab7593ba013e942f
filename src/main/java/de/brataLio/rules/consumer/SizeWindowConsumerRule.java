/*
 * Resizes one window, chosen by windowId, when the rule fires. A clickable label in the rule
 * editor opens the size dialog on a separate copy of the window's configuration, and a confirmed
 * dialog stores that copy in windowConfiguration. action writes the stored width and height into
 * the first running desktop client whose configuration id matches, either as temporary values
 * owned by this rule or as a lasting change. cancelAction drops only the temporary width and
 * height this rule owns.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.jfxExtensions.MyFXMLLoader;
import de.brataLio.settings.SettingsController;
import de.brataLio.settings.WindowControllerBase;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.InteractiveEditRequest;
import de.brataLio.settings.rules.windowPropertyDialog.WindowPropertyDialogController;
import de.brataLio.settings.window.size.WindowSizeController;

import java.util.EnumSet;

import javafx.scene.Parent;
import javafx.scene.control.Label;

public class SizeWindowConsumerRule extends WindowBasedConsumerRule
{
  /**
   * Size chosen in the last confirmed dialog. While it is null, action and cancelAction leave the
   * window as it is.
   */
  protected WindowConfiguration windowConfiguration;
  
  protected Label getPositionSelectionElement(DesktopClientConfiguration desktopClientConfiguration,
                                              EditRequest.RuleEditListener ruleEditListener)
  {
    Label label = new Label(getResources().getString("sizeWindow3"));
    makeNodeInteractive(label, ruleEditListener, new InteractiveEditRequest()
    {
      @Override
      public void onEdit(SettingsController settingsController)
      {
        // The dialog starts from the size confirmed earlier if present, otherwise from the
        // window's configuration entry. The label is only offered when that entry exists.
        WindowConfiguration initConfig = windowConfiguration == null ?
                                         desktopClientConfiguration.getWindows().getFromID(windowId) :
                                         (WindowConfiguration)windowConfiguration.clone();
        
        // The dialog works on a clone of the current window configuration, or on a
        // default-initialised one when the id is unknown, rather than on the object in
        // desktopClientConfiguration.
        WindowConfiguration oldConfig = desktopClientConfiguration.getWindows().getFromID(windowId);
        // This local shadows the field, so the confirmed result is stored through
        // SizeWindowConsumerRule.this.
        WindowConfiguration windowConfiguration;
        if (oldConfig != null)
        {
          windowConfiguration = (WindowConfiguration)oldConfig.clone();
        }
        else
        {
          windowConfiguration = new WindowConfiguration();
          windowConfiguration.initDefaults();
        }
        
        // The dialog copy receives the starting width and height while keeping the current screen
        // and parent.
        applyTo(initConfig, windowConfiguration);
        try
        {
          // The controller gets its root, configuration and rule-window flag before init() is
          // called.
          MyFXMLLoader loader = new MyFXMLLoader(WindowSizeController.class, "WindowSize.fxml");
          Parent root = loader.load();
          WindowControllerBase windowConfigController = loader.getController();
          windowConfigController.setSettingsController(settingsController);
          windowConfigController.setRootPane(root);
          windowConfigController.setDesktopClientConfiguration(desktopClientConfiguration);
          windowConfigController.setWindowConfiguration(windowConfiguration);
          windowConfigController.setIsInRuleWindow(true);
          windowConfigController.init();
          
          // Disposing the cache around the dialog, and once more after the try/catch, means it is
          // also disposed when loading or showing fails.
          settingsController.disposeDesktopClientCache();
          // A cancelled dialog keeps the previously stored size; only a confirmed one replaces it.
          if (WindowPropertyDialogController.showWindowPropertyDialog(settingsController.getStage(), windowConfigController))
          {
            SizeWindowConsumerRule.this.windowConfiguration = windowConfiguration;
          }
  
          settingsController.disposeDesktopClientCache();
        }
        catch (Exception e)
        {
          DesktopClient.getApplicationHelper().
            showError(getResources().getString("dialogError"), e, false);
        }
        settingsController.disposeDesktopClientCache();
      }
    });
    
    return label;
  }
  
  @Override
  protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration,
                                           EditRequest.RuleEditListener ruleEditListener)
  {
    // With an unknown window id, key "sizeWindow1" offers only the window selector and no size
    // label.
    if (desktopClientConfiguration.getWindows().getFromID(windowId) != null)
    {
      return translateAndFormat("sizeWindow2",
                                getWindowSelectionElement(desktopClientConfiguration, ruleEditListener),
                                getPositionSelectionElement(desktopClientConfiguration, ruleEditListener));
    }
    else
    {
      return translateAndFormat("sizeWindow1",
                                getWindowSelectionElement(desktopClientConfiguration, ruleEditListener));
    }
  }
  
  // copies the size of windowConfig into screenPosConfig, screen and parent go the other way
  protected void applyTo(WindowConfiguration windowConfig, WindowConfiguration screenPosConfig)
  {
    windowConfig.setScreen(screenPosConfig.getScreen(true));
    windowConfig.setParent(screenPosConfig.getParent(WindowConfiguration.SeenFrom.APPLICATION));
    // Both storage formats are copied along with the values, so the dialog copy interprets width
    // and height the same way as the stored size.
    screenPosConfig.setWidthStorageFormat(windowConfig.getWidthStorageFormat());
    screenPosConfig.setHeightStorageFormat(windowConfig.getHeightStorageFormat());
    screenPosConfig.setWidth(windowConfig.getWidth(false));
    screenPosConfig.setHeight(windowConfig.getHeight(false));
  }
  
  // as above, but temporary when requested; persists the configuration otherwise
  protected void applyTo(WindowConfiguration windowConfig, WindowConfiguration screenPosConfig, boolean temporary)
  {
    windowConfig.setScreen(screenPosConfig.getScreen(true));
    windowConfig.setParent(screenPosConfig.getParent(WindowConfiguration.SeenFrom.APPLICATION));
    // Worked cases: temporary=true gives now=true with owner=this. temporary=false and
    // restorePosition=false gives now=true with no owner. temporary=false and restorePosition=true
    // gives now=false, so a configuration write is scheduled.
    boolean now = temporary || !screenPosConfig.isRestorePosition();
    SizeWindowConsumerRule owner = temporary ? this : null;
    screenPosConfig.setWidth(windowConfig.getWidth(false), now, owner);
    screenPosConfig.setHeight(windowConfig.getHeight(false), now, owner);
    
    if (!now)
    {
      DesktopClient.writeConfigurationDelayed();
    }
  }
  
  @Override
  public void action(boolean immediate)
  {
    super.action(immediate);
    
    // The search stops at the first matching desktop client, and
    // updateWindowPositionFromConfiguration makes the new size take effect.
    if (windowConfiguration != null)
    {
      for (DesktopClient desktop : DesktopClient.getDesktopClients())
      {
        WindowConfiguration windowConfig = desktop.getConfiguration();
        if (windowConfig.getId().equals(windowId))
        {
          applyTo(windowConfiguration, windowConfig, immediate);
          desktop.updateWindowPositionFromConfiguration();
          break;
        }
      }
    }
  }
  
  
  @Override
  public void cancelAction()
  {
    // Removes only the width and height owned by this rule. It does not call super.cancelAction.
    if (windowConfiguration != null)
    {
      for (DesktopClient desktop : DesktopClient.getDesktopClients())
      {
        WindowConfiguration windowConfig = desktop.getConfiguration();
        if (windowConfig.getId().equals(windowId))
        {
          windowConfig.removeTemporaryWidth(this);
          windowConfig.removeTemporaryHeight(this);
          desktop.updateWindowPositionFromConfiguration();
          break;
        }
      }
    }
  }
  
  @Override
  public EnumSet<UserRight> getRequiredRights()
  {
    // Editing or running this rule needs the window-position settings right.
    return EnumSet.of(UserRight.settingsWindowPosition);
  }
}
