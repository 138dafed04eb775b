/*
 * Draws each cell record of the attached VectorData over the ImageJ image, and opens a popup for
 * point-tool clicks. Paint draws two layers: polylines for each processing stage across all
 * frames, then, for the current slice only, the name, confinement zone, initial position,
 * outlines, normals and measurement zones. The setters only store a flag and call repaint, so each
 * change shows on the next paint. Nothing extra is drawn until setData is called, because paint
 * returns early while vdata is null.
 */
package evrovia;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Toolbar;

import imageware.FMath;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
   The implementation of this canvas extends the standard ImageJ
   canvas. The difference is that the painter displays additional
   information (the outlines for instance) and that the mouse events
   are modified.
*/
@SuppressWarnings("serial")
public class TrackerCanvas extends ImageCanvas implements MouseListener {
	private ImagePlus imp;
	private Rectangle roi = null;
	private boolean dragged = false;
	private boolean mode = false;
	private int nt;
	/**
	 * One flag per stack slice, indexed by zero-based slice number; it hides only the
	 * current-slice overlays, never the trajectories.
	 */
	private boolean[] show;
	private CustomPopup popup;

	/**
	 * A single shared instance: getMousePositionCanvas returns this same object, so a caller
	 * holding it sees each later click's image coordinates.
	 */
	private Snake2DNode mousePosition = new Snake2DNode(0,0);
	/**
	 * The position in this array is the index into showTrajectory, showOutline and colors; index 5
	 * ("Measure") supplies the colour of the measurement zones.
	 */
	private String[] names = new String[] {
		"Manual", "Trace", "Shape", "Smooth", "Refine", "Measure"};
	private boolean[] showTrajectory = new boolean[6];
	private boolean[] showOutline = new boolean[6];
	private Color[] colors = new Color[6];

	private boolean showNormals = true;
	private boolean showConfinement = true;
	private boolean showZones = true;
	private boolean showName = true;
	private boolean showInitialPositions = true;

	private VectorData vdata;

	/**
	 * Every slice starts visible and every colour black, while the trajectory and outline flags
	 * start false, so only names, confinement zones, initial positions and zones show until
	 * showFlags enables a stage.
	 */
	public TrackerCanvas(ImagePlus imp) {
		super(imp);
		this.imp = imp;
		nt = imp.getStackSize();
		show = new boolean[nt];
		for (int t=0;t<nt;t++) show[t] = true;
		for (int t=0;t<colors.length;t++)
			colors[t] = Color.black;
	}

	public void setData(VectorData vdata) {
		this.vdata = vdata;
	}

	public void showPosition(int t) {
		show[t] = true;
		repaint();
	}

	public void hidePosition(int t) {
		show[t] = false;
		repaint();
	}

	/**
	 * Names are compared with ==, so a stage changes only when the passed string is the same
	 * instance as the literal in names; otherwise only the repaint happens.
	 */
	public void showFlags(String name, boolean showTrajectory,
  			boolean showOutline, Color c) {
		for (int i=0;i<names.length;i++) {
			if (names[i] == name) {
				this.showTrajectory[i] = showTrajectory;
				this.showOutline[i] = showOutline;
				colors[i] = c;
			}
		}
		repaint();
	}
  
	public void showName(boolean showName) {
		this.showName = showName;
		repaint();
	}

	public void showInitialPositions(boolean showInitialPositions) {
		this.showInitialPositions = showInitialPositions;
		repaint();
	}

	public void showNormals(boolean showNormals) {
		this.showNormals = showNormals;
		repaint();
	}

	public void showConfinement(boolean showConfinement) {
		this.showConfinement = showConfinement;
		repaint();
	}

	public void showZones(boolean showZones) {
		this.showZones = showZones;
		repaint();
	}

	public void setPopup(CustomPopup popup) {
		this.popup = popup;
	}

	public Snake2DNode getMousePositionCanvas() {
		return mousePosition;
	}

