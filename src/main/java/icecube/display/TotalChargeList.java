package icecube.display;

/**
 * Two lists of totals, one per chip, plus the calibration and baseline tracker that getOffset
 * needs.
 */
class TotalChargeList extends IntegerListArray
{
    CalibratedDOM cal;
    BaselineTracker bl;
    int nSamples;
    public TotalChargeList(CalibratedDOM cal, BaselineTracker bl, String title, RunInfo runInfo, RunSet runSet) {
        super(title, runInfo, runSet, 2);
        this.scaleFactor=1.;
        this.cal=cal;
        this.bl=bl;
    }
    public double getOffset(int chip) {
        // This is the signal in SPE due to the average baseline shift.
        Double baseline=bl==null?null:bl.getATWDBaseline(chip, 2);
        // Returns 0 when either the tracker's baseline or the calibration is missing. Otherwise it
        // takes the negated baseline times nSamples times seconds per bin, divides by 50 and by
        // 1.602e-19 (the elementary charge in coulombs), then divides by the PMT gain.
        return (baseline==null||cal==null) ? 0.
                                           : ( -baseline.doubleValue()*nSamples
                                               *cal.getSecondsPerBin(chip)
                                               /50/1.602e-19
                                               /cal.getPMTGain()
                                             );
    }
}
