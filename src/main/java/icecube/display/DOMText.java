package icecube.display;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.font.TextLayout;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This subclass of TextPanel handles the common requirements of the
 * subclasses that produce text output tables of DOM values.
 * <p>
 * Subclasses build new line items and data columns in subclassMakeLists
 * while holding a lock; the new lists are then swapped in on the AWT
 * event thread.
 * <p>
 * Instead of TextPanel's simple line-oriented structure, the DOMText
 * framework separates the parts of the text tables and controls their
 * alignment.
 */

abstract class DOMText extends TextPanel implements DOMPanel {

    private ArrayList lineItems = new ArrayList();
    private ArrayList dataColumns = new ArrayList();

    private String panelTitle = "";

    protected class LineItem {
	String leftText;
	String rightText;
	String unitsText;
	String exampleCellText;
	int cellJustifyOffset;

	/**
	 * Subclasses which need to process data in the cells
	 * must override this method. For example, they may expect
	 * cellContents to be an Integer object, and
	 * print i.intValue().
	 */
	public void printCell(Object cellContents) {
	    printToNextColumn(getCellText(cellContents),
			      cellJustifyOffset, Color.black);
	}

	public String getCellText(Object cellContents) {
	    if (cellContents == null) return "";
	    // Check that caller remembered to override getCellText
	    if (! (cellContents instanceof String)) {
                // Subclasses that store anything other than String in valueMap must override
                // getCellText, or this throws for every filled cell.
                throw new Error("cell needs String, found "
                    + cellContents.getClass());
            }
	    return (String)cellContents;
	}
	public String getExampleCellText() {
	    // Typical example of any data in the cell.
	    return exampleCellText;
	}

	public LineItem(String leftText, String rightText,
		String unitsText, String exampleCellText,
		int cellJustifyOffset) {
	    this.leftText = leftText;
	    this.rightText = rightText;
	    this.unitsText = unitsText;
	    this.exampleCellText = exampleCellText;
	    this.cellJustifyOffset = cellJustifyOffset;
	}
    }

    protected class DoubleLineItem extends LineItem {
	double lowerBound, upperBound;
	double exampleValue;
	int nDigits;
	int nDigitsAlternate;

	/**
	 * Prints the value in red when it lies outside the bounds.
	 */
	public void printCell(Object cellContents) {
	    // A DataColumn with no entry for this LineItem still prints an empty cell, so the later
	    // cells and the units stay in their own columns.
	    if (cellContents == null) {
		// Print a blank cell if no data for list. This can
		// happen when the display shows a large number
		// of different types of data lists, but each DOM may
		// lack some of these.
		printToNextColumn("", cellJustifyOffset, Color.black);
		return;
	    }
	    // Check that caller remembered to override getCellText
	    if (! (cellContents instanceof Double)) {
                throw new Error("cell needs Double, found "
                    + cellContents.getClass());
            }
            double x = ((Double)cellContents).doubleValue();
	    Color c = Color.black;
	    // The bounds are inclusive. NaN fails both comparisons, so it prints in black.
	    if (x < lowerBound || x > upperBound) c = Color.red;
	    printToNextColumn(format(x, nDigits),
		cellJustifyOffset, c);
	}

	/**
	 * Text form of the value, using the alternate number of digits.
	 */
	public String getCellText(Object cellContents) {
	    if (cellContents == null) return "";
	    if (! (cellContents instanceof Double)) {
                throw new Error("cell needs Double, found "
                    + cellContents.getClass());
            }
            double x = ((Double)cellContents).doubleValue();
	    // The screen uses nDigits while the text export uses nDigitsAlternate, so the two outputs
	    // can differ. For example 3.14159 shows as "3.14" with 2 digits and "3.1416" with 4.
	    return format(x, nDigitsAlternate);
	}
	public String getExampleCellText() {
	    return format(exampleValue, nDigits);
	}

	public DoubleLineItem(String leftText, String rightText,
		String unitsText,
		double exampleValue,
		int cellJustifyOffset, double lowerBound,
		double upperBound, int nDigits) {
	    this(leftText, rightText, unitsText, exampleValue,
		cellJustifyOffset, lowerBound, upperBound,
		nDigits, nDigits);
	}

	public DoubleLineItem(String leftText, String rightText,
		String unitsText,
		double exampleValue,
		int cellJustifyOffset, double lowerBound,
		double upperBound, int nDigits, int nDigitsAlternate) {
	    // exampleCellText is left empty because getExampleCellText is overridden to format
	    // exampleValue instead.
	    super(leftText, rightText, unitsText, "", cellJustifyOffset);
	    this.exampleValue = exampleValue;
	    this.lowerBound = lowerBound;
	    this.upperBound = upperBound;
	    this.nDigits = nDigits;
	    this.nDigitsAlternate = nDigitsAlternate;
	}
    }

