package icecube.display;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/** 
 * Class MonStreamReader
 * Reads DOM hardware monitoring records from an input stream,
 * and distributes them to MonCollector objects.
 */
public class MonStreamReader
{
    Stopper stopper;
    public long nBytesRead;
    
    public MonStreamReader(Stopper stopper)
    {
        this.stopper = stopper;
    }
    
    /**
     * Reads records until abort, end of stream or an error. tcalSeriesMap is keyed by Long mbid; if
     * null, the wrapper UTC is used as each record's time.
     */
    public void processTestDAQFile(InputStream inStream,
        HashMap tcalSeriesMap, MonCollector[] collectorList
        )
        throws IOException
    {
        // Header is 32 bytes: record length (header included) at 0, mbid at 8, wrapper UTC at 24.
        byte[] headerBytes = new byte[32];
        ByteBuffer headerBuf = ByteBuffer.wrap(headerBytes);
        
        try {
    		while(!stopper.getAbortFlag()) {
    		    
        		// A header cut short by the end of stream ends processing without an error.
        		if(inStream.readNBytes(headerBytes, 0, 32) < 32)
        		    break;
        				    
        		int reclen = headerBuf.getInt(0);
        		long mbid = headerBuf.getLong(8);
        		long wrapperUTC = headerBuf.getLong(24);  
        		    //  UTC timestamp at beginning of wrapper record block.
        
        		Long mbidLong = new Long(mbid);
    
        		// reclen counts the 32-byte header, so the body is the remainder. A reclen below
        		// 32 gives a negative array size.
        		byte[] bytes = new byte[ reclen - 32 ];
        		if(inStream.readNBytes(bytes, 0, reclen - 32) < reclen - 32) 
        		    break;
    
        		ByteBuffer buf = ByteBuffer.wrap(bytes);
    
        		// Counted before any filtering, so skipped records still add to the total.
        		nBytesRead += reclen;
        
        		    // DOM clock time: 48-bit counter scaled by 250
        		long domTime = 0;
        		long utcTimeStamp = -1;
        		// The mask drops the top 16 bits, which hold the record type read at offset 2. For
        		// example, a counter of 4 gives 1000.
        		domTime = 250L * ( buf.getLong(2) & 0x0000ffffffffffffL );
        
        		// With a map, only DOMs that have a tcal series get a time. The others keep -1 and
        		// are skipped.
        		TcalSeries tcalSeries = tcalSeriesMap == null ? null :
        		    (TcalSeries)tcalSeriesMap.get(mbidLong);
        		if (tcalSeries != null)
        		    utcTimeStamp = tcalSeries.getUniversalTime(domTime);
        		else if (tcalSeriesMap == null)
        		    utcTimeStamp = wrapperUTC;
        		if(utcTimeStamp < 0)
        		    continue;
        		// Only records whose type is 200 are kept.
        		if( buf.getShort(2) != 200 )
        		    continue;
        
        		byte formatVersion = buf.get(10);
        		    // DOM hardware monitoring record format version; only
        		    // versions 0 and 1 are understood.  Version 0 SPE rates
        		    // are scaled by 1/0.9.
        		if(formatVersion != 0 && formatVersion != 1) 
        		    throw new IOException("\nUnknown hardware state event format version="
        			+ formatVersion + "\n");
        
        		Point p = new Point();
        
        		p.time = utcTimeStamp;
        		// Floating division: a zero at offset 14 gives Infinity or NaN, not an exception.
        		// For example, a ratio of 0.5 gives (0.5 + 0.095) / 0.009 ≈ 66.1 kPa.
        		p.pressure = ( (double)buf.getShort(16) / buf.getShort(14) + 0.095 ) / 0.009;
        		// 0.5 V per count: 4000 gives 2000 V.
        		p.pmtHV = buf.getShort(62)*0.5;
        		// 1/256 degree per count: 6400 gives 25.0 °C.
        		p.temperature = buf.getShort(64)/256.0;
        
        		// Version 0 only: 900 gives 1000 Hz.
        		p.speRate = buf.getInt(66) / (formatVersion == 0 ? 0.9 : 1);
        
        		// The same Point instance is handed to every collector.
        		for(int i = 0; i < collectorList.length; i++)
        		    collectorList[i].processOneRecord(mbidLong, p);
    		}
    	} catch(IOException e) {
    	    // Format-version errors are wrapped here too. Only the class and message of the
    	    // original are kept.
    	    throw new IOException("\nMon stream read error (other than EOF).\n"
    	        + e.getClass() + "\n" + e.getMessage());
    	}
    	
    }
    
