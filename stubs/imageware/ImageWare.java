/*
 * Stand-in for the imageware library of the program's maker: a small working replacement holding
 * only the members that the tracker calls. The pixels are ImageJ slice arrays (byte[], short[] or
 * float[]), so an image built by Builder.wrap shares them with its ImagePlus.
 */
package imageware;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.Random;
import java.util.function.DoubleUnaryOperator;

public class ImageWare {
	public static final int BYTE = 1;
	public static final int SHORT = 2;
	public static final int FLOAT = 3;

	private final int nx, ny, type;
	private final Object[] slices;

	ImageWare(int nx, int ny, int type, Object[] slices) {
		this.nx = nx;
		this.ny = ny;
		this.type = type;
		this.slices = slices;
	}

	public int getWidth() { return nx; }
	public int getHeight() { return ny; }
	public int getSizeX() { return nx; }
	public int getSizeY() { return ny; }
	public int getSizeZ() { return slices.length; }
	public int getType() { return type; }

	private double get(int z, int i) {
		switch (type) {
			case BYTE: return ((byte[]) slices[z])[i] & 0xff;
			case SHORT: return ((short[]) slices[z])[i] & 0xffff;
			default: return ((float[]) slices[z])[i];
		}
	}

	/** BYTE and SHORT values are rounded and clamped to their range. */
	private void set(int z, int i, double v) {
		switch (type) {
			case BYTE: ((byte[]) slices[z])[i] = (byte) Math.max(0, Math.min(255, FMath.round(v))); break;
			case SHORT: ((short[]) slices[z])[i] = (short) Math.max(0, Math.min(65535, FMath.round(v))); break;
			default: ((float[]) slices[z])[i] = (float) v;
		}
	}

	private boolean inside(int x, int y) {
		return x >= 0 && y >= 0 && x < nx && y < ny;
	}

	/** 0 outside the image. */
	public double getPixel(int x, int y, int z) {
		return inside(x, y) ? get(z, x + y * nx) : 0;
	}

	/** Does nothing outside the image. */
	public void putPixel(int x, int y, int z, double v) {
		if (inside(x, y)) set(z, x + y * nx, v);
	}

	/** Bilinear, with the coordinates held inside the image. */
	public double getInterpolatedPixel(double x, double y, int z) {
		x = Math.max(0, Math.min(nx - 1, x));
		y = Math.max(0, Math.min(ny - 1, y));
		int x0 = (int) x, y0 = (int) y;
		int x1 = Math.min(x0 + 1, nx - 1), y1 = Math.min(y0 + 1, ny - 1);
		double dx = x - x0, dy = y - y0;
		return (1 - dy) * ((1 - dx) * getPixel(x0, y0, z) + dx * getPixel(x1, y0, z))
			+ dy * ((1 - dx) * getPixel(x0, y1, z) + dx * getPixel(x1, y1, z));
	}

	/** Index folded into 0..n-1 by mirror borders that do not repeat the end samples. */
	private static int mirror(int i, int n) {
		if (n == 1) return 0;
		int period = 2 * n - 2;
		i = ((i % period) + period) % period;
		return i < n ? i : period - i;
	}

	/** Fills neigh[x][y] with the pixels around (x, y), with mirror borders. */
	public void getNeighborhoodXY(int x, int y, int z, double[][] neigh, byte border) {
		int cx = neigh.length / 2;
		int cy = neigh[0].length / 2;
		for (int i = 0; i < neigh.length; i++)
			for (int j = 0; j < neigh[i].length; j++)
				neigh[i][j] = get(z, mirror(x + i - cx, nx) + mirror(y + j - cy, ny) * nx);
	}

	/** Copies into block the part of this image that starts at (x, y, z). */
	public void getXY(int x, int y, int z, ImageWare block) {
		for (int k = 0; k < block.getSizeZ(); k++)
			for (int j = 0; j < block.ny; j++)
				for (int i = 0; i < block.nx; i++)
					block.set(k, i + j * block.nx, getPixel(x + i, y + j, z + k));
	}

