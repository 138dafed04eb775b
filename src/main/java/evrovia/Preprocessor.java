/*
 * Static helpers that prepare time-lapse image stacks and derive maps from them, processing each
 * frame (z or t slice) on its own. transform filters every slice in place and then log-rescales it
 * to 0..255, recording each slice's pre-log min and max in caller arrays; inverse uses those
 * arrays to undo the mapping. gradientComposite stores Gx and Gy offset by 128 in one byte stack,
 * and computeGradientOriented later subtracts the offset and projects the gradient onto the
 * outward direction from a centre node. Other methods crop a ROI, build integral images,
 * subsample, take a max projection and apply a separable LoG through a mirror-boundary
 * convolution.
 */
package evrovia;

import additionaluserinterface.WalkBar;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import imageware.Builder;
import imageware.FMath;
import imageware.ImageWare;

import java.awt.Rectangle;

public class Preprocessor {

	private static final double e   = Math.E;
	/**
	 * Used only for the (2π)^(d/2) Gaussian normalisation in doLoG.
	 */
	private static final double PI2 = 2 * Math.PI;

	//---------------------------------------------------------------- TRANSFORM
	public static void transform(WalkBar walk,
															 ImageWare image,
															 boolean nld,
															 boolean median,
															 boolean smooth,
															 int iterations,
															 double sigma,
															 double[] outMini,
															 double[] outMaxi)
	{
		int nx = image.getSizeX();			//columns number
		int ny = image.getSizeY();			//lines number
		int nz = image.getSizeZ();			//time lapses number

		IJ.showStatus("Allocating Memory " + nx*ny*nz);

		// storage images
		ImageWare section1 = Builder.create(nx, ny, 1, ImageWare.FLOAT);
		// Working slice, reused for every z and replaced when NLD runs; each pass fills it from
		// image.getXY before any step reads it.
		ImageWare section  = Builder.create(nx, ny, 1, ImageWare.FLOAT);

		// parameters to rescale
		double[] minmax = new double[2];
		minmax[0] = 0.0;
		minmax[1] = 0.0;
		double ratio = 1.0;
		double mini  = 0.0;

		double[] arr = new double[5];

		IJ.showStatus("Preprocessing nld:"+nld+" median:"+median+" smooth:"+smooth);
		// Slices are independent; outMini and outMaxi must hold at least nz entries.
		for(int z=0; z<nz; ++z) {
			// 1. NLD
			if(nld) {
				walk.progress("NLD "+z, z*100.0/nz);
				image.getXY(0,0,z, section);

				ImageWare out = NonLinearDiffusion.run(section, 1.0, 90, iterations);

				section = out.duplicate();
			}
			else {
				image.getXY(0,0,z, section);
			}

			// 2. Median
			if(median) {
				walk.progress("Median "+z, z*100.0/nz);
				// Snapshot so the median reads unfiltered neighbours while section is overwritten;
				// without it, pixels already filtered would feed their neighbours' medians.
				section1 = section.duplicate();
				// The first and last rows and columns are skipped, so border pixels keep their
				// pre-median values.
				for(int i=1; i<nx-1; i++) {
					for(int j=1; j<ny-1; j++) {
						arr[0] = section1.getPixel(i-1, j, 0);
						arr[1] = section1.getPixel(i+1, j, 0);
						arr[2] = section1.getPixel(i,   j, 0);
						arr[3] = section1.getPixel(i, j-1, 0);
						arr[4] = section1.getPixel(i, j+1, 0);

						// After the ascending sort, arr[2] is the median of the cross-shaped
						// neighbourhood (left, right, centre, up, down).
						sortArray(arr);

						section.putPixel(i,j,0, arr[2]);
					}
				}
			}

			// 3. Smooth
			if(smooth) {
				walk.progress("Smooth "+z, z*100.0/nz);
				section.smoothGaussian(sigma);
			}

			// 4. Rescale Lineaire
			walk.progress("Rescale "+z, z*100.0/nz);
			minmax = section.getMinMax();
			// Shifting by min-1 makes the smallest value exactly 1, so its log is 0 rather than
			// -infinity.
			mini = minmax[0] - 1;
			section.subtract(mini);
			// Example: min=10, max=265 gives mini=9, values 1..256, and ratio=255/ln(256)≈45.99,
			// so log maps 1→0 and 256→255.
			ratio = 255.0/Math.log(minmax[1]-mini);

			// 5. Rescale log
			section.log();
			section.multiply(ratio);

			// Save
			outMini[z] = minmax[0];
			outMaxi[z] = minmax[1];
			// The result overwrites the input image slice.
			image.putXY(0,0,z, section);
		}

	}

