package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Processes a tiny TestDAQ run and a tiny RDAQ run as the program does: a RunSet, add(...) of the
 * run, and its reader thread; and calibrates a hit with TinyRuns' domcal. Needs a display
 * (xvfb-run in CI).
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

    /**
     * The domcal zip also holds a DOM that is not in the mon stream; the run's two DOMs are still
     * calibrated.
     */
    @Test
    public void rdaqDomcalZipWithOtherDOMs() throws Exception {
        DOMDisplay.domdisplayDirectory = new File(folder.newFolder("home2"), ".domdisplay");
        RDAQRunInfo runInfo = TinyRuns.writeRDAQRun(
            folder.newFolder("rdaq2"), DOMDisplay.domdisplayDirectory);
        File[] aux = new File(DOMDisplay.domdisplayDirectory, "rdaq").listFiles();
        for (int i = 0; i < aux.length; ++i) {
            if (aux[i].getName().startsWith("domcal")) {
                FileSystem zip = FileSystems.newFileSystem(aux[i].toPath(), (ClassLoader) null);
                Files.write(zip.getPath("domcal_00000000abcd.xml"),
                    TinyRuns.domcal("00000000abcd").getBytes());
                zip.close();
            }
        }
        DOMDisplay.rdaqAuxiliaryFiles = new RDAQAuxiliaryFiles();
        RunSet runSet = newRunSet();
        runSet.add(runInfo);
        assertBothDOMsCollected(runSet, runInfo);
    }

    private static CalibratedDOM calibrate(String domcal, int pmtHVDac, String domID)
            throws Exception {
        return new CalibratedDOM(new ByteArrayInputStream(domcal.getBytes()),
            2130, 850, 850, pmtHVDac, 800, domID);
    }

    /** The third character of the DOM ID is the year: from 2006 on, an SPE is 4.5 mV at 1e7. */
    @Test
    public void domIDYearSetsSPEAmplitude() throws Exception {
        CalibratedDOM cal = calibrate(TinyRuns.domcal("1234567890ab"), 2800, "UP6P0970");
        CalibratedDOM.HitData hit = cal.newHitData();
        hit.useBuf(ByteBuffer.wrap(TinyRuns.hitBody(0, 0, 0)));
        assertEquals(hit.getLeadingEdgeTime(0, 5 * 0.0045 * cal.getPMTGain() / 1E07, 3),
            hit.getLeadingEdgeTime(0, 5, 1));
    }

    /** A version 5 hvGainCal fit is base 10 too: gain 1e7 at its nominal HV, scaled to 1.16e7. */
    @Test
    public void oldDomcalNominalHV() throws Exception {
        CalibratedDOM cal = calibrate(
            TinyRuns.domcal("1234567890ab").replace("\"6.0\"", "\"5.0\""), -1, null);
        assertEquals(1389, cal.getPMTVoltage());
        assertEquals(1.16e7, cal.getPMTGain(), 0.01e7);
    }
}
