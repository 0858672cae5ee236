/*
 * Fills a TotalChargeList for each DOM with the channel 2 total charge of every hit, split by the
 * hit's chip. The list is found through the sync DOM's map and cached until the DOM or sync DOM
 * changes.
 */
package icecube.display;

import java.util.Map;

public class TotalChargeCollector extends HitCollector{
    public TotalChargeCollector(RunSet runSet) { super(runSet); }

    protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
        return new TotalChargeList((CalibratedDOM)calDOMs.get(mbid), 
                                (BaselineTracker)baseTrackers.get(mbid), 
                                title, runInfo, runSet);
    }

    private TotalChargeList totalChargeList;
    public void processOneEvent(Long mbid, Long syncMBID, long utcTimeStamp, long syncTime,
            CalibratedDOM.HitData hitData) {
        if(hitData==null) return;
        // The lookup runs only when the DOM or sync DOM differs from the previous call; otherwise
        // the cached list is reused.
        if(!mbid.equals(lastMBID) || !syncMBID.equals(lastSyncMBID)) {
            lastMBID = mbid; lastSyncMBID = syncMBID;
            Map dataListMap = (Map)currentSyncMBIDMap.get(syncMBID);
            totalChargeList = dataListMap==null ? null : (TotalChargeList)dataListMap.get(mbid);
        }
        if(totalChargeList==null) return;
        CalibratedDOM.PeakInfo peakInfo=hitData.getPeakInfo(2);
        // Hits with no channel 2 peak information are not recorded.
        if(peakInfo==null) return;
        // The list keeps only the latest sample count, which getOffset later multiplies by the
        // baseline.
        totalChargeList.nSamples=hitData.getNSamples(2);  // we'll need this later to compute the average baseline offset
        totalChargeList.add(hitData.getChip(), peakInfo.totalCharge);
    }

}