    protected class DataColumn {
	String title = "";
	Map valueMap = new HashMap();
	public DataColumn() { }
	public DataColumn(String title) {
	    if (title != null) this.title = title;
	}
    }

    /**
     * Builds the whole table from the current lineItems and dataColumns: the DOM title line, the
     * optional panel title, a row of column titles, then one row per LineItem holding its label,
     * one cell per DataColumn and its units.
     */
    protected void refreshText() {
	int fontSize = domPanelFormat.fontSize;

	// Make the first line the DOM name 1.5 times as big as normal
	// text, followed by the description of the
	// panel (with normal text size).
	setDrawingFontSize(fontSize*3/2);
	String title = null;
	if (DOMDisplay.domNames != null) {
	    if (domPanelFormat.showDOMID) {
		String domid = DOMDisplay.domNames.domID(mbid);
		if (domid != null) title = domid;
	    }
	    if (domPanelFormat.showMBID) {
		if (title == null) {
		    title = DOMNames.longToString(mbid);
		}
		else {
		    title = title + " / "
			+ DOMNames.longToString(mbid);
		}
	    }
	    if (domPanelFormat.showNickname) {
		String nickname = DOMDisplay.domNames.nickname(mbid);
		if (nickname != null && ! nickname.equals("")) {
		    if (title == null) {
			title = nickname;
		    }
		    else {
			title = title + " / " + nickname;
		    }
		}
	    }
	    // Falls back to the MBID when no flag produced any text. The position is only ever
	    // appended after some title exists.
	    if (title == null) title = DOMNames.longToString(mbid);
	    if (domPanelFormat.showPosition) {
		String position = DOMDisplay.domNames.position(mbid);
		if (position != null && ! position.equals("")) {
		    title = title + " / " + position;
		}
	    }
	}
	print(title, 1, Color.black);
	processLine();
	setDrawingFontSize(fontSize);
	addVerticalSpace(fontSize/2);
	if (currentDetails.showTitle) {
	    print(panelTitle, 1, Color.black);
	    processLine();
	    addVerticalSpace(fontSize/2);
	}

	int nDataColumns = dataColumns.size();
	String[] columnNames = new String[nDataColumns];
	for (int i = 0; i < nDataColumns; i++) {
	    columnNames[i] = ((DataColumn)(dataColumns.get(i))).title;
	}
	setupColumnWidths();
	setExtraLeading(0.1F*fontSize);

	// Paint the data columns centered, and the labels left and
	// right justified.
	if (nDataColumns > 0) setGridRange(1, nDataColumns);
	for (int i = 0; i < nDataColumns; i++) {
	    printToRange(columnNames[i], i+1, i+1,
		    0, Color.black);
	}
	processLine();

	setGridRange(0, nDataColumns);
	for (int i = 0; i < lineItems.size(); i++) {
	    LineItem lineItem = (LineItem)(lineItems.get(i));
	    // Column 0 holds both label parts: leftText and rightText are drawn with opposite
	    // justification (1 and -1).
	    printToRange(lineItem.leftText, 0, 0,
		    1, Color.black);
	    printToRange(lineItem.rightText, 0, 0,
		    -1, Color.black);
	    for (int j = 0; j < nDataColumns; j++) {
		DataColumn dataColumn = (DataColumn)(dataColumns.get(j));
		Object cellContents =
		    dataColumn.valueMap.get(lineItem);
		lineItem.printCell(cellContents);
	    }
	    printToNextColumn(lineItem.unitsText, 1, Color.black);
	    processLine();
	}
	stopGrid();
    }

