package icecube.display;

import java.util.Map;

/**
 * Class PeakInfoCollector.
 * Collects waveform peak voltage data from calibrated hit data and puts
 * them into PeakInfoList data lists, one list per run per DOM.
 */
public class PeakInfoCollector extends HitCollector
{
	private PeakInfoList peakInfoList;

    public PeakInfoCollector(RunSet runSet)
    {
        super(runSet);
    }

    protected DataList newDataList(Long mbid, String title, RunInfo runInfo)
    {
        return new PeakInfoList(title, runInfo, runSet,
            (CalibratedDOM)calDOMs.get(mbid),
            (BaselineTracker)baseTrackers.get(mbid)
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
		    peakInfoList = dataListMap == null ? null :
		    	(PeakInfoList)dataListMap.get(mbid);
		}

		if(peakInfoList == null)
		    return;

		// Only the first peak is used, filed under the hit's chip.
		CalibratedDOM.PeakInfo peakInfo = hitData.getPeakInfo(0);
		if ( peakInfo == null )
		    return;
		// Scaled by 1000 so the list holds mV, matching the plot units and getOffset.
		peakInfoList.add(hitData.getChip(), peakInfo.peakVoltage * 1000.);
	}
}
