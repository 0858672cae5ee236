/*
 * Keeps running sums of SPE rate, temperature, pressure and PMT high voltage plus a record count,
 * and turns them into means on request. Each change notifies listeners with a null value, which
 * serves only as a signal to reread the averages.
 */
package icecube.display;

/** Subclass of DataList to accumulate values of DOM monitoring quantities.
    Calculate averages.
*/

public class MonAverageData extends DataList {

    public synchronized int getNRecords() {
        return nRecords;
    }
    
    /**
     * With zero records these getters divide 0.0 by 0 and return NaN.
     */
    public synchronized double getSPERate() {
        return speRateSum / nRecords;
    }

    public synchronized double getTemperature() {
        return temperatureSum / nRecords;
    }

    public synchronized double getPressure() {
        return pressureSum / nRecords;
    }

    public synchronized double getPMTHV() {
        return pmtHVSum / nRecords;
    }

    /**
     * Merges another list's sums and count, so the combined means weight each source by its record
     * count.
     */
    public synchronized void add(MonAverageData other) {
        // other's lock keeps its reader thread from adding a record halfway through.
        synchronized (other) {
            speRateSum += other.speRateSum;
            temperatureSum += other.temperatureSum;
            pressureSum += other.pressureSum;
            pmtHVSum += other.pmtHVSum;
            nRecords += other.nRecords;
        }
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].add(identifiers[i], null);
        }
    }

    public synchronized void add(MonStreamReader.Point p) {
        nRecords++;
        speRateSum += p.speRate;
        temperatureSum += p.temperature;
        pressureSum += p.pressure;
        pmtHVSum += p.pmtHV;

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].add(identifiers[i], null);
        }
    }

    /**
     * A new listener gets a single null notification, since only sums, not individual values, are
     * stored.
     */
    public synchronized void refreshListener(Listener listener, Object identifier) {
        listener.add(identifier, null);
    }
    
    //-----------------------------------------------------------

    private double speRateSum;
    private double temperatureSum;
    private double pressureSum;
    private double pmtHVSum;
    private int    nRecords;
    
    public MonAverageData (String title, RunInfo runInfo, RunSet runSet) {
        super(title, runInfo, runSet);
    }

    /** Reset the accumulated sums and the record count to zero. */
    public synchronized void clearStoredData() {
        // Listeners are not notified here.
        speRateSum = 0;
        temperatureSum = 0;
        pressureSum = 0;
        pmtHVSum = 0;
        nRecords = 0;
    }

}
