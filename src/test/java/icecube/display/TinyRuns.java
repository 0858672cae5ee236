/*
 * Writes synthetic run data to disk for the reader tests. writeTestDAQRun lays down a control log,
 * a steering XML, an extern file, a domcal zip, a hit file and a monitor file. writeRDAQRun writes
 * a gzipped tar of nested event records plus monitoring and domcal files. Both route their records
 * through record, with hitBody and hardwareState as payloads and envelope and composite as the
 * RDAQ headers. MBIDS, PEDESTAL_DAC and PEDESTAL share the index m, so each DOM's steering file,
 * hardware-state DACs, hit pedestals and domcal agree.
 */
package icecube.display;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a tiny TestDAQ run and a tiny RDAQ run of two DOMs, NHITS hits each, in the layouts the
 * readers take (less the optional tcal and monitor files). ATWD ch0 and ch1 hold 128 two-byte
 * samples, ch2 128 one-byte samples ending the record, and ch3 is off.
 */
class TinyRuns {

    /**
     * Index m into this array picks the same DOM in PEDESTAL_DAC and PEDESTAL.
     */
    static final long[] MBIDS = {0x1234567890abL, 0x0fedcba98765L};
    static final int NHITS = 30;
    /**
     * The number of fast-ADC samples in each hit.
     */
    static final int NFADC = 32;
    /** Each DOM's DAC_PMT_FE_PEDESTAL, and the ATWD pedestal in counts that the domcal gives it. */
    static final int[] PEDESTAL_DAC = {2130, 2048};
    /**
     * The ATWD baseline in counts, added to every ATWD sample of DOM m.
     */
    static final int[] PEDESTAL = {100, 150};

