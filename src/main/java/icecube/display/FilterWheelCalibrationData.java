package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This represents the calibration data of the (6) filter wheels in DOMs.
 * There is one filter wheel per position (1..6). Instances of FilterWheel
 * hold the calibration data for the (6) filter wheels from one DOM, and are
 * stored per DOM in a map.
 * <p>
 * A note on thread safety: no attempt is made to achieve thread-safety here.
 */
public class FilterWheelCalibrationData
{
    /**
     * Keyed by the Long sync mbid. Each value is a FilterWheel holding the six per-position
     * interpolators of one DOM.
     */
    private Map filterWheelMap = new HashMap();

    /**
     * Add calibration data item.
     * @param syncMBID key (synchronized mbid, must be non-null)
     * @param position position (1..6, which identifies one of the (6)
     * filter wheels)
     * @param wavelength wavelength (nm)
     * @param attenuation attenuation factor
     */
    public void add(Long syncMBID, int position,
            double wavelength, double attenuation)
    {
        if (syncMBID == null)
            throw new IllegalArgumentException("syncMBID=null");
        // Checked here because position indexes the interpolator array directly, and slot 0 is
        // never used.
        if (position < 1 || position > 6)
            throw new IllegalArgumentException("position=" + position);
        FilterWheel filterWheel = (FilterWheel) filterWheelMap.get(syncMBID);
        // The first entry for a module creates all six interpolators at once, so a later lookup
        // for any valid position finds one.
        if (filterWheel == null) {
            filterWheel = new FilterWheel();
            filterWheelMap.put(syncMBID, filterWheel);
        }
        filterWheel.attenuationInterpolator[position].add(wavelength,
                attenuation);
    }

    /**
     * Get attenuation coefficient.
     * @param syncMBID key (synchronized mbid, must be non-null)
     * @param position position (1..6, which identifies one of the (6)
     * filter wheels)
     * @param wavelength wavelength (nm)
     * @return attenuation coefficient, or -1 if this couldn't be found
     */
    public double getAttenuationCoefficient(Long syncMBID, int position,
            double wavelength)
    {
        if (syncMBID == null)
            throw new IllegalArgumentException("syncMBID=null");
        if (position < 1 || position > 6)
            throw new IllegalArgumentException("position=" + position);
        FilterWheel filterWheel = (FilterWheel) filterWheelMap.get(syncMBID);
        // An unknown module and any exception from the interpolator both give -1, so callers
        // cannot tell the two apart.
        if (filterWheel == null) {
            return -1.;
        }
        try {
            return filterWheel.attenuationInterpolator
                    [position].evaluate(wavelength);
        }
        catch (Exception x) {
            return -1.;
        }
    }

    /**
     * Read calibration data from all standard locations.
     * Standard locations are the same directory from which
     * Class "FilterWheelCalibrationData" comes, then the resource root and
     * finally the current directory.  In each of these locations, the
     * file "fwcal.txt" is taken.
     * <BR>
     * A missing file in any of the standard locations is ignored. Any error
     * while reading stops reading from the remaining locations; a message
     * is then shown (or printed on stderr when headless) and processing
     * proceeds anyway. So, as far as the caller is concerned, this is
     * a void function that returns nothing.
     * @param frame the parent graphics frame (or null for headless)
     */
    public void readFromStandardLocations(JFrame frame)
    {
        // All three sources feed the same map, so entries for one module and position from several
        // files go to the same interpolator. If a later source fails, entries already added from
        // earlier sources are kept.
        try {
            // Read from local resource.
            InputStream istr = icecube.display.
                    FilterWheelCalibrationData.class
                    .getResourceAsStream("fwcal.txt");
            if (istr != null) {
                try (InputStream in = istr) {
                    read(new BufferedReader(new InputStreamReader(in)));
                }
            }
            // Also read from resource root.
            istr = icecube.display.
                    FilterWheelCalibrationData.class.getResourceAsStream(
                    "/fwcal.txt");
            if (istr != null) {
                try (InputStream in = istr) {
                    read(new BufferedReader(new InputStreamReader(in)));
                }
            }
            // Also read from local file "fwcal.txt" if present.
            File f = new File("fwcal.txt");
            if (f.exists()) {
                read(f);
            }
            return;
        }
        catch (Exception x) {
            if (frame != null) {
                new ShowMessageDialog(
                        frame,
                        "Error while reading fwcal.txt file.\n"
                        + x.getMessage() + "\nWill proceed anyway.",
                        "Warning",
                        JOptionPane.WARNING_MESSAGE);
            }
            else {
                System.err.println(
                        "Error while reading fwcal.txt file, will proceed"
                        + " anyway.\n"
                        + x.getMessage());
            }
            return;
        }
    }

