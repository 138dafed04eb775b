/*
 * Runs the per-cell processing stages on a Data track. Tracing links key positions either by
 * dynamic programming on a reduced image or by straight lines. Outlines are fitted with Shaper,
 * smoothed or refined over time, measured in scaled polygon zones, and turned into kymograph
 * stacks. Each stage reads its input positions through getInput, which falls back from later
 * stages to earlier ones, and writes its result into both the Data and the TimingTable. The stages
 * share the current slice of imp, the ROI on the original image, and the single ResultsTable rt,
 * which every helper resets before filling it row by row.
 */
package evrovia;

import additionaluserinterface.WalkBar;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import imageware.Builder;
import imageware.FMath;
import imageware.ImageWare;

import java.awt.Frame;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
This class contains the methods for detection : tracing, shaping, refining,
linear estimation and generation of kymographs.
 */
public class Detector {

	/**
	 * The rescaled image: slice changes, display and the ROIs of modify and computeMean act on it.
	 */
	private ImagePlus imp;
	private ImageWare imageOriginal;
	private ImageWare imageRescale;
	private ImageWare imageTrace;
	private ImageWare imageReduce;
	/**
	 * Holds the x gradient of frame t at slice t and the y gradient at slice t+nt.
	 */
	private ImageWare imageGradient;

