/*
 * Collects per-frame measurements of a tracked region from ImageJ results tables and stores them
 * as formatted strings in one table indexed by measurement kind and frame. The constructor sizes
 * that table from the frame count and numbers the frames. setMeasure and setContrast fill one
 * frame at a time. analyzeResults then reads the stored centroids back to derive displacement and
 * direction over sliding five-frame windows, so it must run after the centroids of all frames are
 * set. plotMeasure, showMeasure and saveMeasure only read the table, to draw it, show it in a
 * Swing table or write it as CSV.
 */
package evrovia;

import additionaluserinterface.WalkBar;

import ij.IJ;
import ij.gui.PlotWindow;
import ij.measure.ResultsTable;
import ij.util.Tools;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Manage the measurements and all associated functions.
 *
 */
public class Measure
{
    /**
     * Indexed as results[kind][frame], where kind is one of the constants below and frame is
     * 0..nt-1. Every cell holds a string, and unmeasured cells stay "" so that later parsing can
     * fail on them and be skipped.
     */
    private String[][] results;
    /**
     * Row indices into results. NBRESULTS is the number of kinds, 25, and sizes every loop over
     * kinds.
     */
    public static final int FRAME = 0,
                            TIME = 1,
                            CONTRAST = 2,
                            DIVISION = 3,
                            DISPL = 4,
                            EXPRESS = 5,
                            VARDIR = 6,
                            AREA1 = 7,
                            AREA2 = 8,
                            AREA3 = 9,
                            XC = 10,
                            YC = 11,
                            MEAN1 = 12,
                            MEAN2 = 13,
                            MEAN3 = 14,
                            SUM1 = 15,
                            SUM2 = 16,
                            SUM3 = 17,
                            MIN1 = 18,
                            MAX1 = 19,
                            STDEV1 = 20,
                            GRANULES1 = 21,
                            PREPROCESS_MIN = 22,
                            PREPROCESS_MAX = 23,
                            DIRECTION = 24,
                            NBRESULTS = 25;      
    /**
     * Column titles in the same order as the index constants, so heading[i] labels results[i]. It
     * has exactly NBRESULTS entries and is used directly as the JTable and CSV header.
     */
    public static String [] heading = {
        "#",
        "Time [min]",
        "T-Test",
        "Division", 
        "Displ [px]", 
        "Express.", 
        "Var. Dir", 
        "Area1 [px]", 
        "Area2 [px]",
        "Area3 [px]",
        "XC [px]",
        "YC [px]",        
        "Mean1",
        "Mean2",
        "Mean3",
        "Sum1",
        "Sum2",
        "Sum3",
        "Min1", 
        "Max1", 
        "StdDev1",
        "Granules1",
        "Corr Min", 
        "Corr Max", 
        "Direction", 
    };
    private ImageInfo info;
    private double timeLapse; // time between two frames
    private String dataName;
    
    /**
     * Create new measurement
     */
    public Measure(ImageInfo info, double timeLapse, String dataName)
    {
        this.info = info;
        this.timeLapse = timeLapse;
        this.dataName = dataName;
        // Every cell starts as "" rather than null, so the string concatenations in showMeasure
        // and saveMeasure write empty fields for unmeasured frames.
        results = new String[NBRESULTS][info.nt];
        for(int i=0; i<NBRESULTS; i++)
        {
            for(int t=0; t<info.nt; t++)
            {
                results[i][t] = "";
            }
        }
        for(int t=0; t<info.nt; t++)
        {
            results[FRAME][t] = "" + t;
        }
    }
    
    /**
     * Return the contrast of time t.
     * 
     */
    public double getContrast(int t)
    {    
        return Tools.parseDouble(results[CONTRAST][t]);
    }
    
