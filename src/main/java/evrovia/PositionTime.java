/*
 * Holds a closed ring of snake nodes for frame t, with a center point, a mean radius and a Curve
 * built from the nodes using the given order and image size nx, ny. Each constructor derives
 * center and radius from its own input: a circle, a polygon, a node array or coordinate arrays.
 * computeNormals uses computeSearchLength to build one search segment per node along the
 * center-to-node ray. move translates every node and then refreshes the curve, and the two ROI
 * setters draw the shape onto an ImageJ image.
 */
package evrovia;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import imageware.FMath;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

/** Set of 2D snake nodes at a given frame */
public class PositionTime
	{
	
	public Snake2DNode 							center;
	public Snake2DNode[]							nodes;
	public Curve											curve;
	public int												t;
	public double										radius;
	public Vector										normals;
	public boolean 									optimizedTracing =false;
	
	public double										valueTraced;
	public double										valueShaped;
	public double										valueSmoothed;
	public double										valueRefined;
	public double										valueMeasured;
	
	public PositionTime(Snake2DNode center,int t,int nnodes,double radius,int order,int nx,int ny)
		{
		this.center=center;
		this.t =t;
		this.radius=radius;
		nodes = new Snake2DNode[nnodes];
		// Nodes sit at equal angle steps, for example nnodes=4 and radius=10 give offsets (10,0),
		// (0,10), (-10,0) and (0,-10) from the center.
		double r=2*Math.PI/nnodes;
		for (int k=0;k<nnodes;k++)
			nodes[k] = new Snake2DNode(center.x+radius*Math.cos(k*r),center.y+radius*Math.sin(k*r));
		curve=new Curve(0,nodes,order,nx,ny);
		}
			
//	create a circular position from a polygon ROI

	public PositionTime(Polygon polygon,int t,int order,int nx,int ny)
		{
		this.t=t;
		double xcenter=0;
		double ycenter=0;
		double r=0;
		
		int nnodes=polygon.npoints;
		nodes=new Snake2DNode[nnodes];
		for (int k=0;k<nnodes;k++)
			{
			nodes[k] = new Snake2DNode(polygon.xpoints[k],polygon.ypoints[k]);
			xcenter+=polygon.xpoints[k];
			ycenter+=polygon.ypoints[k];
			}
		// With an empty polygon the sums are divided by zero, which gives a NaN center and radius.
		xcenter/=nnodes;
		ycenter/=nnodes;
		center=new Snake2DNode(xcenter,ycenter);
		for (int k=0;k<nnodes;k++)
			r+=center.distance(polygon.xpoints[k],polygon.ypoints[k]);
		radius=r/nnodes;
		curve=new Curve(0,nodes,order,nx,ny);
		}

	public int getTime()
		{
		return t;
		}
	
	public PositionTime(Snake2DNode[] nodes,int t,int order,int nx,int ny)
		{
		this.t =t;
		// The caller's array is stored without copying, so move later shifts those same node
		// objects.
		this.nodes=nodes;
		int nnodes=nodes.length;
		
// center from node center
		
		double xg=0,yg=0;
		for (int k=0;k<nnodes;k++)
			{
			xg+=nodes[k].x;
			yg+=nodes[k].y;
			}
		Snake2DNode center1=new Snake2DNode(xg/nnodes,yg/nnodes);

// average center		

		xg=0;
		yg=0;
		// The center is blended from two averages: the plain centroid, and a centroid weighted by
		// each node's distance from it. If all nodes are equally far away, both averages match and
		// the center stays unchanged. If every node sits on center1, sumd is 0 and the result is
		// NaN.
		double d=0,sumd=0;
		for (int k=0;k<nnodes;k++)
			{
			d = center1.distance(nodes[k]);
			xg+=nodes[k].x*d;
			yg+=nodes[k].y*d;
			sumd+=d;
			}
		center=new Snake2DNode((xg/sumd+center1.x)/2,(yg/sumd+center1.y)/2);

// compute radius		
		
		radius=0;
		for (int k=0;k<nnodes;k++)
			radius+=Math.sqrt((nodes[k].x-center.x)*(nodes[k].x-center.x)+(nodes[k].y-center.y)*(nodes[k].y-center.y));
		radius/=nnodes;
		
// create curve

		curve=new Curve(0,nodes,order,nx,ny);
		}
			
//	create a circular position from a ROI

	public PositionTime(int[] x,int[] y,int t,int order,int nx,int ny)
		{
		this.t=t;
		int nnodes=x.length;
		nodes=new Snake2DNode[nnodes];
		double xg=0,yg=0;
		for (int k=0;k<nnodes;k++)
			{
			nodes[k] = new Snake2DNode(x[k],y[k]);
			xg+=nodes[k].x;
			yg+=nodes[k].y;
			}
		center=new Snake2DNode(xg/nnodes,yg/nnodes);
		radius=0;
		for (int k=0;k<nnodes;k++)
			radius+=Math.sqrt((nodes[k].x-center.x)*(nodes[k].x-center.x)+(nodes[k].y-center.y)*(nodes[k].y-center.y));
		radius/=nnodes;
		curve=new Curve(0,nodes,order,nx,ny);
		}
				
	public PositionTime duplicate()
		{
		Snake2DNode[] n=new Snake2DNode[nodes.length];
		for (int k=0;k<nodes.length;k++)
			n[k]=new Snake2DNode(nodes[k].x,nodes[k].y);
		
		// Rebuilding through the node-array constructor recomputes center and radius with the
		// weighted formula, so they can differ from the source if it came from another
		// constructor. The normals Vector is shared, not copied.
		PositionTime pos=new PositionTime(n,t,curve.getOrder(),curve.nx,curve.ny);
		pos.setNormals(normals);
		pos.valueTraced=valueTraced;
		pos.valueShaped=valueShaped;
		pos.valueSmoothed=valueSmoothed;
		pos.valueRefined=valueRefined;
		pos.valueMeasured=valueMeasured;
		pos.optimizedTracing=optimizedTracing;
		
		return pos;
		}
				
	public void setPolygonRoi(ImagePlus imp)
		{
		int nnodes=nodes.length;
		int[] x=new int[nnodes];
		int[] y=new int[nnodes];
		for (int i=0;i<nnodes;i++)
			{
			x[i]=FMath.round(nodes[i].x);
			y[i]=FMath.round(nodes[i].y);
			}
		imp.setRoi(new PolygonRoi(x,y,nnodes,imp,Roi.POLYGON));
		}
		
	public void setOvalRoi(ImagePlus imp)
		{
		// The oval's bounding box starts at center minus radius and spans the rounded diameter
		// 2*radius.
		int x=FMath.round(center.x-radius);
		int y=FMath.round(center.y-radius);
		OvalRoi oval=new OvalRoi(x,y,FMath.round(2*radius),FMath.round(2*radius));
		imp.setRoi(oval);
		}
			
//	set the search normales
		
	public void setNormals(Vector normals)
		{
		this.normals=normals;
		}
				
// compute the search normales

	public Vector computeNormals(double sfact)
		{
		double d,dx,dy;
		int search=computeSearchLength(sfact);
		
		int nnodes=nodes.length;
		normals=new Vector();
		for (int k=0;k<nnodes;k++)
			{
			d = center.distance(nodes[k]);
			// Each Rectangle stores a segment, not an area: its corner is one endpoint, and its
			// width and height are signed offsets to the other endpoint. For example, with a node
			// 10 right of the center and search=3, it is Rectangle(cx+7,cy,6,0). A node lying on
			// the center gives d=0 and NaN offsets.
			dx=(nodes[k].x-center.x)/d;
			dy=(nodes[k].y-center.y)/d;
			int x1=FMath.round(nodes[k].x +-search*dx);
			int y1=FMath.round(nodes[k].y +-search*dy);
			int x2=FMath.round(nodes[k].x + search*dx);
			int y2=FMath.round(nodes[k].y + search*dy);
			Rectangle rect = new Rectangle(x1,y1,x2-x1,y2-y1);
			normals.add(rect);
			}
		return normals;
		}

	public void move(double x,double y)
		{
		// Every node is shifted by the same offset, so the shape is kept. updateCurve must follow,
		// or the curve keeps the old positions.
		double dx=center.x-x;
		double dy=center.y-y;
		center.x=x;
		center.y=y;
		
		int nnodes=nodes.length;
		for (int k=0;k<nnodes;k++)
			{
			nodes[k].x-=dx;
			nodes[k].y-=dy;
			}
		curve.updateCurve(nodes);
		}
	
	public int computeSearchLength(double searchFactor)
		{
		// compute search factor
		double search=Double.MAX_VALUE;
		int nnodes=nodes.length;
		for (int k=0;k<nnodes;k++)
			{
			double d=nodes[k].distance(center);
			if (d<search)
				search=d;
			}
		return FMath.ceil(search*searchFactor/100.);
		}
		
	public Rectangle getRoi()
		{
		// The result is a square of side 4*radius centered on the center, with its coordinates
		// truncated to ints.
		int size=(int)(4*radius);
		return new Rectangle((int)(center.x-2*radius),(int)(center.y-2*radius),size,size);
		}
				
	public String toString()
		{
		return "Pos x:"+IJ.d2s(center.x,1)+" y:"+IJ.d2s(center.y,1)+" at "+t+" Radius: "+radius;
		}
	
	public void print()
		{
		System.out.print(toString());
		}
		
	public void println()
		{
		System.out.println(toString());
		}		
	}