	/**
	 * Recomputes mini and ratio per slice exactly as transform did and applies divide, exp, add in
	 * reverse order. Example with min=10, max=265: 255/45.99≈5.545, exp gives 256, adding 9 gives
	 * 265. The result opens in a new "Output" window and the input is not modified.
	 */
	public static void inverse(ImagePlus imp, double[] miniValue, double[] maxiValue) {
		ImageWare image = Builder.wrap(imp);

		int nx = image.getSizeX();
		int ny = image.getSizeY();
		int nz = image.getSizeZ();

		ImageWare output = Builder.create(nx,ny,nz, ImageWare.FLOAT);

		ImageWare section = Builder.create(nx, ny, 1, ImageWare.FLOAT);

		double min = 0.0;
		double max = 0.0;
		double ratio = 1.0;
		double mini = 0.0;

		for(int z=0; z<nz; z++) {
			imp.setSlice(z+1);
			image.getXY(0,0,z, section);

			min = miniValue[z];
			max = maxiValue[z];

			// log rescale inverse
			mini = min-1;
			ratio = 255.0/Math.log(max-mini);
			section.divide(ratio);
			section.exp();
			section.add(mini);

			output.putXY(0,0,z, section);
		}

		imp.setSlice(1);
		output.show("Output");
	}

	/**
	 * Per-pixel maximum over all stack slices; the output keeps the input's pixel type.
	 */
	public static ImageWare fusionMIP(WalkBar walk, ImagePlus imp) {
		int nx = imp.getWidth();
		int ny = imp.getHeight();
		int nt = imp.getStackSize();

		ImageWare in      = Builder.wrap(imp);
		ImageWare out     = Builder.create(nx, ny, 1, in.getType());

		for(int i=0; i<nx; i++)
			for(int j=0; j<ny; j++) {
				double max = in.getPixel(i,j, 0);
				for(int t=1; t<nt; t++)
					if(in.getPixel(i,j, t) > max)
						max = in.getPixel(i,j, t);
				out.putPixel(i,j, 0, max);
			}

		return out;
	}

	//------------------------------------------------------------ gradient projection
	public static ImagePlus gradientModule(ImagePlus imp) {
		int nx = imp.getWidth();
		int ny = imp.getHeight();
		int nt = imp.getStackSize();

		ImageWare source = Builder.wrap(imp);
		ImageWare module = Builder.create(nx, ny, nt, ImageWare.SHORT);

		double scale = 1;
		int ceilScale = FMath.ceil(scale);

		ImageWare slice  = Builder.create(nx,ny,1, ImageWare.FLOAT);

		IJ.showStatus("Compute Gradient Module");

		for(int t=0; t<nt; t++) {
			imp.setSlice(t+1);
			source.getXY(0,0,t, slice);

			for(int j=ceilScale; j<ny-ceilScale-1; j++) {
				for(int i=ceilScale; i<nx-ceilScale-1; i++) {
					double m = computeGradientModule(slice, i,j, scale);

					module.putPixel(i,j,t, m);
				}
			}
		}

		imp.setSlice(1);
		module.show("Module");

		return WindowManager.getCurrentImage();
	}
	/**
	 * Returns 2*nt byte slices: Gx in slice t and Gy in slice nt+t, both offset by 128. Presetting
	 * 128 makes unwritten border pixels read as zero gradient once the offset is removed.
	 */
	public static ImageWare gradientComposite(WalkBar walk, ImageWare source) {
		int nx = source.getWidth();
		int ny = source.getHeight();
		int nt = source.getSizeZ();

		ImageWare gradient = Builder.create(nx, ny, nt*2, ImageWare.BYTE);
		gradient.fillConstant(128.0);

		double scale = 1;
		int ceilScale = FMath.ceil(scale);

		ImageWare slice  = Builder.create(nx,ny,1, ImageWare.FLOAT);

		IJ.showStatus("Compute Gradient");
		if(walk!=null) walk.reset();

		for(int t=0; t<nt; t++) {
			if(walk!=null) walk.progress("Gradient ", t*100.0/nt);
			source.getXY(0,0,t, slice);

			for(int j=ceilScale; j<ny-ceilScale-1; j++) {
				for(int i=ceilScale; i<nx-ceilScale-1; i++) {
					double g[] = computeGradientComposite(slice, i,j, scale);

					gradient.putPixel(i,j,t, g[0]);
					gradient.putPixel(i,j,nt+t, g[1]);
				}
			}
		}

		return gradient;
	}