    /**
     * Store measured information into special
     * array
     */
    public void setMeasure(int t, ResultsTable rt, 
        boolean fixBackground, double valueBackground, boolean [] division, float [] energyGranules)
    {
        // Row 0 of rt is nucleus 1. division and energyGranules must have at least t+1 entries.
        double size1 = rt.getValue(ResultsTable.AREA, 0); // nucleus 1 area
        // Rows 1 and 2 of rt describe larger regions measured around the same point, and the
        // arithmetic below treats them as nested inside row 0.
        double mean1 = rt.getValue(ResultsTable.MEAN, 0); // nucleus 1 mean
        double size2=0, mean2=0;
        double size3=0, mean3=0;
        double contrast = 0;
        if(!fixBackground)
        {
            size2 = rt.getValue(ResultsTable.AREA, 1); // nucleus 2
            mean2 = rt.getValue(ResultsTable.MEAN, 1); 
            size3 = rt.getValue(ResultsTable.AREA, 2); // nucleus 3
            mean3 = rt.getValue(ResultsTable.MEAN, 2);
            // Turns the raw means into means of the ring between two nested regions by
            // differencing their intensity sums. mean3 must be computed first, while mean2 and
            // size2 still hold raw values. Example: size1=100, mean1=50, size2=300, mean2=30 gives
            // ring mean2 = (9000-5000)/200 = 20 and ring size2 = 200.
            mean3 = (mean3*size3 - mean2*size2)/(size3-size2);
            mean2 = (mean2*size2 - mean1*size1)/(size2-size1);
            size3 = size3 - size2;
            size2 = size2 - size1;
            // Calculated the T-test
            double sd1 = rt.getValue(ResultsTable.STD_DEV, 0);
            double sd3 = rt.getValue(ResultsTable.STD_DEV, 2);
            double m = mean1 - mean3;
            double s = sd1*sd1/size1 
                     + sd3*sd3/size3;
            double tt = m/s;
            contrast = tt;
        }
        else
        {
            // With a fixed background the given value stands in for the outer ring mean, and sizes
            // 2 and 3 stay 0, so SUM2 and SUM3 are 0.
            mean3 = valueBackground;
        }        
        double mini = info.getRescaleMin(t)-1;
        double maxi = info.getRescaleMax(t); 

        results[TIME][t] = IJ.d2s(t*timeLapse,0); // time information
        double x = rt.getValue(ResultsTable.X_CENTROID, 0); // centroid
        double y = rt.getValue(ResultsTable.Y_CENTROID, 0); 

        double dtx=0., dty=0.;
        // The previous frame's centroid cells are "" until that frame is measured. The parse then
        // throws, the exception is swallowed, and dtx and dty stay 0.
        try
        {
            if(t-1>=0)
            {
                dtx = Double.parseDouble(results[XC][t-1]); // displacement
                dty = Double.parseDouble(results[YC][t-1]); // displacement
            }
        }
        catch(Exception e)
        {
        }
        results[XC][t] = IJ.d2s(x,1); 
        results[YC][t] = IJ.d2s(y,1);
        results[AREA1][t] = IJ.d2s(size1,0);
        results[AREA2][t] = IJ.d2s(size2,0);
        results[AREA3][t] = IJ.d2s(size3,0);
        results[MEAN1][t] = IJ.d2s(mean1,0); 
        results[MEAN2][t] = IJ.d2s(mean2,0);
        results[MEAN3][t] = IJ.d2s(mean3,0);
        results[SUM1][t] = IJ.d2s(mean1*size1,0); // SUM nucleus 1
        results[SUM2][t] = IJ.d2s(mean2*size2,0);
        results[SUM3][t] = IJ.d2s(mean3*size3,0);
        // Expression is nucleus mean minus outer-ring or background mean, clamped at 0. For
        // example, mean1=50 and mean3=60 store "0.0".
        double express = mean1 - mean3;
        express = express<0?0:express;
        results[EXPRESS][t] = IJ.d2s(express,1); // Expression
        results[MIN1][t] = IJ.d2s(rt.getValue(ResultsTable.MIN, 0), 0); // min before
        results[MAX1][t] = IJ.d2s(rt.getValue(ResultsTable.MAX, 0), 0); // max before
        results[STDEV1][t] = IJ.d2s(rt.getValue(ResultsTable.STD_DEV, 0),2);
        // Granule energy is normalised by the squared nucleus mean and scaled by 1000. For
        // example, energy 5000 with mean1=100 gives 5000/10000*1000 = "500.0000".
        results[GRANULES1][t] = IJ.d2s(energyGranules[t] / mean1 / mean1 * 1000, 4);
        results[PREPROCESS_MIN][t] = IJ.d2s(mini,0);
        results[PREPROCESS_MAX][t] = IJ.d2s(maxi,0);
        // The boolean division flag is stored as "1" or "0".
        results[DIVISION][t] = "" + (division[t] ? 1:0);
        
    }   

    /**
     * Set the contrast associated to the measurement;
     */
    public void setContrast(int t, double contrast)
    {
        results[CONTRAST][t] = IJ.d2s(contrast,1); // Contrast 
    }
       
