package icecube.display;

/** Subclass of Collector to handle the monitoring records read by MonStreamReader.
*/

public abstract class MonCollector extends Collector {

    public abstract void processOneRecord(Long mbid, MonStreamReader.Point p);
    
    //-----------------------------------------------------------
    
    public MonCollector(RunSet runSet) {
        super(runSet);
        // Monitoring collectors set ignoreSync, which MonAverageCollector passes to SourceList.
        ignoreSync = true;
    }
}
