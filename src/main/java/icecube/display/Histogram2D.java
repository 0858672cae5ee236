/*
 * Accumulates counts or weights on a grid of two variables, where each axis is split into
 * equal-width bins from its minimum (inclusive) to its maximum (exclusive). Samples come in
 * through increment, incrementAsync or add. Values that miss the grid go into a separate
 * out-of-bounds total, and a grand total sums every entry. The grid can then be read back as bin
 * contents, extremes, partial-range sums and bin centres, or turned into a path of scaled squares,
 * tab-separated text, or a scaled or rebinned copy. Filling and reading methods synchronize on the
 * instance, except incrementAsync and the label accessors.
 */
package icecube.display;

import java.awt.geom.GeneralPath;
import java.io.PrintStream;

/**
 * 2-dimensional histogramming routines.
 **/
public class Histogram2D {

    // binning
    private int nbins1, nbins2;
    /**
     * dx1 and dx2 are bin widths, recomputed as (max - min) / nbins whenever a range is set. Every
     * bin index and bin centre is derived from them.
     */
    private double x1min, x1max, x2min, x2max, dx1, dx2;
    /**
     * Contents indexed as [x1 bin][x2 bin]. Each constructor allocates it, and each resetBins
     * replaces it with a zeroed array.
     */
    private double y[][] = null;
    /**
     * ytot sums every entry, including those counted in outOfBounds. Apart from rounding, ytot
     * minus outOfBounds equals the sum of the grid.
     */
    private double outOfBounds, ytot;

    // text information
    private String title = "";
    private String x1Name = "";
    private String x2Name = "";
    private String x1Units = "";
    private String x2Units = "";


    private double ln10;

    /**
     * Checked exception for a bin index or summing range outside the grid. Because it is an inner
     * class, each instance belongs to a Histogram2D instance.
     */
    public class Failure extends Exception {
        public Failure(String msg) {
            super(msg);
        }
    }

    /**
     * nbins1 must be at least 1, nbins2 at least 2, and each minimum strictly below its maximum,
     * or IllegalArgumentException is thrown. For example, nbins1=4 over 0..2 gives dx1=0.5.
     */
    public Histogram2D(int nbins1, double x1min, double x1max,
                       int nbins2, double x2min, double x2max) {
        if ((nbins1 < 1) || (x1min >= x1max) || (nbins2 < 2) || (x2min >= x2max))
            throw new IllegalArgumentException("invalid nbins1=" + nbins1 +
                                               ",x1min=" + x1min + ",x1max=" + x1max +
                                               ", nbins2=" + nbins2 + ",x2min=" + x2min +
                                               ",x2max=" + x2max);
        y = new double[nbins1][nbins2];
        this.nbins1 = nbins1;
        this.x1min = x1min;
        this.x1max = x1max;
        dx1 = (x1max - x1min) / nbins1;

        this.nbins2 = nbins2;
        this.x2min = x2min;
        this.x2max = x2max;
        dx2 = (x2max - x2min) / nbins2;

        outOfBounds = 0.0;
        ytot = 0.0;

        ln10 = Math.log(10.0);
    }

    /**
     * The labels are only stored and returned. copy, emptyCopy and rebin pass them on to the new
     * histogram.
     */
    public Histogram2D(String title, 
                       String x1Name, String x1Units, int nbins1, double x1min, double x1max,
                       String x2Name, String x2Units, int nbins2, double x2min, double x2max) {
        this(nbins1, x1min, x1max, nbins2, x2min, x2max);
        this.title = title;
        this.x1Name = x1Name;
        this.x1Units = x1Units;
        this.x2Name = x2Name;
        this.x2Units = x2Units;
    }


    /**
     * Gives the copy its own arrays, so later filling of either histogram leaves the other
     * unchanged.
     */
    public Histogram2D(Histogram2D h) {
        if (h.y == null)
            throw new Error("Histogram2D was not initialized.");

        nbins1 = h.nbins1;
        x1min = h.x1min;
        x1max = h.x1max;
        dx1 = (x1max - x1min) / nbins1;

        nbins2 = h.nbins2;
        x2min = h.x2min;
        x2max = h.x2max;
        dx2 = (x2max - x2min) / nbins2;

        y = new double[nbins1][nbins2];
        for (int i = 0; i < y.length; i++) {
            System.arraycopy(h.y[i], 0, y[i], 0, y[0].length);
        }

        outOfBounds = h.outOfBounds;
        ytot = h.ytot;

        title = h.title;
        x1Name = h.x1Name;
        x1Units = h.x1Units;
        x2Name = h.x2Name;
        x2Units = h.x2Units;

        ln10 = h.ln10;
    }

