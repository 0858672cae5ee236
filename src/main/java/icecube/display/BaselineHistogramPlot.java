/*
 * Draws histograms of baseline values for one DOM, taking them from the BaselineTracker inside
 * each BaselineCollector.BaselineList rather than from data passed to the plot, so the private
 * data object ignores everything added to it. subclassMakeLists picks one ATWD channel or the FADC
 * plus one sample index, then builds curves in one of three combineRuns modes: one curve per data
 * list, one summed curve, or one summed curve per run set. It then sets y limits, padding the
 * histogram contents by 10% where auto is chosen, and builds the plot title from DOM names.
 * Histograms are requested with scale 1/yAxisScaleFactor, and legend entry counts multiply back by
 * the factor. Details stores the user's choices, and its DetailsWindow edits them through Swing
 * listeners that keep each min below its max and call runPlotsUpdater.
 */
package icecube.display;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Plot subclass: DOMPlot supplies the newPaths, newLegendItems and axis fields that
 * subclassMakeLists fills in.
 */
class BaselineHistogramPlot extends DOMPlot {

    //---------------------------------------------------------------------------
    //                           CONSTANTS

    // channel indexes
    static private String[] chanIndexNames = { 
        "Channel 0 (A)", "Channel 1 (A)", "Channel 2 (A)",
        "Channel 0 (B)", "Channel 1 (B)", "Channel 2 (B)",
        "FADC"
    };

    // ATWD sample indexes
    static private String[] sampleIndexNames = { "Sample 0", "Sample 1", "Sample 2" };



    //---------------------------------------------------------------------------
    //                           VARIABLES

    // scale factor for yAxis; not editable in the GUI
    private double yAxisScaleFactor = 1000.;



    //---------------------------------------------------------------------------
    //                          OVERRIDDEN METHODS




    protected Class dataListClass = BaselineCollector.BaselineList.class;







    /**
     * Name under which this plot type is offered.
     */
    public String getSubclassDescriptiveName () { return "Baseline Hist."; }

    /**
     * Defaults: the first ATWD channel and first sample, and x from -29.5 to 29.5 counts. The y
     * axis has a fixed minimum of 0 and an automatic maximum, with the legend off.
     */
    public DrawingDetails getSubclassDefaultDetails () {
        Details d = new Details();
        d.chanIndex = 0;
	d.sampleIndex = 0;
	d.xMin = -30 + 0.5;
	d.xMax = 30 - 0.5;
	d.nMin = 0.;
	d.nMax = 1.;
	d.title = "Baseline Histogram";
	d.nMinAuto = false;
	d.nMaxAuto = true;
	d.showLegend = false;
	d.showN = true;
    	return d;
    }

    // constructor
    public BaselineHistogramPlot (Long mbid, DrawingDetails details,
    				  DOMPanelFormat panelFormat) {
    	super(mbid, details, panelFormat);
    }

    // initialize data structure
    public PrivateData newPrivateData (DrawingDetails details,
    					 Class dataClass) {
    	// Only BaselineList data gets a private data object; any other data class gets null.
    	return dataListClass.isAssignableFrom(dataClass) ?
	    new DummyData() : null;
    }



