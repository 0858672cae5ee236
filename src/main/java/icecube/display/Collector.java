/*
 * Keeps, per run, a two-level index of DataLists (run, then sync-board id, then DOM id) and
 * answers lookups that turn a SourceList of run/sync selections into sets or sorted maps of
 * matching DataLists. newRun builds one run's index from the DOMs in calDOMs, and a subclass
 * decides what each DataList is through newDataList. reset and ownerUpdated walk every indexed
 * list. The static lookups expand each specifier in three ways: an exact run and sync id, a run
 * over all its sync ids, or a whole run set over all runs and sync ids. They then ask every
 * collector of that run set for the list. All access to the index is guarded by locking
 * specifierMap.
 */
package icecube.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

abstract class Collector {
    public RunSet runSet;
    protected Map specifierMap = new HashMap(); //keyed by runInfo; values are maps keyed by syncMBID
    protected Map currentSyncMBIDMap; //this map uses syncMBIDs, unless ignoreSync is true
    protected boolean ignoreSync =
            DOMDisplay.ignoreSync || DOMDisplay.selectOutOfTime;
    protected RunInfo runInfo;
    /**
     * Only the keys are read here: each key is a DOM mbid that gets its own DataList in every sync
     * slot of a new run.
     */
    protected Map calDOMs;
    protected Map baseTrackers;

    public Collector(RunSet runSet) {
        this.runSet = runSet;
    }

    //creates a new DataList for the given DOM, with the given title, belonging
    //to the given run
    protected abstract DataList newDataList(Long mbid, String title,
            RunInfo runInfo);

    //generates a new DataList for each syncMBID/DOM combination;
    //the dataLists are stored in a map that is keyed by syncMBID
    public void newRun(RunInfo runInfo, HashMap calDOMs, HashMap baseTrackers) {
        // These fields are overwritten on each call, so they always describe the most recent run,
        // while specifierMap keeps the lists of all runs until reset.
        this.runInfo = runInfo;
        this.calDOMs = calDOMs;
        this.baseTrackers = baseTrackers;
        // The whole map for the run is built under the lock so that concurrent readers, which take
        // the same lock, never see a half-filled run.
        synchronized (specifierMap) {
            Map syncMBIDMap = new HashMap();
            // The empty map is registered first and filled afterwards; this is safe only because
            // the lock is held until it is complete.
            specifierMap.put(runInfo, syncMBIDMap);
            currentSyncMBIDMap = syncMBIDMap;
            Iterator it =
                    runInfo.syncMBIDs
                            .iterator();
            // Replaces the real sync ids with the one-element list holding 0. For example, a run
            // with sync ids [A, B] and 3 DOMs in calDOMs gets 6 DataLists, but with ignoreSync it
            // gets only 3, all under key 0.
            if (ignoreSync)
                it = dummySyncList.iterator();
            while (it.hasNext()) {
                Long syncMBID = (Long) it.next();
                Map dataListMap = new HashMap();
                syncMBIDMap.put(syncMBID, dataListMap);
                Set activeDOMs = calDOMs.keySet();
                Iterator it2 = activeDOMs.iterator();
                while (it2.hasNext()) {
                    Long mbid = (Long) it2.next();
                    String title =
                            RunSet
                                    .createDataSetTitle(runInfo, syncMBID);
                    // One DataList is made per (sync id, DOM) pair, and all DOMs under the same
                    // sync id share the title built from the run and that id.
                    DataList dataList = newDataList(mbid, title, runInfo);
                    dataListMap.put(mbid, dataList);
                }
            }
        }
    }

    public void reset() {
        // The lists are gathered first (under the lock) so their listeners can be detached before
        // the index is dropped; after clear() they could no longer be reached to detach them.
        Collection dataLists = getDataLists();
        Iterator it = dataLists.iterator();
        while (it.hasNext()) {
            DataList dataList = (DataList) it.next();
            dataList.removeAllListeners();
        }
        synchronized (specifierMap) {
            // Clearing removes every run, so getDataList returns null for any key until newRun is
            // called again.
            specifierMap.clear();
        }
    }