    /**
     * Same rules as the first constructor. All contents and totals are discarded, and only the
     * labels survive.
     */
    public synchronized void resetBins(int nbins1, double x1min, double x1max,
                                       int nbins2, double x2min, double x2max) {
        if ((nbins1 < 1) || (x1min >= x1max) || (nbins2 < 2) || (x2min >= x2max))
            throw new IllegalArgumentException("invalid nbins1=" + nbins1 +
                                               ",x1min=" + x1min + ",x1max=" + x1max +
                                               ", nbins2=" + nbins2 + ",x2min=" + x2min +
                                               ",x2max=" + x2max);
        y = new double[nbins1][nbins2];
        this.nbins1 = nbins1;
        this.x1min = x1min;
        this.x1max = x1max;
        dx1 = (x1max - x1min) / nbins1;

        this.nbins2 = nbins2;
        this.x2min = x2min;
        this.x2max = x2max;
        dx2 = (x2max - x2min) / nbins2;

        outOfBounds = 0.0;
        ytot = 0.0;
    }

    /**
     * Keeps the current binning but starts over with an empty grid and zero totals.
     */
    public synchronized void resetBins() {
        y = new double[nbins1][nbins2];
        outOfBounds = 0.0;
        ytot = 0.0;
    }

    /**
     * A point counts only if min <= x < max on both axes. ytot rises on every call, whether or not
     * the point lands in a bin.
     */
    public synchronized void increment(double x1, double x2) {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        ytot++;

        if (x1 < x1min) outOfBounds++;
        else if (x1 >= x1max) outOfBounds++;
        else if (x2 < x2min) outOfBounds++;
        else if (x2 >= x2max) outOfBounds++;
        else {
            // Truncation picks the bin. For example, with x1min=0 and dx1=0.5, x1=1.3 gives 2.6,
            // so i1 is 2.
            int i1 = (int) ((x1 - x1min) / dx1);
            int i2 = (int) ((x2 - x2min) / dx2);
            // Catches a quotient that rounds up to nbins for a value just below the maximum, so
            // the array index never overflows.
            if ((i1 >= nbins1) || (i2 >= nbins2)) {
                outOfBounds++;
            }
            else {
                y[i1][i2]++;
            }
        }
    }

    /**
     * The weight is added unchanged, so zero and negative weights go through the same routing.
     */
    public synchronized void increment(double x1, double x2, double weight) {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        ytot += weight;

        if (x1 < x1min) outOfBounds += weight;
        else if (x1 >= x1max) outOfBounds += weight;
        else if (x2 < x2min) outOfBounds += weight;
        else if (x2 >= x2max) outOfBounds += weight;
        else {
            int i1 = (int) ((x1 - x1min) / dx1);
            int i2 = (int) ((x2 - x2min) / dx2);
            if ((i1 >= nbins1) || (i2 >= nbins2)) {
                outOfBounds += weight;
            }
            else {
                y[i1][i2] += weight;
            }
        }
    }

    public synchronized void increment(double[] x1List, double[] x2List) {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        // Mismatched lengths throw before any total changes, so a rejected call leaves the
        // histogram as it was.
        if (x1List.length != x2List.length) {
            throw new IllegalArgumentException("x1List, x2List do not match:" +
                                               " x1List.length=" + x1List.length +
                                               ", x2List.length=" + x2List.length);
        }

        // ytot is raised once by the number of points, and each point is then routed exactly as in
        // the single-point increment.
        ytot += x1List.length;

        for (int i = x1List.length - 1; i >= 0; i--) {
            double x1 = x1List[i];
            double x2 = x2List[i];
            if (x1 < x1min) outOfBounds++;
            else if (x1 >= x1max) outOfBounds++;
            else if (x2 < x2min) outOfBounds++;
            else if (x2 >= x2max) outOfBounds++;
            else {
                int i1 = (int) ((x1 - x1min) / dx1);
                int i2 = (int) ((x2 - x2min) / dx2);
                if ((i1 >= nbins1) || (i2 >= nbins2)) {
                    outOfBounds++;
                }
                else {
                    y[i1][i2]++;
                }
            }
        }
    }

