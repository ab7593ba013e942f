package de.brataLio.gson;

import com.a.b.Q;
import com.a.b.S;
import com.a.b.c.a_2;
import com.a.b.d.d_2;
import com.a.b.k;
import com.a.b.u;

import java.io.IOException;

public abstract class GsonTypeAdapterFactory<C extends Object> implements S
{
	@Override
	public <T> Q<T> create(k gson, a_2<T> type)
	{
		Class<? super T> rawType = type.getRawType();
		// Subclasses of the target class also match, because the check uses isAssignableFrom; any
		// other type yields null.
		if (getTargetClass().isAssignableFrom(rawType))
			return (Q<T>) customizeMyClassAdapter(gson, (a_2<C>) type);

		return null;
	}

	protected abstract Class<?> getTargetClass();

	protected abstract void modifyTreeOnRead(u tree);

	protected abstract void modifyObjectOnRead(C configuration, u tree);

	protected abstract void modifyJsonOnWrite(u tree, C configuration);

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
				modifyJsonOnWrite(tree, object);
				elementAdapter.write(out, tree);
			}

			@Override
			public C read(com.a.b.d.a_2 in) throws IOException
			{
				// Order matters on read: the raw tree is patched before the delegate maps it, and
				// the built object is then passed on together with that patched tree.
				u tree = elementAdapter.read(in);
				modifyTreeOnRead(tree);
				C object = delegate.fromJsonTree(tree);
				modifyObjectOnRead(object, tree);
				return object;
			}
		};
	}
}
