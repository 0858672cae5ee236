package icecube.display;

import static org.junit.Assert.assertEquals;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hit and monitoring stream readers on the tiny runs, read through a stream that returns a
 * few bytes per read call as decompressing and network streams do; and hits matched to flashers.
 */
public class StreamReaderTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final Stopper NEVER = new Stopper() {
        public boolean getAbortFlag() {
            return false;
        }
    };

    private static File testDAQRun;
    private static File rdaqRun;
    private static File monitoring;

    /**
     * Writes the tiny runs. The collectors read DOMDisplay's flags, and its static fields build
     * Swing components, so the class is loaded on the event thread.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                DOMDisplay.ignoreSync = false;
            }
        });
        TinyRuns.writeTestDAQRun(folder.getRoot());
        testDAQRun = new File(folder.getRoot(), "run42");
        rdaqRun = (File) TinyRuns.writeRDAQRun(folder.getRoot(), folder.getRoot()).getFiles().get(0);
        File[] auxiliaryFiles = new File(folder.getRoot(), "rdaq").listFiles();
        Arrays.sort(auxiliaryFiles);   // domcal-..., monitoring-...
        monitoring = auxiliaryFiles[1];
    }

    /** Returns at most 7 bytes per read call. */
    private static InputStream trickle(InputStream in) {
        return new FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        };
    }

    /** A HitStreamReader without calibrations, which counts each record read but passes none on. */
    private static HitStreamReader hitReader() {
        return new HitStreamReader(NEVER, null, new HashMap(), new HashMap(), null, null, null,
            new HitCollector[0]);
    }

    @Test
    public void hitStreamsAreReadToTheEnd() throws Exception {
        File hit = new File(testDAQRun, "run42.hit");
        HitStreamReader reader = hitReader();
        reader.processTestDAQFile(trickle(new FileInputStream(hit)));
        assertEquals(hit.length(), reader.nBytesRead);

        TarInputStream tar = new TarInputStream(new GZIPInputStream(new FileInputStream(rdaqRun)));
        TarEntry dat = tar.getNextEntry();
        reader = hitReader();
        reader.processPnFFile(trickle(tar));
        assertEquals(dat.getSize(), reader.nBytesRead);
    }

    @Test
    public void monitoringStreamsAreReadToTheEnd() throws Exception {
        final int[] records = new int[1];
        MonCollector[] counter = {new MonCollector(null) {
            public void processOneRecord(Long mbid, MonStreamReader.Point p) {
                records[0]++;
            }
            protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
                return null;
            }
        }};
        new MonStreamReader(NEVER).processTestDAQFile(
            trickle(new FileInputStream(new File(testDAQRun, "run42.mon"))), null, counter);
        assertEquals(10, records[0]);
        new MonStreamReader(NEVER).processRDAQFile(
            trickle(new FileInputStream(monitoring)), counter);
        assertEquals(12, records[0]);
        assertEquals(2, new HardwareStateReader(trickle(new FileInputStream(monitoring)))
            .getMBIDList().size());
    }

    /**
     * A run info without sync boards gives a sync reader on the no-sync path; three flashers are
     * put in by hand. A hit in the windows of all three is coincident and dropped, and a later
     * hit in the third's window alone is passed on.
     */
    @Test
    public void killCoincidentSyncDropsHitsOfSeveralFlashers() throws Exception {
        Long mbid = new Long(TinyRuns.MBIDS[0]);
        HashMap cals = new HashMap();
        cals.put(mbid, new CalibratedDOM(new ByteArrayInputStream(
            TinyRuns.domcal(DOMNames.longToString(mbid)).getBytes()), 2130, 850, 850, 2800, 800,
            null));
        TestDAQRunInfo run = new TestDAQRunInfo(null, "run", 1, null, null);
        run.syncMBIDs = new ArrayList();
        SyncHitReader sync = new SyncHitReader(run, null, null, cals, NEVER, null);
        long t = 10000000000L;
        sync.syncToFlashers = true;
        sync.syncMBIDList = new long[] {1, 2, 3};
        sync.goodTimesArrays = new LongArray[3];
        for (int i = 0; i < 3; ++i) {
            sync.goodTimesArrays[i] = new LongArray(1);
            sync.goodTimesArrays[i].add(t + 50 * i);
        }
        final ArrayList passed = new ArrayList();
        HitCollector collector = new HitCollector(null) {
            public void processOneEvent(Long mbid, Long syncMBID, long utc, long syncTime,
                    CalibratedDOM.HitData hit) {
                passed.add(syncMBID);
            }
            protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
                return null;
            }
        };
        HitStreamReader reader = new HitStreamReader(NEVER, run, cals, new HashMap(), null, sync,
            new TimeWindow(0, 100), new HitCollector[] {collector});
        ByteArrayOutputStream hits = new ByteArrayOutputStream();
        for (int k = 0; k < 12; ++k) {   // the first 10 are skipped
            hits.write(TinyRuns.record(mbid.longValue(), t + (k < 11 ? 200 : 1080), 2,
                TinyRuns.hitBody(0, 0, 0)));
        }
        DOMDisplay.killCoincidentSync = true;
        try {
            reader.processTestDAQFile(new ByteArrayInputStream(hits.toByteArray()));
        } finally {
            DOMDisplay.killCoincidentSync = false;
        }
        assertEquals("[3]", passed.toString());
    }
}
