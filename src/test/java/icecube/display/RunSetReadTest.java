package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Processes a tiny TestDAQ run and a tiny RDAQ run as the program does: a RunSet, add(...) of the
 * run, and its reader thread. Needs a display (xvfb-run in CI).
 */
public class RunSetReadTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * DOMDisplay's static fields build Swing components, so the class is loaded on the event
     * thread.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                DOMDisplay.domNames = DOMNames.readFromStandardLocations(null);
            }
        });
    }

    private static RunSet newRunSet() throws Exception {
        final RunSet[] runSet = new RunSet[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                runSet[0] = new RunSet("RunSetReadTest");
            }
        });
        return runSet[0];
    }

    /**
     * Waits until the reader thread has processed runInfo to 100 %, then checks that both DOMs
     * gave a ch0 peak for every hit after the 10 skipped, with the same mean peak voltage: the
     * pulses are alike, and each DOM's pedestal DAC accounts for its own pedestal.
     */
    private static void assertBothDOMsCollected(RunSet runSet, RunInfo runInfo)
            throws Exception {
        assertTrue("run not added", runSet.runInfoList.contains(runInfo));
        for (int i = 0; i < 300 && runInfo.percentComplete < 100; ++i) {
            Thread.sleep(100);
        }
        assertEquals("percent complete", 100, runInfo.percentComplete);
        double[] mean = new double[2];
        for (int m = 0; m < 2; ++m) {
            DataList list = runSet.peakInfoCollector.getDataList(
                runInfo, new Long(0), new Long(TinyRuns.MBIDS[m]));
            final double[] sum = new double[2];  // number and sum of peaks, mV
            list.refreshListener(new DataList.Listener() {
                // DataLists pass the identifier first, whatever DataList.Listener names them.
                public void add(Object identifier, Object data) {
                    Double[] values = (Double[]) data;
                    for (int i = 0; i < values.length; ++i) {
                        if (values[i] != null) {
                            sum[0] += 1;
                            sum[1] += values[i].doubleValue();
                        }
                    }
                }
                public void reset(Object identifier) {}
                public void dataListOwnerUpdated(Object identifier) {}
            }, null);
            assertEquals(TinyRuns.NHITS - 10, (int) sum[0]);
            mean[m] = sum[1] / sum[0];
        }
        assertTrue("peak " + mean[0] + " mV", mean[0] > 10);
        assertEquals(mean[0], mean[1], 1.0);
    }

    @Test
    public void testDAQRunReachesCollectors() throws Exception {
        TestDAQRunInfo runInfo = TinyRuns.writeTestDAQRun(folder.newFolder("testdaq"));
        RunSet runSet = newRunSet();
        // add() is called off the event thread, so an error dialog cannot block the test.
        runSet.add(runInfo);
        assertBothDOMsCollected(runSet, runInfo);
    }

    /** AverageArray.add skips a tcal record shorter than 48 samples; so does the example set. */
    @Test
    public void shortTcalRecordStillNotifies() {
        TcalWaveformCollector.WaveformList list =
            new TcalWaveformCollector(null).new WaveformList("t", null, null);
        final int[] added = new int[1];
        list.addListener(new DataList.Listener() {
            public void add(Object identifier, Object data) { added[0]++; }
            public void reset(Object identifier) {}
            public void dataListOwnerUpdated(Object identifier) {}
        }, null);
        list.add(new double[40], new double[40], 0);
        // once on registering, once for the record
        assertEquals(2, added[0]);
        assertEquals(0, list.exampleSet.size());
    }

    @Test
    public void rdaqRunReachesCollectors() throws Exception {
        DOMDisplay.domdisplayDirectory = new File(folder.getRoot(), ".domdisplay");
        RDAQRunInfo runInfo = TinyRuns.writeRDAQRun(
            folder.newFolder("rdaq"), DOMDisplay.domdisplayDirectory);
        DOMDisplay.rdaqAuxiliaryFiles = new RDAQAuxiliaryFiles();
        RunSet runSet = newRunSet();
        runSet.add(runInfo);
        assertBothDOMsCollected(runSet, runInfo);
    }
}
