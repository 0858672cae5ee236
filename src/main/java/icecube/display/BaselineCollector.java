/*
 * Routes calibrated hits to a per-DOM BaselineList, which feeds each raw buffer to a
 * BaselineTracker. processOneEvent caches the last mbid and syncMBID pair with its list, so it
 * looks up currentSyncMBIDMap only when either ID changes. The list creates its tracker on the
 * first buffer if a CalibratedDOM exists for that DOM. It then passes the buffer to both add and
 * add2D, and notifies every registered listener.
 */
package icecube.display;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Collect baseline info and update displayed baseline plot.
 */
public class BaselineCollector
    extends HitCollector
{
    /**
     * List matching lastMBID and lastSyncMBID; null when no list exists, so hits are dropped until
     * either ID changes.
     */
    private BaselineList baselineList;

    public BaselineCollector(RunSet runSet)
    {
        super(runSet);
    }

    protected DataList newDataList(Long mbid, String title, RunInfo runInfo)
    {
        return new BaselineList(mbid, title, runInfo, runSet);
    }

    public class BaselineList
        extends DataList
    {
        private CalibratedDOM cal;
        public BaselineTracker baselineTracker;

        public BaselineList(Long mbid, String title, final RunInfo runInfo, final RunSet runSet)
        {
            super(title, runInfo, runSet);

            // look up CalibratedDOM for this DOM
            cal = (CalibratedDOM) calDOMs.get(mbid);
        }

        public synchronized void add(ByteBuffer buf)
        {
            // Without a CalibratedDOM for this mbid no tracker is ever made, yet listeners below
            // are still notified.
            if (baselineTracker == null && cal != null) {
                baselineTracker = new BaselineTracker(cal);
            }
            if (baselineTracker != null) {
                baselineTracker.add(buf);
                baselineTracker.add2D(buf);
            }

            for (int i = 0; i < listeners.length; i++) {
                listeners[i].add(identifiers[i], null);
            }
        }

        /**
         * Sends the same null payload that add gives every listener.
         */
        public synchronized void refreshListener(Listener listener, Object identifier)
        {
            listener.add(identifier, null);
        }

        public synchronized void clearStoredData()
        {
            if (baselineTracker != null) {
                baselineTracker.clearStoredData();
            }
        }

    }

    public void processOneEvent(Long mbid, Long syncMBID, long utcTimeStamp,
                                long syncTime, CalibratedDOM.HitData hitData)
    {
        if (hitData == null) {
            return;
        }

        if (!DOMDisplay.collectBaselines) {
            return;
        }

        // Both IDs must match to reuse the cached list, because lists are keyed first by syncMBID
        // and then by mbid.
        if (!mbid.equals(lastMBID) || !syncMBID.equals(lastSyncMBID)) {
            lastMBID = mbid;
            lastSyncMBID = syncMBID;
            Map<Long, DataList> dataListMap = (Map<Long, DataList>) currentSyncMBIDMap.get(syncMBID);
            baselineList = (dataListMap == null) ? null
                : (BaselineList)dataListMap.get(mbid);
        }
        if (baselineList == null) {
            return;
        }

        baselineList.add(hitData.getBuf());

    }


}
