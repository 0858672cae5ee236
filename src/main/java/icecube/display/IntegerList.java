/*
 * Stores each added value as an int count of scaleFactor units, in an array that grows in
 * 5000-slot blocks, and passes every quantized value, rescaled, to the inherited listeners.
 * refreshListener replays the stored values to one listener, and clearStoredData empties and frees
 * the array.
 */
package icecube.display;

public class IntegerList extends NumberList {
    private int blockSize = 5000;
    private int allocation = 0;
    private int[] s = new int[0];
    public double scaleFactor = 1.;
    private int n = 0;

    public IntegerList(String title, RunInfo runInfo, RunSet runSet) {
        super(title, runInfo, runSet);
    }

    public IntegerList(String title, RunInfo runInfo, RunSet runSet, double scaleFactor) {
        super(title, runInfo, runSet);
        this.scaleFactor = scaleFactor;
    }
    /**
        Add a value to this list.
       @param x any floating-point value.
     */

    public synchronized void add(double x) {
        // When the array is full, 5000 more slots are allocated and the n existing values are
        // copied across.
        if (n >= allocation) {
            allocation += blockSize;
            int[] snew = new int[allocation];
            if (n > 0) {
                System.arraycopy(s, 0, snew, 0, n);
            }
            s = snew;
        }
        double xScaled = x / scaleFactor;
        int sx;
        // Values outside the int range are clamped; otherwise they round down with a 1e-5
        // tolerance. With scaleFactor 0.5, x = 3.3 gives 6.6, stored as 6 and sent as 3.0; x =
        // -1.2 gives -2.4, stored as -3.
        if (xScaled >= Integer.MAX_VALUE) {
            sx = Integer.MAX_VALUE;
        } else if (xScaled <= Integer.MIN_VALUE) {
            sx = Integer.MIN_VALUE;
        } else if (xScaled > 0) {
            sx = (int) (xScaled + 0.00001);
        } else {
            sx = (int) (xScaled - 0.99999);
        }

        s[n] = sx;
        n++;
        for (int i = 0; i < listeners.length; i++) {
            // Listeners receive the quantized value times scaleFactor, not x itself.
            listeners[i].add(identifiers[i], new Double(sx * scaleFactor));
        }
    }

    public synchronized void refreshListener(DataList.Listener listener, Object identifier) {
        for (int i = 0; i < n; i++) {
            listener.add(identifier, new Double(s[i] * scaleFactor));
        }
    }

    /** Clear the data in this object and release the storage. */

    protected void clearStoredData() {
        n = 0;
        allocation = 0;
        s = new int[0];
    }
}
