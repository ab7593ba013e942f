/*
 * Upgrades older window configuration JSON before Gson binds it to WindowConfiguration. Sizes and
 * positions stored as strings become numbers, and storage formats are derived from whether a
 * percent sign was used. Newer fields that are absent get defaults, and old flags are mapped to
 * parent and zOrder. Once bound, each object gets afterReadingConfiguration. Writing leaves the
 * JSON unchanged.
 */
package de.brataLio.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.brataLio.config.WindowConfiguration;

import org.apache.logging.log4j.LogManager;

public class WindowConfigurationTypeAdapterFactory extends GsonTypeAdapterFactory<WindowConfiguration>
{
	@Override
	protected Class<?> getTargetClass()
	{
		return WindowConfiguration.class;
	}

	private double convertOldStringValue(String value)
	{
		// Example: "50%" gives 0.5, and "120" gives 120.0; only the text before the first '%' is
		// parsed. Text that is not a number throws NumberFormatException.
		int percentIndex = value.indexOf('%');
		if (percentIndex != -1)
		{
			/*
			 * Format: percent value (eg: "100%"), converted to a fraction
			 */
			return Double.parseDouble(value.substring(0,
					percentIndex)) / 100.0;
		}
		else
		{
			/*
			 * Format: plain number string
			 */
			return Double.parseDouble(value);
		}
	}

	/**
	 * Returns null when the property is absent or entryElement.isNumber() is true. Otherwise the value is
	 * rewritten as a number, and the result tells whether the old string held a percent sign.
	 */
	private Boolean cutDown(JsonObject jsonEntry, String property)
	{
		JsonPrimitive entryElement = jsonEntry.getAsJsonPrimitive(property);
		if (entryElement != null && !entryElement.isNumber())
		{
			// JSON string values, as well as booleans, reach this branch.
			String entryStringValue = entryElement.getAsString();
			Double converted = convertOldStringValue(entryStringValue);
			// Replaces the string in place with the converted number.
			jsonEntry.addProperty(property, converted);
			LogManager.getLogger(getClass()).info("Converted old property {} from {} to {}",
					property, entryStringValue, converted);
			return entryStringValue.contains("%");
		}
		return null;
	}

	private void initValue(JsonObject object, String key, Number value)
	{
		if (!object.has(key))
		{
			object.addProperty(key, value);
		}
	}

	private void initValue(JsonObject object, String key, boolean value)
	{
		if (!object.has(key))
		{
			object.addProperty(key, value);
		}
	}

	@Override
	protected void modifyTreeOnRead(JsonElement tree)
	{
		JsonObject jsonEntry = tree.getAsJsonObject();

		// The height result is ignored; only width decides the size format.
		cutDown(jsonEntry, "height");

		Boolean widthPercentEntry = cutDown(jsonEntry, "width");
		// Example: width "80%" becomes 0.8 and sets RELATIVETOSCREENSIZE. This must happen before
		// the sizeStorageFormat copy further down.
		if (widthPercentEntry != null && (widthPercentEntry.booleanValue()))
		{
			jsonEntry.addProperty("sizeStorageFormat",
					WindowConfiguration.SizeStorageFormat.RELATIVETOSCREENSIZE
							.toString());
		}

		Boolean positionXPercentEntry = cutDown(jsonEntry, "positionX");
		// The position rule is the reverse: a string without '%', such as "100", marks the
		// position as absolute. Percent strings and values that are already numeric leave the
		// format unchanged.
		if (positionXPercentEntry != null
				&& (!positionXPercentEntry.booleanValue()))
		{
			jsonEntry.addProperty("positionXStorageFormat",
					WindowConfiguration.PositionStorageFormat.ABSOLUTEPARENTTOPLEFT
							.toString());
		}

		Boolean positionYPercentEntry = cutDown(jsonEntry, "positionY");
		if (positionYPercentEntry != null
				&& (!positionYPercentEntry.booleanValue()))
		{
			jsonEntry.addProperty("positionYStorageFormat",
					WindowConfiguration.PositionStorageFormat.ABSOLUTEPARENTTOPLEFT
							.toString());
		}

		/* Visible in settings by default */
		initValue(jsonEntry, "visibleInSettings", true);

		/* Set scaling values */
		initValue(jsonEntry, "scaleX", 1);
		initValue(jsonEntry, "scaleY", 1);
		initValue(jsonEntry, "movableToAnotherScreen", true);

		/*
		 * Allow shrinking of window size taken from content by default.
		 */
		initValue(jsonEntry, "windowSizeFromContentIsAllowedToShrink", true);

		// The old key stays in the tree, and parent is overwritten whenever the key is present.
		if (jsonEntry.has("positioningWithoutScreenInsets"))
		{
			if (jsonEntry.getAsJsonPrimitive("positioningWithoutScreenInsets").getAsBoolean())
			{
				jsonEntry.addProperty("parent", "FULLSCREEN");
			}
			else
			{
				jsonEntry.addProperty("parent", "DESKTOP");
			}
		}

		if (jsonEntry.has("alwaysOnTop"))
		{
			// true maps to ALWAYSONTOP and false to NORMAL, replacing any stored zOrder.
			WindowConfiguration.ZOrder newValue = (jsonEntry.getAsJsonPrimitive("alwaysOnTop").getAsBoolean()
					? WindowConfiguration.ZOrder.ALWAYSONTOP
							: WindowConfiguration.ZOrder.NORMAL);
			jsonEntry.addProperty("zOrder", newValue.toString());
		}

		// Copies the single legacy format into both per-axis formats, overwriting them.
		if (jsonEntry.has("sizeStorageFormat"))
		{
			String sizeFormat = jsonEntry.getAsJsonPrimitive("sizeStorageFormat").getAsString();
			jsonEntry.addProperty("widthStorageFormat", sizeFormat);
			jsonEntry.addProperty("heightStorageFormat", sizeFormat);
		}

		// restoreScaling takes the old restoreSize value only when it has no value of its own.
		if (!jsonEntry.has("restoreScaling")
				&& jsonEntry.has("restoreSize"))
		{
			jsonEntry.addProperty("restoreScaling", jsonEntry
					.getAsJsonPrimitive("restoreSize").getAsBoolean());
		}

		if (!jsonEntry.has("hiDPIScaling")) {
			jsonEntry.addProperty("hiDPIScaling", true);
		}
	}

	@Override
	protected void modifyObjectOnRead(WindowConfiguration configuration, JsonElement tree)
	{
		// Every copy read, also one inside a rule, gets its defaults and transient fields (screen interface).
		configuration.afterReadingConfiguration();
	}

	@Override
	protected void modifyJsonOnWrite(JsonElement tree, WindowConfiguration configuration)
	{
		/* Nothing to do right now */
	}
}
