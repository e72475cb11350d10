/*
 * Wraps a collection of shapes as one Shape that answers every geometric query with an empty or
 * negative result: zero-size bounds, false for each containment and intersection test, and a path
 * with no segments. getShapes hands back the wrapped collection.
 */
package net.runelite.api.geometry;

import anubis.awt.Rectangle;
import anubis.awt.Shape;
import anubis.awt.geom.AffineTransform;
import anubis.awt.geom.PathIterator;
import anubis.awt.geom.Point2D;
import anubis.awt.geom.Rectangle2D;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Utility class for passing around a list of shapes.
 *
 * @param <T> the shape type
 */
public class Shapes<T extends Shape> implements Shape
{
	private final Collection<T> shapes;

	public Shapes(final Collection<T> shapes)
	{
		// The caller's collection is kept as given, so later changes to it show through getShapes.
		this.shapes = shapes;
	}

	@SafeVarargs
	public Shapes(T... shapes)
	{
		// A null array becomes an immutable empty list; otherwise Arrays.asList gives a fixed-size
		// list backed by the array.
		this.shapes = shapes == null ? Collections.emptyList() : Arrays.asList(shapes);
	}

	public Collection<T> getShapes()
	{
		return shapes;
	}

	@Override
	public Rectangle getBounds()
	{
		return new Rectangle();
	}

	@Override
	public Rectangle2D getBounds2D()
	{
		return new Rectangle2D.Float();
	}

	@Override
	public boolean contains(double x, double y)
	{
		return false;
	}

	@Override
	public boolean contains(Point2D point)
	{
		return false;
	}

	@Override
	public boolean contains(Rectangle2D rect)
	{
		return false;
	}

	@Override
	public boolean intersects(double x, double y, double w, double h)
	{
		return false;
	}

	@Override
	public boolean intersects(Rectangle2D rect)
	{
		return false;
	}

	@Override
	public boolean contains(double x, double y, double w, double h)
	{
		return false;
	}

	@Override
	public PathIterator getPathIterator(AffineTransform transform)
	{
		return empty();
	}

	@Override
	public PathIterator getPathIterator(AffineTransform transform, double flatness)
	{
		return empty();
	}

	/**
	 * isDone is true at once, so a caller walking the path reads no segments.
	 */
	private static PathIterator empty()
	{
		return new PathIterator()
		{
			@Override
			public int getWindingRule()
			{
				return WIND_NON_ZERO;
			}

			@Override
			public boolean isDone()
			{
				return true;
			}

			@Override
			public void next()
			{

			}

			@Override
			public int currentSegment(float[] coords)
			{
				return SEG_CLOSE;
			}

			@Override
			public int currentSegment(double[] coords)
			{
				return SEG_CLOSE;
			}
		};
	}
}
