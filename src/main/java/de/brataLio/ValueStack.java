package de.brataLio;

import java.util.Iterator;
import java.util.LinkedList;

/*
 * A stack of values (for example window insets).
 * The base value is set in the stack at the start and not removed. It is permanently used in case no other value is set.
 * 
 */
public class ValueStack<E>
{
	protected static class ValueItem<E>
	{
		protected Object reference;
		protected int priority;
		protected E value;
		
		public ValueItem(Object reference, int priority, E value)
		{
			this.reference = reference;
			this.priority = priority;
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return "ValueItem [reference=" + (reference == null ? "null" : reference.getClass().getSimpleName()) + ", priority=" + priority + ", value=" + value + "]";
		}
	}
	
	protected LinkedList<ValueItem<E>> values = new LinkedList<>();
	
	synchronized public void push(Object reference, int priority, E value)
	{
		values.push(new ValueItem<>(reference, priority, value));
	}
	
	/*
	 * setBaseValue() keeps the base value at the very end of the internal LinkedList, with this stack as its reference.
	 */
	synchronized public void setBaseValue(int priority, E value)
	{
		if(!values.isEmpty())
		{
			ValueItem<E> last = values.getLast();
			if(last.reference == this)
			{
				last.priority = priority;
				last.value = value;
				return;
			}
		}
		values.addLast(new ValueItem<>(this, priority, value));
	}

	synchronized public void remove(Object reference)
	{
		for(Iterator<ValueItem<E>> it = values.iterator(); it.hasNext();)
		{
			ValueItem<E> item = it.next();
			if(item.reference == reference)
			{
				it.remove();
				break;
			}
		}
	}
	
	synchronized public void removeAllNonBaseValues()
	{
		if(!values.isEmpty())
		{
			ValueItem<E> last = values.getLast();
			values.clear();
			if(last.reference == this)
			{
				values.add(last);
			}
		}
	}
	
	synchronized public E getValue()
	{
		Iterator<ValueItem<E>> it;
		if((it = values.iterator()).hasNext())
		{
			ValueItem<E> topItem = it.next();
			while(it.hasNext())
			{
				ValueItem<E> item = it.next();
				if(item.priority > topItem.priority)
				{
					topItem = item;
				}
			}
			return topItem.value;
		}
		return null;
	}
	
	synchronized public boolean updateCurrentValue(E value)
	{
		Iterator<ValueItem<E>> it;
		if((it = values.iterator()).hasNext())
		{
			ValueItem<E> topItem = it.next();
			while(it.hasNext())
			{
				ValueItem<E> item = it.next();
				if(item.priority > topItem.priority)
				{
					topItem = item;
				}
			}
			//we found the current value and update it.
			topItem.value = value;
			return true;
		}
		return false;
	}
	
	@Override
	synchronized public String toString()
	{
		return "ValueStack [values=" + values + "]";
	}
}