    // make data lists from privateDatas
    protected void subclassMakeLists (DrawingDetails details, 
    				  DOMPanelFormat panelFormat) {
    	// The cast requires details created by this class's Details; a different DrawingDetails
    	// subclass throws ClassCastException.
    	Details d = (Details)details;

	// set axis titles
	String xAxisTitle =
	    chanIndexNames[d.chanIndex] + " " + sampleIndexNames[d.sampleIndex];
	String yAxisTitle = "N";
	// The y title names the scaling, so with the default factor of 1000 it reads "N / " followed
	// by the formatted factor. A factor of exactly 1 leaves plain "N".
	if (yAxisScaleFactor > 1.)
	    yAxisTitle = "N / " +
		DOMPlot.format(yAxisScaleFactor, 0);
	else if (yAxisScaleFactor < 1.)
	    yAxisTitle = "N * " +
		DOMPlot.format(1./yAxisScaleFactor, 0);


	// Sentinels so the first histogram's range replaces them; if none is found they stay inverted
	// and the later check resets them to 0..1.
	double nMinAll = Double.MAX_VALUE;
	double nMaxAll = - Double.MAX_VALUE;


	
	// make lists
	
	// multiple curves
	if (d.combineRuns == DrawingDetails.COMBINE_RUNS_NEVER) {

	    // get the data lists
	    Collection dataLists = Collector.getDataLists(d.sourceList, mbid);
	    Iterator iDataLists = dataLists.iterator();

	    // process each data list
	    int iPlot = 0;
	    // One curve per data list; iPlot counts only lists that pass the class check, so colors
	    // stay consecutive.
	    while (iDataLists.hasNext()) {

		// get next data list
		DataList list = (DataList)iDataLists.next();
		// Lists of other data types from the same source are skipped without using a color.
		if (!dataListClass.isInstance(list)) continue;

		// color and stroke
		Color c = multipleCurvesColorList[iPlot % nCurveColors];
		// Color cycles every list while stroke advances once per full color cycle; with 5 colors,
		// iPlot 7 gets color 2 and stroke 1.
		Stroke s =
		    multipleCurvesStrokeList[(iPlot/nCurveColors)%nCurveStrokes];

		// get histogram
		Histogram h = null;
		BaselineTracker tracker =
		    ((BaselineCollector.BaselineList)list).baselineTracker;
		if (tracker != null) {
		    if (d.chanIndex < 6) {
			// chanIndex 0-5 splits into ATWD and channel, e.g. 4 gives ATWD 1, channel 1 ("Channel
			// 1 (B)"); 6 selects the FADC.
			int useatwd = d.chanIndex / 3;
			int chan = d.chanIndex % 3;
			h = tracker.getATWDHistogram(
			    useatwd, chan, d.sampleIndex, 1./yAxisScaleFactor);
		    } else
			h = tracker.getFADCHistogram(
			    d.sampleIndex, 1./yAxisScaleFactor);
		}

		// update path
		if (h != null) {

		    // modify axis limits if necessary
		    if (d.nMinAuto || d.nMaxAuto) {
			// Range is gathered only when some y limit is automatic; fixed limits ignore it.
			double nMin = h.getNMin();
			double nMax = h.getNMax();
			if (nMin < nMinAll) nMinAll = nMin;
			if (nMax > nMaxAll) nMaxAll = nMax;
		    }

		    // make path and update lists
		    newPaths.add(new PlotPanel.Path(h.makePath(), c, s, false));
		}

		// update legend
		if (d.showLegend) {
		    // The legend entry is added even when the list had no tracker, so every list appears,
		    // with N=0.
		    newLegendItems.add
			(new PlotPanel.LegendItem(list.title, c, s));
		    if (d.showN) {
			double nEntries = 0.;
			// Entries exclude overflow and underflow bins, and multiplying by yAxisScaleFactor
			// undoes the scale passed to the tracker.
			if (h != null)
			    nEntries = (h.getContentSum() - h.getOverflow() -
				h.getUnderflow()) * yAxisScaleFactor;
			newLegendItems.add
			    (new PlotPanel.LegendItem("N=" + format(nEntries, 0),
				noColor, noStroke));
		    }
		}

		// update for next plot
		iPlot++;
	    }
	}


	// one curve combining everything
	else if (d.combineRuns == DrawingDetails.COMBINE_RUNS_ALL) {

	    // get the data lists
	    Collection dataLists = Collector.getDataLists(d.sourceList, mbid);
	    Iterator iDataLists = dataLists.iterator();

	    // loop over data lists
	    Histogram hTotal = null;
	    // Sums every matching list into a single histogram drawn in the default color.
	    while (iDataLists.hasNext()) {

		// get next data list
		DataList list = (DataList)iDataLists.next();
		if (!dataListClass.isInstance(list)) continue;

		// get histogram
		Histogram h = null;
		BaselineTracker tracker =
		    ((BaselineCollector.BaselineList)list).baselineTracker;
		if (tracker != null) {
		    if (d.chanIndex < 6) {
			int useatwd = d.chanIndex / 3;
			int chan = d.chanIndex % 3;
			// Same channel mapping as the per-list mode.
			h = tracker.getATWDHistogram(
			    useatwd, chan, d.sampleIndex, 1./yAxisScaleFactor);
		    } else
			h = tracker.getFADCHistogram(
			    d.sampleIndex, 1./yAxisScaleFactor);
		}

		// add histogram
		if (hTotal == null)
		    hTotal = h;
		else
		    if (h != null)
			hTotal.add(h);
	    }

	    // update path
	    if (hTotal != null) {

		// modify axis limits if necessary
		if (d.nMinAuto || d.nMaxAuto) {
		    double nMin = hTotal.getNMin();
		    double nMax = hTotal.getNMax();
		    // With a single curve its range is taken directly instead of compared with the
		    // sentinels.
		    nMinAll = nMin;
		    nMaxAll = nMax;
		}

		// make path and update lists
		newPaths.add(new PlotPanel.Path(hTotal.makePath(), defaultColor, defaultStroke, false));
	    }

	    // update legend
	    if (d.showLegend) {
		// A "Combined" legend entry appears even if no histogram was found, with N=0.
		newLegendItems.add(new PlotPanel.LegendItem("Combined",
			defaultColor, defaultStroke));
		if (d.showN) {
		    double nEntries = 0.;
		    if (hTotal != null)
			nEntries = (hTotal.getContentSum() - hTotal.getOverflow() -
			    hTotal.getUnderflow()) * yAxisScaleFactor;
		    newLegendItems.add
			(new PlotPanel.LegendItem("N=" + format(nEntries, 0),
			    noColor, noStroke));
		}
	    }
	}

	
	// one curve per run set
	else if (d.combineRuns == DrawingDetails.COMBINE_RUNS_BY_SETS) {

	    // get (and iterate through) the data list map
	    SortedMap dataListCollectionMap =
		Collector.getDataListsByRunSet(d.sourceList, mbid);
	    // Keys come from a SortedMap, so run sets are drawn and colored in sorted title order.
	    Set runSetTitles = dataListCollectionMap.keySet();
	    Iterator iRunSetTitles = runSetTitles.iterator();
	    int iPlot = 0;
	    while (iRunSetTitles.hasNext()) {

		// get title and data lists
		String title = (String)iRunSetTitles.next();

		// given color and stroke
		Color c = multipleCurvesColorList[iPlot % nCurveColors];
		Stroke s =
		    multipleCurvesStrokeList[(iPlot/nCurveColors)%nCurveStrokes];

		// allocate histogram for these data
		Histogram hTotal = null;

		// add data within this run set
		Collection dataLists =
		    (Collection)dataListCollectionMap.get(title);
		// The first non-null histogram in the set becomes the accumulator and later ones are added
		// into it; a null first entry is replaced by the next non-null one.
		Iterator iDataLists = dataLists.iterator();
		while (iDataLists.hasNext()) {

		    // get data list
		    DataList list = (DataList)iDataLists.next();
		    if (!dataListClass.isInstance(list)) continue;

		    // get histogram
		    Histogram h = null;
		    BaselineTracker tracker =
			((BaselineCollector.BaselineList)list).baselineTracker;
		    if (tracker != null) {
			if (d.chanIndex < 6) {
			    int useatwd = d.chanIndex / 3;
			    int chan = d.chanIndex % 3;
			    h = tracker.getATWDHistogram(
				useatwd, chan,
				d.sampleIndex, 1./yAxisScaleFactor);
			} else
			    h = tracker.getFADCHistogram(
				d.sampleIndex, 1./yAxisScaleFactor);
		    }

		    // add histogram
		    if (hTotal == null)
			hTotal = h;
		    else
			if (h != null)
			    hTotal.add(h);
		}

		// update legend
		double nEntries = 0.;
		// N is computed before drawing because this mode draws a curve only when the set has
		// entries inside the histogram range.
		if (hTotal != null) {
		    nEntries = (hTotal.getContentSum() - hTotal.getOverflow() -
				hTotal.getUnderflow()) * yAxisScaleFactor;

		    // modify axis limits if necessary
		    if (nEntries > 0.) {
			if (d.nMinAuto || d.nMaxAuto) {
			    double nMin = hTotal.getNMin();
			    double nMax = hTotal.getNMax();
                            // A set with zero in-range entries does not affect the auto range.
                            if (nMin < nMinAll)
				nMinAll = nMin;
                            if (nMax > nMaxAll)
				nMaxAll = nMax;
			}

			// create path and update lists
			newPaths.add(
			    new PlotPanel.Path(hTotal.makePath(), c, s, false));
		    }
		}
		// Every run set gets a legend entry, including sets with no drawn curve.
		if (d.showLegend) {
		    newLegendItems.add(new PlotPanel.LegendItem(title, c, s));
		    if (d.showN) {
			newLegendItems.add(new PlotPanel.LegendItem(
			    "N=" + format(nEntries, 0), noColor, noStroke));
		    }
		}

		// update for next plot
		iPlot++;
	    }
	}

	// no histogram contents found: use a default range
	if (nMaxAll < nMinAll) { nMinAll = 0.; nMaxAll = 1.; }

	// Y AXIS LIMITS
	newYMin = d.nMin;
	// Manual limits are the starting point; the auto branches below replace one or both.
	newYMax = d.nMax;

	// nMinAuto and/or nMaxAuto check boxes are checked
	if (d.nMinAuto || d.nMaxAuto) {

	    // pad both limits by 10% of the contents range
	    if (d.nMinAuto && d.nMaxAuto) {
		// Both automatic: e.g. contents 0..50 give -5..55. A flat range (min equal to max) gives
		// zero padding, so the max is pushed one unit up.
		newYMin = nMinAll - 0.1*(nMaxAll - nMinAll);
		newYMax = nMaxAll + 0.1*(nMaxAll - nMinAll);
		if (newYMax <= newYMin)
		    newYMax = newYMin + 1.;
	    }

	    // only pad yMin by 10% of the range
	    else if (d.nMinAuto) {
		// Padding uses the fixed nMax as the top, e.g. nMax 100 and minimum content 20 give 12. If
		// the result is not below nMax it is set one unit lower.
		newYMin = nMinAll - 0.1 * (d.nMax - nMinAll);
		newYMax = d.nMax;
		if (newYMin >= newYMax)
		    newYMin = newYMax - 1.;
	    }

	    // only pad yMax by 10% of the range
	    else if (d.nMaxAuto) {
		newYMin = d.nMin;
		// Default case: nMin 0 and maximum content 40 give a top of 44. A top at or below nMin is
		// set one unit above it.
		newYMax = nMaxAll + 0.1*(nMaxAll - d.nMin);
		if (newYMax <= newYMin)
		    newYMax = newYMin + 1.;
	    }
	}

	// X AXIS LIMITS
	newXMin = d.xMin;
	// The x range is never automatic; it always comes from the details.
	newXMax = d.xMax;

	// set initial axis titles
	newXAxisTitle = xAxisTitle;
	newYAxisTitle = yAxisTitle;

	// plot title
	if (mbid != null) {
	    // Title parts are prepended in turn, so with all options on the result is position /
	    // nickname / DOM ID / MBID, skipping any part that is missing or empty.
	    newPlotTitle = null;
	    if (DOMDisplay.domNames != null) {
		if (panelFormat.showDOMID) {
		    String domID = DOMDisplay.domNames.domID(mbid);
		    if (domID != null)
			newPlotTitle = domID;
		}
		if (panelFormat.showNickname) {
		    String nickname = DOMDisplay.domNames.nickname(mbid);
		    if (nickname != null && !nickname.equals(""))
			newPlotTitle =
			    newPlotTitle == null ? nickname :
				nickname + " / " + newPlotTitle;
		}
		if (panelFormat.showPosition) {
		    String position = DOMDisplay.domNames.position(mbid);
		    if (position != null && !position.equals(""))
			newPlotTitle =
			    newPlotTitle == null ? position :
				position + " / " + newPlotTitle;
		}
	    }
	    // The MBID is appended last, even when DOM names are unavailable.
	    if (panelFormat.showMBID)
		newPlotTitle = newPlotTitle == null ? DOMNames.longToString(mbid) :
		    newPlotTitle + " / " + DOMNames.longToString(mbid);
	    // A single space is used when no title part is available or when there is no MBID.
	    if (newPlotTitle == null)
		newPlotTitle = " ";
	} else
	    newPlotTitle = " ";
    }





