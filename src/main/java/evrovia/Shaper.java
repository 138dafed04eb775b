/*
 * Fits a closed contour to one frame by sliding each node along the ray from the frame's center
 * through it. Dynamic programming picks each node's offset. The constructor copies the nodes and
 * appends the first one again (overlap of one), so the closing segment is scored too. optimize
 * builds an oriented gradient image over a box around all search rays, fills cost tables node by
 * node, traces back the best offsets and clamps nodes into the image. It returns the nodes without
 * the duplicate. energy uses the gradient image and box that optimize sets.
 */
package evrovia;

import imageware.FMath;
import imageware.ImageWare;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class Shaper {
  private Snake2DNode[] node;
  private int nnodes = 0;
  private int nx, ny, nt;

  private ImageWare imageGradient;
  private Curve curve;
  private PositionTime position;
  private PositionTime estimate;
  private ImageWare imageGradientOriented;
  private Rectangle roi;

  private int overlap = 1;

  public Shaper(ImageWare imageGradient, PositionTime position, PositionTime estimate) {
    this.imageGradient = imageGradient;
    nx = imageGradient.getWidth();
    ny = imageGradient.getHeight();
    nnodes = position.nodes.length+overlap; // OVERLAPPING
    this.estimate = estimate;
		this.position = position;

    node = new Snake2DNode[nnodes];

    for(int k = 0; k < nnodes-overlap; k++) { // OVERLAPPING
			node[k] = new Snake2DNode(position.nodes[k].x, position.nodes[k].y);
    }
    // With overlap 1, the last slot k = n copies node k - n = 0, which closes the contour.
    for(int k = nnodes-overlap; k < nnodes; k++) { // OVERLAPPING
      node[k] = new Snake2DNode(position.nodes[k-position.nodes.length].x, position.nodes[k-position.nodes.length].y);
    }

    curve = new Curve(0, node, 1, nx, ny);
  }

  public PositionTime optimize(ImageWare imageOriginal, ImageWare imageRescale, int delta, int search, double wg, double ws) {
    // Offsets 0..2*search stand for moves of -search..+search along the ray. For example, search 3
    // gives 7 candidates, and offset 3 leaves the node where it is.
    int nsearch = 2*search+1;

    // Radial search directions and original node positions
    double[] dx = new double[nnodes];
    double[] dy = new double[nnodes];
    double[] xo = new double[nnodes];
    double[] yo = new double[nnodes];

    for(int k = 0; k < nnodes; k++) {
      double d = position.center.distance(node[k]);

      // Unit vector pointing away from the center; a node lying exactly on the center gives a zero
      // distance and NaN directions.
      dx[k] = (node[k].x-position.center.x)/d;
      dy[k] = (node[k].y-position.center.y)/d;
      xo[k] = node[k].x;
      yo[k] = node[k].y;
    }

    // Optimization
    int[][] pos = new int[nnodes][nsearch];
    double[] cost = new double[nsearch];
    double[] previousCost = new double[nsearch];

    // The offset range of the current node starts one step inside both ends and widens by delta
    // per node, clamped to 0..2*search.
    int e1inf = 1;
    int e1sup = nsearch-2;
    int e2mini = 0;

    // Compute ROI
    int xmax = -Integer.MAX_VALUE;
    int xmin = Integer.MAX_VALUE;
    int ymax = -Integer.MAX_VALUE;
    int ymin = Integer.MAX_VALUE;

    for(int k = 0; k < nnodes; k++) {
      // The box covers both ends of every node's search ray, and the padding below adds 2 pixels
      // on each side.
      int x1 = FMath.round(xo[k]+(-search)*dx[k]);
      int y1 = FMath.round(yo[k]+(-search)*dy[k]);
      int x2 = FMath.round(xo[k]+(search)*dx[k]);
      int y2 = FMath.round(yo[k]+(search)*dy[k]);
			xmax = (x1 > xmax) ? x1 : xmax;
			xmax = (x2 > xmax) ? x2 : xmax;
			ymax = (y1 > ymax) ? y1 : ymax;
			ymax = (y2 > ymax) ? y2 : ymax;
			xmin = (x1 < xmin) ? x1 : xmin;
			xmin = (x2 < xmin) ? x2 : xmin;
			ymin = (y1 < ymin) ? y1 : ymin;
			ymin = (y2 < ymin) ? y2 : ymin;
    }
    roi = new Rectangle(xmin-2, ymin-2, xmax-xmin+4, ymax-ymin+4);

    imageGradientOriented = Preprocessor.computeGradientOriented(imageOriginal, imageRescale, imageGradient, roi, position.t, position.center);

    // For each node k and offset ek, tries every offset of node k-1 within delta of ek. Each cost
    // is the previous cumulative cost plus the weighted gradient integral over that segment plus
    // the weighted distance term. The minimum and its back-pointer are kept. For the first node,
    // previousCost is all zeros.
    for(int k = 1; k < nnodes; k++) {
      int kprev = k-1;
      e1inf = Math.max(e1inf-delta, 0);
      e1sup = Math.min(e1sup+delta, 2*search);

      for(int ek = e1inf; ek <= e1sup; ek++) {
	      node[k].x = xo[k]+(ek-search)*dx[k];
		    node[k].y = yo[k]+(ek-search)*dy[k];
		    double mini = Double.MAX_VALUE;
		    int eprevinf = Math.max(ek-delta, 0);
		    int eprevsup = Math.min(ek+delta, 2*search);

		    for(int eprev = eprevinf; eprev <= eprevsup; eprev++) {
          node[kprev].x = xo[kprev]+(eprev-search)*dx[kprev];
          node[kprev].y = yo[kprev]+(eprev-search)*dy[kprev];

          // The whole curve is rebuilt per trial pair, because the segment integral depends on
          // where both nodes sit.
          curve.updateCurve(node);
          double e = previousCost[eprev]+wg*curve.getIntegrationOverCurve(imageGradientOriented, roi, kprev, k)+ws*dist(kprev);

          if(e < mini) {
            mini = e;
            e2mini = eprev;
          }
        }

		    cost[ek] = mini;
		    pos[k][ek] = e2mini;
		    // Node k goes back to its start before the next candidate or node is tried.
		    node[k].x = xo[k];
		    node[k].y = yo[k];
      }

    	// The costs of node k become the predecessor costs for node k+1.
    	System.arraycopy(cost, 0, previousCost, 0, nsearch);
    }

    double mini = Double.MAX_VALUE;
    int e1min = 0;
    // Picks the best offset of the last node, the duplicated first node, within its final range.
    for(int e1 = e1inf; e1 <= e1sup; e1++) {
      if(cost[e1] < mini) {
        mini = cost[e1];
        e1min = e1;
      }
    }

    int eps = e1min;
    // Backtracks from the last node: each node is placed at its chosen offset, and pos then gives
    // the offset of the node before it.
    for(int k = nnodes-1; k >= 0; k--) {
      node[k].x = xo[k]+(eps-search)*dx[k];
      node[k].y = yo[k]+(eps-search)*dy[k];
      eps = pos[k][eps];
    }

    setNodes(node);
    // The duplicate is dropped; first and last nodes are not forced to agree.
    Snake2DNode[] nodeOpt = new Snake2DNode[nnodes-overlap];
    for(int k = 0; k < nnodes-overlap; k++) {
      nodeOpt[k] = new Snake2DNode(node[k].x, node[k].y);
    }
    return new PositionTime(nodeOpt, position.t, 1, nx, ny);
  }

  /**
   * Shape term: how much node k's distance from this frame's center differs from the estimate's
   * node k distance from its center. For example, 12 against 10 gives 2. It is 0 without an
   * estimate or for k outside the node array.
   */
  private double dist(int k) {
    if(estimate == null) {
      return 0;
    }
    if(k < 0) {
      return 0;
    }
    if(k >= node.length) {
      return 0;
    }

    double dcc = position.center.distance(node[k]);
    double dcp = estimate.center.distance(estimate.nodes[k]);
    return Math.abs(dcc-dcp);
  }

  public double energy(double wg, double ws) {
    double grad = curve.getIntegrationOverCurve(imageGradientOriented, roi, 0, nnodes-overlap); // OVERLAPPING

    double dist = 0;
    for(int k = 0; k < nnodes-overlap; k++) {
      dist += dist(k);
    }

    // Both terms enter negated and scaled by 1/100, so a stronger gradient lowers the energy.
    return (-wg*grad-ws*dist)/100.0;
  }

  public Snake2DNode[] getNodes() {
    Snake2DNode[] result = new Snake2DNode[nnodes-overlap];
    // The first node is the midpoint of node 0 and its duplicate, since optimization can move them
    // to different places.
    result[0] = new Snake2DNode((node[0].x+node[nnodes-1].x)/2.0, (node[0].y+node[nnodes-1].y)/2.0); // OVERLAPPING
    for(int k = 1; k < nnodes-overlap; k++) {
      result[k] = new Snake2DNode(node[k].x, node[k].y);
    }
    return result;
  }

  public void setNodes(Snake2DNode[] node) {
    for(int k = 0; k < nnodes; k++) {
      // Clamps coordinates into 1..nx-1 and 1..ny-1, writing them back into the passed array too.
      // The curve is then rebuilt from that array.
      if(node[k].x < 1) node[k].x = 1;
      if(node[k].x > nx-1) node[k].x = nx-1;
      this.node[k].x = node[k].x;
      if(node[k].y < 1) node[k].y = 1;
      if(node[k].y > ny-1) node[k].y = ny-1;
      this.node[k].y = node[k].y;
    }
    curve.updateCurve(node);
  }

  /**
   * Averages nnodes points starting at time*nnodes in a flat array holding nnodes points per time.
   */
  private Point2D.Double center(Point2D.Double[] node, int time) {
    double xgn = 0;
    double ygn = 0;
    for(int k = 0; k < nnodes; k++) {
      xgn += node[time*nnodes+k].x;
      ygn += node[time*nnodes+k].y;
    }
    return new Point2D.Double(xgn/nnodes, ygn/nnodes);
  }

  private Point2D.Double center(Point2D.Double[] node) {
    double xgn = 0;
    double ygn = 0;
    for(int k = 0; k < nnodes; k++) {
      xgn += node[k].x;
      ygn += node[k].y;
    }
    return new Point2D.Double(xgn/nnodes, ygn/nnodes);
  }
}
