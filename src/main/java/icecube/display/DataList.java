package icecube.display;

/**
 * Generic for storage of a list of data of some kind.
 *
 */
public abstract class DataList implements Comparable {

    /**
     * Name of list.
     */
    public String title;

    /**
     * Run information that this list is associated with.
     */
    public RunInfo runInfo;

    /**
     * Run set that owns this list.
     */
    public RunSet runSet;

    /**
     * Creates a new instance of DataList.
     *
     * @param title title (name) for list
     * @param runInfo run informations this list is associated with
     * @param runSet run set that owns this list.
     */
    public DataList(String title, RunInfo runInfo, RunSet runSet) {
        this.title = title;
        this.runInfo = runInfo;
        this.runSet = runSet;
    }

    /**
     * Interface that can listen to DataList and draw the data.
     */
    public interface Listener {

        /**
         * Add element.
         *
         * @param identifier identifies the part of the application,
         * i.e. the kind of plot using this data point
         * @param data data point to add as <code>Object</code>
         */
        public void add(Object identifier, Object data);

        /**
         * Clear data points; tell listener that list has been reset.
         *
         * @param identifier identifies the part of the application,
         * i.e. the kind of plot using this data point
         */
        public void reset(Object identifier);

        /**
         * Owner of data has been updated .
         *
         * @param identifier identifies the part of the application,
         * i.e. the kind of plot using this data point
         */
        public void dataListOwnerUpdated(Object identifier);
    }

    /**
     * Hint the <code>DataList</code> that new listener was added.
     *
     * @param listener listener that was added.
     * @param identifier identifies the part of the application,
     * i.e. the kind of plot using this data point
     */
    public abstract void refreshListener(Listener listener, Object identifier);

    /**
     * To be subclassed; purge data storage.
     */
    protected abstract void clearStoredData();

    /**
     * Reset the list; clear stored data, and tell all listeners that list has
     * been reset.
     */
    public synchronized void reset() {

        // clear stored data
        clearStoredData();

        // tell listeners that stored data have now been cleared
        int nl = listeners.length;
        // listeners and identifiers are parallel arrays: the identifier at index i belongs to the
        // listener at index i, and both arrays always have the same length.
        for (int i = 0; i < nl; i++) {
            listeners[i].reset(identifiers[i]);
        }
    }

    /**
     * Owner of this <code>DataList</code> has acknowledged that it has been 
     * updated; tell listeners so they can deal with the new situation.
     */
    public synchronized void ownerUpdated() {

        // tell listeners that the owner has been updated
        int nl = listeners.length;
        for (int i = 0; i < nl; i++) {
            listeners[i].dataListOwnerUpdated(identifiers[i]);
        }
    }

    /**
     * Array of all current <code>Listener</code>s of this <code>DataList</code>.
     */
    protected Listener[] listeners = new Listener[0];

    /**
     * Array to hold identifiers for each listener.
     */
    protected Object[] identifiers = new Object[0];

    /**
     * Add <code>Listener</code> to list of listeners; update it with current list
     * of data.
     *
     * @param listener listener to be added
     * @param identifier identifies the part of the application,
     * i.e. the kind of plot using this data point
     */
    public synchronized void addListener(Listener listener, Object identifier) {

        // add listener to array
        int nl = listeners.length;
        // The array is never grown in place. A new array one longer is built and swapped in, so
        // the length always equals the number of registered listeners.
        Listener[] listenersNew = new Listener[nl + 1];
        for (int i = 0; i < nl; i++) {
            listenersNew[i] = listeners[i];
        }
        listenersNew[nl] = listener;
        listeners = listenersNew;

        // add identifier to array
        Object[] identifiersNew = new Object[nl + 1];
        for (int i = 0; i < nl; i++) {
            identifiersNew[i] = identifiers[i];
        }
        identifiersNew[nl] = identifier;
        // Both arrays are replaced before refreshListener is called, so the new listener is
        // already registered when the subclass replays its data to it.
        identifiers = identifiersNew;

        // hint to subclassing DataList that listener was added
        refreshListener(listener, identifier);
    }

    /**
     * Remove listener from list of listeners.
     *
     * @param listener listener to remove
     * @param identifier identifies the part of the application,
     * i.e. the kind of plot using this data point
     */
    public synchronized void removeListener(Listener listener,
            Object identifier) {

        // find listener to be removed from listeners
        int nl = listeners.length;
        // A match needs both the listener and its identifier to be equal. j stays -1 if nothing
        // matches; if the same pair was added twice, the last one is removed.
        int j = -1;
        for (int i = 0; i < nl; i++) {
            if (listeners[i].equals(listener)
                    && identifiers[i].equals(identifier)) {
                j = i;
            }
        }
        // If nothing matches, both arrays are left unchanged.
        if (j == -1) {
            return;
        }

        // remove listener from array
        Listener[] listenersNew = new Listener[nl - 1];
        // This copies every entry except index j and keeps the order of the rest. For example,
        // removing index 1 from [A, B, C] gives [A, C].
        int inew = 0;
        for (int i = 0; i < nl; i++) {
            if (i != j) {
                listenersNew[inew++] = listeners[i];
            }
        }
        listeners = listenersNew;

        // remove identifier from array
        Object[] identifiersNew = new Object[nl - 1];
        inew = 0;
        for (int i = 0; i < nl; i++) {
            if (i != j) {
                identifiersNew[inew++] = identifiers[i];
            }
        }
        identifiers = identifiersNew;
    }

    /**
     * Remove all listeners from list.
     */
    public synchronized void removeAllListeners() {
        // These are empty arrays rather than null, so reset() and ownerUpdated() loop zero times.
        listeners = new Listener[0];
        identifiers = new Object[0];
    }

    /**
     * Implements Comparable.compareTo().  Returns 0 if the two lists are
     * equal; otherwise orders by title (a null title sorts first), and
     * lists with the same title by hash code.
     *
     * @param o2 DataList object to compare to.
     * @exception NullPointerException if o2 is null
     */
    public int compareTo(Object o2) {
        if (o2 == null) {
            throw new NullPointerException();
        }

        // Equal lists return 0 before the cast below, which throws ClassCastException for anything
        // that is not a DataList.
        if (equals(o2)) {
            return 0;
        }

        DataList dataList2 = (DataList) o2;

        // A list with a title sorts after one without. Different titles are ordered by
        // String.compareTo.
        if (title != null) {
            if (dataList2.title == null) {
                return 1;
            }
            if (!title.equals(dataList2.title)) {
                return title.compareTo(dataList2.title);
            }
        }

        if (title == null && dataList2.title != null) {
            return -1;
        }

        // This is reached for the same title or for two null titles. It never returns 0 for lists
        // that are not equal.
        if (hashCode() > dataList2.hashCode()) {
            return 1;
        }

        return -1;
    }
}
