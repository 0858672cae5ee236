package icecube.display;

/**
 * Class PeakInfoList.
 * Extends IntegerListArray class: array of histograms of peak voltages on
 * first waveform (ATWD ch 0) vs. chip, of one run, from a single DOM.
 */
class PeakInfoList extends IntegerListArray
{
	CalibratedDOM cal; 
	BaselineTracker bl;

    public PeakInfoList(String title, RunInfo runInfo, RunSet runSet,
        CalibratedDOM cal, BaselineTracker bl)
    {
        super(title, runInfo, runSet, 2);
        this.scaleFactor = .01;
        this.cal = cal;
        this.bl = bl;
    }

    public double getOffset(int subset)
    {
        Double baseline = bl == null ? null :
        	bl.getATWDBaseline(subset, 0);
        // Negated and scaled by 1000 to match the mV values added by the collector. For example, a
        // baseline of 0.002 gives -2.
        return baseline == null ? 0. : -baseline * 1000;
    }
}
