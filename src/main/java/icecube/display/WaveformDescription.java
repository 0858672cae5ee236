package icecube.display;

/** This provides static variables that label the waveform descriptors
    such as FWHM. */

abstract class WaveformDescription {
    /**
     * labels and units are static, so all subclasses share one pair; values is per instance.
     */
    public static String[] labels;
    public static String[] units;
    public String[] values;
}
