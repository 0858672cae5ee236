package icecube.display;

import java.util.HashMap;

/**
 * Abstract class to obtain hit data and pass it on to "processOneEvent",
 * which is defined by classes that extend HitCollector.
 **/
abstract class HitCollector extends Collector {

    // keep track of the last event processed
    protected Long lastMBID;
    /**
     * Both are reset to -1 at the start of each run.
     */
    protected Long lastSyncMBID;

    public HitCollector(RunSet runSet) {
        super(runSet);

        // if we're not doing synchronization or we're doing out-of-time,
        // ignore synchronization events
        if (DOMDisplay.ignoreSync || DOMDisplay.selectOutOfTime) {
            ignoreSync = true;
        }
    }

    /**
     * Subclasses handle each hit here, with both mainboard IDs, its UTC time stamp and sync time.
     */
    public abstract void processOneEvent(Long mbid, Long syncMBID,
                                         long utcTimeStamp, long syncTime,
                                         CalibratedDOM.HitData hitData);

    /**
     * Set up for a new run.
     */
    public void newRun(RunInfo runInfo, HashMap calDOMs,
                       HashMap baseTrackers) {

        // A value of -1 means no event has been recorded yet in this run.
        lastMBID = new Long(-1);
        lastSyncMBID = new Long(-1);

        super.newRun(runInfo, calDOMs, baseTrackers);
    }
}
