/*
 * Carries one time-calibration reading for display: a single round-trip time value, labelled
 * "Round trip" in nsec.
 */
package icecube.display;

class TcalDescription extends WaveformDescription {
    static {
        labels    = new String[1]; labels[0]    = "Round trip";
        units     = new String[1]; units[0]     = "nsec";
    };
    public TcalDescription(String roundTripTime) {
        values = new String[1];
        values[0] = roundTripTime;
    }
}
