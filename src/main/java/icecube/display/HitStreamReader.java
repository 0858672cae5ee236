package icecube.display;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Read a stream of hit data. Call the HitCollectors to pass each action
 * record on for display.
 */

public class HitStreamReader
{

    Stopper stopper;

    /** Number of bytes read altogether */
    public long nBytesRead;

    private RunInfo runInfo;

    private HashMap calDOMs;
    private HashMap baseTrackers;
    private HashMap tcalSeriesMap;
    private SyncHitReader syncHitReader;
    private TimeWindow timeWindow;
    private HitCollector[] collectorList;


    /** Buffer for the 32-byte stream wrapper of each record */
    private byte[] wrapperBytes = new byte[32];
    /**
     * wrapperBuf views wrapperBytes, so each new read into wrapperBytes is seen through the
     * absolute getInt/getLong calls below. ByteBuffer.wrap gives big-endian order.
     */
    private ByteBuffer wrapperBuf = ByteBuffer.wrap(wrapperBytes);

    /** Collection accumulating data for each DOM. */
    private Map     hitDataMap;

    /** Number of sync MBIDs, if any */
    private int nSyncMBIDs;
    /** For each sync MBID, an index into its sync times, kept per DOM. */
    private int[][] syncIndexList;
    /** A counter for the events processed for each DOM, so we can skip
     * the first few action records. */
    private int[] nEventsList;
    private int mbidListLength;
    /** Maping from MBIDs to listIndex */
    private HashMap mbidListMap;
    private long syncMBID;
    private long lastFullyProcessedTime;
    private long refPMTMBID;
    /** Time offset between refPMT flasher times and the sync MBID times. */
    private long refPMTTimeOffset;
    /** Time offset between LED flasher times and the sync MBID times. */
    private long syncTimeOffset;
    

    /**
     * Constructor. Called when data source reader is constructed, before any data are read in.
     *
     * @param stopper                 Object used to signal process completion and abort
     *                                Required.
     * @param runInfo                 Run information - determines display mode etc.
     * @param calibratedDOMs          Map of MBIDs vs. CalibratedDOM objects
     * @param baseTrackers            Map of MBIDs vs. BaselineTracker objects
     * @param tcalSeriesMap           Map of MBIDs vs. TcalSeries objects
     * @param syncHitReader           SyncHitReader object containing synchronization data
     * @param timeWindow              TimeWindow object defining events that are accepted
     * @param collectorList           Array of HitCollector objects - determines display mode
     */
    public HitStreamReader (Stopper stopper, RunInfo runInfo,
                            HashMap calibratedDOMs, HashMap baseTrackers, HashMap tcalSeriesMap,
                            SyncHitReader syncHitReader, TimeWindow timeWindow, HitCollector[] collectorList) {

        this.stopper = stopper;
        this.runInfo = runInfo;
        this.calDOMs = calibratedDOMs; 
        this.baseTrackers = baseTrackers; 
        this.tcalSeriesMap = tcalSeriesMap; 
        this.syncHitReader = syncHitReader;
        this.timeWindow = timeWindow;
        this.collectorList = collectorList;

        hitDataMap = new HashMap();

        nSyncMBIDs = (syncHitReader == null) ? 0 : syncHitReader.syncMBIDList.length;
        // Per-DOM list indexes are handed out in order of first appearance, so these arrays allow
        // at most 5000 distinct MBIDs per reader.
        nEventsList = new int[5000];
        mbidListLength = 0;
        mbidListMap = new HashMap();
        syncIndexList = new int[nSyncMBIDs][];
        for (int i = 0; i < nSyncMBIDs; i++) {
            syncIndexList[i] = new int[5000];
        }
        syncMBID = 0;
        // syncMBID stays 0 when there is no sync reader or when syncing to flashers, so processHit
        // then adds neither offset to a hit's time.
        if (syncHitReader != null && !syncHitReader.syncToFlashers) {
            syncMBID = syncHitReader.syncMBIDList[0];
        }
        lastFullyProcessedTime = 0;
        refPMTMBID = 0;
        refPMTTimeOffset = 0;
        syncTimeOffset = 0;
        // Offsets and refPMTMBID are set only for a sync board. Otherwise they all stay 0.
        if (syncHitReader != null && ReferenceBoards.isSyncBoard(syncMBID)) {
            if (syncHitReader.syncToPulser) {
                if (UWFATPulser.isLaserEnabled(runInfo.pulserMode)) {
                    syncTimeOffset = ReferenceBoards.getLaserSyncTimeOffset(syncMBID);
                } else if (UWFATPulser.isLEDEnabled(runInfo.pulserMode)) {
                    syncTimeOffset = ReferenceBoards.getLEDSyncTimeOffset(syncMBID);
                } else if (UWFATPulser.isFastLEDEnabled(runInfo.pulserMode)) {
                    syncTimeOffset = ReferenceBoards.getFastLEDSyncTimeOffset(syncMBID); 
                }
            } else if (DOMDisplay.syncToAmandaTrigger ||  DOMDisplay.syncToSpecifiedMBID) {
                syncTimeOffset = ReferenceBoards.getTriggerTimeOffset(syncMBID);
            }
            refPMTMBID = ReferenceBoards.getRefPMTMBID(syncMBID);
            refPMTTimeOffset = ReferenceBoards.getRefPMTTimeOffset(syncMBID);
        }
        // Per-MBID lookup cache used by processHit. It starts empty and is filled on the first hit
        // whose MBID differs from lastMBID.
        lastMBID = 0;
        mbidLong = null;
        cal = null;
        bl = null;
        hitData = null; 
        tcalSeries = null;
        listIndex = -1;

        nBytesRead = 0;
        
    }
    
