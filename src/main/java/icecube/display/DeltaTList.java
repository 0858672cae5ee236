package icecube.display;

/**
 *  Subclass of a <code>ShortList</code> that is to contain 
 *  information about the time difference between read-outs and the
 *  most recent nanosecond synchronisation.
 *
 */
class DeltaTList extends ShortList {

    /**
     * Keep track of sync MBID so we can recompute delta ts if we
     * have a new sync MBID.
     */
    public Long syncMBID;

    /**
     * Create new <code>DeltaTList</code> for storing time differences
     * between the results of read-outs and the most recent nanosecond
     * synchronisations.
     * @param title title (name) for the list
     * @param runInfo run informations this list is associated with
     * @param runSet run set that owns this list.
     */
    public DeltaTList(String title, RunInfo runInfo, RunSet runSet) {
        // Assignments made after super() replace the superclass's own initialisation. Values in
        // this list are scaled by 0.1.
        super(title, runInfo, runSet);

        // scale factor applied to the stored values
        scaleFactor = .1;
    }
}
