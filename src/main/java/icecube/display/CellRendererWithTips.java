package icecube.display;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer whose tooltip is the cell's full text, so that
 * truncated cells can be read by hovering.
 */
class CellRendererWithTips extends DefaultTableCellRenderer {

    public void setValue(Object value) {
	String text = (value == null) ? "" : value.toString();
	setToolTipText(text.equals("") ? null : text);
	super.setValue(value);
    }
}
