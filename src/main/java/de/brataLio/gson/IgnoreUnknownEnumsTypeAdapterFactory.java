package de.brataLio.gson;

import com.a.b.Q;
import com.a.b.S;
import com.a.b.c.a_2;
import com.a.b.d.d_2;
import com.a.b.k;
import com.a.b.s;
import com.a.b.u;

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
		implements S
{
	@Override
	public <T> Q<T> create(k gson, a_2<T> type)
	{
		Class<? super T> rawType = type.getRawType();
		if (EnumSet.class.isAssignableFrom(rawType))
			return (Q<T>) customizeMyClassAdapter(gson, (a_2<C>) type);

		return null;
	}

	private Q<C> customizeMyClassAdapter(k gson, a_2<C> type)
	{
		final Q<C> delegate = gson.a(this, type);

		final Q<u> elementAdapter = gson.a(u.class);

		return new Q<C>()
		{
			@Override
			public void write(d_2 out, C object) throws IOException
			{
				u tree = delegate.toJsonTree(object);
				elementAdapter.write(out, tree);
			}

			@Override
			public C read(com.a.b.d.a_2 in) throws IOException
			{
				u tree = elementAdapter.read(in);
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
						if (tree instanceof s)
						{
							// Only an array tree is repaired. The enum class name relies on a
							// single type argument, e.g. "java.util.EnumSet<x.Color>" gives
							// "x.Color"; a raw EnumSet makes forName fail and the first exception
							// is rethrown.
							s jsonArray = tree.h();
							/* Enum class name is taken from between the angle brackets of the set type */
							Class enumClass = Class
									.forName(type.getType()
											.getTypeName()
											.substring(type.getType()
													.getTypeName()
													.indexOf('<') + 1,
													type.getType().getTypeName().length() - 1));
							boolean removed = false;
							Iterator<u> iterator = jsonArray.iterator();
							while (iterator.hasNext())
							{
								u jsonElement = iterator.next();
								try
								{
									// A value that fails the enum lookup is logged and dropped
									// from the array.
									Enum.valueOf(enumClass,
											jsonElement.b());
								}
								catch (Exception ex)
								{
									org.apache.logging.log4j.d_2
											.a(getClass())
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