    /**
     * Edit the resultats by calculating the variation of the direction
     */
    public void analyzeResults()
    {
        // Missing or unparsable centroids become -1, which the window scan below treats as a gap.
        float [] xc = new float[info.nt];
        float [] yc = new float[info.nt];
        for(int t=0; t<info.nt; t++)
        {
            try
            {
                xc[t] = Float.parseFloat(results[XC][t]);
                yc[t] = Float.parseFloat(results[YC][t]);
            }
            catch(Exception e)
            {
                xc[t] = -1.f;
                yc[t] = -1.f;
            }
        }
        float [] d = new float[5];
        float [] x = new float[5];
        float [] y = new float[5];
        float [] fitx = null;
        float [] fity = null;
        // Each window covers frames t-2..t+2, so the first two and last two frames never receive
        // DIRECTION, VARDIR or DISPL.
        for(int t=2; t<info.nt-2; t++)
        {
            d[0] = 0.f; // init displacement
            int k;
            // Stops at the first gap in the window. k reaches 3 only when all five centroids are
            // present.
            for(k=-2; (k<=2)&&(xc[k+t]!=-1.f); k++) ;
            if(k==3)
            {
                // Perfect information
                for(k=-2; k<=2; k++)
                {
                    x[k+2] = xc[t+k];
                    y[k+2] = yc[t+k];
                }
                d[k] = 0;
                for(k=1; k<=4; k++) 
                {
                    // cumulative distance between consecutive points
                    double px = x[k] - x[k-1];
                    double py = y[k] - y[k-1];
                    d[k] = d[k-1] + (float)Math.sqrt(px*px + py*py);
                }
                // Fits x and y separately against cumulative path length. Elements 4 and 5 of each
                // fit are the fitted values at the window's start and end.
                fitx = fitLinear(d, x);
                fity = fitLinear(d, y);
                double theta;
                // Direction in degrees of the fitted line from the window start to its end, in the
                // range -180 to 180.
                theta = Math.atan2(fity[5]-fity[4], fitx[5]-fitx[4])*180./Math.PI;
                results[DIRECTION][t] = IJ.d2s(theta,1); // theta
                // Sum of the squared residuals of both fits, so a straighter path gives a smaller
                // value.
                results[VARDIR][t] = IJ.d2s(fitx[3] + fity[3], 2);
                // Example: steady 2 px steps give d[4] = 8 and DISPL 2.00.
                results[DISPL][t] = IJ.d2s(d[4]/4.f,2); // displacement
            }
        }
    }
    
    /**
     * Compute the linearity of a vector.
     */
    private float[] fitLinear(float [] x, float [] y)
    {
        // Ordinary least squares fit of y = a + b*x, accumulated in float.
        float sumx = 0.f;
        float sumy = 0.f;
        float sumxx = 0.f;
        float sumxy = 0.f;

        // Straight line regression
        int nb = x.length;
        for(int k=0; k<nb; k++) 
        {
            sumx += x[k];
            sumxx += x[k]*x[k];
            sumy += y[k];
            sumxy += x[k]*y[k];
        }
        float dispx = nb*sumxx - sumx*sumx;
        float [] res = new float[6];
        // dispx is 0 when all x are equal. For example, a centroid that does not move over five
        // frames makes every d zero, the result stays all zeros, and the caller's atan2(0,0)
        // yields a direction of 0.
        if(dispx != 0) 
        {
            float b = (nb*sumxy - sumx*sumy)/dispx;
            float a = (sumy*sumxx - sumx*sumxy)/dispx;
            float theta = (float)(Math.atan(b)*180./Math.PI);

            // Optimality criterion
            float error = 0.f;
            for(int k=0; k<nb; k++) 
            {
                error += (y[k] - a - b*x[k])*(y[k] - a - b*x[k]);
            }
            // graphic info
            float start = a;
            // Fitted y at the last x. start is the fitted value at x=0, which is the first point
            // when x is cumulative distance.
            float end = a + b*x[nb-1];
            // results
            res[0] = a; // ordinate at center
            res[1] = b; // slope
            res[2] = theta; // angle
            res[3] = error;
            res[4] = start;
            res[5] = end;
        }
        return res;
    }
    