    //---------------------------------------------------------------------------
    //                           INNER CLASSES





    // dummy class discards all added data
    protected class DummyData extends PrivateData {
	/**
	 * Histograms come from the trackers, so nothing is stored here and reset has nothing to clear.
	 */
	public DummyData () {}
	public void add (Object data) { }
	public void reset (DrawingDetails details) { }
    }




    // displayed information
    protected class Details extends DrawingDetails {

	// fields
	int chanIndex;		// 0 - 5: atwd; 6: fadc
	/**
	 * Sample index 0-2 matches sampleIndexNames; chanIndex 0-5 is ATWD A and B channels 0-2, and 6
	 * is the FADC.
	 */
	int sampleIndex;	// 0 - 2
	double xMin, xMax;
	double nMin, nMax;
	boolean nMinAuto, nMaxAuto;
	boolean showLegend;
	boolean showN;

	// a private data structure is needed if we want to remember
	// anything down one level in class heirarchy
	public boolean needsSamePrivateDataStructure (DrawingDetails dd) {
	    // The same DummyData serves any settings, since it holds nothing.
	    return true;
	}

	// if this returns false then subclass data is regenerated
	public boolean hasSameSubclassDrawingSpecs (DrawingDetails dd) {
	    // Any difference in these fields makes the subclass plot data rebuild; null never matches.
	    Details d = (Details)dd;
	    if (d == null) return false;
	    if (d.chanIndex != chanIndex) return false;
	    if (d.sampleIndex != sampleIndex) return false;
	    if (d.xMin != xMin) return false;
	    if (d.xMax != xMax) return false;
	    if (d.nMin != nMin) return false;
	    if (d.nMax != nMax) return false;
	    if (d.nMinAuto != nMinAuto) return false;
	    if (d.nMaxAuto != nMaxAuto) return false;
	    if (d.showLegend != showLegend) return false;
	    if (d.showN != showN) return false;
	    return true;
	}

