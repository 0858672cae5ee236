/*
 * Configures a histogram plot of the first-waveform (ATWD channel 0) peak charge, in SPE units,
 * for one DOM. The constructor points the plot at PeakChargeList data and asks for an array of two
 * histograms, which matches the two subsets that PeakChargeList is built with.
 */
package icecube.display;

/**
 * Class PeakChargePlot
 * Histogram plot of ATWD ch 0 peak charges, in SPE.
 */
class PeakChargePlot extends DOMHistogramPlot
{
    public PeakChargePlot(Long mbid, DrawingDetails drawingDetails,
        DOMPanelFormat domPanelFormat)
    {
        super(mbid, drawingDetails, domPanelFormat);
        yAxisScaleFactor = 1000.;
        useHistogramArray = true;
        histogramArraySize = 2;
        dataListClass = PeakChargeList.class;
    }

    public String getSubclassDescriptiveName()
    {
        return "Ch0 Charge Hist";
    }
    
    public DrawingDetails getSubclassDefaultDetails()
    {
        Details details = new Details();
        details.title = "Ch.0 Charge Histogram";
		// These defaults give 50 bins over 0 to 2 SPE, so each bin is 0.04 SPE wide.
		details.nBins = 50;
		details.xMin = 0.;
		details.xMax = 2.;
		details.fitParametersDigits = 2;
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
        return "Ch.0 charge, SPE";
    }

    protected String getXValueName(DOMHistogramPlot.Details details)
    {
        return "Charge";
    }

    protected String getXValueUnitName(DOMHistogramPlot.Details details)
    {
        return "SPE";
    }
}
