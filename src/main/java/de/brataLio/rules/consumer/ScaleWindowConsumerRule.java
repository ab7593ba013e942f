/*
 * Rescales one window, chosen by windowId, when the rule fires. In the rule editor a clickable
 * label opens the scaling dialog on a separate copy of that window's configuration. If the dialog
 * is confirmed, that copy is kept in windowConfiguration. action copies the stored scale onto the
 * first running desktop client whose configuration id matches windowId. The copy is either a
 * temporary value owned by this rule or a lasting change, and cancelAction removes only the
 * temporary values this rule owns.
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
import de.brataLio.settings.window.scaling.WindowScalingController;

import java.util.EnumSet;

import javafx.scene.Parent;
import javafx.scene.control.Label;

public class ScaleWindowConsumerRule extends WindowBasedConsumerRule
{
  /**
   * Scale chosen in the last confirmed dialog. It stays null until a dialog is confirmed, and
   * while it is null action and cancelAction leave the window untouched.
   */
  protected WindowConfiguration windowConfiguration;
  
  protected Label getPositionSelectionElement(DesktopClientConfiguration desktopClientConfiguration,
                                              EditRequest.RuleEditListener ruleEditListener)
  {
    // The label is the only entry into the scaling dialog; makeNodeInteractive attaches the edit
    // request so the editor can call onEdit with its SettingsController.
    Label label = new Label(getResources().getString("scaleWindow3"));
    makeNodeInteractive(label, ruleEditListener, new InteractiveEditRequest()
    {
      @Override
      public void onEdit(SettingsController settingsController)
      {
        // The dialog starts from the scale confirmed earlier if there is one, otherwise from the
        // window's entry in the configuration. getOptionTextElements only offers this label when
        // that entry exists.
        WindowConfiguration initConfig = windowConfiguration == null ?
                                         desktopClientConfiguration.getWindows().getFromID(windowId) :
                                         (WindowConfiguration)windowConfiguration.clone();
        
        // Edits go to a clone of the window's current configuration, or to a default-initialised
        // one if the id is unknown, not to the object held by desktopClientConfiguration.
        WindowConfiguration oldConfig = desktopClientConfiguration.getWindows().getFromID(windowId);
        // This local shadows the field, which is why the confirmed result is stored through
        // ScaleWindowConsumerRule.this below.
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
        
        // Puts the starting scale into the dialog copy while that copy keeps the current screen
        // and parent, so the dialog shows the rule's last scale on top of otherwise current
        // settings.
        applyTo(initConfig, windowConfiguration);
        try
        {
          // All setters run before init(), and setIsInRuleWindow(true) marks the controller as
          // editing a rule rather than the window itself.
          MyFXMLLoader loader = new MyFXMLLoader(WindowScalingController.class, "WindowScaling.fxml");
          Parent root = loader.load();
          WindowControllerBase windowConfigController = loader.getController();
          windowConfigController.setSettingsController(settingsController);
          windowConfigController.setRootPane(root);
          windowConfigController.setDesktopClientConfiguration(desktopClientConfiguration);
          windowConfigController.setWindowConfiguration(windowConfiguration);
          windowConfigController.setIsInRuleWindow(true);
          windowConfigController.init();
          
          // The cache is disposed before and after the dialog. It is disposed once more after the
          // try/catch, so that still happens when loading the FXML or showing the dialog throws.
          settingsController.disposeDesktopClientCache();
          // Only a confirmed dialog replaces the stored scale; cancelling keeps whatever was
          // stored before.
          if (WindowPropertyDialogController.showWindowPropertyDialog(settingsController.getStage(), windowConfigController))
          {
            ScaleWindowConsumerRule.this.windowConfiguration = windowConfiguration;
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
    // The scale label is shown only for a window id present in the configuration. Otherwise the
    // shorter sentence "scaleWindow1" offers just the window selector.
    if (desktopClientConfiguration.getWindows().getFromID(windowId) != null)
    {
      return translateAndFormat("scaleWindow2",
                                getWindowSelectionElement(desktopClientConfiguration, ruleEditListener),
                                getPositionSelectionElement(desktopClientConfiguration, ruleEditListener));
    }
    else
    {
      return translateAndFormat("scaleWindow1",
                                getWindowSelectionElement(desktopClientConfiguration, ruleEditListener));
    }
  }
  
  // copies the scaling of windowConfig into scaleWindowConfig, screen and parent go the other way
  protected void applyTo(WindowConfiguration windowConfig, WindowConfiguration scaleWindowConfig)
  {
    // In the editor call, scaleWindowConfig is the dialog copy, so it keeps its own screen and
    // parent while taking the stored scale together with its storage format.
    windowConfig.setScreen(scaleWindowConfig.getScreen(true));
    windowConfig.setParent(scaleWindowConfig.getParent(WindowConfiguration.SeenFrom.APPLICATION));
    scaleWindowConfig.setScalingStorageFormat(windowConfig.getScalingStorageFormat());
    scaleWindowConfig.setScaleX(windowConfig.getScaleX(false));
    scaleWindowConfig.setScaleY(windowConfig.getScaleY(false));
  }
  
  // as above, but temporary when requested; persists the configuration otherwise
  protected void applyTo(WindowConfiguration windowConfig, WindowConfiguration scaleWindowConfig, boolean temporary)
  {
    windowConfig.setScreen(scaleWindowConfig.getScreen(true));
    windowConfig.setParent(scaleWindowConfig.getParent(WindowConfiguration.SeenFrom.APPLICATION));
    // Worked cases: temporary=true gives now=true and owner=this. temporary=false with
    // restorePosition=false gives now=true and owner=null. temporary=false with
    // restorePosition=true gives now=false, so the configuration write is scheduled below.
    boolean now = temporary || !scaleWindowConfig.isRestorePosition();
    // An owner is passed only for temporary values, so that cancelAction can later remove exactly
    // the values set by this rule.
    ScaleWindowConsumerRule owner = temporary ? this : null;
    scaleWindowConfig.setScaleX(windowConfig.getScaleX(false), now, owner);
    scaleWindowConfig.setScaleY(windowConfig.getScaleY(false), now, owner);
    
    if (!now)
    {
      DesktopClient.writeConfigurationDelayed();
    }
  }
  
  @Override
  public void action(boolean immediate)
  {
    super.action(immediate);
    
    // The loop stops at the first desktop client with a matching id.
    // updateWindowScalingFromConfiguration makes the window pick up the new scale.
    if (windowConfiguration != null)
    {
      for (DesktopClient desktop : DesktopClient.getDesktopClients())
      {
        WindowConfiguration windowConfig = desktop.getConfiguration();
        if (windowConfig.getId().equals(windowId))
        {
          // immediate decides whether the scale is temporary: true ties it to this rule, false
          // applies it as a normal setting.
          applyTo(windowConfiguration, windowConfig, immediate);
          desktop.updateWindowScalingFromConfiguration();
          break;
        }
      }
    }
  }
  
  @Override
  public void cancelAction()
  {
    // Only the temporary X and Y scales owned by this rule are removed. Unlike action, this does
    // not call the super method.
    if (windowConfiguration != null)
    {
      for (DesktopClient desktop : DesktopClient.getDesktopClients())
      {
        WindowConfiguration windowConfig = desktop.getConfiguration();
        if (windowConfig.getId().equals(windowId))
        {
          windowConfig.removeTemporaryScaleX(this);
          windowConfig.removeTemporaryScaleY(this);
          desktop.updateWindowScalingFromConfiguration();
          break;
        }
      }
    }
  }
  
  @Override
  public EnumSet<UserRight> getRequiredRights()
  {
    // Editing or running this rule needs the window-scaling settings right.
    return EnumSet.of(UserRight.settingsWindowScaling);
  }
}
