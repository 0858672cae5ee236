package icecube.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Data a DOMPanel keeps for one DataList. The panel registers with the
 * list using this object as identifier, so the values the list sends
 * arrive here through add().
 */
abstract class PrivateData {

    /**
     * Set when the DataList was reset; checkData then rebuilds the
     * contents from the list.
     */
    boolean refreshNeeded = false;

    /**
     * Stored in a panel's map for a DataList the panel does not use.
     * It is never registered with a list.
     */
    static final PrivateData nullPrivateData = new PrivateData() {
            public void add(Object value) {
            }
            public void reset(DrawingDetails drawingDetails) {
            }
        };

    /**
     * Receives one value from the DataList.
     */
    public abstract void add(Object value);

    /**
     * Clears the contents for the given details before the list replays
     * its data; null details drop the storage.
     */
    public abstract void reset(DrawingDetails drawingDetails);

    /**
     * Brings the panel's map of DataList to PrivateData up to date with the
     * lists that the details' sources give for the DOM: the panel is
     * registered with new lists and removed from lists no longer wanted,
     * and private data is refreshed from its list when the list was reset
     * or when refreshAll is set.
     *
     * @return whether anything that affects the drawing changed
     */
    static boolean checkData(DOMPanel panel, DrawingDetails drawingDetails,
                             Map privateDataMap, Long mbid,
                             boolean refreshAll) {
        boolean changed = false;
        Collection dataLists =
            Collector.getDataLists(drawingDetails.sourceList, mbid);

        // drop the lists no longer wanted; the keys are copied first, since
        // the map is changed in the loop
        Iterator it = new ArrayList(privateDataMap.keySet()).iterator();
        while (it.hasNext()) {
            DataList dataList = (DataList) it.next();
            if (dataLists.contains(dataList)) {
                continue;
            }
            PrivateData privateData =
                (PrivateData) privateDataMap.remove(dataList);
            if (privateData != nullPrivateData) {
                dataList.removeListener(panel, privateData);
                privateData.reset(null);
            }
            changed = true;
        }

        it = dataLists.iterator();
        while (it.hasNext()) {
            DataList dataList = (DataList) it.next();
            PrivateData privateData =
                (PrivateData) privateDataMap.get(dataList);
            if (privateData == null) {
                // a new list: registering replays its stored data
                privateData = panel.newPrivateData(drawingDetails,
                                                   dataList.getClass());
                if (privateData == null) {
                    privateDataMap.put(dataList, nullPrivateData);
                    continue;
                }
                privateDataMap.put(dataList, privateData);
                dataList.addListener(panel, privateData);
                changed = true;
            }
            else if (privateData != nullPrivateData
                     && (refreshAll || privateData.refreshNeeded)) {
                // the list lock keeps new values out between reset and replay
                synchronized (dataList) {
                    privateData.refreshNeeded = false;
                    privateData.reset(drawingDetails);
                    dataList.refreshListener(panel, privateData);
                }
                changed = true;
            }
        }
        return changed;
    }
}
