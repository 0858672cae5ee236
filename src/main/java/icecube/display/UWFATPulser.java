/*
 * Maps integer pulser mode codes to the outputs each mode drives (sync, laser trigger, standard or
 * fast LED, standard or long LED pulse). It also computes the frequency a 10 MHz pulser clock can
 * actually produce for a requested one. All methods are static and independent of each other.
 */
package icecube.display;

public class UWFATPulser {

    // pulser modes
    public static final int ALL_OFF = 0;
    public static final int MARKER_PULSE = 1;
    public static final int NARROW_PULSE = 2;
    public static final int BIG_PULSE = 3;
    public static final int TRIG_OUTPUT = 4;
    public static final int RELAY = 5;
    public static final int MARKER_NARROW_PULSE = 6;
    public static final int MARKER_BIG_PULSE = 7;
    public static final int NARROW_BIG_PULSE = 8;
    public static final int MARKER_NARROW_BIG_PULSE = 9;
    public static final int STANDARD_PULSE = 10;
    public static final int LONG_PULSE = 11;
    public static final int FAST_PULSE = 12;

    public static final boolean isSyncEnabled(int mode) {
        if (mode==ALL_OFF) return false;
        if (mode==RELAY) return false;
        return true;
    }

    public static final boolean isLaserEnabled(int mode) {
        if (mode==TRIG_OUTPUT) return true;
        return false;
    }

    public static final boolean isLEDEnabled(int mode) {
        if (mode==ALL_OFF) return false;
        if (mode==RELAY) return false;
        if (mode==TRIG_OUTPUT) return false;
        if (mode==NARROW_PULSE) return false;
	if (mode==FAST_PULSE) return false;
        return true;
    }

    public static final boolean isFastLEDEnabled(int mode) {
        if (mode==FAST_PULSE) return true;
        if (mode==NARROW_PULSE) return true;
        return false;
    }

    public static final boolean isLEDStandardPulseMode(int mode) {
        if (mode==MARKER_PULSE) return true;
	if (mode==STANDARD_PULSE) return true;
	return false;
    }

    public static final boolean isLEDLongPulseMode(int mode) {
        if (mode==BIG_PULSE) return true;
        if (mode==LONG_PULSE) return true;
        return false;
    }

    /**
     * Works on a half-period count: tval clock ticks must stay under the 16-bit limit, so the
     * prescaler steps through 1, 8, 64, 256 and 1024 until they do, and the rounded count gives
     * the returned rate. For 1 Hz, tval is 5e6, then 625000, 78125 and 19531.25 at prescale 256;
     * count 19530 yields 5e6/19531/256, about 1.00002 Hz.
     */
    public static final double getTrueFrequency(double freq) {
	double clockrate = 1.e7;
	if (freq<=0.) return 0.;
	double tval =  .5*clockrate/freq;
	int prescale = 1;
	if (tval>=65536.5) {        // try prescale 8
	    prescale = 8;
	    tval = tval/8;			
	    if (tval>=65536.5) {     // try prescale 64
		prescale = 64;
		tval = tval/8;     
		if (tval>=65536.5) {     // try prescale 256
		    prescale = 256;
		    tval = tval/4;    
		    if (tval>=65536.5) {     // try prescale 1024
			prescale = 1024;
			tval = tval/4;
		    }
		}
	    }
	}
	// Zero marks requests that cannot be reached: above about 8.3 MHz (tval under 0.6), or below
	// roughly 0.075 Hz, where even prescale 1024 leaves too many ticks.
	if ((tval<0.6)||(tval>=65536.5))	return 0.;
	int count = (int)(tval - 1 + .5);			// round off
	return .5*clockrate/(count+1)/prescale;
    }
}