    /**
     * Takes bin indexes directly instead of coordinates. Any index outside 0..nbins-1 on either
     * axis counts as out of bounds.
     */
    public void incrementAsync(int bin1, int bin2) {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        // not synchronized
        ytot++;

        if (bin1 < 0) outOfBounds++;
        else if (bin1 >= nbins1) outOfBounds++;
        else if (bin2 < 0) outOfBounds++;
        else if (bin2 >= nbins2) outOfBounds++;
        else y[bin1][bin2]++;
    }

    public void incrementAsync(int bin1, int bin2, double weight) {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        // not synchronized
        ytot += weight;

        if (bin1 < 0) outOfBounds += weight;
        else if (bin1 >= nbins1) outOfBounds += weight;
        else if (bin2 < 0) outOfBounds += weight;
        else if (bin2 >= nbins2) outOfBounds += weight;
        else y[bin1][bin2] += weight;
    }

    /**
     * Binning must match exactly, since doubles are compared with !=. The labels of h are ignored.
     */
    public synchronized void add(Histogram2D h) {
        if ((y == null) || (h.y == null))
            throw new Error("Histogram2D was not initialized.");

        if ((h.nbins1 != nbins1) || (h.x1min != x1min) || (h.x1max != x1max) ||
            (h.nbins2 != nbins2) || (h.x2min != x2min) || (h.x2max != x2max))
            throw new Error("Binning doesn't match.");

        outOfBounds += h.outOfBounds;
        ytot += h.ytot;
        for (int i1 = 0; i1 < nbins1; i1++) {
            for (int i2 = 0; i2 < nbins2; i2++) {
                y[i1][i2] += h.y[i1][i2];
            }
        }
    }

    /**
     * Scales h's grid and both of its totals by weight before adding them. A weight of -1, for
     * example, subtracts h.
     */
    public synchronized void add(Histogram2D h, double weight) {
        if ((y == null) || (h.y == null))
            throw new Error("Histogram2D was not initialized.");

        if ((h.nbins1 != nbins1) || (h.x1min != x1min) || (h.x1max != x1max) ||
            (h.nbins2 != nbins2) || (h.x2min != x2min) || (h.x2max != x2max))
            throw new Error("Binning doesn't match.");

        outOfBounds += h.outOfBounds * weight;
        ytot += h.ytot * weight;
        for (int i1 = 0; i1 < nbins1; i1++) {
            for (int i2 = 0; i2 < nbins2; i2++) {
                y[i1][i2] += h.y[i1][i2] * weight;
            }
        }
    }

    /**
     * Scales against the fullest bin, so that bin fills its whole cell. If every bin is 0, frac is
     * 0/0, which is NaN, so no squares are drawn.
     */
    public synchronized GeneralPath makePath() {
        return makePath(getNMax());
    }

