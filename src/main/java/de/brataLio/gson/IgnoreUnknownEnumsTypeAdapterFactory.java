package de.brataLio.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * If an enum set contains unknown enum constants, this gson type adapter
 * factory ignores these unknown constants instead of failing the whole string.
 * 
 * If the set contains only known enum constants, the original exception will
 * be thrown, as usual.
 */
public class IgnoreUnknownEnumsTypeAdapterFactory<C extends EnumSet<?>>
		implements TypeAdapterFactory
{
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
	{
		Class<? super T> rawType = type.getRawType();
		if (EnumSet.class.isAssignableFrom(rawType))
			return (TypeAdapter<T>) customizeMyClassAdapter(gson, (TypeToken<C>) type);

		return null;
	}

	private TypeAdapter<C> customizeMyClassAdapter(Gson gson, TypeToken<C> type)
	{
		final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);

		final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

		return new TypeAdapter<C>()
		{
			@Override
			public void write(JsonWriter out, C object) throws IOException
			{
				JsonElement tree = delegate.toJsonTree(object);
				elementAdapter.write(out, tree);
			}

			@Override
			public C read(JsonReader in) throws IOException
			{
				JsonElement tree = elementAdapter.read(in);
				// The unmodified tree is tried first; elements are only checked one by one after
				// that attempt fails.
				try
				{
					return delegate.fromJsonTree(tree);
				}
				catch (Exception e)
				{
					try
					{
						if (tree instanceof JsonArray)
						{
							// Only an array tree is repaired. The enum class name relies on a
							// single type argument, e.g. "java.util.EnumSet<x.Color>" gives
							// "x.Color"; a raw EnumSet makes forName fail and the first exception
							// is rethrown.
							JsonArray jsonArray = tree.getAsJsonArray();
							/* Enum class name is taken from between the angle brackets of the set type */
							Class enumClass = Class
									.forName(type.getType()
											.getTypeName()
											.substring(type.getType()
													.getTypeName()
													.indexOf('<') + 1,
													type.getType().getTypeName().length() - 1));
							boolean removed = false;
							Iterator<JsonElement> iterator = jsonArray.iterator();
							while (iterator.hasNext())
							{
								JsonElement jsonElement = iterator.next();
								try
								{
									// A value that fails the enum lookup is logged and dropped
									// from the array.
									Enum.valueOf(enumClass,
											jsonElement.getAsString());
								}
								catch (Exception ex)
								{
									org.apache.logging.log4j.LogManager
											.getLogger(getClass())
											.warn("Ignoring invalid enum constant: {}",
													jsonElement);
									removed = true;
									iterator.remove();
								}
							}
							// If nothing was dropped, the failure had another cause and no retry
							// is made.
							if (removed)
							{
								return delegate.fromJsonTree(tree);
							}
						}
					}
					catch (Exception ex)
					{
						// Ignore, the original exception is rethrown below
					}
					// Any failure while repairing, including the retry, ends here with the first
					// exception.
					throw e;
				}
			}
		};
	}
}
