/*
 * Configures a histogram plot of the first-waveform (ATWD channel 0) peak voltage, in millivolts,
 * for one DOM. The constructor points the plot at PeakInfoList data and asks for an array of two
 * histograms, which matches the two subsets that PeakInfoList is built with.
 */
package icecube.display;

/**
 * Class PeakVoltagePlot
 * Histogram plot of ATWD ch 0 peak voltages, in mV.
 */
class PeakVoltagePlot extends DOMHistogramPlot
{
    public PeakVoltagePlot(Long mbid, DrawingDetails drawingDetails,
        DOMPanelFormat domPanelFormat)
    {
        super(mbid, drawingDetails, domPanelFormat);
        yAxisScaleFactor = 1000.;
        useHistogramArray = true;
        histogramArraySize = 2;
        dataListClass = PeakInfoList.class;
    }

    public String getSubclassDescriptiveName()
    {
        return "Ch0 Peak Hist";
    }
    
    public DrawingDetails getSubclassDefaultDetails()
    {
        Details details = new Details();
        details.title = "Ch.0 Peak Histogram";
		// These defaults give 50 bins over 0 to 10 mV, so each bin is 0.2 mV wide.
		details.nBins = 50;
		details.xMin = 0.;
		details.xMax = 10.;
		details.fitParametersDigits = 1;
		details.nMin = 0.;
		details.nMax = 10.;
		details.nMinAuto = false;
		details.nMaxAuto = true;
		details.showN = true;
		details.fitThreshold = .7;
        return details;
    }
    
    protected String getXAxisTitle(DOMHistogramPlot.Details details)
    {
        return "Ch.0 peak, mV";
    }

    protected String getXValueName(DOMHistogramPlot.Details details)
    {
        return "Peak";
    }

    protected String getXValueUnitName(DOMHistogramPlot.Details details)
    {
        return "mV";
    }
}
