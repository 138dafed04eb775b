package evrovia;

import ij.IJ;

import imageware.Builder;
import imageware.FMath;
import imageware.ImageWare;

/**
 * Lock traces to the trace image
 */
public class Locker {

  /**
   * Reset the ImageInfo traces image
   * 
   * @param info ImageInfo
   */
  public static void reset(ImageInfo info) {
    ImageWare image = Builder.wrap(info.impTrace);
    image.fillConstant(0);
    info.impTrace.getProcessor().resetMinAndMax();
    info.impTrace.updateAndDraw();
  }

  /**
   * Draw the locked data into the ImageInfo traces image
   * 
   * @param info ImageInfo
   * @param vdata Vector data
   * @param input 0 estimated, 1 traced, 2 shaped, 3 smoothed, 4 refined
   */
  public static void run(ImageInfo info, VectorData vdata, int input) {
    ImageWare image = Builder.wrap(info.impTrace);
    int nx = image.getSizeX();
    int ny = image.getSizeY();
    int nt = image.getSizeZ();

    // The status text shows the total number of voxels in the trace stack.
    IJ.showStatus("Lock traces " + (nx * ny * nt));
    image.fillConstant(0);
    // === copy position to the reduced image
    Data datas[] = vdata.getActive();
    if (datas == null) return;
    int m = info.getReduceFactor();
    int t1 = -1;
    PositionTime p = null;
    for (int d = 0; d < vdata.size(); d++) {
      Data data = (Data) vdata.get(d);
      if (data.isLock()) {
        for (int t = 0; t < nt; t++) {
          p = getInput(data, input, t);
          if (p != null) {
            // Remembers the first frame that holds a drawn position, as a 1-based slice number, so
            // the display can jump to it afterwards.
            if (t1 == -1) t1 = t + 1;
            // Centre and radius are divided by the reduce factor to map them onto the reduced
            // trace grid. A radius that rounds to 1 or less draws a single pixel, or nothing once
            // r becomes negative.
            int x = FMath.round(p.center.x / m);
            int y = FMath.round(p.center.y / m);
            int r = FMath.round(p.radius / m) - 1;
            for (int i = -r; i <= r; i++) {
              for (int j = -r; j <= r; j++) {
                // Draws a filled square of side 2r+1 at a constant value. Overlapping squares
                // simply overwrite one another.
                image.putPixel(x + i, y + j, t, 10000);
              }
            }
          }
        }
      }
    }
    // === Smoothing
    image.smoothGaussian(2, 2, 0);
    if (t1 >= 1) info.impTrace.setSlice(t1);
    info.impTrace.getProcessor().resetMinAndMax();
    info.impTrace.updateAndDraw();
  }

  /**
   * Get position input according the type
   * 
   * @param data Data
   * @param indexInput Index input
   * @param t Time point
   * @return PositionTime
   */
  private static PositionTime getInput(Data data, int indexInput, int t) {
    // Takes the most processed stage requested and falls back to the earlier stages in turn.
    // Refined (4) skips the smoothed stage and falls back straight to shaped. Any other index
    // returns null, so nothing gets drawn.
    PositionTime p = null;
    switch (indexInput) {
      case 0:
        p = data.isEstimated(t) ? data.estimate[t] : null;
        break;
      case 1:
        p = data.isTraced(t) ? data.trace[t] : null;
        if (p == null) p = data.isEstimated(t) ? data.estimate[t] : null;
        break;
      case 2:
        p = data.isShaped(t) ? data.shape[t] : null;
        if (p == null) {
          p = data.isTraced(t) ? data.trace[t] : null;
          if (p == null) p = data.isEstimated(t) ? data.estimate[t] : null;
        }
        break;
      case 3:
        p = data.isSmoothed(t) ? data.smooth[t] : null;
        if (p == null) {
          p = data.isShaped(t) ? data.shape[t] : null;
          if (p == null) {
            p = data.isTraced(t) ? data.trace[t] : null;
            if (p == null) p = data.isEstimated(t) ? data.estimate[t] : null;
          }
        }
        break;
      case 4:
        p = data.isRefined(t) ? data.refine[t] : null;
        if (p == null) {
          p = data.isShaped(t) ? data.shape[t] : null;
          if (p == null) {
            p = data.isTraced(t) ? data.trace[t] : null;
            if (p == null) p = data.isEstimated(t) ? data.estimate[t] : null;
          }
        }
        break;
    }
    return p;
  }
}