	public void toggleEditionMode() {
		mode = !mode;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (vdata == null) return;
		// Image to screen mapping used throughout: (image coordinate - source rectangle origin +
		// 0.5) * magnification, where +0.5 targets the pixel centre; e.g. x=10, rect.x=4, mag=2
		// gives 13.
		double mag = getMagnification();
		Rectangle rect = getSrcRect();
		// ImageJ slices are one-based, while show and the Data arrays are zero-based.
		int t = imp.getCurrentSlice()-1;

		for (int i=0;i<vdata.size();i++) {
			Data data = (Data)vdata.get(i);

			if (showTrajectory[0]) {
				// Trajectories use half of each colour component, e.g. (200,100,50) becomes
				// (100,50,25), so they are darker than the outlines of the same stage.
				g.setColor(new Color(colors[0].getRed()/2,colors[0].getGreen()/2,
						colors[0].getBlue()/2));
				for (int k=0;k<nt;k++) {
					if (data.isEstimated(k)) {
						int x0 = FMath.round((data.estimate[k].center.x-rect.x+0.5)*mag);
						int y0 = FMath.round((data.estimate[k].center.y-rect.y+0.5)*mag);
						// Walks the run of consecutive estimated frames starting at k, joining
						// each centre to the next; the first segment has zero length. Because the
						// outer loop starts again at every frame, later frames of a run are drawn
						// again.
						for (int kk=k;data.isEstimated(kk);kk++) {
							int x1 = FMath.round((data.estimate[kk].center.x-rect.x+0.5)*mag);
							int y1 = FMath.round((data.estimate[kk].center.y-rect.y+0.5)*mag);
							g.drawLine(x0,y0,x1,y1);
							x0 = x1;
							y0 = y1;
						}
					}
				}
			}
			if (showTrajectory[1]) {
				g.setColor(new Color(colors[1].getRed()/2,colors[1].getGreen()/2,
						colors[1].getBlue()/2));
				for (int k=0;k<nt;k++) {
					if (data.isTraced(k)) {
						int x0 = FMath.round((data.trace[k].center.x-rect.x+0.5)*mag);
						int y0 = FMath.round((data.trace[k].center.y-rect.y+0.5)*mag);
						for (int kk=k;data.isTraced(kk);kk++) {
							int x1 = FMath.round((data.trace[kk].center.x-rect.x+0.5)*mag);
							int y1 = FMath.round((data.trace[kk].center.y-rect.y+0.5)*mag);
							g.drawLine(x0,y0,x1,y1);
							x0 = x1;
							y0 = y1;
						}
					}
				}
			}
			if (showTrajectory[2]) {
				g.setColor(new Color(colors[2].getRed()/2,colors[2].getGreen()/2,colors[2].getBlue()/2));
				for (int k=0;k<nt;k++) {
					if (data.isShaped(k)) {
						int x0 = FMath.round((data.shape[k].center.x-rect.x+0.5)*mag);
						int y0 = FMath.round((data.shape[k].center.y-rect.y+0.5)*mag);
						for (int kk=k;data.isShaped(kk);kk++) {
							int x1 = FMath.round((data.shape[kk].center.x-rect.x+0.5)*mag);
							int y1 = FMath.round((data.shape[kk].center.y-rect.y+0.5)*mag);
							g.drawLine(x0,y0,x1,y1);
							x0 = x1;
							y0 = y1;
						}
					}
				}
			}
			if (showTrajectory[3]) {
				g.setColor(new Color(colors[3].getRed()/2,
					colors[3].getGreen()/2,colors[3].getBlue()/2));
				for (int k=0;k<nt;k++) {
					if (data.isSmoothed(k)) {
						int x0 = 
								FMath.round((data.smooth[k].center.x-rect.x+0.5)*mag);
						int y0 = 
								FMath.round((data.smooth[k].center.y-rect.y+0.5)*mag);
						for (int kk=k;data.isSmoothed(kk);kk++) {
							int x1 = FMath.round((data.smooth[kk].center.x-rect.x+0.5)*mag);
							int y1 = FMath.round((data.smooth[kk].center.y-rect.y+0.5)*mag);
							g.drawLine(x0,y0,x1,y1);
							x0 = x1;
							y0 = y1;
						}
					}
				}
			}
			
			if (showTrajectory[4]) {
				g.setColor(new Color(colors[4].getRed()/2,
					colors[4].getGreen()/2,
					colors[4].getBlue()/2));
				for (int k=0;k<nt;k++) {
					if (data.isRefined(k)) {
						int x0 = FMath.round((data.refine[k].center.x-rect.x + 0.5)*mag);
						int y0 = FMath.round((data.refine[k].center.y-rect.y + 0.5)*mag);
						for (int kk=k; data.isRefined(kk); kk++) {
							int x1 = FMath.round((data.refine[kk].center.x-rect.x + 0.5)*mag);
							int y1 = FMath.round((data.refine[kk].center.y-rect.y + 0.5)*mag);
							g.drawLine(x0,y0,x1,y1);
							x0 = x1;
							y0 = y1;
						}
					}
				}
			}

			// Display for current slice
			if (!show[t]) continue;
			if (data.isEstimated(t)) {
				PositionTime pos = data.estimate[t];
				g.setColor(Color.white);
				int xs = 
					FMath.round((pos.center.x-rect.x-pos.radius+0.5)*mag);
				int ys = 
					FMath.round((pos.center.y-rect.y-pos.radius+0.5)*mag);
				if (showName) g.drawString(data.getName(),xs,ys);

				// Print confinement zone
				if (showConfinement && data.enveloppe[t] != null) {
					// Translucent (alpha 64) fill in the manual colour with red raised by 30,
					// capped at 255, so the zone stays visible over the image.
					g.setColor(new Color(Math.min(255,colors[0].getRed()+30),
						colors[0].getGreen(),colors[0].getBlue(),64));
					int x = FMath.round(
						(data.enveloppe[t].x-rect.x+0.5)*mag);
					int y = FMath.round(
						(data.enveloppe[t].y-rect.y+0.5)*mag);
					int w = FMath.round(data.enveloppe[t].width*mag);
					int h = FMath.round(data.enveloppe[t].height*mag);
					g.fillRect(x,y,w,h);
				}
			}
  
			if (showInitialPositions) {
				if (data.isManual(t)) {
					// A shaped manual frame is filled with its curve polygon; otherwise a disc of
					// the estimate radius is filled. Neither fill adds the +0.5 pixel offset.
					if (data.isShaped(t)) {
						PositionTime pos = data.estimate[t];
						g.setColor(new Color(colors[0].getRed(),
							colors[0].getGreen(),colors[0].getBlue(),100));
						Polygon polygon = pos.curve.getPolygon();
						Polygon p = new Polygon();
						for(int k=0;k<polygon.npoints;k++) {
							int x = FMath.round((polygon.xpoints[k]-rect.x)*mag);
							int y = FMath.round((polygon.ypoints[k]-rect.y)*mag);
							p.addPoint(x,y);
						}
						g.fillPolygon(p);
					} else {
						PositionTime pos = data.estimate[t];
						g.setColor(new Color(colors[0].getRed(),
							colors[0].getGreen(),colors[0].getBlue(),100));
						// The bounding box is centred on the scaled centre, e.g. radius 3 at mag 2
						// gives r=6 and a 12 by 12 oval.
						int r = FMath.round(pos.radius*mag);
						g.fillOval(FMath.round((pos.center.x-rect.x)*mag-r),
						FMath.round((pos.center.y-rect.y)*mag-r),2*r,2*r);
					}
				}
			}

			if (showOutline[0] && data.isEstimated(t)) {
				paintPosition(g,data.estimate[t],colors[0],rect,mag);
			}

			if (showOutline[1] && data.isTraced(t)) {
				paintPosition(g,data.trace[t],colors[1],rect,mag);
			}

			if (showOutline[2] && data.isShaped(t)) {
				paintPosition(g,data.shape[t],colors[2],rect,mag);
				// Each normal is stored as a Rectangle whose x,y is the start point and whose
				// width,height is the direction vector, drawn here as a line.
				if (showNormals && data.shape[t].normals != null) {
					g.setColor(Color.orange);
					for (int l=0;l<data.shape[t].normals.size();l++) {
						Rectangle line = 
							(Rectangle)data.shape[t].normals.get(l);
						int x = 
							FMath.round((line.x-rect.x)*mag+0.5);
						int y = 
							FMath.round((line.y-rect.y)*mag+0.5);
						g.drawLine(x,y,
							x+FMath.round(line.width*mag),
							y+FMath.round(line.height*mag));
					}
				}
			}
			if (showOutline[3] && data.isSmoothed(t)) {
				paintPosition(g,data.smooth[t],colors[3],rect,mag);
			}
			if (showOutline[4] && data.isRefined(t)) {
				paintPosition(g,data.refine[t],colors[4],rect,mag);
			}
			// All three measurement positions share colors[5]; paintPosition skips any that are
			// null.
			if (showZones && data.isMeasured(t)) {
				paintPosition(g,data.measure1[t],colors[5],rect,mag);
				paintPosition(g,data.measure2[t],colors[5],rect,mag);
				paintPosition(g,data.measure3[t],colors[5],rect,mag);
			}
		}
	}

