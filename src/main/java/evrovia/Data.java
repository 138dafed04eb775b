package evrovia;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * This class holds the positions of a track at each time of a sequence.
 */
public class Data {
    /** status of the position not sets */
    public static final int NONE = 0x00;
    /** status of the position manually set */
    public static final int MANUAL = 0x01;
    /** status of the position roughly estimated */
    public static final int ESTIMATE = 0x04;
    /** status of the position traced */
    private static final int TRACE = 0x08;
    /** status of the position shaped */
    private static final int SHAPE = 0x10;
    /** status of the position smoothed */
    private static final int SMOOTH = 0x20;
    /** status of the position refined */
    private static final int REFINE = 0x40;
    /** status of the position measured */
    private static final int MEASURE = 0x80;
    /** status of the positions */
    public int[] done;
    /** status of optimization of the positions */
    public int[] optimized;
    /** estimated positions */
    public PositionTime[] estimate;
    /** tracing positions */
    public PositionTime[] trace;
    /** segmentation positions */
    public PositionTime[] shape;
    /** smoothed positions */
    public PositionTime[] smooth;
    /** refined positions */
    public PositionTime[] refine;
    /** measurements 1 */
    public PositionTime[] measure1;
    /** measurements 2 */
    public PositionTime[] measure2;
    /** measurements 3 */
    public PositionTime[] measure3;
    /** cell division */
    public boolean[] division;
    /** energy due to granules */
    public float[] energyGranules;
    /** rectangular enveloppe */
    public Rectangle[] enveloppe;
    /** number of time nodes */
    private int nt;
    /** number of node */
    private int nnodes;
    /** name of the data */
    private String name;

    /**
     * Constructor of the class.
     *
     * @param name: name of the data
     * @param nt: number of time nodes
     * @param nnodes: number of node
     */
    public Data(String name, int nt, int nnodes) {
        this.nt = nt;
        this.nnodes = nnodes;
        this.name = name;

        // create arrays
        estimate = new PositionTime[nt];
        trace = new PositionTime[nt];
        shape = new PositionTime[nt];
        smooth = new PositionTime[nt];
        refine = new PositionTime[nt];
        measure1 = new PositionTime[nt];
        measure2 = new PositionTime[nt];
        measure3 = new PositionTime[nt];
        enveloppe = new Rectangle[nt];
        division = new boolean[nt];
        energyGranules = new float[nt];
        for (int t = 0; t < nt; t++) division[t] = false;

        done = new int[nt];
        optimized = new int[nt];
    }

    /**
     * This method initializes the shape.
     * Every shaped is erased.
     */
    public void initShape() {
        for (int t = 0; t < nt; t++) {
            // A manual mark survives, ESTIMATE and TRACE are set, and SHAPE, SMOOTH, REFINE and
            // MEASURE are cleared. For example, 0x59 (MANUAL|TRACE|SHAPE|REFINE) becomes 0x0D.
            // optimized[] is left untouched. Setting a flag alone does not make isEstimated or
            // isTraced true, because both also require a non-null array entry.
            done[t] =  (((done[t] & MANUAL) == MANUAL) ? MANUAL : NONE) +
                        ESTIMATE +
                        TRACE;
        }
    }

    /** This method toggles the lock mark in front of the name */
    public void toggleLock() {
        // The lock state lives only in the "* " prefix of the name. Passing rename() a name that
        // starts with "* " therefore also locks the track.
        if (isLock()) name = name.substring(2, name.length());
        else name = "* " + name;
    }

    /** This method returns if the track is locked */
    public boolean isLock() {return (name.startsWith("* "));}

    /** This method renames a data */
    public void rename(String name) {this.name = name;}

    /** This method returns the number of nodes */
    public int getNumberNodes() {return nnodes;}

    /** This method returns the name of the data */
    public String getName() {return name;}

    /**
     * This method allows to know if the position at the time t has been set manually.
     *
     * @param t: time of the position
     */
    public boolean isManual(int t) {
        // Each status getter checks the range and null first, so any t may be passed.
        if (t < 0) return false;
        if (t >= nt) return false;
        if (estimate[t] == null) return false;
        if ((done[t] & MANUAL) == MANUAL) return true;
        return false;
    }

    /**
     * This method allows to know if the "trace" position at the time t has been optimized.
     *
     * @param t: time of the position
     */
    public boolean isOptimizedTracing(int t) {
        return false;
    }

