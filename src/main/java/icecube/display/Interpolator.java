/*
 * Holds (x, y) points sorted by x and evaluates y at any x by straight-line interpolation between
 * the nearest points on either side. When x lies outside the stored range, it extrapolates the
 * line through the two nearest points.
 */
package icecube.display;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class Interpolator {

    private SortedMap data = new TreeMap();
    
    /**
     * Adding an x already present replaces its y.
     */
    public void add(double x, double y) {
        data.put(new Double(x), new Double(y));
    }
    
    public double evaluate(double x) throws Failure {
        Double key = new Double(x);
        Double value = (Double) data.get(key);
        if (value != null) {
            return value.doubleValue();
        }

        // There is no exact match.
        // Look for closest keys above and below this

        if (data.size() < 2) {
            throw new Failure("Data array is insufficient for interpolation/extrapolation.");
        }

        Double key1 = null;
        Double key2 = null;
        SortedMap lowerMap = data.headMap(key);
        SortedMap upperMap = data.tailMap(key);
        // With points (1,10) and (3,30), x = 2 uses both neighbours and gives 20. x = 5 has only
        // lower keys, so it takes 1 and 3 and gives (10*(3-5)+30*(5-1))/2 = 50.
        if (lowerMap.size() > 0 && upperMap.size() > 0) {
            key1 = (Double) lowerMap.lastKey();
            key2 = (Double) upperMap.firstKey();
        } else if (lowerMap.size() > 1) {
            key2 = (Double) lowerMap.lastKey();
            key1 = (Double) lowerMap.headMap(key2).lastKey();
        } else if (upperMap.size() > 1) {
            Iterator it = upperMap.keySet().iterator();
            key1 = (Double) it.next();
            key2 = (Double) it.next();
        }
        double x1 = key1.doubleValue();
        double x2 = key2.doubleValue();
        double y1 = ((Double) data.get(key1)).doubleValue();
        double y2 = ((Double) data.get(key2)).doubleValue();

        return (y1 * (x2 - x) + y2 * (x - x1)) / (x2 - x1);
    }

    public class Failure extends Exception {
        public Failure(String msg) {
            super(msg);
        }
    }
}
