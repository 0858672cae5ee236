/*
 * Tests ExternReader on key=value text. All five settings present give a Values object, while a
 * missing or unparsable setting, or empty input, leaves values null. never is a Stopper that never
 * asks for an abort.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ExternReaderTest {

    private static Stopper never = new Stopper() {
        public boolean getAbortFlag() {
            return false;
        }
    };

    private static ExternReader read(String text) throws Exception {
        return new ExternReader(new ByteArrayInputStream(text.getBytes()), never);
    }

    @Test
    public void readsAllFiveSettings() throws Exception {
        // The input also holds a comment line, spaces around =, a blank line and an unknown LAMP
        // key; none of these may stop the five settings being read.
        ExternReader.Values v = read("# DFL light source\nPULSER_MODE=4\nPULSER_FREQUENCY = 7\n"
            + "\nPULSER_LED_INTENSITY=512\nFILTER_WHEEL_POSITION=3\n"
            + "MONOCHROMATOR_WAVELENGTH=405\nLAMP=on\n").values;
        assertEquals(4, v.pulserMode);
        assertEquals(7, v.pulserFrequency);
        assertEquals(512, v.pulserLEDIntensity);
        assertEquals(3, v.filterWheelPosition);
        assertEquals(405, v.monochromatorWavelength);
    }

    @Test
    public void missingOrBadSettingLeavesValuesNull() throws Exception {
        String four = "PULSER_MODE=4\nPULSER_FREQUENCY=7\nPULSER_LED_INTENSITY=512\n"
            + "FILTER_WHEEL_POSITION=3\n";
        assertNull(read(four).values);
        // A non-numeric wavelength counts the same as a missing one.
        assertNull(read(four + "MONOCHROMATOR_WAVELENGTH=blue\n").values);
        assertNull(read("").values);
    }
}
