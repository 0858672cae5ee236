package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A panel fed by a run set that processed a tiny TestDAQ run prints the
 * numbers it draws. Needs a display (xvfb-run in CI).
 */
public class PanelPrintTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void peakVoltagePlotPrintsItsHistogram() throws Exception {
        TestDAQRunInfo runInfo = TinyRuns.writeTestDAQRun(folder.newFolder("testdaq"));
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                DOMDisplay.domNames = DOMNames.readFromStandardLocations(null);
                DOMDisplay.addRunSet("PanelPrintTest");
            }
        });
        RunSet runSet = (RunSet) DOMDisplay.runSets.get(DOMDisplay.runSets.size() - 1);
        runSet.add(runInfo);
        for (int i = 0; i < 300 && runInfo.percentComplete < 100; ++i) {
            Thread.sleep(100);
        }

        // the tiny run's pulses peak at 62.5 mV, above the default range
        DOMHistogramPlot.Details details = (DOMHistogramPlot.Details)
            DOMPanels.getDefaultDetails(PeakVoltagePlot.class);
        details.xMin = 0.;
        details.xMax = 100.;
        details.nBins = 50;
        final PeakVoltagePlot plot = new PeakVoltagePlot(new Long(TinyRuns.MBIDS[0]),
            details, new DOMPanelFormat());
        plot.checkData();
        plot.makeLists();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                plot.print(new PrintStream(out, true));
            }
        });

        String[] lines = out.toString().split("\n");
        assertTrue(lines[0], lines[0].startsWith("1234567890ab\t"));
        // the y axis title, the column titles, then one row per bin; the hits after the
        // first ten all fall in the bins around 62.5 mV
        assertEquals(out.toString(), 3 + 50, lines.length);
        double sum = 0.;
        double weighted = 0.;
        for (int i = 3; i < lines.length; i++) {
            String[] cells = lines[i].split("\t");
            double x = Double.parseDouble(cells[0]);
            double n = Double.parseDouble(cells[cells.length - 1]);
            sum += n;
            weighted += n * x;
        }
        assertTrue(out.toString(), sum > 0.);
        assertEquals(out.toString(), 62.5, weighted / sum, 2.);
    }

    /** Before the name list is read, a text or plot panel prints as for an unknown DOM. */
    @Test
    public void panelsPrintWithoutNameList() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                DOMNames names = DOMDisplay.domNames;
                DOMDisplay.domNames = null;
                try {
                    DOMPanels.makePanel(MonSummaryText.class, new Long(TinyRuns.MBIDS[0]),
                        DOMPanels.getDefaultDetails(MonSummaryText.class), new DOMPanelFormat())
                        .print(new PrintStream(out, true));
                    DOMPanels.makePanel(PeakVoltagePlot.class, new Long(TinyRuns.MBIDS[0]),
                        DOMPanels.getDefaultDetails(PeakVoltagePlot.class), new DOMPanelFormat())
                        .print(new PrintStream(out, true));
                } finally {
                    DOMDisplay.domNames = names;
                }
            }
        });
        assertTrue(out.toString(), out.toString().startsWith(
            "1234567890ab\tnull\tnull\ticecube.display.MonSummaryText\n"
            + "1234567890ab\tnull\tnull\ticecube.display.PeakVoltagePlot\n"));
    }
}