	private VectorData vdata;
	private ImageInfo info;
	private int nx,ny,nt;
	private TimingTable table;
	private WalkBar walk;
	/**
	 * Shared by all measuring helpers; each resets it first, so row 0 always belongs to the first
	 * polygon measured.
	 */
	private ResultsTable rt;
	private int measurements = Measurements.AREA | Measurements.MEAN | Measurements.STD_DEV
		| Measurements.MIN_MAX | Measurements.CENTROID | Measurements.SHAPE_DESCRIPTORS;
	private CGEAnalyzer analyzer;
	/**
	 * Parameters of the last trace run, compared by alreadyTrace; the numeric ones start at -1.
	 */
	private Vector previousShapeInit = null;
	private double previousWeightAbsInt = -1;
	private double previousWeightVarDist = -1;
	private double previousWeightVarInt = -1;
	private int previousDivisionNbFrame = -1;
	private int previousDeltaDP = -1;
	/**
	 * Grid and search steps of the shape optimizer, as percentages of the cell radius; set by
	 * addManual and reused by modify.
	 */
	private double deltaDPShape = 1.;
	private double searchDPShape = 1.;
	private boolean expert;


/**
Creates a Detector by specifying the timing table, data,
parameters, input image and walk bar of progress.
@param table Rhythmic table of timing plot
@param vdata Set of data objects
@param info Image parameters (dimensions, input image)
@param walk WalkBar for display execution advancement
@param expert Working in expert mode or not
 */
public Detector(TimingTable table,VectorData vdata,ImageInfo info,WalkBar walk,boolean expert) {
	this.table = table;
	this.vdata = vdata;
	this.info = info;
	imp = info.impRescale;
	imageOriginal = Builder.wrap(info.impOriginal);
	imageRescale = Builder.wrap(info.impRescale);
	imageTrace = Builder.wrap(info.impTrace);
	imageGradient = Builder.wrap(info.impGradient);
	imageReduce = Builder.wrap(info.impReduce);
	this.walk = walk;
	nx = info.nx;
	ny = info.ny;
	nt = info.nt;
	this.expert = expert;
	rt = new ResultsTable();
	// Every analyzer.run appends one row of the measurements above to rt.
	analyzer = new CGEAnalyzer(info.impOriginal,measurements,rt);
}

/**
Adds manually a new cell to the active data at the current slice.
@param radius The radius of the new cell
@param status The status bits of the new position, such as Data.MANUAL
@param deltaDPShape Grid step of dynamic programming
@param searchDPShape Search parameter of dynamic programming
@param center The center of the new cell
 */
public void addManual(double radius,int status,double deltaDPShape,double searchDPShape,Snake2DNode center) {
	Data[] datas = vdata.getActive();
	// Only the first active object receives the new cell.
	if(datas == null) { IJ.error("No object selected"); return;}
	Data data = datas[0];
	vdata.updateGUI(data.getName());
	this.deltaDPShape = deltaDPShape;
	this.searchDPShape = searchDPShape;

	int order = 1;
	// ImageJ slices are 1-based, while frame indices here are 0-based.
	int t = imp.getCurrentSlice() - 1;
	PositionTime pos = new PositionTime(center,t,data.getNumberNodes(),radius,order,info.nx,info.ny);
	// Percentages of the radius become pixels, e.g. radius 20 and deltaDPShape 10 give delta =
	// round(2.0) = 2.
	int delta = FMath.round(deltaDPShape * pos.radius / 100);
	int search = FMath.round(searchDPShape * pos.radius / 100);
	PositionTime posOpt = null;
	Shaper shaper = null;

	// Re-centres the shaper on its own result for up to 30 passes and stops once the centre moves
	// less than 0.25 px and the radius changes less than 0.25; after 30 passes the last result is
	// kept.
	for(int i = 0;i < 30;i++) {
		shaper = new Shaper(imageGradient,pos,null);
		posOpt = shaper.optimize(imageOriginal,imageRescale,delta,search,1.,0.);

		if((pos.center.distance(posOpt.center) < 0.25)
			&& (Math.abs(pos.radius - posOpt.radius) < 0.25)) {
			break;
		} else {
			pos = posOpt.duplicate();
		}
	}

	// The normals come from pos, the input of the last pass, and are attached to the optimized
	// outline.
	posOpt.setNormals(pos.computeNormals(searchDPShape));
	// The manual key position stored is pos, while the shaped result is posOpt.
	data.setManualPosition(pos,status);

	// The energy uses the same weights (1 and 0) as the optimize call above.
	posOpt.valueShaped = shaper.energy(1.,0.);
	data.setShapePosition(posOpt,true);

	table.addShapedPosition(posOpt,false);

	table.scrollTable(posOpt.t);

	// The key positions may have changed, so the linear estimates are rebuilt.
	estimationLinear();
}

/**
Modifies the shape of a cell.
@param polygon The ROI corresponding to the new shape
@param optimize Whether to optimize the shape or not
 */
public void modify(Polygon polygon,boolean optimize) {
	Data[] datas = vdata.getActive();
	if(datas == null) { IJ.error("No object selected"); return; }
	Data data = datas[0];
	vdata.updateGUI(data.getName());
	// The bounding box of the drawn polygon fixes the region whose gradient is replaced.
	Rectangle rect = polygon.getBounds();

	ImageProcessor ip = imp.getProcessor();
	ip.setRoi(polygon);
	// The ImageJ mask has the size of the ROI bounding box, with the polygon interior non-zero.
	ImageWare mask = Builder.wrap(new ImagePlus("mask",ip.getMask()));
	int mx = mask.getWidth();
	int my = mask.getHeight();
	// Pads the mask by 4 px on each side so the gradient of its border is not clipped; rect is
	// widened by the same amount so both stay aligned.
	ImageWare enlarge = Builder.create(mx+8,my+8,1,imageGradient.getType());
	enlarge.putXY(4,4,0,mask);
	rect.x = rect.x - 4;
	rect.y = rect.y - 4;
	rect.width = rect.width + 8;
	rect.height = rect.height + 8;
	// The gradient of a binary mask peaks on the drawn outline, so the shaper is drawn toward it.
	ImageWare grad = Preprocessor.gradientComposite(null,enlarge);

	int t = imp.getCurrentSlice()-1;
	ImageWare savex = Builder.create(rect.width,rect.height,1,imageGradient.getType());
	ImageWare savey = Builder.create(rect.width,rect.height,1,imageGradient.getType());
	ImageWare gradx = Builder.create(rect.width,rect.height,1,imageGradient.getType());
	ImageWare grady = Builder.create(rect.width,rect.height,1,imageGradient.getType());
	// Channel 0 of the composite holds the x gradient and channel 1 the y gradient. The whole
	// padded gradient is kept, placed at the shifted corner.
	grad.getXY(0,0,0,gradx);
	grad.getXY(0,0,1,grady);
	// Saves the current gradient patch of frame t (x at t, y at t+nt) so it can be put back at the
	// end.
	imageGradient.getXY(rect.x,rect.y,t,savex);
	imageGradient.getXY(rect.x,rect.y,t+nt,savey);
	// The mask gradient temporarily replaces the image gradient for this frame only.
	imageGradient.putXY(rect.x,rect.y,t,gradx);
	imageGradient.putXY(rect.x,rect.y,t+nt,grady);

	// The centre of the padded box with a radius of half its mean side, e.g. a 40 by 24 box gives
	// radius (40+24)/4 = 16.
	Snake2DNode p = new Snake2DNode(rect.x+rect.width/2,rect.y+rect.height/2);
	int radius = (rect.width+rect.height)/4;

	// The optimizing path runs addManual on the temporary gradient and keeps the frame's existing
	// status.
	if(optimize)
		addManual(radius,data.done[t],deltaDPShape,searchDPShape,p);
	else {
		int order = 1;
		PositionTime pos = new PositionTime(polygon,t,order,info.nx,info.ny);
		// The track's number of nodes, taken at even steps among the samples of the polygon's outline.
		double[] xc = pos.curve.getCurveX(), yc = pos.curve.getCurveY();
		Snake2DNode[] nodes = new Snake2DNode[data.getNumberNodes()];
		for(int k = 0;k < nodes.length;k++)
			nodes[k] = new Snake2DNode(xc[k*xc.length/nodes.length],yc[k*xc.length/nodes.length]);
		pos = new PositionTime(nodes,t,order,info.nx,info.ny);
		pos.setNormals(pos.computeNormals(searchDPShape));
		data.setManualPosition(pos,data.done[t]);
		data.setShapePosition(pos,true);
		table.addShapedPosition(pos,false);
		table.scrollTable(pos.t);
		estimationLinear();
	}
	// Restoring after both paths keeps later shaping and tracing on the real image gradient.
	imageGradient.putXY(rect.x,rect.y,t,savex);
	imageGradient.putXY(rect.x,rect.y,t+nt,savey);
}

/**
Interpolates linearly the positions of a cell. Between manually
fixed positions of a cell, a constant onset is supposed. Positions
are interpolated with this onset.
 */
public void estimationLinear() {
	int order = 1;
	// Every active object is interpolated, not only the first.
	Data[] datas = vdata.getActive();
	if(datas == null) { IJ.error("No object selected"); return;}

	for(int d = 0;d < datas.length;d++) {
		Data data = datas[d];
		Vector shapeInit = data.getInitPositions();
		// Each consecutive pair of key positions forms one segment, so an object with fewer than
		// two key positions gets no estimate.
		for(int i = 1;i < shapeInit.size();i++) {
			PositionTime start = (PositionTime) shapeInit.get(i-1);
			PositionTime end = (PositionTime) shapeInit.get(i);
			int n = start.nodes.length;
			// The start and end positions must have the same node count, since nodes are paired by
			// index.
			int ntl = end.t - start.t;
			double[] dx = new double[n];
			double[] dy = new double[n];
			for(int k = 0;k < n;k++) {
				// The per-frame step is start minus end and is subtracted below, so frame ntl
				// lands exactly on the end, e.g. x 10 to 16 over 3 frames gives dx = -2 and 10,
				// 12, 14, 16.
				dx[k] = (start.nodes[k].x-end.nodes[k].x) / ntl;
				dy[k] = (start.nodes[k].y-end.nodes[k].y) / ntl;
			}
			// Both end frames are included, so a shared key frame is written by two adjacent
			// segments with the same values.
			for(int t = 0;t <= ntl;t++) {
				Snake2DNode[] nint = new Snake2DNode[n];
				for(int k = 0;k < n;k++) {
					nint[k] = new Snake2DNode(start.nodes[k].x-dx[k]*t,start.nodes[k].y-dy[k]*t);
				}
				PositionTime pos = new PositionTime(nint,t+start.t,order,info.nx,info.ny);
				table.addLinearPosition(pos);
				data.setLinearPosition(pos);
			}
		}
	}
}

/**
Tracing all cells by Dynamic Programming.
@param indexInput Index of input position
@param deltaDP Grid step
@param confinement Rectangle confinement for search in dynamic programming
@param wAbsInt Weight of the absolute value of gradient term
@param wVarInt Weight of the variation of gradient term
@param wAbsDist Weight of the absolute distance term
@param wVarDist Weight of the variation of distance term
@param wLock Weight of the position locking term
@param divisionNbFrame Number of frames for division search
@param isOptimized Whether to apply dynamic programming or do a linear estimation
 */

public void trace(Data data,int indexInput,int deltaDP,int confinement,
double wAbsInt,double wVarInt,double wAbsDist,double wVarDist,double wLock,
int divisionNbFrame,boolean isOptimized) {
	int order = 1;
	int nnodes = data.getNumberNodes();
	Vector shapeInit = data.getInitPositions();
	// At least two key positions are needed to form a segment.
	if(shapeInit.size() < 2) { return; }

	// The displayed slice is restored at the end, since tracing moves through the frames.
	int currentSlice = info.impRescale.getCurrentSlice();
	imp.killRoi();
	walk.reset();
	// Tracing works in the reduced image, so coordinates and steps are divided by m and results
	// multiplied back.
	int m = info.getReduceFactor();
	int ni = shapeInit.size();

	for(int i = 1;i < ni;i++) {
		walk.progress("Tracer "+i+"/"+(ni-1),(double)i*100/(ni-1));
		PositionTime start = (PositionTime) shapeInit.get(i-1);
		PositionTime end = (PositionTime) shapeInit.get(i);
		int ntl = end.t-start.t;
		// The mean radius sizes the dynamic-programming endpoints; the per-frame radii serve only
		// the straight-line fallback.
		double rmean = (start.radius + end.radius) / 2.0;
		double dr = (start.radius - end.radius) / ntl;
		double[] radius = new double[ntl+1];
		for(int t = 0;t <= ntl;t++) {
			radius[t] = start.radius - dr*t;
		}
		imp.setSlice(start.t+1);
		double sx = start.center.x / m;
		double sy = start.center.y / m;
		double ex = end.center.x / m;
		double ey = end.center.y / m;
		// The step is clamped to at least 1 reduced pixel, e.g. deltaDP 5 and m 4 give round(1.25)
		// = 1.
		int deltam = FMath.round((double)deltaDP / m);
		if(deltam < 1) deltam = 1;
		int confinementm = FMath.round((double)confinement / m);
		if(confinementm < 1) confinementm = 1;

		// Optimization is tried only when the end is reachable at fewer than deltam reduced pixels
		// per frame on each axis, e.g. ntl 10 and deltam 2 need |sx-ex| < 20.
		boolean consistency = ((Math.abs(sx - ex) < ntl * deltam )
		& (Math.abs(sy - ey) < ntl * deltam ));

		if(consistency && isOptimized) {
			PositionTime posS = new PositionTime(new Snake2DNode(sx,sy),start.t,nnodes,rmean,order,info.nx,info.ny);
			PositionTime posE = new PositionTime(new Snake2DNode(ex,ey),end.t,nnodes,rmean,order,info.nx,info.ny);
			Tracer tracer = new Tracer(imp,imageTrace,imageReduce,start.t,data,m);
			Point2D.Double[][] result = tracer.optimizeDP(deltam,confinementm,wAbsInt,wVarInt,wAbsDist,wVarDist,wLock,posS,posE);
			// In each result frame, entry 0 is the centre and entries 1 and 2 are corners of a
			// rectangle, all in reduced coordinates.
			for(int t = 0;t < result.length;t++) {
				// Only frames that already have an input outline are updated; that outline is
				// copied and moved to the traced centre.
				PositionTime p = getInput(data,indexInput,t+start.t);
				if(p != null) {
					PositionTime pos = p.duplicate();
					pos.optimizedTracing = true;
					pos.move(result[t][0].x*m,result[t][0].y*m);
					// The traced value is the negated reduced-image value at the centre, read at
					// the rounded pixel in the last frame and interpolated otherwise.
					if(t+start.t >= nt-1) {
						pos.valueTraced = - imageReduce.getPixel(FMath.round(result[t][0].x),FMath.round(result[t][0].y),t+start.t);
					} else {
						pos.valueTraced = - imageReduce.getInterpolatedPixel(result[t][0].x,result[t][0].y,t+start.t);
					}
					Rectangle rect = new Rectangle((int)(result[t][1].x*m),(int)(result[t][1].y*m),
					(int)((result[t][2].x-result[t][1].x)*m),(int)((result[t][2].y-result[t][1].y)*m));

					data.setTracePosition(pos,rect,true);
					table.addTracedPosition(pos,false);
				}
			}
		} else {
			// Fallback: centres on a straight line with linearly interpolated radius, no search
			// rectangle and a traced value of 0.
			double dx = (start.center.x-end.center.x) / ntl;
			double dy = (start.center.y-end.center.y) / ntl;
			for(int t = 0;t <= ntl;t++) {
				Snake2DNode p = new Snake2DNode(start.center.x-dx*t,start.center.y-dy*t);
				PositionTime pos = new PositionTime(p,t+start.t,nnodes,radius[t],order,info.nx,info.ny);
				pos.valueTraced = 0.;
				pos.optimizedTracing = false;
				table.addTracedPosition(pos,false);
				data.setTracePosition(pos,null,false);
			}
		}
	}
	// Closes the ImageJ Results window if one is open.
	Frame frame = WindowManager.getFrame("Results");
	if(frame != null) WindowManager.removeWindow(frame);
	this.imp.setSlice(((PositionTime)shapeInit.get(0)).t+1);
	// Records this run's parameters for alreadyTrace.
	previousShapeInit = data.getInitPositions();
	previousWeightAbsInt = wAbsInt;
	previousWeightVarDist = wVarDist;
	previousWeightVarInt = wVarInt;
	previousDivisionNbFrame = divisionNbFrame;
	previousDeltaDP = deltaDP;

	// The current slice saved at the start is restored on both images.
	info.impOriginal.setSlice(currentSlice);
	info.impRescale.setSlice(currentSlice);

	walk.finish();
}

public void shape(Data data,int indexInput,double deltaDPShape,double search,
double wgrad,double wshape,String propagationMode,int nbpass) {
	walk.reset();
	PositionTime estimate = null;

	// Only frames with an input position are shaped; others stay unchanged.
	for(int t = 0;t < nt;t++) {
		PositionTime p = getInput(data,indexInput,t);
		if(p != null) {
			// The normals are taken from the input outline before optimization and attached to the
			// final one.
			Vector normals = p.computeNormals(search);
			int delta = FMath.round( deltaDPShape * p.radius / 100 );
			walk.progress("Shape "+(t+1),(double)t*100/nt);
			// Updates the display on every other frame only.
			if( t % 2 == 0 ) imp.setSlice(t+1);
			Shaper shaper = null;
			// The frame's linear estimate is passed to the Shaper alongside the current outline.
			estimate = data.estimate[t];
			// Up to nbpass passes, each restarted from the previous result, ending early once the
			// centre and radius change by less than 0.1.
			for(int i = 0;i < nbpass;i++) {
				shaper = new Shaper(imageGradient,p,estimate);
				PositionTime posOpt = shaper.optimize( imageOriginal,imageRescale,delta,p.computeSearchLength(search),wgrad,wshape);
				if((p.center.distance(posOpt.center) < 0.1) && (Math.abs(p.radius - posOpt.radius) < 0.1)) {
					break;
				} else {
					p = posOpt.duplicate();
				}
			}
			p.valueShaped = shaper.energy(wgrad,wshape);
			p.setNormals(normals);
			// The position is flagged only when its energy is positive.
			data.setShapePosition(p,p.valueShaped > 0);
			table.addShapedPosition(p,false);

		}
	}
	table.updateShape(data);
	table.repaint();
	walk.reset();
}

public void refine(Data data,int indexInput,int maxIter,EnergyDialog energyDialog) {

	walk.reset();
	int np = 0;
	int t1 = nt;
	int t2 = -1;
	int nnodes = 0;
	// Finds the first and last frames with input and takes the curve sample count and node count
	// from the last such frame.
	for(int t = 0;t < nt;t++) {
		PositionTime p = getInput(data,indexInput,t);
		if(p != null) {
			double[] px = p.curve.getCurveX();
			np = px.length;
			nnodes = p.nodes.length;
			if(t < t1) t1 = t;
			if(t > t2) t2 = t;
		}
	}

	// At least two frames and two curve samples are required.
	if((t2 > t1) && (np >= 2)) {
		int ntValid = t2 - t1 + 1;
		double convert = 180. / Math.PI;
		double dx = 0,dy = 0;
		double xc = 0;
		double yc = 0;
		double radius = 0;
		// A radius map with one column per curve sample and one row per frame, holding each
		// sample's distance from its centre.
		ImageWare map = Builder.create(np,ntValid,1,ImageWare.FLOAT);
		for(int t = 0;t < ntValid;t++) {
			PositionTime p = getInput(data,indexInput,t+t1);
			if(p != null) {
				xc = p.center.x;
				yc = p.center.y;
				double[] px = p.curve.getCurveX();
				double[] py = p.curve.getCurveY();
				for(int k = 0;k < np;k++) {
					dx = px[k] - xc;
					dy = py[k] - yc;
					radius = Math.sqrt(dy*dy+dx*dx);
					map.putPixel(k,t,0,radius);
				}
			}
		}
		map.show("map");
		// Gaussian smoothing with sigma 3 along the samples and along time.
		map.smoothGaussian(3.,3.,0.);
		map.show("sm");
		// Samples per node, e.g. 120 samples and 12 nodes give every 10th sample.
		int step = np / nnodes;

		for(int t = 0;t < ntValid;t++) {
			PositionTime p = getInput(data,indexInput,t+t1);
			if(p != null) {
				Snake2DNode[] node = new Snake2DNode[nnodes];
				for(int k = 0;k < nnodes;k++) {
					// Node k is placed at round(k/nnodes*360) degrees, e.g. 12 nodes give 0, 30,
					// ..., 330, at the smoothed radius of sample k*step.
					int angle = FMath.round((double)k/nnodes * 360);
					double arad = angle / convert;
					radius = map.getPixel(k*step,t,0);
					node[k] = new Snake2DNode(p.center.x+radius*Math.cos(arad),p.center.y+radius*Math.sin(arad));
				}
				data.setRefinePosition(new PositionTime(node,t+t1,1,info.nx,info.ny),true);
			}
		}

		// Samples the rescaled image along the radial direction around each curve point
		ImageWare polar = Builder.create(np,ntValid,7,ImageWare.FLOAT);
		for(int t = 0;t < ntValid;t++) {
			// Input 4 reads the refined outlines written just above, falling back to shape, trace
			// and estimate.
			PositionTime p = getInput(data,4,t+t1);
			if(p!= null) {
				xc = p.center.x;
				yc = p.center.y;
				double[] px = p.curve.getCurveX();
				double[] py = p.curve.getCurveY();
				for(int k = 0;k < np;k++) {
					dx = px[k] - xc;
					dy = py[k] - yc;
					double d = Math.sqrt(dy*dy+dx*dx);
					// Seven samples at -3 to +3 px along the unit radial direction through each
					// curve point, one per slice of polar.
					for(int u = -3;u <= 3;u++) {
						double ax = px[k] + u * dx / d;
						double ay = py[k] + u * dy / d;
						polar.putPixel(k,t,u+3,imageRescale.getInterpolatedPixel(ax,ay,t+t1));
					}
					map.putPixel(k,t,0,radius);
				}
			}
		}
		polar.show("polar");
	} else {
		IJ.error("Impossible to refine this sparse data");
	}
}

/**
 * Builds a kymograph stack. Slice y+r+2 holds, in row t, the image row at offset y from the center
 * in frame t, starting r+1 pixels left of it.
 */
public void tube(Data data,int indexInput) {
	walk.reset();
	// The largest radius over all frames sets the half-width of the kymograph.
	double rmax = - Double.MAX_VALUE;

	for(int t = 0;t < nt;t++) {
		PositionTime p = getInput(data,indexInput,t);
		if((p != null) && (p.radius>rmax)) rmax = p.radius;
	}
	int r = FMath.round(rmax);
	// Width and slice count are both 2r+2 and the height is the number of frames.
	ImageWare align = Builder.create(2*r+2,nt,2*r+2,ImageWare.BYTE);
	byte[] line = new byte[2*r+2];
	for(int t = 0;t < nt;t++) {
		PositionTime p = getInput(data,indexInput,t);
		if(p != null) {
			walk.progress("Kymograph "+(t+1),(double)t*100/nt);
			// Updates the display every 20 frames only.
			if(t % 20 == 0) imp.setSlice(t+1);
			// The left edge of the copied rows lies r+1 px left of the rounded centre.
			int xc = FMath.round(p.center.x - r - 1);
			int yc = FMath.round(p.center.y);
			// Offsets run from -r-1 to r, which is 2r+2 rows, one per slice.
			for(int y = -r-1;y < r+1;y++) {
				imageRescale.getBoundedX(xc,yc+y,t,line);
				align.putBoundedX(0,t,y+r+1,line);
			}
		}
	}
	ImagePlus ia = new ImagePlus("Tube of "+data.getName(),align.buildImageStack());
	ia.show();
	// Slice r+2 has 0-based index r+1, which is y = 0, the row through the centre.
	ia.setSlice(r+2);
	walk.finish();
}

public void smooth(Data data,int indexInput,double sigmaTrace,double sigmaShape,double sigmaTime) {
	walk.reset();
	int np = 0;
	int t1 = nt;
	int t2 = -1;
	int nnodes = 0;
	// Finds the first and last frames with input and the node count, as in refine.
	for(int t = 0;t < nt;t++) {
		PositionTime p = getInput(data,indexInput,t);
		if(p != null) {
			double[] px = p.curve.getCurveX();
			np = px.length;
			nnodes = p.nodes.length;
			if(t < t1) t1 = t;
			if(t > t2) t2 = t;
		}
	}

	if((t2 > t1) && (np >= 2)) {
		int ntValid = t2 - t1 + 1;
		double convert = 180. / Math.PI;
		double dx = 0,dy = 0;
		double xc = 0;
		double yc = 0;
		double radius = 0;
		// Centre x and y per frame, in columns 0 and 1.
		ImageWare mapc = Builder.create(2,ntValid,1,ImageWare.FLOAT);
		// Each node radius is stored three times side by side, so smoothing along the nodes wraps
		// around the closed outline; only the middle copy is read back, e.g. 8 nodes use columns 8
		// to 15.
		ImageWare mapk = Builder.create(nnodes*3,ntValid,1,ImageWare.FLOAT);
		for(int t = 0;t < ntValid;t++) {
			PositionTime p = getInput(data,indexInput,t+t1);
			if(p != null) {
				xc = p.center.x;
				yc = p.center.y;
				mapc.putPixel(0,t,0,xc);
				mapc.putPixel(1,t,0,yc);
				for(int k = 0;k < nnodes;k++) {
					dx = p.nodes[k].x - xc;
					dy = p.nodes[k].y - yc;
					radius = Math.sqrt(dy*dy+dx*dx);
					mapk.putPixel(k,t,0,radius);
					mapk.putPixel(k+nnodes,t,0,radius);
					mapk.putPixel(k+2*nnodes,t,0,radius);
				}
			}
		}
		// sigmaShape smooths along the outline and sigmaTime along the frames.
		mapk.smoothGaussian(sigmaShape,sigmaTime,0.);
		// Centres are smoothed only over time.
		mapc.smoothGaussian(0.,sigmaTrace,0.);
		for(int t = 0;t < ntValid;t++) {
			PositionTime p = getInput(data,indexInput,t+t1);
			if(p != null) {
				Snake2DNode[] node = new Snake2DNode[nnodes];
				for(int k = 0;k < nnodes;k++) {
					// Nodes are rebuilt at equal angles around the smoothed centre.
					int angle = FMath.round((double)k/nnodes*360);
					double arad = angle / convert;
					radius = mapk.getPixel(k+nnodes,t,0);
					xc = mapc.getPixel(0,t,0);
					yc = mapc.getPixel(1,t,0);
					node[k] = new Snake2DNode(xc+radius*Math.cos(arad),yc+radius*Math.sin(arad));
				}
				data.setSmoothPosition(new PositionTime(node,t+t1,1,info.nx,info.ny),true);

			}
		}
		walk.finish();
	} else {
		IJ.error("Impossible to smooth this sparse data");
	}
}


public void measure(Data data,int indexInput,double[] zone,double timeLapse,String input,boolean fixBackground,double valueBackground,double sizeGranules,boolean plotMeasure,boolean showMeasure,boolean saveMeasure) {
	// Collects the per-frame results and runs the plot, display and saving steps below.
	Measure measure = new Measure(info,timeLapse,data.getName());
	rt.reset();
	walk.reset();
	int nnodes = data.getNumberNodes();
	ImageWare original = Builder.wrap(info.impOriginal);
	for(int t = 0;t < nt;t++) {
		PositionTime p = getInput(data,indexInput,t);
		if(p != null) {
			walk.progress("Measure "+(t+1),(double)t*100/nt);
			if(t % 10 == 0) imp.setSlice(t+1);
			// Fills rt with the inner-zone measurement and, when the background is not fixed, two
			// more rows.
			measure(data,p,nnodes,zone,fixBackground);
			// The granule energy is stored before setMeasure, which receives the whole array.
			data.energyGranules[t] = computeEnergyGranules(original,t,p,nnodes,zone,sizeGranules);
			// setMeasure reads the rows of rt left by the measure call above.
			measure.setMeasure(t,rt,fixBackground,valueBackground,data.division,data.energyGranules);
			// Resets rt and refills it on the rescaled stack: row 0 is the zone[0] polygon and row
			// 1 the zone[2] polygon.
			measureContrast(data,p,nnodes,zone,fixBackground);
			double mean1 = rt.getValue(ResultsTable.MEAN,0);
			double mean3 = rt.getValue(ResultsTable.MEAN,1);
			// The inner mean's excess over the outer mean as a percentage, clamped at 0, with a
			// divisor of at least 1, e.g. 150 and 90 give 40; 0.5 and 0.2 give 30.
			double contrast = 100*(
					(mean1-mean3 < 0) ? 0 : mean1-mean3) / ((mean1 > 1) ? mean1 : 1);
			measure.setContrast(t,contrast);
			p.valueMeasured = measure.getContrast(t);
			data.measure1[t].valueMeasured = p.valueMeasured;
			// The second argument is true only on every 20th frame.
			table.addMeasuredPosition(p,(t % 20 == 0));
		}
	}
	walk.finish();
	measure.analyzeResults();

	if(plotMeasure) measure.plotMeasure(input,expert,walk);
	if(showMeasure) measure.showMeasure(input,expert,walk);
	if(saveMeasure) measure.saveMeasure(input,expert,data,walk);
	// Removes the last measuring polygon from the original image.
	info.impOriginal.killRoi();

}

private void measure(Data data,PositionTime pos,int nnodes,double[] zone,boolean fixBackground) {
	int[] x = new int[nnodes];
	int[] y = new int[nnodes];
	int t = pos.t;
	// Measures on the original stack at this position's frame.
	info.impOriginal.setSlice(t+1);
	ImageProcessor ip = info.impOriginal.getStack().getProcessor(t+1);
	rt.reset();
	// Scales each node about the centre by zone[0], e.g. factor 0.8, centre 50 and node 60 give
	// 58.
	for(int i = 0;i < nnodes;i++) {
		x[i] = FMath.round(pos.center.x+zone[0]*(pos.nodes[i].x-pos.center.x));
		y[i] = FMath.round(pos.center.y+zone[0]*(pos.nodes[i].y-pos.center.y));
	}
	PositionTime p1 = null;
	PositionTime p2 = null;
	PositionTime p3 = null;
	p1 = new PositionTime(x,y,pos.t,1,info.nx,info.ny);
	info.impOriginal.setRoi(new PolygonRoi(x,y,nnodes,info.impOriginal,Roi.POLYGON));
	// Appends row 0 of rt for the inner polygon.
	analyzer.run(ip);
	// With a free background, zones 1 and 2 add rows 1 and 2; otherwise p2 and p3 stay null.
	if(!fixBackground) {
		for(int i = 0;i < nnodes;i++) {
			x[i] = FMath.round(pos.center.x+zone[1]*(pos.nodes[i].x-pos.center.x));
			y[i] = FMath.round(pos.center.y+zone[1]*(pos.nodes[i].y-pos.center.y));
		}
		p2 = new PositionTime(x,y,pos.t,1,info.nx,info.ny);
		info.impOriginal.setRoi(new PolygonRoi(x,y,nnodes,info.impOriginal,Roi.POLYGON));
		analyzer.run(ip);
		for(int i = 0;i < nnodes;i++) {
			x[i] = FMath.round(pos.center.x+zone[2]*(pos.nodes[i].x-pos.center.x));
			y[i] = FMath.round(pos.center.y+zone[2]*(pos.nodes[i].y-pos.center.y));
		}
		p3 = new PositionTime(x,y,pos.t,1,info.nx,info.ny);
		info.impOriginal.setRoi(new PolygonRoi(x,y,nnodes,info.impOriginal,Roi.POLYGON));
		analyzer.run(ip);
	}
	data.setMeasurePosition(p1,p2,p3);
}

private void measureContrast(Data data,PositionTime pos,int nnodes,double[] zone,boolean fixBackground) {
	int[] x = new int[nnodes];
	int[] y = new int[nnodes];
	int t = pos.t;
	info.impOriginal.setSlice(t+1);
	// Pixels come from the rescaled stack, while the ROI is set on the original image with the
	// same coordinates.
	ImageProcessor ip = info.impRescale.getStack().getProcessor(t+1);
	rt.reset();
	for(int i = 0;i < nnodes;i++) {
		x[i] = FMath.round(pos.center.x+zone[0]*(pos.nodes[i].x-pos.center.x));
		y[i] = FMath.round(pos.center.y+zone[0]*(pos.nodes[i].y-pos.center.y));
	}
	info.impOriginal.setRoi(new PolygonRoi(x,y,nnodes,info.impOriginal,Roi.POLYGON));
	analyzer.run(ip);
	for(int i = 0;i < nnodes;i++) {
		x[i] = FMath.round(pos.center.x+zone[1]*(pos.nodes[i].x-pos.center.x));
		y[i] = FMath.round(pos.center.y+zone[1]*(pos.nodes[i].y-pos.center.y));
	}
	for(int i = 0;i < nnodes;i++) {
		x[i] = FMath.round(pos.center.x+zone[2]*(pos.nodes[i].x-pos.center.x));
		y[i] = FMath.round(pos.center.y+zone[2]*(pos.nodes[i].y-pos.center.y));
	}
	info.impOriginal.setRoi(new PolygonRoi(x,y,nnodes,info.impOriginal,Roi.POLYGON));
	analyzer.run(ip);
}

private float computeEnergyGranules(ImageWare original,int t,PositionTime pos,int nnodes,double[] zone,double sizeGranules) {
	int[] x = new int[nnodes];
	int[] y = new int[nnodes];
	info.impOriginal.setSlice(t+1);
	for(int i = 0;i < nnodes;i++) {
		x[i] = FMath.round(pos.center.x+zone[0]*(pos.nodes[i].x-pos.center.x));
		y[i] = FMath.round(pos.center.y+zone[0]*(pos.nodes[i].y-pos.center.y));
	}
	// The zone[0] polygon is used, the same as the inner measurement.
	PolygonRoi roi = new PolygonRoi(x,y,nnodes,info.impOriginal,Roi.POLYGON);
	info.impOriginal.setRoi(roi);
	Rectangle rect = roi.getBoundingRect();
	// A polygon with an empty bounding box yields zero energy.
	if(rect.width < 1) return 0;
	if(rect.height < 1) return 0;
	ImageWare block = Builder.create(rect.width,rect.height,1,ImageWare.FLOAT);
	int nx = rect.width;
	int ny = rect.height;
	// Copies the bounding-box block of frame t from the original stack.
	original.getXY(rect.x,rect.y,t,block);

	// The mask has the ROI bounding-box size, so its pixels line up with the block's.
	ImageWare mask = Builder.create(new ImagePlus("",info.impOriginal.getMask()));
	int ns = 1;
	float[] sigma = new float[ns];
	float[] energy = new float[ns];
	byte[] maskpix = mask.getSliceByte(0);
	// The filter scale is a third of the granule size, e.g. size 6 gives sigma 2.
	sigma[0] = (float) (sizeGranules / 3.);
	// Mean squared LoG response inside the mask
	for(int i = 0;i < ns;i++) {
		// Filters the block in place with a Laplacian of Gaussian.
		Preprocessor.doLoG(null,block,sigma[i],sigma[i],false);
		float[] pixels = block.getSliceFloat(0);
		energy[i] = (float) 0.;
		int count = 0;
		for(int k = 0;k<nx*ny;k++) {
			if(maskpix[k] != 0) {
				energy[i] += pixels[k]*pixels[k] ;
				count++;
			}
		}
		energy[i] /= count;
		sigma[i] = (float) Math.log(sigma[i]);
	}
	return energy[0];
}

/**
 * Least-squares line y = a + b x; the result holds a, b, the slope angle in degrees, the sum of
 * squared residuals, and the fitted values at x = 0 and at the last x. With fewer than two
 * distinct x, dispx is 0 and all six entries stay 0. Example: x {0,1,2}, y {1,3,5} give dispx 6, b
 * 2, a 1, theta about 63.4, error 0, end 5.
 */
private float[] fitLinear(float[] x,float[] y) {
	float sumx = 0;
	float sumy = 0;
	float sumxx = 0;
	float sumxy = 0;
	int nb = x.length;
	for(int k = 0;k < nb;k++) {
		sumx += x[k];
		sumxx += x[k]*x[k];
		sumy += y[k];
		sumxy += x[k]*y[k];
	}
	float[] res = new float[6];
	float dispx = nb*sumxx - sumx*sumx;
	if(dispx != 0) {
		float b = (nb*sumxy - sumx*sumy) / dispx;
		float a = (sumy*sumxx - sumx*sumxy) / dispx;
		float theta = (float) (Math.atan(b) * 180 / Math.PI);
		float error = 0;
		for(int k = 0;k<nb;k++) {
			error += (y[k]-a-b*x[k])*(y[k]-a-b*x[k]);
		}

		float start = (a);
		float end = (a+b*x[nb-1]);
		res[0] = a;
		res[1] = b;
		res[2] = theta;
		res[3] = error;
		res[4] =start;
		res[5] =end;
		}
	return res;

}


/**
 * Index 0 is the estimate, 1 the trace, 2 the shape, 3 the smoothed outline and 4 the refined
 * outline. Each falls back through shape, trace and estimate, and 4 skips the smoothed stage. Any
 * other index gives null.
 */
public PositionTime getInput(Data data,int indexInput,int t) {
	PositionTime p = null;
	switch(indexInput) {
	case 0 : {
		p = data.estimate[t];
		break;
	}
	case 1 : {
		p = data.trace[t];
		if(p == null) p = data.estimate[t];
		break;
	}
	case 2 : {
		p = data.shape[t];
		if(p == null) {
			p = data.trace[t];
			if(p == null) p = data.estimate[t];
		}
		break;
	}
	case 3 : {
		p = data.smooth[t];
		if(p == null) {
			p = data.shape[t];
			if(p == null) {
				p = data.trace[t];
				if(p == null) p = data.estimate[t];
			}
		}
		break;
	}
	case 4 : {
		p = data.refine[t];
		if(p == null) {
			p = data.shape[t];
			if(p == null) {
				p = data.trace[t];
				if(p == null) p = data.estimate[t];
			}
		}
		break;
	}
	}
	return p;
}

/**
 * Counts the frames for which getInput returns a position.
 */
private int getCountActive(Data data,int indexInput) {
	int count = 0;
	for(int t = 0;t < nt;t++) {
		PositionTime p = getInput(data,indexInput,t);
		if(p != null) count++;
	}
	return count;
}

/**
 * Mean intensity of the rescaled frame inside the polygon of rounded nodes, read from row 0 of rt
 * after a reset; the ROI is removed afterwards.
 */
private double computeMean(PositionTime pos) {
	rt.reset();
	int nnodes = pos.nodes.length;

	int[] x = new int[nnodes];
	int[] y = new int[nnodes];
	for(int i = 0;i < nnodes;i++) {
		x[i] = FMath.round(pos.nodes[i].x);
		y[i] = FMath.round(pos.nodes[i].y);
	}
	ImageProcessor ip = imp.getStack().getProcessor(pos.t + 1);
	PolygonRoi polyline = new PolygonRoi(x,y,nnodes,imp,Roi.POLYGON);
	imp.setRoi(polyline);
	analyzer.run(ip);
	imp.killRoi();
	return rt.getValue(ResultsTable.MEAN,0);
}

/**
 * True only if the weights, division frames and grid step equal those of the last trace and some
 * consecutive pair of that run's key positions has exactly the same start and end centres.
 */
private boolean alreadyTrace(PositionTime start,PositionTime end,int deltaDP,double wAbsInt,double wVarInt,double wVarDist,int divisionNbFrame) {
	if(previousShapeInit == null) return false;
	if(previousWeightAbsInt != wAbsInt) return false;
	if(previousWeightVarDist != wVarDist) return false;
	if(previousWeightVarInt != wVarInt) return false;
	if(previousDivisionNbFrame != divisionNbFrame) return false;
	if(previousDeltaDP != deltaDP) return false;
	for(int i = 1;i < previousShapeInit.size();i++) {
		PositionTime startLast = (PositionTime) previousShapeInit.get(i-1);
		PositionTime endLast = (PositionTime) previousShapeInit.get(i);
		if((startLast.center.x == start.center.x)
			&& (startLast.center.y == start.center.y)
			&& (endLast.center.x == end.center.x)
			&& (endLast.center.y == end.center.y)) {
			return true;
		}
	}
	return false;
}

public void doSmoothingSpline(ImageWare img,double lambdaX,double lambdaY) {
	int nx = img.getWidth();
	int ny = img.getHeight();
	Convolver convolver = new Convolver(4);
	// With more than one row, each column is filtered by a second-order recursive filter whose
	// coefficients b1 = 2 rho cos(omega) and b2 = rho^2 derive from lambdaY.
	if(ny>1) {
		double xi = 1+lambdaY*(-96+24*Math.sqrt(3+144*lambdaY));
		double rho = (24*lambdaY-1-Math.sqrt(xi))*Math.sqrt(lambdaY*(48+24*Math.sqrt(3+144*lambdaY))/xi)/(24*lambdaY);
		double omega = Math.atan(Math.sqrt((144*lambdaY-1)/xi));
		double b1 = 2*rho*Math.cos(omega);
		double b2 = rho*rho;
		double[] col = new double[ny];
		for(int x = 0;x<nx;x++) {
			img.getY(x,0,0,col);
			convolver.convolveIIR2(col,b1,b2);
			img.putY(x,0,0,col);
		}
	}
	// The rows are then filtered in the same way with coefficients from lambdaX.
	if(nx>1) {
		double xi = 1+lambdaX*(-96+24*Math.sqrt(3+144*lambdaX));
		double rho = (24*lambdaX-1-Math.sqrt(xi))*Math.sqrt(lambdaX*(48+24*Math.sqrt(3+144*lambdaX))/xi)/(24*lambdaX);
		double omega = Math.atan(Math.sqrt((144*lambdaX-1)/xi));
		double b1 = 2*rho*Math.cos(omega);
		double b2 = rho*rho;
		double[] row = new double[nx];
		for(int y = 0;y<ny;y++) {
			img.getX(0,y,0,row);
			convolver.convolveIIR2(row,b1,b2);
			img.putX(0,y,0,row);
		}
	}
	// Taps 1/6, 2/3, 1/6, the cubic B-spline values at the integers, after a leading zero.
	double[] kernel = new double[4];
	kernel[0] = 0;
	kernel[2] = (double)2/3;
	kernel[1] = kernel[3] = (double) 1 / 6;
	// The image is sampled every 20 px on both axes.
	int rx = 20;
	int ry = 20;
	Convolver convolverFIR = new Convolver(5);
	int k = 0;
	int ncol = 0;
	// ncol counts the sampled rows, e.g. ny 50 samples y = 0, 20, 40 and gives 3; nrow counts the
	// sampled columns.
	for(int y = 0;y<ny;y+=ry) {
		ncol++;
	}
	int nrow = 0;
	for(int x = 0;x<nx;x+=rx) {
		nrow++;
	}
	// One pixel per sample point: width is the number of sampled columns, height the number of
	// sampled rows.
	ImageWare params = Builder.create(nrow,ncol,1,ImageWare.FLOAT);

	double[] col =new double[ncol];
	nrow = 0;
	// Each sampled column is gathered, filtered with the kernel, and written as one column of
	// params.
	for(int x = 0;x<nx;x+=rx) {
		k = 0;
		for(int y = 0;y<ny;y+=ry) {
			col[k++] = img.getPixel(x,y,0);
		}
		convolverFIR.convolveFIR(col,kernel,2);
		k = 0;
		params.putY(nrow++,0,0,col);
	}
	double[] row = new double[nrow];
	ncol = 0;
	// Each sampled row is gathered from img, filtered, and written as one row of params.
	for(int y = 0;y<ny;y+=ry) {
		k = 0;
		for(int x = 0;x<nx;x+=rx) {
			row[k++] = img.getPixel(x,y,0);
		}
		convolverFIR.convolveFIR(row,kernel,2);
		k = 0;
		params.putX(0,ncol++,0,row);
	}
}
}
