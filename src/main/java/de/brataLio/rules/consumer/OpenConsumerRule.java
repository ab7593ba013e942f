/*
 * Opens the configured resource with the system's Desktop. If "://" appears at index 0 to 7, the
 * resource is browsed as a URI; otherwise it is opened as a local file.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.Rule;
import de.brataLio.settings.rules.EditRequest;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URL;

public class OpenConsumerRule extends ConsumerRule {

	protected String resource;

	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration, EditRequest.RuleEditListener ruleEditListener) {
		return translateAndFormat("openResource", //
				new Rule.NamedStringAttribute("resource"));
	}

	@Override
	public void action(boolean temporary) {
		super.action(temporary);

		try {
			int indexOfUrl = resource.indexOf("://");

			if ((indexOfUrl >= 0) && (indexOfUrl <= 7)) {
				//something like http:// - take as web-URL
				URL url = new URL(resource);
				// The multi-argument URI constructor quotes characters that are illegal in URIs,
				// such as the space above, which the single-string form would reject.
				URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

				Desktop.getDesktop().browse(uri);
			} else {
				//something else - take as local file
				Desktop.getDesktop().open(new File(resource));
			}
		} catch (Exception e) {
			// Any failure is shown with the resource text inserted into the message instead of
			// being thrown.
			DesktopClient.getApplicationHelper().showError(String.format(getResources().getString("openResourceFailed"), resource), e, false);
		}
	}
}
