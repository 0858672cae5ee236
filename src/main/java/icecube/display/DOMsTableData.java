package icecube.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Table model listing DOMs with their position, nickname, DOM ID
 * and MBID. The list of DOMs is set with fill or extended with addMBID.
 */
public class DOMsTableData extends AbstractTableModel {
    private int nDOMs = 0;
    private Long[] mbidList = new Long[0];
    private DOMNames domNames;
    private int sortColumn = -1;

    /**
     * DOMsTableData does not require a DOMNames instance to be provided,
     * but will attempt to use it if provided.
     */
    public DOMsTableData() {
	super();
    }
    public DOMsTableData(DOMNames domNames) {
	this.domNames = domNames;
    }

    /**
     * Installs the tooltip-showing cell renderers on the four columns.
     */
    public void setupToolTips(JTable domsTable) {
	TableColumnModel domsTableColumnModel
	    = domsTable.getColumnModel();
	domsTableColumnModel.getColumn(0)
	    .setCellRenderer(new DomsTableCellRenderer(0));
	domsTableColumnModel.getColumn(1)
	    .setCellRenderer(new DomsTableCellRenderer(1));
	domsTableColumnModel.getColumn(2)
	    .setCellRenderer(new DomsTableCellRenderer(2));
	domsTableColumnModel.getColumn(3)
	    .setCellRenderer(new DomsTableCellRenderer(3));
    }

    public void fill(Long[] mbidList, DOMNames domNames) {
	// The caller's array is kept without a copy, so later sorts reorder that array too.
	this.mbidList = mbidList;
        nDOMs = mbidList.length;
	this.domNames = domNames;
        fireTableDataChanged();
    }

    /**
     * Add an MBID to the end of the list.
     */
    public void addMBID(Long mbid) {
	// Each call copies the whole array, one element longer. No table event is fired here; sort()
	// fires one.
	Long[] mbidListExtended = new Long[mbidList.length + 1];
	System.arraycopy(mbidList, 0, mbidListExtended, 0, mbidList.length);
	mbidList = mbidListExtended;
	mbidList[mbidList.length - 1] = mbid;
	nDOMs = mbidList.length;
    }

    public int getNDOMs() {
	return nDOMs;
    }

    /**
     * Returns a copy of the MBID list.
     */
    public Long[] getMBIDList() {
	Long[] mbidListCopy = new Long[mbidList.length];
	System.arraycopy(mbidList, 0, mbidListCopy, 0, mbidList.length);
	return mbidListCopy;
    }

    public Long getMBIDAt(int row) {
	return mbidList[row];
    }

    /**
     * Get the single reference board MBID, or null if there is
     * none or more than one.
     */
    public Long getRefMBID() {
	Long result = null;
	for (int i = 0; i < mbidList.length; i++) {
	    if (ReferenceBoards.isRefPMTBoard(mbidList[i].longValue())) {
		// A second match means no single board, so null is returned at once.
		if (result != null) return null;
		result = mbidList[i];
	    }
	}
	return result;
    }

    /**
     * Get the single sync board MBID, or null if there is
     * none or more than one.
     */
    public Long getSyncMBID() {
	Long result = null;
	for (int i = 0; i < mbidList.length; i++) {
	    if (ReferenceBoards.isSyncBoard(mbidList[i].longValue())) {
		if (result != null) return null;
		result = mbidList[i];
	    }
	}
	return result;
    }

    /***************************************
     * The following methods are for AbstractTableModel (i.e. JTable, etc.)
     */

    public int getColumnCount() {
	return 4;
    }

    public int getRowCount() {
	return nDOMs;
    }

    public String getColumnName(int col) {
	if (col == 0) return "Position";
	if (col == 1) return "Nickname";
	if (col == 2) return "DOM ID";
	return "MBID";
    }

    public Object getValueAt(int row, int col) {
	if (col == 0) {
	    // Name columns return "" when there is no DOMNames or no entry, so every value is a
	    // String. The MBID column is always filled.
	    if (domNames == null) return "";
	    String pos = domNames.position(mbidList[row]);
	    if (pos == null) pos = "";
	    return pos;
	}
	if (col == 1) {
	    if (domNames == null) return "";
	    String nickname = domNames.nickname(mbidList[row]);
	    if (nickname == null) nickname = "";
	    return nickname;
	}
	if (col == 2) {
	    if (domNames == null) return "";
	    String domid = domNames.domID(mbidList[row]);
	    if (domid == null) domid = "";
	    return domid;
	}
	return DOMNames.longToString(mbidList[row]);
    }

    public Class getColumnClass(int col) {
	// All columns are shown as strings.
	return String.class;
    }

