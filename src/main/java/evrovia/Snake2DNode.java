package evrovia;

import java.awt.geom.Point2D;

/** A node of an outline: a point with public x and y, and its distance to another point. */
@SuppressWarnings("serial")
public class Snake2DNode extends Point2D.Double {
	/**
	 * Extending Point2D.Double gives public, mutable x and y fields and distance().
	 */
	public Snake2DNode(double x, double y) {
		super(x, y);
	}
}
