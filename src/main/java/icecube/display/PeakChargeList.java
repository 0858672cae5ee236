package icecube.display;

/**
 * Class PeakChargeList.
 * Extends IntegerListArray class: array of histograms of peak charges on first
 * waveform (ATWD ch 0) vs. chip, of one run, from a single DOM.
 */
class PeakChargeList extends IntegerListArray
{
	CalibratedDOM cal; 
	BaselineTracker bl;
	
    public PeakChargeList(CalibratedDOM cal, BaselineTracker bl,
        String title, RunInfo runInfo, RunSet runSet)
    {
        // Two subsets, indexed by chip.
        super(title, runInfo, runSet, 2);
        this.scaleFactor = .005;
        this.cal = cal;
        this.bl = bl;
    }

    public double getOffset(int subset)
    {
        Double baseline = bl == null ? null :
        	bl.getATWDBaseline(subset, 0);
        // Zero when the tracker, the baseline or the calibration is missing. For example, a
        // baseline of -0.001 with 3.3e-9 s per bin and gain 1e7 gives about 0.54.
        return baseline == null || cal == null ? 0. :
            // baseline converted to SPE units: scaled by 13 and the seconds
            // per bin, divided by the 50-ohm load, the electron charge and
            // the PMT gain
            baseline * -1 * 13 * cal.getSecondsPerBin(subset) / 50
            / 1.602e-19 / cal.getPMTGain();
    }
}
