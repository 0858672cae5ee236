package icecube.display;

import java.util.Map;

/**
 * Class collects the start times of tcal records after
 * application of UTC offset.
 */
public class TcalRecordTimeCollector
    extends Collector {

    //-----

    public TcalRecordTimeCollector(RunSet runSet) { 
	super(runSet);
	// Record times are collected under sync key 0 only.
	ignoreSync = true;
    }

    //-----

    public class TimeList extends ShortList {
	public TimeList(String title, RunInfo runInfo, RunSet runSet) {
	    super(title, runInfo, runSet);
	    // Values are already in seconds, so no scaling is applied.
	    scaleFactor = 1.;
	}
    }
    protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
	return new TimeList(title,runInfo,runSet);
    }

    //-----

    public void processOneRecord(Long mbid, long recordTime) {

	// get the only syncDataListMap
	Map dataListMap = (Map)(currentSyncMBIDMap.get(new Long(0L)));

	// Check to see if this MBID is in the runs
	TimeList timeList = (TimeList)(dataListMap.get(mbid));
	// Records from modules without a list in this run are dropped.
	if (timeList == null) {
	    return;
	}

	// Store the time (in seconds) as an offset from the
	// run start time.
	timeList.add(1.e-10*(recordTime-runInfo.timeInYear));
    }
}