    /**
     * This method allows to know if the "estimated" position at the time t has been estimated.
     *
     * @param t: time of the position
     */
    public boolean isEstimated(int t) {
        if (t < 0) return false;
        if (t >= nt) return false;
        if (estimate[t] == null) return false;
        if ((done[t] & ESTIMATE) == ESTIMATE) return true;
        return false;
    }

    /**
     * This method allows to know if the "trace" position at the time t has been traced.
     *
     * @param t: time of the position
     */
    public boolean isTraced(int t) {
        if (t < 0) return false;
        if (t >= nt) return false;
        if (trace[t] == null) return false;
        if ((done[t] & TRACE) == TRACE) return true;
        return false;
    }

    /**
     * This method allows to know if the "shape" position at the time t has been shaped.
     *
     * @param t: time of the position
     */
    public boolean isShaped(int t) {
        if (t < 0) return false;
        if (t >= nt) return false;
        if (shape[t] == null) return false;
        if ((done[t] & SHAPE) == SHAPE) return true;
        return false;
    }

    /**
     * This method allows to know if the "smooth" position at the time t has been smoothed.
     *
     * @param t: time of the position
     */
    public boolean isSmoothed(int t) {
        if (t < 0) return false;
        if (t >= nt) return false;
        if (smooth[t] == null) return false;
        if ((done[t] & SMOOTH) == SMOOTH) return true;
        return false;
    }

    /**
     * This method allows to know if the "refine" position at the time t has been refined.
     *
     * @param t: time of the position
     */
    public boolean isRefined(int t) {
        if (t < 0) return false;
        if (t >= nt) return false;
        if (refine[t] == null) return false;
        if ((done[t] & REFINE) == REFINE) return true;
        return false;
    }

    /**
     * This method allows to know if the "measure" position at the time t has been measured.
     *
     * @param t: time of the position
     */
    public boolean isMeasured(int t) {
        if (t < 0) return false;
        if (t >= nt) return false;
        if (measure1[t] == null) return false;
        if ((done[t] & MEASURE) == MEASURE) return true;
        return false;
    }

    /**
     * This method allows to know if the "trace" has been optimized at the time t.
     *
     * @param t: time
     */
    public boolean isOptimizedTrace(int t) {
        if (t < 0) return false;
        if (t >= nt) return false;
        if (trace[t] == null) return false;
        // This reads the flag held by the PositionTime itself, not the TRACE bit that
        // setTracePosition puts into optimized[].
        return trace[t].optimizedTracing;
    }

    /**
     * This method allows to know if the "shape" has been optimized at the time t.
     *
     * @param t: time
     */
    public boolean isOptimizedShape(int t) {
        if (t < 0) return false;
        if (t >= nt) return false;
        if (shape[t] == null) return false;
// Both the done and optimized SHAPE bits must be set. An optimized bit left from before, with done
// cleared, counts as not optimized.
if (((done[t] & SHAPE) == SHAPE) &&
    ((optimized[t]  & SHAPE) == SHAPE)) return true;
        return false;
    }

    /**
     * This method allows to know if the "refine" has been optimized at the time t.
     *
     * @param t: time
     */
    public boolean isOptimizedRefine(int t) {
        if (t < 0) return false;
        if (t >= nt) return false;
        if (refine[t] == null) return false;
if (((done[t]      & REFINE) == REFINE) &&
            ((optimized[t] & REFINE) == REFINE))
            return true;
        return false;
    }

    /** This method erases all the position at the time t */
    public void resetPosition(int t) {
        // The stored positions are kept; only the flags are cleared, so every status getter
        // reports false for t. A t outside 0..nt-1 throws ArrayIndexOutOfBoundsException.
        done[t] = 0;
        optimized[t] = 0;
    }

    /** This method erases all the positions */
    public void resetAll() {
        for (int t = 0; t < nt; t++) {
            done[t] = 0;
            optimized[t] = 0;
        }
    }
    /** This method returns all the positions set manually */
    public Vector getInitPositions() {
        Vector list = new Vector();
        // Entries come from shape, not estimate, in time order, so a manual time that was never
        // shaped contributes null.
        for (int t = 0; t < nt; t++)
            if ((done[t] & MANUAL) == MANUAL) list.add(shape[t]);

        return list;
    }

