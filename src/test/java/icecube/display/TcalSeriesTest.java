/*
 * Checks how TcalSeries turns a DOM clock value into universal time from its saved tcal points,
 * and how TcalReader.getZeroXing handles a waveform that peaks at its first sample.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TcalSeriesTest {

    private static TcalPoint point(long domTc, long tc) {
        TcalPoint p = new TcalPoint();
        p.domTc = domTc;
        p.tc = tc;
        return p;
    }

    @Test
    public void emptySeriesCannotConvert() {
        // With no points saved there is nothing to convert, and the result is -1.
        assertEquals(-1, new TcalSeries().getUniversalTime(1000));
    }

    @Test
    public void convertsFromNearestPoints() {
        TcalSeries series = new TcalSeries();
        // UTC runs 10 ticks faster per 1000 DOM ticks between the points
        series.saveData(point(2000, 1000010));
        // The points are saved out of order. The offset is UTC minus the DOM time at the earlier
        // point: 999000 - 1000 = 998000.
        series.saveData(point(1000, 999000));
        long offset = 999000 - 1000;
        // Before the first point no rate correction is added. Halfway between the points, 1500
        // gains 5 of the 10, and from the last point on, the full 10 is added.
        assertEquals(500 + offset, series.getUniversalTime(500));
        assertEquals(1500 + offset + 5, series.getUniversalTime(1500));
        assertEquals(2000 + offset + 10, series.getUniversalTime(2000));
        assertEquals(3000 + offset + 10, series.getUniversalTime(3000));
    }

    @Test
    public void keepsPrecisionForLargeTimes() {
        TcalSeries series = new TcalSeries();
        // A UTC near 3e17 is above 2^53, about 9e15, where a double can no longer hold every
        // integer, so year + 2001 must come out exact. The 2-tick gain over 2000 DOM ticks gives 1
        // at the midpoint.
        long year = 300000000000000000L;
        series.saveData(point(1000, year + 1000));
        series.saveData(point(3000, year + 3002));
        assertEquals(year + 2001, series.getUniversalTime(2000));
    }

    /** A tcal waveform peaking at its first sample and below its baseline from the second on. */
    @Test
    public void zeroCrossingRightAfterAPeakAtTheFirstSample() {
        double[] wave = new double[48];
        wave[0] = 190;   // baseline 190/19 = 10
        // Above the baseline of 10, sample 0 is 180 and sample 1 is -10. Interpolating linearly
        // puts the crossing at 180/190 = 1 - 10/190.
        assertEquals(1 - 10.0 / 190, TcalReader.getZeroXing(wave), 1e-9);
    }
}
