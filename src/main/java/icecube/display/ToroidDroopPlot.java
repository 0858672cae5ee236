/*
 * Sets up the display of a DOM's droop histograms: one histogram for each of the collector's NTAU
 * candidates, each named by its time constant in nsec. The x range is taken from the collector's
 * histogram limits. The default details fill only entry 0 of each per-histogram array.
 */
package icecube.display;

import java.text.DecimalFormat;

class ToroidDroopPlot extends FixedHistogramListPlot {
    public String getSubclassDescriptiveName() { return "Droop Histograms"; }
    public DrawingDetails getSubclassDefaultDetails() {
        Details details = new Details();
        details.title = "Droop Histograms";
        details.histIndex = 0;
        // Every array is sized NTAU so it can be indexed by histogram, but only index 0 is given
        // values below; the other entries keep Java's default zero or false.
        details.nBinsCombined = new int[ToroidDroopCollector.NTAU];
        details.xMin = new double[ToroidDroopCollector.NTAU];
        details.xMax = new double[ToroidDroopCollector.NTAU];
        details.nMin = new double[ToroidDroopCollector.NTAU];
        details.nMax = new double[ToroidDroopCollector.NTAU];
        details.nMinAuto = new boolean[ToroidDroopCollector.NTAU];
        details.nMaxAuto = new boolean[ToroidDroopCollector.NTAU];
        details.showLegend = new boolean[ToroidDroopCollector.NTAU];
        details.showN = new boolean[ToroidDroopCollector.NTAU];
        details.showFitParameters = new boolean[ToroidDroopCollector.NTAU];
        details.fitParametersDigits = new int[ToroidDroopCollector.NTAU];
        details.drawFit = new boolean[ToroidDroopCollector.NTAU];
        details.fitThreshold = new double[ToroidDroopCollector.NTAU];
        int i = 0;
        details.nBinsCombined[i] = 1;
        // Uses the same range as the collector's histograms so the bins line up with those it
        // filled.
        details.xMin[i] = ToroidDroopCollector.HISTMIN;
        details.xMax[i] = ToroidDroopCollector.HISTMAX;
        details.nMin[i] = 0;
        details.nMax[i] = 10;
        details.nMinAuto[i] = false;
        details.nMaxAuto[i] = true;
        details.showLegend[i] = true;
        details.showN[i] = true;
        details.showFitParameters[i] = false;
        details.fitParametersDigits[i] = 1;
        details.drawFit[i] = false;
        details.fitThreshold[i] = 0.7;
        details.syncParameters();
        return details;
    }
    public ToroidDroopPlot(Long m, DrawingDetails d, DOMPanelFormat domPanelFormat) { 
        super(m, d, domPanelFormat);
        // Tells the base class to draw data lists of this type, with one histogram per candidate
        // tau.
        dataListClass = ToroidDroopCollector.DroopHistogramList.class;
        nHistograms = ToroidDroopCollector.NTAU;
        xAxisTitles = new String[nHistograms];
        xValueNames = new String[nHistograms];
        xValueUnitNames = new String[nHistograms];
        histogramNames = new String[nHistograms];
        yAxisScaleFactor=new double[nHistograms];
        for(int i=0;i<nHistograms;i++) {
            xAxisTitles[i]=xAxisTitle;
            xValueNames[i]=xValueName;
            xValueUnitNames[i]=xValueUnitName;
            // Same nsec scaling as getTau: index 0 (tau 25 samples) is labelled Tau=625.0nsec and
            // index 99 is labelled Tau=10000.0nsec.
            histogramNames[i]="Tau="+fmt1.format(ToroidDroopCollector.tauList[i]*25)+"nsec";
            yAxisScaleFactor[i]=1e3;
        }
    }
    private static DecimalFormat fmt1=new DecimalFormat("0.0");
    private static String xAxisTitle="Corrected Baseline (mV)";
    private static String xValueName="Baseline";
    private static String xValueUnitName="mV";
}