	//---------------------------------------------------------------- SortArray
	private static void sortArray(double[] array) {
		int len = array.length;

		for(int k=0; k<len-1; k++) {
			double min = array[k];
			int lmin = k;
			for(int l=k+1; l<len; l++) {
				if(array[l] < min) {
					min  = array[l];
					lmin = l;
				}
			}
			double permute = array[lmin];
			array[lmin]    = array[k];
			array[k]       = permute;
		}
	}

	//------------------------------------------------------------------ RESCALE
	// Return minValue and maxValue of image
	// Rescale dynamic of image to 256 grey levels
	private static int[] rescale(ImageWare section, int nxy) {
		float[] slice = section.getSliceFloat(0);

		float maxImage = -Float.MAX_VALUE;
		float minImage =  Float.MAX_VALUE;
		for(int k=0; k<nxy; ++k) {
			if(slice[k] > maxImage) maxImage = slice[k];
			if(slice[k] < minImage) minImage = slice[k];
		}

		float a;
		if(minImage-maxImage==0) {
			a        = 1.f;
			minImage = 127.5f;
		}
		else
			a = 255.f/(maxImage-minImage);

		for(int k=0; k<nxy; ++k)
			slice[k] = a*(slice[k]-minImage);

		int[] minmax = new int[2];
		minmax[0] = (int)minImage;
		minmax[1] = (int)maxImage;
		return minmax;
	}

	/**
	 * Undoes rescale for given bounds and applies the same flat-image rule, so the pair
	 * round-trips when passed the same min and max.
	 */
	private static void rescale_inverse(ImageWare section, int nxy, float min, float max) {
		float[] slice = section.getSliceFloat(0);

		float a;
		if(min-max==0) {
			a   = 1.f;
			min = 127.5f;
		}
		else
			a = 255.f/(max-min);

		for(int k=0; k<nxy; ++k)
			slice[k] = slice[k]/a+min;
	}

	//---------------------------------------------------- COMPUTE GRADIENT-ORIENTED
	public static ImageWare computeGradientOriented(ImageWare imageOriginal, ImageWare imageRescale,
		ImageWare gradientComposite, Rectangle roi, int t, Snake2DNode center) {

		int nt = gradientComposite.getSizeZ()/2;

		ImageWare out = Builder.create(roi.width, roi.height, 1, ImageWare.FLOAT);
		for(int x = roi.x; x < roi.x+roi.width; ++x) {
			for(int y = roi.y; y < roi.y+roi.height; ++y) {
				// gradient (x,y)
				double gx = gradientComposite.getPixel(x,y,   t)     - 128.0;
				double gy = gradientComposite.getPixel(x,y,   t + nt) - 128.0;

				// outward (x,y)
				double dx = x - center.x;
				double dy = y - center.y;
				double d  = Math.sqrt(dx*dx + dy*dy);

				double go;
				// Projection onto the unit vector from the centre. Example: centre (0,0), pixel
				// (3,4), gx=10, gy=20 gives d=5 and go=(30+80)/5=22, stored as -22. The centre
				// pixel itself gets 0.
				if(d > 0.0) go = ( dx*gx + dy*gy ) / d;
				else        go = 0.0;

				out.putPixel(x - roi.x,y - roi.y,0, -go);
			}
		}

		return out;
	}