    /**
     * Column widths come from the widest text each column is expected to hold. A throwaway line of
     * that text is printed, measured and then removed with deleteLine. All data columns share one
     * width.
     */
    private void setupColumnWidths() {
        int fontSize = domPanelFormat.fontSize;
	setDrawingFontSize(fontSize);
	float maxTitleAdvance = 0, maxCellAdvance = 0, maxUnitsAdvance = 0;
	String maxTitleText = "", maxCellText = "", maxUnitsText = "";
	float advance = 0;
	TextLayout textLayout = null;
	for (int i = 0; i < lineItems.size(); i++) {
	    LineItem lineItem = (LineItem)(lineItems.get(i));
	    // Left and right label text are measured as one string with a four-space gap, so column 0
	    // fits both on one line.
	    String text = lineItem.leftText + (lineItem.rightText.equals("")
		? "" : "    " + lineItem.rightText);
	    if (text.length() > 0) {
		textLayout = new TextLayout(text,
		    getDrawingFont(), fontRenderContext);
		advance = textLayout.getAdvance();
		if (advance > maxTitleAdvance) {
		    maxTitleAdvance = advance;
		    maxTitleText = text;
		}
	    }
	    text = lineItem.getExampleCellText();
	    if (text.length() > 0) {
		textLayout = new TextLayout(text,
		    getDrawingFont(), fontRenderContext);
		advance = textLayout.getAdvance();
		if (advance > maxCellAdvance) {
		    maxCellAdvance = advance;
		    maxCellText = text;
		}
	    }
	    text = lineItem.unitsText;
	    if (text.length() > 0) {
		textLayout = new TextLayout(text,
		    getDrawingFont(), fontRenderContext);
		advance = textLayout.getAdvance();
		if (advance > maxUnitsAdvance) {
		    maxUnitsAdvance = advance;
		    maxUnitsText = text;
		}
	    }
	}

	// Make columns wide enough to fit the column titles.
	String[] columnNames = new String[dataColumns.size()];
	for (int i = 0; i < columnNames.length; i++) {
	    columnNames[i] = ((DataColumn)(dataColumns.get(i))).title;
	    if (columnNames[i].length() > 0) {
		textLayout = new TextLayout(columnNames[i],
		    getDrawingFont(), fontRenderContext);
		advance = textLayout.getAdvance();
		if (advance > maxCellAdvance) {
		    maxCellAdvance = advance;
		    maxCellText = columnNames[i];
		}
	    }
	}

	// Set up the columns for the widest text item anticipated in each.
	float[] widths = new float[columnNames.length + 2];
	setColumnWidthsByFraction(widths);
	printToRange(maxTitleText, 0, 0, 0, Color.black);
	for (int i = 0; i < columnNames.length; i++) {
	    printToNextColumn(maxCellText, 0, Color.black);
	}
	printToNextColumn(maxUnitsText, 0, Color.black);
	setColumnWidthsFromText(fontSize/4, 1);
	deleteLine();
    }

    protected Long mbid = null;

    // Maps each DataList (key) to the PrivateData instance registered
    // with it (value).
    protected Map privateDataMap = new Hashtable();

    private boolean dataChanged = true;
    private DrawingDetails drawingDetails;
    private DrawingDetails currentDetails;
    private DrawingDetails checkDataPreviousDetails;
    private DrawingDetails makeListsPreviousDetails;
    private DOMPanelFormat domPanelFormat;
    private DOMPanelFormat previousFormat;

    /**
     * This static method is called by subclasses of DOMText to show
     * numbers with a uniform number of digits.
     */
    protected static String format(double x, int digits) {
        // digits is clamped to 0..10 to match fixedFormats. For example, 15 is treated as 10 and
        // -1 as 0.
        if (digits >= fixedFormats.length) digits = fixedFormats.length - 1;
        if (digits < 0) digits = 0;
        return fixedFormats[digits].format(x);
    }

    /**
     * This initializer must stay above the static block that fills the array, or that block would
     * see null.
     */
    private static DecimalFormat[] fixedFormats
	= new DecimalFormat[11];
    static {
        for (int i = 0; i <= 10; i++) {
	    fixedFormats[i] = new DecimalFormat("#");
	    fixedFormats[i].setMinimumFractionDigits(i);
	    fixedFormats[i].setMaximumFractionDigits(i);
	}
    }

    protected ArrayList newLineItems;
    protected ArrayList newDataColumns;
    /**
     * Runs on the AWT event thread. The three fields are swapped under listLock so they always
     * change together, never mid-way through subclassMakeLists.
     */
    protected class CopyLists implements Runnable {
	public void run() {
	    synchronized(listLock) {
		lineItems = newLineItems;
		dataColumns = newDataColumns;
		panelTitle = newPanelTitle;
	    }
	}
    }
    String newPanelTitle;

    /**
     * Constructs an instance for the DOM specified by &quot;mbid&quot;,
     * using the given DrawingDetails and panel format.
     */
    protected DOMText(Long mbid, DrawingDetails drawingDetails,
	    DOMPanelFormat domPanelFormat) {
	this.mbid = mbid;
	this.drawingDetails = drawingDetails;
	this.domPanelFormat = domPanelFormat;
	int fontSize = domPanelFormat == null ?
		12 : domPanelFormat.fontSize;
	String fontName = FontFinder.findLucidaSansRegular();
	setPanelFont(new Font(fontName, Font.PLAIN, fontSize));
	// Field initializers have already run, so privateDataMap and listLock exist here. checkData
	// returns early when drawingDetails or its sourceList is null.
	checkData();
    }

