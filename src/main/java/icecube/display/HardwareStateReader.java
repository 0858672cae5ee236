package icecube.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class reads the (hardware) state of DOMs from the monitoring data
 * stream. It stores the hardware state data in a map, one event record per
 * module.
 *
 */
public class HardwareStateReader
{
    /**
     * One EventRecord per mbid. Only the first hardware state record seen for a module is kept.
     */
    private Map eventRecordMap = new HashMap();

    /**
     * Internal event record class.
     */
    public class EventRecord
    {
        public int formatVersion;
        public int adc_voltage_sum;
        public int adc_5v_power_supply;
        public int adc_pressure;
        public int adc_5v_current;
        public int adc_3_3v_current;
        public int adc_2_5v_current;
        public int adc_1_8v_current;
        public int adc_minus_5v_current;
        public int dac_atwd0_trigger_bias;
        public int dac_atwd0_ramp_top;
        public int dac_atwd0_ramp_rate;
        public int dac_atwd_analog_ref;
        public int dac_atwd1_trigger_bias;
        public int dac_atwd1_ramp_top;
        public int dac_atwd1_ramp_rate;
        public int dac_pmt_fe_pedestal;
        public int dac_multiple_spe_thresh;
        public int dac_single_spe_thresh;
        public int dac_led_brightness;
        public int dac_fast_adc_ref;
        public int dac_internal_pulser;
        public int dac_fe_amp_lower_clamp;
        public int dac_fl_ref;
        public int dac_mux_bias;
        public int pmt_base_hv_set_value;
        public int pmt_base_hv_monitor_value;
        public int dom_mb_temperature;
        public int spe_scaler;
        public int mpe_scaler;
    }

    /**
     * Get event record for given mbid.
     *
     * @param mbid mbid as Long class
     * @return event record or null if there is no event record for that mbid
     */
    public EventRecord getEventRecord(Long mbid)
    {
        return (EventRecord) eventRecordMap.get(mbid);
    }

    /**
     * Get if flasher is enabled on given DOM.
     *
     * @param mbid DOM mbid as Long class
     * @return always false
     */
    public boolean isFlasherEnabled(Long mbid)
    {
        return false;
    }

    /**
     * Get set of all mbids for which event records exist in this object.
     *
     * @return set of mbids as Set<Long>
     */
    public Set getMBIDList()
    {
        // This is a new set, so changing it does not touch the stored records.
        return new HashSet(eventRecordMap.keySet());
    }

