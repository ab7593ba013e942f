package b.b.d;

import b.b.c_2;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.a.d.b_2;
import org.b.d_2;

/**
 * The order given to the constructor is also the point count that copyFrom and toString walk.
 */
public final class Curve implements Serializable
{
  public b_2<b.b.c.b_2> points;

  public Curve(final int order)
  {
    points = new b_2<>(order, b.b.c.b_2::new);
    points.b(order);
    points.b = order;
  }

  public Curve()
  {
    points = new b_2<>(b.b.c.b_2::new);
  }

  /**
   * Sets this curve's count to the other's first, then copies each point in turn, so the two
   * curves end with the same order.
   */
  public final void copyFrom(final Curve other)
  {
    points.c(other.points.b);

    for (int i = 0; i < other.points.b; i++)
    {
      points.a[i].c(other.points.a[i]);
    }
  }

  /**
   * The index is not checked against the order; only the array's own bounds apply.
   */
  public final void setPoint(final int index, final double x, final double y)
  {
    points.a[index].a(x, y);
  }

  public final b.b.c.b_2 getPoint(final int index)
  {
    return points.a[index];
  }

  @Override
  public final String toString()
  {
    final DecimalFormat format = new DecimalFormat("#");
    String s = getClass().getSimpleName() + "{ order=" + points.b + ", [ ";
    for (int i = 0; i < points.b; i++)
    {
      final c_2 point = points.d(i);
      s += "(" + d_2.a(point.a, format, false, 11, 4) + ", " + 
        d_2.a(point.b, format, false, 11, 4) + ") ";
    }
    return s += "] }";
  }
}