	//------------------------------------------------------ COMPUTE integral image
	public static ImageWare computeIntegralImage(ImagePlus imp, int t1, int t2, Rectangle roi) {
		int nt = t2 - t1;

		ImageWare source = Builder.wrap(imp);
		ImageWare out    = Builder.create(roi.width, roi.height, t2-t1, ImageWare.FLOAT);

		double col1[] = new double[roi.height];
		double col2[] = new double[roi.height];

		for(int t=0; t<nt; t++) {
			// Column 0 has no previous column, so only its running sum down y is stored.
			source.getY(roi.x, roi.y, t+t1, col1);
			for(int j = 1; j < roi.height; ++j)
				col1[j] += col1[j-1];
			out.putY(0,0,t, col1);

			for(int i = 1; i < roi.width; ++i) {
				source.getY(i+roi.x, roi.y, t+t1, col1);
				for(int j = 1; j < roi.height; ++j)
					col1[j] += col1[j-1];
				// Adding the previous output column to this column's running sum extends the table
				// by one column.
				out.getY(i-1,0,t, col2);

				for(int j = 0; j < roi.height; ++j)
					col2[j] += col1[j];

				out.putY(i,0,t, col2);
			}
		}

		return out;
	}

	//---------------------------------------- COMPUTE ORIGINAL IMAGE of the roi
	public static ImageWare computeOriginalImage(ImagePlus imp, int t1, int t2, Rectangle roi) {
		int nt = t2 - t1;

		ImageWare source = Builder.wrap(imp);
		ImageWare out    = Builder.create(roi.width, roi.height, t2-t1, ImageWare.FLOAT);
		ImageWare slice  = Builder.create(roi.width, roi.height, 1, ImageWare.FLOAT);

		for(int t = 0; t < nt; ++t) {
			source.getXY(roi.x, roi.y, t+t1, slice);
			out.putXY(0,0,t, slice);
		}

		return out;
	}


	//--------------------------------------------------------------- COMPUTE GRADIENT
	public static ImageWare[] computeGradient(ImagePlus imp, int t1, int t2, Rectangle roi, double scale1, double scale2) {
		int nt = t2 - t1;

		int nb  = 0;
		int off = 0;
		if(scale1>0) { nb+=2; off=2; }
		if(scale2>0)   nb+=2;

		ImageWare source = Builder.wrap(imp);
		ImageWare[] out  = new ImageWare[nb];
		for(int n=0; n < nb; n++)
			out[n] = Builder.create(roi.width, roi.height, t2-t1, ImageWare.FLOAT);
		ImageWare slice  = Builder.create(roi.width, roi.height, 1, ImageWare.FLOAT);

		double[] grad = new double[2];

		for(int t=0; t<nt; t++) {
			source.getXY(roi.x, roi.y, t+t1, slice);

			for(int j=0; j<roi.height; ++j) {
				for(int i=0; i<roi.width; ++i) {
					if(scale1>0) {
						computeGradient2(slice, i,j, scale1, grad);
						out[0].putPixel(i,j,t, grad[0]); // module
						out[1].putPixel(i,j,t, grad[1]); // phase
					}
					if(scale2>0) {
						computeGradient2(slice, i,j, scale2, grad);
						out[0 + off].putPixel(i,j,t, grad[0]); // module
						out[1 + off].putPixel(i,j,t, grad[1]); // phase
					}
				}
			}
		}

		return out;
	}
	/**
	 * Single-scale form: index 0 holds the module and index 1 the phase.
	 */
	public static ImageWare[] computeGradient(ImagePlus imp, int t1, int t2, Rectangle roi, double scale) {
		int nt = t2 - t1;

		int nb  = 2;

		ImageWare source = Builder.wrap(imp);
		ImageWare[] out  = new ImageWare[nb];
		for(int n=0; n < nb; n++)
			out[n] = Builder.create(roi.width, roi.height, t2-t1, ImageWare.FLOAT);
		ImageWare slice  = Builder.create(roi.width, roi.height, 1, ImageWare.FLOAT);

		double[] grad = new double[2];

		for(int t=0; t<nt; t++) {
			source.getXY(roi.x, roi.y, t+t1, slice);

			for(int j=0; j<roi.height; ++j) {
				for(int i=0; i<roi.width; ++i) {
					computeGradient2(slice, i,j, scale, grad);
					out[0].putPixel(i,j,t, grad[0]); // module
					out[1].putPixel(i,j,t, grad[1]); // phase
				}
			}
		}

		return out;
	}



