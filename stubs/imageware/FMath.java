/*
 * Stand-in for the imageware library of the program's maker: the rounding that the tracker calls.
 */
package imageware;

public class FMath {
	public static int round(double x) { return (int) Math.floor(x + 0.5); }
	public static int ceil(double x) { return (int) Math.ceil(x); }
}
