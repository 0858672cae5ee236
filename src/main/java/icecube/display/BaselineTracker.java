package icecube.display;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Assistant class of CalibratedDOM that tracks the mean baseline values
 * sample-by-sample on each chip.
 */
public class BaselineTracker {
    CalibratedDOM cal;
    Histogram[][][] histATWD = new Histogram[2][3][3];
    // Is sample 0 at array end, or at position 127? -- always position 127.

    int[][][] intPedestalATWD = new int[2][3][3]; // Integer (floored) value of center bin of [127-j] sample.

    Histogram[] histFADC = new Histogram[3];
    int intPedestalFADC;

    Histogram2D[] ch0VsCh1  = new Histogram2D[2];	// Sample 0 on each channel versus other channel for each chip.
    Histogram2D[] ch1VsCh2  = new Histogram2D[2];
    Histogram2D[] fadcVsCh0 = new Histogram2D[2];
    Histogram2D[] fadcVsCh1 = new Histogram2D[2];

    int lastFormat = -1;
    int nSamplesB[] = new int[5];    // Last value read.
    int nSamplesBFADC;
    int sampleLengthB[] = new int[5];
    int positionB[] = new int[5];
    int positionSample2[] = new int[3];
    boolean shorts[] = new boolean[3];

    public BaselineTracker(CalibratedDOM cal) {
	this.cal = cal;

	// Calculate the correct integer pedestal values.
	for (int chip=0; chip<2; chip++) {
	    for (int chan=0; chan<3; chan++) {
		for (int i=0; i<3; i++) {
		    // Calibration arrays are indexed by array position, so sample i is at 127-i. This
		    // assumes 128-entry pedestal arrays.
		    intPedestalATWD[chip][chan][i] = (int)Math.floor(cal.pedestalCount[chip][chan][127-i]);
		}
	    }
	}
	// FADC pedestal is rounded to nearest, while ATWD pedestals are floored. The baseline getters
	// undo whichever integer was subtracted here.
	intPedestalFADC = (int)Math.floor(cal.fadcPedestalCount + 0.5);
	
    }

    /**
     * Add values from a MuxBuffer datagram (full-length waveform).
     * @param bufB datagram in ByteBuffer
     */
    public synchronized void add(ByteBuffer bufB) {
	// Check if format changed
	int newFormat = bufB.getInt(4) & 0xffffff;
	// Decoding is cached and redone only when the low 24 format bits change. The chip bit lives in
	// the top byte and so never forces a redecode.
	if (newFormat != lastFormat) {
	    lastFormat = decodeFormat(bufB, nSamplesB, sampleLengthB, positionB);
	    nSamplesBFADC = nSamplesB[4];
	    for (int chan=0; chan<3; chan++) {
		int nsamp = nSamplesB[chan];
		shorts[chan] = sampleLengthB[chan]==2;
		// Samples are stored in reverse, so sample 0 is the last one in the channel's block. For
		// 2-byte samples, with 128 samples at offset P, P+250 is array index 125, the first of
		// samples 2, 1 and 0 read in that order.
		positionSample2[chan] = shorts[chan] ? (positionB[chan] + nsamp + nsamp - 6) : (positionB[chan] + nsamp - 3);
	    }
	}
	// Bit 0 of byte 4 selects chip A (0) or B (1). This is the top byte of the big-endian int
	// whose low 24 bits are the format.
	int chip = bufB.get(4) & 1;

	// ATWD
	for (int chan=0; chan<3; chan++) {
	    // Needs at least three samples because the loop reads samples 2, 1 and 0.
	    if (nSamplesB[chan] >= 3) {
		int[] intPed = intPedestalATWD[chip][chan]; // Integer digitizer center bin value at sample 127-i.
		bufB.position(positionSample2[chan]);       // Go to sample 2 on this channel.
		for (int i=2; i>=0; i--) {
		    int sample = shorts[chan] ? bufB.getShort() : ((int)bufB.get() & 0xff);
		    Histogram h = histATWD[chip][chan][i];
		    if (h == null) {
			h = new BaselineHistogramATWD(chip, chan, i);
			histATWD[chip][chan][i] = h;
		    }
		    // With 59 bins, differences of -29..29 give values 0..58. For example, ADC 103 with
		    // pedestal 100 gives 32.
		    h.incrementAsync(29 + sample - intPed[i]); // Value = 29 + (ADC - ADCpedestal).
		}
	    }
        }

	// FADC
	if (nSamplesBFADC < 3) return;
	// FADC data always starts at byte 16, two bytes per sample. Sample 0 is first here, unlike the
	// ATWD blocks.
	bufB.position(16); // Start of FADC.
	for (int i=0; i<3; i++) {
	    Histogram h = histFADC[i];
	    if (h == null) {
		h = new BaselineHistogramFADC(i);
		histFADC[i] = h;
	    }
	    h.incrementAsync(29 + bufB.getShort() - intPedestalFADC); // Value = 29 + (ADC - ADCpedestal).
	}

    }

