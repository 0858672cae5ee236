/*
 * Collects tcal waveforms per module for display. processOneRecord finds the module's
 * WaveformList, whose synchronized add feeds both an AverageArray and an ExampleSet and then
 * signals listeners. AverageArray aligns each DOR and DOM waveform on its baseline crossing and
 * sums it into 200 bins. ExampleSet keeps a random sample of up to 100 raw records. interpolate
 * later reads the averages back at any time value.
 */
package icecube.display;

import java.util.Map;
import java.util.TreeSet;

/**
 * Class collects tcal waveforms
 */
public class TcalWaveformCollector
    extends Collector {

    //-----

    public static final int PRETRIGGER_BINS = 100;
    public static final int N_BINS = 200;
    public static final int N_EXAMPLES = 100;

    //-----

    public class Example
	implements Comparable {
	/**
	 * Random key that orders the TreeSet; lower ranks are the ones kept.
	 */
	Double rank;
	double dorWave[] = new double[48];
	double domWave[] = new double[48];
	long roundTripTime;

	public Example(double rank, double dorWave[], double domWave[],
		       long roundTripTime) {
	    this.rank = new Double(rank);
	    // Only the first 48 samples are copied, so later changes to the caller's arrays leave a
	    // stored example unchanged.
	    System.arraycopy(dorWave,0,this.dorWave,0,48);
	    System.arraycopy(domWave,0,this.domWave,0,48);
	    this.roundTripTime = roundTripTime;
	}
	public int compareTo(Object other) {
	    return rank.compareTo(((Example)other).rank);
	}
    }

    public class ExampleSet
	extends TreeSet {

	private double highestRank = 0.;

	public void consider(double dorWave[], double domWave[], 
			     long roundTripTime) {
	    // Records too short for an Example are left out, as AverageArray.add leaves them out.
	    if (dorWave.length < 48 || domWave.length < 48) return;
	    double rank = Math.random();
	    if (size() < N_EXAMPLES) {
		// fill the set up to N_EXAMPLES
		add(new Example(rank,dorWave,domWave, roundTripTime));
		if (rank > highestRank) highestRank = rank;
	    } else {
		// Once the set is full, a rank above the highest seen while filling is dropped. Otherwise
		// the new example is added and the highest-ranked entry is removed.
		if (rank > highestRank) return;
		add(new Example(rank,dorWave,domWave, roundTripTime));
		remove(last());
	    }
	}
    }

    //-----

    public class AverageArray {
	double sumDORWave[] = new double[N_BINS];
	int navgDORWave[] = new int[N_BINS];
	double sumDOMWave[] = new double[N_BINS];
	int navgDOMWave[] = new int[N_BINS];

	public void add(double dorWave[], double domWave[]) {
	    if (dorWave.length != 48 || domWave.length != 48) return;

	    // DOR WAVE
	    double dtDOR = -TcalReader.getZeroXing(dorWave);
	    // Worked example: a crossing at 20.3 gives dtDOR -20.3, intDtDOR -21 and fracDtDOR 0.7.
	    // Bin 100 (sample 0) then draws on samples 19 to 22, putting the crossing near
	    // PRETRIGGER_BINS for every record.
	    int intDtDOR = (int)(Math.floor(dtDOR));
	    double fracDtDOR = dtDOR-Math.floor(dtDOR);
	    double a0 = interpFunc(fracDtDOR+1.);
	    double a1 = interpFunc(fracDtDOR+0.);
	    double a2 = interpFunc(fracDtDOR-1.);
	    double a3 = interpFunc(fracDtDOR-2.);

	    for (int i=0; i<N_BINS; i++) {
		int sample = i-PRETRIGGER_BINS;
		int i0 = sample - intDtDOR - 2;
		// Capping i0 at 44 keeps i0+3 inside the 48 samples. Skipped bins are not counted, so
		// navgDORWave holds how many records reached each bin.
		if (i0<0 || i0>=45) continue;
		sumDORWave[i] += 
		    a0*dorWave[i0] + a1*dorWave[i0+1] + 
		    a2*dorWave[i0+2] + a3*dorWave[i0+3];
		navgDORWave[i]++;
	    }

	    // DOM WAVE
	    double dtDOM = -TcalReader.getZeroXing(domWave);
	    int intDtDOM = (int)(Math.floor(dtDOM));
	    double fracDtDOM = dtDOM-Math.floor(dtDOM);
	    a0 = interpFunc(fracDtDOM+1.);
	    a1 = interpFunc(fracDtDOM+0.);
	    a2 = interpFunc(fracDtDOM-1.);
	    a3 = interpFunc(fracDtDOM-2.);

	    for (int i=0; i<N_BINS; i++) {
		int sample = i-PRETRIGGER_BINS;
		int i0 = sample - intDtDOM - 2;
		if (i0<0 || i0+3>=48) continue;

		sumDOMWave[i] += 
		    a0*domWave[i0] + a1*domWave[i0+1] + 
		    a2*domWave[i0+2] + a3*domWave[i0+3];
		navgDOMWave[i]++;
	    }
	}

	public void interpolate(int dordom, double t[], double yInterp[],
				double nInterp[]) {
	    // 0 selects the DOR sums and 1 the DOM sums; any other value throws.
	    if (dordom < 0 || dordom > 1) {
		throw new IllegalArgumentException
		    ("dordom="+dordom+" is not in range 0-1");
	    }
	    double[] sumWave = (dordom==0) ? sumDORWave : sumDOMWave;
	    int[] navgWave = (dordom==0) ? navgDORWave : navgDOMWave;

	    // Width of one bin in units of t
	    double sampleWidth = 50.; 
	    for (int i=0; i<t.length; i++) {
		if (navgWave == null) {
		    yInterp[i] = 0.;
		    nInterp[i] = 0.;
		} else {
		    // Each bin spans 50 units of t, and bin 100 is t = 0. For t = 0, bin0 is 99 and x is
		    // 1, so the weights reduce to 1 on bin 100 and the result is that bin's average.
		    double bin = t[i]/sampleWidth+PRETRIGGER_BINS;
		    int bin0 = (int)(Math.floor(bin)) - 1;

		    if (bin0+2>=N_BINS || bin0+1 < 0) {
			yInterp[i] = 0.; nInterp[i] = 0.;
		    } else {
			int n1 = navgWave[bin0+1];
			if (n1<1) {
			    yInterp[i] = 0.; nInterp[i] = 0.;
			    continue;
			}
			double y1 = sumWave[bin0+1]/n1;
			int n2 = navgWave[bin0+2];
			if (n2<1) {
			    yInterp[i] = 0.; nInterp[i] = 0.;
			    continue;
			}
			double y2 = sumWave[bin0+2]/n2;

			// Avoid bins outside of range
			int n0 = (bin0>=0)?navgWave[bin0]:0;
			double y0 = (n0 > 0) ? 
			    sumWave[bin0]/n0 : 2.*y1-y2;
			int n3 = (bin0+3) < N_BINS ? navgWave[bin0+3] : 0;
			double y3 = (n3 > 0) ? 
			    sumWave[bin0+3]/n3 : 2.*y2-y1;

			double x = bin-bin0;
			double a0 = interpFunc(x);
			double a1 = interpFunc(x-1.);
			double a2 = interpFunc(x-2.);
			double a3 = interpFunc(x-3.);
			yInterp[i] = a0*y0 + a1*y1 + a2*y2 + a3*y3;
			// Counts use the same weights, showing how many records back each point.
			nInterp[i] = a0*n0 + a1*n1 + a2*n2 + a3*n3;
		    }
		}
	    }
	}

	private double interpFunc(double x) {
	    double x2 = x*x;
	    // The kernel is 1 at x = 0 and 0 at x = ±1 and ±2, so a point that falls exactly on a bin
	    // reproduces it.
	    return (1.-x2)*(1.-0.25*x2)*(1.-0.25*x2)*(1.-0.125*x2)*(1.-0.125*x2)/
		(1.+0.34375*x2);
	}
    }

    //-----

    public class WaveformList 
	extends DataList {

	public AverageArray averageArray;
	public ExampleSet exampleSet;

	public WaveformList(String title, RunInfo runInfo, RunSet runSet) {
	    super(title, runInfo, runSet);

	    averageArray = new AverageArray();
	    exampleSet = new ExampleSet(); // keep N_EXAMPLES
	}

	//-----

	public synchronized void add(double[] dorWave, double[] domWave,
				     long roundTripTime) {

	    // Add this datum to a running average
	    averageArray.add(dorWave,domWave);

	    // Consider this datum for inclusion in random set of examples
	    exampleSet.consider(dorWave,domWave,roundTripTime);

	    // Notify the listeners
	    for (int i=0; i<listeners.length; i++) {
		// Listeners receive null, only a signal that the list changed.
		listeners[i].add(identifiers[i],null);
	    }
	}

	//-----

	public synchronized void refreshListener(Listener listener, Object identifier) {
	    listener.add(identifier,null);
	}

	//-----

	public synchronized void clearStoredData() {
	    // New objects replace the old ones under the same lock that add uses.
	    averageArray = new AverageArray();
	    exampleSet = new ExampleSet(); 
	}
    }

    //-----

    public TcalWaveformCollector(RunSet runSet) { 
	super(runSet);
	ignoreSync = true;
    }

    //-----

    protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
	return new WaveformList(title,runInfo,runSet);
    }

    //-----

    public void processOneRecord(Long mbid, double[] dorWave, double[] domWave,
				 long roundTripTime) {
	
	// get the only syncDataListMap
	Map dataListMap = (Map)(currentSyncMBIDMap.get(new Long(0L)));

	// Check to see if this MBID is in the runs
	WaveformList waveformList = (WaveformList)(dataListMap.get(mbid));
	// A module with no list in the map is skipped.
	if (waveformList == null) {
	    return;
	}
	waveformList.add(dorWave,domWave,roundTripTime);
    }
}
