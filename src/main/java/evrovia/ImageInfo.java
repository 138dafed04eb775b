package evrovia;

import additionaluserinterface.GridPanel;
import additionaluserinterface.WalkBar;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GUI;
import ij.io.Opener;
import ij.process.ImageStatistics;
import ij.process.ShortProcessor;
import ij.util.Tools;

import imageware.Builder;
import imageware.ImageWare;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StreamTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Handle the image information.
 */
public class ImageInfo {

  /** Directory source name */
  public String path;
  /** Source shown name */
  public String name;
  /** Original image */
  public ImagePlus impOriginal;
  /** Rescaled image */
  public ImagePlus impRescale;
  /** Gradient image */
  public ImagePlus impGradient;
  /** Tracing image */
  public ImagePlus impTrace;
  /** Aggregation image */
  public ImagePlus impReduce;
  /** Rescaling minimum value for time t */
  public double rescaleMin[];
  /** Rescaling maximum value for time t */
  public double rescaleMax[];
  /** Number of time images */
  public int nt;
  /** Number of column */
  public int nx;
  /** Number of row */
  public int ny;
  /** Reduction factor */
  private int reduceFactor;
  /** Estimated intensity background */
  private double estimatedBackground;
  /** Typical radius */
  public int radiusTypical = 12;
  /** Frame interval */
  public int frameInterval = 15;
  /** Status, true if the image is loaded */
  public boolean ok;

  /** Progress dialog */
  private JDialog dlg = new JDialog(new JFrame(), "CGE Open Recorder");
  /** Progress bar */
  private WalkBar walk = new WalkBar("(c) 2010 Example Lab", false, false, false);
  /** Size of the image */
  private JTextField txtSize = new JTextField("--- x --- pixels. --- frames.");