    /**
     * Add values from a MuxBuffer datagram (full-length waveform) to 2D histograms.
     * @param bufB datagram in ByteBuffer
     */
    public synchronized void add2D(ByteBuffer bufB) {
	// Check if format changed
	int newFormat = bufB.getInt(4) & 0xffffff;
	if (newFormat != lastFormat) {
	    lastFormat = decodeFormat(bufB, nSamplesB, sampleLengthB, positionB);
	    nSamplesBFADC = nSamplesB[4];
	    for (int chan=0; chan<3; chan++) {
		int nsamp = nSamplesB[chan];
		shorts[chan] = sampleLengthB[chan]==2;
		positionSample2[chan] = shorts[chan] ? (positionB[chan] + nsamp + nsamp - 6) : (positionB[chan] + nsamp - 3);
	    }
	}
	int chip = bufB.get(4) & 1;

	// Get ATWD 0th samples.
	// Value = 29 + (ADC - ADCpedestal).
	int ch0Samp0 = -9999;
	if (nSamplesB[0] > 0) {
	    // For 2-byte samples, sample 0 lies two samples (4 bytes) after sample 2.
	    ch0Samp0 = shorts[0] ? bufB.getShort(positionSample2[0]+4) : ((int)bufB.get(positionSample2[0]+2) & 0xff);
	    ch0Samp0 -= intPedestalATWD[chip][0][0];
	}
	int ch1Samp0 = -9999;
	if (nSamplesB[1] > 0) {
	    ch1Samp0 = shorts[1] ? bufB.getShort(positionSample2[1]+4) : ((int)bufB.get(positionSample2[1]+2) & 0xff);
	    ch1Samp0 -= intPedestalATWD[chip][1][0];
	}
	int ch2Samp0 = -9999;
	if (nSamplesB[2] > 0) {
	    ch2Samp0 = shorts[2] ? bufB.getShort(positionSample2[2]+4) : ((int)bufB.get(positionSample2[2]+2) & 0xff);
	    ch2Samp0 -= intPedestalATWD[chip][2][0];
	}

	// Get FADC zeroth sample.
	int fadcSamp0 = -9999;
	if (nSamplesBFADC > 0) {
	    fadcSamp0 = bufB.getShort(16) - intPedestalFADC;
	}

	// ATWD 0 versus 1.
	if (ch0Samp0 != -9999 && ch1Samp0 != -9999) {
	    Histogram2D h = ch0VsCh1[chip];
	    if (h == null) {
		h = new BaselineHistogram2D(chip, 0);
		ch0VsCh1[chip] = h;
	    }
	    h.incrementAsync(29 + ch0Samp0, 29 + ch1Samp0);
	}

	// ATWD 1 versus 2.
	if (ch1Samp0 != -9999 && ch2Samp0 != -9999) {
	    Histogram2D h = ch1VsCh2[chip];
	    if (h == null) {
		h = new BaselineHistogram2D(chip, 1);
		ch1VsCh2[chip] = h;
	    }
	    h.incrementAsync(29 + ch1Samp0, 29 + ch2Samp0);
	}

	// FADC versus ATWD 0.
	if (fadcSamp0 != -9999 && ch0Samp0 != -9999) {
	    Histogram2D h = fadcVsCh0[chip];
	    if (h == null) {
		h = new BaselineHistogram2D(chip, 2);
		fadcVsCh0[chip] = h;
	    }
	    h.incrementAsync(29 + fadcSamp0, 29 + ch0Samp0);
	}

	// FADC versus ATWD 1.
	if (fadcSamp0 != -9999 && ch1Samp0 != -9999) {
	    Histogram2D h = fadcVsCh1[chip];
	    if (h == null) {
		h = new BaselineHistogram2D(chip, 3);
		fadcVsCh1[chip] = h;
	    }
	    h.incrementAsync(29 + fadcSamp0, 29 + ch1Samp0);
	}


    }

