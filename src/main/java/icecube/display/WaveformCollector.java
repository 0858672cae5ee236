/*
 * Builds averaged DOM waveforms from individual hits and extracts shape measures from them.
 * processOneEvent routes each hit to the WaveformList for its DOM and sync board. That list adds
 * the hit to an AverageArray twice: once shifted by its time relative to the sync board, when that
 * time is known, and once shifted so its own leading edge lines up. It also offers the raw buffer
 * to a random sample of examples. getWaveformDescriptors and getPeakVsLightLevel later read the
 * sums back through kernel interpolation, holding the list's lock, which the add calls also take,
 * so the sums cannot change mid-read.
 */
package icecube.display;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class WaveformCollector extends HitCollector {

    /**
     * These are the lengths of the lazily allocated sum arrays; any time point whose bins fall
     * beyond them interpolates to 0.
     */
    public static final int N_ATWD_BINS = 500;
    public static final int N_FADC_BINS = 300;

    /** Number of stored waveform examples */
    public static int N_EXAMPLES = 100;
    /**
     * The cap is static and shared by every collector, and ExampleSet reads it on each consider
     * call, so a change applies to sets that are already filled too.
     */
    public static void setNExamples(int nExamples) { N_EXAMPLES = nExamples; }

    public WaveformCollector(RunSet runSet) { super(runSet); }

    /**
     * This shift is added to every hit's offset before accumulation, in the same 0.1 ns ticks as
     * dt. The interpolate methods divide it by 10 (giving 100) to work in ns, so time 0 lands 100
     * ns into the sum arrays.
     */
    public static final long PRETRIGGER_TIME = 1000L;
    /**
     * This caches the list for the last (mbid, syncMBID) pair seen by processOneEvent; it is null
     * when that pair has no list.
     */
    private WaveformList waveformList;

    /**
     * Holds running per-bin sums, baseline coefficients and hit counts for one DOM, indexed
     * [chip][channel][bin] for the four ATWD channels and flat for the FADC. One set holds
     * sync-aligned hits and the separate Edge set holds edge-aligned hits. The arrays are
     * allocated lazily, so a null count array means no hit with samples in that channel has
     * arrived.
     */
    public class AverageArray {
        private CalibratedDOM cal;
	private BaselineTracker bl;

        double[][][] sumATWD = new double[2][4][];
        double[][][] baselineCoefATWD = new double[2][4][];
        int[][][] navgATWD = new int[2][4][];
        double[] sumFADC = null;
        double[] baselineCoefFADC = null;
        int[] navgFADC = null;

	// These will be filled with ATWD samples from the region of the trigger edge
        double[][][] sumATWDEdge = new double[2][4][];
        double[][][] baselineCoefATWDEdge = new double[2][4][];
        int[][][] navgATWDEdge = new int[2][4][];
        double[] sumFADCEdge = null;
        double[] baselineCoefFADCEdge = null;
        int[] navgFADCEdge = null;

        public AverageArray(CalibratedDOM cal, BaselineTracker bl) {
            this.cal = cal;
	    this.bl = bl;
        }
        
        /**
         * Allocates arrays on the first hit carrying samples for a channel (index 4 is the FADC).
         * It then accumulates into this chip's ATWD arrays and the FADC arrays with the hit
         * shifted by dt plus PRETRIGGER_TIME.
         */
        public void add(CalibratedDOM.HitData hitData, long dt) {
            if(hitData == null) return;

            int chip = hitData.getChip();
            for(int chan = 0; chan < 4; chan++) {
                if(navgATWD[chip][chan] == null && hitData.getNSamples(chan) > 0) {
                    sumATWD[chip][chan] = new double[N_ATWD_BINS];
                    baselineCoefATWD[chip][chan] = new double[N_ATWD_BINS];
                    navgATWD[chip][chan] = new int[N_ATWD_BINS];
                }
            }
            if(navgFADC == null && hitData.getNSamples(4) > 0) {
                sumFADC = new double[N_FADC_BINS];
                baselineCoefFADC = new double[N_FADC_BINS];
                navgFADC = new int[N_FADC_BINS];
            }

            hitData.accumulateShiftedATWDSignal(sumATWD[chip], navgATWD[chip],
						baselineCoefATWD[chip],
						dt + PRETRIGGER_TIME);
            hitData.accumulateShiftedFADCSignal(sumFADC, navgFADC,
						baselineCoefFADC,
						dt + PRETRIGGER_TIME);
        }

	/**
	 * Chooses the shift from the first peak found, searching ATWD channels 0, 1 and 2 and then the
	 * FADC. Shifting by -t50 puts that peak's t50 at PRETRIGGER_TIME in every accumulated hit.
	 * With no peak the shift is 0 and the hit is added unaligned. The shift is returned so the
	 * stored example can record it.
	 */
	public long addEdge(CalibratedDOM.HitData hitData) {
	    if(hitData == null) return 0;
            int chip = hitData.getChip();

            for(int chan = 0; chan < 4; chan++) {
                if(navgATWDEdge[chip][chan] == null && hitData.getNSamples(chan) > 0) {
                    sumATWDEdge[chip][chan] = new double[N_ATWD_BINS];
                    baselineCoefATWDEdge[chip][chan] = new double[N_ATWD_BINS];
                    navgATWDEdge[chip][chan] = new int[N_ATWD_BINS];
                }
            }
            if(navgFADCEdge == null && hitData.getNSamples(4) > 0) {
                sumFADCEdge = new double[N_FADC_BINS];
                baselineCoefFADCEdge = new double[N_FADC_BINS];
                navgFADCEdge = new int[N_FADC_BINS];
            }

	    CalibratedDOM.PeakInfo peakInfo = hitData.getPeakInfo(0);
	    if (peakInfo==null) peakInfo = hitData.getPeakInfo(1);
	    if (peakInfo==null) peakInfo = hitData.getPeakInfo(2);
	    if (peakInfo==null) peakInfo = hitData.getPeakInfo(4);
	    long t50 = peakInfo==null ? 0 : peakInfo.t50;
	    long dt = -t50;

            hitData.accumulateShiftedATWDSignal(sumATWDEdge[chip], navgATWDEdge[chip],
						baselineCoefATWDEdge[chip],
                                                dt + PRETRIGGER_TIME);
            hitData.accumulateShiftedFADCSignal(sumFADCEdge, navgFADCEdge,
						baselineCoefFADCEdge,
                                                dt + PRETRIGGER_TIME);
	    return dt;
	}

        public void interpolate(int chip, int chan,
                                double[] t, double[] yInterp, double[] nInterp,
				boolean useSync) {
            // The fitted ATWD baseline for this chip and channel comes from the tracker, and 0 is
            // used when there is no tracker or no fit yet.
            Double baselineFit = bl==null ? null : bl.getATWDBaseline(chip, chan);
	    double baseline = baselineFit==null ? 0. : baselineFit.doubleValue();
	    interpolate(chip, chan, t, yInterp, nInterp, useSync, baseline);
	}

	/**
	 * Fills yInterp[i] with the baseline-subtracted mean and nInterp[i] with the effective hit
	 * count at each time t[i] in ns, from the sync-aligned sums when useSync is set and the
	 * edge-aligned ones otherwise. An output point is 0 where the channel has no data, where t
	 * falls outside the bins, or where either of the two bins around it has no hits.
	 */
	public void interpolate(int chip, int chan,
                                double[] t, double[] yInterp, double[] nInterp,
				boolean useSync, double baseline) {
            if(chan < 0 || chan > 3) throw new IllegalArgumentException("chan=" + chan +
									" is not in range 0-3");
            // Without calibration the bin width falls back to 1 ns, so t is then read directly as
            // a bin number.
            double sampleWidth = cal==null ? 1. : cal.getSecondsPerBin(chip)*1.e9;
            double[] sumChan = useSync ? sumATWD[chip][chan] : sumATWDEdge[chip][chan];
            int[] navgChan = useSync ? navgATWD[chip][chan] : navgATWDEdge[chip][chan];
	    double[] sumBChan
		= useSync ? baselineCoefATWD[chip][chan] : baselineCoefATWDEdge[chip][chan];
            for(int i = 0; i < t.length; i++) {
                if(navgChan == null) { yInterp[i] = 0; nInterp[i] = 0; continue; }
                // For example, t=0 with 3.3 ns bins gives bin 30.3, bin0 29 and x 1.3, so the
                // kernel weighs bins 29 to 32 at distances 1.3, 0.3, -0.7 and -1.7.
                double bin = (t[i] + PRETRIGGER_TIME/10)/sampleWidth;
                int bin0 = (int) Math.floor(bin) - 1;
                if(bin0 + 2 >= N_ATWD_BINS || bin0 + 1 < 0) {
                    yInterp[i] = 0;
                    nInterp[i] = 0;
                    continue;
                }
		if (navgChan[bin0+1]<1 || navgChan[bin0+2]<1) {
                    yInterp[i] = 0;
                    nInterp[i] = 0;
                    continue;
		}
                int n1 = navgChan[bin0 + 1];
                // Each bin's mean is (sum + baseline*coef)/count, and the baseline subtracted on
                // the output line then leaves only the signal above baseline.
                double y1 = (sumChan[bin0 + 1]+baseline*sumBChan[bin0+1])/n1;
                int n2 = navgChan[bin0 + 2];
                double y2 = (sumChan[bin0 + 2]+baseline*sumBChan[bin0+2])/n2;
                int n0 = bin0 >= 0 ? navgChan[bin0] : 0;
                // A missing outer neighbour is linearly extrapolated from the two inner bins (y0 =
                // 2*y1 - y2), while its count enters nInterp as 0; y3 is handled the same way.
                double y0 = n0 > 0 ? (sumChan[bin0]+baseline*sumBChan[bin0])/n0 : 2*y1 - y2;
                int n3 = bin0 + 3 < N_ATWD_BINS ? navgChan[bin0 + 3] : 0;
                double y3 = n3 > 0 ? (sumChan[bin0 + 3]+baseline*sumBChan[bin0+3])/n3 : 2*y2 - y1;
                // x lies in [1, 2). Because the kernel is 1 at 0 and 0 at ±1 and ±2, x = 1 returns
                // exactly y1 minus the baseline.
                double x = bin - bin0;
                double a0 = interpFunc(x);
                double a1 = interpFunc(x - 1);
                double a2 = interpFunc(x - 2);
                double a3 = interpFunc(x - 3);
                yInterp[i] = a0*y0 + a1*y1 + a2*y2 + a3*y3 - baseline;
                nInterp[i] = a0*n0 + a1*n1 + a2*n2 + a3*n3;
	    }
	}

	public void interpolateFADC(double[] t, double[] yInterp, double[] nInterp,
				    boolean useSync) {
            // The FADC baseline comes from the tracker, and 0 is used when there is no tracker or
            // no fit.
            Double baselineFit = bl==null ? null : bl.getFADCBaseline();
	    double baseline = baselineFit==null ? 0. : baselineFit.doubleValue();
	    interpolateFADC(t, yInterp, nInterp, useSync, baseline);
	}

	public void interpolateFADC(double[] t, double[] yInterp, double[] nInterp,
				    boolean useSync, double baseline) {
            // This uses the same scheme as the ATWD interpolate, but on the single FADC array set,
            // with samples a fixed 25 ns apart regardless of calibration.
            final double sampleWidth = 25.;
            double[] sum = useSync ? sumFADC : sumFADCEdge;
            int[] navg = useSync ? navgFADC : navgFADCEdge;
	    double[] sumB = useSync ? baselineCoefFADC : baselineCoefFADCEdge;
            for(int i = 0; i < t.length; i++) {
                if(navg == null) { yInterp[i] = 0; nInterp[i] = 0; continue; }
                double bin = (t[i] + PRETRIGGER_TIME/10)/sampleWidth;
                int bin0 = (int) Math.floor(bin) - 1;
                if(bin0 + 2 >= N_FADC_BINS || bin0 + 1 < 0) {
                    yInterp[i] = 0;
                    nInterp[i] = 0;
                    continue;
                }
		if (navg[bin0+1]<1 || navg[bin0+2]<1) {
                    yInterp[i] = 0;
                    nInterp[i] = 0;
                    continue;
		}
                int n1 = navg[bin0 + 1];
                double y1 = (sum[bin0 + 1]+baseline*sumB[bin0+1])/n1;
                int n2 = navg[bin0 + 2];
                double y2 = (sum[bin0 + 2]+baseline*sumB[bin0+2])/n2;
                int n0 = bin0 >= 0 ? navg[bin0] : 0;
                double y0 = n0 > 0 ? (sum[bin0]+baseline*sumB[bin0])/n0 : 2*y1 - y2;
                int n3 = bin0 + 3 < N_FADC_BINS ? navg[bin0 + 3] : 0;
                double y3 = n3 > 0 ? (sum[bin0 + 3]+baseline*sumB[bin0+3])/n3 : 2*y2 - y1;
                double x = bin - bin0;
                double a0 = interpFunc(x);
                double a1 = interpFunc(x - 1);
                double a2 = interpFunc(x - 2);
                double a3 = interpFunc(x - 3);

                yInterp[i] = a0*y0 + a1*y1 + a2*y2 + a3*y3 - baseline;
                nInterp[i] = a0*n0 + a1*n1 + a2*n2 + a3*n3;
	    }
	}

	/**
	 * This is an even kernel equal to 1 at 0 and 0 at ±1 and ±2, through the factor 1-x² and the
	 * squared factor 1-x²/4; the other factors shape it between those points.
	 */
	private double interpFunc(double x) {
	    // interpolation kernel
	    double xx=x*x;
	    double u1=1-.25*xx;
	    double u2=1-.125*xx;
	    double dn=1+.34375*xx;
	    return (1-xx)*u1*u1*u2*u2/dn;
	}
    }

    /**
     * Keeps at most N_EXAMPLES hits chosen by a uniform random rank, ordered by rank. The first
     * N_EXAMPLES offers are all kept, and highestRank records the largest rank among them. Once
     * the set is full, an offer ranked above highestRank is dropped; otherwise it is added and the
     * highest-ranked member is removed, so the size stays at N_EXAMPLES.
     */
    public class ExampleSet extends TreeSet {
        private double highestRank = 0;

        public void consider(ByteBuffer buf, long dtSync, boolean isSyncValid, long dtEdge) {
	    double rank = Math.random();
	    if (size()<N_EXAMPLES) {
		add(new Example(rank, buf, dtSync, isSyncValid, dtEdge));
		if (rank>highestRank) highestRank = rank;
		return;
	    }
	    if (rank>highestRank) return;
            add(new Example(rank, buf, dtSync, isSyncValid, dtEdge));
            remove(last());
        }        
    }     

    /**
     * Stores one hit buffer with its sync offset, which is meaningful only when isSyncValid is
     * set, and the edge shift applied to it; compareTo orders examples by rank alone.
     */
    public class Example implements Comparable {
        Double rank;
        ByteBuffer buf;
        long dtSync;
	boolean isSyncValid;
	long dtEdge;
 
        public Example(double rank, ByteBuffer buf, long dtSync, boolean isSyncValid, long dtEdge) {
            this.rank = new Double(rank);
            this.buf = buf;
	    this.dtSync=dtSync;
	    this.isSyncValid=isSyncValid;
	    this.dtEdge=dtEdge;
	}

        public int compareTo(Object other) { 
            return rank.compareTo(((Example) other).rank); 
        }
    }

    /**
     * Holds the averages and examples for one DOM under one sync board of a run, and every method
     * here that touches them synchronizes on the list.
     */
    public class WaveformList extends DataList {
        public CalibratedDOM cal;
	public BaselineTracker bl;
        public CalibratedDOM.HitData hitData;
        public AverageArray averageArray;
        public ExampleSet exampleSet;

        /**
         * The calibration and baseline tracker are looked up by mbid in the outer collector's
         * maps, and either may be null. Interpolation then uses 1 ns bins or a zero baseline, and
         * hitData stays null when there is no calibration.
         */
        public WaveformList(Long mbid, String title, RunInfo runInfo, RunSet runSet) {
            super(title, runInfo, runSet);
            cal = (CalibratedDOM) WaveformCollector.this.calDOMs.get(mbid);
            if(cal != null) hitData = cal.newHitData();
	    bl = (BaselineTracker) WaveformCollector.this.baseTrackers.get(mbid);
            averageArray = new AverageArray(cal, bl);
            exampleSet = new ExampleSet();
        }

        /**
         * This is used when the hit's time relative to the sync board is known. It feeds both
         * aligned sums, stores the example with isSyncValid true, then calls add on each listener
         * with its identifier and null.
         */
        public synchronized void add(CalibratedDOM.HitData hitData, long dtSync) {
            averageArray.add(hitData, dtSync);
	    long dtEdge = averageArray.addEdge(hitData);
            exampleSet.consider(hitData.getBuf(), dtSync, true, dtEdge);
            for(int i = 0; i < listeners.length; i++)
                listeners[i].add(identifiers[i], null);
        }

        /**
         * This is used when no sync time is available: only the edge-aligned sums are updated, and
         * the example is stored with dtSync 0 and isSyncValid false.
         */
        public synchronized void add(CalibratedDOM.HitData hitData) {
	    long dtEdge = averageArray.addEdge(hitData);
            exampleSet.consider(hitData.getBuf(), 0L, false, dtEdge);
            for(int i = 0; i < listeners.length; i++) {
                listeners[i].add(identifiers[i], null);
            }
        }

        public synchronized void refreshListener(DataList.Listener listener,
						 Object identifier) {
            listener.add(identifier, null);
        }

	/**
	 * Replaces the averages and examples rather than clearing them, under the same lock that
	 * readers take, so a reader sees either the old state or the new one.
	 */
	public synchronized void clearStoredData() {
	    averageArray = new AverageArray(cal, bl);
            exampleSet = new ExampleSet();
	}
    }

    protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
        return new WaveformList(mbid, title, runInfo, runSet);
    }

    public void processOneEvent(Long mbid, Long syncMBID, long utcTimeStamp, long syncTime,
				CalibratedDOM.HitData hitData) {
        // Nothing is collected unless DOMDisplay.collectWaveforms is set.
        if (!DOMDisplay.collectWaveforms) return;

	// Only do an expensive map lookup when necessary.
	if (!mbid.equals(lastMBID) || !syncMBID.equals(lastSyncMBID)) {
	    lastMBID = mbid;
	    lastSyncMBID = syncMBID;
	    // The map for a sync board is keyed by DOM mbid. An unknown pair caches a null list, so
	    // later hits from that pair return at once without a lookup.
	    Map dataListMap = (Map) currentSyncMBIDMap.get(syncMBID);
	    waveformList = dataListMap==null ? null
		: (WaveformList) dataListMap.get(mbid);
	}

	if (waveformList==null) return;
        // A sync offset is used only when the sync board id is nonzero and both timestamps are
        // positive; dt is then the hit's time after the sync time in 0.1 ns ticks.
        if (syncMBID.longValue() != 0L && utcTimeStamp > 0L && syncTime > 0L) {
            long dt = utcTimeStamp - syncTime;
            if (!runInfo.syncMBIDs.contains(mbid) && !ReferenceBoards.isKnown(mbid)) {
                // correct for PMT transit time to the extent we can.
                double nominalPMTTransitTime = hitData.getCalibratedDOM().getNominalPMTTransitTime();
                // For example, a nominal transit time of 7e-8 s subtracts 1e10*1e-8 = 100 ticks.
                // DOMs that are sync boards or known reference boards keep their raw offset.
                dt -= (long) (1e10*(nominalPMTTransitTime - 6e-8));
            }
            waveformList.add(hitData, dt);
        } else {
            // Without a usable sync time, ignoreSync or selectOutOfTime still send the hit into
            // the sync-aligned sums with offset 0; otherwise only its edge-aligned sums are
            // updated.
            if (DOMDisplay.ignoreSync || DOMDisplay.selectOutOfTime) waveformList.add(hitData, 0L);
            else waveformList.add(hitData);
        }
    }

    /**
     * Combines the edge-aligned averages (useSync is false) of every list for this DOM into one
     * AverageWaveform over nPoints times between tMin and tMax, then returns its rise time and
     * FWHM. Channels 0 to 3 add both ATWD chips, and any other channel value uses the FADC.
     */
    public WaveformDescriptors getWaveformDescriptors(Long mbid, int channel,
						      double tMin, double tMax, int nPoints) {
	boolean useSync = false;
	double scaleFactor = 1;
	AverageWaveform averageWaveform
	    = new AverageWaveform(nPoints, scaleFactor, tMin, tMax);
        Collection dataLists = getDataLists(mbid);
	Iterator it = dataLists.iterator();
	    double[] x = averageWaveform.getXArray();
	    // yInterp and nInterp are overwritten by each interpolation call before being passed to
	    // add, so one pair serves every list and chip.
	    double[] yInterp = new double[nPoints];
	    double[] nInterp = new double[nPoints];
	    while (it.hasNext()) {
		WaveformList waveformList = (WaveformList) it.next();
		synchronized (waveformList) { 
		    if (channel<4) {
			for (int chip=0; chip<2; chip++) {
			    waveformList.averageArray.interpolate(chip, channel, x, yInterp,
								  nInterp, useSync);
			    averageWaveform.add(yInterp, nInterp);
			}
		    }
		    else {
			waveformList.averageArray.interpolateFADC(x, yInterp, nInterp,
								  useSync);
			averageWaveform.add(yInterp, nInterp);
		    }
		}
	    }
	WaveformDescriptors results = new WaveformDescriptors();
	results.riseTime = averageWaveform.getRiseTime();
	results.fwhm = averageWaveform.getFWHM();
	return results;
    }

    class WaveformDescriptors {
	double riseTime;
	double fwhm;
    }

    /**
     * Gathers one point per run and ATWD channel 0 to 2, relating pulser LED intensity and
     * filter-wheel attenuation to the peak of the sync-aligned average. The source list is first
     * expanded into run specifiers. A specifier that names a run is taken as it is, while one
     * naming only a run set contributes every run in that set, read under the set's runInfoList
     * lock.
     */
    public Collection getPeakVsLightLevel(SourceList sourceList, Long mbid) {
	ArrayList pointList = new ArrayList();
	SourceList runList = new SourceList(ignoreSync);
	runList.clear();
	Iterator it = sourceList.iterator();
        while (it.hasNext()) {
	    SourceList.Specifier specifier = (SourceList.Specifier) it.next();
	    if (specifier.runSet==null) continue;
	    if (specifier.runInfo!=null) {
		runList.add(specifier.runSet, specifier.runInfo, null);
		continue;
	    }
	    synchronized (specifier.runSet.runInfoList) {
		for (int i=0; i<specifier.runSet.runInfoList.size(); i++)
		    runList.add(specifier.runSet, (RunInfo) specifier.runSet.runInfoList.get(i),
				null);
	    }
	}
	// At this point sourceList is only used for looking up the abscissa values.

	// We're going to do all our arithmetic with just 200 points.
	AverageWaveform averageWaveform = new AverageWaveform(200, 1, -30, 170);
	double[] xArray = averageWaveform.getXArray();
	double[] yInterp = new double[200];
	double[] nInterp = new double[200];

	// These are the accepted peak ranges per channel, 0 to 10 for each.
	double[] minAmplitude = new double[] {0,0,0};
	double[] maxAmplitude = new double[] {10,10,10};

        it = runList.iterator();
	while (it.hasNext()) {
	    SourceList.Specifier specifier = (SourceList.Specifier) it.next();
	    RunInfo runInfo = specifier.runInfo;
	    // Only runs synchronized to the pulser in a standard LED pulse mode are used, because the
	    // sync-aligned sums are read below.
	    if (!runInfo.syncToPulser
		|| !UWFATPulser.isLEDStandardPulseMode(runInfo.pulserMode))
		continue;
	    // The run's first sync board serves as the key both for the DOM's list and for the
	    // attenuation lookup.
	    Long syncMBID = (Long) runInfo.syncMBIDs.get(0);
            WaveformCollector waveformCollector = specifier.runSet.waveformCollector;
            WaveformList waveformList
		= (WaveformList) waveformCollector.getDataList(runInfo, syncMBID, mbid);
	    for (int chan=0; chan<3; chan++) {
		// The waveform is reset for each channel so that every point reflects only that channel's
		// two chips.
		averageWaveform.reset();
		// The list's lock keeps hits being added from changing the sums while they are read.
		synchronized (waveformList) {
		    for (int chip=0; chip<2; chip++) {
			waveformList.averageArray.interpolate(chip, chan, xArray, yInterp, nInterp,
							      true);
			averageWaveform.add(yInterp, nInterp);
		    }
		}
		double peakAmplitude = averageWaveform.getPeakAmplitude();
		// A point is dropped when its peak is negative, when getNAvgMax is below 100, or when its
		// peak lies outside the channel's accepted range.
		if (peakAmplitude<0 || averageWaveform.getNAvgMax()<100 ||
		    peakAmplitude<minAmplitude[chan] || peakAmplitude>maxAmplitude[chan])
		    continue;
		SaturationCurvePoint point = new SaturationCurvePoint();
		point.specifier = specifier;
		point.chan = chan;
		point.pulserLEDIntensity = runInfo.pulserLEDIntensity;
		point.attenuation = DOMDisplay.filterWheelCalibrationData.
		    getAttenuationCoefficient(syncMBID, runInfo.filterWheelPosition, 410.0);
		point.peakAmplitude = peakAmplitude;
		pointList.add(point);
	    }
	}
	return pointList;
    }

    class SaturationCurvePoint {
	SourceList.Specifier specifier;
	int chan;
	int pulserLEDIntensity;
	double attenuation;
	double peakAmplitude;
    }
}
