package icecube.display;

import java.awt.geom.GeneralPath;

/**
 * Sum of DOM baseline waveforms.
 * Allows sum and average of waveforms and allows drawing a reference
 * waveform.
 * Provides method to correct waveform for toroid droop.
 */
class AverageWaveform
{
    private int nPoints;
    private double scaleFactor;
    private double xMin;
    private double xMax;
    private double dx;
    private double[] x;
    private double[] ySum;
    private double[] nAvg;
    private double[] yAvg;
    private boolean[] yAvgValid;

    /**
     * Set up all arrays needed for this waveform.
     *
     * @param nPoints   number of points in waveform
     * @param scaleFactor   scale factor to be applied when drawing
     * @param xMin   x coordinate for lower edge of first bin
     * @param xMax   x coordinate corresponding to upper edge of last bin
     */
    public AverageWaveform(int nPoints, double scaleFactor,
                           double xMin, double xMax)
    {
        if (nPoints <= 0) {
            throw new IllegalArgumentException("nPoints=0 not allowed");
        }

        if (xMin >= xMax) {
            throw new IllegalArgumentException("xMin>=xMax not allowed");
        }

        this.nPoints = nPoints;
        this.scaleFactor = scaleFactor;
        this.xMin = xMin;
        this.xMax = xMax;
        x = new double[nPoints];
        // Bins are equal width and x holds each bin's centre, e.g. nPoints=4, xMin=0, xMax=8 gives
        // dx=2 and x = 1, 3, 5, 7.
        dx = (xMax - xMin) / nPoints;
        double xNext = xMin + 0.5 * dx;
        for (int i = 0; i != nPoints; ++i) {
            x[i] = xNext;
            xNext += dx;
        }
        ySum = new double[nPoints];
        nAvg = new double[nPoints];
    }

    /**
     * Add a stream of values to the current set.
     *
     * @param y array of waveform amplitudes
     * @param n number of points in each bin to be added
     */
    public void add(double[] y, double[] n)
    {
        if (y.length != nPoints || n.length != nPoints) {
            throw new Error("array has wrong length");
        }

        for (int i = 0; i != nPoints; ++i) {
            // nAvg accumulates weights rather than counts, so ySum/nAvg is the weighted mean per
            // bin.
            ySum[i] += y[i] * n[i];
            nAvg[i] += n[i];
        }

        waveformChanged = true;
    }

    /**
     * Add a stream of values to the current set.
     *
     * @param y array of waveform amplitudes
     * @param n scale to be applied when adding amplitudes of all bins.
     */
    public void add(double[] y, double n)
    {
        if (y.length != nPoints) {
            throw new Error("array has wrong length");
        }

        // A zero weight would change nothing, so it returns early without marking the cached path
        // stale.
        if (n == 0.) {
            return;
        }

        for (int i = 0; i != nPoints; ++i) {
            ySum[i] += y[i] * n;
            nAvg[i] += n;
        }

        waveformChanged = true;
    }

    /**
     * Add one average waveform to another.
     * Method throws if x coordinates do not match.
     *
     * @param other waveform to be added
     */
    public void add(AverageWaveform other)
    {
        // Exact double equality is required, so the bins line up only when built from identical
        // limits.
        if (other.nPoints != nPoints || other.xMin != xMin
            || other.xMax != xMax)
        {
            throw new Error("non-matching set of x coordinates");
        }

        for (int i = 0; i != nPoints; ++i) {
            ySum[i] += other.ySum[i];
            nAvg[i] += other.nAvg[i];
        }

        waveformChanged = true;
    }

    /**
     * Restart averaging for this DOM.
     *
     * @param y array of waveform amplitudes
     */
    public void put(double[] y)
    {
        if (y.length != nPoints) {
            throw new Error("array has wrong length");
        }

        for (int i = 0; i != nPoints; ++i) {
            ySum[i] = y[i];
            // A weight of 1 makes the given waveform count as a single sample.
            nAvg[i] = 1.;
        }

        waveformChanged = true;
    }

