/*
 * Checks how PrivateData.checkData keeps a panel's private data in step with the data lists named
 * by its details' source list. setUp builds a run set with a ShortList collector, an IntegerList
 * collector and two runs. The stub panel keeps values only for ShortLists. The tests then add to,
 * reset or drop lists and call checkData. Each test gets a fresh run set, map and details. Two
 * more tests cover rebuilding a peak-voltage plot's histograms after a drop, and two threads
 * copying a pair of source lists into each other.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PrivateDataTest {

    /**
     * The one DOM that both runs are given; it is also the MBID passed to checkData and returned
     * by TestPanel.
     */
    private static final Long MBID = new Long(0x1234567890abL);
    /**
     * The only sync MBID of each run; the lists are looked up under it with getDataList.
     */
    private static final Long SYNC = new Long(0);

    /** Keeps every value it is given, and the details of its last reset. */
    static class Values extends PrivateData {
        /**
         * Values in the order the list delivers them; the asserts show that a ShortList hands each
         * one over as a Double.
         */
        List values = new ArrayList();
        DrawingDetails lastReset;
        boolean wasReset = false;
        public void add(Object value) {
            values.add(value);
        }
        /**
         * Emptying the values here means a replay after a reset holds each value only once.
         */
        public void reset(DrawingDetails drawingDetails) {
            values.clear();
            lastReset = drawingDetails;
            wasReset = true;
        }
    }

    /**
     * Minimal details: every comparison reports equal and there is no settings window, so only the
     * sourceList set in setUp matters.
     */
    static class TestDetails extends DrawingDetails {
        TestDetails() {
            super(true);
        }
        public boolean needsSamePrivateDataStructure(DrawingDetails d) {
            return true;
        }
        protected boolean hasSameSubclassDrawingSpecs(DrawingDetails d) {
            return true;
        }
        protected void subclassCopyTo(DrawingDetails d) {
        }
        DrawingDetailsWindow newDrawingDetailsWindow(Runnable plotsUpdater,
                                                     Runnable titleUpdater) {
            return null;
        }
    }

    /** Uses ShortLists only, as a DOMPlot does: other lists get no private data. */
    static class TestPanel implements DOMPanel {
        public void add(Object privateData, Object value) {
            ((PrivateData) privateData).add(value);
        }
        /**
         * Only marks the data for refresh; the next checkData resets the data and replays the
         * list.
         */
        public void reset(Object privateData) {
            ((PrivateData) privateData).refreshNeeded = true;
        }
        public void dataListOwnerUpdated(Object privateData) {
        }
        public PrivateData newPrivateData(DrawingDetails d, Class c) {
            // For a null return, checkData stores PrivateData.nullPrivateData for the list and
            // adds no listener.
            return c == ShortList.class ? new Values() : null;
        }
        public Long getMBID() { return MBID; }
        public void print(PrintStream printStream) { }
        public void checkData() { }
        public void makeLists() { }
        public void unregister() { }
        public String getSubclassDescriptiveName() { return "Test"; }
        public DrawingDetails getSubclassDefaultDetails() { return new TestDetails(); }
    }

    static class TestCollector extends Collector {
        private boolean shorts;
        TestCollector(RunSet runSet, boolean shorts) {
            super(runSet);
            this.shorts = shorts;
        }
        /**
         * Each collector makes a single kind of list, so every run gets one ShortList and one
         * IntegerList for MBID.
         */
        protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
            if (shorts) return new ShortList(title, runInfo, runSet);
            return new IntegerList(title, runInfo, runSet);
        }
    }

    private RunSet runSet;
    private RunInfo run1, run2;
    private ShortList shorts1, shorts2;
    private IntegerList integers1;
    private TestPanel panel = new TestPanel();
    private TestDetails details = new TestDetails();
    private Map privateDataMap = new Hashtable();

    /**
     * Gives each collector the new run with MBID as its only calibrated DOM, so each collector can
     * make a list for MBID under SYNC, and then lists the run in the run set.
     */
    private RunInfo addRun(int runNumber) {
        RunInfo runInfo = new RunInfo(new Date(1000L * runNumber), "run" + runNumber, runNumber);
        runInfo.syncMBIDs = new ArrayList(Arrays.asList(new Long[] {SYNC}));
        HashMap calDOMs = new HashMap();
        calDOMs.put(MBID, null);
        for (int i = 0; i < runSet.allCollectorList.length; i++)
            runSet.allCollectorList[i].newRun(runInfo, calDOMs, new HashMap());
        runSet.runInfoList.add(runInfo);
        return runInfo;
    }

    @Before
    public void setUp() {
        runSet = new RunSet("PrivateDataTest");
        TestCollector shortCollector = new TestCollector(runSet, true);
        TestCollector integerCollector = new TestCollector(runSet, false);
        // Replaces the run set's collectors, so addRun only calls these two.
        runSet.allCollectorList = new Collector[] {shortCollector, integerCollector};
        run1 = addRun(1);
        run2 = addRun(2);
        shorts1 = (ShortList) shortCollector.getDataList(run1, SYNC, MBID);
        shorts2 = (ShortList) shortCollector.getDataList(run2, SYNC, MBID);
        integers1 = (IntegerList) integerCollector.getDataList(run1, SYNC, MBID);
        // A source list built this way takes in both runs: the first checkData registers both
        // shorts1 and shorts2.
        details.sourceList = new SourceList(false, runSet);
    }

    @After
    public void tearDown() {
        // Each RunSet holds a frame; disposing it keeps windows from piling up across tests.
        runSet.frame.dispose();
    }

    /**
     * True when checkData changed something; false once every list is registered and none needs a
     * refresh.
     */
    private boolean checkData(boolean refreshAll) {
        return PrivateData.checkData(panel, details, privateDataMap, MBID, refreshAll);
    }

    private Values values(DataList dataList) {
        return (Values) privateDataMap.get(dataList);
    }

    @Test
    public void registersNewListsAndReplaysTheirData() {
        shorts1.add(1);
        shorts1.add(2);
        integers1.add(5);
        assertTrue(checkData(false));

        assertEquals(Arrays.asList(new Double[] {1.0, 2.0}), values(shorts1).values);
        assertTrue(values(shorts2).values.isEmpty());
        // a list the panel does not use is marked, but not listened to
        assertSame(PrivateData.nullPrivateData, privateDataMap.get(integers1));
        assertEquals(0, integers1.listeners.length);

        shorts1.add(3);
        // The new value reaches Values straight through the listener, with no checkData call.
        assertEquals(3, values(shorts1).values.size());
        assertFalse(checkData(false));
    }

    @Test
    public void refreshesResetListsAndAllListsWhenAsked() {
        shorts1.add(1);
        shorts2.add(4);
        checkData(false);
        // Through TestPanel, the reset only sets refreshNeeded. The stale 1 stays in values until
        // checkData resets and replays the list, which leaves just 7.0.
        shorts1.reset();
        shorts1.add(7);
        assertTrue(values(shorts1).refreshNeeded);

        assertTrue(checkData(false));
        assertEquals(Arrays.asList(new Double[] {7.0}), values(shorts1).values);
        assertSame(details, values(shorts1).lastReset);
        assertFalse(values(shorts1).refreshNeeded);
        assertFalse(values(shorts2).wasReset);

        // refreshAll rebuilds every list without counting a value twice
        assertTrue(checkData(true));
        assertTrue(values(shorts2).wasReset);
        assertEquals(Arrays.asList(new Double[] {7.0}), values(shorts1).values);
        assertEquals(Arrays.asList(new Double[] {4.0}), values(shorts2).values);
    }

    @Test
    public void dropsListsNoLongerInTheSources() {
        checkData(false);
        Values dropped = values(shorts2);
        // Narrowing the sources to run1 leaves shorts2 outside them.
        details.sourceList.clear();
        details.sourceList.add(runSet, run1, null);

        assertTrue(checkData(false));
        assertNull(privateDataMap.get(shorts2));
        assertEquals(0, shorts2.listeners.length);
        assertTrue(dropped.wasReset);
        // The dropped list's data is reset with null details and its listener is removed, so the
        // later add of 9 never arrives.
        assertNull(dropped.lastReset);
        shorts2.add(9);
        assertTrue(dropped.values.isEmpty());
        assertEquals(1, shorts1.listeners.length);
    }

    /** Null details drop a plot's histograms; a reset with details builds them again. */
    @Test
    public void histogramArrayIsRebuiltAfterADrop() {
        DrawingDetails d = DOMPanels.getDefaultDetails(PeakVoltagePlot.class);
        PrivateData data = DOMPanels.makePanel(PeakVoltagePlot.class, MBID, d, null)
            .newPrivateData(d, PeakInfoList.class);
        // Null details drop the histograms; the reset with d builds them again, so that add has
        // histograms to fill.
        data.reset(null);
        data.reset(d);
        // One entry per histogram: 0.01 lands in the first and the null leaves the second empty,
        // giving content sums of 1 and 0.
        data.add(new Double[] {new Double(0.01), null});
        Histogram[] histograms = ((DOMHistogramPlot.HistogramArrayHolder) data).histograms;
        assertEquals(1., histograms[0].getContentSum(), 0.);
        assertEquals(0., histograms[1].getContentSum(), 0.);
    }

    /**
     * Copies of two source lists into each other at once both end, even when a's lock is already
     * taken as b's copy begins.
     */
    @Test
    public void sourceListsCopiedBothWaysAtOnce() throws Exception {
        final SourceList a = details.sourceList;
        final SourceList b = new SourceList(false, runSet, run1);
        // Copies a into b; copyToA starts it while holding a's monitor.
        final Thread copyToB = new Thread() {
            public void run() {
                b.copyFrom(a);
            }
        };
        Thread copyToA = new Thread() {
            public void run() {
                synchronized (a) {
                    copyToB.start();
                    // BLOCKED means copyToB is waiting for a monitor, the one on a held here, so
                    // b's copy has begun before a's copy starts.
                    while (copyToB.getState() != Thread.State.BLOCKED) {
                        Thread.yield();
                    }
                    a.copyFrom(b);
                }
            }
        };
        // Daemon threads do not keep the JVM alive if the copies deadlock.
        copyToA.setDaemon(true);
        copyToB.setDaemon(true);
        copyToA.start();
        // Each join waits at most five seconds, so a deadlock fails the assert instead of hanging
        // the test.
        copyToA.join(5000);
        copyToB.join(5000);
        assertFalse("copies deadlocked", copyToA.isAlive() || copyToB.isAlive());
        assertEquals(a, b);
    }
}
