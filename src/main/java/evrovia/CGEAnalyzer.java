package evrovia;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

/**
 * Measures a processor inside the current ROI of an image and adds one row to the results table,
 * showing nothing. The processor may come from another stack of the same size.
 */
public class CGEAnalyzer extends Analyzer {
	private ImagePlus imp;
	private int measurements;

	public CGEAnalyzer(ImagePlus imp, int measurements, ResultsTable rt) {
		super(imp, measurements, rt);
		this.imp = imp;
		this.measurements = measurements;
	}

	public void run(ImageProcessor ip) {
		Roi roi = imp.getRoi();
		// The ROI comes from imp but is applied to ip, so ip must have imp's width and height for
		// it to cover the same pixels.
		ip.setRoi(roi);
		// Measurements are scaled by imp's calibration, even when ip comes from another stack.
		saveResults(ImageStatistics.getStatistics(ip, measurements, imp.getCalibration()), roi);
	}
}