    /**
     * Restart averaging for this DOM.
     */
    public void reset()
    {
        for (int i = 0; i != nPoints; ++i) {
            ySum[i] = 0.;
            nAvg[i] = 0.;
        }

        waveformChanged = true;
    }

    /**
     * Correct for toroid droop.
     * The parameter tau is the time constant for the toroid droop.
     *
     * @param tau fall time constant (nS!) of waveform
     */
    public void correctForToroidDroop(double tau)
    {
        // With f=0 the second time constant is never used.
        correctForToroidDroop(tau, 0., tau);
    }

    /**
     * Correct for dual-fall (SPE low) component from toroid droop.
     *
     * @param tau1 main fall time constant (nS) of PMT droop signal
     * @param f component of dual-fall signal
     * @param tau2 dual-fall component time constant (nS)
     */
    public void correctForToroidDroop(double tau1, double f, double tau2)
    {
        int iFirst = 0;  // first bin to process (inclusive)
        int iLast = 0;   // last bin to process (exclusive)

        // find bin with maximum number of samples
        double nMax = 0.;
        for (int i = 0; i != nPoints; ++i) {
            if (nAvg[i] > nMax) {
                nMax = nAvg[i];
            }
        }
        if (nMax == 0.) {
            return;
        }

        // mark bins with 90% of nMax or more
        int iFirstBest = 0;
        int iLastBest = 0;
        int nSequenceBest = 0;
        // This scans every run of bins at or above 90% of nMax and keeps the longest. Because the
        // comparison is strict (>), the earliest of equally long runs wins. With 10, 9.5, 3, 10,
        // 10, 9 it picks bins 3..5.
        for (;;) {

            // find first bin with 90% of nMax or more
            for (iFirst = iLast; iFirst < nPoints; ++iFirst) {
                if (nAvg[iFirst] >= nMax * 0.90) {
                    break;
                }
            }
            if (iFirst >= nPoints) {
                break;
            }

            // find end of the run of bins with 90% of nMax or more
            for (iLast = iFirst + 1; iLast < nPoints; ++iLast) {
                if (nAvg[iLast] < nMax * 0.90) {
                    break;
                }
            }

            // is this sequence longer than the previous best?
            if (iLast - iFirst > nSequenceBest) {
                nSequenceBest = iLast - iFirst;
                iFirstBest = iFirst;
                iLastBest = iLast;
            }
        }

        // use bins with most samples
        iFirst = iFirstBest;
        iLast = iLastBest;

        // fill non-selected bins with zeroes
        for (int i = 0; i < iFirst; ++i) {
            nAvg[i] = 0.;
            ySum[i] = 0.;
        }
        for (int i = iLast; i < nPoints; ++i) {
            nAvg[i] = 0.;
            ySum[i] = 0.;
        }

        // copy good bins to an array
        double[] v = new double[iLast - iFirst];
        for (int i = iFirst; i < iLast; ++i) {
            v[i - iFirst] = ySum[i] / nAvg[i];
        }

        // call utility method
        if (f == 0.) {
            // f==0 selects the single-time-constant correction.
            ToroidDroopCollector.correctForToroidDroop(v, dx, tau1);
        } else {
            ToroidDroopCollector.correctForToroidDroop(v, dx, tau1, f, tau2);
        }

        // copy filtered bins back into avgWaveform
        for (int i = iFirst; i < iLast; ++i) {
            // The correction works on averages, so the values are multiplied back by nAvg to keep
            // ySum a weighted sum that later adds stay consistent with.
            ySum[i] = nAvg[i] * v[i - iFirst];
        }

        waveformChanged = true;
    }

    private boolean waveformChanged = true;
    private GeneralPath generalPath;
    private PeakInfo peakInfo;
    private double yMin;
    private double yMax;
    private double nAvgMax = 0.;

