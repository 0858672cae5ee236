package icecube.display;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The time calibrations of one DOM, used to convert DOM clock times into
 * UTC (both in .1 nsec units). Filled by one thread, read by others.
 */
public class TcalSeries {

    // DOM clock time (Long) -> TcalPoint
    private SortedMap points = new TreeMap();

    public synchronized void saveData(TcalPoint p) {
	points.put(new Long(p.domTc), p);
    }

    /**
     * UTC of a DOM clock time: UTC = tc + (domTime - domTc) from the tcal
     * points nearest in DOM time, interpolated between the two points that
     * bracket domTime so that clock drift is followed.
     * @return -1 if there are no tcal points.
     */
    public synchronized long getUniversalTime(long domTime) {
	if (points.isEmpty()) return -1;
	Long key = new Long(domTime);
	SortedMap lowerMap = points.headMap(key);
	SortedMap upperMap = points.tailMap(key);
	TcalPoint below = lowerMap.isEmpty() ? null
	    : (TcalPoint) points.get(lowerMap.lastKey());
	TcalPoint above = upperMap.isEmpty() ? null
	    : (TcalPoint) points.get(upperMap.firstKey());
	if (below == null) return above.tc + (domTime - above.domTc);
	if (above == null) return below.tc + (domTime - below.domTc);

	// interpolate the clock offset, which stays small, to keep precision
	long offsetBelow = below.tc - below.domTc;
	long offsetAbove = above.tc - above.domTc;
	double fraction = (double) (domTime - below.domTc)
	    / (above.domTc - below.domTc);
	return domTime + offsetBelow
	    + Math.round(fraction * (offsetAbove - offsetBelow));
    }
}
