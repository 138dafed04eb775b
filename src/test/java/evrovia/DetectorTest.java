package evrovia;

import static org.junit.Assert.*;

import ij.gui.PolygonRoi;
import ij.gui.Roi;

import imageware.Builder;
import imageware.ImageWare;

import org.junit.Test;

/** Rules of the Detector, through the detector that MainDialog builds. */
public class DetectorTest extends DialogFixture {

	@Test
	public void traceReadsTheValueOfEachFrame() {
		dlg.bnNew.doClick();
		// Manual positions at t = 4 and t = 8, 8 pixels apart.
		popup(0, 4, 108, 100);
		popup(0, 8, 116, 100);
		// a reduced stack whose brightness differs from frame to frame
		for (int t = 0; t < 10; t++) java.util.Arrays.fill((float[]) info.impReduce.getStack().getPixels(t + 1), 10 * (t + 1));
		run(dlg.bnTrace, 0);
		Data data = vdataActive();
		// The traced value is the negative of the reduced pixel. Example: t = 4 is filled with 50
		// and expects -50.
		for (int t = 4; t <= 8; t++) assertEquals(-10 * (t + 1), data.trace[t].valueTraced, 1e-6);
	}

	@Test
	public void traceStaysOnTheBlockInsteadOfLeadingIt() {
		Data data = track();
		// a flat reduced stack: the distances to the estimates and the jumps alone choose the path
		for (int t = 0; t < 10; t++) java.util.Arrays.fill((float[]) info.impReduce.getStack().getPixels(t + 1), 0);
		run(dlg.bnTrace, 0);
		// the block's centre is at x = 99.5 + 2t
		for (int t = 1; t <= 7; t++) assertEquals(99.5 + 2 * t, data.trace[t].center.x, 1);
	}

	@Test
	public void modifyFitsTheWholePolygonAndKeepsTheStatusOfTheFrame() {
		Data data = track();
		// with Optimize, a square drawn on the background: the outline fits it on all four sides
		info.impRescale.setSlice(1);
		info.impRescale.setRoi(new PolygonRoi(new int[] {30, 54, 54, 30}, new int[] {130, 130, 154, 154}, 4, Roi.POLYGON));
		popup(3, 0, 100, 100);
		// The arrays are cloned because sorting getCurveX's own array in place would reorder the
		// curve.
		double[] x = data.shape[0].curve.getCurveX().clone(), y = data.shape[0].curve.getCurveY().clone();
		java.util.Arrays.sort(x);
		java.util.Arrays.sort(y);
		assertEquals(30, x[0], 2);
		assertEquals(54, x[x.length - 1], 2);
		assertEquals(130, y[0], 2);
		assertEquals(154, y[y.length - 1], 2);
		// without Optimize, a 4-point square on frame 9 (t = 8), between the manual positions of
		// frames 1 and 10, whose trace was removed: the shape gets the track's nodes and the trace
		// stays removed
		run(dlg.bnTrace, 0);
		// Manual at t = 8, reset, then manual again: the reset clears the trace of that frame, and
		// the second add makes it manual.
		popup(0, 8, 116, 100);
		popup(4, 8, 116, 100);
		popup(0, 8, 116, 100);
		info.impRescale.setSlice(9);
		info.impRescale.setRoi(new PolygonRoi(new int[] {100, 132, 132, 100}, new int[] {84, 84, 116, 116}, 4, Roi.POLYGON));
		dlg.chkOptimize.setSelected(false);
		popup(3, 8, 116, 100);
		assertEquals(data.getNumberNodes(), data.shape[8].nodes.length);
		assertTrue(data.isManual(8));
		assertFalse(data.isTraced(8));
	}

	@Test
	public void smoothingSplineSmoothsAndKeepsTheMean() {
		ImageWare image = Builder.create(64, 48, 1, ImageWare.FLOAT);
		image.addGaussianNoise(10);
		image.add(100);
		double mean = mean(image), roughness = roughness(image);
		dlg.detector.doSmoothingSpline(image, 1, 1);
		// A 0.5 tolerance on a mean near 100; roughness must fall below a quarter.
		assertEquals(mean, mean(image), 0.5);
		assertTrue(roughness(image) < roughness / 4);
	}

	static double mean(ImageWare image) {
		double sum = 0;
		for (float v : image.getSliceFloat(0)) sum += v;
		// 64 * 48 matches the image size used in the test, and roughness assumes the same size.
		return sum / (64 * 48);
	}

	/** Sum of the squared differences between horizontal neighbours */
	static double roughness(ImageWare image) {
		double sum = 0;
		for (int y = 0; y < 48; y++)
			for (int x = 1; x < 64; x++) sum += Math.pow(image.getPixel(x, y, 0) - image.getPixel(x - 1, y, 0), 2);
		return sum;
	}
}