    /**
     * Read the binary data from a test DAQ file.
     * 
     * @param inStream Input stream from a test DAQ file
     */
    public void processTestDAQFile(InputStream inStream) throws IOException {
        try {
            while (!stopper.getAbortFlag()) {
                // readNBytes returns fewer bytes than asked only at the end of stream, so a short
                // count is the end of the data.
                if (inStream.readNBytes(wrapperBytes, 0, wrapperBytes.length) < wrapperBytes.length) {
                    throw new EOFException();
                }

                // The record length at offset 0 counts the 32-byte wrapper too, and at least 16
                // payload bytes must follow. For example, reclen 80 gives a 48-byte payload.
                int reclen = wrapperBuf.getInt(0);
                if (reclen < wrapperBytes.length + 16) {
                    throw new IOException("\n" + "Bad record length = " + reclen);
                }
                
                byte[] bytes = new byte[reclen - wrapperBytes.length];
                if (inStream.readNBytes(bytes, 0, bytes.length) < bytes.length) {
                    throw new EOFException();
                }

                ByteBuffer buf = ByteBuffer.wrap(bytes);

                // Number of bytes read, only counted if entire action
                // is read without EOFException
                nBytesRead += reclen;

                // The wrapper holds the MBID at offset 8 and the UTC time at offset 24.
                long mbid = wrapperBuf.getLong(8);
                long wrapperUTC = wrapperBuf.getLong(24);

                processHit(mbid, wrapperUTC, buf);

            } // End of loop on records

        } catch (EOFException ee) {
        } catch (IOException e) {
            // EOF ends reading quietly. Any other IOException, including the bad-length one above,
            // is rethrown with its class and message.
            throw new IOException("\n" + "Hit stream read error (other than EOF).\n" +
                                  e.getClass() + "\n" + e.getMessage());
        }
    }


    /**
     * Read the data from a Parse'n'Forward file, and process each action.
     * 
     * @param inStream Input stream from a Parse'n'Forward file.
     */
    public void processPnFFile(InputStream inStream) throws IOException {
        PnFReader p = new PnFReader(inStream);
        long lastPnFBytesRead = 0;

        try {
            while (!stopper.getAbortFlag()) {
                ByteBuffer buf;
                buf = p.getNextHit();
                // p.nBytesRead is cumulative for this reader, so only the increase is added.
                // nBytesRead can then also include bytes from earlier streams.
                nBytesRead += p.nBytesRead - lastPnFBytesRead;
                lastPnFBytesRead = p.nBytesRead;
                processHit(p.getWrapperMBID(), p.getWrapperUTC(), buf);

            } // End of loop on records

        } catch (EOFException ee) {
            // Bytes taken by the read that hit EOF are still counted.
            nBytesRead += p.nBytesRead - lastPnFBytesRead;
        } catch (IOException e) {
            throw new IOException("\n" + "Hit stream read error (other than EOF).\n" +
                                  e.getClass() + "\n" + e.getMessage());
        }
    }


