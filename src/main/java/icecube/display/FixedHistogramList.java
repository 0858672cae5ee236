/*
 * Keeps a fixed array of histograms addressed by slot index and lets callers swap the whole array
 * or one slot, fill slots, read rebinned copies or summed contents, and reset all bins. Each fill
 * then notifies every listener inherited from DataList, passing its paired identifier and null.
 * All methods except isHistogramPresent are synchronized on the instance, so fills, reads and
 * resets do not interleave.
 */
package icecube.display;

public class FixedHistogramList extends DataList
{
    /**
     * Starts as an empty array, so any indexed call throws until setHistogramList supplies one;
     * the array passed in is stored by reference.
     */
    private Histogram[] histogramList = new Histogram[0];

    /**
     * Wraps any exception thrown by a histogram's sum or content lookup into a checked exception
     * carrying the original message.
     */
    public class Failure extends Exception
    {
        public Failure(String msg)
        {
            super(msg);
        }
    }

    public FixedHistogramList(String title, RunInfo runInfo, RunSet runSet)
    {
        super(title, runInfo, runSet);
    }
    synchronized public void setHistogramList(Histogram[] histogramList)
    {
        this.histogramList = histogramList;
    }
    synchronized public void setHistogram(int histIndex, Histogram hist)
    {
        this.histogramList[histIndex] = hist;
    }
    /**
     * An empty slot yields null; otherwise the histogram's rebin builds the result from the new
     * range, bin grouping and factor.
     */
    synchronized public Histogram getHistogram(int histIndex, double newXMin,
            double newXMax, int nBinsCombined, double factor)
    {
        if (this.histogramList[histIndex] == null) {
            return null;
        }
        else {
            return this.histogramList[histIndex].rebin(
                    newXMin, newXMax, nBinsCombined, factor);
        }
    }
    public boolean isHistogramPresent(int histIndex)
    {
        return this.histogramList[histIndex] != null;
    }
    /**
     * An empty slot counts as a sum of zero rather than an error.
     */
    synchronized public double getContentSum(int i, int j, int histIndex)
                                             throws Failure
    {
        Histogram h = this.histogramList[histIndex];
        if (h == null) {
            return 0.;
        }
        else {
            try {
                return h.getContentSum(i, j);
            }
            catch (Exception x) {
                throw new Failure("h.getContentSum returned Exception\n" +
                        x.getMessage());
            }
        }
    }
    synchronized public double getContents(int i, int histIndex)
                                             throws Failure
    {
        Histogram h = this.histogramList[histIndex];
        if (h == null) {
            return 0.;
        }
        else {
            try {
                return h.getContents(i);
            }
            catch (Exception x) {
                throw new Failure("h.getContentSum returned Exception\n" +
                        x.getMessage());
            }
        }
    }

    public synchronized void add(double x, int histIndex)
    {
        histogramList[histIndex].increment(x);
        // listeners and identifiers are read as parallel arrays: listener i always gets identifier
        // i.
        for (int i = 0; i < this.listeners.length; i++) {
            listeners[i].add(identifiers[i], null);
        }
    }
    public synchronized void add(double[] xValues, int histIndex)
    {
        histogramList[histIndex].increment(xValues);
        for (int i = 0; i < this.listeners.length; i++) {
            listeners[i].add(identifiers[i], null);
        }
    }
    public synchronized void addNTuple(double[] xValues)
    {
        // The length check runs first, so an ntuple of the wrong size leaves every histogram
        // unchanged.
        if (xValues.length != histogramList.length) {
            throw new IllegalArgumentException(
                    "Incorrect number of elements in ntuple.");
        }
        for (int i = histogramList.length - 1; i >= 0; i--) {
            histogramList[i].increment(xValues[i]);
        }
        for (int i = 0; i < this.listeners.length; i++) {
            listeners[i].add(identifiers[i], null);
        }
    }
    /**
     * Sends the same notice as a fill to a single listener without changing any data.
     */
    public synchronized void refreshListener(Listener listener,
            Object identifier)
    {
        listener.add(identifier, null);
    }
    /**
     * Null slots are skipped, and no listener is notified after the reset.
     */
    public synchronized void clearStoredData()
    {
        for (int i = 0; i < this.histogramList.length; i++) {
            if (histogramList[i] != null) {
                histogramList[i].resetBins();
            }
        }
    }
}