    /**
     * Draws one square per bin, centred in the bin cell. Its side is sqrt(content / yMax) times
     * the cell size, so its area grows linearly with content. For example, content 25 with yMax
     * 100 gives a side of 0.5, running from x1 + 0.25*dx1 to x1 + 0.75*dx1.
     */
    public synchronized GeneralPath makePath(double yMax) {
        if (y == null) throw new Error("Histogram2D was not initialized.");

        GeneralPath gp = new GeneralPath();
        float x1A=0.0f, x1B=0.0f, x2A=0.0f, x2B=0.0f;

        double x1 = x1min;
        for (int i1 = 0; i1 < nbins1; i1++) {
                double x2 = x2min;
                for (int i2 = 0; i2 < nbins2; i2++) {
                        double frac = y[i1][i2] / yMax;
                        // Bins with zero or negative content, or NaN content, draw nothing.
                        if (frac > 0.0) {
                                double sqrtFrac = Math.sqrt(frac);
                                // A bin above yMax is capped at the full cell, so squares never
                                // spill into neighbouring bins.
                                if (sqrtFrac > 1.0) {
                                        x1A = (float) x1;
                                        x1B = (float) (x1 + dx1);
                                        x2A = (float) x2;
                                        x2B = (float) (x2 + dx2);
                                } else {
                                        x1A = (float) (x1 + 0.5 * dx1 * (1.0 - sqrtFrac));
                                        x1B = (float) (x1 + 0.5 * dx1 * (1.0 + sqrtFrac));
                                        x2A = (float) (x2 + 0.5 * dx2 * (1.0 - sqrtFrac));
                                        x2B = (float) (x2 + 0.5 * dx2 * (1.0 + sqrtFrac));
                                }
                                // Each bin adds its own closed rectangle subpath, so squares of
                                // different bins stay separate in the path.
                                gp.moveTo(x1A, x2A);
                                gp.lineTo(x1A, x2B);
                                gp.lineTo(x1B, x2B);
                                gp.lineTo(x1B, x2A);
                                gp.lineTo(x1A, x2A);
                        }
                        x2 += dx2;
                }
                x1 += dx1;
        }
        return gp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setX1Name(String x1Name) {
        this.x1Name = x1Name;
    }

    public String getX1Name() {
        return x1Name;
    }

    public void setX1Units(String x1Units) {
        this.x1Units = x1Units;
    }

    public String getX1Units() {
        return x1Units;
    }

    public void setX2Name(String x2Name) {
        this.x2Name = x2Name;
    }

    public String getX2Name() {
        return x2Name;
    }

    public void setX2Units(String x2Units) {
        this.x2Units = x2Units;
    }

    public String getX2Units() {
        return x2Units;
    }

    /**
     * A bad index gives the checked Failure. A histogram without contents gives an Error.
     */
    public synchronized double getContents(int i1, int i2) throws Failure {
        if (y == null)
            throw new Error("Histogram2D was not initialized.");
        else if ((i1 < 0) || (i1 >= nbins1) || (i2 < 0) || (i2 >= nbins2))
            throw new Failure("Bin index (" + i1 + "," + i2 + ") is out of range.");
        return y[i1][i2];
    }

    public synchronized double getOutOfBounds() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        return outOfBounds;
    }

    /**
     * Includes out-of-bounds entries, so it is the total of everything ever entered, not only the
     * grid.
     */
    public synchronized double getContentSum() {
        return ytot;
    }

    /**
     * Bins cut by the range count by the covered fraction of their width, as if the content were
     * spread evenly. For example, with x1min=0, dx1=1, x1A=0.5 and x1B=2.25, bins 0, 1 and 2 are
     * weighted 0.5, 1 and 0.25. A range outside the histogram throws Failure, and an empty or
     * reversed range throws IllegalArgumentException.
     */
    public synchronized double getContentSum(double x1A, double x1B,
                                             double x2A, double x2B) throws Failure {
        if (y == null) throw new Error("Histogram2D was not initialized.");

        if (x1A >= x1B)
            throw new IllegalArgumentException("x1A=" + x1A + ", x1B=" + x1B);
        if (x2A >= x2B)
            throw new IllegalArgumentException("x2A=" + x2A + ", x2B=" + x2B);

        if ((x1A < x1min) || (x1B > x1max))
            throw new Failure("x1 range extends beyond bounds of histogram");

        if ((x2A < x2min) || (x2B > x2max))
            throw new Failure("x2 range extends beyond bounds of histogram");

        int i1A = (int) ((x1A - x1min) / dx1);
        int i1B = (int) ((x1B - x1min) / dx1);
        int i2A = (int) ((x2A - x2min) / dx2);
        int i2B = (int) ((x2B - x2min) / dx2);
        double frac1A = (x1A - (x1min + i1A * dx1)) / dx1;
        double frac1B = (x1B - (x1min + i1B * dx1)) / dx1;
        double frac2A = (x2A - (x2min + i2A * dx2)) / dx2;
        double frac2B = (x2B - (x2min + i2B * dx2)) / dx2;

        double ysum = 0.0;
        for (int i1 = i1A; i1 <= i1B; i1++) {
            // When x1B equals x1max, i1B is nbins1 and its fraction is 0. This check skips that
            // non-existent bin rather than indexing past the array.
            if (i1 < nbins1) {

                double frac1 = 1.0;
                if ((i1 == i1A) && (i1 == i1B)) frac1 = frac1B - frac1A;
                else if (i1 == i1A) frac1 = 1.0 - frac1A;
                else if (i1 == i1B) frac1 = frac1B;

                for (int i2 = i2A; i2 <= i2B; i2++) {
                    if (i2 < nbins2) {
                        double frac2 = 1.0;
                        if ((i2 == i2A) && (i2 == i2B)) frac2 = frac2B - frac2A;
                        else if (i2 == i2A) frac2 = 1.0 - frac2A;
                        else if (i2 == i2B) frac2 = frac2B;

                        ysum += y[i1][i2] * frac1 * frac2;
                    }
                }
            }
        }

        return ysum;
    }

