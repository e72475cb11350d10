/*
 * Iterator over path segments: callers read the current segment's type code and coordinates, then
 * call next until isDone reports true.
 */
package anubis.awt.geom;

public interface PathIterator {

  public final static int SEG_CLOSE = 4;
  public final static int SEG_CUBICTO = 3;
  public final static int SEG_LINETO = 1;
  public final static int SEG_MOVETO = 0;
  public final static int SEG_QUADTO = 2;
  public final static int WIND_EVEN_ODD = 0;

  public final static int WIND_NON_ZERO = 1;

  int currentSegment(double[ ] coords);

  int currentSegment(float[ ] coords);

  int getWindingRule();

  boolean isDone();

  void next();
}
