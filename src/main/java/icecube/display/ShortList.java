/*
 * Stores numbers as shorts scaled by scaleFactor, growing its array 5000 entries at a time. Each
 * added value goes at once to the current listeners, and refreshListener replays the whole stored
 * history to one listener.
 */
package icecube.display;

public class ShortList extends NumberList {

    private int blockSize = 5000;
    private int allocation = 0;
    private short s[] = new short[0];
    public double scaleFactor = 1.0;
    private int n = 0;

    public ShortList(String newTitle, RunInfo newRunInfo, RunSet newRunSet) {
        super(newTitle, newRunInfo, newRunSet);
    }

    public ShortList(String newTitle, RunInfo newRunInfo, RunSet newRunSet, double newScaleFactor) {
        super(newTitle, newRunInfo, newRunSet);
        scaleFactor = newScaleFactor;
    }

    public synchronized void add(double x) {

        if(n >= allocation) {
            allocation += blockSize;
            short snew[] = new short[allocation];

            if(n > 0)
                System.arraycopy(s, 0, snew, 0, n);

            s = snew;
        }

        // Values are divided by scaleFactor, clamped to the short range and rounded down with
        // 0.00001 slack: 2.6 gives 2, -2.3 gives -3, 2.999999 gives 3. Listeners get the stored
        // value, so with scaleFactor 0.5 an input of 1.3 arrives as 1.0.
        double xScaled = x / scaleFactor;
        short sx;

        if(xScaled >= 32767.0)
            sx = 32767;
        else if(xScaled <= -32768.0)
            sx = -32768;
        else if(xScaled >= 0.0)
            sx = (short)(xScaled + 0.00001);
        else
            sx = (short)(xScaled - 0.99999);

        s[n] = sx;
        n++;

        for(int i = 0; i < listeners.length; i++)
            listeners[i].add(identifiers[i], new Double(sx * scaleFactor));
    }

    public synchronized void refreshListener(Listener listener, Object id) {

        for(int i = 0; i < n; i++)
            listener.add(id, new Double(s[i] * scaleFactor));

    }

    protected void clearStoredData() {
        n = 0;
        allocation = 0;
        s = new short[0];
    }
}