    public void ownerUpdated() {
        // Iterates a snapshot set returned by getDataLists, so ownerUpdated callbacks run without
        // holding the specifierMap lock.
        Collection dataLists = getDataLists();
        Iterator it = dataLists.iterator();
        while (it.hasNext()) {
            DataList dataList = (DataList) it.next();
            dataList.ownerUpdated();
        }
    }

    //gets all the dataLists owned by this collector for the given mbID
    protected Collection getDataLists(Long mbid) {
        // A HashSet collapses lists that are equal by equals; with no runs indexed the result is
        // empty, never null.
        Set result = new HashSet();
        synchronized (specifierMap) {
            Collection syncMBIDMaps = specifierMap.values();
            Iterator it1 = syncMBIDMaps.iterator();
            while (it1.hasNext()) {
                Map syncMBIDMap = (Map) it1.next();
                Collection dataListMaps = syncMBIDMap.values();
                Iterator it2 = dataListMaps.iterator();
                while (it2.hasNext()) {
                    Map dataListMap = (Map) it2.next();
                    // DOMs absent from a given run or sync slot simply yield null and are skipped.
                    DataList dataList = (DataList) dataListMap.get(mbid);
                    if (dataList != null) {
                        result.add(dataList);
                    }
                }
            }
        }
        return result;
    }

    //gets all the dataLists owned by this collector for all mbids
    protected Collection getDataLists() {
        // Collects a flat snapshot of every DataList across all runs and sync ids; callers can
        // iterate it after the lock is released.
        Set result = new HashSet();
        synchronized (specifierMap) {
            Collection syncMBIDMaps = specifierMap.values();
            Iterator it1 = syncMBIDMaps.iterator();
            while (it1.hasNext()) {
                Map syncMBIDMap = (Map) it1.next();
                Collection dataListMaps = syncMBIDMap.values();
                Iterator it2 = dataListMaps.iterator();
                while (it2.hasNext()) {
                    Map dataListMap = (Map) it2.next();
                    Collection dataLists = dataListMap.values();
                    result.addAll(dataLists);
                }
            }
        }
        return result;
    }

    public DataList getDataList(RunInfo runInfo, Long syncMBID, Long mbid) {
        synchronized (specifierMap) {
            // Returns null as soon as any level is missing, whether the run, the sync id or the
            // DOM, so callers must test for null rather than expect an exception.
            Map syncMBIDMap = (Map) specifierMap.get(runInfo);
            if (syncMBIDMap == null)
                return null;
            Map dataListMap = (Map) syncMBIDMap.get(syncMBID);
            if (dataListMap == null)
                return null;
            return (DataList) dataListMap.get(mbid);
        }
    }