    /**
     * Multiplot the results.
     * 
     */
    public void plotMeasure(String input, boolean expert, WalkBar walk)
    {
        // Frame indices serve as the shared x axis of all three curves.
        float [] frame = new float[info.nt];
        for(int i=0; i<info.nt; i++) frame[i] = i;
        float [] meas = new float[info.nt];
        float [] displ = new float[info.nt];
        float [] vardir = new float[info.nt];
        float measMax = -Float.MAX_VALUE;
        float displMax = -Float.MAX_VALUE;
        for(int t=0; t<info.nt; t++)
        {
            try
            {
                meas[t] = Float.parseFloat(results[EXPRESS][t]);
                displ[t] = Float.parseFloat(results[DISPL][t]);

                // At t=0 the t-1 index throws and the exception is caught. Any row whose DISPL or
                // DIRECTION is still "" stops at that parse, so its later fields stay 0.
                vardir[t] = Float.parseFloat(results[DIRECTION][t]) 
                          - Float.parseFloat(results[DIRECTION][t-1]);
                // DIRECTION holds degrees, so the change is wrapped by 180.
                while(vardir[t]>180) vardir[t] = vardir[t] - 180;
                while(vardir[t]<0) vardir[t] = vardir[t] + 180;
            }
            catch(Exception e)
            {
            }
        }
        float [] scale = new float[info.nt];
        double ratio = Math.floor(measMax/displMax / 5.) * 5.;
        if(ratio<1) ratio = 1;
        // The initial series given to PlotWindow is all zeros except 300 at frame 0.
        scale[0] = 300;
        ratio = 50.;
        for(int t=0; t<info.nt; t++)
        {
            // Displacement is multiplied by 50 to match the "50*pix" axis label.
            displ[t] = (float)(displ[t]*ratio);
        }
        String source = "- " + input;
        PlotWindow plot = new PlotWindow("[" + dataName + "]" + source,
            "Red:Intensity /// Blue:Displacement [50*pix] /// Green:Var. direction [degree]",
            "0 degree at 180",
            frame,
            scale);
        plot.setColor(Color.red);
        plot.addPoints(frame, meas, PlotWindow.LINE);
        plot.setColor(Color.blue);
        plot.addPoints(frame, displ, PlotWindow.LINE);
        plot.setColor(Color.green);
        plot.addPoints(frame, vardir, PlotWindow.LINE);
        plot.draw();
        walk.finish("Show Measurement");
    }
    
    /**
     * Display the results in a formated table
     * 
     */
    public void showMeasure(String input, boolean expert, WalkBar walk)
    {
        // Transposes the table, so JTable rows are frames and columns are the result kinds in
        // heading order.
        Object [][] dataTable = new Object[info.nt][heading.length];
        for(int t=0; t<info.nt; t++)
        {
            for(int i=0; i<NBRESULTS; i++)
            {
                dataTable[t][i] = results[i][t] + "";
            } 
        }
        JTable jtable = new JTable(dataTable, heading);
        jtable.setPreferredSize(new Dimension(900,400));
        JScrollPane scrollPane = new JScrollPane(jtable);
        scrollPane.setPreferredSize(new Dimension(900,400));
        JFrame frame = new JFrame(input);
        frame.setPreferredSize(new Dimension(900,400));
        frame.add(scrollPane);
        frame.pack();
        frame.setVisible(true);
        walk.finish("Show Measurement");
    }
    
    /**
     * Save the initial positions and the measurements into a CSV file
     */
    public void saveMeasure(String input, boolean expert, Data data, WalkBar walk)
    {
        // The input label appears in the file name only in expert mode.
        String source = expert ? "- " + input:"";
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String stamp = dateformat.format(new Date());
        // The timestamp, at one-second resolution, keeps successive saves from overwriting each
        // other.
        String filename = info.path + "M-" + dataName + "-" + source + stamp + ".csv";
        FileOutputStream fos;
        PrintWriter pw;
        BufferedOutputStream bos;
        try
        {
            String s = "";
            fos = new FileOutputStream(filename);
            bos = new BufferedOutputStream(fos);
            pw = new PrintWriter(bos);
            pw.println("Initial Positions");
            Vector shapeInit;
            // Each element is cast to PositionTime, and its frame and rounded centre are written
            // as one CSV line.
            shapeInit = data.getInitPositions();
            int ni = shapeInit.size();
                s = "Frame"+ "," + "XC [px]" + "," + "YC [px]";
            pw.println(s);
            for(int i=0; i<ni; i++)
            {
                PositionTime p = (PositionTime)shapeInit.get(i);
                s = p.t + "," + IJ.d2s(p.center.x,0) + "," 
                            + IJ.d2s(p.center.y,0);
                pw.println(s);                            
            }
            pw.println("");
            pw.println("Measurements");
            s = "";
            // Header and data lines both end with a trailing comma, one field per result kind.
            for(int i=0; i<NBRESULTS; i++)
            {
                s = s + heading[i] + ",";
            }
            pw.println(s);
            for(int t=0; t<info.nt; t++)
            {
                s = "";
                for(int i=0; i<NBRESULTS; i++)
                {
                    s = s + results[i][t] + ",";
                }
                pw.println(s);
            }
            // Closing the PrintWriter flushes the buffered stream into the file.
            pw.close();
        }
        catch(IOException ex)
        {
            // On an I/O error the exception text is written to the ImageJ log and the progress bar
            // is not finished.
            IJ.write("" + ex);
            return;
        }
        walk.finish("Save in " + filename);
    }
    
}