    public void processRDAQFile(InputStream inStream, MonCollector[] collectorList)
        throws IOException
    {
        // Header is 34 bytes: payload length (header included) at 0, type at 4 (must be 5), UTC at
        // 8, mbid at 16, record type at 26.
        byte[] headerBytes = new byte[34];
        ByteBuffer headerBuf = ByteBuffer.wrap(headerBytes);
        
        try {
            while(!stopper.getAbortFlag()) {
    		    
        		if(inStream.readNBytes(headerBytes, 0, headerBytes.length) < headerBytes.length)
        		    break;
        				    
        		int payloadlen = headerBuf.getInt(0);
        		int payloadtype = headerBuf.getInt(4);
        		if(payloadtype != 5)
        		    throw new IOException("\nUnexpected payload type="+payloadtype);

        		long wrapperUTC = headerBuf.getLong(8);
        		  //  UTC timestamp of beginning of response packet.
        		long mbid = headerBuf.getLong(16);
        
        		Long mbidLong = new Long(mbid);
    
        		// payloadlen includes the header.
        		byte[] bytes = new byte[ payloadlen - headerBytes.length ];
        		if(inStream.readNBytes(bytes, 0, bytes.length) < bytes.length) 
        		    break;
    
        		ByteBuffer buf = ByteBuffer.wrap(bytes);
    
        		// Can handle HW records only
        		if( headerBuf.getShort(26) != 200 )
        		    continue;
        
        		// Body offsets sit 10 below those in processTestDAQFile, for example version at 0
        		// instead of 10.
        		byte formatVersion = buf.get(0);
        		    // DOM hardware monitoring record format version; only
        		    // versions 0 and 1 are understood.  Version 0 SPE rates
        		    // are scaled by 1/0.9.
        		if(formatVersion != 0 && formatVersion != 1) 
        		    throw new IOException("\nUnknown hardware state event format version="
        			+ formatVersion );
        		// Checked after the version, so a record with a bad version reports its version
        		// rather than its length.
        		if(bytes.length != 64)
        		    throw new IOException("\nIncorrect hardware state event length="
        		        + (bytes.length+10));
        
        		Point p = new Point();
        
        		// No tcal conversion; the wrapper UTC is used directly.
        		p.time = wrapperUTC;
        		p.pressure = ( (double)buf.getShort(6)/buf.getShort(4) + 0.095 ) / 0.009;
        		p.pmtHV = buf.getShort(52)*0.5;
        		p.temperature = buf.getShort(54)/256.0;
        
        		p.speRate = buf.getInt(56) / (formatVersion == 0 ? 0.9 : 1);
        
        		for(int i = 0; i < collectorList.length; i++)
        		    collectorList[i].processOneRecord(mbidLong, p);

    		}
    	} catch(IOException e) {
    	    throw new IOException("\nMon stream read error (other than EOF).\n"
    	        + e.getClass() + "\n" + e.getMessage());
    	}
    	
    }
    
    /**
     * One hardware monitoring sample, already converted to the units below.
     */
    public class Point
    {
        long time; // UTC
        double temperature; // deg C
        double pressure; // kPa
        double pmtHV; // volts
        double speRate; // Hz
    }
}
