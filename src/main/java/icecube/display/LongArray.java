/*
 * Keeps longs in an array that doubles when full; each method locks the instance, so readers
 * calling size and get never see the array while add is copying it.
 */
package icecube.display;

/**
 * A growable array of long. One thread may append while others read.
 */
public class LongArray {

    private long[] data;
    private int n = 0;

    public LongArray(int initialCapacity) {
        // At least 1, because add grows by doubling and a length of 0 would never grow.
        data = new long[Math.max(initialCapacity, 1)];
    }

    public synchronized void add(long v) {
        if (n == data.length) {
            long[] newData = new long[2*data.length];
            System.arraycopy(data, 0, newData, 0, n);
            data = newData;
        }
        data[n++] = v;
    }

    public synchronized int size() {
        return n;
    }

    public synchronized long get(int i) {
        if (i >= n) throw new ArrayIndexOutOfBoundsException(i);
        return data[i];
    }

    public synchronized long getLast() {
        // When empty, n-1 is -1, which passes get's check and then fails on data[-1].
        return get(n-1);
    }
}
