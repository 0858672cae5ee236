/*
 * Feeds monitoring records into one MonAverageData per MBID. Average queries are answered by
 * summing every matching MonAverageData found through the inherited getDataLists into a fresh,
 * untitled MonAverageData, and getAverageTemp builds on that to give a single mean temperature.
 */
package icecube.display;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** Subclass of MonCollector to compute averages of the monitoring records
    read by MonStreamReader.
*/

public class MonAverageCollector extends MonCollector {

    public MonAverageCollector(RunSet runSet) {
        super(runSet);
    }

    protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
        return new MonAverageData(title, runInfo, runSet);
    }

    /**
     * Records are filed only under sync MBID 0, consistent with ignoreSync; a record whose MBID
     * has no list there is dropped.
     */
    public void processOneRecord(Long mbid, MonStreamReader.Point p) {
        Map dataListMap = (Map) currentSyncMBIDMap.get(new Long(0));
        MonAverageData monAverageData = (MonAverageData) dataListMap.get(mbid);
        if (monAverageData == null) {
            return;
        }
        monAverageData.add(p);
    }

    public MonAverageData getAverage(Long mbid) {
        // Lists that are not MonAverageData are skipped. Because sums and counts add, the result
        // is a record-weighted average across the lists: 2 records at 20 and 6 at 30 average 27.5.
        MonAverageData combinedMonAverageData = new MonAverageData(null, null, null);
        SourceList sourceList = new SourceList(ignoreSync, runSet);
        Collection dataLists = getDataLists(sourceList, mbid);
        Iterator it = dataLists.iterator();
        while (it.hasNext()) {
            DataList dataList = (DataList) it.next();
            if (dataList instanceof MonAverageData) {
                combinedMonAverageData.add((MonAverageData) dataList);
            }
        }
        return combinedMonAverageData;
    }

    public MonAverageData getAverage(Long mbid, RunInfo runInfo) {
        MonAverageData combinedMonAverageData = new MonAverageData(null, null, null);
        // Same merge as above, but the SourceList also takes runInfo, narrowing the lists
        // searched.
        SourceList sourceList = new SourceList(ignoreSync, runSet, runInfo);
        Collection dataLists = getDataLists(sourceList, mbid);
        Iterator it = dataLists.iterator();
        while (it.hasNext()) {
            DataList dataList = (DataList) it.next();
            if (dataList instanceof MonAverageData) {
                combinedMonAverageData.add((MonAverageData) dataList);
            }
        }
        return combinedMonAverageData;
    }

    public Double getAverageTemp(Long mbid, RunInfo runInfo) {
        MonAverageData monAverageData = getAverage(mbid, runInfo);
        // With no records the mean would be NaN, so null is returned instead.
        if (monAverageData.getNRecords() == 0) {
            return null;
        }
        return new Double(monAverageData.getTemperature());
    }

}
