package evrovia;

/** In-place 1-D filters with mirror borders, for Detector.doSmoothingSpline. */
public class Convolver {
	/** The callers pass 4 or 5; both filters here use mirror borders whatever its value. */
	public Convolver(int border) {
	}

	/**
	 * Second-order recursive smoothing filter with the complex pole pair b1 = 2 rho cos(omega),
	 * b2 = rho^2, run causally then anti-causally, each pass scaled so that a constant stays
	 * constant.
	 */
	public void convolveIIR2(double[] s, double b1, double b2) {
		int n = s.length;
		double rho = Math.sqrt(b2);
		// Mirror margin long enough for the response of the poles to die out
		int margin = rho > 0 && rho < 1 ? (int) Math.ceil(Math.log(1e-9) / Math.log(rho)) : n;
		// Example: rho = 0.5 gives ceil(29.9) = 30 mirrored samples on each side; rho outside (0,
		// 1) falls back to n.
		double[] y = new double[n + 2 * margin];
		// With this gain a constant c gives y = gain c + b1 c - b2 c = c in each pass.
		double gain = 1 - b1 + b2;
		for (int i = 0; i < y.length; i++) y[i] = s[mirror(i - margin, n)];
		// The first two samples seed the recursion unchanged, which is why the margin has to
		// absorb them.
		for (int i = 2; i < y.length; i++) y[i] = gain * y[i] + b1 * y[i - 1] - b2 * y[i - 2];
		for (int i = y.length - 3; i >= 0; i--) y[i] = gain * y[i] + b1 * y[i + 1] - b2 * y[i + 2];
		System.arraycopy(y, margin, s, 0, n);
	}

	/** s[i] becomes the sum over k of kernel[k] s[i+k-origin]. */
	public void convolveFIR(double[] s, double[] kernel, int origin) {
		int n = s.length;
		double[] out = new double[n];
		for (int i = 0; i < n; i++)
			for (int k = 0; k < kernel.length; k++) out[i] += kernel[k] * s[mirror(i + k - origin, n)];
		System.arraycopy(out, 0, s, 0, n);
	}

	private static int mirror(int i, int n) {
		// With n = 1 the period would be 0 and the modulo would throw.
		if (n == 1) return 0;
		int period = 2 * n - 2;
		// The double modulo maps negative indices too. Example: n = 4, period 6, i = -1 gives 5,
		// then 6 - 5 = 1.
		i = ((i % period) + period) % period;
		return i < n ? i : period - i;
	}
}
