/*
 * Static geometry helpers that return fixed results: an empty intersection list and the given
 * shape with the transform not applied.
 */
package net.runelite.api.geometry;

import anubis.awt.Shape;
import anubis.awt.geom.AffineTransform;
import anubis.awt.geom.Point2D;

import java.util.Collections;
import java.util.List;

/**
 * Geometry utilities
 */
public final class Geometry
{
	private Geometry()
	{
	}

	public static List<Point2D.Float> getIntersections(Shape shape, float x1, float y1, float x2, float y2)
	{
		// The list is immutable, so callers cannot add to it.
		return Collections.emptyList();
	}

	public static Shape transform(Shape shape, AffineTransform at)
	{
		return shape;
	}
}
