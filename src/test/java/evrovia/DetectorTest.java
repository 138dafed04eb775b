package evrovia;

import static org.junit.Assert.*;

import imageware.Builder;
import imageware.ImageWare;

import org.junit.Test;

/** Rules of the Detector that the jobs rest on, through the detector that MainDialog builds. */
public class DetectorTest extends DialogFixture {

	@Test
	public void traceReadsTheValueOfEachFrame() {
		dlg.bnNew.doClick();
		popup(0, 4, 108, 100);
		popup(0, 8, 116, 100);
		// a reduced stack whose brightness differs from frame to frame
		for (int t = 0; t < 10; t++) java.util.Arrays.fill((float[]) info.impReduce.getStack().getPixels(t + 1), 10 * (t + 1));
		run(dlg.bnTrace, 0);
		Data data = vdataActive();
		for (int t = 4; t <= 8; t++) assertEquals(-10 * (t + 1), data.trace[t].valueTraced, 1e-6);
	}

	@Test
	public void smoothingSplineSmoothsAndKeepsTheMean() {
		ImageWare image = Builder.create(64, 48, 1, ImageWare.FLOAT);
		image.addGaussianNoise(10);
		image.add(100);
		double mean = mean(image), roughness = roughness(image);
		dlg.detector.doSmoothingSpline(image, 1, 1);
		assertEquals(mean, mean(image), 0.5);
		assertTrue(roughness(image) < roughness / 4);
	}

	static double mean(ImageWare image) {
		double sum = 0;
		for (float v : image.getSliceFloat(0)) sum += v;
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
