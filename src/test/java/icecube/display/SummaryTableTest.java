/*
 * Feeds the tiny TestDAQ run into a RunSet, waits until its processing reports 100 percent, and
 * then checks the run set's summary table: the tab-separated export, the export of a negative tail
 * fraction, and the auto-update timer. The run set and its processed data are static state built
 * once in processTinyRun and shared by all three tests. The tail-fraction test swaps the run set's
 * time-resolution collector and puts the original back in a finally block, so later tests see the
 * original again.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FAT summary table of a run set that has processed the tiny TestDAQ run. Needs a display
 * (xvfb-run in CI).
 */
public class SummaryTableTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static RunSet runSet;

    @BeforeClass
    public static void processTinyRun() throws Exception {
        // Only the first DOM has names.
        final DOMNames domNames = new DOMNames();
        // The name table is a tab-separated header plus one row, so only 1234567890ab gets a
        // location, a name and a production id, and the other DOM's name columns export empty.
        domNames.read(new BufferedReader(new StringReader(
            "mbid\tprod_id\tname\tloc\tdesc\n1234567890ab\tTST00001\tAlpha\t01-01\ttest\n")));
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                DOMDisplay.domNames = domNames;
                // domNames is assigned in the same event-thread task, before the run set is
                // constructed.
                runSet = new RunSet("Summary Table Test");
            }
        });
        TestDAQRunInfo runInfo = TinyRuns.writeTestDAQRun(folder.newFolder("testdaq"));
        // The loop polls percentComplete every 100 ms for up to 600 tries, about a minute; if
        // processing never reaches 100, the assert below fails.
        runSet.add(runInfo);
        for (int i = 0; i < 600 && runInfo.percentComplete < 100; ++i) {
            Thread.sleep(100);
        }
        assertEquals(100, runInfo.percentComplete);
    }

    /**
     * Export with the default file name (window title) writes the header and one line per DOM:
     * its names, MBID and the rise time and fwhm of its pulses. The run has no pulser, so the Δt
     * columns stay empty.
     */
    @Test
    public void exportWritesOneLinePerDOM() throws Exception {
        // export writes into exportDirectory, naming the file after the window title, so the file
        // is "Summary Table Test.txt".
        SummaryTable.exportDirectory = folder.getRoot().getPath();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                runSet.summaryTable.export();
            }
        });
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
            new File(folder.getRoot(), "Summary Table Test.txt")), "UTF-8"));
        ArrayList lines = new ArrayList();
        for (String line; (line = reader.readLine()) != null; ) {
            // The limit of -1 keeps trailing empty fields; without it the empty Δt columns at the
            // end of a row would be dropped and the length check of 10 would fail.
            lines.add(line.split("\t", -1));
        }
        reader.close();
        // One header line plus one line for each of the two DOMs.
        assertEquals(3, lines.size());
        assertEquals("Rise time (ns)", ((String[]) lines.get(0))[8]);
        // The test expects the unnamed DOM's row first and Alpha's second.
        String[] beta = (String[]) lines.get(1);
        String[] alpha = (String[]) lines.get(2);
        assertEquals("0fedcba98765", beta[3]);
        assertEquals("", beta[1]);
        // Columns 0 to 3 are location, name, production id and MBID, and columns 4 to 7 are empty,
        // so joining them with spaces leaves three trailing spaces.
        assertEquals("01-01 Alpha TST00001 1234567890ab   ",
            alpha[0] + " " + alpha[1] + " " + alpha[2] + " " + alpha[3] + " " + alpha[4] + " "
            + alpha[5] + " " + alpha[6] + alpha[7]);
        for (int row = 1; row < 3; ++row) {
            String[] values = (String[]) lines.get(row);
            assertEquals(10, values.length);
            // The raw field is the assertion message, so a failure shows it; an empty field makes
            // parseDouble throw instead.
            assertTrue(values[8], Double.parseDouble(values[8]) > 0);
            assertTrue(values[9], Double.parseDouble(values[9]) > 0);
        }
    }

    /**
     * A tail fraction below the lab's laser afterglow is negative and still written; only -1
     * means unknown.
     */
    @Test
    public void exportWritesNegativeTailFraction() throws Exception {
        // The original collector is kept so that it can be restored after the export.
        final TimeResolutionCollector collector = runSet.timeResolutionCollector;
        runSet.timeResolutionCollector = new TimeResolutionCollector(runSet) {
            // getDataLists delegates to the original collector, so the pulse columns still come
            // from the processed run; only the Δt descriptors are replaced.
            protected Collection getDataLists(Long mbid) {
                return collector.getDataLists(mbid);
            }
            public DeltaTDescriptors getDeltaTDescriptors(Long mbid) {
                DeltaTDescriptors dt = new DeltaTDescriptors();
                // -0.027 is given to Alpha, and -1, which means unknown, to the other DOM.
                dt.tailFrac15ns = mbid.longValue() == 0x1234567890abL ? -0.027 : -1;
                return dt;
            }
        };
        SummaryTable.exportDirectory = folder.getRoot().getPath();
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    runSet.summaryTable.export();
                }
            });
        } finally {
            runSet.timeResolutionCollector = collector;
        }
        String text = new String(Files.readAllBytes(new File(folder.getRoot(),
            "Summary Table Test.txt").toPath()), "UTF-8");
        // For -1 the tail column is left empty, while the other fields print as 0 and 0.0. For
        // -0.027 the column reads -2.7, so the fraction is exported multiplied by 100.
        assertTrue(text, text.contains("\t0fedcba98765\t0\t0.0\t0.0\t\t"));
        assertTrue(text, text.contains("\t1234567890ab\t0\t0.0\t0.0\t-2.7\t"));
    }

    /**
     * With auto update on, a showing table is recomputed every refresh period.
     */
    @Test
    public void autoUpdateRefreshesShowingTable() throws Exception {
        final int[] updates = new int[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Only changes seen while both rows are present are counted.
                runSet.summaryTable.getModel().addTableModelListener(new TableModelListener() {
                    public void tableChanged(TableModelEvent e) {
                        if (runSet.summaryTable.getRowCount() == 2) {
                            ++updates[0];
                        }
                    }
                });
                // The loop below waits at most about 10 seconds (100 × 100 ms) for three counted
                // changes.
                runSet.summaryTable.setRefreshPeriod(0.2);
                runSet.summaryTable.setAutoUpdate(true);
                runSet.summaryTable.setShowing(true);
            }
        });
        for (int i = 0; i < 100 && updates[0] < 3; ++i) {
            Thread.sleep(100);
        }
        // Auto update is switched off so that the timer does not keep changing the shared table
        // during later tests.
        runSet.summaryTable.setAutoUpdate(false);
        assertTrue(updates[0] + " updates", updates[0] >= 3);
    }
}
