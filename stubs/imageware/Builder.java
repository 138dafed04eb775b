/*
 * Stand-in for the imageware library of the program's maker: builds the ImageWare images that the
 * tracker calls for.
 */
package imageware;

import ij.ImagePlus;
import ij.ImageStack;

public class Builder {
	/** A zero-filled image. */
	public static ImageWare create(int nx, int ny, int nz, int type) {
		Object[] slices = new Object[nz];
		for (int z = 0; z < nz; z++)
			slices[z] = type == ImageWare.BYTE ? new byte[nx * ny] : type == ImageWare.SHORT ? (Object) new short[nx * ny] : new float[nx * ny];
		return new ImageWare(nx, ny, type, slices);
	}

	/** A FLOAT image of one slice from values indexed [x][y]. */
	public static ImageWare create(double[][] values) {
		ImageWare image = create(values.length, values[0].length, 1, ImageWare.FLOAT);
		for (int x = 0; x < values.length; x++)
			for (int y = 0; y < values[0].length; y++) image.putPixel(x, y, 0, values[x][y]);
		return image;
	}

	/** A copy of the image, of the same type. */
	public static ImageWare create(ImagePlus imp) {
		return wrap(imp).duplicate();
	}

	/** The image over the pixel arrays of the ImagePlus, which it shares. */
	public static ImageWare wrap(ImagePlus imp) {
		ImageStack stack = imp.getStack();
		Object[] slices = new Object[stack.getSize()];
		for (int z = 0; z < slices.length; z++) slices[z] = stack.getPixels(z + 1);
		int depth = imp.getBitDepth();
		int type = depth == 8 ? ImageWare.BYTE : depth == 16 ? ImageWare.SHORT : ImageWare.FLOAT;
		return new ImageWare(imp.getWidth(), imp.getHeight(), type, slices);
	}
}
