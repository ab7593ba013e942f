/*
 * Gson factory base class that hooks into the default conversion of a target class and any
 * subclass. On read, the JSON is parsed into a tree, the tree is edited, Gson's own adapter builds
 * the object, and then the object is adjusted. On write, the object becomes a tree, the tree is
 * edited, and then it is written out.
 */
package de.brataLio.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public abstract class GsonTypeAdapterFactory<C extends Object> implements TypeAdapterFactory
{
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
	{
		Class<? super T> rawType = type.getRawType();
		// Returning null for any other type lets Gson go on to its other factories.
		if (getTargetClass().isAssignableFrom(rawType))
			return (TypeAdapter<T>) customizeMyClassAdapter(gson, (TypeToken<C>) type);

		return null;
	}

	protected abstract Class<?> getTargetClass();

	protected abstract void modifyTreeOnRead(JsonElement tree);

	protected abstract void modifyObjectOnRead(C configuration, JsonElement tree);

	protected abstract void modifyJsonOnWrite(JsonElement tree, C configuration);

	private TypeAdapter<C> customizeMyClassAdapter(Gson gson, TypeToken<C> type)
	{
		// getDelegateAdapter skips this factory, so the wrapped adapter does not call back into
		// itself.
		final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);

		final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

		return new TypeAdapter<C>()
		{
			@Override
			public void write(JsonWriter out, C object) throws IOException
			{
				JsonElement tree = delegate.toJsonTree(object);
				modifyJsonOnWrite(tree, object);
				elementAdapter.write(out, tree);
			}

			@Override
			public C read(JsonReader in) throws IOException
			{
				// The whole value is buffered as a JsonElement, so the hooks can see and rewrite
				// any field before binding.
				JsonElement tree = elementAdapter.read(in);
				modifyTreeOnRead(tree);
				C object = delegate.fromJsonTree(tree);
				// The same tree is passed in after binding, holding the values as changed by
				// modifyTreeOnRead.
				modifyObjectOnRead(object, tree);
				return object;
			}
		};
	}
}