    /**
     * Hardware state stream reader constructor. This constructor reads the
     * (hardware) state of DOMs from the monitoring data stream until the
     * end of stream occurs.
     *
     * @param inStream binary monitoring data stream
     * @exception IOException if monitoring stream contained errors
     */
    public HardwareStateReader(InputStream inStream) throws IOException
    {
        // A null stream leaves the map empty instead of failing.
        if (inStream == null) {
            return;
        }
        // Temporary byte arrays.
        byte[] headerBytes = new byte[34];
        // The header is read only with absolute gets, so the buffer position never needs resetting
        // between records.
        ByteBuffer headerBuf = ByteBuffer.wrap(headerBytes);
        // Loop over all records.
        try {
            while (inStream.readNBytes(headerBytes, 0, headerBytes.length) >= headerBytes.length) {
                // The payload length includes the 34-byte header, so the body is payloadlen - 34
                // bytes; e.g. 98 gives a 64-byte body.
                int payloadlen = headerBuf.getInt(0);
                int payloadtype = headerBuf.getInt(4);
                if (payloadtype != 5) {
                    throw new IOException("\nUnknown payload type=" +
                            payloadtype);
                }
                headerBuf.getLong(8);
                long mbid = headerBuf.getLong(16);
                Long mbidLong = new Long(mbid);
                if (payloadlen < headerBytes.length) {
                    throw new IOException("\nInvalid payload length=" +
                            payloadlen);
                }
                int bodyLength = payloadlen - headerBytes.length;
                byte[] bytes = readPayload(inStream, bodyLength);
                // A body cut short by end of stream ends reading quietly, and records already
                // stored are kept.
                if (bytes.length < bodyLength) {
                    return;
                }
                ByteBuffer buf = ByteBuffer.wrap(bytes);
                // Make sure this is data on DOM hardware object state.
                int type = headerBuf.getShort(26);
                if (type != 200) {
                    continue;
                }
                // Ignore if there is already an event record for this mbid.
                EventRecord eventRecord;
                if ((eventRecord = (EventRecord) eventRecordMap.get(mbidLong))
                        != null) {
                    continue;
                }
                byte formatVersion = buf.get(0);
                if (formatVersion < 0 || formatVersion > 1) {
                    throw new IOException(
                            "\nUnknown hardware state event format version=" +
                            formatVersion);
                }
                // The body is 2 bytes (version, fill), 27 shorts (54 bytes) and 2 ints (8 bytes):
                // 2 + 54 + 8 = 64.
                if (bytes.length != 64) {
                    throw new IOException(
                            "\nIncorrect hardware state event length=" +
                            (bytes.length + 10));
                }
                eventRecord = new EventRecord();
                buf.position(2); // skip first byte version and second byte fill
                eventRecord.formatVersion = formatVersion;
                // getShort is signed, so raw values of 32768 and above arrive as negative ints.
                eventRecord.adc_voltage_sum = buf.getShort();
                eventRecord.adc_5v_power_supply = buf.getShort();
                eventRecord.adc_pressure = buf.getShort();
                eventRecord.adc_5v_current = buf.getShort();
                eventRecord.adc_3_3v_current = buf.getShort();
                eventRecord.adc_2_5v_current = buf.getShort();
                eventRecord.adc_1_8v_current = buf.getShort();
                eventRecord.adc_minus_5v_current = buf.getShort();
                eventRecord.dac_atwd0_trigger_bias = buf.getShort();
                eventRecord.dac_atwd0_ramp_top = buf.getShort();
                eventRecord.dac_atwd0_ramp_rate = buf.getShort();
                eventRecord.dac_atwd_analog_ref = buf.getShort();
                eventRecord.dac_atwd1_trigger_bias = buf.getShort();
                eventRecord.dac_atwd1_ramp_top = buf.getShort();
                eventRecord.dac_atwd1_ramp_rate = buf.getShort();
                eventRecord.dac_pmt_fe_pedestal = buf.getShort();
                eventRecord.dac_multiple_spe_thresh = buf.getShort();
                eventRecord.dac_single_spe_thresh = buf.getShort();
                eventRecord.dac_led_brightness = buf.getShort();
                eventRecord.dac_fast_adc_ref = buf.getShort();
                eventRecord.dac_internal_pulser = buf.getShort();
                eventRecord.dac_fe_amp_lower_clamp = buf.getShort();
                eventRecord.dac_fl_ref = buf.getShort();
                eventRecord.dac_mux_bias = buf.getShort();
                eventRecord.pmt_base_hv_set_value = buf.getShort();
                eventRecord.pmt_base_hv_monitor_value = buf.getShort();
                eventRecord.dom_mb_temperature = buf.getShort();
                eventRecord.spe_scaler = buf.getInt();
                eventRecord.mpe_scaler = buf.getInt();
                eventRecordMap.put(mbidLong, eventRecord);
            }
        }
        catch (IOException x) {
            // Every IOException raised in the loop, including the format checks above, is rethrown
            // with this prefix and the original class name.
            throw new IOException(
                    "\nMon stream read error (other than EOF).\n"
                    + x.getClass()
                    + "\n"
                    + x.getMessage());
        }
        return;
    }

    /**
     * Read up to length bytes, growing the buffer only as data arrives.
     */
    private static byte[] readPayload(InputStream in, int length)
            throws IOException
    {
        // Reading in 4096-byte chunks keeps a large declared length from allocating its full size
        // before any data arrives. The result is shorter than length when the stream ends early.
        byte[] chunk = new byte[4096];
        ByteArrayOutputStream out =
                new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