    /**
     * Gets estimate of baseline for one ATWD chip and one ATWD channel.
     * No ATWD result is currently provided for channel 3.
     * @param chip -- 0: ATWD chip A, 1: ATWD chip B.
     * @param chan -- 0-2: ATWD signal channel.
     * @return mean baseline in volts.
     */
    public synchronized Double getATWDBaseline(int chip, int chan) {
	// Channel 3 is never histogrammed. Indices outside 0-1 for chip or 0-2 for chan index past the
	// arrays.
	if (chan == 3) return null;  // Not yet supported.

	// Calibration values to apply.
	double vpc[] = cal.voltsPerCount[chip][chan];
	double ped[] = cal.pedestalCount[chip][chan];
	int    intPed[] = intPedestalATWD[chip][chan];

	double sum = 0.;
	for (int i=0; i<3; i++) { // Three samples -- first 3 in time.
	    Histogram h = histATWD[chip][chan][i];
	    // Any of the three samples lacking data or enough counts makes the whole result null
	    // rather than a partial average.
	    if (h == null) return null;
	    Histogram.BinRange range = null;
	    try {
		range = h.cutTailsThreshold(.1, .1);
	    } catch (Histogram.Failure e) {
		return null;
	    }
	    double xpeak = Double.NaN;
	    double ntot = h.getContentSum(range.min, range.max);
	    int nbins = range.max - range.min + 1;

	    // Don't trust 3 bin means with less than 5 hits.
	    if (ntot < 5.) return null;

	    // Get a peak if there are enough counts, and more than 2 bins.
	    if (ntot >= 100. && nbins >= 3) {
		Histogram.Fit fit = null;
		try {
		    fit = h.fitPeak(range.min, range.max, false, 1.);
		    xpeak = fit.mean;
		} catch (Histogram.Failure e) {}
	    }

	    // If fit failed or not tried, do three bin weighted average.
	    if (Double.isNaN(xpeak)) {
		xpeak = h.weightedMean(range.min, range.max);
	    }

	    // All methods failed? Return just no answer 
	    if (Double.isNaN(xpeak)) return null;

	    // Correct for pedestal voltage per count, in sample 127-i.
	    sum += vpc[127-i] * (xpeak + intPed[i] - ped[127-i]);
	}
			    
	// Mean of the three per-sample baselines, in volts.
	return new Double(sum/3.);
    }

    /**
     * Gets estimate of baseline for FADC.
     * @return mean baseline in volts.
     */
    public synchronized Double getFADCBaseline() {

	double sum = 0.;
	for (int i=0; i<3; i++) { // Three samples -- first 3 on array.
	    Histogram h = histFADC[i];
	    if (h == null) return null;
	    Histogram.BinRange range = null;
	    try {
		range = h.cutTailsThreshold(.1, .1);
	    } catch (Histogram.Failure e) {
		return null;
	    }
	    double xpeak = Double.NaN;
	    double ntot = h.getContentSum(range.min, range.max);
	    int nbins = range.max - range.min + 1;

	    // Don't trust 3 bin means with less than 5 hits.
	    if (ntot < 5.) return null;

	    // Get a peak if there are enough counts, and more than 2 bins.
	    if (ntot >= 100. && nbins >= 3) {
		Histogram.Fit fit = null;
		try {
		    fit = h.fitPeak(range.min, range.max, false, 1.);
		    xpeak = fit.mean;
		} catch (Histogram.Failure e) {}
	    }

	    // If fit failed or not tried, do three bin weighted average.
	    if (Double.isNaN(xpeak)) {
		xpeak = h.weightedMean(range.min, range.max);
	    }

	    // All methods failed?
	    if (Double.isNaN(xpeak)) return null;

	    // Correct for pedestal voltage per count.
	    sum += cal.fadcVoltsPerCount * (xpeak + intPedestalFADC - cal.fadcPedestalCount);
	}
			    
	return new Double(sum/3.);
    }

