package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ice.tar.TarInputStream;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Processes a tiny TestDAQ run and a tiny RDAQ run as the program does: a RunSet, add(...) of the
 * run, and its reader thread; calibrates a hit with TinyRuns' domcal; checks that a read hit file
 * is closed, and that the run set's threads end or go on as they should on close, on reset and on
 * a change of the run selector's filter. Needs a display (xvfb-run in CI).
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

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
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

    /** An RDAQ run whose hit file is a plain .dat file: it is read, and closed after. */
    @Test
    public void rdaqDatFileIsClosedAfterTheRun() throws Exception {
        DOMDisplay.domdisplayDirectory = new File(folder.getRoot(), ".domdisplay");
        File dir = folder.newFolder("rdaqdat");
        RDAQRunInfo tarRun = TinyRuns.writeRDAQRun(dir, DOMDisplay.domdisplayDirectory);
        File dat = new File(dir, "PFFilt_Run00001234_00000.dat");
        TarInputStream tar = new TarInputStream(
            new GZIPInputStream(new FileInputStream(tarRun.getFirstFile())));
        tar.getNextEntry();
        FileOutputStream out = new FileOutputStream(dat);
        tar.copyEntryContents(out);
        out.close();
        tar.close();
        RDAQRunInfo runInfo = new RDAQRunInfo(tarRun.date, tarRun.runName, 1234, 0, dat);
        DOMDisplay.rdaqAuxiliaryFiles = new RDAQAuxiliaryFiles();
        RunSet runSet = newRunSet();
        runSet.add(runInfo);
        assertBothDOMsCollected(runSet, runInfo);
        File[] openFiles = new File("/proc/self/fd").listFiles();
        for (int i = 0; openFiles != null && i < openFiles.length; ++i) {
            assertFalse(dat + " still open",
                dat.getCanonicalPath().equals(openFiles[i].getCanonicalPath()));
        }
    }

    @Test
    public void closingIdleRunSetEndsItsReader() throws Exception {
        final RunSet runSet = newRunSet();
        RunSet other = newRunSet();
        // With another run set listed, closing this one does not end the program.
        synchronized (DOMDisplay.lock) {
            DOMDisplay.runSets.add(runSet);
            DOMDisplay.runSets.add(other);
        }
        Thread reader = (Thread) field(runSet, "readerThread");
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                runSet.frame.dispatchEvent(
                    new WindowEvent(runSet.frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        reader.join(5000);
        synchronized (DOMDisplay.lock) {
            DOMDisplay.runSets.remove(other);
        }
        assertFalse("reader thread still running", reader.isAlive());
    }

    /**
     * Reset empties the run list while the reader has started a run whose hit stream is missing;
     * the run's failure is reported and the reset completes.
     */
    @Test
    public void resetDuringFailingRunCompletes() throws Exception {
        TestDAQRunInfo runInfo = TinyRuns.writeTestDAQRun(folder.newFolder("nohit"));
        new File(runInfo.directory, "run42.hit").delete();
        final RunSet runSet = newRunSet();
        Thread reader = (Thread) field(runSet, "readerThread");
        Thread resetter = new Thread() {
            public void run() {
                runSet.reset();
            }
        };
        resetter.setDaemon(true);
        // The reader's first step in the run, its "Starting" message, waits for errorField.
        synchronized (field(runSet, "errorField")) {
            runSet.add(runInfo);
            while (reader.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            resetter.start();
            while (!runSet.runInfoList.isEmpty()) {
                Thread.sleep(10);
            }
        }
        resetter.join(10000);
        assertFalse("reset did not complete", resetter.isAlive());
        assertTrue("reader thread ended", reader.isAlive());
    }

    /** Whether the thread waits outside a directory walk, as it does once a walk has ended. */
    private static boolean walkEnded(Thread builder) {
        Thread.State state = builder.getState();
        if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
            return false;
        }
        StackTraceElement[] stack = builder.getStackTrace();
        for (int i = 0; i < stack.length; ++i) {
            if (stack[i].getMethodName().equals("listAllRunFiles")) {
                return false;
            }
        }
        return true;
    }

    /**
     * A filter change waits on the event thread until the run selector's walk has stopped; one
     * made just as a walk ends must not hang the event thread.
     */
    @Test
    public void filterChangeAsWalkEndsDoesNotHang() throws Exception {
        DOMDisplay.lastMasterDirectoryChoice = folder.newFolder("walk");
        final RunSet runSet = newRunSet();
        final RunSelector[] selector = new RunSelector[1];
        final Thread[] builder = new Thread[1];
        final CountDownLatch changed = new CountDownLatch(1);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The event thread is held here from the selector's start until its first walk
                // has ended.
                selector[0] = new RunSelector(runSet);
                try {
                    builder[0] = (Thread) field(selector[0], "fileListThread");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                long end = System.currentTimeMillis() + 5000;
                while (!walkEnded(builder[0]) && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                selector[0].namePatternField.setText("run*");
                selector[0].namePatternField.postActionEvent();
                changed.countDown();
            }
        });
        boolean done = changed.await(10, TimeUnit.SECONDS);
        DOMDisplay.lastMasterDirectoryChoice = null;
        if (!done) {
            builder[0].interrupt();  // frees the event thread for the tests that follow
        }
        selector[0].abort();
        assertTrue("event thread hung", done);
    }
}
