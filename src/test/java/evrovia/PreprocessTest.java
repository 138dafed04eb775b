/*
 * Checks that the folder written by Folders.preprocess from an options string is read back by
 * ImageInfo with the expected sizes, settings and images. The second test replaces original.tif
 * with a known ramp before reading the estimated background. The third deletes gradient.tif to
 * check that ImageInfo then reports failure. The @After hook closes every ImageJ window, so images
 * opened by one test are not left open for the next.
 */
package evrovia;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ShortProcessor;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class PreprocessTest {
	@After
	public void close() {
		WindowManager.closeAllWindows();
	}

	@Test
	public void preprocessWritesAFolderThatImageInfoOpens() throws Exception {
		String dir = Folders.preprocess("nld iterations=1 median reduce=4 typical=16 frame=20");
		ImageInfo info = new ImageInfo(dir, "work");
		assertTrue(info.ok);
		assertEquals(200, info.nx);
		assertEquals(200, info.ny);
		assertEquals(10, info.nt);
		// Twenty slices is twice nt, which matches the two gradient slices per frame that
		// PreprocessorTest shows for a single frame.
		assertEquals(20, info.impGradient.getStackSize());
		// 50 is the 200-pixel width divided by reduce=4.
		assertEquals(50, info.impTrace.getWidth());
		assertEquals(4, info.getReduceFactor());
		assertEquals(16, info.radiusTypical);
		assertEquals(20, info.frameInterval);
		// log rescaled: the block at the top of the range, the background well below
		assertEquals(255, info.impRescale.getStack().getProcessor(1).getPixelValue(100, 100), 5);
		assertTrue(info.impRescale.getStack().getProcessor(1).getPixelValue(130, 100) < 200);
	}

	@Test
	public void backgroundIsTheFirstLevelAboveThirtyPercentOfTheSamples() throws Exception {
		String dir = Folders.preprocess("reduce=2 typical=16 frame=15");
		// frame t all 1000 + 300 t: 15 of the 50 samples lie at or below 1600
		ImageStack stack = new ImageStack(200, 200);
		for (int t = 0; t < 10; t++) {
			ShortProcessor ip = new ShortProcessor(200, 200);
			ip.set(1000 + 300 * t);
			stack.addSlice(ip);
		}
		IJ.saveAsTiff(new ImagePlus("original", stack), dir + "original.tif");
		// The tolerance is one step of the 2700-wide range split into 256 levels, about 10.5.
		assertEquals(1900, new ImageInfo(dir, "work").getEstimatedBackground(), 2700 / 256.0);
	}

	@Test
	public void aFolderWithoutGradientIsNotOpened() throws Exception {
		String dir = Folders.preprocess("reduce=2 typical=16 frame=15");
		assertTrue(new File(dir + "gradient.tif").delete());
		assertFalse(new ImageInfo(dir, "work").ok);
	}
}