    /**
     * Return to state of no stored data.
     */
    public void clearStoredData() {
	// Bins are reset but histogram objects are kept. Histograms not yet created stay null.
	for (int chip=0; chip<2; chip++) {
	    for (int chan=0; chan<3; chan++) {
		for (int i=0; i<3; i++) {
		    if (histATWD[chip][chan][i] != null) histATWD[chip][chan][i].resetBins();
		}
	    }
	}

	for (int i=0; i<3; i++) {
	    if (histFADC[i] != null) histFADC[i].resetBins();
	}

	for (int chip=0; chip<2; chip++) {
	    if (ch0VsCh1[chip] != null) ch0VsCh1[chip].resetBins();
	    if (ch1VsCh2[chip] != null) ch1VsCh2[chip].resetBins();
	    if (fadcVsCh0[chip] != null) fadcVsCh0[chip].resetBins();
	    if (fadcVsCh1[chip] != null) fadcVsCh1[chip].resetBins();
	}

    }

    public synchronized Histogram getATWDHistogram(int chip, int chan, int bin, double factor) {
	Histogram h = histATWD[chip][chan][bin];
	if (h == null) return new BaselineHistogramATWD(chip, chan, bin);
	else return h.copy(factor);
    }

    public synchronized Histogram getFADCHistogram(int bin, double factor) {
	Histogram h = histFADC[bin];
	if (h == null) return new BaselineHistogramFADC(bin);
	else return h.copy(factor);
    }

    /**
     * Returns the stored histogram itself. An unknown histIndex or an unfilled slot gives a new
     * empty one.
     */
    public synchronized Histogram2D get2DHistogram(int chip, int histIndex) {
	Histogram2D h = null;
	if (histIndex == 0) h = ch0VsCh1[chip];
	else if (histIndex == 1) h = ch1VsCh2[chip];
	else if (histIndex == 2) h = fadcVsCh0[chip];
	else if (histIndex == 3) h = fadcVsCh1[chip];
	if (h == null) return new BaselineHistogram2D(chip, histIndex);
	else return h;
    }


    /**
     * Subclass of histogram defaulting to the ATWD parameters and a title.
     */
    public class BaselineHistogramATWD extends Histogram {
	private int chip;
	private int chan;
	private int sample;
	public BaselineHistogramATWD(int chip, int chan, int sample) {
	    super("", "Channel " + chan + "(" + (chip==0 ? "A" : "B") + ") Sample " + sample, "Counts", 59, -29.5, 29.5);
	    this.chip   = chip;
	    this.chan   = chan;
	    this.sample = sample;
	}
    }

    /**
     * Subclass of histogram defaulting to the FADC parameters and a title.
     */
    public class BaselineHistogramFADC extends Histogram {
	private int sample;
	public BaselineHistogramFADC(int sample) {
	    super("", "FADC Channel " + sample, "Counts", 59, -29.5, 29.5);
	    this.sample = sample;
	}
    }

