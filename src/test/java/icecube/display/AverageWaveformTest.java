/*
 * Checks that AverageWaveform's toroid droop correction gives the same y values, peak amplitude
 * and FWHM whether or not those values were fetched before it ran, by comparing two waveforms
 * built from the same input.
 */
package icecube.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AverageWaveformTest {

    private static AverageWaveform waveform() {
        AverageWaveform w = new AverageWaveform(8, 1., 0., 16.);
        w.add(new double[] {0., 1., 4., 9., 6., 3., 1., 0.}, 1.);
        return w;
    }

    /** The droop correction changes the sums, so what was fetched before is built again. */
    @Test
    public void droopCorrectionRebuildsFetchedValues() {
        AverageWaveform fresh = waveform();
        fresh.correctForToroidDroop(20.);
        AverageWaveform fetched = waveform();
        // These fetches are the only difference from the fresh waveform; the assertions below fail
        // if their results are not rebuilt after the correction.
        fetched.getYArray();
        fetched.getPeakAmplitude();
        fetched.correctForToroidDroop(20.);
        assertArrayEquals(fresh.getYArray(), fetched.getYArray(), 0.);
        assertEquals(fresh.getPeakAmplitude(), fetched.getPeakAmplitude(), 0.);
        assertEquals(fresh.getFWHM(), fetched.getFWHM(), 0.);
    }
}