    /**
     * Read calibration data from file.
     * @param f file
     */
    private void read(File f) throws IOException
    {
        try (FileReader in = new FileReader(f)) {
            read(new BufferedReader(in));
        }
    }

    /**
     * Read calibration data from buffered reader.
     * @param fBufReader buffered reader
     */
    private void read(BufferedReader fBufReader) throws IOException
    {
        // Read first line of calibration data (header line).
        String lineBuf = fBufReader.readLine();
        if (lineBuf == null) {
            throw new IOException("Filter wheel calibration data file is empty");
        }
        // Tokenize line using tab and pipe symbol as delimiters.
        String[] lineTokens = lineBuf.split("[\\t|]");
        // The header fixes the column count that every data line must match. Columns are found by
        // name, trimmed and case-insensitive, so their order is free and extra columns are
        // allowed. A repeated name keeps its last index.
        int nColumns = lineTokens.length;
        int syncMBIDIndex = -1;
        int positionIndex = -1;
        int wavelengthIndex = -1;
        int attenuationIndex = -1;
        for (int i = 0; i < nColumns; i++) {
            if (lineTokens[i].trim().equalsIgnoreCase("syncmbid")) {
                syncMBIDIndex = i;
            }
            if (lineTokens[i].trim().equalsIgnoreCase("position")) {
                positionIndex = i;
            }
            if (lineTokens[i].trim().equalsIgnoreCase("wavelength")) {
                wavelengthIndex = i;
            }
            if (lineTokens[i].trim().equalsIgnoreCase("attenuation")) {
                attenuationIndex = i;
            }
        }
        if (syncMBIDIndex < 0 || positionIndex < 0 || wavelengthIndex < 0 ||
                attenuationIndex < 0) {
            throw new IOException("Header line is missing required item(s).\n"
                    + lineBuf);
        }
        while ((lineBuf = fBufReader.readLine()) != null) {
            lineTokens = lineBuf.split("[\\t|]");
            // String.split drops trailing empty tokens, so a line whose last field is empty has
            // fewer tokens and is rejected here.
            if (lineTokens.length != nColumns) {
                throw new IOException("Inconsistent column count in line:\n" +
                        lineBuf);
            }
            // Only IOException is caught here. An out-of-range position raises
            // IllegalArgumentException from the public add, which reaches
            // readFromStandardLocations unchanged and is reported there.
            try {
                this.add(
                        lineTokens[syncMBIDIndex],
                        lineTokens[positionIndex],
                        lineTokens[wavelengthIndex],
                        lineTokens[attenuationIndex]);
            }
            catch (IOException x) {
                throw new IOException("Parsing error in line:\n" + lineBuf);
            }
        }
        fBufReader.close();
    }

    /**
     * Add one entry to this calibration data.
     * @param syncMBIDString synchronized mbid (hex digits)
     * @param positionString position string (1..6)
     * @param wavelengthString wavelength string (nm)
     * @param attenuationString attenuation coefficient string
     * @throws IOException if any of the strings couldn't be parsed
     * correctly
     */
    private void add(String syncMBIDString,
            String positionString,
            String wavelengthString,
            String attenuationString) throws IOException
    {
        Long syncMBID = null;
        int position = 0;
        double wavelength = 0.;
        double attenuation = 0.;
        try {
            // The mbid is read as hex, e.g. "1f" gives 31. Values that do not fit a signed long,
            // such as 16 digits starting with 8, fail as a parsing error.
            syncMBID = new Long(Long.parseLong(syncMBIDString, 16));
            position = Integer.parseInt(positionString);
            wavelength = Double.parseDouble(wavelengthString);
            attenuation = Double.parseDouble(attenuationString);
        }
        catch (Exception x) {
            throw new IOException("Parsing error");
        }
        this.add(syncMBID, position, wavelength, attenuation);
    }

    private class FilterWheel
    {
        /**
         * List of interpolators for each position (1..6). This is a list of
         * length (7), with item [0] unused.
         */
        public Interpolator[] attenuationInterpolator;

        public FilterWheel()
        {
            // Length 7 so that positions 1..6 index the array directly.
            attenuationInterpolator = new Interpolator[7];
            for (int i = 1; i < 7; i++) {
                attenuationInterpolator[i] = new Interpolator();
            }
        }
    }
}