    /**
     * Subclass of histogram2d defaulting to ATWD parameters and a title.
     */
    public class BaselineHistogram2D extends Histogram2D {
	private int chip;
	private int histIndex;
	public BaselineHistogram2D(int chip, int histIndex) {
	    super(59, -29.5, 29.5, 59, -29.5, 29.5);
	    this.chip = chip;
	    this.histIndex = histIndex;
	    if (histIndex == 0) {
		setX1Name("Channel 0 (" + (chip==0 ? "A" : "B") + ") Sample 0");
		setX2Name("Channel 1 (" + (chip==0 ? "A" : "B") + ") Sample 0");
	    } else if (histIndex == 1) {
		setX1Name("Channel 1 (" + (chip==0 ? "A" : "B") + ") Sample 0");
		setX2Name("Channel 2 (" + (chip==0 ? "A" : "B") + ") Sample 0");
	    } else if (histIndex == 2) {
		setX1Name("FADC Sample 0");
		setX2Name("Channel 0 (" + (chip==0 ? "A" : "B") + ") Sample 0");
	    } else if (histIndex == 3) {
		setX1Name("FADC Sample 0");
		setX2Name("Channel 1 (" + (chip==0 ? "A" : "B") + ") Sample 0");
	    }
	    setX1Units("Counts");
	    setX2Units("Counts");
	}
    }

    // Lookup tables used to decode the format bits of a buffer.
    private static int[] nSamplesDecoder   = new int[16];
    private static int[] sampleLengthDecoder = new int[16]; // 2 or 1
    static {
	// Bit 0 of a 4-bit code enables the channel, bit 1 selects 2-byte samples, and bits 2-3 pick
	// the count. For example, 15 gives 128 two-byte samples, and 7 gives 64.
	int[] nSamplesTable   = {0,32,64,16,128};
	for (int fourBits=0; fourBits<16; fourBits++) {
	    sampleLengthDecoder[fourBits] = 1 + ((fourBits & 2) >> 1);
	    if ((fourBits & 1) == 0) nSamplesDecoder[fourBits] = 0;
	    else nSamplesDecoder[fourBits] = nSamplesTable[1 + (fourBits >> 2)];
	}
    }

    // Method to decode and store bit params for buffer.
    // Returns newFormat.
    private static int decodeFormat(ByteBuffer buf, int[] nSamples, int[] sampleLength, int[] position) {
	// All getShort and getInt offsets here assume big-endian layout.
	if (buf.order() != ByteOrder.BIG_ENDIAN) throw new Error("ByteBuffer is LITTLE_ENDIAN, not prepared for that.");

    	// Nibbles: bits 0-3 channel 2, 4-7 channel 3, 8-11 channel 0, 12-15 channel 1. Bits 16-23
    	// are the FADC sample count.
    	int newFormat = buf.getInt(4) & 0xffffff;

	// FADC
	int nSamplesFADC = (newFormat >> 16) & 0xff;
	nSamples[4] = nSamplesFADC;
	sampleLength[4] = 2;

	// ATWD 0
	int ch0FormatCode = (newFormat >> 8) & 0xf;
	nSamples[0] = nSamplesDecoder[ch0FormatCode];
	sampleLength[0] = sampleLengthDecoder[ch0FormatCode];

	// ATWD 1
	int ch1FormatCode = (newFormat >> 12) & 0xf;
	nSamples[1] = nSamplesDecoder[ch1FormatCode];
	sampleLength[1] = sampleLengthDecoder[ch1FormatCode];

	// ATWD 2
	int ch2FormatCode = (newFormat >> 0) & 0xf;
	nSamples[2] = nSamplesDecoder[ch2FormatCode];
	sampleLength[2] = sampleLengthDecoder[ch2FormatCode];

	// ATWD 3
	int ch3FormatCode = (newFormat >> 4) & 0xf;
	nSamples[3] = nSamplesDecoder[ch3FormatCode];
	sampleLength[3] = sampleLengthDecoder[ch3FormatCode];

	// Position of each channel's waveform data.
	position[4] = 16;
	// Channel blocks follow the FADC back to back in order 0, 1, 2, 3. For example, 256 FADC
	// samples put channel 0 at byte 528.
	position[0] = position[4] + 2 * nSamplesFADC;
	position[1] = position[0] + nSamples[0] * sampleLength[0];
	position[2] = position[1] + nSamples[1] * sampleLength[1];
	position[3] = position[2] + nSamples[2] * sampleLength[2];

	return newFormat;
    }

    // Uncalibrated instance for static access.
    public static BaselineTracker dummy =  new BaselineTracker();
    /**
     * Leaves cal and all pedestals unset, so methods that read cal need an instance built from a
     * CalibratedDOM.
     */
    private BaselineTracker() {
    }
}