	/** Copies block into this image at (x, y, z). */
	public void putXY(int x, int y, int z, ImageWare block) {
		for (int k = 0; k < block.getSizeZ(); k++)
			for (int j = 0; j < block.ny; j++)
				for (int i = 0; i < block.nx; i++)
					putPixel(x + i, y + j, z + k, block.get(k, i + j * block.nx));
	}

	public void getX(int x, int y, int z, double[] row) {
		for (int i = 0; i < row.length; i++) row[i] = getPixel(x + i, y, z);
	}

	public void putX(int x, int y, int z, double[] row) {
		for (int i = 0; i < row.length; i++) putPixel(x + i, y, z, row[i]);
	}

	public void getY(int x, int y, int z, double[] col) {
		for (int j = 0; j < col.length; j++) col[j] = getPixel(x, y + j, z);
	}

	public void putY(int x, int y, int z, double[] col) {
		for (int j = 0; j < col.length; j++) putPixel(x, y + j, z, col[j]);
	}

	/** Reads the part of the row that lies inside the image, as bytes. */
	public void getBoundedX(int x, int y, int z, byte[] row) {
		for (int i = 0; i < row.length; i++)
			if (inside(x + i, y)) row[i] = (byte) Math.max(0, Math.min(255, FMath.round(getPixel(x + i, y, z))));
	}

	/** Writes the part of the row that lies inside the image. */
	public void putBoundedX(int x, int y, int z, byte[] row) {
		for (int i = 0; i < row.length; i++) putPixel(x + i, y, z, row[i] & 0xff);
	}

	public float[] getSliceFloat(int z) { return (float[]) slices[z]; }
	public byte[] getSliceByte(int z) { return (byte[]) slices[z]; }

	public ImageWare duplicate() {
		Object[] copy = new Object[slices.length];
		for (int z = 0; z < slices.length; z++) copy[z] = processor(z).getPixelsCopy();
		return new ImageWare(nx, ny, type, copy);
	}

	public double[] getMinMax() {
		double[] minmax = {Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int z = 0; z < slices.length; z++)
			for (int i = 0; i < nx * ny; i++) {
				minmax[0] = Math.min(minmax[0], get(z, i));
				minmax[1] = Math.max(minmax[1], get(z, i));
			}
		return minmax;
	}

	private void apply(DoubleUnaryOperator f) {
		for (int z = 0; z < slices.length; z++)
			for (int i = 0; i < nx * ny; i++) set(z, i, f.applyAsDouble(get(z, i)));
	}

	public void fillConstant(double v) { apply(p -> v); }
	public void add(double v) { apply(p -> p + v); }
	public void subtract(double v) { apply(p -> p - v); }
	public void multiply(double v) { apply(p -> p * v); }
	public void divide(double v) { apply(p -> p / v); }
	public void log() { apply(Math::log); }
	public void exp() { apply(Math::exp); }

	public void add(ImageWare image) {
		for (int z = 0; z < slices.length; z++)
			for (int i = 0; i < nx * ny; i++) set(z, i, get(z, i) + image.get(z, i));
	}

	public void addGaussianNoise(double sigma) {
		Random random = new Random();
		apply(p -> p + sigma * random.nextGaussian());
	}

	public void smoothGaussian(double sigma) { smoothGaussian(sigma, sigma, 0); }

	/** Smooths each slice in x and y; the callers pass 0 for z. */
	public void smoothGaussian(double sigmaX, double sigmaY, double sigmaZ) {
		for (int z = 0; z < slices.length; z++)
			new GaussianBlur().blurGaussian(processor(z), sigmaX, sigmaY, 0.002);
	}

	private ImageProcessor processor(int z) {
		switch (type) {
			case BYTE: return new ByteProcessor(nx, ny, (byte[]) slices[z]);
			case SHORT: return new ShortProcessor(nx, ny, (short[]) slices[z], null);
			default: return new FloatProcessor(nx, ny, (float[]) slices[z]);
		}
	}

	public ImageStack buildImageStack() {
		ImageStack stack = new ImageStack(nx, ny);
		for (int z = 0; z < slices.length; z++) stack.addSlice("", processor(z));
		return stack;
	}

	public void show(String title) {
		new ImagePlus(title, buildImageStack()).show();
	}
}
