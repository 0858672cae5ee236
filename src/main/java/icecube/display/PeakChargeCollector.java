package icecube.display;

import java.util.Map;

/**
 * Class PeakChargeCollector.
 * Collects waveform peak charge data from calibrated hit data and puts
 * them into PeakChargeList data lists, one list per run per DOM.
 */
public class PeakChargeCollector extends HitCollector
{
	private PeakChargeList peakChargeList;

    public PeakChargeCollector(RunSet runSet)
    {
        super(runSet);
    }

    protected DataList newDataList(Long mbid, String title, RunInfo runInfo)
    {
        return new PeakChargeList(
            (CalibratedDOM)calDOMs.get(mbid),
            (BaselineTracker)baseTrackers.get(mbid), title, runInfo, runSet
            );
    }

	public void processOneEvent(Long mbid, Long syncMBID, long utcTimeStamp,
	    long syncTime, CalibratedDOM.HitData hitData)
	{
		if(hitData == null)
		    return;

		// The list is looked up again only when the mbid or sync MBID changes. mbid must be
		// non-null.
		if(!mbid.equals(lastMBID) || !syncMBID.equals(lastSyncMBID))
		{
		    lastMBID = mbid;
		    lastSyncMBID = syncMBID;

		    // see if we have a data list for this MBID
		    Map dataListMap = (Map)currentSyncMBIDMap.get(syncMBID);
		    // With no map or no list for this DOM, events are dropped until the pair changes.
		    peakChargeList = dataListMap == null ? null :
		    	(PeakChargeList)dataListMap.get(mbid);
		}

		if(peakChargeList == null)
		    return;

		// Only the first peak is used, filed under the hit's chip.
		CalibratedDOM.PeakInfo peakInfo = hitData.getPeakInfo(0);
		if ( peakInfo == null )
		    return;
		peakChargeList.add(hitData.getChip(), peakInfo.peakCharge);
	}
}
