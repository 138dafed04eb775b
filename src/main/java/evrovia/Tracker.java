/*
 * Entry point for the plug-in's menu commands. run sends the argument "preprocess" to preprocess,
 * which asks for parameters and an output folder, transforms the current stack and writes the
 * working files. Any other argument opens a chosen working folder in MainDialog, in expert mode
 * only for "expert".
 */
package evrovia;

import additionaluserinterface.WalkBar;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.io.DirectoryChooser;
import ij.plugin.PlugIn;

import imageware.Builder;
import imageware.ImageWare;

import java.io.File;

/**
 * The plug-in's commands (plugins.config): Preprocess writes the working folder of the current
 * stack, and Tracker, in normal or expert mode, opens a working folder in the main dialog.
 */
public class Tracker implements PlugIn {

	public void run(String arg) {
		if (arg.equals("preprocess")) preprocess();
		else tracker(arg.equals("expert"));
	}

	private void tracker(boolean expert) {
		// getDirectory gives null when the chooser is cancelled.
		String path = new DirectoryChooser("Working folder").getDirectory();
		if (path == null) return;
		ImageInfo info = new ImageInfo(path, new File(path).getName());
		// The dialog opens only if ImageInfo could load the folder.
		if (info.ok) new MainDialog(info, expert);
	}

	/**
	 * Writes original.tif, rescale.tif, gradient.tif (x then y gradients), reduce.tif, trace.tif
	 * (blank, reduce.tif's size), mini.txt, maxi.txt and info.txt (typical radius, frame interval).
	 */
	private void preprocess() {
		ImagePlus imp = WindowManager.getCurrentImage();
		if (imp == null) {
			IJ.noImage();
			return;
		}
		GenericDialog gd = new GenericDialog("Preprocess");
		gd.addCheckbox("NLD", true);
		gd.addNumericField("Iterations", 5, 0);
		gd.addCheckbox("Median", true);
		gd.addCheckbox("Smooth", false);
		gd.addNumericField("Sigma", 1, 1);
		gd.addNumericField("Reduce factor", 2, 0);
		gd.addNumericField("Typical radius", 12, 0);
		gd.addNumericField("Frame interval", 15, 0);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		// The getNext calls must follow the order in which the fields were added, checkboxes and
		// numbers each in their own sequence.
		boolean nld = gd.getNextBoolean();
		int iterations = (int) gd.getNextNumber();
		boolean median = gd.getNextBoolean();
		boolean smooth = gd.getNextBoolean();
		double sigma = gd.getNextNumber();
		int m = (int) gd.getNextNumber();
		int radius = (int) gd.getNextNumber();
		int interval = (int) gd.getNextNumber();
		String path = new DirectoryChooser("Output folder").getDirectory();
		if (path == null) return;

		int nt = imp.getStackSize();
		WalkBar walk = new WalkBar("", false, false, false);
		// The whole stack is copied into a float volume at the origin; the transform then works on
		// this copy in place and fills mini and maxi with one value per frame.
		ImageWare image = Builder.create(imp.getWidth(), imp.getHeight(), nt, ImageWare.FLOAT);
		image.putXY(0, 0, 0, Builder.wrap(imp));
		double[] mini = new double[nt];
		double[] maxi = new double[nt];
		Preprocessor.transform(walk, image, nld, median, smooth, iterations, sigma, mini, maxi);
		ImageWare reduce = Preprocessor.reduce(walk, image, m);

		// original.tif keeps the unprocessed stack, while rescale.tif holds the transformed one.
		IJ.saveAsTiff(new ImagePlus("original.tif", imp.getStack()), path + "original.tif");
		save(image, path + "rescale.tif");
		save(Preprocessor.gradientComposite(walk, image), path + "gradient.tif");
		save(reduce, path + "reduce.tif");
		save(Builder.create(reduce.getSizeX(), reduce.getSizeY(), nt, ImageWare.FLOAT), path + "trace.tif");
		String smini = "", smaxi = "";
		// One value per line, in frame order.
		for (int t = 0; t < nt; t++) {
			smini += mini[t] + "\n";
			smaxi += maxi[t] + "\n";
		}
		IJ.saveString(smini, path + "mini.txt");
		IJ.saveString(smaxi, path + "maxi.txt");
		// One line: the typical radius, a space, then the frame interval.
		IJ.saveString(radius + " " + interval + "\n", path + "info.txt");
		IJ.showStatus("Preprocessed into " + path);
	}

	private void save(ImageWare image, String filename) {
		// The title of the saved image is the bare file name.
		IJ.saveAsTiff(new ImagePlus(new File(filename).getName(), image.buildImageStack()), filename);
	}
}
