/*
 * Tests Histogram, Histogram2D and FixedHistogramList. It covers bin edges with underflow and
 * overflow, sums over bin and x ranges, Gaussian peak fits, tail cutting, shifting, rebinning and
 * reset. Most cases fill bins at their centres so the expected counts can be traced by hand.
 * Histogram.Failure is expected for ranges or data a method cannot use, and
 * IllegalArgumentException for a bad bin range.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HistogramTest {

    /** Bins [0,1), [1,2), [2,3), [3,4). */
    @Test
    public void binsAreHalfOpenWithUnderAndOverflow() {
        Histogram h = new Histogram(4, 0., 4.);
        // Traced: -0.001 underflows, 0 and 0.999 go to bin 0, 1 to bin 1, 3.999 to bin 3, and 4
        // overflows because the upper edge is excluded.
        double[] xs = {-0.001, 0., 0.999, 1., 3.999, 4.};
        h.increment(xs);
        assertEquals(1., h.getUnderflow(), 0.);
        assertEquals(1., h.getOverflow(), 0.);
        double[] c = h.getContents();
        assertEquals(4, c.length);
        assertEquals(2., c[0], 0.);
        assertEquals(1., c[1], 0.);
        assertEquals(0., c[2], 0.);
        assertEquals(1., c[3], 0.);
        // The total includes underflow and overflow.
        assertEquals(6., h.getContentSum(), 0.);
    }

    /** BaselineTracker passes 29 + ADC - pedestal into 59 bins over +-29.5: a bin index. */
    @Test
    public void incrementAsyncTakesABinIndex() throws Exception {
        Histogram h = new Histogram("", "x", "Counts", 59, -29.5, 29.5);
        // 29 is the middle bin, centred on 0; -1 and 59 fall outside 0..58 and land in underflow
        // and overflow instead of failing.
        h.incrementAsync(29);
        h.incrementAsync(-1);
        h.incrementAsync(59);
        assertEquals(1., h.getContents(29), 0.);
        // With its single in-range count centred on 0, the weighted mean over all bins is 0.
        assertEquals(0., h.weightedMean(0, 58), 0.);
        assertEquals(1., h.getUnderflow(), 0.);
        assertEquals(1., h.getOverflow(), 0.);
        assertEquals(3., h.getContentSum(), 0.);
    }

    @Test
    public void contentSumsOverBinsAndPartialXRanges() throws Exception {
        // dx = 2: a partial bin counts with the covered fraction of its width.
        Histogram h = new Histogram(4, 0., 8.);
        // Each pass puts one count in each of the four bins and one in underflow, so every bin
        // ends with 10.
        for (int i = 0; i < 10; i++) h.increment(new double[] {1., 3., 5., 7., -1.});
        assertEquals(20., h.getContentSum(1, 2), 0.);
        // x 1 to 5 covers half of bin 0, all of bin 1 and half of bin 2: 5 + 10 + 5 = 20.
        assertEquals(20., h.getContentSum(1., 5.), 1e-12);
        // x 2.5 to 3 is a quarter of bin 1's width of 2, so a quarter of 10 is 2.5.
        assertEquals(2.5, h.getContentSum(2.5, 3.), 1e-12);
        try {
            // Bin index 4 does not exist; four bins are numbered 0 to 3.
            h.getContentSum(2, 4);
            fail("bin range beyond the last bin");
        } catch (IllegalArgumentException e) {}
        try {
            h.getContentSum(-1., 3.);
            fail("x range below xmin");
        } catch (Histogram.Failure e) {}

        // The whole x range gives exactly the in-range sum, whatever the rounding of the edges.
        Histogram s = new Histogram(500, -99.95, 100.05);
        // One count at each bin centre, 500 in all; edges such as -99.95 + k*0.4 are not exact in
        // binary, which is what the whole-range sum is checked against.
        for (int i = 0; i < 500; i++) s.increment(-99.95 + (i + 0.5) * 0.4);
        assertEquals(500., s.getContentSum(s.getXMin(), s.getXMax()), 0.);
    }

    @Test
    public void fitPeakFindsGaussianMeanAndSigma() throws Exception {
        // Counts at bin centres of a Gaussian with mean 1.3 and sigma 2, bins 0.4 wide.
        Histogram h = new Histogram(100, -20., 20.);
        for (int i = 0; i < 100; i++) {
            double x = -20. + (i + 0.5) * 0.4;
            // The count is 10000 times the Gaussian at the bin centre, rounded; the 4 in the
            // exponent is sigma 2 squared.
            long n = Math.round(10000. * Math.exp(-0.5 * (x - 1.3) * (x - 1.3) / 4.));
            for (long k = 0; k < n; k++) h.increment(x);
        }
        Histogram.BinRange range = h.cutTailsThreshold(.1, .1);
        // fitPeak returns its fit without storing it, so retrieveFit stays null until
        // fitPeakUpdate runs.
        Histogram.Fit fit = h.fitPeak(range.min, range.max, false, 1.);
        assertEquals(1.3, fit.mean, 0.01);
        assertEquals(2.0, fit.sigma, 0.01);
        assertNull(h.retrieveFit());

        h.fitPeakUpdate(range.min, range.max, false, 1.);
        assertNotNull(h.retrieveFit());
        assertNotNull(h.drawFit());
        // A failed fit (fewer than three bins) clears the stored one.
        try {
            h.fitPeakUpdate(range.min, range.min + 1, false, 1.);
            fail("two bins cannot be fitted");
        } catch (Histogram.Failure e) {}
        assertNull(h.retrieveFit());
    }

    @Test
    public void cutTailsThresholdGrowsWhileAboveEachFraction() throws Exception {
        Histogram h = new Histogram(8, 0., 8.);
        double[] counts = {0, 1, 5, 10, 3, 2, 0, 4};
        for (int i = 0; i < 8; i++)
            for (int k = 0; k < counts[i]; k++) h.increment(i + 0.5);
        // Traced from the peak bin 3 holding 10: a fraction of .25 gives a limit of 2.5, so bins 2
        // (5) and 4 (3) are kept, while bins 1 (1) and 5 (2) stop the growth.
        Histogram.BinRange r = h.cutTailsThreshold(.25, .25);
        assertEquals(2, r.min);
        assertEquals(4, r.max);
        // A right fraction of .1 lowers the limit to 1, so bin 5 joins; the empty bin 6 stops the
        // growth before bin 7's 4 is reached.
        r = h.cutTailsThreshold(.25, .1);
        assertEquals(2, r.min);
        assertEquals(5, r.max);
        try {
            // An empty histogram has no positive peak to grow from, so it fails.
            new Histogram(8, 0., 8.).cutTailsThreshold(.1, .1);
            fail("no positive content");
        } catch (Histogram.Failure e) {}
    }

    @Test
    public void addShiftedScaledMovesAndScalesContent() {
        Histogram h = new Histogram(4, 0., 4.);
        // Bin 0 gets 1, bin 1 gets 2, bin 3 gets 1, and 9 overflows.
        h.increment(new double[] {0.5, 1.5, 1.5, 3.5, 9.});

        Histogram same = h.emptyCopy();
        // A shift of 0 and a scale of 0.5 halve each bin in place.
        same.addShiftedScaled(h, 0., 0.5);
        double[] c = same.getContents();
        assertEquals(0.5, c[0], 0.);
        assertEquals(1.0, c[1], 0.);
        assertEquals(0.5, c[3], 0.);

        // Half a bin to the right: each bin splits between two; the last half goes to overflow.
        Histogram shifted = h.emptyCopy();
        // Traced: bin 0's 1 gives 0.5 to bins 0 and 1; bin 1's 2 gives 1 each to bins 1 and 2; bin
        // 3 keeps 0.5 and sends 0.5 to overflow, which with the shifted overflow of 1 makes 1.5.
        shifted.addShiftedScaled(h, 0.5, 1.);
        c = shifted.getContents();
        assertEquals(0.5, c[0], 1e-12);
        assertEquals(1.5, c[1], 1e-12);
        assertEquals(1.0, c[2], 1e-12);
        assertEquals(0.5, c[3], 1e-12);
        assertEquals(1.5, shifted.getOverflow(), 1e-12);
        // The total, overflow included, is unchanged by the shift: 5 before and after.
        assertEquals(h.getContentSum(), shifted.getContentSum(), 0.);
    }

    @Test
    public void rebinKeepsTotalTimesFactor() {
        Histogram h = new Histogram(10, 0., 10.);
        for (int i = 0; i < 10; i++) h.increment(i + 0.5);
        h.increment(-1.);
        // Bins 2..7 combined in pairs; bins 0,1 become underflow and 8,9 overflow.
        Histogram r = h.rebin(2., 8., 2, 2.);
        // Each result is scaled by 2: underflow (1 + 1 + 1) gives 6, overflow (1 + 1) gives 4,
        // each new bin (1 + 1) gives 4, and the total is 6 + 12 + 4 = 22.
        assertEquals(3, r.getNBins());
        assertEquals(22., r.getContentSum(), 0.);
        assertEquals(6., r.getUnderflow(), 0.);
        assertEquals(4., r.getOverflow(), 0.);
        assertEquals(4., r.getContents()[0], 0.);
    }

    /** TimeResolutionCollector.StandardHistogram forbids re-binning. */
    @Test
    public void constructorsAndResetBinsDoNotRebin() {
        // Both anonymous subclasses throw from the three-argument resetBins, so the test fails if
        // a constructor or the no-argument resetBins calls it.
        Histogram h = new Histogram(5, 0., 5.) {
            public void resetBins(int nbins, double xmin, double xmax) {
                throw new Error("no rebinning");
            }
        };
        h.increment(1.);
        Histogram copy = new Histogram(h) {
            public void resetBins(int nbins, double xmin, double xmax) {
                throw new Error("no rebinning");
            }
        };
        assertEquals(1., copy.getContentSum(), 0.);
        // The no-argument reset clears the contents and keeps all five bins.
        h.resetBins();
        assertEquals(0., h.getContentSum(), 0.);
        assertEquals(5, h.getNBins());
    }

    @Test
    public void histogram2DPartialSumsAndRebinKeepTotals() throws Exception {
        // Bins 2 wide on both axes; bin (0,0) holds 4, and one entry is out of bounds.
        Histogram2D h = new Histogram2D(2, 0., 4., 2, 0., 4.);
        // The entries at (1, 1) fall in bin (0, 0); the one at (5, 1) is past the x maximum and
        // goes to out of bounds.
        for (int i = 0; i < 4; i++) h.increment(1., 1.);
        h.increment(5., 1.);
        // 0.5..2 covers 3/4 of bin 0's width on each axis.
        assertEquals(4. * 0.75 * 0.75, h.getContentSum(0.5, 2., 0.5, 2.), 1e-12);

        // Scaled by 2, the four entries give 8 and the one out-of-bounds entry gives 2, for a
        // total of 10.
        Histogram2D r = h.rebin(0., 4., 2, 0., 4., 1, 2.);
        assertEquals(8., r.getContentSum(0, 0, 0, 1), 0.);
        assertEquals(2., r.getOutOfBounds(), 0.);
        assertEquals(10., r.getContentSum(), 0.);
    }

    /** ToroidDroopCollector's lists leave a slot empty until it is used. */
    @Test
    public void fixedHistogramListResetSkipsEmptySlots() {
        Histogram h = new Histogram(4, 0., 4.);
        h.increment(1.);
        FixedHistogramList list = new FixedHistogramList("t", null, null);
        // reset must pass over the null in slot 0 and still clear the histogram in slot 1.
        list.setHistogramList(new Histogram[] {null, h});
        list.reset();
        assertEquals(0., h.getContentSum(), 0.);
    }
}