    private void computePath()
    {
        // Results are cached. Every method that changes ySum or nAvg through add, put, reset or
        // correctForToroidDroop sets waveformChanged to force a rebuild here.
        if (!waveformChanged) {
            return;
        }

        waveformChanged = false;

        generalPath = new GeneralPath();
        peakInfo = new PeakInfo();
        // Fresh arrays are allocated on each recompute, so arrays returned earlier keep their old
        // values.
        yAvg = new double[nPoints];
        yAvgValid = new boolean[nPoints];

        // maximum number of samples in any bin
        nAvgMax = 0.;
        for (int i = 0; i != nPoints; ++i) {
            if (nAvg[i] > nAvgMax) {
                nAvgMax = nAvg[i];
            }
        }
        // With no samples, the path is empty, no y value is valid, and PeakInfo keeps its -1
        // defaults.
        if (nAvgMax == 0.) {
            return;
        }

        // step 1: find first bin with 90% of nAvgMax or more
        int iFirst = 0;  // first bin (inclusive)
        int iLast = 0;   // last bin (exclusive)
        // Unlike the droop correction, every qualifying bin is drawn, not just the longest run.
        // Skipped bins are bridged by a straight line segment.
        for (; iFirst < ySum.length; ++iFirst) {
            if (nAvg[iFirst] >= .90 * nAvgMax) {
                break;
            }
        }
        if (iFirst >= ySum.length) {
            return;
        }

        double y = ySum[iFirst] * scaleFactor / nAvg[iFirst];
        generalPath.moveTo((float)x[iFirst], (float)y);
        yAvg[iFirst] = y;
        yAvgValid[iFirst] = true;
        yMin = y;
        yMax = y;
        int iPeak = iFirst;
        for (int i = iFirst + 1; i < ySum.length; ++i) {
            if (nAvg[i] < .90 * nAvgMax) {
                continue;
            }
            // Here iLast ends as the last qualifying bin itself (inclusive), and it stays 0 when
            // no bin after iFirst qualifies.
            iLast = i;
            y = ySum[i] * scaleFactor / nAvg[i];
            if (y < yMin) {
                yMin = y;
            }
            if (y > yMax) {
                yMax = y;
                iPeak = i;
            }

            generalPath.lineTo((float)x[i], (float)y);
            yAvg[i] = y;
            yAvgValid[i] = true;
        }
        // A flat waveform gets a nonzero range that includes zero. For example, all y=3 gives
        // yMin=0 and yMax=6, and all y=-2 gives yMin=-4 and yMax=0.
        if (yMin == yMax) {
            if (yMin == 0.) {
                yMax = 0.;
            } else if (yMin > 0.) {
                yMin = 0.;
                yMax += yMax;
            } else if (yMin < 0.) {
                yMin += yMin;
                yMax = 0.;
            }
        }

        fillPeakInfo(iFirst, iLast, iPeak);
    }