  /**
   * Opens the five stacks and the text files found under path, and sets ok only when every file
   * loads and all sizes agree. Any failure shows a message, closes the progress dialog and returns
   * early with ok left false.
   */
  public ImageInfo(String path, String name) {
    this.path = path;
    this.name = name;
    ok = false;
    doDialog();
    // === Clear old windows
    int id[] = WindowManager.getIDList();
    // Closes any open window whose title matches a stack this constructor loads, so that earlier
    // copies do not remain open next to the new ones.
    if (id != null) {
      for (int i = 0; i < id.length; i++) {
        ImagePlus imp = WindowManager.getImage(id[i]);
        if (imp.getTitle().equals("original.tif")
            || imp.getTitle().equals("rescale.tif")
            || imp.getTitle().equals("gradient.tif")
            || imp.getTitle().equals("trace.tif")
            || imp.getTitle().equals("reduce.tif")) {
          WindowManager.removeWindow(imp.getWindow());
          imp.getWindow().dispose();
          imp = null;
          System.gc();
        }
      }
    }
    // === Load
    Opener opener = new Opener();
    walk.progress("Load", 5);
    String filename = "rescale.tif";
    impRescale = opener.openImage(path + filename);
    if (impRescale == null) {
      IJ.showMessage("Unable the open the image " + path + filename);
      dlg.dispose();
      return;
    }
    // The rescaled stack fixes nx, ny and nt, and every other stack is checked against these
    // values.
    nx = impRescale.getWidth();
    ny = impRescale.getHeight();
    nt = impRescale.getStackSize();
    txtSize.setText("" + nx + " x " + ny + " pixels. " + nt + " frames.");

    // ===
    filename = "trace.tif";
    impTrace = opener.openImage(path + filename);
    if (impTrace == null) {
      IJ.showMessage("Unable the open the image " + path + filename);
      dlg.dispose();
      return;
    }

    walk.progress("Load", 10);

    filename = "reduce.tif";
    impReduce = opener.openImage(path + filename);
    if (impReduce == null) {
      IJ.showMessage("Unable the open the image " + path + filename);
      dlg.dispose();
      return;
    }

    walk.progress("Load", 20);

    filename = "gradient.tif";
    impGradient = opener.openImage(path + filename);
    if (impGradient == null) {
      IJ.showMessage("Unable the open the image " + path + filename);
      dlg.dispose();
      return;
    }

    walk.progress("Load", 30);

    filename = "original.tif";
    impOriginal = opener.openImage(path + filename);
    if (impOriginal == null) {
      IJ.showMessage("Unable the open the image " + path + filename);
      dlg.dispose();
      return;
    }
    walk.progress("Check", 50);
    if (impRescale.getStackSize() != impOriginal.getStackSize()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }
    if (nx != impOriginal.getWidth()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }
    if (ny != impOriginal.getHeight()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }
    // The gradient stack holds two slices per frame
    if (nt * 2 != impGradient.getStackSize()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }
    if (nx != impGradient.getWidth()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }
    if (ny != impGradient.getHeight()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }
    if (nt != impTrace.getStackSize()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }

    // The trace and reduce stacks are only compared with each other here. Their width and height
    // may differ from nx and ny.
    if (impTrace.getStackSize() != impReduce.getStackSize()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }
    if (impTrace.getWidth() != impReduce.getWidth()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }
    if (impTrace.getHeight() != impReduce.getHeight()) {
      IJ.error("Incompatible images.");
      dlg.dispose();
      return;
    }
    // === Rescale data
    walk.progress("Rescale", 60);
    // Both files are read before either result is checked, so a missing maxi.txt is only reported
    // when mini.txt was found.
    rescaleMin = read(path + "mini.txt", nt);
    rescaleMax = read(path + "maxi.txt", nt);
    if (rescaleMin == null) {
      IJ.error("No " + path + "mini.txt file found.");
      dlg.dispose();
      return;
    }
    if (rescaleMax == null) {
      IJ.error("No " + path + "maxi.txt file found.");
      dlg.dispose();
      return;
    }
    // === Compute estimated background
    reduceFactor = nx / impReduce.getWidth();
    ImageWare imageOriginal = Builder.wrap(impOriginal);
    ShortProcessor sp = new ShortProcessor(nt, 5);
    // These locals shadow the nx and ny fields. Subtracting one keeps the random coordinates
    // inside the image, although the last row and column are never sampled.
    int nx = imageOriginal.getWidth() - 1;
    int ny = imageOriginal.getHeight() - 1;
    walk.progress("Background", 70);
    // Five random pixels are sampled per frame and stored in an nt by 5 short image.
    for (int t = 0; t < nt; t++) {
      int x = (int) (Math.random() * nx);
      int y = (int) (Math.random() * ny);
      sp.putPixel(t, 0, (int) imageOriginal.getPixel(x, y, t));
      x = (int) (Math.random() * nx);
      y = (int) (Math.random() * ny);
      sp.putPixel(t, 1, (int) imageOriginal.getPixel(x, y, t));
      x = (int) (Math.random() * nx);
      y = (int) (Math.random() * ny);
      sp.putPixel(t, 2, (int) imageOriginal.getPixel(x, y, t));
      x = (int) (Math.random() * nx);
      y = (int) (Math.random() * ny);
      sp.putPixel(t, 3, (int) imageOriginal.getPixel(x, y, t));
      x = (int) (Math.random() * nx);
      y = (int) (Math.random() * ny);
      sp.putPixel(t, 4, (int) imageOriginal.getPixel(x, y, t));
    }
    ImagePlus inImp = new ImagePlus("", sp);

    // With 256 bins the histogram covers the range from min to max.
    ImageStatistics stats = inImp.getStatistics(ij.measure.Measurements.MIN_MAX, 256);
    // === 30% background
    double threshold = nt * 5 * 3.0 / 10;
    double cumul = 0;
    int i;
    for (i = 0; i < stats.histogram.length; i++) {
      cumul += stats.histogram[i];
      if (cumul > threshold) break;
    }
    // The bin index times the bin width, added to min, gives the level in pixel units.
    estimatedBackground = stats.min + i * stats.binSize;

    // readInfo always returns two values, so neither entry is null at this point.
    int info[] = readInfo(path + "info.txt");
    radiusTypical = info[0];
    frameInterval = info[1];
    // === Done
    walk.progress("Done", 100);
    ok = true;
    dlg.dispose();
    // The rescaled and original stacks are shown only after a complete, successful load.
    impRescale.show();
    impOriginal.show();
  }

