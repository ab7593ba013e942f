/*
 * Presents a list change from one observable list as a change on another by passing every cursor
 * and index query straight to the source change and converting only removed elements through a
 * Mapper. The removed list is a lazy view, so elements are mapped on each read rather than copied.
 */
package c.a.a.a;

import java.util.AbstractList;
import java.util.List;

import com.sun.javafx.collections.ChangeHelper;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public final class MappedChange<E, F> extends ListChangeListener.Change<F>
{
  private static final Mapper<Object, Object> IDENTITY_MAPPER = (v) -> v;

  private final ListChangeListener.Change<? extends E> source;
  private final Mapper<E, F> mapper;
  private List<F> removedView;

  public MappedChange(final ListChangeListener.Change<? extends E> source, final Mapper<E, F> mapper, final ObservableList<F> list)
  {
    super(list);
    this.source = source;
    this.mapper = mapper;
  }

  @Override
  public final boolean next()
  {
    return source.next();
  }

  @Override
  public final void reset()
  {
    source.reset();
  }

  @Override
  public final int getFrom()
  {
    return source.getFrom();
  }

  @Override
  public final int getTo()
  {
    return source.getTo();
  }

  @Override
  public final List<F> getRemoved()
  {
    // The view is built once but calls source.getRemoved() on each access, so it follows whichever
    // sub-change the source cursor is currently on.
    if (removedView == null)
    {
      removedView = new AbstractList<F>()
      {
        @Override
        public F get(final int index)
        {
          return mapper.map(source.getRemoved().get(index));
        }

        @Override
        public int size()
        {
          return source.getRemovedSize();
        }
      };
    }

    return removedView;
  }

  @Override
  protected final int[] getPermutation()
  {
    return new int[0];
  }

  @Override
  public final boolean wasPermutated()
  {
    return source.wasPermutated();
  }

  @Override
  public final boolean wasUpdated()
  {
    return source.wasUpdated();
  }

  @Override
  public final int getPermutation(final int i)
  {
    return source.getPermutation(i);
  }

  @Override
  public final String toString()
  {
    int count;

    // Counts the sub-changes left after the current cursor position; the second loop, after reset,
    // counts all of them.
    for (count = 0; next(); count++)
    {
    }

    reset();
    int remaining;

    for (remaining = 0; next(); remaining++)
    {
    }

    reset();
    final StringBuilder sb = new StringBuilder();

    sb.append("{ ");
    int index = 0;

    while (next())
    {
      if (wasPermutated())
      {
        sb.append(ChangeHelper.permChangeToString(getPermutation()));
      } else if (wasUpdated())
      {
        sb.append(ChangeHelper.updateChangeToString(getFrom(), getTo()));
      } else
      {
        sb.append(ChangeHelper.addRemoveChangeToString(getFrom(), getTo(), getList(), getRemoved()));
      }

      if (++index < remaining)
      {
        sb.append(", ");
      }
    }

    sb.append(" }");
    reset();
    // move the cursor forward again after resetting
    remaining -= count;

    // Advancing by total minus remaining restores the cursor: with 3 sub-changes and one already
    // read, count is 2 and remaining is 3, so one next() puts the cursor back after the first.
    while (remaining-- > 0)
    {
      next();
    }

    return sb.toString();
  }

  /**
   * Converts one source element to the target element type.
   */
  public interface Mapper<E, F>
  {
    public F map(E e);
  }
}