    /**
     * Writes dir/run42/ and returns the run as RunSelector would list it.
     */
    static TestDAQRunInfo writeTestDAQRun(File dir) throws IOException {
        File runDir = new File(dir, "run42");
        runDir.mkdirs();
        // The run start matches the time written in the control log line below. logTicks is its
        // offset within the GMT year in 0.1 ns ticks, and every hit and monitor UTC is built on
        // it.
        long t0 = gmt(2003, Calendar.MARCH, 18, 4, 2, 11);
        long logTicks = ticksInYear(t0);
        File logFile = new File(runDir, "run42.testdaqcontrollog");
        write(logFile, "NEW TESTDAQ RUN Tue Mar 18 04:02:11 GMT 2003 run42\n".getBytes());
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>\n<testdaq>\n <test>\n");
        xml.append(param("PULSER_FREQUENCY", 0) + param("PULSER_MODE", 0)
            + param("FILTER_WHEEL_POSITION", 1) + param("MONOCHROMATOR_WAVELENGTH", 0));
        xml.append(" </test>\n");
        // Each dom element carries the 12-hex-digit MBID and that DOM's own pedestal DAC.
        for (int m = 0; m < MBIDS.length; ++m) {
            xml.append(" <dom mbid=\"" + DOMNames.longToString(new Long(MBIDS[m])) + "\">\n");
            xml.append(param("DAC_PMT_FE_PEDESTAL", PEDESTAL_DAC[m])
                + param("DAC_ATWD0_TRIGGER_BIAS", 850) + param("DAC_ATWD1_TRIGGER_BIAS", 850)
                + param("PMT_HV_DAC", 2800) + param("DAC_FAST_ADC_REF", 800)
                + param("FB_ENABLE", 0));
            xml.append(" </dom>\n");
        }
        xml.append("</testdaq>\n");
        write(new File(runDir, "run42.xml"), xml.toString().getBytes());
        write(new File(runDir, "run42.extern"), ("PULSER_MODE=0\nPULSER_FREQUENCY=0\n"
            + "PULSER_LED_INTENSITY=0\nFILTER_WHEEL_POSITION=1\nMONOCHROMATOR_WAVELENGTH=0\n")
            .getBytes());
        writeDomcalZip(new File(runDir, "run42.domcal.zip"));
        ByteArrayOutputStream hits = new ByteArrayOutputStream();
        for (int k = 0; k < NHITS; ++k) {
            for (int m = 0; m < MBIDS.length; ++m) {
                // Hits come every 0.1 s from 0.5 s on. For k = 0, the UTC is logTicks + 5e9 ticks,
                // and DOM m's 40 MHz clock is (m+1)·1e9 + 2e7. The chip alternates with k & 1.
                double t = 0.5 + 0.1 * k;
                byte[] body = hitBody((m + 1) * 1000000000L + (long) (t * 40e6), k & 1, m);
                hits.write(record(MBIDS[m], logTicks + (long) (t * 1e10), 2, body));
            }
        }
        write(new File(runDir, "run42.hit"), hits.toByteArray());
        ByteArrayOutputStream mon = new ByteArrayOutputStream();
        // Five type-102 monitor records per DOM, one each second from 1 s on. Each body is 10
        // bytes (two shorts and a 6-byte clock) plus the 64-byte state, matching the 10 + 64
        // written first.
        for (int k = 0; k < 5; ++k) {
            for (int m = 0; m < MBIDS.length; ++m) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(body);
                out.writeShort(10 + 64);
                out.writeShort(200);
                writeClock(out, (m + 1) * 1000000000L + (long) ((1 + k) * 40e6));
                out.write(hardwareState(m));
                mon.write(record(MBIDS[m], logTicks + (1 + k) * 10000000000L, 102,
                    body.toByteArray()));
            }
        }
        write(new File(runDir, "run42.mon"), mon.toByteArray());
        return new TestDAQRunInfo(new Date(t0), "run42", 42, runDir, logFile);
    }

    /**
     * Writes dir/PFFilt_Run00001234_00000.tar.gz and, stamped a day earlier in local time, the
     * monitoring and domcal files under domdisplayDirectory/rdaq; returns the run as RunSelector
     * would list it.
     */
    static RDAQRunInfo writeRDAQRun(File dir, File domdisplayDirectory) throws IOException {
        dir.mkdirs();
        long t0 = gmt(2008, Calendar.JUNE, 1, 12, 0, 0);
        long base = ticksInYear(t0);
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        for (int k = 0; k < NHITS; ++k) {
            // Event k is at 1.0 + 0.1k s, and the second DOM's hit is 1000 ticks (100 ns) after
            // the first's.
            long utc = base + (long) ((1.0 + 0.1 * k) * 1e10);
            ByteArrayOutputStream hits = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(hits);
            for (int m = 0; m < MBIDS.length; ++m) {
                byte[] rec = record(MBIDS[m], utc + 1000 * m, 2,
                    hitBody(5000000L + (long) ((1.0 + 0.1 * k) * 40e6), k & 1, m));
                // Each hit is wrapped in a 16-byte type-10 envelope and 8 zero bytes, and the
                // length counts all three parts.
                envelope(out, 16 + 8 + rec.length, 10, utc);
                out.write(new byte[8]);
                out.write(rec);
            }
            ByteArrayOutputStream event = new ByteArrayOutputStream();
            out = new DataOutputStream(event);
            // The event body is 38 zero bytes, a composite of 2, an empty type-9 envelope, and
            // then a type-11 envelope whose length covers its 30 zero bytes, an 8-byte composite
            // of MBIDS.length, and the hits.
            out.write(new byte[38]);
            composite(out, 2);
            envelope(out, 16, 9, utc);                   // trigger request, empty
            envelope(out, 16 + 30 + 8 + hits.size(), 11, utc);
            out.write(new byte[30]);
            composite(out, MBIDS.length);
            out.write(hits.toByteArray());
            out = new DataOutputStream(dat);
            // The int and the zero long make up the 12-byte prefix. The int counts the prefix, the
            // 16-byte type-13 envelope and the event.
            out.writeInt(12 + 16 + event.size());        // 12-byte PnF prefix, not read
            out.writeLong(0);
            envelope(out, 16 + event.size(), 13, utc);
            out.write(event.toByteArray());
        }
        File hitFile = new File(dir, "PFFilt_Run00001234_00000.tar.gz");
        TarOutputStream tar
            = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(hitFile)));
        TarEntry entry = new TarEntry("PFFilt_Run00001234_00000.dat");
        // The size goes into the tar header, so it is set before putNextEntry.
        entry.setSize(dat.size());
        entry.setModTime(t0);
        tar.putNextEntry(entry);
        tar.write(dat.toByteArray());
        tar.closeEntry();
        tar.close();

        File aux = new File(domdisplayDirectory, "rdaq");
        aux.mkdirs();
        // The stamp uses the default time zone and is one day (86400000 ms) before t0.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(t0 - 86400000L));
        ByteArrayOutputStream monitoring = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(monitoring);
        for (int m = 0; m < MBIDS.length; ++m) {
            // Each RDAQ monitoring record is 98 bytes: a 34-byte header (two ints, two longs, two
            // shorts and a 6-byte clock) plus the 64-byte state, with type 5.
            out.writeInt(34 + 64);
            out.writeInt(5);
            out.writeLong(base);
            out.writeLong(MBIDS[m]);
            out.writeShort(10 + 64);
            out.writeShort(200);
            writeClock(out, 5000000L);
            out.write(hardwareState(m));
        }
        write(new File(aux, "monitoring-" + stamp + ".dat"), monitoring.toByteArray());
        writeDomcalZip(new File(aux, "domcal-" + stamp + ".zip"));
        // The first hit's time.
        return new RDAQRunInfo(new Date(t0 + 1000), "Run 1234 (0-0)", 1234, 0, hitFile);
    }

    static String param(String name, int value) {
        return "  <param name=\"" + name + "\" value=\"" + value + "\"/>\n";
    }

    /**
     * clear() zeroes the fields that set() leaves alone, such as milliseconds, so the result does
     * not pick up the current time. month is the zero-based Calendar constant.
     */
    static long gmt(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    /** 0.1 ns ticks since the start of the GMT year of ms. */
    static long ticksInYear(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(ms);
        // One millisecond is 1e7 ticks of 0.1 ns, so the millisecond difference is multiplied by
        // 10000000.
        return (ms - gmt(c.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0)) * 10000000L;
    }

    static void write(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    static void writeClock(DataOutputStream out, long clock48) throws IOException {
        // The 48-bit clock is written big-endian: the top 16 bits as a short, then the low 32 bits
        // as an int.
        out.writeShort((int) (clock48 >> 32));
        out.writeInt((int) clock48);
    }

    static void envelope(DataOutputStream out, int length, int type, long utc) throws IOException {
        // Always 16 bytes: length, type and UTC.
        out.writeInt(length);
        out.writeInt(type);
        out.writeLong(utc);
    }

    static void composite(DataOutputStream out, int n) throws IOException {
        // Always 8 bytes: three zero shorts and then the count n.
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(n);
    }

    /** The 32-byte wrapper followed by body. */
    static byte[] record(long mbid, long utc, int type, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The length includes the 32-byte wrapper: int length, int type, long MBID, zero long and
        // long UTC.
        out.writeInt(32 + body.length);
        out.writeInt(type);
        out.writeLong(mbid);
        out.writeLong(0);
        out.writeLong(utc);
        out.write(body);
        return bytes.toByteArray();
    }

    /**
     * A Gaussian pulse 500 counts above DOM m's pedestal, scaled by 1/8 per ATWD channel; ATWD
     * samples are stored latest first.
     */
    static byte[] hitBody(long clock48, int chip, int m) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 16 header bytes + 64 FADC bytes + 512 bytes for ch0 and ch1 + 128 bytes for ch2 = 720.
        out.writeShort(16 + 2 * NFADC + 2 * 2 * 128 + 128);
        out.writeShort(1);                 // format ID
        out.writeByte(chip);
        out.writeByte(NFADC);
        out.writeByte(0xFF);               // ch0, ch1: 128 two-byte samples
        out.writeByte(0x0D);               // ch2: 128 one-byte samples, ch3 off
        out.writeShort(0);
        writeClock(out, clock48);
        // The FADC pedestal follows the pedestal DAC: 130 for 2130, and 130 + (82·5)/8 = 130 + 51
        // = 181 for 2048. The FADC pulse peaks 125 counts high at sample 8.
        int fadcPedestal = 130 + (2130 - PEDESTAL_DAC[m]) * 5 / 8;
        for (int i = 0; i < NFADC; ++i) {
            out.writeShort(fadcPedestal
                + (int) Math.round(125 * Math.exp(-Math.pow((i - 8) / 2.0, 2))));
        }
        for (int chan = 0; chan < 3; ++chan) {
            // The pulse peaks at t = 40. Its amplitude above the pedestal is 500 in ch0, 62.5 in
            // ch1 and about 7.8 in ch2 before rounding.
            for (int t = 127; t >= 0; --t) {
                int v = PEDESTAL[m] + (int) Math.round(500 / Math.pow(8, chan)
                    * Math.exp(-Math.pow((t - 40) / 4.0, 2)));
                if (chan < 2) {
                    out.writeShort(v);
                } else {
                    // ch2 holds one byte per sample; the highest value, 150 + 8 = 158, still fits
                    // in an unsigned byte.
                    out.writeByte(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A hardware-state (type 200) body of 64 bytes, with DOM m's DACs of the steering file. */
    static byte[] hardwareState(int m) throws IOException {
        // 27 shorts; any slot not set below stays 0.
        short[] s = new short[27];
        s[1] = 1000;       // adc_5v_power_supply
        s[2] = 500;        // adc_pressure
        s[8] = 850;        // dac_atwd0_trigger_bias
        s[12] = 850;       // dac_atwd1_trigger_bias
        s[15] = (short) PEDESTAL_DAC[m];  // dac_pmt_fe_pedestal
        s[19] = 800;       // dac_fast_adc_ref
        s[24] = 2800;      // pmt_base_hv_set_value
        s[25] = 2790;      // pmt_base_hv_monitor_value
        s[26] = 25 * 256;  // dom_mb_temperature
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two leading bytes + 27 shorts (54 bytes) + two ints (8 bytes) give the 64-byte body.
        out.writeByte(1);
        out.writeByte(0);
        for (int i = 0; i < s.length; ++i) {
            out.writeShort(s[i]);
        }
        out.writeInt(1000);
        out.writeInt(100);
        return bytes.toByteArray();
    }

    static void writeDomcalZip(File file) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (int m = 0; m < MBIDS.length; ++m) {
            String mbid = DOMNames.longToString(new Long(MBIDS[m]));
            // One entry per DOM, named domcal_<mbid>.xml.
            zip.putNextEntry(new ZipEntry("domcal_" + mbid + ".xml"));
            zip.write(domcal(mbid).getBytes());
            zip.closeEntry();
        }
        zip.close();
    }

    /** The line-oriented domcal XML that CalibratedDOM reads: linear fits throughout. */
    static String domcal(String mbid) {
        // 2 chips × 3 channels × 128 bins give 768 ATWD records, each with the same linear fit.
        StringBuffer b = new StringBuffer("<domcal version=\"6.0\">\n<date>03-18-2003</date>\n");
        b.append("<domid>" + mbid + "</domid>\n");
        b.append("<temperature format=\"Kelvin\">253.15</temperature>\n");
        for (int chip = 0; chip < 2; ++chip) {
            for (int chan = 0; chan < 3; ++chan) {
                for (int bin = 0; bin < 128; ++bin) {
                    b.append("<atwd id=\"" + chip + "\" channel=\"" + chan + "\" bin=\"" + bin
                        + "\">\n" + fit("-0.002", "2.8") + "</atwd>\n");
                }
            }
        }
        b.append("<!-- end of atwd records: this separator line is required -->\n");
        // One amplifier gain per ATWD channel, indexed by chan.
        String[] gain = {"-16.0", "-2.0", "-0.25"};
        for (int chan = 0; chan < 3; ++chan) {
            b.append("<amplifier channel=\"" + chan + "\">\n<gain error=\"0.01\">" + gain[chan]
                + "</gain>\n</amplifier>\n");
        }
        for (int chip = 0; chip < 2; ++chip) {
            b.append("<atwdfreq chip=\"" + chip + "\">\n" + fit("0.0", "15.0") + "</atwdfreq>\n");
        }
        b.append("<baseline voltage=\"1400\">\n");
        for (int chip = 0; chip < 2; ++chip) {
            for (int chan = 0; chan < 3; ++chan) {
                b.append("<base atwd=\"" + chip + "\" channel=\"" + chan + "\" value=\"0.0\"/>\n");
            }
        }
        // The HV gain calibration closes the file as a linear fit like all the others.
        b.append("</baseline>\n<hvGainCal>\n" + fit("7.0", "-15.0") + "</hvGainCal>\n</domcal>\n");
        return b.toString();
    }

    /**
     * Every fit is linear, with the given slope and intercept and a fixed regression coefficient
     * of 0.999.
     */
    static String fit(String slope, String intercept) {
        return "<fit model=\"linear\">\n<param name=\"slope\">" + slope + "</param>\n"
            + "<param name=\"intercept\">" + intercept + "</param>\n"
            + "<regression-coeff>0.999</regression-coeff>\n</fit>\n";
    }
}
