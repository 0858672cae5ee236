/*
 * Defines a per-DOM histogram of tcal record times in seconds from run start. It supplies the
 * plot's menu name, its default bins and ranges, its axis labels, and the data-list type it reads.
 */
package icecube.display;

//-----

/**
 * This class shows a simple histogram of tcal record times 
 */
class TcalRecordTimePlot 
    extends DOMHistogramPlot 
{

    //-----

    protected class TcalRecordTimeDetails extends DOMHistogramPlot.Details {
	public TcalRecordTimeDetails() {
	    super(false);
	}
    }
    public String getSubclassDescriptiveName() { return "Tcal Rec. Time"; }
    public DrawingDetails getSubclassDefaultDetails() { 
	Details details = new TcalRecordTimeDetails();
	details.title = "Tcal Record Times";  // overwrite title
	// 100 bins from -100 to 1000 sec make each bin 11 sec wide. The count axis starts at 0 but its
	// top is set automatically.
	details.nBins = 100;
	details.xMin = -100.;
	details.xMax = 1000.;
	details.nMin = 0.;
	details.nMax = 10.;
	details.nMinAuto = false;
	details.nMaxAuto = true;
	details.showN = true;
	return details;
    }

    //-----

    public TcalRecordTimePlot(Long mbid, 
			      DrawingDetails drawingDetails,
			      DOMPanelFormat domPanelFormat) {
	super(mbid,drawingDetails,domPanelFormat);
	yAxisScaleFactor = 1.;

	dataListClass = TcalRecordTimeCollector.TimeList.class;
    }

    //-----

    protected String getXAxisTitle(Details details) { return "Time in run (sec)"; }
    protected String getXValueName(Details details) { return "t"; }
    protected String getXValueUnitName(Details details) { return "sec"; }
}