    /**
     * Sums whole bins over inclusive index ranges and leaves out outOfBounds. Bad ranges throw
     * IllegalArgumentException rather than Failure.
     */
    public synchronized double getContentSum(int ix1A, int ix1B,
                                             int ix2A, int ix2B) {
        if (y == null) throw new Error("Histogram2D was not initialized.");

        if ((ix1A < 0) || (ix1B >= nbins1) || (ix1A > ix1B)) {
            throw new IllegalArgumentException("ix1A=" + ix1A +
                                               ", ix1B=" + ix1B + "; range out of bounds");
        }
        if ((ix2A < 0) || (ix2B >= nbins2) || (ix2A > ix2B)) {
            throw new IllegalArgumentException("ix2A=" + ix2A +
                                               ", ix2B=" + ix2B + "; range out of bounds");
        }

        double ysum = 0.0;
        for (int i1 = ix1A; i1 <= ix1B; i1++) {
            for (int i2 = ix2A; i2 <= ix2B; i2++) {
                ysum += y[i1][i2];
            }
        }

        return ysum;
    }

    /**
     * Returns midpoints of the x1 bins. For example, x1min=0 and dx1=2 give 1, 3, 5 and so on.
     */
    public synchronized double[] getBinCentersX1() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        double[] xcenter = new double[nbins1];
        for (int i1 = 0; i1 < nbins1; i1++) {
            xcenter[i1] = x1min + dx1 * (i1 + 0.5);
        }
        return xcenter;
    }

    public synchronized double[] getBinCentersX2() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        double[] xcenter = new double[nbins2];
        for (int i2 = 0; i2 < nbins2; i2++) {
            xcenter[i2] = x2min + dx2 * (i2 + 0.5);
        }
        return xcenter;
    }

    /**
     * Copies each row, so callers can change the result without touching the histogram.
     */
    public synchronized double[][] getContents() {
        if (y == null) throw new Error("Histogram2D was not initialized.");

        double[][] ycopy = new double[nbins1][nbins2];
        for (int i1 = 0; i1 < nbins1; i1++) {
            System.arraycopy(y[i1], 0, ycopy[i1], 0, nbins2);
        }
        return ycopy;
    }

    public synchronized int getNBinsX1() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        return nbins1;
    }

    public synchronized int getNBinsX2() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        return nbins2;
    }

    public synchronized double getX1Min() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        return x1min;
    }

    public synchronized double getX2Min() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        return x2min;
    }

    public synchronized double getX1Max() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        return x1max;
    }

    public synchronized double getX2Max() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        return x2max;
    }

    /**
     * Starting at -Double.MAX_VALUE lets negative contents be found. There is always at least one
     * bin, so the result is a real bin value.
     */
    public synchronized double getNMax() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        double nMax = -Double.MAX_VALUE;

        for (int i1 = 0; i1 < nbins1; i1++) {
            for (int i2 = 0; i2 < nbins2; i2++) {
                if (y[i1][i2] > nMax) nMax = y[i1][i2];
            }
        }
        return nMax;
    }

    public synchronized double getNMin() {
        if (y == null) throw new Error("Histogram2D was not initialized.");
        double nMin = Double.MAX_VALUE;

        for (int i1 = 0; i1 < nbins1; i1++) {
            for (int i2 = 0; i2 < nbins2; i2++) {
                if (y[i1][i2] < nMin) nMin = y[i1][i2];
            }
        }
        return nMin;
    }

    /**
     * Multiplies the contents and both totals by factor, and keeps the binning and labels.
     */
    public synchronized Histogram2D copy(double factor) {
        if (y == null) throw new Error("Histogram2D was not initialized.");

        Histogram2D h = new Histogram2D(
                                        title,
                                        x1Name, x1Units, nbins1, x1min, x1max,
                                        x2Name, x2Units, nbins2, x2min, x2max);
        for (int i1 = 0; i1 < nbins1; i1++) {
            for (int i2 = 0; i2 < nbins2; i2++) {
                h.y[i1][i2] = y[i1][i2] * factor;
            }
        }
        h.outOfBounds = outOfBounds * factor;
        h.ytot = ytot * factor;

        return h;
    }

    /**
     * Same binning and labels, but zero contents and totals.
     */
    public synchronized Histogram2D emptyCopy() {
        if (y == null) throw new Error("Histogram2D was not initialized.");

        return new Histogram2D(
                                        title,
                                        x1Name, x1Units, nbins1, x1min, x1max,
                                        x2Name, x2Units, nbins2, x2min, x2max);
    }

    public synchronized Histogram2D rebin(
                                          double requestedX1Min,
                                          double requestedX1Max,
                                          int nBinsX1Combined,
                                          double requestedX2Min,
                                          double requestedX2Max,
                                          int nBinsX2Combined,
                                          double factor) {

        if (y == null) throw new Error("Histogram2D was not initialized.");

        // Moves the requested start down to the old bin edge at or below it. The 1e-5 tolerance,
        // in units of bin width, keeps a start that rounding left just under an edge on that edge.
        // For example, x1min=0, dx1=1 and a request of 2.3 give newX1Min=2.
        int i1 = (int) Math.floor(((requestedX1Min - x1min) / dx1) + 1.0e-5);
        double newX1Min = x1min + i1 * dx1;

        double newDX1 = nBinsX1Combined * dx1;
        // Rounds the bin count up so the requested maximum is covered. With newX1Min=2, 3 bins
        // combined (newDX1=3) and a request of 9: 7/3 is about 2.33, which gives 3 bins and
        // newX1Max=11.
        int newNBinsX1 = (int) Math.ceil(((requestedX1Max - newX1Min) / newDX1) - 1.0e-5);
        double newX1Max = newX1Min + newNBinsX1 * newDX1;

        int i2 = (int) Math.floor(((requestedX2Min - x2min) / dx2) + 1.0e-5);
        double newX2Min = x2min + i2 * dx2;

        double newDX2 = nBinsX2Combined * dx2;
        int newNBinsX2 = (int) Math.ceil(((requestedX2Max - newX2Min) / newDX2) - 1.0e-5);
        double newX2Max = newX2Min + newNBinsX2 * newDX2;

        // Throws IllegalArgumentException if the range is too short for the constructor's minimum
        // bin counts.
        Histogram2D h = new Histogram2D(title,
                                        x1Name, x1Units, newNBinsX1, newX1Min, newX1Max,
                                        x2Name, x2Units, newNBinsX2, newX2Min, newX2Max);
        // Entries that were already out of bounds stay out of bounds, scaled like the contents.
        h.outOfBounds = outOfBounds * factor;

        // Each old bin is refilled at its centre, so its whole content lands in exactly one new
        // bin. Old bins whose centres fall outside the new range go to outOfBounds. increment also
        // raises ytot, so the total is set after the loop.
        double x1 = x1min + 0.5 * dx1;
        for (int ix1 = 0; ix1 < nbins1; ix1++) {
            double x2 = x2min + 0.5 * dx2;
            for (int ix2 = 0; ix2 < nbins2; ix2++) {

                h.increment(x1, x2, y[ix1][ix2] * factor);

                x2 += dx2;
            }
            x1 += dx1;
        }
        h.ytot = ytot * factor;
        return h;
    }

    /**
     * Writes every bin on both axes.
     */
    public void writePairs(PrintStream p) {
        writePairs(p, 0, nbins1 - 1, 0, nbins2 - 1);
    }

    public synchronized void writePairs(PrintStream p, int ix1A, int ix1B, int ix2A, int ix2B) {
        if (y == null) throw new Error("Histogram2D was not initialized.");

        double x1 = x1min + dx1 / 2.0;
        for (int i1 = ix1A; i1 <= ix1B; i1++) {
            double x2 = x2min + dx2 / 2.0;
            for (int i2 = ix2A; i2 <= ix2B; i2++) {
                // One line per bin, with x2 changing fastest, giving the x1 centre, x2 centre and
                // content separated by tabs. The index bounds are not checked here, so a bad index
                // fails at the array access.
                p.println((x1 + i1 * dx1) + "\t" + (x2 + i2 * dx2) + "\t" + y[i1][i2]);
            }
        }
    }

}
