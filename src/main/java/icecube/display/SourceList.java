/*
 * Keeps a set of Specifier entries, each naming a RunSet, optionally a RunInfo and optionally a
 * sync board id, together with an ignoreSync flag. The constructors seed the set with every run
 * set, one run set, or one run, with null for the parts not given. Every public method that
 * touches the set locks the list, and the copy constructor, copyFrom and equals each work from a
 * snapshot taken under the source's own lock. Specifier is an inner class, so each one belongs to
 * the list that created it; add and the copy paths build new ones instead of storing the caller's.
 */
package icecube.display;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class SourceList {

    private Set set;
    public boolean ignoreSync;

    public class Specifier implements Comparable {

        RunSet runSet;
        RunInfo runInfo;
        Long syncMBID;

        public Specifier(RunSet newRunSet, RunInfo newRunInfo, Long newSyncMBID) {
            runSet = newRunSet;
            runInfo = newRunInfo;
            syncMBID = newSyncMBID;
        }

        public Specifier(Specifier specifier) {

            runSet = specifier.runSet;
            runInfo = specifier.runInfo;
            syncMBID = specifier.syncMBID;
        }
        
        /**
         * Fields are compared in the order runSet, runInfo, syncMBID. A null field on the argument
         * ends the check: if both hold null there, the result is true without looking at later
         * fields.
         */
        public boolean equals(Object o) {

            if(o == null)
                return false;

            Specifier specifier = (Specifier)o;

            if(specifier.runSet == null) {
                if(runSet == null)
                    return true;
                else
                    return false;
            }
            if(runSet == null)
                return false;
            if(!specifier.runSet.equals(runSet))
                return false;

            if(specifier.runInfo == null) {
                if(runInfo == null)
                    return true;
                else
                    return false;
            }
            if(runInfo == null)
                return false;
            if(!specifier.runInfo.equals(runInfo))
                return false;

            if(specifier.syncMBID == null) {
                if(syncMBID == null)
                    return true;
                else
                    return false;
            }
            if(syncMBID == null)
                return false;
            if(!specifier.syncMBID.equals(syncMBID))
                return false;

            return true;
        }

        /**
         * Sums the field hashes up to the first null field, stopping where equals stops, so equal
         * specifiers hash alike.
         */
        public int hashCode() {

            if(runSet == null)
                return 0;
            int code = runSet.hashCode();
            if(runInfo == null)
                return code;
            code += runInfo.hashCode();
            if(syncMBID == null)
                return code;
            code += syncMBID.hashCode();

            return code;
        }

        /**
         * Equal specifiers give 0 first. Otherwise it orders by run set (null first, then frame
         * title, then hash code), then by run (null first, then run number, then hash code), then
         * by sync board id with null first. Two runs of one run set numbered 12 and 15 put 12
         * first. Run sets and runs are told apart by reference here.
         */
        public int compareTo(Object o) {

            if(o == null)
                throw new NullPointerException();

            if(equals(o))
                return 0;

            Specifier specifier = (Specifier)o;

            if(specifier.runSet != runSet) {
                if(runSet == null)
                    return -1;
                if(specifier.runSet == null)
                    return 1;

                String title1 = runSet.frame.getTitle();
                String title2 = specifier.runSet.frame.getTitle();

                if(title1 != null && title2 != null && !title1.equals(title2))
                    return title1.compareTo(title2);

                return (runSet.hashCode() > specifier.runSet.hashCode()) ? 1 : -1;
            }
            if(specifier.runInfo != runInfo) {
                if(runInfo == null)
                    return -1;
                if(specifier.runInfo == null)
                    return 1;

                if(runInfo.runNumber != specifier.runInfo.runNumber)
                    return (runInfo.runNumber > specifier.runInfo.runNumber) ? 1 : -1;

                else
                    return (runInfo.hashCode() > specifier.runInfo.hashCode()) ? 1 : -1;
            }
            if(syncMBID == null)
                return -1;
            if(specifier.syncMBID == null)
                return 1;

            return syncMBID.compareTo(specifier.syncMBID);
        }
    }

    public synchronized void add(RunSet newRunSet, RunInfo newRunInfo, Long newSyncMBID) {
        set.add(new Specifier(newRunSet, newRunInfo, newSyncMBID));
    }

    /**
     * Stores a new Specifier with the same fields, so the stored one belongs to this list rather
     * than to the caller's.
     */
    public synchronized void add(Specifier specifier) {
        set.add(new Specifier(specifier.runSet, specifier.runInfo, specifier.syncMBID));
    }

    /**
     * Builds a Specifier bound to this list without adding it to the set.
     */
    public synchronized Specifier newSpecifier(RunSet newRunSet, RunInfo newRunInfo, Long newSyncMBID) {
        return new Specifier(newRunSet, newRunInfo, newSyncMBID);
    }

    public synchronized int size() {
        return set.size();
    }

    public synchronized boolean contains(Specifier specifier) {
        return set.contains(specifier);
    }

    /**
     * Starts with one entry per run set in DOMDisplay.runSets, each with no run and no sync board.
     */
    public SourceList(boolean newIgnoreSync) {

        set = new HashSet();

        ignoreSync = newIgnoreSync;

        Iterator iter = DOMDisplay.runSets.iterator();
        while(iter.hasNext()) {

            RunSet runSet = (RunSet)iter.next();

            add(runSet, null, null);
        }
    }

    public SourceList(boolean newIgnoreSync, RunSet newRunSet) {

        set = new HashSet();

        ignoreSync = newIgnoreSync;

        add(newRunSet, null, null);
    }

    public SourceList(boolean newIgnoreSync, RunSet newRunSet, RunInfo newRunInfo) {

        set = new HashSet();

        ignoreSync = newIgnoreSync;

        add(newRunSet, newRunInfo, null);
    }

    /**
     * Returns the first run set, in DOMDisplay.runSets order, that any specifier names; null if
     * the list is empty or names no run set in that collection.
     */
    public synchronized RunSet getFirstRunSet() {

        if(set.size() == 0)
            return null;

        Set fromSpecifiers = new HashSet();

        Iterator iter = set.iterator();
        while(iter.hasNext()) {

            Specifier specifier = (Specifier)iter.next();
            fromSpecifiers.add(specifier.runSet);
        }

        iter = DOMDisplay.runSets.iterator();
        while(iter.hasNext()) {

            RunSet runSet = (RunSet)iter.next();
            if(fromSpecifiers.contains(runSet))
                return runSet;
        }

        return null;
    }

    /**
     * Replaces the set rather than emptying it, so an iterator taken earlier keeps walking the old
     * entries.
     */
    public synchronized void clear() {

        set = new HashSet();
    }

    /**
     * Locks the source while reading it; each entry is rebuilt as a Specifier of the new list.
     */
    public SourceList(SourceList sourceList) {
        synchronized(sourceList) {

            set = new HashSet();
            ignoreSync = sourceList.ignoreSync;

            Iterator iter = sourceList.set.iterator();
            while(iter.hasNext())
                set.add(new Specifier((Specifier)iter.next()));
        }
    }

    /**
     * The source is copied under its own lock before this list is locked, so copies made both ways
     * at once cannot deadlock.
     */
    public void copyFrom(SourceList sourceList) {

        SourceList copy = new SourceList(sourceList);
        synchronized(this) {
            clear();
            ignoreSync = copy.ignoreSync;

            Iterator iter = copy.set.iterator();
            while(iter.hasNext())
                set.add(new Specifier((Specifier)iter.next()));
        }
    }

    /**
     * Compares membership only; ignoreSync is not part of equality. Each list is copied under its
     * own lock first, so neither can change during the comparison.
     */
    public boolean equals(Object o) {

        if(o == null)
            return false;

        SourceList sourceList = new SourceList((SourceList)o);
        SourceList self = new SourceList(this);

        // Equal sizes plus every entry of the other found here means both sets hold the same
        // specifiers, since a set has no duplicates.
        if(sourceList.set.size() != self.set.size())
            return false;

        Iterator iter = sourceList.set.iterator();
        while(iter.hasNext()) {

            Specifier specifier = (Specifier)iter.next();

            if(!self.set.contains(specifier))
                return false;
        }

        return true;
    }

    /**
     * Returns an iterator over the live set, not a copy; the lock is held only while creating it.
     */
    public synchronized Iterator iterator() {

        return set.iterator();
    }
}
