package icecube.display;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Reads tcal records from a stream and turns each into a point holding the round-trip time, the
 * corrected DOR time (tc) and the DOM time. Times end up in 1e-10 s ticks, the unit
 * TcalRecordTimeCollector multiplies by 1.e-10 to get seconds.
 */
public class TcalReader {

    public long nBytesRead = 0;

    private HashMap tcalSeriesMap;
    private UTCCorrection utcCorrection;
    private long dtGPSMaxP1Nsec;
    private TcalWaveformCollector tcalWaveformCollector;
    private TcalRecordTimeCollector tcalRecordTimeCollector;
    private ErrorField errorField;
    private Stopper stopper;

    public TcalReader(HashMap tcalSeriesMap,
		      UTCCorrection utcCorrection,
		      int dtMax,
		      TcalWaveformCollector tcalWaveformCollector,
		      TcalRecordTimeCollector tcalRecordTimeCollector,
		      ErrorField errorField,
		      Stopper stopper) {
	// Parsed GPS times are in GMT, so the local time zone never shifts them.
	gpsFormatter.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));
	// Only these three buffers are little-endian; bbuf22 and bbuf24 keep the default big-endian
	// order.
	bbuf12.order(ByteOrder.LITTLE_ENDIAN);
	bbuf288.order(ByteOrder.LITTLE_ENDIAN);
	bbuf4.order(ByteOrder.LITTLE_ENDIAN);

	this.tcalSeriesMap = tcalSeriesMap;
	this.utcCorrection = utcCorrection;
	// Casting before multiplying keeps the product in long. dtMax=5 gives 5e10 ticks, which is 5
	// s.
	this.dtGPSMaxP1Nsec = ((long)dtMax)*((long)10000)*((long)1000000);
	this.tcalWaveformCollector = tcalWaveformCollector;
	this.tcalRecordTimeCollector = tcalRecordTimeCollector;
	this.errorField = errorField;
	this.stopper = stopper;
    }

    private double lastTimeProcessed = -Double.MAX_VALUE;
    private HashMap dtGPS = new HashMap();
    private ArrayList gpsSanityChecked = new ArrayList();
    private int nTcalRecords = 0;
    private int nBadGPS = 0;

    private SimpleDateFormat gpsFormatter = new SimpleDateFormat("DDD:HH:mm:ss");

    // storage for file/record IO
    private byte buf12[] = new byte[12];
    private ByteBuffer bbuf12 = ByteBuffer.wrap(buf12);
    private byte buf288[] = new byte[288];
    private ByteBuffer bbuf288 = ByteBuffer.wrap(buf288);
    private byte buf22[] = new byte[22];
    private ByteBuffer bbuf22 = ByteBuffer.wrap(buf22);
    private byte buf24[] = new byte[24];
    private ByteBuffer bbuf24 = ByteBuffer.wrap(buf24);
    private byte buf4[] = new byte[4];
    private ByteBuffer bbuf4 = ByteBuffer.wrap(buf4);


    public void processTestDAQFile (InputStream inStream) throws IOException {
	try {
	    while (true) {
		if (stopper.getAbortFlag()) return;
		// A read cut short by the end of stream ends the loop as end of data, not as an error.
		if (inStream.readNBytes(buf12, 0, 12) < 12) throw new EOFException();
		Long mbid = new Long(bbuf12.getLong(0));
		int reclen = 0;
		int header = bbuf12.getInt(8);
		if (header == 0x100e0) {
		    // a short tcal record
		    reclen = 300;
		} else if (header == 0xc90146) {
		    // a long tcal record
		    reclen = 334;
		    // A long record has a second 12-byte header: 12+12+288+22 = 334 bytes. A short one is
		    // 12+288 = 300.
		    if (inStream.readNBytes(buf12, 0, 12) < 12) throw new EOFException();
		} else {
		    throw new IOException("Unknown tcal record format.");
		}
		processRecord(inStream,mbid,reclen);
	    }
	} catch (EOFException eof) {
	} catch (IOException e) {
	    // Only non-EOF failures get here; EOF ends the loop normally.
	    throw new IOException("Could not read tcal file.\n"+
				  e.getClass()+"\n"+
				  e.getMessage());

	}

	// Reject files without records or with mostly bad GPS times
	if (nTcalRecords == 0) {
	    throw new IOException("No records found in tcal file.");
	}
	// This uses integer division. With 5 records the limit is 2, so 3 bad records reject the file.
	if (nBadGPS > nTcalRecords/2) {
	    throw new IOException("More than half of tcal records have bad GPS time.");
	}

	// Warn if too many of the tcal records had bad GPS time.
	if ((nTcalRecords > 100 && nBadGPS > nTcalRecords/10) ||
	    (nTcalRecords <= 100 && nBadGPS > 10)) {
	    errorField.addWarningMessage("Warning: "+nBadGPS+" out of "+
					 nTcalRecords+
					 "tcal records had bad GPS time.\n");
	}
    }

    public void processRDAQFile (InputStream inStream) throws IOException {
	try {
	    while (true) {
		if (stopper.getAbortFlag()) return;
		// The 24-byte header is big-endian: the payload type is at offset 4 and the mbid at offset
		// 16. The fields at offsets 0 and 8 are read but ignored.
		if (inStream.readNBytes(buf24, 0, 24) < 24) throw new EOFException();
		bbuf24.getInt(0);
		int payloadtype = bbuf24.getInt(4);
		if (payloadtype != 4) {
		    throw new IOException("\nUnexpected payload type="+payloadtype);
		}
		bbuf24.getLong(8);
		Long mbid = new Long(bbuf24.getLong(16));

		if (inStream.readNBytes(buf4, 0, 4) < 4) throw new EOFException();
		int header = bbuf4.getInt(0);
		if (header != 0x100e0) {
		    throw new IOException("Unexpected tcal record format.");
		}
		// With the 334 that processRecord counts for the 310 bytes it reads, a record adds 338.
		nBytesRead += 4;
		// This is always 334, so the 22-byte GPS block is read even though the header holds the
		// short-record code.
		processRecord(inStream,mbid,334);
	    }
	} catch (EOFException eof) {
	} catch (IOException e) {
	    throw new IOException("Could not read tcal file.\n"+
				  e.getClass()+"\n"+
				  e.getMessage());

	}

	// Print warning if no in-time tcal records
	if (nTcalRecords - nBadGPS <= 0) {
	    errorField.addWarningMessage("Warning: no in-time tcal records found in tcal file.");
	}

	// Warn if too many of the tcal records had bad GPS time.
	if ((nTcalRecords > 100 && nBadGPS > nTcalRecords/10) ||
	    (nTcalRecords <= 100 && nBadGPS > 10)) {
	    errorField.addWarningMessage("Warning: "+nBadGPS+" out of "+
					 nTcalRecords+
					 "tcal records had bad GPS time.\n");
	}
    }
	    
    private void processRecord(InputStream inStream, 
			       Long mbid, 
			       int reclen) throws IOException {
	// Read the 288 bytes of DOM data from the tcal record
	if (inStream.readNBytes(buf288, 0, 288) < 288) throw new EOFException();
	// The buffer is reused and read with relative gets, so it must start at 0 for each record.
	bbuf288.rewind();

	// Count this record
	nTcalRecords++;
        // A record is counted before the GPS check, so records dropped for bad GPS still count
        // toward nTcalRecords.
        nBytesRead += reclen;

	// Read in data from record

	// DOR transmission time
	long dorTx = 500L*bbuf288.getLong();

	// DOR reception time
	long dorRx = 500L*bbuf288.getLong();

	// DOR waveform 
	double[] dorWave = new double[48];
	// The mask reads samples as unsigned 16-bit values, so a short of -1 becomes 65535.
	for (int i=0; i<48; i++) dorWave[i] = (double)(0xffff & bbuf288.getShort());
	for (int i=48; i<64; i++) bbuf288.getShort(); // skip remaining samples

	// DOR fiducial time
	long dorFiducial = 
	    (long)(500.0*(48-getZeroXing(dorWave))); 

	// DOM reception time
	long domRx = 250L*bbuf288.getLong();

	// DOM transmission time
	long domTx = 250L*bbuf288.getLong();

	// DOM waveform 
	double[] domWave = new double[48];
	for (int i=0; i<48; i++) domWave[i] = (double)(0xffff & bbuf288.getShort());
	for (int i=48; i<64; i++) bbuf288.getShort(); // skip remaining samples

	// DOM fiducial time
	long domFiducial = (long)(500.0*(48-getZeroXing(domWave)));

	// If no offset yet set and the tcal message is short, the
	// initial DOR-to-UTC offset is set by aligning the time of
	// the measurement with the log file start time.
	if (!utcCorrection.isValid() && reclen == 300) {
	    long logFileTime = utcCorrection.getLogFileTime();
	    utcCorrection.setOffset(logFileTime - dorTx);
	}

	// Fetch the GPS time if this is an "long" tcal message
	long gpsTime = 0;
	long dorGPS = 0;
	long newDtGPS = 0L;
	if (reclen == 334) {
	    if (inStream.readNBytes(buf22, 0, 22) < 22) throw new EOFException();
	    // The GPS string is the 12 bytes at offset 1. The DOR GPS time is the big-endian long at
	    // offset 14, which ends at byte 22.
	    bbuf22.position(1);
	    byte[] gpsBytes = new byte[12];
	    bbuf22.get(gpsBytes);
	    try {
		// The format has no year, so the date counts from the start of the year. Milliseconds
		// times 1e7 gives 1e-10 s ticks.
		gpsTime = 
		    (long)(1E07*gpsFormatter.parse(new String(gpsBytes)).getTime());
	    } catch (ParseException e) {
		// An unparsable string gives 0, which normally fails the window check below.
		gpsTime = 0;
	    }
	    dorGPS = 500L*bbuf22.getLong(14);

	    // Reset the DOR-to-UTC offset and update the dtGPS value
	    utcCorrection.setOffset(0L);
	    if (DOMDisplay.useAllTCals) {
		newDtGPS = gpsTime - dorGPS;
		dtGPS.put(mbid,new Long(newDtGPS));
	    } else {		
		// check for reasonable GPS time
		if (!gpsSanityChecked.contains(mbid)) {

		    // This is the first time this mbid has been seen.
		    // Check for GPS within limits of the log file time
		    long logFileTime = utcCorrection.getLogFileTime();
		    // The first record per mbid must fall strictly inside ±dtGPSMaxP1Nsec of the log file
		    // time. A rejected mbid is checked again on its next record.
		    if (gpsTime <= 
			(logFileTime-dtGPSMaxP1Nsec) || gpsTime >=
			(logFileTime+dtGPSMaxP1Nsec)) {
			nBadGPS++;
			// Ignore this record completely
			return;
		    } 
		    // After one record passes, later records for this mbid skip the window check.
		    gpsSanityChecked.add(mbid);
		}
	    
		// Calculate (GpsTime-DORTime)
		newDtGPS = gpsTime - dorGPS;

		// Compare to previous results (if any)
		if (dtGPS.get(mbid) != null) {
		    // An update is accepted only within ±1000 ticks, exclusive. Otherwise the old value
		    // stays and is still used for tc below.
		    long lastDtGPS = ((Long)dtGPS.get(mbid)).longValue();
		
		    // As long as this record is self-consistent with the
		    // previous one, use it to update UTC-DORGPS offset.
		    if (newDtGPS > (lastDtGPS-1000L) &&
			newDtGPS < (lastDtGPS+1000L)) {
			dtGPS.put(mbid,new Long(newDtGPS));
		    }
		} else {
		    // No previous offset to compare to: use this record
		    // to set the offset, but count it as bad GPS.
		    dtGPS.put(mbid,new Long(newDtGPS));
		    // The first value for an mbid is counted as bad even though it is stored and used.
		    nBadGPS++;
		}
	    }
	}

	// Calculate the round trip time measured by the DOR
	long roundTripTime = 
	    (dorRx-dorFiducial-dorTx) + (domRx-domFiducial-domTx);

	// Calculate the best estimate of the TOT time
	long dorTc = (dorTx+dorRx-dorFiducial)/2L;
	// Integer division truncates the half-sum toward zero.
	long domTc = (domTx+domRx-domFiducial)/2L;

	// Set TimeVsTime corrected time
	long tc = 0;
	if (reclen == 300) {
	    tc = dorTc + utcCorrection.get();
	}
	if (reclen == 334) {
	    // The map entry for mbid is non-null here, because every path that reaches this line has
	    // stored one.
	    tc = dorTc + ((Long)dtGPS.get(mbid)).longValue();
	}

	// Save the data point to the appropriate series 
	TcalPoint point = new TcalPoint();
	point.roundTripTime = roundTripTime;
	point.tc = tc;
	point.domTc = domTc;
	TcalSeries tcalSeries = (TcalSeries)(tcalSeriesMap.get(mbid));
	// A record with no series is not plotted but still goes to both collectors.
	if (tcalSeries != null) tcalSeries.saveData(point);
	if (tcalWaveformCollector != null)
	    tcalWaveformCollector.processOneRecord(mbid,
						   dorWave,
						   domWave,
						   roundTripTime);
	if (tcalRecordTimeCollector != null)
	    tcalRecordTimeCollector.processOneRecord(mbid,tc);
    }

    /**
     * Returns the fractional sample index where the wave first drops below the baseline after its
     * peak, or wave.length if it never does. The wave needs at least 19 samples.
     */
    public static double getZeroXing(double wave[]) {
	// Baseline from the average of the first samples
	int NBASE = 19;
	double sum = 0.0;
	for (int i=0; i<NBASE; i++) sum += wave[i];
	double base = sum/NBASE;

	// Find the peak
	int ipeak = 0;
	double max = wave[0];
	for (int i=1; i<wave.length; i++) {
	    if (wave[i] > max) {
		max = wave[i];
		ipeak = i;
	    }
	}

	// Find the first baseline crossing after the peak
	int iXing = 0;
	// wave[ipeak] is at least the baseline, so any crossing found has iXing > 0. That makes 0
	// usable as "not found".
	for (int i=ipeak; i<wave.length; i++) {
	    if (wave[i] < base) {
		iXing = i;
		break;
	    }
	}
	if (iXing == 0) return (double)(wave.length);
	// This interpolates linearly between the two samples around the crossing. With w[i-1]=10,
	// w[i]=4 and base=6, it gives iXing - 1/3.
	double xing = iXing + (base-wave[iXing])/(wave[iXing]-wave[iXing-1]);
	if (iXing+1 >= wave.length) return xing;
	if (wave[iXing+1] > wave[iXing]) return xing;
	if (iXing < 2 || wave[iXing-2] < wave[iXing-1]) return xing;

	// Combine with a crossing estimated over a wider interval
	double xing2 = iXing + 1 +
	    3.0*(base-wave[iXing+1])/(wave[iXing+1]-wave[iXing-2]);
	// The result mixes 70% of the one-sample slope estimate with 30% of the three-sample one.
	return 0.7*xing + 0.3*xing2;
    }
		
}
