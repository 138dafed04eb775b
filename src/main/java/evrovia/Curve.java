package evrovia;

import imageware.ImageWare;

import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Closed outline through the nodes, sampled with the same number of points on each segment from
 * node k to node k+1 (order 1: straight segments), kept inside the nx by ny image. Sample
 * k*SAMPLES is node k.
 */
public class Curve {
	/** samples on each segment */
	private static final int SAMPLES = 10;
	public int nx, ny;
	private int order;
	private double[] xc, yc;

	public Curve(int type, Snake2DNode[] nodes, int order, int nx, int ny) {
		this.order = order;
		this.nx = nx;
		this.ny = ny;
		updateCurve(nodes);
	}

	public int getOrder() {
		return order;
	}

	/** Recomputes the samples after the nodes moved. */
	public void updateCurve(Snake2DNode[] nodes) {
		int n = nodes.length;
		// The arrays are reused while the node count is unchanged, and getCurveX and getCurveY
		// return them directly, so callers see them overwritten in place.
		if (xc == null || xc.length != n * SAMPLES) {
			xc = new double[n * SAMPLES];
			yc = new double[n * SAMPLES];
		}
		for (int k = 0; k < n; k++) {
			Snake2DNode a = nodes[k];
			Snake2DNode b = nodes[(k + 1) % n];
			for (int j = 0; j < SAMPLES; j++) {
				// f runs over [0, 1), so node k+1 is not repeated at the end of segment k.
				double f = (double) j / SAMPLES;
				// Clamped to the image, so samples can differ from the straight segment near the
				// borders.
				xc[k * SAMPLES + j] = Math.max(0, Math.min(nx - 1, a.x + f * (b.x - a.x)));
				yc[k * SAMPLES + j] = Math.max(0, Math.min(ny - 1, a.y + f * (b.y - a.y)));
			}
		}
	}

	public double[] getCurveX() {
		return xc;
	}

	public double[] getCurveY() {
		return yc;
	}

	public Polygon getPolygon() {
		Polygon polygon = new Polygon();
		for (int i = 0; i < xc.length; i++)
			polygon.addPoint((int) Math.round(xc[i]), (int) Math.round(yc[i]));
		return polygon;
	}

	/** Sum of the image, which covers roi, at the samples from node k1 to node k2. */
	public double getIntegrationOverCurve(ImageWare image, Rectangle roi, int k1, int k2) {
		double sum = 0;
		// k2 * SAMPLES is included, and the modulo wraps it. Example: 16 nodes, k1 = 15, k2 = 16
		// reads samples 150 to 160, and 160 is sample 0.
		for (int i = k1 * SAMPLES; i <= k2 * SAMPLES; i++) {
			int j = i % xc.length;
			// The image is indexed from the corner of roi.
			sum += image.getInterpolatedPixel(xc[j] - roi.x, yc[j] - roi.y, 0);
		}
		return sum;
	}
}
