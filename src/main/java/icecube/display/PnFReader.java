/*
 * Parses a nested binary stream of events into individual hit records, reading only as far as each
 * call needs. Each event is an optional 12-byte wrapper, a type 13 envelope with record and
 * composite header, one type 9 trigger payload that is skipped, and then readout payloads of type
 * 11. Each readout payload holds hit payloads of type 10. The two countdown fields decide when
 * getNextHit must first consume a readout header or an event header. Every byte consumed is added
 * to nBytesRead.
 */
package icecube.display;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PnFReader {

  private InputStream inStream;
  private boolean hasPNFWrappers;
  /**
   * Running total of every byte consumed, including the skipped trigger payloads; it is public and
   * never reset.
   */
  public long nBytesRead = 0;

  /**
   * Each ByteBuffer wraps its array, so filling the array with readNBytes is seen by later
   * getInt/getLong calls, which read big-endian by ByteBuffer default; the arrays are reused for
   * every record.
   */
  private byte[] wrapperBytes = new byte[32];
  private ByteBuffer wrapperBuf = ByteBuffer.wrap(wrapperBytes);
  private byte[] payloadEnvelopeBytes = new byte[16];
  private ByteBuffer payloadEnvelopeBuf = ByteBuffer.wrap(payloadEnvelopeBytes);
  private int payloadType;
  private int payloadLength;
  private byte[] compositeEnvelopeBytes = new byte[8];
  private ByteBuffer compositeEnvelopeBuf = ByteBuffer.wrap(compositeEnvelopeBytes);
  private byte[] pnfWrapperBytes = new byte[12];
  private ByteBuffer pnfWrapperBuf = ByteBuffer.wrap(pnfWrapperBytes);
  private byte[] triggerBytes = new byte[8];
  private byte[] eventPayloadRecordBytes = new byte[38];
  private byte[] readoutDataRecordBytes = new byte[30];

  /**
   * Countdowns of hits left in the current readout payload and readout payloads left in the
   * current event; at zero, the next outer header is read first.
   */
  private int hitsAvailable = 0;
  private int readoutDataPayloadsAvailable = 0;

  public PnFReader(InputStream inStream) {
    this(inStream, true);
  }
  
  /**
   * With hasPNFWrappers false, the 12-byte wrapper before each event payload is not expected.
   */
  public PnFReader(InputStream inStream, boolean hasPNFWrappers) {
    this.inStream = inStream;
    this.hasPNFWrappers = hasPNFWrappers;
  }
  
  // Returns the next hit record; throws IOException on malformed
  // or exhausted input
  public ByteBuffer getNextHit() 
    throws IOException
  {
    // With no hits left, this reads the next readout payload header, which may in turn read the
    // next event header, so this call can consume several headers.
    if (hitsAvailable==0)
      startNextReadoutDataPayload();
    hitsAvailable--;
    if (inStream.readNBytes(payloadEnvelopeBytes, 0, payloadEnvelopeBytes.length) < payloadEnvelopeBytes.length)
      throw new EOFException();
    nBytesRead += payloadEnvelopeBytes.length;
    // The int at offset 4 of every 16-byte envelope is the payload type; this local copy leaves
    // the payloadType field untouched.
    int payloadType = payloadEnvelopeBuf.getInt(4);
    if(payloadType!=10)
      throw new IOException
	("Expecting payload type 10, found "+payloadType);
    if (inStream.readNBytes(triggerBytes, 0, triggerBytes.length) < triggerBytes.length)
      throw new EOFException();
    nBytesRead += triggerBytes.length;
    if (inStream.readNBytes(wrapperBytes, 0, wrapperBytes.length) < wrapperBytes.length)
      throw new EOFException();
    nBytesRead += wrapperBytes.length;
    // The int at offset 0 of the 32-byte wrapper counts the whole record including that wrapper,
    // so reclen 80 returns a 48-byte body; values under 48 are rejected, so at least 16 bytes come
    // back.
    int reclen = wrapperBuf.getInt(0);
    if (reclen < 48)
      throw new IOException("\nBad record length = " + reclen);
    byte[] bytes = readBytes(reclen - 32);
    nBytesRead += bytes.length;
    return ByteBuffer.wrap(bytes);
  }

  // Reads exactly n bytes, growing the buffer only as data arrives
  private byte[] readBytes(int n)
    throws IOException
  {
    if (n < 0)
      throw new IOException("\nBad record length = " + n);
    // Starts at no more than 64 KiB and doubles only when full, so a huge length costs memory only
    // as bytes arrive; n=200000 grows 65536, 131072, then 200000, and n=0 returns an empty array.
    byte[] bytes = new byte[Math.min(n, 65536)];
    int filled = 0;
    while (filled < n) {
      if (filled == bytes.length)
	bytes = Arrays.copyOf(bytes, (int) Math.min((long) n, 2L * bytes.length));
      int r = inStream.read(bytes, filled, bytes.length - filled);
      if (r < 0)
	throw new EOFException();
      filled += r;
    }
    return bytes;
  }

  /**
   * Both come from the wrapper of the hit most recently returned by getNextHit; before the first
   * hit the wrapper is all zeros.
   */
  public long getWrapperUTC() 
  {return wrapperBuf.getLong(24);}
  
  public long getWrapperMBID() 
  {return wrapperBuf.getLong( 8);}

  private void startNextReadoutDataPayload()
    throws IOException
  {
    if (readoutDataPayloadsAvailable==0)
      startNextEventPayload();
    readoutDataPayloadsAvailable--;
    if (inStream.readNBytes(payloadEnvelopeBytes, 0, payloadEnvelopeBytes.length) < payloadEnvelopeBytes.length)
      throw new EOFException();
    nBytesRead += payloadEnvelopeBytes.length;
    payloadType = payloadEnvelopeBuf.getInt(4);
    if(payloadType!=11)
      throw new IOException
	("Expecting ReadoutDataPayload, type 11, but found type "+payloadType);
    if (inStream.readNBytes(readoutDataRecordBytes, 0, readoutDataRecordBytes.length) < readoutDataRecordBytes.length)
      throw new EOFException();
    nBytesRead += readoutDataRecordBytes.length;
    if (inStream.readNBytes(compositeEnvelopeBytes, 0, compositeEnvelopeBytes.length) < compositeEnvelopeBytes.length)
      throw new EOFException();
    nBytesRead += compositeEnvelopeBytes.length;
    // The signed short at offset 6 of the composite header is the hit count; zero, or a value read
    // as negative, is rejected.
    hitsAvailable = compositeEnvelopeBuf.getShort(6);
    if (hitsAvailable<1)
      throw new IOException
	("Expecting HitDataPayloads, but found no payloads in CompositePayload.");
  }

  private void startNextEventPayload()
    throws IOException
  {
    if (hasPNFWrappers) {
      if (inStream.readNBytes(pnfWrapperBytes, 0, pnfWrapperBytes.length) < pnfWrapperBytes.length)
	throw new EOFException();
      nBytesRead += pnfWrapperBytes.length;
    }
    if (inStream.readNBytes(payloadEnvelopeBytes, 0, payloadEnvelopeBytes.length) < payloadEnvelopeBytes.length)
      throw new EOFException();
    nBytesRead += payloadEnvelopeBytes.length;
    payloadType = payloadEnvelopeBuf.getInt(4);
    if(payloadType!=13)
      throw new IOException
	("Expecting event payload, type 13, but found type "+payloadType);
    if (inStream.readNBytes(eventPayloadRecordBytes, 0, eventPayloadRecordBytes.length) < eventPayloadRecordBytes.length)
      throw new EOFException();
    nBytesRead += eventPayloadRecordBytes.length;
    if (inStream.readNBytes(compositeEnvelopeBytes, 0, compositeEnvelopeBytes.length) < compositeEnvelopeBytes.length)
      throw new EOFException();
    nBytesRead += compositeEnvelopeBytes.length;
    // The count includes the trigger request, so at least two payloads are required and
    // numPayloads-1 readout payloads follow.
    int numPayloads = compositeEnvelopeBuf.getShort(6);
    if (numPayloads<2)
      throw new IOException
	("Expecting TriggerRequestPayload+ReadoutDataPayload(s),"+
	 " found only "+numPayloads+" payload(s) in event");
    if (inStream.readNBytes(payloadEnvelopeBytes, 0, payloadEnvelopeBytes.length) < payloadEnvelopeBytes.length)
      throw new EOFException();
    nBytesRead += payloadEnvelopeBytes.length;
    payloadType = payloadEnvelopeBuf.getInt(4);
    if(payloadType!=9)
      throw new IOException
	("Expecting TriggerRequestPayload, type 9, but found type "+payloadType);
    // The envelope's first int is the trigger payload's full length including its 16-byte
    // envelope; the rest is read and discarded, and a length under 16 makes readBytes throw.
    int nSkip = payloadEnvelopeBuf.getInt(0) - payloadEnvelopeBytes.length;
    readBytes(nSkip);
    nBytesRead += nSkip;
    readoutDataPayloadsAvailable = numPayloads-1; 
  }
}
