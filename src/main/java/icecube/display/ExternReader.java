package icecube.display;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the DFL light-source settings of a TestDAQ run from its optional .extern file, text lines
 * NAME=value with the names PULSER_MODE, PULSER_FREQUENCY, PULSER_LED_INTENSITY,
 * FILTER_WHEEL_POSITION and MONOCHROMATOR_WAVELENGTH. Other lines are ignored.
 */
public class ExternReader {

    /**
     * Null unless the file gives all five settings, since RunSet replaces all five of the steering
     * file's at once.
     */
    public Values values = null;

    public class Values {
        public int pulserMode;
        public int pulserFrequency;
        public int pulserLEDIntensity;
        public int filterWheelPosition;
        public int monochromatorWavelength;
    }

    /**
     * Reads the whole stream, but does not close it. An abort leaves values null.
     */
    public ExternReader(InputStream in, Stopper stopper) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        Map found = new HashMap();  // name -> Integer
        String line;
        while ((line = reader.readLine()) != null) {
            if (stopper.getAbortFlag()) {
                return;
            }
            int i = line.indexOf('=');
            if (i < 0) {
                continue;
            }
            try {
                found.put(line.substring(0, i).trim(),
                    new Integer(Integer.parseInt(line.substring(i + 1).trim())));
            } catch (NumberFormatException e) {
            }
        }
        Integer pulserMode = (Integer) found.get("PULSER_MODE");
        Integer pulserFrequency = (Integer) found.get("PULSER_FREQUENCY");
        Integer pulserLEDIntensity = (Integer) found.get("PULSER_LED_INTENSITY");
        Integer filterWheelPosition = (Integer) found.get("FILTER_WHEEL_POSITION");
        Integer monochromatorWavelength = (Integer) found.get("MONOCHROMATOR_WAVELENGTH");
        if (pulserMode == null || pulserFrequency == null || pulserLEDIntensity == null
            || filterWheelPosition == null || monochromatorWavelength == null) {
            return;
        }
        values = new Values();
        values.pulserMode = pulserMode.intValue();
        values.pulserFrequency = pulserFrequency.intValue();
        values.pulserLEDIntensity = pulserLEDIntensity.intValue();
        values.filterWheelPosition = filterWheelPosition.intValue();
        values.monochromatorWavelength = monochromatorWavelength.intValue();
    }
}