	/**
	 * Leaves zeros where the stencil would reach outside [scale, n-2-scale] on either axis. This
	 * keeps x+scale at most nx-2 and x-scale at least 0.
	 */
	private static void computeGradient2(ImageWare slice, double x, double y, double scale, double[] grad) {
		grad[0] = 0.0;
		grad[1] = 0.0;

		int nx = slice.getWidth();
		int ny = slice.getHeight();

		if(x > nx-2-scale) return;
		if(x < scale)      return;
		if(y > ny-2-scale) return;
		if(y < scale)      return;

		double v00 = slice.getInterpolatedPixel(x - scale, y - scale, 0);
		double v01 = slice.getInterpolatedPixel(x - scale, y,         0);
		double v02 = slice.getInterpolatedPixel(x - scale, y + scale, 0);
		double v10 = slice.getInterpolatedPixel(x,         y - scale, 0);
		double v12 = slice.getInterpolatedPixel(x,         y + scale, 0);
		double v20 = slice.getInterpolatedPixel(x + scale, y - scale, 0);
		double v21 = slice.getInterpolatedPixel(x + scale, y,         0);
		double v22 = slice.getInterpolatedPixel(x + scale, y + scale, 0);

		// Sobel weights 1,2,1: gx is the left column minus the right, so it is positive where
		// values fall with x; gy is the top row minus the bottom.
		double gx = v00 + v01 + v01 + v02 - (v20 + v21 + v21 + v22);
		double gy = v00 + v10 + v10 + v20 - (v02 + v12 + v12 + v22);

		grad[0] = Math.sqrt(gx*gx + gy*gy);
		// Phase lies in (-π, π], measured from gx, gy as defined above.
		grad[1] = Math.atan2(gy, gx);
	}

	/**
	 * Callers must keep (x,y) at least scale from the border; gradientComposite ensures this
	 * through its loop bounds.
	 */
	private static double[] computeGradientComposite(ImageWare slice, int x, int y, double scale) {
		double[] grad = new double[2];

		double v00 = slice.getInterpolatedPixel(x - scale, y - scale, 0);
		double v01 = slice.getInterpolatedPixel(x - scale, y,         0);
		double v02 = slice.getInterpolatedPixel(x - scale, y + scale, 0);
		double v10 = slice.getInterpolatedPixel(x,         y - scale, 0);
		double v12 = slice.getInterpolatedPixel(x,         y + scale, 0);
		double v20 = slice.getInterpolatedPixel(x + scale, y - scale, 0);
		double v21 = slice.getInterpolatedPixel(x + scale, y,         0);
		double v22 = slice.getInterpolatedPixel(x + scale, y + scale, 0);

		// grad[0] = Gx
		grad[0]  = (v00 + v01 + v01 + v02) - (v20 + v21 + v21 + v22);
		// Quartered, offset by 128 and clamped to fit a byte. Example: raw 100 gives 153, and raw
		// -600 gives -22, clamped to 0.
		grad[0] /= 4.0;
		grad[0] += 128.0;
		if(grad[0] < 0.0 ) grad[0] = 0.0;
		if(grad[0] > 255.0 ) grad[0] = 255.0;

		// grad[1] = Gy
		grad[1]  = (v00 + v10 + v10 + v20) - (v02 + v12 + v12 + v22);
		grad[1] /= 4.0;
		grad[1] += 128.0;
		if(grad[1] < 0.0 ) grad[1] = 0.0;
		if(grad[1] > 255.0 ) grad[1] = 255.0;

		return grad;
	}

	/**
	 * Same stencil as computeGradient2, without the bounds check and returning only the magnitude.
	 */
	private static double computeGradientModule(ImageWare slice, int x, int y, double scale) {
		double v00 = slice.getInterpolatedPixel(x - scale, y - scale, 0);
		double v01 = slice.getInterpolatedPixel(x - scale, y,         0);
		double v02 = slice.getInterpolatedPixel(x - scale, y + scale, 0);
		double v10 = slice.getInterpolatedPixel(x,         y - scale, 0);
		double v12 = slice.getInterpolatedPixel(x,         y + scale, 0);
		double v20 = slice.getInterpolatedPixel(x + scale, y - scale, 0);
		double v21 = slice.getInterpolatedPixel(x + scale, y,         0);
		double v22 = slice.getInterpolatedPixel(x + scale, y + scale, 0);

		// module
		double gx = (v00 + v01 + v01 + v02) - (v20 + v21 + v21 + v22);
		double gy = (v00 + v10 + v10 + v20) - (v02 + v12 + v12 + v22);

		return Math.sqrt(gx*gx + gy*gy);
	}