	// copy fields to another Details subclass object
	public void subclassCopyTo (DrawingDetails dd) {
	    // The target must be a Details; a null target is treated as a programming error and throws
	    // Error.
	    Details d = (Details)dd;
	    if (d == null)
		throw new Error("attempted copy to null DrawingDetails object");
	    d.chanIndex = chanIndex;
	    d.sampleIndex = sampleIndex;
	    d.xMin = xMin;
	    d.xMax = xMax;
	    d.nMin = nMin;
	    d.nMax = nMax;
	    d.nMinAuto = nMinAuto;
	    d.nMaxAuto = nMaxAuto;
	    d.showLegend = showLegend;
	    d.showN = showN;
	}

	// create a window for details
	DrawingDetails.DrawingDetailsWindow newDrawingDetailsWindow
	  (Runnable plotsUpdate, Runnable titlesUpdate) {
	    // Editor window bound to this Details instance; its listeners write directly into these
	    // fields.
	    return new DetailsWindow(plotsUpdate, titlesUpdate);
	}




	/**
	 * Swing editor for the Details fields; each control change updates the enclosing Details and
	 * triggers a redraw through runPlotsUpdater.
	 */
	private class DetailsWindow
	  extends DrawingDetails.DrawingDetailsWindow {

	    // fields
	    JComboBox chanIndexComboBox, sampleIndexComboBox;
	    JFormattedTextField xMinField, xMaxField;
	    JFormattedTextField nMinField, nMaxField;
	    JFormattedTextField fitParametersDigitsField;
	    JCheckBox nMinAutoCheckBox, nMaxAutoCheckBox;
	    JCheckBox showNCheckBox, showLegendCheckBox;
	    /**
	     * Shows the y scale factor beside the N limit fields.
	     */
	    JLabel scaleFactorLabel;

	    // formatters
	    DefaultFormatterFactory formatterFactory =
		new DefaultFormatterFactory(
		    new NumberFormatter(new DecimalFormat("#.###")));

	    // create the frame
	    DetailsWindow (Runnable plotsUpdate, Runnable titlesUpdate) {
		super(plotsUpdate, titlesUpdate);
	    }

	    // subclass adds to show panel
	    void subclassFillShowPanelTop (GridBagConstraints c) {

		// combo box for selecting channel
		chanIndexComboBox = new JComboBox(chanIndexNames);
		// The selection is set before the listener is attached, so filling the box does not fire a
		// redraw.
		chanIndexComboBox.setSelectedIndex(chanIndex);
		chanIndexComboBox.setFocusable(false);
		chanIndexComboBox.addActionListener(chanIndexListener);
		c.gridx = 0;
		c.gridwidth = 12;
		showPanel.add(chanIndexComboBox, c);
		c.gridy++;

		// combo box for selecting atwd sample index
		sampleIndexComboBox = new JComboBox(sampleIndexNames);
		sampleIndexComboBox.setSelectedIndex(sampleIndex);
		sampleIndexComboBox.setFocusable(false);
		sampleIndexComboBox.addActionListener(sampleIndexListener);
		c.gridx = 0;
		c.gridwidth = 12;
		showPanel.add(sampleIndexComboBox, c);
		c.gridy++;
	    }

	    // subclass adds to show panel
	    void subclassFillShowPanelBottom (GridBagConstraints c) {

		// check box for showing legend
		showLegendCheckBox = new JCheckBox("Legend", showLegend);
		showLegendCheckBox.setFocusable(false);
		showLegendCheckBox.addChangeListener(showLegendListener);
		c.gridx = 0;
		c.gridwidth = 10;
		showPanel.add(showLegendCheckBox, c);
		c.gridy++;

		// check box for showing N
		showNCheckBox = new JCheckBox("Total entries", showN);
		showNCheckBox.setFocusable(false);
		showNCheckBox.addChangeListener(showNListener);
		// N appears only inside the legend, so its check box is disabled while the legend is off.
		showNCheckBox.setEnabled(showLegend);
		c.gridx = 2;
		c.gridwidth = 12;
		showPanel.add(showNCheckBox, c);
		c.gridy++;
	    }

	    // subclass adds to limits panel
	    void subclassFillLimitsPanelTop (GridBagConstraints c) {

		// edit fields for x axis
		xMinField = new JFormattedTextField(formatterFactory);
		xMaxField = new JFormattedTextField(formatterFactory);
		// Initial values are set before the property listeners are attached, so filling the fields
		// does not run the limit-consistency code.
		xMinField.setValue(new Double(xMin));
		xMaxField.setValue(new Double(xMax));
		xMinField.addPropertyChangeListener("value", xMinListener);
		xMaxField.addPropertyChangeListener("value", xMaxListener);

		// check boxes for autoscaling y axis
		nMinAutoCheckBox = new JCheckBox("Auto", nMinAuto);
		nMaxAutoCheckBox = new JCheckBox("Auto", nMaxAuto);
		nMinAutoCheckBox.setFocusable(false);
		nMaxAutoCheckBox.setFocusable(false);
		nMinAutoCheckBox.addChangeListener(nMinAutoListener);
		nMaxAutoCheckBox.addChangeListener(nMaxAutoListener);

		// edit fields for y axis
		nMinField = new JFormattedTextField(formatterFactory);
		nMaxField = new JFormattedTextField(formatterFactory);
		nMinField.setValue(new Double(nMin));
		nMaxField.setValue(new Double(nMax));
		// Fields for automatic limits are disabled, and their text color equals the background, so
		// the stale value is hidden.
		nMinField.setEnabled(! nMinAutoCheckBox.isSelected());
		nMaxField.setEnabled(! nMaxAutoCheckBox.isSelected());
		nMinField.setDisabledTextColor(nMinField.getBackground());
		nMaxField.setDisabledTextColor(nMaxField.getBackground());
		nMinField.addPropertyChangeListener("value", nMinListener);
		nMaxField.addPropertyChangeListener("value", nMaxListener);

		// add GUI elements
		c.gridx = 0;  c.gridwidth = 6;
		limitsPanel.add(new JLabel("Value"), c);
		c.gridx = 6;  c.gridwidth = 6;
		limitsPanel.add(xMinField, c);
		c.gridx = 12;  c.gridwidth = 3;
		limitsPanel.add(new JLabel(" to"), c);
		c.gridx = 15;  c.gridwidth = 6;
		limitsPanel.add(xMaxField, c);
		c.gridx = 21;  c.gridwidth = 7;
		limitsPanel.add(new JLabel("counts"), c);
		c.gridy++;
		c.gridx = 0;  c.gridwidth = 6;
		limitsPanel.add(new JLabel("N"), c);
		c.gridx = 6;  c.gridwidth = 6;
		limitsPanel.add(nMinField, c);
		c.gridx = 12;  c.gridwidth = 3;
		limitsPanel.add(new JLabel(" to"), c);
		c.gridx = 15;  c.gridwidth = 6;
		limitsPanel.add(nMaxField, c);
		String scaleFactorText = "";
		// With the default factor this shows a multiplication sign followed by the formatted
		// factor; a factor of 1 leaves the label empty.
		if (yAxisScaleFactor > 1.)
		    scaleFactorText = "\u00d7" +
			DOMPlot.format(yAxisScaleFactor, 0);
		else if (yAxisScaleFactor < 1.)
		    scaleFactorText = "\u00f7" +
			DOMPlot.format(1./yAxisScaleFactor, 0);
		scaleFactorLabel = new JLabel(scaleFactorText);
		c.gridx = 21;  c.gridwidth = 7;
		limitsPanel.add(scaleFactorLabel, c);
		c.gridy++;
		c.gridx = 6;  c.gridwidth = 8;
		limitsPanel.add(nMinAutoCheckBox, c);
		c.gridx = 15;  c.gridwidth = 8;
		limitsPanel.add(nMaxAutoCheckBox, c);
		c.gridy++;
	    }

	    // subclass adds to limits panel
	    void subclassFillLimitsPanelBottom (GridBagConstraints c) {
	    }




	    // listener for combo box
	    ActionListener chanIndexListener = new ActionListener() {
		public void actionPerformed(ActionEvent actionEvent) {
		    int newChanIndex = chanIndexComboBox.getSelectedIndex();
		    // A negative index means nothing is selected; an unchanged index returns early to
		    // avoid a redundant redraw.
		    if (newChanIndex < 0) return;
		    if (newChanIndex == chanIndex) return;
		    chanIndex = newChanIndex;
		    runPlotsUpdater();
		}
	    };

	    // listener for combo box
	    ActionListener sampleIndexListener = new ActionListener() {
		public void actionPerformed(ActionEvent actionEvent) {
		    // Same guards as the channel box.
		    int newSampleIndex = sampleIndexComboBox.getSelectedIndex();
		    if (newSampleIndex < 0) return;
		    if (newSampleIndex == sampleIndex) return;
		    sampleIndex = newSampleIndex;
		    runPlotsUpdater();
		}
	    };

	    // maintain consistent x axis limits
	    PropertyChangeListener xMinListener = new PropertyChangeListener () {
		public void propertyChange(PropertyChangeEvent evt) {
		    double xMinNew = ((Number)xMinField.getValue()).doubleValue();
		    // If the new minimum reaches the maximum, the maximum shifts to keep the old width:
		    // -29.5..29.5 with a new minimum of 40 gives a maximum of 99.
		    if (xMax <= xMinNew) {
			xMax = xMinNew + xMax - xMin;
			xMaxField.setValue(new Double(xMax));
			// Setting xMaxField fires xMaxListener, which sees a maximum above the already-updated
			// minimum and only records it.
			xMaxField.requestFocus();
		    }
		    xMin = xMinNew;
		    runPlotsUpdater();
		}
	    };

	    // maintain consistent x axis limits
	    PropertyChangeListener xMaxListener = new PropertyChangeListener () {
		public void propertyChange(PropertyChangeEvent evt) {
		    double xMaxNew = ((Number)xMaxField.getValue()).doubleValue();
		    // Mirror of the minimum case: a new maximum of -40 with the old range -29.5..29.5
		    // moves the minimum to -99.
		    if (xMaxNew <= xMin) {
			xMin = xMaxNew - (xMax - xMin);
			xMinField.setValue(new Double(xMin));
			xMinField.requestFocus();
		    }
		    xMax = xMaxNew;
		    runPlotsUpdater();
		}
	    };

	    // maintain consistent y axis limits
	    PropertyChangeListener nMinListener = new PropertyChangeListener () {
		public void propertyChange(PropertyChangeEvent evt) {
		    double nMinNew = ((Number)nMinField.getValue()).doubleValue();
		    // The maximum is moved only while it is fixed; an automatic maximum is recomputed from
		    // the data anyway.
		    if (! nMaxAuto) {
			if (nMax <= nMinNew) {
			    // Keeps the old width, e.g. 0..1 with a new minimum of 5 gives a maximum of 6.
			    nMax = nMinNew + nMax - nMin;
			    nMaxField.setValue(new Double(nMax));
			    nMaxField.requestFocus();
			}
		    }
		    nMin = nMinNew;
		    runPlotsUpdater();
		}
	    };

	    // maintain consistent y axis limits
	    PropertyChangeListener nMaxListener = new PropertyChangeListener () {
		public void propertyChange(PropertyChangeEvent evt) {
		    double nMaxNew = ((Number)nMaxField.getValue()).doubleValue();
		    // The minimum is moved only while it is fixed; the width is preserved as in the other
		    // listeners.
		    if (! nMinAuto) {
			if (nMaxNew <= nMin) {
			    nMin = nMaxNew - (nMax - nMin);
			    nMinField.setValue(new Double(nMin));
			    nMinField.requestFocus();
			}
		    }
		    nMax = nMaxNew;
		    runPlotsUpdater();
		}
	    };

	    // check box for showing N
	    ChangeListener showNListener = new ChangeListener() {
		public void stateChanged(ChangeEvent changeEvent) {
		    // Redraws on every state change event from the check box, not only on a change of
		    // selection.
		    showN = showNCheckBox.isSelected();
		    runPlotsUpdater();
		}
	    };

	    // check box for showing legend
	    ChangeListener showLegendListener = new ChangeListener() {
		public void stateChanged(ChangeEvent changeEvent) {
		    showLegend = showLegendCheckBox.isSelected();
		    // Toggling the legend also enables or disables the N option that depends on it.
		    showNCheckBox.setEnabled(showLegend);
		    runPlotsUpdater();
		}
	    };

	    // check box for automatic y limits
	    ChangeListener nMinAutoListener = new ChangeListener() {
		public void stateChanged(ChangeEvent changeEvent) {
		    nMinAuto = nMinAutoCheckBox.isSelected();
		    // The field is editable only when its limit is manual.
		    nMinField.setEnabled(! nMinAuto);
		    // maintain nMin < nMax
		    if (!nMinAuto && !nMaxAuto && nMax <= nMin) {
			nMin = nMax - 1.;
			nMinField.setValue(new Double(nMin));
			nMinField.requestFocus();
		    }
		    runPlotsUpdater();
		}
	    };

	    // check box for automatic y limits
	    ChangeListener nMaxAutoListener = new ChangeListener() {
		public void stateChanged(ChangeEvent changeEvent) {
		    nMaxAuto = nMaxAutoCheckBox.isSelected();
		    nMaxField.setEnabled(! nMaxAuto);
		    // maintain nMin < nMax
		    if (!nMinAuto && !nMaxAuto && nMax <= nMin) {
			nMax = nMin + 1.;
			nMaxField.setValue(new Double(nMax));
			nMaxField.requestFocus();
		    }
		    runPlotsUpdater();
		}
	    };

	    // listener for close button
	    ActionListener closeButtonHandler = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Hides the window and drops the frame reference.
		    frame.setVisible(false);
		    frame = null;
		}
	    };


	}  // end of DetailsWindow


    }  // end of BaselineHistogramPlot.Details


}  // end of BaselineHistogramPlot
