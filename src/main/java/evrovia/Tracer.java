package evrovia;

import ij.ImagePlus;

import imageware.FMath;
import imageware.ImageWare;

import java.awt.geom.Point2D;

/**
   Traces an individual cell automatically through time.
   
   The tracing is performed using dynamic programming. Each time point
   provides a set of candidate positions of the cell, and a position
   depends only on the position at the previous time point. The path
   of minimal accumulated cost is found by a forward pass followed by
   a backward selection.
   
   The cost combines the intensity under the previous position, the
   intensity change between consecutive positions, the jump between
   consecutive positions, the distance to the manual estimate and a
   lock term read from a second image.
*/
public class Tracer {
	
	private ImagePlus imp;
	private int nt = 0;
	private int nx,ny;
	private ImageWare image;
	private int t1;
	private ImageWare tracimage;
	private int m;
	private Data data;
	
	public Tracer(ImagePlus imp,ImageWare tracimage, ImageWare image, 
			int t1, Data data, int m) {
		this.imp = imp;
		this.tracimage = tracimage;
		nx = image.getSizeX();
		ny = image.getSizeY();
		nt = image.getSizeZ();
		this.image = image;
		this.t1 = t1;
		this.data = data;
		this.m = m;
	}

	/**
	 * Compute the optimal path using dynamic programming. The
	 * algorithm is based on forward propagation (from initial to
	 * final position) and backward selection of the positions.
	 *
	 * The low confinement (delta) fixes an upper limit on the jump
	 * from one point to the next.
	 *
	 * The high confinement (confinement) fixes an upper limit on the
	 * distance from the manual estimate.
	 *
	 * The weightAbsDistance (absolute distance) weights the squared
	 * distance to the manual estimate. The weightAbsIntensity
	 * (absolute intensity) weights the intensity of the pixel at the
	 * previous position. The weightVarDistance (variable distance)
	 * weights the squared jump between two consecutive positions. The
	 * weightVarIntensity (variable intensity) weights the squared
	 * difference in intensity between two consecutive positions.
	 *
	 * The wlock parameter weights the value of the lock image at the
	 * previous position; a positive value penalizes these pixels, a
	 * negative value favours them.
	 **/     
	public Point2D.Double[][] optimizeDP(int delta, int confinement,
  			double weightAbsIntensity, double weightVarIntensity,
  			double weightAbsDistance, double weightVarDistance,
  			double wlock, PositionTime start, PositionTime end) {

		nx = image.getWidth();
		ny = image.getHeight();
		// nt counts the frames from start up to, but not including, end. The end frame is appended
		// to the result unchanged, and end.t below start.t makes the array sizes negative.
		nt = end.t-start.t;
		// Back-pointers for every frame and pixel take two int arrays of nt*nx*ny. For 100 frames
		// of 512x512 that is about 100 MB each.
		int[][][] xpos = new int[nt][nx][ny];
		int[][][] ypos = new int[nt][nx][ny];
		double[][] currentCost = new double[nx][ny];
		double[][] previousCost = new double[nx][ny];
		// This box is the start and end centres' bounding box widened by delta, kept at least one
		// pixel inside the image border.
		int confinementX1 = (int)Math.max(1,
			Math.min(start.center.x,end.center.x)-delta);
		int confinementY1 = (int)Math.max(1,
			Math.min(start.center.y,end.center.y)-delta);
		int confinementX2 = (int)Math.min(nx-2,
			Math.max(start.center.x,end.center.x)+delta);
		int confinementY2 = (int)Math.min(ny-2,
			Math.max(start.center.y,end.center.y)+delta);
		int[] xsup = new int[nt];
		int[] xinf = new int[nt];
		int[] ysup = new int[nt];
		int[] yinf = new int[nt];
		
		// Per-frame bounds intersect four limits: the manual estimate plus or minus confinement,
		// the box above, the reach from start in t jumps of delta, and the reach back to end in
		// nt-t jumps. With start.x=50, end.x=60, delta=3, nt=10 and t=4, these give 62 and 78, so
		// the upper bound is at most 62.
		for (int t=0;t<nt;t++) {
			// Manual estimates are divided by m. Relative frame t reads estimate and image index
			// t+t1.
			double xmanual = data.estimate[t+t1].center.x/m;
			double ymanual = data.estimate[t+t1].center.y/m;
			xsup[t] = FMath.round(
				Math.min(xmanual+confinement,Math.min(confinementX2,
					Math.min(start.center.x+t*delta,
		  		end.center.x+(nt-t)*delta))));
			xinf[t] = FMath.round(
				Math.max(xmanual-confinement,Math.max(confinementX1,
					Math.max(start.center.x-t*delta,
		  		end.center.x-(nt-t)*delta))));
			ysup[t] = FMath.round(
				Math.min(ymanual+confinement,Math.min(confinementY2,
					Math.min(start.center.y+t*delta,
		  		end.center.y+(nt-t)*delta))));
			yinf[t] = FMath.round(
				Math.max(ymanual-confinement,Math.max(confinementY1,
					Math.max(start.center.y-t*delta,
		  		end.center.y-(nt-t)*delta))));
		}
		
		int x1inf = FMath.round(start.center.x);
		int x1sup = FMath.round(start.center.x);
		int xmini = 0;
		int y1inf = FMath.round(start.center.y);
		int y1sup = FMath.round(start.center.y);
		int ymini = 0;
		
		for (int x=0;x<nx;x++) {
			for (int y=0;y<ny;y++) {
				currentCost[x][y] = Double.MAX_VALUE;
			}
		}
		currentCost[x1inf][y1inf] = 0;
		double termAbsDist = 0;
		double termAbsInt = 0;
		double termVarDist = 0;
		double termVarInt = 0;
		double termLock = 0;
		
		for (int t=1;t<nt;t++) {
			// Update display
			if (t % 10 == 0) imp.setSlice(t+t1+1);
			int tprev = t-1;
			double xmanual = data.estimate[tprev+t1].center.x/m;
			double ymanual = data.estimate[tprev+t1].center.y/m;
			// The search window grows by delta per frame from the single start pixel and is
			// clipped to that frame's bounds. After the loop it is the last frame's window, which
			// the final search uses.
			x1inf = Math.max(x1inf-delta,xinf[t]);
			x1sup = Math.min(x1sup+delta,xsup[t]);
			y1inf = Math.max(y1inf-delta,yinf[t]);
			y1sup = Math.min(y1sup+delta,ysup[t]);
			for (int x=x1inf;x<=x1sup;x++) {
				for (int y=y1inf;y<=y1sup;y++) {
					double mini = Double.MAX_VALUE;
					// Predecessors lie within delta on each axis and inside the previous frame's
					// bounds. When that range is empty, the cost stays at Double.MAX_VALUE.
					int xprevinf = Math.max(x-delta,xinf[tprev]);
					int xprevsup = Math.min(x+delta,xsup[tprev]);
					int yprevinf = Math.max(y-delta,yinf[tprev]);
					int yprevsup = Math.min(y+delta,ysup[tprev]);
					for (int xprev=xprevinf;xprev<=xprevsup;xprev++) {
						for (int yprev=yprevinf;yprev<=yprevsup;yprev++) {
							// Energy function
							double vprev =
								image.getPixel(xprev,yprev,tprev+t1);
							double v = image.getPixel(x,y,t+t1);
							// All terms except the intensity change are read at the previous
							// position. A jump from (10,10) to (12,11) adds 5*weightVarDistance.
							termAbsInt = weightAbsIntensity*vprev;
							termVarInt = weightVarIntensity*
								((v-vprev)*(v-vprev));
							termVarDist = weightVarDistance*
								((x-xprev)*(x-xprev)+(y-yprev)*(y-yprev));
							termAbsDist =
								weightAbsDistance*((xmanual-xprev)*(xmanual-xprev) +
							(ymanual-yprev)*(ymanual-yprev));
							// The lock image is read at the same frame index as the intensity
							// image.
							termLock = wlock*tracimage.getPixel(xprev,yprev,tprev+t1);
							double e = 
	  						previousCost[xprev][yprev] + 
	  						termAbsInt + termVarDist + termVarInt +
	  						termAbsDist + termLock;
							if (e < mini) {
								mini = e;
								xmini = xprev;
								ymini = yprev;
							}
						}
					}
					currentCost[x][y] = mini;
					xpos[t][x][y] = xmini;
					ypos[t][x][y] = ymini;       
				}
			}
			// The costs are copied rather than aliased, because the next frame writes currentCost
			// while reading previousCost.
			for (int x=0;x<nx;x++) {
				for (int y=0;y<ny;y++) {
					previousCost[x][y] = currentCost[x][y];
				}
			}   
		}

		// Find minimum of accumulated error at last slice
		double mini = Double.MAX_VALUE;
		int xp = 0;
		int yp = 0;
		for (int x=x1inf;x<=x1sup;x++) {
			for (int y=y1inf;y<=y1sup;y++) {
				if (currentCost[x][y] < mini) {
					mini = currentCost[x][y];
					xp = x;
					yp = y;
				}
			}
		}
		
		// Backward selection
		Point2D.Double[][] result = 
			new Point2D.Double[nt+1][3];
		for (int t=nt-1;t>=0;t--) {
			result[t][0] = new Point2D.Double(xp,yp);
			result[t][1] = new Point2D.Double(xinf[t],yinf[t]);
			result[t][2] = new Point2D.Double(xsup[t],ysup[t]);
			// At t=0 this reads xpos[0], which the forward pass never fills, but the result is no
			// longer used.
			int xn = xpos[t][xp][yp];
			int yn = ypos[t][xp][yp];
			xp = xn;
			yp = yn; 
		}
		result[nt][0] = 
				new Point2D.Double(end.center.x,end.center.y);
		result[nt][1] = 
				new Point2D.Double(end.center.x,end.center.y);
		result[nt][2] = 
				new Point2D.Double(end.center.x,end.center.y);
		return result;
	}        
}