    /** This method returns the minimum and maximum values of the shapes */
    public double[] getMinMaxShapeValue() {
        // With no shaped time the result is {Double.MAX_VALUE, -Double.MAX_VALUE}, with min above
        // max. -MAX_VALUE is used because Double.MIN_VALUE is the smallest positive value.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        for (int t = 0; t < nt; t++) {
            if (isShaped(t)) {
                if (shape[t].valueShaped < min) min = shape[t].valueShaped;
                if (shape[t].valueShaped > max) max = shape[t].valueShaped;
            }
        }

        double[] res = {min, max};
        return res;
    }
    /**
     * This method sets a manual position to the array.
     * The position is located at the time pos.t.
     *
     * @param pos: data to set
     * @param status: status bits to add, such as MANUAL
     */
    public void setManualPosition(PositionTime pos, int status) {
        estimate[pos.t] = pos.duplicate();
        // status is OR-ed in, so earlier bits at pos.t are kept.
        // pos.t must lie in 0..nt-1.
        done[pos.t] = done[pos.t] | status;
    }

    /**
     * This method sets an estimated position to the array.
     * The position is located at the time pos.t.
     *
     * @param pos: data to set
     */
    public void setLinearPosition(PositionTime pos) {
        estimate[pos.t] = pos.duplicate();
        done[pos.t] = done[pos.t] | ESTIMATE;
        // A linear estimate also counts as optimized for ESTIMATE.
        optimized[pos.t] = optimized[pos.t] | ESTIMATE;
    }

    /**
     * This method sets a traced position to the array.
     * The position is located at the time pos.t
     *
     * @param pos: data to set
     * @param rect: rectangular enveloppe
     * @param optimal: boolean to tell if this position has been optimized
     */
    public void setTracePosition(PositionTime pos, Rectangle rect, boolean optimal) {
        trace[pos.t] = pos.duplicate();
        done[pos.t] = done[pos.t] | TRACE;
        // The rectangle is stored by reference.
        enveloppe[pos.t] = rect;
        // Bits are only ever OR-ed in. Passing optimal = false leaves an optimized bit set by an
        // earlier call.
        if (optimal) optimized[pos.t] = optimized[pos.t] | TRACE;
    }

    /**
     * This method sets a shaped position to the array.
     * The position is located at the time pos.t
     *
     * @param pos: data to set
     * @param optimal: boolean to tell if this position has been optimized
     */
    public void setShapePosition(PositionTime pos, boolean optimal) {
        shape[pos.t] = pos.duplicate();
        done[pos.t] = done[pos.t] | SHAPE;
        if (optimal) optimized[pos.t] = optimized[pos.t] | SHAPE;
    }
    /**
     * This method sets a refined position to the array.
     * The position is located at the time pos.t
     *
     * @param pos: data to set
     * @param optimal: boolean to tell if this position has been optimized
     */
    public void setRefinePosition(PositionTime pos, boolean optimal) {
        refine[pos.t] = pos.duplicate();
        done[pos.t] = done[pos.t] | REFINE;
        if (optimal) optimized[pos.t] = optimized[pos.t] | REFINE;
    }

    /**
     * This method sets a smoothed position to the array.
     * The position is located at the time pos.t
     *
     * @param pos: data to set
     * @param optimal: boolean to tell if this position has been optimized
     */
    public void setSmoothPosition(PositionTime pos, boolean optimal) {
        smooth[pos.t] = pos.duplicate();
        done[pos.t] = done[pos.t] | SMOOTH;
        if (optimal ) optimized[pos.t] = optimized[pos.t] | SMOOTH;
    }

    /**
     * This method sets the positions of the measurements
     *
     * @param pos1: measurement 1
     * @param pos2: measurement 2
     * @param pos3: measurement 3
     */
    public void setMeasurePosition(PositionTime pos1, PositionTime pos2, PositionTime pos3) {
        // Null measurements are skipped. Only pos1 sets MEASURE, matching isMeasured, which checks
        // measure1 alone.
        if (pos1 != null) measure1[pos1.t] = pos1.duplicate();
        if (pos2 != null) measure2[pos2.t] = pos2.duplicate();
        if (pos3 != null) measure3[pos3.t] = pos3.duplicate();
        if (pos1 != null) done[pos1.t] = done[pos1.t] | MEASURE;
    }
}