    //returns all the dataLists in a given source, from all collectors of its run sets, for the given mbID
    //does not preserve the order of the source list (sets version of algorithm).
    public static Collection getDataLists(SourceList sourceList, Long mbid) {
        // A TreeSet with natural ordering keeps the result sorted and drops any DataList that
        // compares equal to one already present; a null source list gives an empty set.
        SortedSet dataLists = new TreeSet();
        if (sourceList == null)
            return dataLists;
        Iterator it = sourceList.iterator();
        while (it.hasNext()) {
            SourceList.Specifier specifier =
                    (SourceList.Specifier) it.next();
            // Specifiers without a run set, or whose run set has no collector array, contribute
            // nothing.
            if (specifier.runSet == null)
                continue;
            Collector[] collectors = specifier.runSet.allCollectorList;
            if (collectors == null)
                continue;
            if (specifier.runInfo != null) {
                if (specifier.syncMBID != null) {
                    // A concrete sync id is meaningless when data is filed only under key 0, so
                    // this combination is rejected with an Error rather than silently finding
                    // nothing.
                    if (sourceList.ignoreSync)
                        throw new Error(
                                "syncMBID cannot be specified when ignoreSync=true");
                    //specifier has a specific runInfo and syncMBID
                    for (int i = 0; i < collectors.length; i++) {
                        // Each collector of the run set is asked for the same (run, sync, DOM)
                        // key; several collectors may each return their own list for it.
                        DataList dataList =
                                collectors[i].getDataList(
                                        specifier.runInfo,
                                        specifier.syncMBID,
                                        mbid);
                        if (dataList != null)
                            dataLists.add(dataList);
                    }
                } else { //specifier has runInfo but no syncMBID -> fan over all syncMBIDs
                    // With ignoreSync the only slot searched is 0, matching how newRun stored the
                    // lists when its own flag was set; if the two flags disagree the lookups
                    // return nothing.
                    ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : specifier.runInfo.syncMBIDs;
                    for (int i = 0; i < syncMBIDs.size(); i++) {
                        Long syncMBID = (Long) syncMBIDs.get(i);
                        for (int j = 0; j < collectors.length; j++) {
                            DataList dataList =
                                    collectors[j].getDataList(
                                            specifier.runInfo,
                                            syncMBID,
                                            mbid);
                            if (dataList != null)
                                dataLists.add(dataList);
                        }
                    }
                }
            } else {
                //specifier has no runInfo or syncMBID -> fan over all the runs and syncMBIDs
                ArrayList runInfoList = null;
                // The run list is copied under its own lock, so the loops below see a fixed
                // snapshot and do not hold that lock while each collector takes its specifierMap
                // lock.
                synchronized (specifier.runSet.runInfoList) {
                    runInfoList =
                            (ArrayList) specifier.runSet.runInfoList
                                    .clone();
                }
                for (int i = 0; i < runInfoList.size(); i++) {
                    RunInfo runInfo = (RunInfo) runInfoList.get(i);
                    ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : runInfo.syncMBIDs;
                    for (int j = 0; j < syncMBIDs.size(); j++) {
                        Long syncMBID = (Long) syncMBIDs.get(j);
                        for (int k = 0; k < collectors.length; k++) {
                            DataList dataList =
                                    collectors[k].getDataList(
                                            runInfo,
                                            syncMBID,
                                            mbid);
                            if (dataList != null)
                                dataLists.add(dataList);
                        }
                    }
                }
            }
        }
        return dataLists;
    }

    private static ArrayList dummySyncList = new ArrayList();

    static {
        // The single entry 0 is the sync key used for every run whenever sync ids are ignored.
        dummySyncList.add(new Long(0L));
    }

    /**
     * Orders fully expanded specifiers by run number, then by sync id, then by the specifier's own
     * compareTo as a final tie-break. Specifiers lacking a run or sync id cannot be placed and
     * raise IllegalArgumentException, so only expanded lists may be sorted with it. Example: (run
     * 5, sync 9) sorts before (run 6, sync 1), and (run 5, sync 2) before (run 5, sync 9).
     */
    private static Comparator runSorter = new Comparator() {
        public int compare(Object o1, Object o2) {
            if (o1 == null || o2 == null)
                throw new
                    IllegalArgumentException("comparison with null not allowed");
            // Equal specifiers short-circuit to 0 before any field is read, which keeps the
            // ordering consistent with equals.
            if (o1.equals(o2))
                return 0;
            SourceList.Specifier s1 = (SourceList.Specifier) o1;
            SourceList.Specifier s2 = (SourceList.Specifier) o2;
            if (s1.runInfo == null || s2.runInfo == null)
                throw new
                    IllegalArgumentException("runInfo=null not allowed in comparison");
            if (s1.runInfo.runNumber > s2.runInfo.runNumber)
                return 1;
            if (s1.runInfo.runNumber < s2.runInfo.runNumber)
                return -1;
            if (s1.syncMBID == null || s2.syncMBID == null)
                throw new
                    IllegalArgumentException("syncMBID=null not allowed in comparison");
            if (!s1.syncMBID.equals(s2.syncMBID))
                return s1.syncMBID.compareTo(s2.syncMBID);
            return s1.compareTo(s2);
        }
    };