    /**
     * Read the data from a DDD file, and process each action.
     * 
     * @param inStream Input stream from a DDD file.
     */
    public void processDDDFile(InputStream inStream) throws IOException {
        PnFReader p = new PnFReader(inStream, false);
        long lastPnFBytesRead = 0;

        try {
            while (!stopper.getAbortFlag()) {
                ByteBuffer buf;
                buf = p.getNextHit();
                nBytesRead += p.nBytesRead - lastPnFBytesRead;
                lastPnFBytesRead = p.nBytesRead;
                processHit(p.getWrapperMBID(), p.getWrapperUTC(), buf);

            } // End of loop on records

        } catch (EOFException ee) {
            nBytesRead += p.nBytesRead - lastPnFBytesRead;
        } catch (IOException e) {
            throw new IOException("\n" + "Hit stream read error (other than EOF).\n" +
                                  e.getClass() + "\n" + e.getMessage());
        }
    }



    /** Used by processHit when MBID equals the value it had last time */
    private long lastMBID;

    /** Used by processHit when MBID equals the value it had last time */
    private Long mbidLong;

    /** Used by processHit when MBID equals the value it had last time */
    private CalibratedDOM cal;

    /** Used by processHit when MBID equals the value it had last time */
    private BaselineTracker bl;

    /** Used by processHit when MBID equals the value it had last time */
    private CalibratedDOM.HitData hitData;

    /** Used by processHit when MBID equals the value it had last time */
    private TcalSeries tcalSeries;

    /** Used by processHit when MBID equals the value it had last time */
    private int listIndex;

