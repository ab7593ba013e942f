/*
 * Moves one window, chosen by windowId, to a chosen screen when the rule fires. In the editor a
 * ScreenChoiceBox writes its selection straight into screenIdentifier. action either pushes that
 * screen as a temporary value owned by this rule or sets it as a lasting value and schedules a
 * configuration write. cancelAction removes the rule's temporary screen, and both methods refresh
 * the window position afterwards.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.jfxExtensions.ScreenChoiceBox;
import de.brataLio.settings.rules.EditRequest;

import java.util.EnumSet;

public class SetScreenConsumerRule extends WindowBasedConsumerRule
{
  /**
   * Identifier of the target screen as selected in the choice box. It is null until something is
   * selected.
   */
  protected String screenIdentifier;
 
  
  protected ScreenChoiceBox getPositionSelectionElement(DesktopClientConfiguration desktopClientConfiguration,
                                                        EditRequest.RuleEditListener ruleEditListener)
  {
    ScreenChoiceBox screenChoiceBox = new ScreenChoiceBox();
    screenChoiceBox.setResources(getResources());
    screenChoiceBox.setScreenIdentifier(screenIdentifier);
    // The field follows every selection change at once, with no separate confirm step.
    screenChoiceBox.screenIdentifierProperty().addListener((obsVal, oldVal, newVal)->
                                                           {
                                                             screenIdentifier = newVal;
                                                           });
    // This node is made interactive with a null edit request, since the choice box edits the rule
    // itself.
    makeNodeInteractive(screenChoiceBox, ruleEditListener, null);
    return screenChoiceBox;
  }
  
  @Override
  protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration,
                                           EditRequest.RuleEditListener ruleEditListener)
  {
      return translateAndFormat("setScreen",
                                getWindowSelectionElement(desktopClientConfiguration, ruleEditListener),
                                getPositionSelectionElement(desktopClientConfiguration, ruleEditListener) );
  }
  
  
  
  @Override public void action(boolean immediate)
  {
    super.action(immediate);
    
    for (DesktopClient desktop : DesktopClient.getDesktopClients())
    {
      WindowConfiguration windowConfig = desktop.getConfiguration();
      if (windowConfig.getId().equals(windowId))
      {
        // Immediate runs push a screen tied to this rule, which cancelAction can remove. Otherwise
        // the screen is set on the configuration and saved later.
        if (immediate)
        {
          windowConfig.pushTemporaryScreen(this, screenIdentifier);
        }
        else
        {
          windowConfig.setScreen(screenIdentifier);
          DesktopClient.writeConfigurationDelayed();
        }
        // Refreshing the position applies either kind of change. Only the first desktop client
        // with a matching id is touched.
        desktop.updateWindowPositionFromConfiguration();
        break;
      }
    }
  }
  
  @Override
  public void cancelAction()
  {
    super.cancelAction();
  
    for (DesktopClient desktop : DesktopClient.getDesktopClients())
    {
      WindowConfiguration windowConfig = desktop.getConfiguration();
      if (windowConfig.getId().equals(windowId))
      {
        windowConfig.removeTemporaryScreen(this);
        desktop.updateWindowPositionFromConfiguration();
        break;
      }
    }
  }
  
  @Override
  public EnumSet<UserRight> getRequiredRights()
  {
    return EnumSet.of(UserRight.settingsWindowGeneral);
  }
}