    //this is a map from run set window titles to an
    //(unordered) collection of dataLists
    public static SortedMap getDataListsByRunSet(SourceList sourceList, Long mbid) {
        // Titles are sorted alphabetically by the TreeMap; two run sets whose frames share a title
        // are merged into one collection.
        SortedMap dataListCollectionMap = new TreeMap();
        if (sourceList == null)
            return dataListCollectionMap;
        Iterator it = sourceList.iterator();
        while (it.hasNext()) {
            SourceList.Specifier specifier =
                    (SourceList.Specifier) it.next();
            if (specifier.runSet == null)
                continue;
            Collection dataListCollection =
                    (Collection) dataListCollectionMap
                            .get(specifier.runSet.frame.getTitle());
            // The entry is created before the collector check, so a run set without collectors
            // still appears in the map with an empty collection.
            if (dataListCollection == null) {
                dataListCollection = new HashSet();
                dataListCollectionMap.put(specifier.runSet.frame.getTitle(), dataListCollection);
            }
            Collector[] collectors = specifier.runSet.allCollectorList;
            if (collectors == null)
                continue;
            if (specifier.runInfo != null) {
                if (specifier.syncMBID != null) {
                    // Same rule as in getDataLists: a specific sync id cannot be combined with
                    // ignoreSync.
                    if (sourceList.ignoreSync)
                        throw new Error(
                                "syncMBID cannot be specified when ignoreSync=true");
                    //specifier has a specific runInfo and syncMBID
                    for (int i = 0; i < collectors.length; i++) {
                        DataList dataList =
                                collectors[i].getDataList(
                                        specifier.runInfo,
                                        specifier.syncMBID,
                                        mbid);
                        if (dataList != null)
                            dataListCollection.add(dataList);
                    }
                } else { //specifier has runInfo but no syncMBID -> fan over all syncMBIDs
                    // Expands a run-only specifier over its sync ids, or over the single slot 0
                    // when sync is ignored.
                    ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : specifier.runInfo.syncMBIDs;
                    for (int i = 0; i < syncMBIDs.size(); i++) {
                        Long syncMBID = (Long) syncMBIDs.get(i);
                        for (int j = 0; j < collectors.length; j++) {
                            DataList dataList =
                                    collectors[j].getDataList(
                                            specifier.runInfo,
                                            syncMBID,
                                            mbid);
                            if (dataList != null)
                                dataListCollection.add(dataList);
                        }
                    }
                }
            } else {
                //specifier has no runInfo -> fan over all the runs and syncMBIDs
                ArrayList runInfoList = null;
                // Snapshot of the run list under its lock, as in getDataLists, so iteration is not
                // disturbed by runs added concurrently.
                synchronized (specifier.runSet.runInfoList) {
                    runInfoList =
                            (ArrayList) specifier.runSet.runInfoList
                                    .clone();
                }
                for (int i = 0; i < runInfoList.size(); i++) {
                    RunInfo runInfo = (RunInfo) runInfoList.get(i);
                    ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : runInfo.syncMBIDs;
                    for (int j = 0; j < syncMBIDs.size(); j++) {
                        Long syncMBID = (Long) syncMBIDs.get(j);
                        for (int k = 0; k < collectors.length; k++) {
                            DataList dataList =
                                    collectors[k].getDataList(
                                            runInfo,
                                            syncMBID,
                                            mbid);
                            if (dataList != null)
                                dataListCollection.add(dataList);
                        }
                    }
                }
            }
        }
        return dataListCollectionMap;
    }

