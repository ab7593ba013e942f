/*
 * Describes a change affecting a single index range of an observable list, so it holds exactly one
 * sub-change. A pending flag makes next() succeed once and makes the getters throw until it has
 * been called; reset() rearms it. Subclasses fix whether anything was removed.
 */
package c.a.a.a;

import java.util.Collections;
import java.util.List;

import com.sun.javafx.collections.ChangeHelper;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public abstract class RangeChange<E> extends ListChangeListener.Change<E>
{
  private final int from;
  private final int to;
  private boolean pending;

  protected RangeChange(final int from, final int to, final ObservableList<E> list)
  {
    super(list);
    pending = true;
    this.from = from;
    this.to = to;
  }

  @Override
  public int getFrom()
  {
    verifyState();
    return from;
  }

  @Override
  public int getTo()
  {
    verifyState();
    return to;
  }

  @Override
  protected int[] getPermutation()
  {
    verifyState();
    return new int[0];
  }

  /**
   * Returns true only on the first call after construction or reset, which lets a listener's loop
   * visit this single sub-change once.
   */
  @Override
  public boolean next()
  {
    if (pending)
    {
      pending = false;
      return true;
    }

    return false;
  }

  @Override
  public void reset()
  {
    pending = true;
  }

  public final void verifyState()
  {
    if (pending)
    {
      throw new IllegalStateException("Invalid change state: Make sure to call next() before inspecting the change.");
    }
  }

  @Override
  public String toString()
  {
    // Clears pending while formatting so the getters used here do not throw, then restores it so
    // printing leaves the cursor where it was.
    final boolean p = pending;
    pending = false;
    String str;

    if (wasPermutated())
    {
      str = ChangeHelper.permChangeToString(getPermutation());
    } else if (wasUpdated())
    {
      str = ChangeHelper.updateChangeToString(from, to);
    } else
    {
      str = ChangeHelper.addRemoveChangeToString(from, to, getList(), getRemoved());
    }

    pending = p;
    return "{ " + str + " }";
  }

  /**
   * Reports an empty removed list, so wasRemoved stays false.
   */
  public static final class NoneRemoved<E> extends RangeChange<E>
  {
    public NoneRemoved(final int from, final int to, final ObservableList<E> list)
    {
      super(from, to, list);
    }

    @Override
    public final boolean wasRemoved()
    {
      verifyState();
      return false;
    }

    @Override
    public final List<E> getRemoved()
    {
      verifyState();
      return Collections.emptyList();
    }
  }

  public static final class SingleRemoved<E> extends RangeChange<E>
  {
    private final List<E> removed;

    /**
     * The removed value arrives as an Integer and is cast to E without a check, then wrapped in a
     * one-element list.
     */
    public SingleRemoved(final int from, final int to, final Integer removed, final ObservableList<E> list)
    {
      super(from, to, list);
      this.removed = Collections.singletonList((E) removed);
    }

    @Override
    public final boolean wasRemoved()
    {
      verifyState();
      return true;
    }

    @Override
    public final List<E> getRemoved()
    {
      verifyState();
      return removed;
    }
  }
}
