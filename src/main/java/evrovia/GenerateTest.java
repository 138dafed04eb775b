package evrovia;

import imageware.Builder;
import imageware.ImageWare;

/**
 * This class is a toolbox to facilitate the generation of test images.
 */
public class GenerateTest {
    /**
     * This methods generates a test sequence of 8 slices with a moving spot
     * and two isolated spots.
     *
     * @param noise: level of the Gaussian noise
     */
    public static void Sequence1(double noise) {
        // create the test image and add the shape
        ImageWare test = Builder.create(100, 100, 8, ImageWare.FLOAT);

        // The spot moves about one pixel per slice, from (48,50) in slice 0 to (59,55) in slice 7.
        test.putPixel(48, 50, 0, 10000);
        test.putPixel(48, 51, 1, 10000);
        test.putPixel(49, 52, 2, 10000);
        test.putPixel(51, 53, 3, 10000);
        test.putPixel(55, 54, 4, 10000);
        test.putPixel(56, 54, 5, 10000);
        test.putPixel(58, 54, 6, 10000);
        test.putPixel(59, 55, 7, 10000);

        // These spots appear only in slices 2 and 4, near opposite corners.
        test.putPixel(10, 10, 2, 10000);
        test.putPixel(90, 90, 4, 10000);

        // add noise and display the test sequence
        test.smoothGaussian(6, 9, 0);
        // Noise is added after smoothing, so it stays unsmoothed.
        test.addGaussianNoise(noise);
        test.add(100);

        // Doubling scales the noise as well, and turns the offset of 100 into a background of 200.
        test.multiply(2);
        test.show("test");
    }

    /**
     * This methods generates a test sequence with a square block
     * that moves horizontally.
     *
     * @param noise: level of the Gaussian noise
     */
    public static void Sequence2(double noise) {
        int nt = 10;
        // create the test image and add the shape
        ImageWare test = Builder.create(200, 200, nt, ImageWare.FLOAT);
        ImageWare block = Builder.create(32, 32, 1, ImageWare.FLOAT);
        block.fillConstant(200);

        // The block moves 2 pixels per slice. At t = 0 it spans 84..115, centred at 100; at t = 9
        // it spans 102..133 in x.
        for (int t = 0; t < nt; t++) test.putXY(84 + 2 * t, 84, t, block);

        // add noise and display the test sequence
        test.smoothGaussian(.5, .5, 0);
        test.addGaussianNoise(noise);
        test.show("test");
    }
}
