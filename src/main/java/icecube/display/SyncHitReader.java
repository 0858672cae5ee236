/*
 * Extracts timing references from sync DOM hits on a background thread, reading either a test DAQ
 * hit stream or the RDAQ run's files in turn. The constructors fill shared state through init,
 * which either marks processing complete at once or starts a thread running run. run takes hit
 * times from getNextSyncHitTime, which takes raw records from getNextHit and finds each waveform's
 * leading-edge time; accepted times go into one LongArray per sync board. Other threads poll
 * getLastFullyProcessedTime and processingComplete, and every exit from run goes through finish.
 */
package icecube.display;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SyncHitReader implements Runnable {

    /**
     * Mainboard IDs of the sync DOMs; a hit's index in this array selects its goodTimesArrays
     * entry. init always gives it at least one element.
     */
    public long[] syncMBIDList;
    
    /**
     * One list per sync board of accepted sync times, in the units of fineUTC with syncTimeOffset
     * added. The general loop in run stops with an error rather than append an earlier time, and
     * getLastFullyProcessedTime reads each list's last element as its latest time.
     */
    public LongArray[] goodTimesArrays;
    
    /**
     * Set by finish, or by init when there is nothing to sync to; once true,
     * getLastFullyProcessedTime returns Long.MAX_VALUE.
     */
    public boolean processingComplete = false;
    
    /**
     * Running count of input bytes consumed, summed across RDAQ files.
     */
    public long nBytesRead = 0;
    
    /**
     * Pulser rate in Hz found by run, 1e10 divided by the fitted period; stays 0 unless the pulser
     * search succeeds.
     */
    public double syncFrequency = 0.;
    
    public boolean syncToFlashers;
    public boolean syncToPulser;
    
    
    private RunInfo runInfo;
    private InputStream inStream;
    private Map tcalSeriesMap;
    private Map calDOMs;
    private Stopper stopper;
    private ErrorField errorField;
    /**
     * Iterates the RDAQ run's files in order; set only by the RDAQ constructor and advanced by
     * openNextRDAQFile.
     */
    private Iterator runInfoFilesIterator;
    private InputStream rdaqStream;
    private PnFReader pnfReader;
    /**
     * The reader's byte count already added to nBytesRead, reset to 0 with each new file.
     */
    private long lastPnFBytesRead;

    /**
     * Reads records from an already open test DAQ stream; getNextHit takes this path because
     * runInfo is a TestDAQRunInfo.
     */
    public SyncHitReader(TestDAQRunInfo runInfo,
    		InputStream inStream,
    		Map tcalSeriesMap,
    		Map calDOMs,
    		Stopper stopper,
    		ErrorField errorField) {
        this.runInfo = runInfo;
        this.inStream = inStream;
        this.tcalSeriesMap = tcalSeriesMap;
        this.calDOMs = calDOMs;
        this.stopper = stopper;
        this.errorField = errorField;
        init();
    }

    /**
     * Reads an RDAQ run file by file; no file is opened here, as the first getNextHit finds
     * pnfReader null and opens the first file.
     */
    public SyncHitReader(RDAQRunInfo runInfo,
    		Map tcalSeriesMap,
    		Map calDOMs,
    		Stopper stopper,
    		ErrorField errorField) {
        this.runInfo = runInfo;
        this.inStream = inStream;
        this.tcalSeriesMap = tcalSeriesMap;
        this.calDOMs = calDOMs;
        this.stopper = stopper;
        this.errorField = errorField;
        runInfoFilesIterator = runInfo.getFiles().iterator();
        init();
    }
    
    /**
     * Copies the sync flags, sizes the per-board arrays and, unless there is no sync board or no
     * sync mode, starts the reader thread. The thread starts only after the arrays exist, since
     * run writes into them.
     */
    private void init() {
        
        syncToFlashers = runInfo.syncToFlashers;
        syncToPulser = runInfo.syncToPulser;
        
        // Only flasher sync may track several boards; every other mode uses board 0 alone.
        if(!syncToFlashers && runInfo.syncMBIDs.size() > 1)
            throw new IllegalArgumentException("BUG: Multiple sync boards specified.");
        
        // An empty list leaves the single 0 that stands for no sync source.
        syncMBIDList = new long[Math.max(1, runInfo.syncMBIDs.size())];
        goodTimesArrays = new LongArray[runInfo.syncMBIDs.size()];
        for(int i = 0; i < runInfo.syncMBIDs.size(); i++) {
            syncMBIDList[i] = ((Long) runInfo.syncMBIDs.get(i)).longValue();
            goodTimesArrays[i] = new LongArray(10000);
        }

        // Nothing to sync to: a single empty list keeps goodTimesArrays[0] valid for readers, and
        // no thread is started.
        if(syncMBIDList[0] == 0 || 
            !(syncToFlashers || syncToPulser || 
                DOMDisplay.syncToAmandaTrigger || DOMDisplay.syncToSpecifiedMBID)) {
            goodTimesArrays = new LongArray[1];
            goodTimesArrays[0] = new LongArray(1);
            processingComplete = true;
            return;
        }

        readerThread = new Thread(this, "SyncHitReader");
        readerThread.start();
        
    }
    
    /**
     * Closes the previous file and opens the next one, setting up pnfReader. Files ending .ddd and
     * .dat are read directly, with the flag passed to PnFReader set only for .dat; any other file
     * is read as a gzipped tar whose first entry ending .dat is used. Throws EOFException when the
     * run has no more files, which ends reading.
     */
    private void openNextRDAQFile() throws java.io.IOException {
        if(rdaqStream != null) {
            try {rdaqStream.close();} catch (Exception e) {}
        }
        // The new reader counts from zero, so the delta added to nBytesRead restarts too.
        lastPnFBytesRead = 0;
        if(!runInfoFilesIterator.hasNext()) throw new EOFException();
        File f = (File) runInfoFilesIterator.next();
        if(f.getName().endsWith(".ddd")) {
            rdaqStream = new BufferedInputStream(new FileInputStream(f));
            pnfReader = new PnFReader(rdaqStream, false);
        } else if(f.getName().endsWith(".dat")) {
            rdaqStream = new BufferedInputStream(new FileInputStream(f));
            pnfReader = new PnFReader(rdaqStream, true);
        } else {
            TarEntry tarEntry = null;
            rdaqStream = new TarInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(f))));
            while(true) {
                tarEntry = ((TarInputStream) rdaqStream).getNextEntry();
                if(tarEntry == null) break;
                if(tarEntry.getName().endsWith(".dat")) break;
                else tarEntry = null;
            }
            if(tarEntry == null) throw new IOException(".dat file not found in \n" + f.getAbsolutePath());
            pnfReader = new PnFReader(rdaqStream, true);
        }
    }
    
    /**
     * Returns the earliest of the boards' latest sync times, so a caller knows no sync time up to
     * that point is still to come. A board with no times yet yields 0.
     */
    public long getLastFullyProcessedTime() {
        long answer = Long.MAX_VALUE;
        if(syncMBIDList.length == 0) return answer;
        if(processingComplete) return answer;
        for(int i = 0; i < syncMBIDList.length; i++) {
            long tLast = (goodTimesArrays[i].size() == 0) ?
                0 : goodTimesArrays[i].getLast();
            if(tLast < answer) answer = tLast;
        }
        return(answer);
    }

    private Thread readerThread = null;
    /**
     * Added to every stored sync time; chosen per pulser or trigger mode from ReferenceBoards, and
     * 0 for flashers.
     */
    private long syncTimeOffset;
    
    /**
     * Thread body. In pulser mode it first learns the pulser period from up to 100 sync hits and
     * then keeps only hits on that period; in flasher and trigger modes it stores every sync hit.
     * It ends through finish on end of input, abort or read error, recording read errors in
     * errorField.
     */
    public void run() {
        
        // This block is pulser mode; its tracking loop leaves only by returning, so the general
        // loop below serves the other modes.
        if (!syncToFlashers && !DOMDisplay.syncToAmandaTrigger &&
        		!DOMDisplay.syncToSpecifiedMBID) {
            // Check sync hit timing.
            ArrayList first100 = new ArrayList();
            // The offset depends on which pulser source is enabled; if none is, syncTimeOffset
            // keeps its default 0.
            if (UWFATPulser.isLaserEnabled(runInfo.pulserMode)) {
                syncTimeOffset = ReferenceBoards.getLaserSyncTimeOffset(syncMBIDList[0]);
            } else if (UWFATPulser.isLEDEnabled(runInfo.pulserMode)) {
                syncTimeOffset = ReferenceBoards.getLEDSyncTimeOffset(syncMBIDList[0]);
            } else if (UWFATPulser.isFastLEDEnabled(runInfo.pulserMode)) {
                syncTimeOffset = ReferenceBoards.getFastLEDSyncTimeOffset(syncMBIDList[0]);
            }
            try {
                // End of input here just ends collection early; the period search below copes with
                // fewer hits or reports failure.
                while (first100.size() < 100) {
                    getNextSyncHitTime();
                    first100.add(new Long(fineUTC));
                }
            } catch (EOFException eof) { } 
            catch (AbortFlagException afe) { finish(); return; }
            catch (IOException ioe) { 
            	errorField.addErrorMessage(
            			runInfo.runName +
                    	"\n.hit stream read error (other than EOF).\n" +
                    	ioe.getClass() + "\n" + ioe.getMessage() + "\n"); 
            	finish();
            	return; 
            }
            int nSyncHits = first100.size();
            int nSequence = 0;
            double averagePeriod = 0.;
            int iStart = 0;
            int iMax;
            // Tries each start hit in turn, needing at least 5 later hits, until one begins a run
            // of 5 hits on a common period. Times are in tenths of nanoseconds, so 1e10 over the
            // pulser frequency is its period: 1000 Hz gives 1e7.
            for (iMax = 0; iMax < 100 && iMax < nSyncHits - 5; iMax++) {
                iStart = iMax;
                long tStart = ((Long) first100.get(iStart)).longValue();
                nSequence = 0;
                if (runInfo.pulserFrequency > 0.) {
                    averagePeriod = 1.e10 / runInfo.pulserFrequency;
                }
                for (int j = iStart + 1; j < iStart + 100 && j < nSyncHits; j++) {
                    long tj = ((Long) first100.get(j)).longValue();
                    // nPeriods rounds the gap to whole periods so missed pulses are allowed.
                    // Example: period 1e7 and a gap of 2.00001e7 give nPeriods 2 and pj
                    // 1.000005e7, within 0.1% of the guess. With no period known the gap itself is
                    // pj.
                    double nPeriods = (averagePeriod == 0. ? 1. : 
                        Math.floor(.5 + (tj - tStart)/averagePeriod));
                    double pj = (tj - tStart)/nPeriods;
                    if (nSequence == 0) {
                        // The first match needs 0.1%, looser than the 0.01% for later ones, so an
                        // approximate configured frequency can seed the fit; the measured pj then
                        // replaces the guess and later matches are averaged in. With averagePeriod
                        // 0, fractionalError returns 0 and the first gap is taken.
                        if (fractionalError(pj, averagePeriod) < .001) {
                            nSequence++;
                            averagePeriod = pj;
                        }
                    } else if (nSequence > 0) {
                        if (fractionalError(pj, averagePeriod) < .0001) {
                            averagePeriod = (averagePeriod*nSequence + pj)/(nSequence + 1);
                            nSequence++;
                        }
                    }
                    if (nSequence >= 5) break;
                }                
                if (nSequence >= 5) break;
            }
            if (nSequence < 5) {
                errorField.addErrorMessage(
                        runInfo.runName +
                	"\nCould not find at least 5 sync hits with proper timing.\n");
                finish();
                return;
            }
            if (stopper.getAbortFlag()) {
            	finish();
            	return;
            }
            // Converts the fitted period back to Hz; the start hit of the successful search
            // becomes the first stored time.
            syncFrequency = 1.e10 / averagePeriod;
            long tLast1 = ((Long) first100.get(iStart)).longValue();
            goodTimesArrays[0].add(tLast1 + syncTimeOffset);
            // tLast1 to tLast3 hold the last three hit times seen, accepted or not.
            long tLast2 = tLast1;
            long tLast3 = tLast1;
            long t = 0;
            double nPeriods = 0, p = 0;       
            // Replays the saved hits after iStart before reading new ones.
            for (int iSaved = iStart + 1; ; ) {
                if (iSaved < first100.size()) {
                    t = ((Long) first100.get(iSaved++)).longValue();
                } else {
                    try { 
                        getNextSyncHitTime(); 
                        t = fineUTC;
                    }
                    catch (EOFException eof) 
                    		{ finish(); return; } 
                    catch (AbortFlagException afe) 
                    		{ finish(); return; }
                    catch (IOException ioe) { 
                    	String msg = 
                    		runInfo.runName + 
                    		"\n.hit stream read error (other than EOF).\n" + 
                    		ioe.getClass() + "\n";
                    	if (ioe.getMessage() != null) msg += ioe.getMessage() + "\n";
                    	errorField.addErrorMessage(msg);
                		finish();
                    	return;
                    }
                }
                // A hit is kept if its spacing from any of the three previous hits is within 0.01%
                // of a whole number of periods, so one stray hit between two pulses does not lose
                // the chain. A hit less than half a period after the compared one gives nPeriods 0
                // and an infinite or NaN p, which fails the test.
                nPeriods = Math.floor(.5 + (t - tLast1)/averagePeriod);
                p = (t - tLast1)/nPeriods;
                if (fractionalError(p, averagePeriod) < .0001) {
                    goodTimesArrays[0].add(t + syncTimeOffset);
                } else {
                    nPeriods = Math.floor(.5 + (t - tLast2)/averagePeriod);
                    p = (t - tLast2)/nPeriods;
                    if (fractionalError(p, averagePeriod) < .0001) {
                        goodTimesArrays[0].add(t + syncTimeOffset);
                    } else {
                        nPeriods = Math.floor(.5 + (t - tLast3)/averagePeriod);
                        p = (t - tLast3)/nPeriods;
                        if(fractionalError(p, averagePeriod) < .0001) {
                            goodTimesArrays[0].add(t + syncTimeOffset);
                        }
                    }
                }
                // The history shifts even for rejected hits.
                tLast3 = tLast2;
                tLast2 = tLast1;
                tLast1 = t;
            }
        }

        // Flasher times come from the flasher waveform itself, so no offset; trigger modes take
        // theirs from ReferenceBoards for board 0.
        if (syncToFlashers) 
            syncTimeOffset = 0;
        else if (DOMDisplay.syncToAmandaTrigger || DOMDisplay.syncToSpecifiedMBID) {
            syncTimeOffset = ReferenceBoards.getTriggerTimeOffset(syncMBIDList[0]);
        }
        
        // Normal processing continues here.
        while (true) {
            try { 
                getNextSyncHitTime(); 
            } catch (EOFException eof) { 
                finish(); 
                return; 
            }
            catch (AbortFlagException afw) 
            { finish(); return; } 
            catch (IOException ioe) { 
            	String msg = 
            		runInfo.runName +
				"\n.hit stream read error (other than EOF).\n" +
                    	ioe.getClass() + "\n";
            	if (ioe.getMessage() != null) msg += ioe.getMessage() + "\n";
            	errorField.addErrorMessage(msg);
            	finish();
            	return;
            }
            // Stored in the list of the board that produced the hit, as set by getNextSyncHitTime.
            long newSyncTime = fineUTC + syncTimeOffset;
            LongArray goodTimesArray = goodTimesArrays[syncMBIDListIndex];
            // An earlier time would break the readers' use of the last element as the latest
            // processed time, so it stops processing with an error.
            if (goodTimesArray.size() > 0 && newSyncTime < goodTimesArray.getLast()) {
                String msg = runInfo.runName + ".\n" +
                      "Cannot sync to out-of-order hits in:\n" + 
                      DOMNames.longToString(new Long(syncMBIDList[syncMBIDListIndex])) + 
                      "\n";
                errorField.addErrorMessage(msg);
                finish();
                return;
            }
            goodTimesArray.add(newSyncTime);
        }
    }

    private Map hitDataMap = new HashMap();
    private long fineUTC;
    private int syncMBIDListIndex;
    private long mbid;
    private long wrapperUTC;
    private ByteBuffer buf;

    /**
     * Raised when the stopper's abort flag is seen, letting run finish without reporting an error.
     */
    class AbortFlagException extends Exception { }


    /**
     * Reads hits until one from a sync board yields a usable leading-edge time, then leaves it in
     * fineUTC and the board's index in syncMBIDListIndex. Hits from other boards, with a -1 UTC
     * conversion, too few samples, no usable threshold crossing or a failed amplitude range are
     * skipped. Throws EOFException at end of input and AbortFlagException when aborted.
     */
    private void getNextSyncHitTime()
        throws java.io.IOException, java.io.EOFException, AbortFlagException {
        while(true) {

        	// Checked per hit, so an abort takes effect even while non-sync hits are being
        	// skipped.
        	if (stopper.getAbortFlag()) throw new AbortFlagException();
        	
            getNextHit();
            
            syncMBIDListIndex = -1;
            for(int i = 0; i < syncMBIDList.length; i++) {
                if(mbid == syncMBIDList[i]) {
                    syncMBIDListIndex = i;
                    break;
                }
            }

            if(syncMBIDListIndex == -1) continue;

            Long mbidLong = new Long(mbid);
            CalibratedDOM syncCal = (CalibratedDOM) calDOMs.get(mbidLong);
            if (syncCal == null)
                throw new java.io.IOException(
                        "\nMissing domcal results for synchronization DOM/MB");
            // One HitData per board is created on first use and reused, pointed at each new buffer
            // by useBuf.
            CalibratedDOM.HitData hitData =
            	(CalibratedDOM.HitData) hitDataMap.get(mbidLong);
            if(hitData == null) {
            	hitData = syncCal.newHitData();
            	hitDataMap.put(mbidLong, hitData);
            }
            
            hitData.useBuf(buf);
            // Sample width in nanoseconds.
            double sampleWidth = 1.0e09 * hitData.getSecondsPerBin();
            
            long domTime = 0L;
            long utcTimeStamp = 0L;
            
            // The format ID is read at byte 2 of the record body with the buffer's default
            // big-endian order, so a 1 or 2 here also confirms the byte order.
            int fmtId = buf.getShort(2);
            if(fmtId != 1 && fmtId != 2)
                throw new java.io.IOException(
                "\nBad format ID or byte order not BIG_ENDIAN, fmt ID=" + 
                fmtId + "\n");
            // Low 48 bits of the long at byte 8, scaled by 250.
            domTime = 250L * (buf.getLong(8) & 0x00FFFFFFFFFFFFL);

            TcalSeries syncTcalSeries =
            	(tcalSeriesMap == null) ?
            			null : (TcalSeries) tcalSeriesMap.get(mbidLong);
            // With a tcal series the DOM time is converted; with no series map at all the record
            // wrapper's UTC is used. A conversion result of -1 skips the hit.
            if (syncTcalSeries != null)
                utcTimeStamp = syncTcalSeries.getUniversalTime(domTime);
            else if (tcalSeriesMap == null)
                utcTimeStamp = wrapperUTC;
            if (utcTimeStamp == -1L) continue;
            
            int leadingEdge = 0;
            double frac = 0.;
            
            // Flasher pulses go negative on channel 3: the threshold is halfway from the mean of
            // the first three samples to the waveform minimum, and frac interpolates linearly
            // between the samples around the first crossing. Example: v0 -0.1, v1 -0.9, threshold
            // -0.5 gives frac 0.5.
            if (syncToFlashers) {              	
                double muxSamples[] = hitData.getVoltsArray(3);
                int nSamples = muxSamples.length;
                if (nSamples < 4) continue; // fewer than 4 samples on hit
                // Use the beginning as reference baseline
                double baseline = (muxSamples[0] + muxSamples[1] + muxSamples[2])/3.0;
                // Find minimum height on waveform
                double min = Double.MAX_VALUE;
                for (int i = 0; i < nSamples; i++) {
                    if (muxSamples[i] < min) min = muxSamples[i];
                }
                // Use the 50% leading edge as reference time
                double threshold = baseline + .5*(min - baseline);
                for (leadingEdge = 0; leadingEdge < nSamples; leadingEdge++) {
                    if (muxSamples[leadingEdge] < threshold) break;
                }
                // A crossing at sample 0 has no earlier sample to interpolate from, and no
                // crossing means no pulse; both skip the hit, here and in the branches below.
                if (leadingEdge == 0 || leadingEdge >= nSamples) continue;
                double v0 = muxSamples[leadingEdge-1];
                double v1 = muxSamples[leadingEdge];
                frac = (threshold - v0)/(v1 - v0);
            } else {
                if(!DOMDisplay.syncToSpecifiedMBID) {
                    // Fall back to channels 1 and 2 when channel 0 is empty
                    double[] voltSamples = hitData.getVoltsArray(0);
                    int nSamples = voltSamples.length;
                    if(nSamples == 0) {
                        voltSamples = hitData.getVoltsArray(1);
                        nSamples = voltSamples.length;
                    }
                    if(nSamples == 0) {
                        voltSamples = hitData.getVoltsArray(2);
                        nSamples = voltSamples.length;
                    }
                    if(nSamples == 0) continue;
                    // Tracks the running maximum and stops once it exceeds 4e-3 and the waveform
                    // has dropped below half of it, so the peak is that of the first pulse rather
                    // than any later one.
                    double maxVolts = 0.;
                    for (int i = 0; i < nSamples; i++) {
                        if (voltSamples[i] > maxVolts) maxVolts = voltSamples[i];
                        if (maxVolts > 4.e-3 && voltSamples[i] < 0.5*maxVolts) break;
                    }
                    // The leading edge is the first sample above half that peak, interpolated as
                    // for flashers.
                    double threshold = 0.5 * maxVolts;
                    for (leadingEdge = 0; leadingEdge < nSamples; leadingEdge++) {
                        if (voltSamples[leadingEdge] > threshold) break;
                    }
                    if (leadingEdge == 0 || leadingEdge >= nSamples) continue;
                    double v0 = voltSamples[leadingEdge-1];
                    double v1 = voltSamples[leadingEdge];
                    frac = (threshold - v0)/(v1 - v0);
                }
                else {
                    // Specified-MBID sync uses the configured channel and a fixed threshold
                    // instead of a fraction of the peak.
                    boolean crossingFound = false;
                    int chan = DOMDisplay.specifiedDOMChannel;
                    double[] voltSamples = hitData.getVoltsArray(chan);
                    int nSamples = voltSamples.length;
                    if(nSamples == 0) continue;
                    for (leadingEdge = 0; leadingEdge < nSamples; leadingEdge++) {
                        if (voltSamples[leadingEdge] > DOMDisplay.specifiedDOMThreshold) break;
                    }
                    if (leadingEdge == 0 || leadingEdge >= nSamples) continue;
                    double v0 = voltSamples[leadingEdge-1];
                    double v1 = voltSamples[leadingEdge];
                    frac = (DOMDisplay.specifiedDOMThreshold - v0)/(v1 - v0);
                }
                // Every configured range must pass or the hit is skipped.
                if(DOMDisplay.syncTimedAmplitudeRanges.size() > 0) {
                	boolean timedAmplitudeRangesOK = true;
                	Iterator it = DOMDisplay.syncTimedAmplitudeRanges.iterator();
                	while(it.hasNext()) {
                		TimedAmplitudeRange range = (TimedAmplitudeRange) it.next();
                		// The window t1..t2 after the crossing at leadingEdge-1+frac is turned into
                		// sample indices, and ceil and floor keep both ends inside it. Example: 4.4
                		// plus 10 ns at 3.3 ns per sample gives i1 = ceil(7.43) = 8.
                		int i1 = (int) Math.ceil(leadingEdge - 1 + frac + (range.t1 / sampleWidth));
                		int i2 = (int) Math.floor(leadingEdge - 1 + frac + (range.t2 / sampleWidth));
                		// A window wholly before sample 0 or holding no sample fails, as does one
                		// starting past the last sample; otherwise it is clipped to the waveform.
                		if(i2 < 0 || i2 < i1) {
                			timedAmplitudeRangesOK = false;
                			break;
                		}
                		if(i1 < 0) i1 = 0; 
	                	double[] voltSamples = hitData.getVoltsArray(range.chan);
	                    int nSamples = voltSamples.length;
	                    if(i1 >= nSamples) {
	                    	timedAmplitudeRangesOK = false;
	                    	break;
	                    }
	                    if(i2 >= nSamples) i2 = nSamples - 1;
	                    double vsum = 0.;
	                    for(int i = i1; i <= i2; i++)
	                    	vsum += voltSamples[i];
	                    // The window's mean voltage must lie in vmin..vmax inclusive.
	                    double vavg = vsum / (i2 - i1 + 1);
	                	if(vavg < range.vmin || vavg > range.vmax) {
	                		timedAmplitudeRangesOK = false;
	                		break;
	                	}
                	}
                	if(!timedAmplitudeRangesOK) continue;
                }
            }
            // The crossing lies leadingEdge-1+frac samples in; times the width in ns, times 10 for
            // tenths of ns, truncated. Example: leadingEdge 5, frac 0.5, width 3.3 ns adds 148.
            fineUTC = utcTimeStamp
                + (long) ((leadingEdge - 1.0 + frac) * sampleWidth * 10);
            return;
        }
    }

    /**
     * Reused 32-byte header; headerBuf wraps the same array, so its absolute gets see each new
     * read.
     */
    private byte[] headerBytes = new byte[32];
    private ByteBuffer headerBuf = ByteBuffer.wrap(headerBytes);
    private int reclen;
    
    /**
     * Loads the next record body into buf and its mainboard ID and wrapper UTC into mbid and
     * wrapperUTC. A short read at any point is treated as end of input.
     */
    private void getNextHit() throws java.io.IOException, java.io.EOFException {

        if(runInfo instanceof TestDAQRunInfo) {
            
            if (inStream.readNBytes(headerBytes, 0, 32) < 32)
                throw new java.io.EOFException();

            // Read header fields at fixed offsets.
            reclen = headerBuf.getInt(0);
            mbid = headerBuf.getLong(8);
            wrapperUTC = headerBuf.getLong(24);

            // 48 is the smallest length accepted, leaving at least 16 body bytes for the reads at
            // bytes 2 and 8 of the body.
            if (reclen < 48)
                throw new java.io.IOException("\nBad record length = " + reclen);
        
            byte[] bytes = new byte[reclen - 32];
        
            if (inStream.readNBytes(bytes, 0, reclen - 32) < reclen - 32)
                 throw new java.io.EOFException();
        
            // buf holds the body only, so later offsets count from the body start.
            buf = ByteBuffer.wrap(bytes);
            
            nBytesRead += reclen;

        } else {
        
            // An exhausted reader, or none yet, moves to the next file and retries; when no files
            // remain, openNextRDAQFile's EOFException escapes to the caller.
            while(true) {
                try {
                    if(pnfReader == null)
                        throw new EOFException();
                    buf = pnfReader.getNextHit();
                    wrapperUTC = pnfReader.getWrapperUTC();
                    mbid = pnfReader.getWrapperMBID();
                    nBytesRead += pnfReader.nBytesRead - lastPnFBytesRead;
                    lastPnFBytesRead = pnfReader.nBytesRead;
                    return;
                } catch (EOFException eof) {
                    openNextRDAQFile();
                }
            }
        
        }

    }

    /**
     * Every exit from run ends here. It closes the test DAQ input or the RDAQ run file open last,
     * and marks processing complete.
     */
    private void finish() {
        if (inStream != null) {
            try { inStream.close(); } catch (java.io.IOException ioe) { }
        }
        if (rdaqStream != null) {
            try { rdaqStream.close(); } catch (java.io.IOException ioe) { }
        }
        processingComplete = true;
    }

    /**
     * Relative difference |x - y| / y. A y of 0 gives 0, so anything matches while no period is
     * known. Example: x 1.0001e7 and y 1e7 give 1e-4, which the tracking test rejects because it
     * needs strictly less.
     */
    private double fractionalError(double x, double y) {
        if(y == 0.)
            return(0.);
        else if (x > y)
            return((x - y)/y);
        else
            return((y - x)/y);
    }

}