    /**
     * Process one hit, updating appropriate listeners.
     *
     * @param wrapperMBID  MBID of this hit from wrapper.
     * @param wrapperUTC   UTC time of this hit from the wrapper.
     * @param hitBuf       ByteBuffer containing the action record for this hit.
     */
    private void processHit (long wrapperMBID, long wrapperUTC, ByteBuffer hitBuf)
        throws IOException {

        long mbid = wrapperMBID; // Provide simpler names for the wrapper long variables.
        long utcTimeStamp = -1;  // Will be set to the UTC timestamp in ns, or stay -1 if unknown.

        // Read the MBID each action, finding the corresponding CalibratedDOM
        if (mbid != lastMBID) {
            lastMBID = mbid;
            mbidLong = new Long(mbid);
            cal = (CalibratedDOM) calDOMs.get(mbidLong);
            bl = (BaselineTracker) baseTrackers.get(mbidLong);
            hitData = (CalibratedDOM.HitData) hitDataMap.get(mbidLong);
            // One HitData per DOM is made lazily and kept. callCollectors reuses it for every hit
            // of that MBID.
            if (hitData == null && cal != null) {
                hitData = cal.newHitData();
                hitDataMap.put(mbidLong, hitData);
            }
            // With no tcalSeriesMap, the wrapper UTC is used. With a map but no entry for this
            // MBID, the time stays -1.
            tcalSeries =  (tcalSeriesMap == null) ? null : (TcalSeries) tcalSeriesMap.get(mbidLong);
            Integer ix = (Integer) mbidListMap.get(mbidLong);
            if (ix == null) {
                // A new MBID gets the next sequential index, and its sync indexes and event count
                // start at 0.
                listIndex = mbidListLength++;
                mbidListMap.put(mbidLong, new Integer(listIndex));
                for (int i = 0; i < nSyncMBIDs; i++) {
                    syncIndexList[i][listIndex] = 0;
                }
                nEventsList[listIndex] = 0;
            } else {
                listIndex = ix.intValue();
            }
        }
       
        // Such a board still keeps the list index assigned above.
        if (cal == null) {
            return;  // ignore data from a board that has no CalibratedDOM
        }

        // Process the event (skip leading few)
        if (nEventsList[listIndex]++ < 10) {
            return;
        }
       
        // Extract action type/format and region/board ids.
        int fmtId = hitBuf.getShort(2);
        // Only format IDs 1 and 2 are accepted. Any other value, including one read in the wrong
        // byte order, stops the whole stream.
        if (fmtId != 1  &&  fmtId != 2) {
            throw new IOException("\n" +
                                  "Bad format ID or byte order not BIG_ENDIAN, fmt ID=" +
                                  fmtId + "\n");
        }

        // update the baseline tracker, if active
        if (bl != null) {
            // The baseline tracker sees every hit that passes the format check, before any timing
            // or window cut.
            bl.add(hitBuf);
        }

        // Get time
        if (tcalSeries != null) {
            long domTime = 0;
            // Keeps the low 48 bits of the long at offset 8, then multiplies by 250. For example,
            // 4 gives 1000.
            domTime = 250 * (hitBuf.getLong(8) & 0xFFFFFFFFFFFFL);
            utcTimeStamp = tcalSeries.getUniversalTime(domTime);
        } else if (tcalSeriesMap == null) {
            utcTimeStamp = wrapperUTC;
        }
        // The offsets are added only when a time is known.
        if (utcTimeStamp != -1) {
            if (mbid == syncMBID) {
                utcTimeStamp = utcTimeStamp + syncTimeOffset;
            } else if (mbid == refPMTMBID) {
                utcTimeStamp = utcTimeStamp + refPMTTimeOffset;
            }
        }

        // Without a sync reader or window, every hit is passed on with sync MBID 0 and sync time
        // -1, even when its time is -1.
        if (syncHitReader == null || timeWindow == null) {
            callCollectors(mbid, 0, utcTimeStamp, -1, hitBuf);
        } else if (utcTimeStamp > 0) {
            long matchingSyncMBID = 0;
            long syncTime = -1;
            boolean coincident = false;

            // wait until SyncHitReader has processed and made lastFullyProcessedTime
            // comfortably exceed the current hit time.
            while (!syncHitReader.processingComplete  &&
                   lastFullyProcessedTime + timeWindow.t1 <= utcTimeStamp) {
                lastFullyProcessedTime = syncHitReader.getLastFullyProcessedTime();
                if (lastFullyProcessedTime + timeWindow.t1 > utcTimeStamp) {
                    break;
                } else {
                    synchronized (this) {
                        try {
                            wait(500);
                        } catch (InterruptedException e) {}
                    }
                }
            }
            if (syncHitReader.syncToPulser) {
                matchingSyncMBID = syncHitReader.syncMBIDList[0];
                LongArray syncTimes = syncHitReader.goodTimesArrays[0];
                double syncFrequency = syncHitReader.syncFrequency;

                if (syncTimes.size() >= 2) {

                    // Advance the index until it points to the syncTime just
                    // before or at utcTimeStamp
                    int i1 = syncIndexList[0][listIndex];
                    // Stops at size-2 so that i1+1 stays valid. The index is saved per sync MBID
                    // and DOM and never moves back, so later hits resume from here.
                    for (; i1 < syncTimes.size() - 2 && syncTimes.get(i1+1) < utcTimeStamp;
                         i1++) {}
                    syncIndexList[0][listIndex] = i1;

                    double dtSync = syncTimes.get(i1+1) - syncTimes.get(i1);

                    // Independent of last step, compute precise period of Pulser
                    double precisePeriod = (syncFrequency > 0) ?
                        (dtSync /  Math.floor(0.5 + dtSync * 1.e-10 * syncFrequency)) : dtSync;

                    // Calculate number of pulses between utcTimeStamp and appropr Pulser time,
                    // and calculate actual Pulser time
                    double dtDOM = utcTimeStamp - (syncTimes.get(i1) + timeWindow.tc);
                    // Snaps to the pulse nearest the hit. With sync at 1000, period 100, tc 0 and
                    // time 1260, dtDOM/period is 2.6, so the result is 1000 + 3*100 = 1300.
                    syncTime = syncTimes.get(i1) +
                        (long) (precisePeriod * Math.floor(0.5 + dtDOM / precisePeriod));
                    // A pulse more than one dtSync outside the bracketing sync pair is rejected.
                    if (syncTime < syncTimes.get(i1) - dtSync  ||
                        syncTime > syncTimes.get(i1+1) + dtSync) {
                        syncTime = -1;
                        matchingSyncMBID = 0;
                    }
                    // The hit must lie in [syncTime + t1, syncTime + t2].
                    if (utcTimeStamp < syncTime + timeWindow.t1  ||
                        utcTimeStamp > syncTime + timeWindow.t2) {
                        syncTime = -1;
                        matchingSyncMBID = 0;
                    }
                    // selectOutOfTime inverts the cut: only unmatched hits pass, instead of only
                    // matched ones.
                    if ((DOMDisplay.selectOutOfTime && syncTime == -1) ||
                        (!DOMDisplay.selectOutOfTime && syncTime != -1)) {
                        callCollectors(mbid, matchingSyncMBID, utcTimeStamp, syncTime, hitBuf); 
                    }
                }

            // Handle case of data-dependent time sync with flashers or triggers.
            // In this case, there may be more than one sync MBID to deal with
            } else if (syncHitReader.syncToFlashers ||
                       DOMDisplay.syncToAmandaTrigger ||  DOMDisplay.syncToSpecifiedMBID) { 
                for (int iFlasher = 0; iFlasher < nSyncMBIDs; iFlasher++) {
                    LongArray syncTimes = syncHitReader.goodTimesArrays[iFlasher];

                    if (syncTimes.size() >= 1) {

                        // Advance index for this syncMBID until data in range or just beyond
                        int i1;
                        // Skips sync times whose window ends before the hit, stopping at the last
                        // element. The saved start then only moves forward for this DOM.
                        for (i1 =  syncIndexList[iFlasher][listIndex];
                             i1 < syncTimes.size() - 1  &&
                                 syncTimes.get(i1) + timeWindow.t2 < utcTimeStamp; i1++) {}
                        syncIndexList[iFlasher][listIndex] = i1;
                        long testTime = 0;
                        for (; i1 < syncTimes.size(); i1++) {
                            testTime = syncTimes.get(i1);
                            // Sync times are taken as ascending, so once the hit is before this
                            // window, it is before all later ones too.
                            if (utcTimeStamp < testTime + timeWindow.t1) {
                                break;
                            }
                            if (testTime + timeWindow.t2 >= utcTimeStamp) {
                                // either skip hit if relative to multiple Flashers are relevant
                                // or call collectors for each flasher separately
                                if (DOMDisplay.killCoincidentSync) {
                                    // A second matching window, from this or an earlier flasher,
                                    // clears the match for good and ends the scan of this flasher.
                                    if (syncTime != -1 || coincident) {
                                        syncTime = -1;
                                        matchingSyncMBID = 0;
                                        coincident = true;
                                        break;
                                    } else {
                                        syncTime = testTime;
                                        matchingSyncMBID = syncHitReader.syncMBIDList[iFlasher];
                                    }
                                } else {
                                    // Without killCoincidentSync, collectors are called once per
                                    // matching window, so one hit can be passed on several times.
                                    syncTime = testTime;
                                    matchingSyncMBID = syncHitReader.syncMBIDList[iFlasher];
                                    if (!DOMDisplay.selectOutOfTime) {
                                        callCollectors(mbid, matchingSyncMBID, utcTimeStamp, syncTime, hitBuf); 
                                    }
                                }
                            } // else do nothing, the for(...)loop is advancing i1
                        } // end of i1 loop
                    } // end of if(synctimes.size()>=1
                } // end of iFlasher loop
                // In killCoincidentSync mode, the single pass/drop decision is made only after all
                // flashers are scanned.
                if (DOMDisplay.killCoincidentSync) {                                        
                    if ((DOMDisplay.selectOutOfTime && syncTime == -1) ||
                        (!DOMDisplay.selectOutOfTime && syncTime != -1)) {
                        callCollectors(mbid, matchingSyncMBID, utcTimeStamp, syncTime, hitBuf); 
                    }
                } else {
                    // Matched hits were already passed on inside the loop. Here only hits with no
                    // match at all are sent, for out-of-time selection.
                    if (DOMDisplay.selectOutOfTime && syncTime == -1) {
                        callCollectors(mbid, matchingSyncMBID, utcTimeStamp, syncTime, hitBuf); 
                    }
                }
            } // end of if(flashersSync) {...} else
        } // end of else{utcTimeStamp>0}
    } // end of processHit

    /**
     * hitData belongs to the current MBID, and it is non-null here because hits with no
     * CalibratedDOM return earlier. It is pointed at hitBuf before all collectors share it.
     */
    private void callCollectors(long mbid, long syncMBID, long utcTimeStamp, long syncTime, ByteBuffer hitBuf) {
        hitData.useBuf(hitBuf);
        for (int i = 0; i < collectorList.length; i++) {
            collectorList[i].processOneEvent(new Long(mbid), new Long(syncMBID), utcTimeStamp, syncTime, hitData);
        }
    }    
} // end of class HitStreamReader