  /**
   * Read the information file
   * 
   * @param filename File name
   */
  private int[] readInfo(String filename) {
    // Reads the first two whitespace-separated tokens as integers, with fractional parts
    // truncated. An unparsable token becomes 0. If the file is missing, the radius falls back to
    // 12 and the frame interval to 15.
    int array[] = new int[2];
    try {
      BufferedReader r = new BufferedReader(new FileReader(filename));
      StreamTokenizer tok = new StreamTokenizer(r);
      tok.resetSyntax();
      tok.wordChars('!', 255);
      tok.whitespaceChars(0, ' ');
      int i = 0;
      while (tok.nextToken() != StreamTokenizer.TT_EOF) {
        if (tok.ttype == StreamTokenizer.TT_WORD) {
          // A file with fewer than two tokens leaves the remaining entries at 0.
          array[i] = (int) Tools.parseDouble(tok.sval, 0f);
          i++;
        }
        if (i >= 2) break;
      }
      r.close();
    } catch (Exception e) {
      array[0] = 12;
      array[1] = 15;
    }
    return array;
  }

  /**
   * Read a file with doubles separated by whitespace
   * 
   * @param filename File name
   * @param nt Number of time images
   * @return Values
   */
  private double[] read(String filename, int nt) {
    // Returns null only when opening or reading the file fails. Fewer than nt values leaves the
    // rest at 0, and values past the first nt are not read.
    double array[] = new double[nt];
    try {
      BufferedReader r = new BufferedReader(new FileReader(filename));
      StreamTokenizer tok = new StreamTokenizer(r);
      tok.resetSyntax();
      tok.wordChars('!', 255);
      tok.whitespaceChars(0, ' ');
      int i = 0;
      while (i < nt && tok.nextToken() != StreamTokenizer.TT_EOF) {
        if (tok.ttype == StreamTokenizer.TT_WORD) {
          array[i] = Tools.parseDouble(tok.sval, 0f);
          i++;
        }
      }
      r.close();
    } catch (Exception e) {
      return null;
    }
    return array;
  }

  /**
   * Get rescale minimum
   * 
   * @param t Time point
   * @return Value
   */
  public double getRescaleMin(int t) {
    return rescaleMin[t];
  }

  /**
   * Get rescale maximum
   * 
   * @param t Time point
   * @return Value
   */
  public double getRescaleMax(int t) {
    return rescaleMax[t];
  }

  /**
   * Get the current time point
   * 
   * @return Time point
   */
  public int getTime() {
    // Slices in ImagePlus are counted from 1, while time points here are counted from 0.
    return impRescale.getCurrentSlice() - 1;
  }

  /**
   * Get reduce factor
   * 
   * @return Reduce factor
   */
  public int getReduceFactor() {
    return reduceFactor;
  }

  /**
   * Get estimated background
   * 
   * @return Background value
   */
  public double getEstimatedBackground() {
    return estimatedBackground;
  }

  /**
   * Progress dialog
   */
  public void doDialog() {
    GridPanel pn = new GridPanel(8);
    JTextField src = new JTextField("  " + name + "  ");
    src.setEditable(false);
    pn.place(0, 0, new JLabel("Source"));
    pn.place(0, 1, src);
    pn.place(1, 0, new JLabel("Size"));
    pn.place(1, 1, txtSize);

    pn.place(2, 0, 2, 1, walk);

    dlg.setResizable(false);
    dlg.getContentPane().add(pn);
    dlg.pack();
    GUI.center(dlg);
    dlg.setVisible(true);
  }
}
