package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Stroke;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Abstract superclass for line plots on DOMPanels.
 * Subclasses build the new lists of paths, points, notations and legend
 * items in {@link #subclassMakeLists}; the lists are then copied into the
 * PlotPanel on the event dispatch thread.
 */
abstract class DOMPlot extends PlotPanel implements DOMPanel {
  protected Long mbid = null;
  protected Map privateDataMap = new Hashtable();
  private boolean dataChanged = true;
  private DrawingDetails drawingDetails;
  private DrawingDetails currentDetails;
  private DrawingDetails checkDataPreviousDetails;
  private DrawingDetails makeListsPreviousDetails;
  private DOMPanelFormat domPanelFormat;
  private DOMPanelFormat previousFormat;

  // Insets around the plot area; plotInsets2 leaves extra room at the
  // top for a title.

  protected static Insets plotInsets = new Insets(0, 0, 0, 0);
  static {
    plotInsets.left   = 65;
    plotInsets.bottom = 40;
    plotInsets.top    = 10;
    plotInsets.right  = 25;
  }
  protected static Insets plotInsets2 = new Insets(0, 0, 0, 0);
  static {
    plotInsets2.left   = 65;
    plotInsets2.bottom = 40;
    // Only the top inset differs, 30 instead of 10, which leaves 20 more pixels for the top title.
    plotInsets2.top    = 30;
    plotInsets2.right  = 25;
  }

  /** Some useful lists of colors, linestyles. */
  protected static Color[] multipleCurvesColorList = {Color.black,Color.red,
						      new Color((float) 0.3,
								(float) 0.3, 1),
						      new Color(0,
								(float) 0.75, 0)};
  protected static int    nCurveColors = multipleCurvesColorList.length;
  protected static float[] dashPattern1 = {8, 3};
  /**
   * Dash patterns alternate drawn and blank lengths: 8 on and 3 off, then 8-3-3-3 dash-dot, then
   * 3-3 dots.
   */
  protected static float[] dashPattern2 = {8, 3, 3, 3};
  protected static float[] dashPattern3 = {3, 3};
  protected static Stroke[] multipleCurvesStrokeList =
  { new BasicStroke(),
    new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
                    10, dashPattern1, 0),
    new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
                    10, dashPattern2, 0),
    new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
                    10, dashPattern3, 0)};
  protected static int nCurveStrokes = multipleCurvesStrokeList.length;
  protected static Color  defaultColor  = Color.black;
  protected static Stroke defaultStroke = new BasicStroke();

  /** Text lines with no color or stroke will be in noColor,noStroke. */
  protected static Color  noColor  = Color.black;
  protected static Stroke noStroke = null;

  /**
   * There is one formatter for each fraction-digit count from 0 to 10. The "#" pattern sets no
   * minimum integer digits, so format(0.25, 2) gives ".25" with no leading zero.
   */
  private static DecimalFormat[] fixedFormats = new DecimalFormat[11];
  static {
    for (int i=0; i<=10; i++) {
      fixedFormats[i] = new DecimalFormat("#");
      fixedFormats[i].setMinimumFractionDigits(i);
      fixedFormats[i].setMaximumFractionDigits(i);
    }
  }
  /**
   * Counts above 10 are cut to 10, and a negative count throws ArrayIndexOutOfBoundsException.
   * Rounding is half-even, so format(2.5, 0) gives "2".
   */
  protected static String format(double x, int digits) {
    if (digits >= fixedFormats.length) digits = fixedFormats.length - 1;
    return fixedFormats[digits].format(x);
  }

  /** Stores the DrawingDetails and format used when making the lists. */
  protected DOMPlot(Long mbid, DrawingDetails drawingDetails,
		    DOMPanelFormat domPanelFormat) {
    // The plot starts with the no-title insets, matching what CopyLists sets when there is no top
    // title.
    super(plotInsets,2,true,true);
    this.mbid = mbid;
    this.drawingDetails = drawingDetails;
    this.domPanelFormat = domPanelFormat;
  }
  /**
   * Keys are collected and removed after the loop, because removing from the map while iterating
   * its key set makes the iterator throw ConcurrentModificationException. Entries holding
   * nullPrivateData skip removeListener but are still dropped from the map.
   */
  public synchronized void unregister() {
    ArrayList removeList = new ArrayList();
    Set dataLists = privateDataMap.keySet();
    Iterator it = dataLists.iterator();
    while (it.hasNext()) {
      DataList dataList = (DataList) it.next();
      PrivateData privateData = (PrivateData) privateDataMap.get(dataList);
      if (privateData == null) continue;
      if (! privateData.equals(PrivateData.nullPrivateData)) {
	dataList.removeListener(this,privateData);
      }
      removeList.add(dataList);
    }
    it = removeList.iterator();
    while (it.hasNext()) privateDataMap.remove(it.next());
  }
  public Long getMBID() {
    return mbid;
  }

  /** Creates the private data a subclass keeps for one data list. */
  public abstract PrivateData newPrivateData(DrawingDetails drawingDetails,
					     Class dataType);
  public final void add(Object privateData, Object value) {
    ((PrivateData) privateData).add(value);
    // Any added value marks the plot for a rebuild at the next makeLists.
    dataChanged = true;
  }
  public final void reset(Object privateData) {
    // A null privateData is ignored.
    if (privateData != null)
      ((PrivateData) privateData).refreshNeeded = true;
  }
  public final void dataListOwnerUpdated(Object privateData) {
    dataChanged = true;     
  }

  /** Applies the DOMPanel DrawingDetails to check the registered data lists,
      refreshing all private data when its structure has to change. */
  public final synchronized void checkData() {
    // if no spec defined, there is nothing to check
    if (drawingDetails == null) return;
    // if no data types yet defined, there can be no data
    if (drawingDetails.sourceList == null) return;

    currentDetails = DOMPanels.cloneDetails(getClass(), drawingDetails);

    // see if private data structures changed and we have to start over
    boolean refreshAll = ! currentDetails.needsSamePrivateDataStructure(
                                        checkDataPreviousDetails);
    // The previous details change only when a refresh happens, so later calls compare against the
    // structure of the last refresh.
    if (refreshAll) checkDataPreviousDetails = currentDetails;

    if (PrivateData.checkData(this, currentDetails,
                              privateDataMap, mbid, refreshAll)) {
      dataChanged = true;
    }
  }
  /** Rebuilds the new lists of paths, axis titles, etc. when the data,
      drawing details or format changed, then has the event thread copy them. */
  public synchronized void makeLists() {
    boolean somethingChanged = false;
    if (dataChanged) {
      somethingChanged = true;
    }
    else if (! currentDetails.hasSameDrawingSpecs(makeListsPreviousDetails)) {
      somethingChanged = true;
    }
    else if (! domPanelFormat.equals(previousFormat)) {
      somethingChanged = true;
    }
    if (! somethingChanged) return;
    // The flag is cleared before the lists are built, so data added meanwhile sets it again and
    // causes another rebuild on the next call.
    dataChanged = false;
    makeListsPreviousDetails = currentDetails;
    if (previousFormat == null) previousFormat = domPanelFormat.cloneValues();
    else                        domPanelFormat.copyTo(previousFormat);

    // don't let copyLists run while making new lists
    synchronized(listLock) {
      // New lists are allocated rather than cleared, because CopyLists handed the previous ones to
      // the display and they are still drawn.
      newPaths          = new ArrayList();
      newPoints         = new ArrayList();
      newNotations      = new ArrayList();
      newLegendItems    = new ArrayList();
      newDumpTextColumns = new ArrayList();
      newDumpTextHeaderLines = new ArrayList();

      subclassMakeLists(currentDetails, domPanelFormat);

      newFontSize = domPanelFormat.fontSize;
      if (currentDetails.showTitle) newTopTitle = currentDetails.title;
      else                          newTopTitle = null;
    }

    // get event thread to copy lists
    EventQueue.invokeLater(copyLists);
  }
  protected abstract void subclassMakeLists
                          (DrawingDetails drawingDetails,
			   DOMPanelFormat domPanelFormat);

  // Lists of text output for single-DOM text output.  The header is only
  // text.  The lists constitute columns of values for one or more arrays
  protected ArrayList dumpTextHeaderLines = new ArrayList();
  protected ArrayList dumpTextColumns     = new ArrayList();
  protected ArrayList newDumpTextHeaderLines = new ArrayList();
  protected ArrayList newDumpTextColumns     = new ArrayList();
  protected class DumpTextColumn {
    String title;
    double[] values;
    /**
     * This array runs parallel to values. A false entry prints as an empty cell, and a null array
     * marks every value valid.
     */
    boolean[] valid;
    public DumpTextColumn(String title, double[] values, boolean[] valid) {
      this.title  = title;
      this.values = values;
      this.valid  = valid;
    }
    public DumpTextColumn(String title, double[] values) {
      this.title  = title;
      this.values = values;
    }
    public DumpTextColumn(String title, Histogram h) {
      this.title = title;
      // A null histogram gives a column with a title but no cells.
      if (h != null) this.values = h.getContents();
      else             this.values = new double[0];
    }
    public DumpTextColumn(String title) {
      this.title  = title;
    }
  }

  /** Prints a text version of the data displayed in this plot. */
  public void print(PrintStream printStream) {
    // CopyLists replaces the dump lists on the event thread, so reading them there sees one
    // consistent set.
    if (! EventQueue.isDispatchThread()) {
      throw new Error("call is not from event dispatch thread");
    }
    // The first line holds the mbid, nickname, position and plot class name, separated by tabs.
    // Without the name list the nickname and position print as for an unknown DOM.
    DOMNames domNames = DOMDisplay.domNames;
    printStream.println(DOMNames.longToString(mbid) + "\t" +
			(domNames == null ? null : domNames.nickname(mbid))+ "\t" +
			(domNames == null ? null : domNames.position(mbid)) + "\t" +
			this.getClass().getName());
    int nheader = dumpTextHeaderLines.size();
    if (nheader > 0) {
      for (int i=0; i<nheader; i++)
        printStream.println((String)dumpTextHeaderLines.get(i));
    }
    int ncols = dumpTextColumns.size();
    if (ncols > 0) {
      DumpTextColumn columns[] = (DumpTextColumn[])
                                   dumpTextColumns.toArray(new DumpTextColumn[ncols]);
      // The row count is that of the longest column, e.g. columns of 3 and 1 values give 3 rows.
      // Every row keeps all its tabs, so cells line up under their titles.
      int maxrows = 0;
      for (int i=0; i<ncols; i++) {
        if (i > 0)           printStream.print("\t");
        printStream.print(columns[i].title);
	if (columns[i].values.length > maxrows) maxrows = columns[i].values.length;
      }
      printStream.print("\n");
      for (int i=0; i<maxrows; i++) {
        for (int j=0; j<ncols; j++) {
	  if (j > 0) printStream.print("\t");
	  // shorter columns leave their remaining cells empty
	  if (i < columns[j].values.length &&
	      (columns[j].valid == null || columns[j].valid[i]))
	    printStream.print(columns[j].values[i]);
        }
        printStream.print("\n");
      }
    }
  }

  /** Guards the new lists while they are made and copied. */
  private Object listLock = new Object();
  Runnable copyLists = new CopyLists();
  /**
   * Swaps the displayed lists for the new ones. A top title selects title position 4 and the
   * taller plotInsets2; otherwise position 2 and plotInsets are used.
   */
  protected class CopyLists implements Runnable {
    public void run() {
      synchronized(listLock) {
        paths     = newPaths;
        points    = newPoints;
        notations = newNotations;
	legendItems = newLegendItems;
	dumpTextColumns = newDumpTextColumns;
	dumpTextHeaderLines = newDumpTextHeaderLines;
	setLimits(newXMin,    newXMax,    newYMin,    newYMax);
	setAxisLabels(newXAxisTitle, newYAxisTitle);
	setPlotTitle(newPlotTitle);
	setPanelFontSize(newFontSize);
	if (newTopTitle != null) {
	  setTitlePosition(4);
	  setPlotInsets(plotInsets2);
	  setTopTitle(newTopTitle);
	}
	else {
	  setTitlePosition(2);
	  setPlotInsets(plotInsets);
	}
      }
    }
  }

  // variables used by makeLists()
  protected ArrayList newPaths;
  protected ArrayList newPoints;
  protected ArrayList newNotations;
  protected ArrayList newLegendItems;
  protected double newYMin;
  protected double newYMax;
  protected double newXMin;
  protected double newXMax;
  protected String newXAxisTitle;
  protected String newYAxisTitle;
  protected String newPlotTitle;
  protected String newTopTitle;
  protected int    newFontSize;
}
