/*
 * Tests three static steps of Preprocessor on small ImageWare images: the log rescale from
 * transform and its inverse, the integral image over a rectangle, and the two-slice gradient
 * composite. Each expected value is derived by hand and compared within a tolerance. The @After
 * hook closes all windows, because inverse shows its result in a window that the first test then
 * looks up by title.
 */
package evrovia;

import static org.junit.Assert.*;

import additionaluserinterface.WalkBar;

import ij.ImagePlus;
import ij.WindowManager;

import imageware.Builder;
import imageware.ImageWare;

import java.awt.Rectangle;

import org.junit.After;
import org.junit.Test;

/** Rules of the preprocessing that the working folder and the shaping rest on. */
public class PreprocessorTest {
	@After
	public void close() {
		WindowManager.closeAllWindows();
	}

	@Test
	public void inverseUndoesTheLogRescaleOfTransform() {
		ImageWare image = Builder.create(20, 10, 2, ImageWare.FLOAT);
		for (int x = 0; x < 20; x++) {
			image.putPixel(x, 3, 0, 50 + 10 * x);
			image.putPixel(x, 4, 1, -30 + 5 * x);
		}
		ImageWare original = image.duplicate();
		double[] mini = new double[2], maxi = new double[2];
		// mini and maxi receive one entry per slice: maxi[0] is 50 + 10 × 19 = 240 and mini[1] is
		// the -30 at x = 0, while the rescaled image spans 0 to 255 across both slices.
		Preprocessor.transform(new WalkBar("", false, false, false), image, false, false, false, 0, 0, mini, maxi);
		assertEquals(0, image.getMinMax()[0], 1e-4);
		assertEquals(255, image.getMinMax()[1], 1e-3);
		assertEquals(-30, mini[1], 0);
		assertEquals(240, maxi[0], 0);
		// inverse shows its result in a window titled "Output", which the next line finds by that
		// title, so the two titles must match.
		Preprocessor.inverse(new ImagePlus("rescale", image.buildImageStack()), mini, maxi);
		ImageWare output = Builder.wrap(WindowManager.getImage("Output"));
		for (int z = 0; z < 2; z++)
			for (int x = 0; x < 20; x++)
				for (int y = 0; y < 10; y++) assertEquals(original.getPixel(x, y, z), output.getPixel(x, y, z), 1e-2);
	}

	@Test
	public void integralImageSumsTheRegionUpToEachPixel() {
		// frame 0 all ones, frame 1 distinct values
		ImageWare image = Builder.create(12, 10, 2, ImageWare.FLOAT);
		image.fillConstant(1);
		for (int x = 0; x < 12; x++)
			for (int y = 0; y < 10; y++) image.putPixel(x, y, 1, x + 12 * y);
		Rectangle roi = new Rectangle(2, 3, 6, 5);
		// Output pixel (i, j) is the sum over the rectangle from the ROI corner to (roi.x + i,
		// roi.y + j); in frame 0 of ones that is (i + 1)(j + 1), for example 30 at (5, 4).
		ImageWare out = Preprocessor.computeIntegralImage(new ImagePlus("", image.buildImageStack()), 0, 2, roi);
		for (int z = 0; z < 2; z++)
			for (int i = 0; i < roi.width; i++)
				for (int j = 0; j < roi.height; j++) {
					double sum = 0;
					for (int x = roi.x; x <= roi.x + i; x++)
						for (int y = roi.y; y <= roi.y + j; y++) sum += image.getPixel(x, y, z);
					assertEquals(sum, out.getPixel(i, j, z), 1e-3);
				}
	}

	@Test
	public void gradientCompositeHoldsXThenYAroundAnOffsetOf128() {
		// bright on the left of x = 10: Gx (left minus right) is positive there, Gy is zero
		ImageWare image = Builder.create(20, 20, 1, ImageWare.FLOAT);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 20; y++) image.putPixel(x, y, 0, 100);
		ImageWare gradient = Preprocessor.gradientComposite(null, image);
		assertEquals(2, gradient.getSizeZ());
		// At x = 9 the left neighbour holds 100 and the right neighbour holds 0, so Gx is 100 on
		// top of the 128 offset; the uniform interior at x = 5 and the Gy slice both stay at 128.
		assertEquals(128 + 100, gradient.getPixel(9, 5, 0), 0);
		assertEquals(128, gradient.getPixel(5, 5, 0), 0);
		assertEquals(128, gradient.getPixel(9, 5, 1), 0);
		// the border that is not computed decodes to no gradient
		assertEquals(128, gradient.getPixel(19, 5, 0), 0);
	}
}
