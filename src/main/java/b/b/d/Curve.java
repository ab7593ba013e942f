/*
 * Stores a curve as an ordered list of 2D points in a DogArray that reuses its point objects, so a
 * curve can be sized once, filled by index, copied from another curve and printed.
 */
package b.b.d;

import georegression.struct.GeoTuple2D_F64;
import georegression.struct.point.Point2D_F64;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.ddogleg.struct.DogArray;
import org.ejml.UtilEjml;

public final class Curve implements Serializable
{
  public DogArray<Point2D_F64> points;

  public Curve(final int order)
  {
    points = new DogArray<>(order, Point2D_F64::new);
    points.reserve(order);
    // Setting size after reserve marks the first order slots as points at once, so setPoint can
    // fill indices 0 to order-1.
    points.size = order;
  }

  public Curve()
  {
    points = new DogArray<>(Point2D_F64::new);
  }

  public final void copyFrom(final Curve other)
  {
    // Coordinates go into this curve's own point objects, so the two curves share none.
    points.resize(other.points.size);

    for (int i = 0; i < other.points.size; i++)
    {
      points.data[i].setTo(other.points.data[i]);
    }
  }

  public final void setPoint(final int index, final double x, final double y)
  {
    points.data[index].setTo(x, y);
  }

  public final Point2D_F64 getPoint(final int index)
  {
    return points.data[index];
  }

  @Override
  public final String toString()
  {
    final DecimalFormat format = new DecimalFormat("#");
    String s = getClass().getSimpleName() + "{ order=" + points.size + ", [ ";
    for (int i = 0; i < points.size; i++)
    {
      final GeoTuple2D_F64 point = points.get(i);
      s += "(" + UtilEjml.fancyString(point.x, format, false, 11, 4) + ", " + 
        UtilEjml.fancyString(point.y, format, false, 11, 4) + ") ";
    }
    return s += "] }";
  }
}
