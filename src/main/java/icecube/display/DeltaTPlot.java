package icecube.display;

/**
 * DOM histogram plot window for <code>DeltaTList</code>s.
 *
 */
class DeltaTPlot extends DOMHistogramPlot {

    /**
     * Returns sub-class-specific descriptive name for this plot's drawing
     * details window.
     * @return desciptive name for drawing details window
     */
    public String getSubclassDescriptiveName() {
        return "\u0394t Histogram";
    }

    /**
     * Returns sub-class-specific default drawing details for this plot.
     * @return default drawing details
     */
    public DrawingDetails getSubclassDefaultDetails() {
        DOMHistogramPlot.Details details = new DOMHistogramPlot.Details();
        details.title = "Δt Histogram";
        // 100 bins from -30 to 70 nsec give (70 - (-30)) / 100 = 1 nsec per bin.
        details.nBins = 100;
        details.xMin = -30.0;
        details.xMax = 70.0;
        details.nMin = 0.;
        // The lower count limit is fixed at 0 and the upper one is found automatically. nMax = 10
        // only takes effect if nMaxAuto is turned off.
        details.nMax = 10.;
        details.nMinAuto = false;
        details.nMaxAuto = true;
        details.showN = true;
        return details;
    }

    /**
     * Sub-class-specific: Create new <code>HistogramPlot</code> and make it visible.
     *
     * @param mbid MBID of DOM for which this plot's window is
     *   being created.
     * @param drawingDetails the drawing details to use for the new plot.
     * @param domPanelFormat DOMPanelFormat object that this plot will
     *   be linked to.  Sizing info for the plot's viewport will be stored
     *   in this object when the user makes changes using the plot's
     *   internal frame.
     */
    public DeltaTPlot(Long mbid, DrawingDetails drawingDetails,
            DOMPanelFormat domPanelFormat) {
        // call superclass constructor
        super(mbid, drawingDetails, domPanelFormat);

        // scale factor for the Y axis
        yAxisScaleFactor = 1e3;

        // tell the superclass what kind of lists we use
        dataListClass = DeltaTList.class;
    }

    /**
     * Subclass-specific method to return title for X axis.
     *
     * @return X axis title
     */
    protected String getXAxisTitle(DOMHistogramPlot.Details details) {
        return "Δt (hit-sync), nsec";
    }

    /**
     * Subclass-specific method to return descriptive name for X values.
     *
     * @return X value descriptive name
     */
    protected String getXValueName(DOMHistogramPlot.Details details) {
        return "Δt";
    }

    /**
     * Subclass-specific method to return name of the units of the X values.
     *
     * @return name of units of X values
     */
    protected String getXValueUnitName(DOMHistogramPlot.Details details) {
        return "nsec";
    }
}