	/**
	 * Same stencil, returning only atan2(gy, gx).
	 */
	private static double computeGradientPhase(ImageWare slice, int x, int y, double scale) {
		double v00 = slice.getInterpolatedPixel(x - scale, y - scale, 0);
		double v01 = slice.getInterpolatedPixel(x - scale, y,         0);
		double v02 = slice.getInterpolatedPixel(x - scale, y + scale, 0);
		double v10 = slice.getInterpolatedPixel(x,         y - scale, 0);
		double v12 = slice.getInterpolatedPixel(x,         y + scale, 0);
		double v20 = slice.getInterpolatedPixel(x + scale, y - scale, 0);
		double v21 = slice.getInterpolatedPixel(x + scale, y,         0);
		double v22 = slice.getInterpolatedPixel(x + scale, y + scale, 0);

		// phase
		double gx = (v00 + v01 + v01 + v02) - (v20 + v21 + v21 + v22);
		double gy = (v00 + v10 + v10 + v20) - (v02 + v12 + v12 + v22);

		return Math.atan2(gy, gx);
	}

	//--------------------------------------------------------------------------
	//-------------------------------------------------- REDUCE BY m
	public static ImageWare reduce(WalkBar walk, ImageWare in, int m) {
		int nx = in.getSizeX();
		int ny = in.getSizeY();
		int nt = in.getSizeZ();

		int mx = nx/m;
		int my = ny/m;

		ImageWare out = Builder.create(mx,my,nt, ImageWare.FLOAT);

		for(int t=0; t<nt; ++t) {
			walk.progress("Reduce ("+m+") ", t*100.0/nt);
			for(int i=0; i<mx; i++)
				for(int j=0; j<my; j++)
					out.putPixel(i,j,t, in.getPixel(i*m,j*m,t));
		}

		return out;
	}

  //--------------------------------------------------------------------------
  /** Separable Laplacian of Gaussian, applied in place on each slice of the image.
   */
	public static void doLoG(WalkBar walk, ImageWare image, double sigmaX, double sigmaY, boolean showKernel) {
		if(image == null) return;

		int nx = image.getSizeX();
		int ny = image.getSizeY();
		int nt = image.getSizeZ();

		// d counts the axes with a positive sigma. If both sigmas are non-positive, the image is
		// left unchanged.
		int d = 0;
		d = sigmaX>0 ? d+1: d;
		d = sigmaY>0 ? d+1: d;
		if(d==0) return;

		double pd  = Math.pow(PI2, d/2.0);
		double sx = sigmaX>0 ? sigmaX: 1.0;
		double sy = sigmaY>0 ? sigmaY: 1.0;
		// cst goes only into the derivative (Fact) kernels, so each of the two summed terms is
		// normalised once.
		double cst = 1.0/(pd*sx*sy);
		double[] kernelFactX = createKernelLoG_Fact(sigmaX, cst);
		double[] kernelBaseX = createKernelLoG_Base(sigmaX);
		double[] kernelFactY = createKernelLoG_Fact(sigmaY, cst);
		double[] kernelBaseY = createKernelLoG_Base(sigmaY);

		ImageWare outputX = Builder.create(nx,ny,1, ImageWare.FLOAT);
		ImageWare outputY = Builder.create(nx,ny,1, ImageWare.FLOAT);

		if(walk!=null) walk.reset();

		for(int t=0; t<nt; ++t) {
			if(walk!=null) walk.progress("LoG ("+IJ.d2s(sigmaX)+") ",t*100.0/nt);
			double[] vinY  = new double[ny];
			double[] voutY = new double[ny];

			image.getXY(0,0, t, outputX);
			image.getXY(0,0, t, outputY);

			for(int x=0; x<nx; ++x) {
				outputX.getY(x,0,0, vinY);
				// outputX becomes d²/dy² of the Gaussian-smoothed slice: Fact along columns here
				// and Base along rows below. outputY gets the mirrored pairing, and their sum is
				// the Laplacian. A non-positive sigma yields the one-tap kernel [1], which leaves
				// that axis unfiltered.
				voutY = convolve(vinY, kernelFactY);
				outputX.putY(x,0,0, voutY);

				outputY.getY(x,0,0, vinY);
				voutY = convolve(vinY, kernelBaseY);
				outputY.putY(x,0,0, voutY);
			}

			double[] vinX  = new double[nx];
			double[] voutX = new double[nx];

			for(int y=0; y<ny; ++y) {
				outputX.getX(0,y,0, vinX);
				voutX = convolve(vinX, kernelBaseX);
				outputX.putX(0,y,0, voutX);

				outputY.getX(0,y,0, vinX);
				voutX = convolve(vinX, kernelFactX);
				outputY.putX(0,y,0, voutX);
			}

			outputX.add(outputY);
			image.putXY(0,0, t, outputX);
		}

		if(showKernel) {
			// Sized with kernelBaseX but indexed up to kernelFactX.length; the two are equal
			// because both builders use the same size rule and the same one-tap case.
			double[][] kernel = new double[kernelBaseX.length][kernelFactY.length];

			int nkx = kernelFactX.length;
			int nky = kernelFactY.length;

			for(int x=0; x<nkx; ++x) {
				for(int y=0; y<nky; ++y) {
					kernel[x][y] = kernelFactX[x] * kernelBaseY[y] + kernelFactY[y] * kernelBaseX[x];
				}
			}

			ImageWare iKernel = Builder.create(kernel);
			iKernel.show("LoG kernel sigma="+sigmaX);
		}

	}

