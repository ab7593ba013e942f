package de.brataLio.gson;

import com.a.b.u;
import com.a.b.x;
import com.a.b.z;

import de.brataLio.config.WindowConfiguration;

import org.apache.logging.log4j.d_2;

public class WindowConfigurationTypeAdapterFactory extends GsonTypeAdapterFactory<WindowConfiguration>
{
	@Override
	protected Class<?> getTargetClass()
	{
		return WindowConfiguration.class;
	}

	/**
	 * Example: "50%" gives 0.5 and "640" gives 640.0. A value that is not a number throws
	 * NumberFormatException.
	 */
	private double convertOldStringValue(String value)
	{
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
	 * Returns null when the property is absent or entryElement.k() is true. Otherwise the value is
	 * rewritten as a number, and the result tells whether the old string held a percent sign.
	 */
	private Boolean cutDown(x jsonEntry, String property)
	{
		z entryElement = jsonEntry.d(property);
		if (entryElement != null && !entryElement.k())
		{
			String entryStringValue = entryElement.b();
			Double converted = convertOldStringValue(entryStringValue);
			jsonEntry.a(property, converted);
			d_2.a(getClass()).info("Converted old property {} from {} to {}",
					property, entryStringValue, converted);
			return entryStringValue.contains("%");
		}
		return null;
	}

	/**
	 * Never overwrites a key already present, so these values only fill gaps in older files.
	 */
	private void initValue(x object, String key, Number value)
	{
		if (!object.b(key))
		{
			object.a(key, value);
		}
	}

	private void initValue(x object, String key, boolean value)
	{
		if (!object.b(key))
		{
			object.a(key, value);
		}
	}

	@Override
	protected void modifyTreeOnRead(u tree)
	{
		x jsonEntry = tree.g();

		// Height is converted, but only the width decides the size format.
		cutDown(jsonEntry, "height");

		Boolean widthPercentEntry = cutDown(jsonEntry, "width");
		if (widthPercentEntry != null && (widthPercentEntry.booleanValue()))
		{
			jsonEntry.a("sizeStorageFormat",
					WindowConfiguration.SizeStorageFormat.RELATIVETOSCREENSIZE
							.toString());
		}

		// For positions the rule is reversed: a plain number selects ABSOLUTEPARENTTOPLEFT, while
		// a percent keeps the stored format.
		Boolean positionXPercentEntry = cutDown(jsonEntry, "positionX");
		if (positionXPercentEntry != null
				&& (!positionXPercentEntry.booleanValue()))
		{
			jsonEntry.a("positionXStorageFormat",
					WindowConfiguration.PositionStorageFormat.ABSOLUTEPARENTTOPLEFT
							.toString());
		}

		Boolean positionYPercentEntry = cutDown(jsonEntry, "positionY");
		if (positionYPercentEntry != null
				&& (!positionYPercentEntry.booleanValue()))
		{
			jsonEntry.a("positionYStorageFormat",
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

		// The old boolean is mapped to parent, and the old key is left in place.
		if (jsonEntry.b("positioningWithoutScreenInsets"))
		{
			if (jsonEntry.d("positioningWithoutScreenInsets").f())
			{
				jsonEntry.a("parent", "FULLSCREEN");
			}
			else
			{
				jsonEntry.a("parent", "DESKTOP");
			}
		}

		if (jsonEntry.b("alwaysOnTop"))
		{
			WindowConfiguration.ZOrder newValue = (jsonEntry.d("alwaysOnTop").f()
					? WindowConfiguration.ZOrder.ALWAYSONTOP
							: WindowConfiguration.ZOrder.NORMAL);
			jsonEntry.a("zOrder", newValue.toString());
		}

		// This must run after the width conversion, which may have just set sizeStorageFormat; the
		// width and height formats both copy it.
		if (jsonEntry.b("sizeStorageFormat"))
		{
			String sizeFormat = jsonEntry.d("sizeStorageFormat").b();
			jsonEntry.a("widthStorageFormat", sizeFormat);
			jsonEntry.a("heightStorageFormat", sizeFormat);
		}

		// restoreScaling inherits restoreSize only when restoreScaling is absent.
		if (!jsonEntry.b("restoreScaling")
				&& jsonEntry.b("restoreSize"))
		{
			jsonEntry.a("restoreScaling", jsonEntry
					.d("restoreSize").f());
		}

		if (!jsonEntry.b("hiDPIScaling")) {
			jsonEntry.a("hiDPIScaling", true);
		}
	}

	@Override
	protected void modifyObjectOnRead(WindowConfiguration configuration, u tree)
	{
		/* Nothing to do right now */
	}

	@Override
	protected void modifyJsonOnWrite(u tree, WindowConfiguration configuration)
	{
		/* Nothing to do right now */
	}
}
