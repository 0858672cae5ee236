package icecube.display;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The FAT Summary Table of a run set: one row per DOM of the run set with its names and the
 * values of the SPE summary (events, Δt mean, sigma, >15 ns tail, rise time, fwhm). The values
 * are expensive to compute, so they are recomputed only on request (updateNow, export) or every
 * refreshPeriod seconds while auto update is on and the table is showing, by the updater thread.
 */
public class SummaryTable extends JTable implements Runnable {

    /**
     * Export location, read at export time. A null directory means the working directory, a
     * null file name means the run set's window title plus ".txt".
     */
    static String exportDirectory = null;
    String exportFileName = null;

    private static final String[] columnNames = {
        "Position", "Nickname", "DOM ID", "MBID", "Events",
        "\u0394t mean (ns)", "Sigma (ns)", ">15 ns (%)", "Rise time (ns)", "FWHM (ns)",
    };

    private RunSet runSet;
    private SummaryTableModel summaryTableModel = new SummaryTableModel();
    private DecimalFormat valueFormat = new DecimalFormat("0.0");

    // accessed by the event thread and the updater thread under this object's monitor
    private boolean abortFlag = false;
    private boolean updateFlag = false;
    private boolean autoUpdate = false;
    private double refreshPeriod = 10.;
    private boolean showing = false;
    private long lastUpdateTime = 0;


    /**
     * Constructor. Called from a RunSet field initializer, before the run set has its frame or
     * collectors' data, so runSet is only kept here; the updater thread starts idle.
     */
    public SummaryTable(RunSet runSet) {
        this.runSet = runSet;
        setModel(summaryTableModel);
        setFont(getFont().deriveFont(10f));
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setDefaultRenderer(Object.class, new CellRendererWithTips());
        new Thread(this, "SummaryTable").start();
    }


    public synchronized boolean getAutoUpdate() {
        return autoUpdate;
    }

    public synchronized void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        notifyAll();
    }

    /**
     * Seconds between automatic updates; 0 or less means no automatic updates.
     */
    public synchronized double getRefreshPeriod() {
        return refreshPeriod;
    }

    public synchronized void setRefreshPeriod(double refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
        notifyAll();
    }

    public synchronized boolean getShowing() {
        return showing;
    }

    public synchronized void setShowing(boolean showing) {
        this.showing = showing;
        notifyAll();
    }


    /**
     * Have the updater thread recompute the table now.
     */
    public synchronized void updateNow() {
        updateFlag = true;
        notifyAll();
    }


    /**
     * Updater thread: waits for updateNow, or for the refresh period to pass while auto update
     * is on and the table is showing. The values are computed outside the monitor so that the
     * event thread is never held up by them.
     */
    public void run() {
        while (true) {
            synchronized (this) {
                while (!abortFlag && !updateFlag) {
                    long timeout = 0;
                    if (autoUpdate && showing && refreshPeriod > 0.) {
                        timeout = lastUpdateTime + (long) (1000. * refreshPeriod)
                                - System.currentTimeMillis();
                        if (timeout <= 0) {
                            break;
                        }
                    }
                    try {
                        wait(timeout);
                    } catch (InterruptedException e) {
                    }
                }
                if (abortFlag) {
                    return;
                }
                updateFlag = false;
                lastUpdateTime = System.currentTimeMillis();
            }
            setRows(computeRows());
        }
    }


    /**
     * Recompute the table and write it, tab-separated with a header line, to
     * exportDirectory/exportFileName. Called by the event thread.
     */
    public void export() {
        Object[][] rows = computeRows();
        setRows(rows);
        String fileName = exportFileName;
        if (fileName == null) {
            fileName = runSet.frame.getTitle() + ".txt";
        }
        File file = new File(exportDirectory, fileName);
        StringBuffer text = new StringBuffer();
        for (int col = 0; col < columnNames.length; ++col) {
            text.append(col == 0 ? "" : "\t").append(columnNames[col]);
        }
        text.append("\n");
        for (int row = 0; row < rows.length; ++row) {
            for (int col = 0; col < columnNames.length; ++col) {
                text.append(col == 0 ? "" : "\t").append(rows[row][col]);
            }
            text.append("\n");
        }
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(text.toString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            new ShowMessageDialog(
                    runSet.frame,
                    "Could not export summary table to\n" + file.getPath() + "\n"
                            + e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }


    /**
     * Empty the table. Called by the run set's reader thread.
     */
    public void reset() {
        setRows(new Object[0][]);
    }


    /**
     * Stop the updater thread for good.
     */
    public synchronized void abort() {
        abortFlag = true;
        notifyAll();
    }


    /**
     * One row of strings per DOM of this run set (DOMs the run set's time resolution collector
     * holds lists for), in order of position, then MBID. Values that cannot be computed are left
     * empty.
     */
    private Object[][] computeRows() {
        ArrayList mbids = new ArrayList();
        synchronized (DOMDisplay.mbidSetLock) {
            mbids.addAll(DOMDisplay.mbidSet);
        }
        TreeMap rows = new TreeMap();
        Iterator it = mbids.iterator();
        while (it.hasNext()) {
            Long mbid = (Long) it.next();
            if (runSet.timeResolutionCollector.getDataLists(mbid).isEmpty()) {
                continue;
            }
            String[] row = new String[columnNames.length];
            for (int col = 0; col < row.length; ++col) {
                row[col] = "";
            }
            if (DOMDisplay.domNames != null) {
                row[0] = nonNull(DOMDisplay.domNames.position(mbid));
                row[1] = nonNull(DOMDisplay.domNames.nickname(mbid));
                row[2] = nonNull(DOMDisplay.domNames.domID(mbid));
            }
            row[3] = DOMNames.longToString(mbid);
            // null when the Δt peak fit fails; a tail fraction of -1 means it is unknown, as in
            // SPESummaryText.
            TimeResolutionCollector.DeltaTDescriptors dt
                    = runSet.timeResolutionCollector.getDeltaTDescriptors(mbid);
            if (dt != null) {
                row[4] = dt.nEvents + "";
                row[5] = valueFormat.format(dt.mean);
                row[6] = valueFormat.format(dt.sigma);
                if (dt.tailFrac15ns != -1) {
                    row[7] = valueFormat.format(100. * dt.tailFrac15ns);
                }
            }
            // Same average as SPESummaryText: channel 0 of both chips, 1000 points from -30 to
            // 70 ns; a non-positive value is no measurement.
            WaveformCollector.WaveformDescriptors wf
                    = runSet.waveformCollector.getWaveformDescriptors(mbid, 0, -30., 70., 1000);
            if (wf.riseTime > 0.) {
                row[8] = valueFormat.format(wf.riseTime);
            }
            if (wf.fwhm > 0.) {
                row[9] = valueFormat.format(wf.fwhm);
            }
            rows.put(row[0] + "\t" + row[3], row);
        }
        return (Object[][]) rows.values().toArray(new Object[rows.size()][]);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }


    /**
     * Replace the rows shown, on the event thread.
     */
    private void setRows(final Object[][] rows) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                summaryTableModel.rows = rows;
                summaryTableModel.fireTableDataChanged();
            }
        });
    }


    private class SummaryTableModel extends AbstractTableModel {
        Object[][] rows = new Object[0][];
        public int getColumnCount() {
            return columnNames.length;
        }
        public int getRowCount() {
            return rows.length;
        }
        public String getColumnName(int col) {
            return columnNames[col];
        }
        public Object getValueAt(int row, int col) {
            return rows[row][col];
        }
    }
}
