package icecube.display;

import java.awt.geom.GeneralPath;

/**
 * 1-dimensional histogramming routines.
 **/
public class Histogram {

    // binning
    private int nbins;
    private double xmin, xmax, dx;
    private double y[] = null;
    private double underflow, overflow, ytot;

    // text information
    private String title = "";
    private String xName = "";
    private String xUnits = "";

    // last stored bin range and fit, for retrieveFit and drawFit
    private BinRange storedRange = null;
    private Fit storedFit = null;

    /**
     * Inner non-static class, thrown for out-of-range queries and failed fits. Malformed arguments
     * throw IllegalArgumentException instead.
     */
    public class Failure extends Exception {
        public Failure(String msg) {
            super(msg);
        }
    }

    /**
     * Inclusive range of bin indexes.
     */
    public static class BinRange {
        public int min, max;

        public BinRange(int min, int max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Gaussian fit result. mean and sigma are in x units, amplitude is the peak height in the
     * units of the bin contents.
     */
    public static class Fit {
        public double mean, sigma, amplitude;

        public Fit(double mean, double sigma, double amplitude) {
            this.mean = mean;
            this.sigma = sigma;
            this.amplitude = amplitude;
        }
    }

    public Histogram(int nbins, double xmin, double xmax) {
        // resetBins(int,double,double) may be overridden and must not be called from here.
        setBinning(nbins, xmin, xmax);
    }

    public Histogram(String title, String xName, String xUnits,
                     int nbins, double xmin, double xmax) {
        this(nbins, xmin, xmax);
        this.title = title;
        this.xName = xName;
        this.xUnits = xUnits;
    }

    /**
     * Copies binning, contents, totals and labels, but not the stored fit.
     */
    public Histogram(Histogram h) {
        if (h.y == null)
            throw new Error("Histogram was not initialized.");

        nbins = h.nbins;
        xmin = h.xmin;
        xmax = h.xmax;
        dx = h.dx;

        y = new double[nbins];
        System.arraycopy(h.y, 0, y, 0, nbins);

        underflow = h.underflow;
        overflow = h.overflow;
        ytot = h.ytot;

        title = h.title;
        xName = h.xName;
        xUnits = h.xUnits;
    }

    /**
     * Replaces the binning and discards all contents and the stored fit. The argument rules are
     * the same as in the constructor.
     */
    public synchronized void resetBins(int nbins, double xmin, double xmax) {
        setBinning(nbins, xmin, xmax);
        storedRange = null;
        storedFit = null;
    }

    /**
     * Sets the binning and empties the contents and totals.
     */
    private void setBinning(int nbins, double xmin, double xmax) {
        if ((nbins < 1) || (xmin >= xmax))
            throw new IllegalArgumentException("invalid nbins=" + nbins +
                                               ",xmin=" + xmin + ",xmax=" + xmax);
        y = new double[nbins];
        this.nbins = nbins;
        this.xmin = xmin;
        this.xmax = xmax;
        dx = (xmax - xmin) / nbins;

        underflow = 0.0;
        overflow = 0.0;
        ytot = 0.0;
    }

    /**
     * Keeps the current binning and clears the contents, the totals and the stored fit. It does
     * not go through resetBins(int,double,double), which subclasses may forbid.
     */
    public synchronized void resetBins() {
        y = new double[nbins];
        underflow = 0.0;
        overflow = 0.0;
        ytot = 0.0;
        storedRange = null;
        storedFit = null;
    }

    public synchronized void increment(double x) {
        if (y == null) throw new Error("Histogram was not initialized.");
        // ytot counts every entry, so it equals the bin contents plus underflow and overflow.
        ytot++;
        storedRange = null;
        storedFit = null;

        if (x < xmin) underflow++;
        else if (x >= xmax) overflow++;
        else {
            int i = (int) Math.floor((x - xmin) / dx);
            // Floating-point division can yield nbins for x just below xmax; such an entry is
            // counted as overflow rather than overrunning the array.
            if (i >= nbins) overflow++;
            else y[i]++;
        }
    }

    public synchronized void increment(double[] xList) {
        for (int i = 0; i < xList.length; i++) {
            increment(xList[i]);
        }
    }

    /**
     * Takes no lock. Use it only where no other thread updates or reads this histogram at the same
     * time. The argument is a bin index, not a coordinate.
     */
    public void incrementAsync(int bin) {
        if (y == null) throw new Error("Histogram was not initialized.");
        // not synchronized
        ytot++;
        storedRange = null;
        storedFit = null;

        if (bin < 0) underflow++;
        else if (bin >= nbins) overflow++;
        else y[bin]++;
    }

    public synchronized void add(Histogram h) {
        if ((y == null) || (h.y == null))
            throw new Error("Histogram was not initialized.");

        // Binning is compared with exact double equality, so edges computed differently by
        // rounding are rejected.
        if ((h.nbins != nbins) || (h.xmin != xmin) || (h.xmax != xmax))
            throw new Error("Binning doesn't match.");

        underflow += h.underflow;
        overflow += h.overflow;
        ytot += h.ytot;
        for (int i = 0; i < nbins; i++) {
            y[i] += h.y[i];
        }
        storedRange = null;
        storedFit = null;
    }

    /**
     * Adds h moved by +shift in x and multiplied by factor. Each bin of h is spread uniformly over
     * its shifted interval and shared among the bins it overlaps, in proportion to the overlap;
     * the parts outside [xmin, xmax) go to underflow or overflow. h's underflow, overflow and
     * total are added times factor, so getContentSum() rises by h.getContentSum()*factor.
     */
    public synchronized void addShiftedScaled(Histogram h, double shift, double factor) {
        if ((y == null) || (h.y == null))
            throw new Error("Histogram was not initialized.");

        underflow += h.underflow * factor;
        overflow += h.overflow * factor;
        ytot += h.ytot * factor;
        storedRange = null;
        storedFit = null;

        // No shift and the same binning: a plain bin-for-bin sum, exact.
        if ((shift == 0.0) && (h.nbins == nbins) && (h.xmin == xmin) && (h.xmax == xmax)) {
            for (int i = 0; i < nbins; i++) {
                y[i] += h.y[i] * factor;
            }
            return;
        }

        for (int ih = 0; ih < h.nbins; ih++) {
            double w = h.y[ih] * factor;
            if (w == 0.0) continue;
            double xA = h.xmin + ih * h.dx + shift;
            double xB = xA + h.dx;
            double width = xB - xA;

            if (xA < xmin) underflow += w * (Math.min(xB, xmin) - xA) / width;
            if (xB > xmax) overflow += w * (xB - Math.max(xA, xmax)) / width;

            int iA = (int) Math.floor((xA - xmin) / dx);
            int iB = (int) Math.floor((xB - xmin) / dx);
            if (iA < 0) iA = 0;
            if (iB >= nbins) iB = nbins - 1;
            for (int i = iA; i <= iB; i++) {
                double lo = Math.max(xA, xmin + i * dx);
                double hi = Math.min(xB, (i == nbins - 1) ? xmax : xmin + (i + 1) * dx);
                if (hi > lo) y[i] += w * (hi - lo) / width;
            }
        }
    }

    /**
     * Step outline of the bin contents in data coordinates, from (xmin, 0) to (xmax, 0).
     */
    public synchronized GeneralPath makePath() {
        if (y == null) throw new Error("Histogram was not initialized.");

        GeneralPath gp = new GeneralPath();
        gp.moveTo((float) xmin, 0.0f);
        for (int i = 0; i < nbins; i++) {
            float xA = (float) (xmin + i * dx);
            float xB = (i == nbins - 1) ? (float) xmax : (float) (xmin + (i + 1) * dx);
            gp.lineTo(xA, (float) y[i]);
            gp.lineTo(xB, (float) y[i]);
        }
        gp.lineTo((float) xmax, 0.0f);
        return gp;
    }

    /**
     * Gaussian curve of the stored fit, in the units of the bin contents. It covers the fitted bin
     * range and mean +- 3 sigma, within [xmin, xmax].
     */
    public synchronized GeneralPath drawFit() throws Failure {
        if (storedFit == null) throw new Failure("No stored fit.");

        double xA = xmin + storedRange.min * dx;
        double xB = xmin + (storedRange.max + 1) * dx;
        xA = Math.max(xmin, Math.min(xA, storedFit.mean - 3.0 * storedFit.sigma));
        xB = Math.min(xmax, Math.max(xB, storedFit.mean + 3.0 * storedFit.sigma));

        int nPoints = 200;
        GeneralPath gp = new GeneralPath();
        for (int i = 0; i <= nPoints; i++) {
            double x = xA + (xB - xA) * i / nPoints;
            double u = (x - storedFit.mean) / storedFit.sigma;
            double yFit = storedFit.amplitude * Math.exp(-0.5 * u * u);
            if (i == 0) gp.moveTo((float) x, (float) yFit);
            else gp.lineTo((float) x, (float) yFit);
        }
        return gp;
    }

    /**
     * The fit stored by the last successful fitPeakUpdate, or null.
     */
    public synchronized Fit retrieveFit() {
        return storedFit;
    }

    /**
     * Fits a Gaussian to bins binMin..binMax (inclusive) by a weighted least-squares parabola to
     * the logarithm of the contents. weight is the content of one entry, so content/weight is the
     * number of entries, whose inverse is the variance of the logarithm. Empty bins are skipped.
     * flag is reserved; only the plain fit (false) exists. The fit is not stored.
     */
    public synchronized Fit fitPeak(int binMin, int binMax, boolean flag, double weight)
        throws Failure {
        if (y == null) throw new Error("Histogram was not initialized.");

        if ((binMin < 0) || (binMax >= nbins) || (binMin > binMax))
            throw new Failure("Bin range " + binMin + ".." + binMax + " is out of range.");

        // Sums for the normal equations, with u = bin index relative to the middle of the range
        // to keep them well conditioned.
        double uMid = 0.5 * (binMin + binMax);
        double s0 = 0, s1 = 0, s2 = 0, s3 = 0, s4 = 0, t0 = 0, t1 = 0, t2 = 0;
        int nUsed = 0;
        for (int i = binMin; i <= binMax; i++) {
            if (y[i] <= 0.0) continue;
            double w = y[i] / weight;
            double u = i - uMid;
            double v = Math.log(y[i]);
            s0 += w;
            s1 += w * u;
            s2 += w * u * u;
            s3 += w * u * u * u;
            s4 += w * u * u * u * u;
            t0 += w * v;
            t1 += w * u * v;
            t2 += w * u * u * v;
            nUsed++;
        }
        if (nUsed < 3)
            throw new Failure("Fewer than 3 non-empty bins to fit.");

        // Solve [s0 s1 s2; s1 s2 s3; s2 s3 s4] (a, b, c) = (t0, t1, t2) by Cramer's rule.
        double det = s0 * (s2 * s4 - s3 * s3) - s1 * (s1 * s4 - s3 * s2) + s2 * (s1 * s3 - s2 * s2);
        if ((det == 0.0) || Double.isNaN(det))
            throw new Failure("Degenerate fit.");
        double a = (t0 * (s2 * s4 - s3 * s3) - s1 * (t1 * s4 - s3 * t2) + s2 * (t1 * s3 - s2 * t2)) / det;
        double b = (s0 * (t1 * s4 - t2 * s3) - t0 * (s1 * s4 - s3 * s2) + s2 * (s1 * t2 - t1 * s2)) / det;
        double c = (s0 * (s2 * t2 - s3 * t1) - s1 * (s1 * t2 - s2 * t1) + t0 * (s1 * s3 - s2 * s2)) / det;

        if (!(c < 0.0))
            throw new Failure("Fitted curvature is not negative.");

        // ln y = a + b u + c u^2 is a Gaussian of mean -b/2c and variance -1/2c, in bins.
        double uMean = -b / (2.0 * c);
        double sigma = Math.sqrt(-1.0 / (2.0 * c)) * dx;
        double mean = xmin + (uMid + uMean + 0.5) * dx;
        double amplitude = Math.exp(a - b * b / (4.0 * c));
        if (!(sigma > 0.0) || Double.isNaN(mean) || Double.isInfinite(mean) ||
            Double.isNaN(amplitude) || Double.isInfinite(amplitude) || Double.isInfinite(sigma))
            throw new Failure("Invalid fit result.");

        return new Fit(mean, sigma, amplitude);
    }

    /**
     * Same as fitPeak, and stores the fit and its range for retrieveFit and drawFit. A failed fit
     * clears the stored fit.
     */
    public synchronized Fit fitPeakUpdate(int binMin, int binMax, boolean flag, double weight)
        throws Failure {
        storedFit = null;
        Fit fit = fitPeak(binMin, binMax, flag, weight);
        storedRange = new BinRange(binMin, binMax);
        storedFit = fit;
        return fit;
    }

    /**
     * Starts at the largest bin and widens the range to the left while the next bin is above
     * fracLow times the peak, and to the right while it is above fracHigh times the peak.
     */
    public synchronized BinRange cutTailsThreshold(double fracLow, double fracHigh)
        throws Failure {
        if (y == null) throw new Error("Histogram was not initialized.");

        int iPeak = 0;
        for (int i = 1; i < nbins; i++) {
            if (y[i] > y[iPeak]) iPeak = i;
        }
        double peak = y[iPeak];
        if (!(peak > 0.0))
            throw new Failure("Histogram has no positive content.");

        int iMin = iPeak;
        while ((iMin > 0) && (y[iMin - 1] > fracLow * peak)) iMin--;
        int iMax = iPeak;
        while ((iMax < nbins - 1) && (y[iMax + 1] > fracHigh * peak)) iMax++;

        return new BinRange(iMin, iMax);
    }

    /**
     * Same as cutTailsThreshold, and stores the range.
     */
    public synchronized BinRange cutTailsThresholdUpdate(double fracLow, double fracHigh)
        throws Failure {
        BinRange range = cutTailsThreshold(fracLow, fracHigh);
        storedRange = range;
        return range;
    }

    /**
     * Content-weighted mean of the bin centres over bins binMin..binMax (inclusive); NaN when their
     * content sums to zero.
     */
    public synchronized double weightedMean(int binMin, int binMax) {
        if (y == null) throw new Error("Histogram was not initialized.");
        if ((binMin < 0) || (binMax >= nbins) || (binMin > binMax)) {
            throw new IllegalArgumentException("binMin=" + binMin +
                                               ", binMax=" + binMax + "; range out of bounds");
        }

        double sum = 0.0, sumX = 0.0;
        for (int i = binMin; i <= binMax; i++) {
            sum += y[i];
            sumX += y[i] * (xmin + (i + 0.5) * dx);
        }
        if (sum == 0.0) return Double.NaN;
        return sumX / sum;
    }

    public synchronized double getContents(int i) throws Failure {
        if (y == null)
            throw new Error("Histogram was not initialized.");
        else if ((i < 0) || (i >= nbins))
            throw new Failure("Bin index " + i + " is out of range.");
        return y[i];
    }

    /**
     * Returns a copy of the nbins bin contents, without underflow and overflow.
     */
    public synchronized double[] getContents() {
        if (y == null) throw new Error("Histogram was not initialized.");

        double[] ycopy = new double[nbins];
        System.arraycopy(y, 0, ycopy, 0, nbins);
        return ycopy;
    }

    public synchronized double getUnderflow() {
        if (y == null) throw new Error("Histogram was not initialized.");
        return underflow;
    }

    public synchronized double getOverflow() {
        if (y == null) throw new Error("Histogram was not initialized.");
        return overflow;
    }

    /**
     * The total of all entries, including underflow and overflow.
     */
    public synchronized double getContentSum() {
        return ytot;
    }

    /**
     * Sum over the x interval [xA, xB], which must lie inside [xmin, xmax]. The two end bins count
     * with the fraction of their width that the interval covers.
     */
    public synchronized double getContentSum(double xA, double xB) throws Failure {
        if (y == null) throw new Error("Histogram was not initialized.");

        if (xA >= xB)
            throw new IllegalArgumentException("xA=" + xA + ", xB=" + xB);

        // The interval must lie inside the histogram, otherwise Failure is thrown.
        if ((xA < xmin) || (xB > xmax))
            throw new Failure("x range extends beyond bounds of histogram");

        int iA = (int) Math.floor((xA - xmin) / dx);
        // xB == xmax covers the last bin fully, whatever the rounding of the division.
        int iB = (xB == xmax) ? nbins : (int) Math.floor((xB - xmin) / dx);
        if (iA >= nbins) iA = nbins - 1;
        if (iB > nbins) iB = nbins;
        double fracA = (xA - (xmin + iA * dx)) / dx;
        double fracB = (xB - (xmin + iB * dx)) / dx;
        if (fracA < 0.0) fracA = 0.0;
        if (fracA > 1.0) fracA = 1.0;
        if (fracB < 0.0) fracB = 0.0;
        if (fracB > 1.0) fracB = 1.0;

        double ysum = 0.0;
        for (int i = iA; i <= iB; i++) {
            // When iB equals nbins, there is no bin to read past the last one.
            if (i < nbins) {
                double frac = 1.0;
                if ((i == iA) && (i == iB)) frac = fracB - fracA;
                else if (i == iA) frac = 1.0 - fracA;
                else if (i == iB) frac = fracB;

                ysum += y[i] * frac;
            }
        }

        return ysum;
    }

    public synchronized double getContentSum(int ixA, int ixB) {
        if (y == null) throw new Error("Histogram was not initialized.");

        // Bounds are inclusive bin indexes. The sum covers bins only and excludes underflow and
        // overflow.
        if ((ixA < 0) || (ixB >= nbins) || (ixA > ixB)) {
            throw new IllegalArgumentException("ixA=" + ixA +
                                               ", ixB=" + ixB + "; range out of bounds");
        }

        double ysum = 0.0;
        for (int i = ixA; i <= ixB; i++) {
            ysum += y[i];
        }

        return ysum;
    }

    public synchronized int getNBins() {
        if (y == null) throw new Error("Histogram was not initialized.");
        return nbins;
    }

    public synchronized double getXMin() {
        if (y == null) throw new Error("Histogram was not initialized.");
        return xmin;
    }

    public synchronized double getXMax() {
        if (y == null) throw new Error("Histogram was not initialized.");
        return xmax;
    }

    public synchronized double getNMax() {
        if (y == null) throw new Error("Histogram was not initialized.");
        double nMax = -Double.MAX_VALUE;

        for (int i = 0; i < nbins; i++) {
            if (y[i] > nMax) nMax = y[i];
        }
        return nMax;
    }

    public synchronized double getNMin() {
        if (y == null) throw new Error("Histogram was not initialized.");
        double nMin = Double.MAX_VALUE;

        for (int i = 0; i < nbins; i++) {
            if (y[i] < nMin) nMin = y[i];
        }
        return nMin;
    }

    /**
     * Returns a plain histogram with the same binning and labels whose bins, underflow, overflow
     * and total are all multiplied by factor.
     */
    public synchronized Histogram copy(double factor) {
        if (y == null) throw new Error("Histogram was not initialized.");

        Histogram h = new Histogram(title, xName, xUnits, nbins, xmin, xmax);
        for (int i = 0; i < nbins; i++) {
            h.y[i] = y[i] * factor;
        }
        h.underflow = underflow * factor;
        h.overflow = overflow * factor;
        h.ytot = ytot * factor;

        return h;
    }

    public synchronized Histogram emptyCopy() {
        if (y == null) throw new Error("Histogram was not initialized.");

        return new Histogram(title, xName, xUnits, nbins, xmin, xmax);
    }

    public synchronized Histogram rebin(double requestedXMin,
                                       double requestedXMax,
                                       int nBinsCombined,
                                       double factor) {

        if (y == null) throw new Error("Histogram was not initialized.");

        // The 1.0e-5 lets a requested edge that is a bin edge up to rounding snap to that edge.
        int i0 = (int) Math.floor(((requestedXMin - xmin) / dx) + 1.0e-5);
        double newXMin = xmin + i0 * dx;

        double newDX = nBinsCombined * dx;
        // Rounds up so that the new range covers requestedXMax.
        int newNBins = (int) Math.ceil(((requestedXMax - newXMin) / newDX) - 1.0e-5);
        double newXMax = newXMin + newNBins * newDX;

        // The constructor needs at least one new bin, so a requested range narrower than that
        // throws IllegalArgumentException.
        Histogram h = new Histogram(title, xName, xUnits, newNBins, newXMin, newXMax);
        h.underflow = underflow * factor;
        h.overflow = overflow * factor;
        h.ytot = ytot * factor;

        // Each old bin is refilled at its centre, so its whole content lands in exactly one new
        // bin, or in the new underflow or overflow. The total is already set above and is not
        // raised again here.
        for (int i = 0; i < nbins; i++) {
            double x = xmin + (i + 0.5) * dx;
            double w = y[i] * factor;
            if (x < newXMin) h.underflow += w;
            else if (x >= newXMax) h.overflow += w;
            else {
                int j = (int) Math.floor((x - newXMin) / newDX);
                if (j >= newNBins) h.overflow += w;
                else h.y[j] += w;
            }
        }
        return h;
    }

}
