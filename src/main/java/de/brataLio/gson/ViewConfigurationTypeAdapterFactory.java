package de.brataLio.gson;

import com.a.b.s;
import com.a.b.u;
import com.a.b.x;

import de.brataLio.config.ViewConfiguration;

public class ViewConfigurationTypeAdapterFactory extends GsonTypeAdapterFactory<ViewConfiguration>
{
	@Override
	protected Class<?> getTargetClass()
	{
		return ViewConfiguration.class;
	}

	@Override
	protected void modifyTreeOnRead(u tree)
	{
		x jsonObject = tree.g();

		// The single leftClickBehaviour value is replaced by three booleans and the old key is
		// removed. Any value other than CLICKINTO or CLOSEWINDOW maps to drag-move.
		if (jsonObject.b("leftClickBehaviour"))
		{
			String leftClickBehaviour = jsonObject.c("leftClickBehaviour").b();
			jsonObject.a("leftClickBehaviour");
			switch (leftClickBehaviour)
			{
			case "CLICKINTO":
				jsonObject.a("forwardMouseEvents", true);
				jsonObject.a("dragMove", false);
				jsonObject.a("leftClickClosesWindow", false);
				break;
			case "CLOSEWINDOW":
				jsonObject.a("forwardMouseEvents", false);
				jsonObject.a("dragMove", false);
				jsonObject.a("leftClickClosesWindow", true);
				break;
			default:
				jsonObject.a("forwardMouseEvents", false);
				jsonObject.a("dragMove", true);
				jsonObject.a("leftClickClosesWindow", false);
				break;
			}
		}

		// A single url string becomes a one-element urls array and the old key is removed, e.g.
		// "url": "a" turns into "urls": ["a"].
		if (jsonObject.b("url"))
		{
			String url = jsonObject.c("url").b();
			jsonObject.a("url");
			s urls = new s();
			urls.a(url);
			jsonObject.a("urls", urls);
		}
	}

	@Override
	protected void modifyObjectOnRead(ViewConfiguration configuration, u tree)
	{
		/* Nothing to do right now */
	}

	@Override
	protected void modifyJsonOnWrite(u tree, ViewConfiguration configuration)
	{
		/* Nothing to do right now */
	}
}