    //this is a map from specifiers to dataLists. The result is ordered by
    //run number, then by syncMBID.
    public static SortedMap getDataListsBySource(SourceList sourceList, Long mbid) {
        // Unlike the other lookups, this one keeps one entry per expanded (run set, run, sync id)
        // specifier, sorted by runSorter, with an ArrayList of every collector's list for it in
        // collector order.
        SortedMap dataListCollectionMap = new TreeMap(runSorter);
        if (sourceList == null)
            return dataListCollectionMap;
        // Expansion must happen first because runSorter rejects specifiers with no run or sync id.
        SourceList fullSourceList = constructFullSourceList(sourceList);
        Iterator it = fullSourceList.iterator();
        while (it.hasNext()) {
            SourceList.Specifier specifier =
                    (SourceList.Specifier) it.next();
            ArrayList dataLists = new ArrayList();
            // The entry is stored even if no collector has a list, so every expanded specifier
            // appears with a possibly empty list.
            dataListCollectionMap.put(specifier, dataLists);
            // constructFullSourceList has already skipped specifiers without a run set.
            Collector[] collectors = specifier.runSet.allCollectorList;
            if (collectors == null)
                continue;
            for (int i = 0; i < collectors.length; i++) {
                DataList dataList =
                        collectors[i].getDataList(
                                specifier.runInfo,
                                specifier.syncMBID,
                                mbid);
                if (dataList != null)
                    dataLists.add(dataList);
            }
        }
        return dataListCollectionMap;
    }

    private static SourceList constructFullSourceList(SourceList sourceList) {
        // clear() makes the result start with no specifiers, so it ends up holding only the
        // expanded ones added below.
        SourceList fullSourceList = new SourceList(sourceList);
        fullSourceList.clear();
        Iterator it = sourceList.iterator();
        while (it.hasNext()) {
            SourceList.Specifier specifier =
                    (SourceList.Specifier) it.next();
            if (specifier.runSet == null)
                continue;
            if (specifier.runInfo != null) {
                if (specifier.syncMBID != null) {
                    // Same Error as in the lookups when a concrete sync id is given together with
                    // ignoreSync.
                    if (sourceList.ignoreSync)
                        throw new Error(
                                "syncMBID cannot be specified when ignoreSync=true");
                    //specifier has a specific runInfo and syncMBID
                    fullSourceList.add(
                            specifier.runSet,
                            specifier.runInfo,
                            specifier.syncMBID);
                } else { //specifier has runInfo but no syncMBID -> fan over all syncMBIDs
                    // A run-only specifier becomes one specifier per sync id; for example, a run
                    // with sync ids [A, B] yields (run, A) and (run, B), or just (run, 0) when
                    // sync is ignored.
                    ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : specifier.runInfo.syncMBIDs;
                    for (int i = 0; i < syncMBIDs.size(); i++) {
                        Long syncMBID = (Long) syncMBIDs.get(i);
                        fullSourceList.add(
                                specifier.runSet,
                                specifier.runInfo,
                                syncMBID);
                    }
                }
            } else {
                //specifier has no runInfo -> fan over all the runs and syncMBIDs
                ArrayList runInfoList = null;
                // The run list is copied under its lock before expanding, so runs added meanwhile
                // are not seen half-way through.
                synchronized (specifier.runSet.runInfoList) {
                    runInfoList =
                            (ArrayList) specifier.runSet.runInfoList
                                    .clone();
                }
                for (int i = 0; i < runInfoList.size(); i++) {
                    RunInfo runInfo = (RunInfo) runInfoList.get(i);
                    ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : runInfo.syncMBIDs;
                    for (int j = 0; j < syncMBIDs.size(); j++) {
                        Long syncMBID = (Long) syncMBIDs.get(j);
                        fullSourceList.add(
                                specifier.runSet,
                                runInfo,
                                syncMBID);
                    }
                }
            }
        }
        return fullSourceList;
    }
}
