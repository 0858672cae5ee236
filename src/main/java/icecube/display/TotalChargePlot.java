/*
 * Plots the channel 2 charge histogram collected in TotalChargeList, with one histogram for each
 * of its two chips. By default it uses 50 bins from 0 to 5000 SPE.
 */
package icecube.display;

class TotalChargePlot extends DOMHistogramPlot
{
    public String getSubclassDescriptiveName() { return "Ch2 Charge Hist"; }
    public DrawingDetails getSubclassDefaultDetails() {
        Details details = new Details();
        details.title="Ch.2 Charge Histogram";
        // 50 bins over 0 to 5000 gives 100 SPE per bin.
        details.nBins=50;
        details.xMin=0;
        details.xMax=5000;
        details.fitParametersDigits=2;
        details.nMin=0;
        details.nMax=10;
        details.nMinAuto=false;
        details.nMaxAuto=true;
        details.showN=true;
        details.fitThreshold=0.7;
        return details;
    }
    public TotalChargePlot(Long m, DrawingDetails details, DOMPanelFormat domPanelFormat) {
        super(m, details, domPanelFormat);
        this.yAxisScaleFactor=1e3;
        useHistogramArray=true;
        // Two histograms, matching the two per-chip lists that TotalChargeList holds.
        histogramArraySize=2;
        dataListClass = TotalChargeList.class;
    }
    protected String getXAxisTitle(Details details) { return "Ch.2 charge, SPE"; }
    protected String getXValueName(Details details) { return "Charge"; }
    protected String getXValueUnitName(Details details) { return "SPE"; }

}