    /**
     * Removes this panel as a listener from every registered DataList
     * and clears those entries from the map.
     */
    public synchronized void unregister() {
	// Keys are collected first and removed after the loop, because removing during iteration over
	// keySet is not allowed. Entries holding nullPrivateData are dropped from the map without
	// removeListener.
	ArrayList removeList = new ArrayList();
	Set dataLists = privateDataMap.keySet();
	Iterator it = dataLists.iterator();
	while (it.hasNext()) {
	    DataList dataList = (DataList)(it.next());
	    PrivateData privateData =
		(PrivateData)(privateDataMap.get(dataList));
	    if (privateData == null) {
		continue;
	    }
	    if (! privateData.equals(PrivateData.nullPrivateData)) {
		dataList.removeListener(this, privateData);
	    }
	    removeList.add(dataList);
	}
	it = removeList.iterator();
	while (it.hasNext()) {
	    privateDataMap.remove(it.next());
	}
    }

    public Long getMBID() {
	return mbid;
    }

    public abstract PrivateData newPrivateData(DrawingDetails drawingDetails,
	    Class dataClass);

    public final void add(Object privateData, Object value) {
	((PrivateData)privateData).add(value);
	dataChanged = true;
    }

    /**
     * Marks the given private data as needing a refresh.
     */
    public final void reset(Object privateData) {
	if (privateData == null) return;
	((PrivateData)privateData).refreshNeeded = true;
    }

    public final void dataListOwnerUpdated(Object privateData) {
	dataChanged = true;
    }

    public final synchronized void checkData() {
	if (drawingDetails == null) return;
	if (drawingDetails.sourceList == null) return;
	currentDetails = DOMPanels.cloneDetails(getClass(), drawingDetails);

	// checkDataPreviousDetails only advances when the private data structure must be rebuilt.
	boolean refreshAll = ! currentDetails
	    .needsSamePrivateDataStructure(checkDataPreviousDetails);
	if (refreshAll) {
	    checkDataPreviousDetails = currentDetails;
	}
	if (PrivateData.checkData(this, currentDetails, privateDataMap,
		mbid, refreshAll)) {
	    dataChanged = true;
	}
    }

    /**
     * Rebuilds only when data, drawing specs or the panel format changed. dataChanged starts true,
     * so the first call always builds.
     */
    public synchronized void makeLists() {
	boolean somethingChanged = false;
	if (dataChanged) {
	    somethingChanged = true;
	}
	else if (! currentDetails.hasSameDrawingSpecs(
		    makeListsPreviousDetails)) {
	    somethingChanged = true;
	}
	else if (! domPanelFormat.equals(previousFormat)) {
	    somethingChanged = true;
	}
	if (! somethingChanged) return;

	dataChanged = false;
	makeListsPreviousDetails = currentDetails;
	// previousFormat is kept as a separate copy, so later edits to domPanelFormat are detected.
	// After the first call it is overwritten in place.
	if (previousFormat == null) {
	    previousFormat = domPanelFormat.cloneValues();
	}
	else {
	    domPanelFormat.copyTo(previousFormat);
	}

	synchronized(listLock) {
	    newLineItems = new ArrayList();
	    newDataColumns = new ArrayList();
	    subclassMakeLists(currentDetails, domPanelFormat);
	    newPanelTitle = currentDetails.title;
	}
	// The new lists go live only when CopyLists runs on the event thread.
	EventQueue.invokeLater(copyLists);
    }

    protected abstract void subclassMakeLists(DrawingDetails details,
	    DOMPanelFormat domPanelFormat);

    public void print(PrintStream printStream) {
	// Without the name list the nickname and position print as for an unknown DOM.
	DOMNames domNames = DOMDisplay.domNames;
	printStream.println(DOMNames.longToString(mbid) + "\t"
		+ (domNames == null ? null : domNames.nickname(mbid)) + "\t"
		+ (domNames == null ? null : domNames.position(mbid)) + "\t"
		+ getClass().getName());

	int nDataColumns = dataColumns.size();
	// Tab-separated export. The header and rows appear only when there is at least one data
	// column.
	if (nDataColumns == 0) return;

	printStream.print("item\t");

	for (int i = 0; i < nDataColumns; i++) {
	    printStream.print(((DataColumn)(dataColumns.get(i))).title + "\t");
	}
	printStream.print("units" + "\n");

	for (int i = 0; i < lineItems.size(); i++) {
	    LineItem lineItem = (LineItem)(lineItems.get(i));
	    printStream.print(lineItem.leftText);
	    // ": " joins the label parts only when both are non-empty.
	    if (! lineItem.rightText.equals("")
		    && ! lineItem.leftText.equals("")) {
		printStream.print(": ");
	    }
	    printStream.print(lineItem.rightText + "\t");
	    for (int j = 0; j < nDataColumns; j++) {
		DataColumn dataColumn = (DataColumn)(dataColumns.get(j));
		Object cellContents =
		    dataColumn.valueMap.get(lineItem);
		printStream.print(lineItem.getCellText(cellContents) + "\t");
	    }
	    printStream.print(lineItem.unitsText + "\n");
	}
    }

    private Object listLock = new Object();
    Runnable copyLists = new CopyLists();
}