    private void fillPeakInfo(int iFirst, int iLast, int iPeak)
    {
        if (iFirst < 0 || iLast < 0 || iFirst == iLast) {
            return;
        }

        double yPeak = ySum[iPeak] * scaleFactor / nAvg[iPeak];
        // A non-positive peak leaves the PeakInfo defaults of -1 in place.
        if (yPeak <= 0.) {
            return;
        }
        double yPrevious = 0.;
        // Starting one bin before iFirst with yPrevious=0 lets a first bin that is already above a
        // threshold interpolate against an assumed zero.
        int iPrevious = iFirst - 1;
        double y20 = yPeak * .20;
        double y50 = yPeak * .50;
        double y80 = yPeak * .80;
        double yi = 0.;
        boolean lookingFor20 = true;
        boolean lookingFor50 = false;
        boolean lookingFor80 = false;
        double x20 = 0.;
        double x50 = 0.;
        double x80 = 0.;
        double x50Falling = 0.;
        double nAvgRequired = .90 * nAvgMax;
        for (int i = iFirst; i <= iPeak; ++i) {
            if (nAvg[i] < nAvgRequired) {
                continue;
            }
            yi = ySum[i] * scaleFactor / nAvg[i];
            if (lookingFor20 && yi > y20) {
                lookingFor20 = false;
                lookingFor50 = true;
                // This interpolates linearly between the previous qualifying bin and this one, in
                // bin-index units. For example, iPrevious=3, yPrevious=1, i=4, yi=3 and y20=2 give
                // x20 = 4 + 1*(2-3)/(3-1) = 3.5.
                x20 = i + (i - iPrevious) * (y20 - yi) / (yi - yPrevious);
            }
            if (lookingFor50 && yi > y50) {
                lookingFor50 = false;
                lookingFor80 = true;
                x50 = i + (i - iPrevious) * (y50 - yi) / (yi - yPrevious);
            }
            if (lookingFor80 && yi > y80) {
                lookingFor80 = false;
                x80 = i + (i - iPrevious) * (y80 - yi) / (yi - yPrevious);
            }
            iPrevious = i;
            yPrevious = yi;
        }
        boolean lookingFor50Falling = true;
        // iPrevious and yPrevious carry over from the rising scan, so the first falling crossing
        // can interpolate against the bin before the peak.
        for (int i = iPeak; i <= iLast; ++i) {
            if (nAvg[i] < nAvgRequired) {
                continue;
            }
            yi = ySum[i] * scaleFactor / nAvg[i];
            if (lookingFor50Falling && yi < y50) {
                lookingFor50Falling = false;
                x50Falling = i
                    + (i - iPrevious) * (y50 - yi) / (yi - yPrevious);
            }
            iPrevious = i;
            yPrevious = yi;
            if (!lookingFor50Falling) {
                break;
            }
        }
        // If the waveform never drops below half maximum, the width is taken to one bin past
        // iLast.
        if (lookingFor50Falling) {
            x50Falling = iLast + 1;
        }

        peakInfo.peakAmplitude = yPeak;
        // Crossing positions are in bin units, so multiplying by dx converts the widths to x
        // units.
        peakInfo.riseTime = dx * (x80 - x20);
        peakInfo.fwhm = dx * (x50Falling - x50);
    }

    /**
     * Structure for info about the peak.
     */
    private class PeakInfo
    {
        /**
         * A value of -1 marks a quantity that was not computed.
         */
        double peakAmplitude = -1.;
        double riseTime = -1.;
        double fwhm = -1.;
    }

    /**
     * Get x coordinates for points in waveform.
     *
     * @return array of x values
     */
    public double[] getXArray()
    {
        return x;
    }

    /**
     * Get general path for this waveform.
     *
     * @return path
     */
    public GeneralPath getGeneralPath()
    {
        computePath();
        return generalPath;
    }

    /**
     * Get scaled y values for waveform points.
     *
     * @return array of y values
     */
    public double[] getYArray()
    {
        computePath();
        return yAvg;
    }

    /**
     * Get flags indicating whether y values should be drawn.
     *
     * @return array of flags for y values
     */
    public boolean[] getYValidArray()
    {
        computePath();
        return yAvgValid;
    }

    /**
     * Get minimum y value for this waveform.
     *
     * @return minimum y
     */
    public double getYMin()
    {
        computePath();
        return yMin;
    }

    /**
     * Get maximum y value for this waveform.
     *
     * @return maximum y
     */
    public double getYMax()
    {
        computePath();
        return yMax;
    }

    /**
     * Get maximum number of samples in any bin.
     *
     * @return number of samples in most popular bin
     */
    public double getNAvgMax()
    {
        computePath();
        return nAvgMax;
    }

    /**
     * Get rise time from 20% to 80% of peak.
     *
     * @return rise time
     */
    public double getRiseTime()
    {
        computePath();
        return peakInfo.riseTime;
    }

    /**
     * Get FWHM (full-width at half maximum).
     *
     * @return FWHM
     */
    public double getFWHM()
    {
        computePath();
        return peakInfo.fwhm;
    }

    /**
     * Get peak amplitude.
     *
     * @return largest bin value
     */
    public double getPeakAmplitude()
    {
        computePath();
        return peakInfo.peakAmplitude;
    }

}
