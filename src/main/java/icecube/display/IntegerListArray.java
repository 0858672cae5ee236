/*
 * Keeps a separate growable int list per subset, quantizing each value the same way as
 * IntegerList. Listeners are notified with an nSubsets-long Double array in which only the updated
 * subset's slot is filled, and refreshListener replays every stored value in that same shape,
 * subset by subset.
 */
package icecube.display;

public class IntegerListArray extends NumberListArray {
    public double scaleFactor = 1.;
    private int nSubsets;
    private int blockSize = 5000;
    private int[] allocationList;
    private int[][] sList;
    private int[] nList;

    /**
     * nSubsets fixes the number of lists; any subset passed later must be from 0 to nSubsets - 1,
     * or the array access throws.
     */
    public IntegerListArray(String title, RunInfo runInfo, RunSet runSet, int nSubsets) {
        super(title, runInfo, runSet);
        this.nSubsets = nSubsets;
        sList = new int[nSubsets][0];
        nList = new int[nSubsets];
        allocationList = new int[nSubsets];
        for (int subset = 0; subset < nSubsets; subset++) {
            allocationList[subset] = 0;
        }
    }
    
    public IntegerListArray(String title, RunInfo runInfo, RunSet runSet, int nSubsets, double scaleFactor) {
        this(title, runInfo, runSet, nSubsets);
        this.scaleFactor = scaleFactor;
    }
    /**
        Add a value to one subset in this array
       @param subset index specifying which subset a value is added to.
       @param x any floating-point value.
     */

    public synchronized void add(int subset, double x) {
        // Each subset grows independently in 5000-slot blocks, copying its n existing values into
        // the new array.
        int n = nList[subset];
        if (n >= allocationList[subset]) {
            allocationList[subset] += blockSize;
            int[] sOld = sList[subset];
            sList[subset] = new int[allocationList[subset]];
            if (n > 0) {
                System.arraycopy(sOld, 0, sList[subset], 0, n);
            }
        }
        double xScaled = x / scaleFactor;
        int sx;
        // Values outside the int range are clamped, else rounded down with a 1e-5 tolerance; with
        // scaleFactor 1, x = -0.5 is stored as -1 and x = 2.999995 as 3.
        if (xScaled >= Integer.MAX_VALUE) {
            sx = Integer.MAX_VALUE;
        } else if (xScaled <= Integer.MIN_VALUE) {
            sx = Integer.MIN_VALUE;
        } else if (xScaled > 0) {
            sx = (int) (xScaled + 0.00001);
        } else {
            sx = (int) (xScaled - 0.99999);
        }

        sList[subset][n] = sx;
        nList[subset] = n + 1;

        // All other slots stay null, so a listener can tell which subset this value belongs to.
        Double[] doubleList = new Double[nSubsets];
        doubleList[subset] = new Double(sx * scaleFactor);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].add(identifiers[i], doubleList);
        }
    }

    public synchronized void refreshListener(DataList.Listener listener, Object identifier) {
        for (int subset = 0; subset < nSubsets; subset++) {
            int n = nList[subset];
            int[] s = sList[subset];
            // One array per subset is reused for every replayed value, with only that subset's
            // slot set, matching what add sends.
            Double[] doubleList = new Double[nSubsets];
            for (int i = 0; i < n; i++) {
                doubleList[subset] = new Double(s[i] * scaleFactor);
                listener.add(identifier, doubleList);
            }
        }
    }

    /** Clear the data in this object and release the storage. */

    protected void clearStoredData() {
        // Resets every subset's count and allocation, so the next add to a subset starts a fresh
        // 5000-slot block.
        for (int subset = 0; subset < nSubsets; subset++) {
            nList[subset] = 0;
            allocationList[subset] = 0;
            sList[subset] = new int[0];
        }
    }
}
