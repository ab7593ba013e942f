/*
 * Rewrites older view configuration JSON into the current field layout before Gson binds it to
 * ViewConfiguration. The other two hooks do nothing, so written JSON always has the new layout.
 */
package de.brataLio.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.brataLio.config.ViewConfiguration;

public class ViewConfigurationTypeAdapterFactory extends GsonTypeAdapterFactory<ViewConfiguration>
{
	@Override
	protected Class<?> getTargetClass()
	{
		return ViewConfiguration.class;
	}

	@Override
	protected void modifyTreeOnRead(JsonElement tree)
	{
		// Expects the view to be stored as a JSON object; Gson throws if the tree is not one.
		JsonObject jsonObject = tree.getAsJsonObject();

		if (jsonObject.has("leftClickBehaviour"))
		{
			String leftClickBehaviour = jsonObject.get("leftClickBehaviour").getAsString();
			// The old key is removed so that the bound object never sees it; the three flags below
			// replace it.
			jsonObject.remove("leftClickBehaviour");
			switch (leftClickBehaviour)
			{
			case "CLICKINTO":
				// addProperty replaces a flag that is already present, so the legacy value wins
				// over it.
				jsonObject.addProperty("forwardMouseEvents", true);
				jsonObject.addProperty("dragMove", false);
				jsonObject.addProperty("leftClickClosesWindow", false);
				break;
			case "CLOSEWINDOW":
				jsonObject.addProperty("forwardMouseEvents", false);
				jsonObject.addProperty("dragMove", false);
				jsonObject.addProperty("leftClickClosesWindow", true);
				break;
			// Any other string gets drag-move behaviour.
			default:
				jsonObject.addProperty("forwardMouseEvents", false);
				jsonObject.addProperty("dragMove", true);
				jsonObject.addProperty("leftClickClosesWindow", false);
				break;
			}
		}

		if (jsonObject.has("url"))
		{
			String url = jsonObject.get("url").getAsString();
			// Example: "url": "a" becomes "urls": ["a"], replacing any "urls" that is already
			// there.
			jsonObject.remove("url");
			JsonArray urls = new JsonArray();
			urls.add(url);
			jsonObject.add("urls", urls);
		}
	}

	@Override
	protected void modifyObjectOnRead(ViewConfiguration configuration, JsonElement tree)
	{
		/* Nothing to do right now */
	}

	@Override
	protected void modifyJsonOnWrite(JsonElement tree, ViewConfiguration configuration)
	{
		/* Nothing to do right now */
	}
}