	/**
	 * Curve samples are drawn as single points (lines with equal ends). Nodes are drawn as circles
	 * of diameter mag whose top-left corner sits at the node.
	 */
	private void paintPosition(Graphics g, PositionTime pos,
  			Color color, Rectangle rect, double mag) {
		if (pos == null) return;
		g.setColor(color);          
		double[] px = pos.curve.getCurveX();
		double[] py = pos.curve.getCurveY();
		for (int i=0;i<px.length;i++) 
			g.drawLine(
				FMath.round((px[i]-rect.x+0.5)*mag),
				FMath.round((py[i]-rect.y+0.5)*mag),
				FMath.round((px[i]-rect.x+0.5)*mag),
				FMath.round((py[i]-rect.y+0.5)*mag));
		for (int i=0;i<pos.nodes.length;i++) {
			g.drawOval(FMath.round((pos.nodes[i].x-rect.x)*mag),
				FMath.round((pos.nodes[i].y-rect.y)*mag),
				FMath.round(mag),FMath.round(mag));
		}       
	}

	// ******************* Mouse listener ***************************
	
	public void mousePressed(MouseEvent e) {
		// With the point tool and a popup set, the click opens the popup and is not passed on to
		// ImageJ. Any other tool gets the default handling.
		int id = Toolbar.getToolId();
		if (id == Toolbar.POINT && popup != null) {
			add(popup);
			popup.show(this,e.getX(),e.getY());
			mousePosition.x = e.getX();
			mousePosition.y = e.getY();
			// Screen coordinates are converted to image coordinates through the window's canvas
			// before the popup receives them with the zero-based slice.
			ImageCanvas ic = imp.getWindow().getCanvas();
			mousePosition.x = ic.offScreenX((int)mousePosition.x);
			mousePosition.y = ic.offScreenY((int)mousePosition.y);
			popup.update(imp.getCurrentSlice()-1,mousePosition);
			return;
		}
		super.mousePressed(e);
	}

	/**
	 * The remaining mouse events keep ImageJ's default behaviour.
	 */
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
	}

	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
	}

	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
	}

	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
	} 
  
}
