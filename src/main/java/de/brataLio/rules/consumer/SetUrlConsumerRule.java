/*
 * Loads a configured URL into one view of a window and saves the configuration afterwards. The
 * editor sentence names the "url" field through NamedStringAttribute and adds a view selector only
 * when the configuration has more than one view. The base class calls actionOnView with the target
 * view.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.View;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.rules.Rule;
import de.brataLio.settings.rules.EditRequest;

import java.util.EnumSet;

public class SetUrlConsumerRule extends ViewBasedConsumerRule
{
  protected String url;
  
  @Override
  protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration, EditRequest.RuleEditListener ruleEditListener)
  {
    // With a single view, the view selector is left out and key "setUrl" is used instead of
    // "setUrlWithView".
    if (hasMoreThanOneView(desktopClientConfiguration))
    {
      return translateAndFormat("setUrlWithView",
                                getWindowSelectionElement(desktopClientConfiguration, ruleEditListener),
                                getViewSelectionElement(desktopClientConfiguration, ruleEditListener),
                                new Rule.NamedStringAttribute("url"));
    }
    else
    {
      return translateAndFormat("setUrl",
                                getWindowSelectionElement(desktopClientConfiguration, ruleEditListener),
                                new Rule.NamedStringAttribute("url"));
    }
  }
  
  
  @Override
  protected void actionOnView(View view)
  {
    // Nothing happens when no URL is set, no view was found, or the view's config reports
    // isUrlOnly for this URL. Otherwise the URL is stored, loaded and written to the configuration
    // later.
    if (url != null && view != null && !view.getConfig().isUrlOnly(url))
    {
      view.getConfig().setUrl(url);
      view.loadUrl();
      DesktopClient.writeConfigurationDelayed();
    }
  }
  
  @Override
  public EnumSet<UserRight> getRequiredRights()
  {
    return EnumSet.of(UserRight.settingsWindowContent);
  }
}