    /**
     * The column numbers (0, 1, 2, or 3) refer to what is shown
     * by the getValueAt method.
     */
    public void sort(int column) {
	if (column < 0 || column > 3) {
	    throw new Error("Invalid sort column.");
	}
	sortColumn = column;
	if (column == 0) Arrays.sort(mbidList, new PositionOrder());
	else if (column == 1) Arrays.sort(mbidList, new NicknameOrder());
	else if (column == 2) Arrays.sort(mbidList, new DomIDOrder());
	else if (column == 3) Arrays.sort(mbidList, new MBIDOrder());
        fireTableDataChanged();
    }

    /**
     * This method for sort returns a new copy of the originally selected
     * rows, saving and reselecting the MBIDs that were originally selected.
     */
    public int[] sort(int column, int[] selectedRows) {
	// Selected MBIDs are remembered before sorting, and their new rows are found by scanning. The
	// result is in ascending row order, not in the original selection order.
	ArrayList selectedMBIDs = new ArrayList();
	for (int i = 0; i < selectedRows.length; i++) {
	    selectedMBIDs.add(mbidList[selectedRows[i]]);
	}
	sort(column);
	int n = 0;
	int[] newSelectedRows = new int[selectedRows.length];
	for (int i = 0; i < mbidList.length; i++) {
	    if (selectedMBIDs.contains(mbidList[i])) {
		newSelectedRows[n++] = i;
	    }
	}
	if (n != selectedRows.length) {
	    throw new Error("Lost track of selection.");
	}
	return newSelectedRows;
    }

    /**
     * Sort with the last column last invoked, which could be
     * -1 if none has been selected.
     */
    public void sort() {
	if (sortColumn != -1) {
	    sort(sortColumn);
	}
	else {
	    // No sort column: just fire a table data change event so
	    // the table redisplays the items in their current order.
	    fireTableDataChanged();
	}
    }

    /**
     * Sort with the last column last invoked, which could be
     * -1 if none has been selected. This method returns a new
     * copy of the originally selected rows, saving and reselecting
     * the MBIDs that were originally selected.
     */
    public int[] sort(int[] selectedRows) {
	if (sortColumn == -1) {
	    // Tell the super class to display items in the current order.
	    fireTableDataChanged();
	    return selectedRows;
	}
	return sort(sortColumn, selectedRows);
    }

    /**********************************************************************
     * Inner classes
     */

    /**
     * This handles the automated tooltip wrappers for the table.
     */
    private class DomsTableCellRenderer extends DefaultTableCellRenderer {
	/**
	 * Column in the model that is associated with this renderer.
	 */
	private int column;

	public DomsTableCellRenderer(int column) {
	    this.column = column;
	}

	public void setValue(Object value) {
	    // The renderer is shared by all cells of its column, so an empty cell clears the tooltip.
	    setToolTipText(null);
	    if ((column == 0
		    || column == 2
		    || column == 3)
		&& value instanceof String
		&& ! ((String)value).equals("")) {
		setToolTipText((String)value);
	    }
	    if (column == 1
		    && value instanceof String
		    && ! ((String)value).equals("")) {
		// A non-empty nickname only reaches here when domNames is set, because getValueAt returns
		// "" otherwise.
		String explanation =
		    domNames.explanation((String)value);
		if (explanation == null) {
		    setToolTipText((String)value);
		}
		else {
		    setToolTipText((String)value + ": " + explanation);
		}
	    }
	    super.setValue(value);
	}
    }

    /**
     * Numeric order of the Long values, not of their longToString text.
     */
    private class MBIDOrder implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((Long)o1).compareTo((Long)o2);
        }
    }

    // DOMs without a DOM ID sort last.
    private class DomIDOrder implements Comparator {
        public int compare(Object o1, Object o2) {
	    // With no DOMNames every pair compares equal. Arrays.sort on objects is stable, so the
	    // current order is kept.
	    if (domNames == null) return 0;
	    String s1 = domNames.domID((Long)o1);
	    // The placeholder puts missing IDs after any value that starts below 'z'.
	    if (s1 == null) s1 = "zzzzzzzz";
	    String s2 = domNames.domID((Long)o2);
	    if (s2 == null) s2 = "zzzzzzzz";
	    return s1.compareTo(s2);
        }
    }

    // DOMs without a position sort last.
    private class PositionOrder implements Comparator {
        public int compare(Object o1, Object o2) {
	    if (domNames == null) return 0;
	    String s1 = domNames.position((Long)o1);
	    if (s1 == null) s1 = "zzzzzzzz";
	    String s2 = domNames.position((Long)o2);
	    if (s2 == null) s2 = "zzzzzzzz";
	    return s1.compareTo(s2);
        }
    }

    // DOMs without a nickname sort last; case is ignored.
    private class NicknameOrder implements Comparator {
        public int compare(Object o1, Object o2) {
	    if (domNames == null) return 0;
	    String s1 = domNames.nickname((Long)o1);
	    if (s1 == null) s1 = "zzzzzzzz";
	    String s2 = domNames.nickname((Long)o2);
	    if (s2 == null) s2 = "zzzzzzzz";
	    // The placeholder is also compared ignoring case.
	    return s1.compareToIgnoreCase(s2);
        }
    }
}