	//------------------------------------------------------------ Create Kernel LoG
	public static double[] createKernelLoG_Fact(double sigma, double cst) {

		if(sigma <= 0) {
			double[] kernel = new double[1];
			kernel[0] = 1.0;
			return kernel;
		}

		double s2 = sigma*sigma;
		double s4 = s2*s2;
		double dem = 2*s2;

		// The length is odd and at least 7. Example: sigma=2 gives 17 taps with centre 8, and
		// sigma=0.5 gives 5, raised to 7.
		int size = (int)Math.round( (int)(sigma*4)*2.0 + 1.0 );
		if(size < 7) size = 7;
		int size2 = size/2;

		double kernel[] = new double[size];

		for(int k=0; k<size; k++) {
			double x = (k-size2)*(k-size2);
			// Second derivative of a Gaussian scaled by cst: cst·(x²/σ⁴−1/σ²)·exp(−x²/2σ²), where
			// x holds the squared offset. The centre tap is -cst/σ².
			kernel[k] = cst*(x/s4 - 1.0/s2) * Math.exp(-x/dem);
		}

		return kernel;
	}


	public static double[] createKernelLoG_Base(double sigma) {

		if(sigma <= 0) {
			double[] kernel = new double[1];
			kernel[0] = 1.0;
			return kernel;
		}

		double s2 = sigma*sigma;
		double dem = 2*s2;

		int size = (int)Math.round( (int)(sigma*4)*2.0 + 1.0 );
		if(size < 7) size = 7;
		int size2 = size/2;

		double kernel[] = new double[size];

		for(int k=0; k<size; k++) {
			double x = (k-size2)*(k-size2);
			// Unnormalised Gaussian with a peak of 1 at the centre tap.
			kernel[k] = Math.exp(-x/dem);
		}

		return kernel;
	}

	//------------------------------------------------------ Convolve + mirror
	private static double[] convolve(double[] vin, double[] kernel) {
		int n	 = vin.length;
		int nk  = kernel.length;
		int kc  = nk/2;
		int im;

		double sum;
		double vout[] = new double[n];

		// Mirror boundary that does not repeat the edge sample. Example with n=5 (period 8): index
		// -2 becomes 6, then 8-6=2, and index 5 becomes 3. When n=1 every index ends at 0.
		int period = (n<=1 ? 1 : 2*n-2);

		for(int i=0; i<n; ++i) {
			sum = 0;
			for(int k=0; k<nk; k++) {
				// mirror
				for(im=i+k-kc; im<0;  im+=period);
				while(im>=n) {
					im = period - im;
					im = (im<0 ? -im : im);
				}

				sum += kernel[k]*vin[im];
			}
			// A new array is returned and vin is left unchanged.
			vout[i] = sum;
		}

		return vout;
	}
}
