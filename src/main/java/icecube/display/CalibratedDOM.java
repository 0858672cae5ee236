package icecube.display;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * The <code>CalibratedDOM</code> maintains the calibration data for a
 *   digital optical module (DOM), read from a domcal XML stream.
 *   It can decode and calibrate hit data.
 *
 * <p>Shifted ATWD and FADC signals are computed by four-point interpolation.
 *   The interpolation coefficients for each fractional shift are precomputed
 *   into <code>interpCoef</code> for speed.
 */


public class CalibratedDOM
{    
     public class Failure extends Exception {
        public Failure(String s) {
            super("domcal xml reader failed: " + s);
        }
    }


    public int dom_type = UNKNOWN_TYPE;

    public static final int UNKNOWN_TYPE = 0;
    public static final int OLD_TOROID   = 1;
    public static final int NEW_TOROID   = 2;
    public static final int DFL_REFERENCE = 3;


    private double[] secondsPerBin = new double[2];	/** seconds per bin, for 2 ATWD chips */

    /** Calibrated voltage -- pedestal-subtracted and linearized
     *  voltage array per sample.*/
    public double [][][] voltsPerCount = new double [2][3][128];    
    public double [][][] pedestalCount = new double [2][3][128];

    /** same things for the FADC.  The volts/count is a single number for all samples. */
    public double fadcVoltsPerCount, fadcPedestalCount;

    //Fields from DOMCal.xml file.
    public Long mbid;
    public double domcalVersion;
    public Date date;                  // Date DOM was calibrated.
    public double temperature;         // In Kelvin
    public Long runID;

    /** number of fractional shift steps in the interpolation coefficient table */
    private static final int nSubdivisions = 250;


    /** Shift the fitted pedestals by the difference between the given baseline offsets
     * and the offsets applied at the previous call.
     * @param baselineOffsets set of <code>BaselineOffset</code> objects; only those
     * matching this DOM's mbid are applied.
     */
    public void saveBaselineOffsets( Set baselineOffsets ) {
        // Changes the pedestals used by later fillVolts calls of every HitData of this DOM, but
        // not volts already cached for the current hit.
        Iterator it = baselineOffsets.iterator(); 
        while( it.hasNext() ) {
            BaselineOffset baselineOffset = (BaselineOffset) it.next();
            if (baselineOffset.mbid.equals(mbid)) {
                int chan = baselineOffset.chan;
                int chip = baselineOffset.chip;
                // Only the change since the last call is applied, so repeating the same set does
                // nothing. Offsets of 0.002 and then 0.003 shift the pedestals by 0.002/vpc and
                // then by 0.001/vpc.
                double dv = baselineOffset.dv - savedOffsets[chip][chan];
                for(int i=0; i<128; i++) {
                    double vpc = voltsPerCount[chip][chan][i];
                    // Bins with zero volts per count are skipped to avoid dividing by zero.
                    if (vpc != 0.)
                        pedestalCount[chip][chan][i] -= dv / vpc;
                }
                savedOffsets[chip][chan] = baselineOffset.dv;    
            }
        }
    }
    /**
     * Last applied offset per chip (0-1) and channel (0-2); starts at 0.
     */
    public double [][] savedOffsets = new double [2][3];          // Hard-coded max # chips and chans
    
    private int abs(int i) {return (i>=0)? i:-i;}

     private double tempSlope;            // Temporary storage for fit
     private double tempIntercept;
     private static final int FIT_MODEL_NONE = 0;
     private static final int FIT_MODEL_LINEAR = 1;
     private static final int FIT_MODEL_QUADRATIC = 2;
     private int tempFitModel = 0;
     private double tempCoef0;
     private double tempCoef1;
     private double tempCoef2;
    
     /** Fit in format
     <pre>
        <fit model=...."linear">
        <param name="slope" units="whatever">number here</param>
        <param name="intercept" units="something">number here</param>

        <fit model=...."quadratic">
        <param name="c0" units="whatever">number here</param>
        <param name="c1" units="something">number here</param>
        <param name="c2" units="something">number here</param>
     </pre>
     */
    private void readFit(BufferedReader in, boolean checkFormat) throws IOException , Failure
    {
         
        // Only the fields of the model read are updated, and the others keep values from an
        // earlier call; tempFitModel tells which set is current.
        tempFitModel = FIT_MODEL_NONE;

        String lineBuf = in.readLine();
        String [] lineTokens;
        if (lineBuf.indexOf("<fit model=\"linear\">") >= 0) {
            tempFitModel = FIT_MODEL_LINEAR;
            
            lineBuf = in.readLine(); 
            // Splitting <param name="slope">1.5</param> on quotes and angle brackets gives six
            // tokens: "", "param name=", "slope", "", "1.5", "/param". The number is token 4.
            lineTokens  = lineBuf.split("[\"<>]");
            if (checkFormat) {
                if (lineTokens.length != 6) throw new Failure("<param...> tag format doesn't match");
                if (!lineTokens[1].equals("param name=") || !lineTokens[2].equals("slope")
                    || !lineTokens[5].equals("/param")) 
                    throw new Failure("<param...> tag format doesn't match");
            }  
            tempSlope = Double.parseDouble(lineTokens[4]);
            
            lineBuf = in.readLine(); 
            lineTokens  = lineBuf.split("[\"<>]");
            if (checkFormat) {
                if (lineTokens.length != 6) throw new Failure("<param...> tag format doesn't match");
                if (!lineTokens[1].equals("param name=") || !lineTokens[2].equals("intercept")
                    || !lineTokens[5].equals("/param")) 
                    throw new Failure("<param...> tag format doesn't match");
            } 
            tempIntercept = Double.parseDouble(lineTokens[4]);
            
        } else if (lineBuf.indexOf("<fit model=\"quadratic\">") >= 0) {
            tempFitModel = FIT_MODEL_QUADRATIC;
            
            lineBuf = in.readLine(); 
            lineTokens  = lineBuf.split("[\"<>]");
            if (checkFormat) {
                if (lineTokens.length != 6) throw new Failure("<param...> tag format doesn't match");
                if (!lineTokens[1].equals("param name=") || !lineTokens[2].equals("c0")
                    || !lineTokens[5].equals("/param")) 
                    throw new Failure("<param...> tag format doesn't match");
            }  
            tempCoef0 = Double.parseDouble(lineTokens[4]);
            
            lineBuf = in.readLine(); 
            lineTokens  = lineBuf.split("[\"<>]");
            if (checkFormat) {
                if (lineTokens.length != 6) throw new Failure("<param...> tag format doesn't match");
                if (!lineTokens[1].equals("param name=") || !lineTokens[2].equals("c1")
                    || !lineTokens[5].equals("/param")) 
                    throw new Failure("<param...> tag format doesn't match");
            } 
            tempCoef1 = Double.parseDouble(lineTokens[4]);

            lineBuf = in.readLine(); 
            lineTokens  = lineBuf.split("[\"<>]");
            if (checkFormat) {
                if (lineTokens.length != 6) throw new Failure("<param...> tag format doesn't match");
                if (!lineTokens[1].equals("param name=") || !lineTokens[2].equals("c2")
                    || !lineTokens[5].equals("/param")) 
                    throw new Failure("<param...> tag format doesn't match");
            } 
            tempCoef2 = Double.parseDouble(lineTokens[4]);
            
        } else throw new Failure("<fit model...> doesn't say linear");
        
        // The regression-coeff line and </fit> are always consumed, whether or not they are
        // checked, so the reader ends just past the fit.
        lineBuf = in.readLine();
        if (checkFormat) if(lineBuf.indexOf("<regression-coeff>") < 0) 
            throw new Failure("<regression-coeff> tag doesn't match");
        
        lineBuf = in.readLine();
        if (checkFormat) if(lineBuf.indexOf("</fit>") < 0) 
            throw new Failure("missing </fit> token");
    }


    public class PeakInfo {
        public double peakVoltage;
        public double peakCharge;
        public double totalCharge;
        public int t50;
        public int t50First;
        public int tSPE;
        public int riseTime;
        public int fwhm;
    }

    private double pmtGain = 0.0;
    private int pmtVoltage;
    private boolean hvGainCalFound = false;
    private double gainVsHVIntercept;
    private double gainVsHVSlope;
    private int nominalHV; 
    private double nominalGain = 10000000;

    public double getPMTGain() { return pmtGain; }
    public int getPMTVoltage() {return pmtVoltage; }

    /** ATWD sample interval (seconds / sample), for example if it's 2 GHz, then return 5.0E-10.
     * @param chip 0 for ATWD A, 1 for ATWD B
     * @return time interval between ATWD samples, in seconds
     */
    public double getSecondsPerBin(int chip) {return secondsPerBin[chip]; }

    /** Returns the nominal PMT transit time, in seconds, for the current PMT voltage;
     * 0 if the voltage is not positive.
     */
    public double getNominalPMTTransitTime() {
	// 60 ns at 1500 V, growing as 1/√V: 375 V gives 120 ns.
	if (pmtVoltage <= 0) return 0.0;
	else return 1.0e-9*(60.0+60.0*(Math.sqrt(1500.0/pmtVoltage)-1));
    }

    /** Same as the full constructor, with the nominal FastADC reference DAC setting of 800. */
    public CalibratedDOM( InputStream in,
	int dacPmtFEPedestal,
	int dacATWD0TriggerBias, int dacATWD1TriggerBias,
	int pmtHVDac,String domID) throws IOException, Failure {
	// With 800, the reference term of the FADC pedestal is zero, so the pedestal depends only on
	// the front-end pedestal DAC.
	this(in,dacPmtFEPedestal,dacATWD0TriggerBias,dacATWD1TriggerBias,pmtHVDac,800,domID);
    }

    /** Constructor for a domcal InputStream object and parameters
     * that specify which sets of calibration constants to use.
     *
     * @param in InputStream of previously acquired domcal xml file from which to calibrate the DOM.
     * @param dacPmtFEPedestal DAC setting of the PMT front-end pedestal.
     * @param dacATWD0TriggerBias DAC setting for the ATWD 0 trigger bias.
     * @param dacATWD1TriggerBias DAC setting for the ATWD 1 trigger bias.
     * @param pmtHVDac  either the HV DAC setting used to obtain the data to be calibrated, 
     * or a negative number (&lt;0) that means use the nominal HV derived from the calibration stream.  
     * In the latter case the xml file must contain an hvGainCal section that gives the gain as a
     * function of HV.
     * @param dacFastADCRef DAC setting of the FastADC reference.
     * @param domID DOM identifier, used to determine the DOM type.
     * @throws IOException if something goes wrong with the InputStream
     * @throws Failure some other failure state
     */

    public CalibratedDOM( InputStream in,
	int dacPmtFEPedestal,
	int dacATWD0TriggerBias, int dacATWD1TriggerBias,
	int pmtHVDac,
	int dacFastADCRef,
	String domID
	) throws IOException, Failure {
	    dom_type = OLD_TOROID;
	    if (domID!= null && domID.length()==8) {
		if (domID.substring(0,6).equals("DFLREF")) dom_type = DFL_REFERENCE;
		String yearChar = domID.substring(2,3);
		try {
		    int year = Integer.parseInt(yearChar);
		    if (year >= 6) dom_type = NEW_TOROID;
		} catch (NumberFormatException ne) {
		    // Leave the dom_type alone
		}
	    }

//	 constants used by the calibration algorithms:

        final int nCh    = 3, // hardcoded max number of channels (0 through 2)
                nAtwd  = 2;  // hardcoded max atwd chips (0 through 1)
        String lineBuf; 
        final DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        
        // temporary place for data:
        double [][][] slope=new double [nAtwd][nCh+1][128];
        double [][][] intercept=new double [nAtwd][nCh+1][128];
        double [] ampGain=new double[nCh];
       
        
        // The DAC counts 2 per volt, so 2800 gives 1400 V. A negative DAC becomes the -1 marker,
        // which is replaced by nominalHV once the stream is read.
        pmtVoltage = pmtHVDac / 2;
        if (pmtHVDac < 0 ) pmtVoltage = -1;

	BufferedReader dis = new BufferedReader (new InputStreamReader (in) );
        
        String [] lineTokens;

        lineBuf = dis.readLine();
        if (lineBuf == null) throw new Failure("<domcal...> tag not found");
        lineTokens  = lineBuf.split("\"");
        // A header like <domcal version="6.1"> splits on quotes into exactly three tokens.
        if(lineTokens.length != 3) throw new Failure("<domcal version...> tag format doesn't match\n" + lineBuf);
        if (lineTokens[0].indexOf("<domcal version=") < 0 ||
            !lineTokens[2].equals(">")) throw new Failure("<domcal version...> tag format doesn't match\n" + lineBuf);
        if (lineTokens[1].equals("Unknown")) {
            //version not given
            domcalVersion = 0.0;
        } else {
            try {
                /* version number may have a form like "12.34.56" */
                int i;
                domcalVersion = 0.0;
                double multiplier = 1.0;
                String [] versionTokens = lineTokens[1].split("\\.");
                for (i=0; i<versionTokens.length; i++) {
                    // Each dotted part is worth a thousandth of the one before, so "12.34.56"
                    // becomes 12.034056. A part of 1000 or more overlaps the next part.
                    domcalVersion += Integer.parseInt(versionTokens[i]) * multiplier;
                    multiplier *= 1.0e-3;
                }
            } catch (NumberFormatException e) {
                throw new Failure("<domcal version...> parse error\n" + lineBuf);
            }
        }
        /* domcal versions before 5 need the baseline shape correction applied here. */
        if (domcalVersion < 5.0) {
            computeBaselineShapeCorrection();
        }
        
        //Find date.
        int p1, p2;
        while(true) {
            lineBuf = dis.readLine();
            if (lineBuf == null) throw new Failure("<date> tag not found");
            p1 = lineBuf.indexOf("<date>");
            p2 = lineBuf.indexOf("</date>");
            if (p1 >= 0) {
                // Requires text between the tags; 6 is the length of "<date>".
                if (p2 > p1+6) break;  //Found it
            }
        };
        try {
            date = dateFormat.parse(lineBuf.substring(p1+6, p2));
        } catch (Exception e) {
            throw new Failure("bad <date> tag, input line was:\n" + lineBuf);
        }
            
         // Find mbid
        while(true) {
            lineBuf = dis.readLine();
            if (lineBuf == null)   throw new Failure( "<domid> tag not found");
            p1 = lineBuf.indexOf("<domid>");
            if (p1 >= 0) break;
        }
        try {
            // The mbid is the 12 hex digits right after "<domid>", which is 7 characters long.
            mbid = new Long(Long.parseLong(lineBuf.substring(p1+7,p1+7+12),16));
        } catch (Exception e) {
            throw new Failure("bad mbid in <domid> tag, input line was:\n" + lineBuf);
        }
                
        
        // Find temperature (in Kelvin)
        while(true) { 
            lineBuf = dis.readLine();
            if (lineBuf == null) throw new Failure("<temperature...> tag not found");
            p1 = lineBuf.indexOf("<temperature format=\"Kelvin\">");
            p2 = lineBuf.indexOf("</temperature>");
            if (p1 >= 0) {
                // 29 is the length of the opening tag, so the value must not be empty.
                if (p2 > p1+29) break;  //Found it
            }
        };
        try {
            temperature = Double.parseDouble(lineBuf.substring(p1+29, p2));
        } catch (Exception e) {
            throw new Failure("bad <temperature...> tag, input line was:\n" + lineBuf);
        }

        // Date milliseconds plus the temperature times 1000, truncated; 253.15 K adds 253150.
        runID = new Long(date.getTime() + (long) (temperature*1000.0));
        
        // Find "<atwd";  
        do {
            lineBuf = dis.readLine();
            if (lineBuf == null)  throw new Failure("<atwd...> tag not found");
        } while (lineBuf.indexOf("<atwd") < 0);

        /* on first try of reading atwd fit format, check carefully the formatting,
         * but later try, skip the checking
         */
        boolean checkFormat = true; 
        
        //{1) read ATWD constants}:
        do {       
            //[a] read attributes for atwd:
            // + [atwd id="0" channel="0" bin="0">]

            lineTokens  = lineBuf.split("\"");
            // Only the first ATWD record is checked field by field; later records are parsed by
            // position alone.
            if (checkFormat) {
                if (lineTokens.length != 7) 
                    throw new Failure("<atwd...> tag format doesn't match");
            
                if (lineTokens[0].indexOf("<atwd id=") < 0 ||
                     !lineTokens[2].equals(" channel=") || 
                     !lineTokens[4].equals(" bin=") || 
                     !lineTokens[6].equals(">")) 
                    throw new Failure("<atwd...> tag format doesn't match");
            }
            
            int chip, chan, bin;

            // chip, chan and bin index the temporary arrays, which are sized for chip 0-1, channel
            // 0-3 and bin 0-127.
            chip= Integer.parseInt(lineTokens[1]);
            chan= Integer.parseInt(lineTokens[3]);
            bin = Integer.parseInt(lineTokens[5]);
     
            readFit (dis, checkFormat);
            
            // These are stored from tempSlope and tempIntercept whatever model was read, so a
            // quadratic record leaves the values of an earlier linear fit.
            slope[chip][chan][bin] = tempSlope;
            intercept[chip][chan][bin] = tempIntercept;
            
            if (Double.isNaN(tempSlope) || Double.isNaN(tempIntercept))
                throw new Failure("Slope or intercept for ATWD bin is not a number (NaN).");
            
            lineBuf = dis.readLine();  // "</atwd>"; 
            if (checkFormat && lineBuf.indexOf("</atwd>") < 0) 
                throw new Failure("missing </atwd> token");
            
            // The loop ends at the first line after </atwd> that is not another <atwd record, so
            // ATWD records must be contiguous.
            lineBuf = dis.readLine();
            checkFormat = false;
            
        } while  (lineBuf.indexOf("<atwd") >= 0);
        
        //{3) ATWD amplifier gain error:}
        {
            for (int i=0; i < nCh; i++) { 
                
                do {            
                    lineBuf = dis.readLine();  
                    if (lineBuf == null)  throw new Failure("<amplifier...> tag not found");
                } while (lineBuf.indexOf("<amplifier") < 0);
                
                lineTokens = lineBuf.split("\"");              
                // Channels may come in any order; each sets ampGain at its own index. A gain line
                // such as <gain error="0.01">-16.0</gain> splits into six tokens, with the value
                // at token 4.
                if (!lineTokens[0].endsWith("<amplifier channel="))
                    throw new Failure("<amplifier...> format doesn't match");
                int chan = Integer.parseInt(lineTokens[1]);
                
                lineBuf = dis.readLine();
                lineTokens = lineBuf.split("[<>\"]");
                if (lineTokens.length != 6)
                    throw new Failure("<gain...> format doesn't match");
                
                if (!lineTokens[1].equals("gain error=") || 
                    !lineTokens[5].equals("/gain") )
                    throw new Failure("<gain...> format doesn't match");
                ampGain[chan] = Double.parseDouble(lineTokens[4]);
                if (Double.isNaN(ampGain[chan])) throw new Failure("Gain for chan="+chan+
                    " is not a number (NaN).");
            }
        }
        
        //[4] atwd digitization frequency vs ATWD trigger bias
        {
            for(int i = 0; i < nAtwd; i++) {
               
                do {
                    lineBuf = dis.readLine();
                    if (lineBuf == null)  throw new Failure("<atwdfreq...> tag not found");
                } while (lineBuf.indexOf("<atwdfreq") < 0);
                
                lineTokens = lineBuf.split("\"");  
                if(lineTokens.length != 3) 
                   throw new Failure("<atwdfreq...> format doesn't match");
                // Either attribute name is accepted for the chip index.
                if (!lineTokens[0].endsWith("<atwdfreq chip=") &&
                    !lineTokens[0].endsWith("<atwdfreq atwd="))
                    throw new Failure("<atwdfreq...> format doesn't match");
                int chip= Integer.parseInt(lineTokens[1]); 
            
                readFit(dis, true); 
                int dacATWDxTriggerBias; 
                dacATWDxTriggerBias = (chip==0) ? dacATWD0TriggerBias : dacATWD1TriggerBias;
                if (tempFitModel == FIT_MODEL_LINEAR) {
                    if (Double.isNaN(tempSlope) || Double.isNaN(tempIntercept))
                        throw new Failure("Slope or intercept for atwd frequency fit is not a number (NaN).");
                    // A linear fit gives the rate in units of 20 MHz and a quadratic one in MHz;
                    // both become seconds per sample. A linear value of 15 gives 1/(15 × 20e6) ≈
                    // 3.33e-9 s.
                    secondsPerBin[chip] = 1.0/(tempSlope*dacATWDxTriggerBias + tempIntercept)/20.0e6;
                } else if (tempFitModel == FIT_MODEL_QUADRATIC) {
                    if (Double.isNaN(tempCoef0) || Double.isNaN(tempCoef1) || Double.isNaN(tempCoef2))
                        throw new Failure("Quadratic coef(s) for atwd frequency fit: not a number (NaN).");
                     secondsPerBin[chip] = 1.0/(tempCoef0 + dacATWDxTriggerBias*
                         (tempCoef1 + dacATWDxTriggerBias*tempCoef2))/1.0e6;
                }                
            }
        }

        //[5] baseline and hvGainCal:
        
        /* baselines come after the ATWD freq fits in the domcal datafile.
            * Read them here, so that the correct baseline can be selected for this HV
            */
        ArrayList allBaselines = new ArrayList();
        while (true) {
            lineBuf = dis.readLine();
            if (lineBuf == null) break;
            String lineBufTrimmed = lineBuf.trim();
            if (lineBufTrimmed.startsWith("<baseline") || lineBufTrimmed.startsWith("<hvGainCal")) {
                // Whitespace is collapsed and the line split on space, <, >, = and quote, so
                // <baseline voltage="1300"> puts the voltage at token 4.
                lineTokens = lineBuf.trim().replaceAll("\\s+", " ").split("[ <>=\"]");
                
                if (lineTokens.length < 2) continue;
                if (lineTokens[1].equalsIgnoreCase("baseline")) {
                    //  lineBuf is first line of baseline
                    try {
                        DOMCalBaseline bl = new DOMCalBaseline();
                        bl.hv = Integer.parseInt(lineTokens[4]);
                        while  (true) {
                            lineBuf = dis.readLine();
                            if (lineBuf == null)  throw new Failure("<baseline> tag not terminated with </baseline>");
                            lineTokens = lineBuf.trim().replaceAll("\\s+", " ").split("[ <>=\"]");
                            if (lineTokens[1].equalsIgnoreCase("/baseline")) break;
                            if (lineTokens[1].equalsIgnoreCase("base")) {
                                // <base atwd="0" channel="1" value="-0.002"/> splits into exactly
                                // 14 tokens, with the chip at 4, the channel at 8 and the value at
                                // 12.
                                if (lineTokens.length != 14) throw new Failure("<base...> tag not understood\n" + lineBuf); 
                                int chip = Integer.parseInt(lineTokens[4]);
                                int chan = Integer.parseInt(lineTokens[8]); 
                                bl.value[chip][chan] = Double.parseDouble(lineTokens[12]); 
                                if (Double.isNaN(bl.value[chip][chan]))
                                    throw new Failure("<baseline> value is not a number (NaN).");
                            }
                        }
                        // Every baseline is kept; the one closest to the PMT voltage is chosen
                        // once the HV is known.
                        allBaselines.add(bl);
                    } catch (NumberFormatException e) {
                        throw new Failure("<base...> tag had parse error\n" + lineBuf);
                    }
                }
                
                // A later <hvGainCal> replaces an earlier one.
                if (lineTokens[1].equalsIgnoreCase("hvGainCal")) {
                    readFit(dis, true);
                    if (Double.isNaN(tempSlope) || Double.isNaN(tempIntercept))
                        throw new Failure("Slope or intercept in <hvGainCal> fit is not a number (NaN).");
                    if (domcalVersion >= 6.0) {
                        gainVsHVIntercept = tempIntercept;
                        gainVsHVSlope = tempSlope;
                        // Inverts gain = V^slope · 10^intercept at nominalGain. For slope 7 and
                        // intercept -15, a gain of 1e7 gives about 1389 V.
                        nominalHV = (int) (Math.pow(10.0,-gainVsHVIntercept/gainVsHVSlope) * Math.pow(nominalGain, 1.0/gainVsHVSlope));
                    } else {
                        gainVsHVIntercept = tempIntercept + Math.log10(10000000.0/8600000.0);       //Rescale to nominal gain
                        gainVsHVSlope = tempSlope;
                        // Equals 1e7 × 1e7 / 8.6e6.
                        nominalGain = 1.1627906976744186e7;
                        nominalHV = (int) (Math.pow(10.0,-gainVsHVIntercept/gainVsHVSlope) * Math.pow(nominalGain, 1.0/gainVsHVSlope));
                    }
                    hvGainCalFound = true;
                }
            }
        }
       
        // This must follow the full scan, since the hvGainCal section may come after any baseline.
        if (pmtVoltage == -1) {
            if (!hvGainCalFound) throw new Failure("<hvGainCal> missing, need to specify PMT_HV_DAC explicitly");
            pmtVoltage = nominalHV;
        }
        
        // A voltage of 0 (DAC 0 or 1) falls back to nominalGain, as does a missing hvGainCal.
        if (pmtVoltage > 0) {
            if (hvGainCalFound) pmtGain = Math.pow(pmtVoltage, gainVsHVSlope) * Math.pow(10.0, gainVsHVIntercept);
            else pmtGain = nominalGain;
        } else {
            pmtGain = nominalGain;
        }
        
        // find baseline that's closest in pmtVoltage to the supplied 
        // for purposes of supplying constants for pedestals 

        DOMCalBaseline baseline = null;
	if (allBaselines.isEmpty()) {
	    baseline = null;
	    // Before version 5 baselines are optional, and baseV then stays 0.
	    if (domcalVersion >= 5.0) throw new Failure("<baseline...> tags expected but not found");
	} else {
	    // The strict comparison keeps the first of equally close baselines. A baseline 10000 V or
	    // more away is never chosen and leaves baseline null.
	    int dvmin = 10000;
	    Iterator it = allBaselines.iterator();
	    while (it.hasNext()) {
		DOMCalBaseline bl = (DOMCalBaseline) it.next();
		if (abs(bl.hv-pmtVoltage) >= dvmin) continue;
		dvmin = abs(bl.hv-pmtVoltage);
		baseline = bl;
	    }
	}
        

        // fill array voltsPerCount[][] with scaled gain
        // and pedestalCount[][] with scaled pedestal offset
	double biasV = (double)dacPmtFEPedestal * 5.0 / 4096.0;
        // biasV is the pedestal DAC as a fraction of 4096 times 5 V; 2130 gives 2.600 V.
        double baseV = 0.0;
        for (int chip=0; chip < nAtwd; chip++)
        
            for (int chan=0; chan < nCh; chan++) {
		// baseline is null if no baseline was found
		if(baseline != null)
		    baseV = baseline.value[chip][chan];
		// pedestal = (biasV+baseV - intercept)/slope + baselineShapeCorrection[chan][bin]
		// The baselineShapeCorrection is only nonzero for domcalVersion below 5.
                for (int bin=0; bin < 128; bin++){ 
                    // Volts are voltsPerCount · (raw - pedestalCount). ampGain must be non-zero
                    // for every channel, or that channel's row becomes infinite.
                    voltsPerCount[chip][chan][bin] = slope[chip][chan][bin] / ampGain[chan];
                    pedestalCount[chip][chan][bin] = 
                        baselineShapeCorrection[chan][bin] +
                        (biasV+baseV
                            - intercept[chip][chan][bin]) / slope[chip][chan][bin];
                }
            }

        // fill FADC voltage slope and intercept
	// hardcode these for now
        fadcVoltsPerCount = 8.347e-05;
        
        //Compute FADC pedestal offset
        fadcPedestalCount = 130.0 + 2.5*(dacFastADCRef-800) - 0.625*(dacPmtFEPedestal-2130);

        
        }

    /** constructor that doesn't load any data */
    private CalibratedDOM() {}

    /** Creates a decoder for hit waveform data.  Buffers given to it via
     * <code>useBuf</code> must be big-endian:
     *  <pre>
     *  bb.order(ByteOrder.BIG_ENDIAN);
     * </pre>
     */

    public HitData newHitData() {
        return new HitData();
    }

    

    /**
     * Decodes one hit at a time from the buffer given to useBuf, reading the enclosing DOM's
     * calibration at each call. Channels 0-3 are ATWD and 4 is FADC.
     */
    public class HitData {  
     
        // filled partially by useBuf()]
        private int lastFormat = -1;
        private int [] nSamples = new int [5];
        private int nSamplesFADC;
        private int [] sampleLength = new int [5],   
            position = new int [5]; 

        private ByteBuffer buf;   
        private int bufChip; 

        private double [][] volts = new double [5][]; // note:  NEED to make sure size is updated when nSamples[i] are.
        private boolean [] voltsFilled = new boolean [5]; 
        private boolean [] voltsSaturated = new boolean [5];
        private boolean [] voltsUnderflowed = new boolean [5];
        
        private PeakInfo [] peakInfo = new PeakInfo[5]; 
        private boolean [] peakInfoFilled = new boolean [5];
        
        /**
         * @return the enclosing CalibratedDOM object
         */
        public CalibratedDOM getCalibratedDOM() {
            return CalibratedDOM.this;
        }

        /** Tells the <code>HitData</code> object which waveform record 
         *  bytes to read for the current hit.  This method must be
         *  called before using other methods.
         * @param buf the <code>ByteBuffer</code> from which waveform 
         *  records are to be read.  The buffer must contain the
         *  waveform records for one hit and only those bytes.
         *  The <code>ByteBuffer</code> must have byte order
         *  set to <code>ByteOrder.BIG_ENDIAN</code>.
         */
        public void useBuf(ByteBuffer buf) {
            this.buf = buf; 
            
            // The chip select is bit 0 of byte 4. It picks calibration set A or B for every later
            // call on this hit.
            bufChip =  buf.get(4) & 0x1;  // chip select bit
        
	    // Cached volts and peak info belong to the previous hit and must be invalidated before
	    // anything reads the new buffer.
	    for(int chan=0; chan<=4; chan++)
		voltsFilled[chan] = peakInfoFilled[chan] = false;
            
            int newFormat = buf.getInt(4) & 0xFFFFFF;   // record format word bits 0-23
            
            // The volts arrays are reallocated only when the format changes. An array returned by
            // getVoltsArray is therefore reused and overwritten by the next hit of the same
            // format, and callers keeping it must copy it.
            if (newFormat != lastFormat) {
                lastFormat = decodeFormat(buf,nSamples,sampleLength,position);
                nSamplesFADC = nSamples[4];
                
                 for(int chan=0; chan<=4; chan++)
                      volts[chan] = new double [nSamples[chan]];   
            }
    }
        
        /**
         * @return the ByteBuffer containing the waveforms
         */
        public ByteBuffer getBuf() { 
            return buf;    
        }
        
        /**
         * @return The value of bit 0 in byte 4 of the record format word.
         *   Zero value of bit 0 means chip A, one value of bit 0 means chip B.
         */
        public int getChip() {
            if(buf == null) throw new Error("useBuf method was not called first.");
            return bufChip;
        }
        
        /**
         * @return the number of samples
         * @param chan the ATWD channel (0-3) or 4 for the FADC
         */
        public int getNSamples(int chan) { 
            if(buf == null) throw new Error("useBuf method was not called first.");
            return nSamples[chan];
        }
        
        
        /**
         * @return the sampling interval, in seconds.
         */
        public double getSecondsPerBin() { 
            if(buf == null) throw new Error("useBuf method was not called first.");
            return CalibratedDOM.this.secondsPerBin[bufChip];
        }
        
        // Volts-related public methods
        // *****************************************************************

        /** calculate the volts array if not done, store it, and
         * mark it as filled.
         * @param chan the channel to fill
         */
        private void fillVolts(int chan) {
            if(voltsFilled[chan]) return;
            // The channel is marked filled before reading, so an empty channel is also cached; for
            // an empty channel the saturation flags are not rewritten.
            voltsFilled[chan] = true;

            if(nSamples[chan] == 0) return; // no data to go through

            double[] out = volts[chan]; // point to the volts array to be filled
            int i,                      // index, counting the waveform samples backwards in time
            	bins,                   // calibration bin of the sample
                raw = 0;
            boolean saturationFlag = false; // set true if an ATWD is over-range
            boolean underflowFlag  = false; // set true if an ATWD is under-range

            // This moves the shared buffer position. isOverThreshold and getMaxADC reposition it
            // too, so no caller may rely on the position between calls.
            buf.position(position[chan]);     // get to the data for this channel
            
            
            if(chan < 3) {
                double [] vpc = voltsPerCount[bufChip][chan];
                double [] ped = pedestalCount[bufChip][chan];

                if(sampleLength[chan] == 1){
                    // one-byte samples
                    for(i = nSamples[chan]-1; i >= 0; i--) {  
                        // Samples are read newest-first relative to out. The first value read
                        // lands in out[n-1] and uses calibration bin 127-(n-1); with 32 samples,
                        // out[31] uses bin 96 and out[0] uses bin 127.
                        bins = 127-i;
                        raw = buf.get() & 0xFF; 			 // raw is a signed byte, get(), so bitmask!
                        out[i] = vpc[bins]*(raw - ped[bins]);
                        
                        // Flags use raw counts: 254 or more is over-range and 1 or less is
                        // under-range for one-byte samples.
                        if(raw >= 0xFE) saturationFlag = true;   // ATWD is over-range
                        if(raw <= 1) underflowFlag = true;       // ATWD is under-range
                    }
                }
                else
                    {
                        // two-byte samples
                        for(i = nSamples[chan]-1; i >= 0; i--) {                         
                            bins = 127-i;
                            raw = buf.getShort(); 
                            out[i] = vpc[bins] * (raw - ped[bins]);
                            // Two-byte samples are flagged at 1022 and above.
                            if(raw >= 0x3FE) saturationFlag = true;   
                            if(raw <= 1) underflowFlag = true;
                        }
                    }
            }
            else if(chan == 3) {
                // Channel 3 has no calibration row, so its output stays in raw counts, not volts.
                if(sampleLength[chan] == 1){
                    // one-byte samples
                    for(i = nSamples[chan]-1; i >= 0; i--) {  
                        bins = 127-i;
                        raw = buf.get() & 0xFF; 			 // raw is a signed byte, get(), so bitmask!

                        out[i] = raw;

                        if(raw >= 0xFE) saturationFlag = true;   // ATWD is over-range
                        if(raw <= 1) underflowFlag = true;       // ATWD is under-range
                    }
                }
                else
                    {
                        // two-byte samples
                        for(i = nSamples[chan]-1; i >= 0; i--) {                         
                            bins = 127-i;
                            raw = buf.getShort(); 

                            out[i] = raw;

                            if(raw >= 0x3FE) saturationFlag = true;   
                            if(raw <= 1) underflowFlag = true;
                        }
                    }
            }
            else if(chan == 4){
                double vpc = fadcVoltsPerCount;
                double ped = fadcPedestalCount;

                // This is the same offset decodeFormat stores in position[4]. FADC samples are two
                // bytes each and stored in forward time order.
                buf.position(16);              // fast adc record follows the header
                for(i = 0; i < nSamplesFADC; i++){                 
 		    raw = buf.getShort();
			out[i]=vpc*(raw-ped);
                        
                        if(raw >= 0x3FE) saturationFlag = true;         
                        if(raw <= 1) underflowFlag = true;       // FADC is under-range
                }
            }

            voltsSaturated[chan] = saturationFlag; 
            voltsUnderflowed[chan] = underflowFlag; 
        }
        
        /**
         * Fill and get the voltages for this channel.
         * @param chan the channel (0-3 for ATWD, 4 for FADC)
         * @return the voltage array.  
         */
        public double [] getVoltsArray(int chan) {
            if(chan < 0 || chan > 4)
                throw new IllegalArgumentException("invalid channel: " + chan);
            if(buf == null) throw new Error("useBuf method was not called first.");

            fillVolts(chan);
            return volts[chan];
        }
        
        /** Fill the array as for getVolts, and see whether any 
         * samples are near the top of the dynamic range.
         * @param chan the channel (0-3 for ATWD, 4 for FADC)
         */
        public boolean isSaturated(int chan) {
            if(chan < 0 || chan > 4)
                throw new IllegalArgumentException("invalid channel: " + chan);
            if(buf == null) throw new Error("useBuf method was not called first.");
        
            fillVolts(chan);
            return voltsSaturated[chan];
        }
        /** Fill the array as for getVolts, and see whether any 
         * samples are near the bottom of the dynamic range.
         * @param chan the channel (0-3 for ATWD, 4 for FADC)
         */
        public boolean isUnderflowed(int chan) {
            if(chan < 0 || chan > 4)
                throw new IllegalArgumentException("invalid channel: " + chan);
            if(buf == null) throw new Error("useBuf method was not called first.");
        
            fillVolts(chan);
            return voltsUnderflowed[chan];
        }


	/** <p>Routine which computes the shifted ATWD signal by four-point interpolation
	 * of the digitized waveform.</p>
         *
         * @param chan ATWD channel to process (must be one of 0,1,2,3).
         * @param dt time to shift the signal, in units of 0.1 ns.
         * @return The interpolated voltages for this hit on this channel, with
	 * zero extrapolation past the start of the waveform.  
         */

        public double [] getShiftedATWDSignal(int chan, long dt) {
            int shiftN;
            double sh;
            int shiftFracN;

            if(chan < 0 || chan > 3)
                throw new IllegalArgumentException("invalid channel");
            if(buf == null) throw new Error("useBuf method was not called first.");

	    fillVolts(chan);
            // The shift in samples. For dt = 25 (2.5 ns) at 3.3e-9 s per bin, sh is about 0.758,
            // giving shiftN = 0 and shiftFracN = 190.
            sh = dt * 1.0e-10 / CalibratedDOM.this.secondsPerBin[bufChip];
	    shiftN = (int) Math.floor(sh);
	    shiftFracN = (int) Math.floor( (sh-shiftN) * nSubdivisions + 0.5);
	    // Rounding reaches 250 for a fraction above 0.998. That is a whole extra sample, and
	    // interpCoef has no row 250.
	    if (shiftFracN == nSubdivisions) {shiftFracN = 0; shiftN ++;}

	    double c0, c1, c2, c3;	// interpolation coefficients
	    int v0Index;
    
	    v0Index = nSamples[chan]-1;
	    c0 = interpCoef[shiftFracN][0];
	    c1 = interpCoef[shiftFracN][1];
	    c2 = interpCoef[shiftFracN][2];
	    c3 = interpCoef[shiftFracN][3];

	    int nIn = nSamples[chan], nOut;	// vIndex counts down through the input samples, iOut down through the output
	    // Fewer than four samples cannot fill the four interpolation registers.
	    if (nIn < 4) return new double[0];
	    nOut = nIn + shiftN;
	    // A fraction over half a sample (125 of 250) adds one output bin.
	    if(shiftFracN > 125) nOut++;
	    if (nOut <= 0) return new double[0];
	    double [] out = new double [nOut];

	    double [] v = volts[chan];	// ATWD data for this shift-fn
	    double vd;
	    double vc;
	    double vb;
	    double va;		// vessels to hold the original data values during shifting
	    int vIndex;		// current index for the backwards data access to the original sample voltages
	    boolean vaOK, vbOK, vcOK, vdOK;
    
	    vIndex = v0Index;
	    int iIn, iOut;
	    iOut = nOut - 1;
	    // iIn starts at nIn, or at nIn + 1 when a bin was added. So vd is always past the end, vc
	    // is too when shiftFracN > 125, and va and vb always hold the last real samples once nIn
	    // >= 4.
	    iIn = nOut - shiftN;
	    vdOK = (iIn < nIn);
	    vd = vdOK ? v[vIndex--]:0.0;
	    iIn--;
	    vcOK = (iIn < nIn);
	    vc = vcOK ? v[vIndex--]:0.0;
	    iIn--;
	    vbOK = (iIn < nIn);
	    vb = vbOK ? v[vIndex--]:0.0;
	    iIn--;
	    vaOK = (iIn < nIn);
	    va = vaOK ? v[vIndex--]:0.0;
	    iIn--;

	    if (! (vaOK && vbOK) )  throw new Error("********\nbugs=true!\n********\nInterpolation logic error.");
	    // linear extrapolation of voltages beyond the right edge of the buffer
	    if (!vcOK) vc = vb + (vb - va);
	    if (!vdOK) vd = vc + (vc - vb);

        // The four registers rotate instead of shifting values. The register loaded last is the
        // earliest in time and takes c3, while c0 weights the latest.
        int cycle =0, nBaseSamples = 0;
	    for( ; iOut >= 0; iOut--)  {
		if (cycle == 0) {
		    out[iOut] = va*c3 + vb*c2 + vc*c1 + vd*c0;
		    cycle = 1;
		    if (iIn < 0) { 			// zero extrapolation.
			// After the input is used up, three zero samples are shifted in. On the fourth the
			// loop stops, and the leading out entries not yet reached stay 0.0 from allocation.
			if (++nBaseSamples >= 4) break; 
			    vd = 0.0; 
		    } else {
			vd = v[vIndex--]; 
			iIn--; 
		    }
		}
		else if (cycle == 1) {
		    out[iOut] = vd*c3 + va*c2 + vb*c1 + vc*c0;
		    cycle = 2;
		    if (iIn < 0) { 			// zero extrapolation.
			if (++nBaseSamples >= 4)  break; 
			    vc = 0.0; 
		    } else {
			vc = v[vIndex--]; 
			iIn--; 
		    }
		}
		else if (cycle == 2) {
		    out[iOut] = vc*c3 + vd*c2 + va*c1 + vb*c0;
		    cycle = 3;
		    if (iIn < 0) { 			// zero extrapolation.  
			if (++nBaseSamples >= 4) break; 
			    vb = 0.0; 
		    } else {
			vb = v[vIndex--]; 
			iIn--; 
		    }

		} else {//cycle == 3
		    out[iOut] = vb*c3 + vc*c2 + vd*c1 + va*c0;
		    cycle = 0;
		    if (iIn < 0) { 			// zero extrapolation.
			if (++nBaseSamples >= 4) break; 
			    va = 0.0; 
		    } else {
			va = v[vIndex--]; 
			iIn--; 
		    }
		}
	    }
	    return out;
        }	

	/** <p>Accumulates the shifted signals of ATWD channels 0-3 by four-point interpolation
	 * of the digitized waveforms.</p>

         * @param dt time to shift the signal, in units of 0.1 ns.
         * @param sum sums the voltages for each sample along each eventual output bin
         * @param navg counts the number of samples contributing to each of the above bins
         * @param bSum adds up the interpolation coefficients associated with each sample,
         *   for subsequent baseline subtraction
         */

        public void accumulateShiftedATWDSignal( double[][] sum, int[][] navg, double[][] bSum,
					    long dt ) 
        {
            int shiftN;
            double sh;
            int shiftFracN;
            double c0, c1, c2, c3;	// interpolation coefficients


	    // sum, navg and bSum need one row for each ATWD channel 0-3, and output bins at or past a
	    // row's length are dropped. Unlike getShiftedATWDSignal, a channel with fewer than four
	    // samples is skipped instead of ending the call.
	    if (buf == null) throw new Error("useBuf method was not called first.");

            sh = dt * 1.0e-10 / CalibratedDOM.this.secondsPerBin[bufChip];
	    shiftN = (int) Math.floor(sh);
	    shiftFracN = (int) Math.floor( (sh-shiftN) * nSubdivisions + 0.5);
	    if (shiftFracN == nSubdivisions) {shiftFracN = 0; shiftN ++;}
            c0 = interpCoef[shiftFracN][0];
            c1 = interpCoef[shiftFracN][1];
            c2 = interpCoef[shiftFracN][2];
            c3 = interpCoef[shiftFracN][3];

	    int nIn, nOut;	// vIndex counts down through the input samples, iOut down through the output
	    for(int chan = 0; chan < 4; chan++) {
		fillVolts(chan);

		nIn = nSamples[chan];
		if (nIn < 4) continue;
		nOut = nIn + shiftN;
		if(shiftFracN > 125) nOut++;
		if (nOut <= 0) continue;
	
		// protect the outer loop from extreme cases 
		double [] chanSum = sum[chan];
		int [] chanNavg = navg[chan];
		double [] chanBSum = bSum[chan];
		int iMax = chanSum.length;
		int [] nSamplesArray = nSamples;
		// A shift more than two bins past the row length would land nothing inside the row.
		if (shiftN > iMax + 2) continue;

		double [] v = volts[chan];		// ATWD data for this shift-fn
		double vd, vc, vb, va;		// vessels to hold the original data values during shifting
		int vIndex, iOut, iIn;				// current index for the backwards data access to the original sample voltages
		boolean vaOK, vbOK, vcOK, vdOK;
		boolean shorts = (sampleLength[chan] == 2);

		vIndex = nSamplesArray[chan]-1;
		iOut = nOut - 1;
		iIn = nOut - shiftN;

		vdOK = (iIn < nIn);
		vd = vdOK ? v[vIndex--]:0.0;
		iIn--;
		vcOK = (iIn < nIn);
		vc = vcOK ? v[vIndex--]:0.0;
		iIn--;
		vbOK = (iIn < nIn);
		vb = vbOK ? v[vIndex--]:0.0;
		iIn--;
		vaOK = (iIn < nIn);
		va = vaOK ? v[vIndex--]:0.0;
		iIn--;

		if (! (vaOK && vbOK) )  throw new Error("********\nbugs=true!\n********\nInterpolation logic error.");
		// linear extrapolation of voltages beyond the right edge of the buffer
		if (!vcOK) vc = vb + (vb - va);
		if (!vdOK) vd = vc + (vc - vb);

		int cycle = 0, nBaseSamples = 0;
		while (iOut >= 0) {
		    // tally the baseline coefficients of the zero-extrapolated samples
		    if (iOut < iMax && nBaseSamples != 0) {
			// bSum collects the total weight that fell on zero-filled samples: c3 after one zero,
			// c3 + c2 after two, c3 + c2 + c1 after three. A caller can then add baseline × bSum
			// back.
			chanBSum[iOut] += (nBaseSamples == 1)? c3:
				(nBaseSamples == 2)? c3+c2: c3+c2+c1;
		    }
		    if (cycle == 0) {
			if (iOut < iMax) {
			    chanSum [iOut] += va*c3 + vb*c2 + vc*c1 + vd*c0;
			    chanNavg [iOut] ++;
			}
			iOut--;
			cycle = 1;
			if (iIn >= 0) {
			    vd = v[vIndex];
			    iIn--; 
			    vIndex--;
			} else if (++nBaseSamples < 4) {
			    vd = 0.0;			// zero extrapolation
			} else break;
		    }
		    else if (cycle == 1) {
			if (iOut < iMax) {
			    chanSum [iOut] += vd*c3 + va*c2 + vb*c1 + vc*c0;
			    chanNavg [iOut] ++;
			}
			iOut--;
			cycle = 2;
			if (iIn >= 0) {
			    vc = v[vIndex]; 
			    iIn--; 
			    vIndex--;
			} else if (++nBaseSamples < 4) {
			    vc = 0.0;			// zero extrapolation
			} else break;
		    }
		    else if (cycle == 2) {
			if (iOut < iMax ) {
			    chanSum [iOut] += vc*c3 + vd*c2 + va*c1 + vb*c0;
			    chanNavg [iOut] ++;
			}
			iOut--;
			cycle = 3;
			if (iIn >= 0) {
			    vb = v[vIndex]; 
			    iIn--; 
			    vIndex--;
			} else if (++nBaseSamples < 4) {
			    vb = 0.0;			// zero extrapolation
			} else break;

		    } else {//cycle == 3
			if (iOut < iMax) {
			    chanSum [iOut] += vb*c3 + vc*c2 + vd*c1 + va*c0;
			    chanNavg [iOut] ++;
			}
			iOut--;
			cycle = 0;
			if (iIn >= 0) {
			    va = v[vIndex]; 
			    iIn--; 
			    vIndex--;
			} else if (++nBaseSamples < 4) {
			    va = 0.0;			// zero extrapolation
			} else break;
		    }
		}
		// Bins before the zero-filled run see only baseline, so each counts as one sample with
		// full baseline weight 1.0.
		for( ; iOut>=0; iOut--)  {
//		tally a 1.0 for the baseline coefficients of each sample:
		    if (iOut < iMax ) {
			chanNavg [iOut] ++;
			chanBSum[iOut] += 1.0; 
		    }
		}
	      }// loop on chan
        }
      
      /** <p>Accumulates the shifted FADC waveform by four-point interpolation
	 * of the digitized waveform.
         <br> The FADC sampling interval is <b>25 ns</b>.
         *
         * @param dt time to shift the signal, in units of 0.1 ns.
         * @param fadcSum sums the voltages for each sample along each eventual output bin
         * @param fadcNavg counts the number of samples contributing to each of the above bins
         * @param fadcBSum adds up the interpolation coefficients associated with each sample,
         *   for subsequent baseline subtraction
         */

      public void accumulateShiftedFADCSignal( double[] fadcSum, int[] fadcNavg, 
                                              double[] fadcBSum, long dt) {
          
	    if (buf == null) throw new Error("useBuf method was not called first.");
	    fillVolts(4);
		
	    // dt = 1000 (100 ns) gives sh = 4, shiftN = 4 and shiftFracN = 0, so FADC sample 0 lands
	    // in output bin 4.
	    double sh = dt * 0.004;                 // 250 units of 0.1 ns per FADC sample
	    int shiftN = (int) Math.floor(sh);
 	    int shiftFracN = (int) Math.floor((sh-shiftN) * nSubdivisions + 0.5);
             
	    if (shiftFracN == nSubdivisions) {shiftFracN = 0; shiftN ++;}

	    double c0,c1,c2,c3;

            c0 = interpCoef[shiftFracN][0];
            c1 = interpCoef[shiftFracN][1];
            c2 = interpCoef[shiftFracN][2];
            c3 = interpCoef[shiftFracN][3];
            
	    int nIn = nSamplesFADC;
	    if (nIn < 4) return;
            
	    int nOut = nIn + shiftN;
	    if(shiftFracN > 125) nOut++;
	    if (nOut <= 0) return;
	
	    int iMax = fadcSum.length; // protect the outer loop from extreme cases  
            if (shiftN > iMax + 2) return;
            // Unlike the ATWD path, this walks forward in time, from bin shiftN - 1 up to the
            // smaller of nOut and the array length.
            int iOutEnd = (nOut < iMax)? nOut:iMax;

	    double vpc = fadcVoltsPerCount; 
	    double ped = fadcPedestalCount;
            
            double [] v = volts[4];    // FADC data for this shift-fn

	    double vd;
	    double vc = 0.0;
	    double vb = 0.0;
	    double va = 0.0;		
		// vessels to hold the original data values during shifting
	    int vIndex=0, cycle = 0, nBaselineSamples = 3, nExtrapolated = 0;
	    int iIn, iOut;
	    // Bins below shiftN - 1 come before the waveform and count as pure baseline with weight
	    // 1.0.
	    iOut = shiftN - 1;

	    // Now construct the baseline subtraction wave
		for(int i=0;(i < iOut) && (i  < iOutEnd); i++)  {
//		tally a 1.0 for the initial sample coefficients:
		  fadcNavg [i] ++;
		  fadcBSum[i] += 1.0;
		}
	    vd = v[vIndex];
	    vIndex++;
	    for(iIn=0; iOut < iOutEnd; ) {

		if (cycle == 0) {
		    // A negative iOut, from a negative shift, still advances the registers but writes
		    // nothing.
		    if (iOut >= 0 ) {
                      fadcSum [iOut] += va*c3 + vb*c2 + vc*c1 + vd*c0;
                      fadcNavg [iOut] ++;	
                    }
                    if (nBaselineSamples>0) {
                      // This is the weight on the zero registers: c3 + c2 + c1 here, then c3 + c2,
                      // then c3, as real samples replace them.
                      if (iOut >= 0) fadcBSum[iOut] += c3+c2+c1;
                      nBaselineSamples--;
                    }
                  cycle = 1;
                  iOut++; iIn++;
                  if (iIn < nIn) {
                    va = v[vIndex];
                    vIndex++;
                  } else if( nExtrapolated < 2 ) {
                    nExtrapolated++;			// linear extrapolation
                    va = vd + (vd-vc);			
                  } else break;
		}
		else if (cycle == 1) {
		    if (iOut >= 0) {
                      fadcSum [iOut] += vb*c3 + vc*c2 + vd*c1 + va*c0;
                      fadcNavg [iOut] ++;	
                    }
                    if (nBaselineSamples>0) {
                      if (iOut >= 0) fadcBSum[iOut] += c3+c2;
                      nBaselineSamples--;
                    }
                  cycle = 2;
                  iOut++; iIn++;
                  if (iIn < nIn) {
                    vb = v[vIndex];
                    vIndex++;
                  } else if( nExtrapolated < 2 ) {
                    nExtrapolated++;			// linear extrapolation
                    vb = va + (va-vd);			
                  } else break;
		}
		else if (cycle == 2) {
		    if (iOut >= 0 ) {
                      fadcSum [iOut] += vc*c3 + vd*c2 + va*c1 + vb*c0;
                      fadcNavg [iOut] ++;	
                    }
                    if (nBaselineSamples>0) {
                      if (iOut >= 0) fadcBSum[iOut] += c3;
                      nBaselineSamples--;
                    }
                  cycle = 3;
                  iOut++; iIn++;
                  if (iIn < nIn) {
                    vc = v[vIndex];
                    vIndex++;
                  } else if( nExtrapolated < 2 ) {
                    nExtrapolated++;			// linear extrapolation
                    vc = vb + (vb-va);			
                  } else break;

		} else if (cycle == 3) {
		    if (iOut >= 0) {
                      fadcSum [iOut] += vd*c3 + va*c2 + vb*c1 + vc*c0;
                      fadcNavg [iOut] ++;	
                    }
                  cycle = 0;
                  iOut++; iIn++;
                  if (iIn < nIn) {
                    vd = v[vIndex];
                    vIndex++;
                  } else if( nExtrapolated < 2 ) {
                    nExtrapolated++;			// linear extrapolation
                    vd = vc + (vc-vb);			
                  }else break;
		}
	    }

          }

        /**
         * @param ch channel 0, 1, 2 or 4 (FADC)
         * @return the peak information for this channel, or null if there are fewer than 4 samples
         */
        public PeakInfo getPeakInfo(int ch) {
            if(ch < 0 || ch > 4 || ch == 3)
                throw new IllegalArgumentException("invalid channel " + ch);
            fillPeakInfo(ch);
            return peakInfo[ch];
        }

        /**
         * Finds the leading edge time of the waveform.
         * @param ch channel 0, 1, 2 or 4 (FADC)
         * @param value threshold above the first sample: in photoelectrons for units 1,
         *  as fraction of the peak height for units 2, in volts for units 3
         * @param units 1, 2 or 3, see above
         * @return the threshold crossing time, in units of 0.1 ns
         * @throws Failure if there are too few samples or the threshold is not crossed
         */
        public int getLeadingEdgeTime(int ch, double value, int units) throws Failure {
            if(ch < 0 || ch > 4 || ch == 3)
                throw new IllegalArgumentException("invalid channel " + ch);
            if(units < 1 || units > 3)
                throw new IllegalArgumentException("invalid units " + units);

            int n = nSamples[ch];
            // This check comes before fillVolts, so nSamples must be current from useBuf.
            if (n < 4) throw new Failure("not enough samples");
            fillVolts(ch);
            double [] v = volts[ch];
            double vStart = v[0];
            double vThreshold = 0.0;
            // Thresholds are measured from the first sample v[0], not from a fitted baseline.
            if (units == 3) {
                vThreshold = vStart + value;
            } else if (units == 1) {
                // Units 1 means photoelectrons, scaled by a per-dom_type factor and by pmtGain
                // relative to 1e7.
                vThreshold = vStart + value * (dom_type == NEW_TOROID ? 0.0045 : 0.0052) * pmtGain / 1E07;
            } else if (units == 2) {
                double vi = 0.0;
                double peakVoltage = -1000.0;
                for (int i = 0; i < n; i++) {
                    vi = v[i];
                    if (vi > peakVoltage) peakVoltage = vi;
                }
                vThreshold = vStart + value * (peakVoltage - vStart);
            }
            double spb = secondsPerBin[bufChip];
            double timeFactor = 1E10 * spb;
            double vLast = 0.0;
            for (int i = 0; i < n; i++) {
                double vi = v[i];
                if (vi >= vThreshold)
                    return (int) (0.5 + timeFactor * ((vThreshold - vi) / (vi - vLast) + i));
                vLast = vi;
            }
            throw new Failure("threshold crossing not found");
        }

        /** compute the peak information for this channel if not done yet */
        private void fillPeakInfo(int ch) {
            if(ch < 0 || ch > 4 || ch == 3)
                throw new IllegalArgumentException("invalid channel " + ch);
            if (peakInfoFilled[ch]) return;
            // The channel is marked first, so one with fewer than four samples caches null.
            peakInfoFilled[ch] = true;

            int n = nSamples[ch];
            if (n < 4) {
                peakInfo[ch] = null;
                return;
            }
            fillVolts(ch);
            double [] v = volts[ch];
            double vStart = v[0];
            // half of a single photoelectron amplitude above the start
            double vSPE = vStart + 0.5 * (dom_type == NEW_TOROID ? 0.0045 : 0.0052) * pmtGain / 1E07;
            double vi = 0.0;
            double peakVoltage = -1000.0;
            double firstPeakVoltage = 0.0;
            boolean firstPeakDone = false;
            if (ch != 0) firstPeakDone = true;
            int peakIndex = -1;
            double sumAll = 0.0;
            for (int i = 0; i < n; i++) {
                vi = v[i];
                if (vi > peakVoltage) {
                    peakVoltage = vi;
                    peakIndex = i;
                }
                // Only channel 0 tracks a first peak: the running maximum once it exceeds vSPE and
                // a later sample drops below half of it. Other channels, and channel 0 with no
                // such drop, use the overall peak.
                if (!firstPeakDone && peakVoltage > vSPE && vi < 0.5 * peakVoltage) {
                    firstPeakDone = true;
                    firstPeakVoltage = peakVoltage;
                }
                sumAll += vi;
            }
            if (!firstPeakDone) firstPeakVoltage = peakVoltage;
            // A peak at sample 0 has no rising edge. vStart becomes 0 for v[0] >= 0, or 2·v[0]
            // below that (v[0] = -0.01 gives -0.02), which puts the thresholds under the peak so
            // the search at sample 0 can cross them.
            if (peakIndex <= 0) vStart = v[0] - Math.abs(v[0]);

            double sumPeak = 0.0;
            // Peak charge sums the 13 samples from peakIndex - 4 to peakIndex + 8, clipped to the
            // waveform.
            int leftEdge = peakIndex - 4;
            int rightEdge = peakIndex + 8;
            double v20 = vStart + 0.2 * (peakVoltage - vStart);
            double v50 = vStart + 0.5 * (peakVoltage - vStart);
            double v80 = vStart + 0.8 * (peakVoltage - vStart);
            boolean lookingFor20 = true;
            boolean lookingFor50 = false;
            boolean lookingFor80 = false;
            double time20 = 0.0;
            double time50 = 0.0;
            double time80 = 0.0;
            double time50Falling = 0.0;
            boolean lookingForFirst50 = false;
            double vFirst50 = 0.0;
            double timeFirst50 = 0.0;
            boolean lookingForSPE = false;
            double timeSPE = 0.0;
            if (ch == 0) {
                // This keeps the SPE threshold at or below the 50% threshold, so it is crossed on
                // the rising edge.
                if (v50 < vSPE) vSPE = v50;
                lookingForSPE = true;
                vFirst50 = vStart + 0.5 * (firstPeakVoltage - vStart);
                lookingForFirst50 = true;
            }

            // rising edge, up to the peak
            double vLast = 0.0;
            for (int i = 0; i <= peakIndex; i++) {
                vi = v[i];
                if (i >= leftEdge) sumPeak += vi;
                if (lookingFor20 && vi > v20) {
                    lookingFor20 = false;
                    lookingFor50 = true;
                    time20 = (v20 - vi) / (vi - vLast) + i;
                }
                if (lookingFor50 && vi > v50) {
                    lookingFor50 = false;
                    lookingFor80 = true;
                    time50 = (v50 - vi) / (vi - vLast) + i;
                }
                if (lookingFor80 && vi > v80) {
                    lookingFor80 = false;
                    time80 = (v80 - vi) / (vi - vLast) + i;
                }
                if (lookingForSPE && vi > vSPE) {
                    lookingForSPE = false;
                    timeSPE = (vSPE - vi) / (vi - vLast) + i;
                }
                if (lookingForFirst50 && vi > vFirst50) {
                    lookingForFirst50 = false;
                    timeFirst50 = (vFirst50 - vi) / (vi - vLast) + i;
                }
                vLast = vi;
            }

            // falling edge, after the peak
            boolean lookingFor50Falling = true;
            if (peakIndex < n - 1) {
                for (int i = peakIndex + 1; i < n; i++) {
                    vi = v[i];
                    if (lookingFor50Falling) {
                        if (vi < v50) {
                            lookingFor50Falling = false;
                            time50Falling = (v50 - vi) / (vi - vLast) + i;
                        }
                        if (i <= rightEdge) sumPeak += vi;
                    } else {
                        if (i > rightEdge) break;
                        sumPeak += vi;
                    }
                    vLast = vi;
                }
            }
            // A waveform that never falls below 50% uses n as its falling time.
            if (lookingFor50Falling) time50Falling = n;

            // If any threshold is not met on the rising edge, the failure is reported, the
            // voltages are printed to stderr, and the missing times become 0.
            if (lookingFor20 || lookingFor50 || lookingFor80 || lookingForSPE || lookingForFirst50) {
                System.err.println("CalibratedDOM.getPmtPeakInfo unexpected failure (bugs==true).  Voltage list as follows:\n");
                for (int ii = 0; ii < nSamples[ch]; ii++)
                    System.err.println(v[ii]);
                String msg = "CalibratedDOM.getPmtPeakInfo unexpected failure,\nbugs==true.\nVolts array has been dumped on stderr.";
                new ShowMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
                if (lookingFor80) time80 = 0.0;
                if (lookingFor50) time50 = 0.0;
                if (lookingFor20) time20 = 0.0;
                if (lookingForSPE) timeSPE = 0.0;
                if (lookingForFirst50) timeFirst50 = 0.0;
            }

            peakInfo[ch] = new PeakInfo();
            double spb = secondsPerBin[bufChip];
            double timeFactor = 1E10 * spb;      // times in units of 0.1 ns
            peakInfo[ch].peakVoltage = peakVoltage;
            // Charge is the volt sum times seconds per bin, divided by 43.0, by the elementary
            // charge and by pmtGain.
            peakInfo[ch].peakCharge = sumPeak / 43.0 * spb / 1.602e-19 / pmtGain;
            peakInfo[ch].totalCharge = sumAll / 43.0 * spb / 1.602e-19 / pmtGain;
            // All times are in units of 0.1 ns. riseTime spans the 20% to 80% crossings, and fwhm
            // spans the rising and falling 50% crossings.
            peakInfo[ch].t50 = (int) (0.5 + timeFactor * time50);
            peakInfo[ch].t50First = (int) (0.5 + timeFactor * timeFirst50);
            peakInfo[ch].tSPE = (int) (0.5 + timeFactor * timeSPE);
            peakInfo[ch].riseTime = (int) (0.5 + timeFactor * (time80 - time20));
            peakInfo[ch].fwhm = (int) (0.5 + timeFactor * (time50Falling - time50));
        }

        /**
         * @param chan ATWD channel 0-2
         * @param threshold raw count threshold
         * @return true if any raw sample is at or above the threshold
         */
        public boolean isOverThreshold(int chan, int threshold) {
            if(chan < 0 || chan > 2)
                throw new IllegalArgumentException("invalid channel");
            if(buf == null) throw new Error("useBuf method was not called first.");

            // Reads raw counts straight from the buffer and leaves its position moved.
            buf.position(position[chan]);
            if(sampleLength[chan] == 1) {
                for(int i = nSamples[chan]-1; i >= 0; i--) {
                    if((buf.get() & 0xFF) >= threshold) return true;
                }
            } else {
                for(int i = nSamples[chan]-1; i >= 0; i--) {
                    if(buf.getShort() >= threshold) return true;
                }
            }
            return false;
        }

        /**
         * @param chan ATWD channel 0-3
         * @return the maximum raw sample value, or -1 if there are no samples
         */
        public int getMaxADC(int chan) {
            if(chan < 0 || chan > 3)
                throw new IllegalArgumentException("invalid channel");
            if(buf == null) throw new Error("useBuf method was not called first.");

            buf.position(position[chan]);
            int max = -1;
            if(sampleLength[chan] == 1) {
                for(int i = nSamples[chan]-1; i >= 0; i--) {
                    int raw = buf.get() & 0xFF;
                    // -1 survives only when the channel has no samples.
                    if(raw >= max) max = raw;
                }
            } else {
                for(int i = nSamples[chan]-1; i >= 0; i--) {
                    int raw = buf.getShort();
                    if(raw >= max) max = raw;
                }
            }
            return max;
        }

        /**
         * @param chan ATWD channel 0-2
         * @return the volts per count for each sample of this hit
         */
        public double [] getVoltsPerCount(int chan) {
            if(chan < 0 || chan > 2)
                throw new IllegalArgumentException("invalid channel");
            if(buf == null) throw new Error("useBuf method was not called first.");

            double [] vpc = voltsPerCount[bufChip][chan];
            double [] out = new double [nSamples[chan]];
            // Uses the same reversed bin mapping as fillVolts.
            for(int i = nSamples[chan]-1; i >= 0; i--)
                out[i] = vpc[127-i];
            return out;
        }

        /**
         * @param chan ATWD channel 0-2
         * @return the pedestal counts for each sample of this hit
         */
        public double [] getPedestalCount(int chan) {
            if(chan < 0 || chan > 2)
                throw new IllegalArgumentException("invalid channel");
            if(buf == null) throw new Error("useBuf method was not called first.");

            double [] ped = pedestalCount[bufChip][chan];
            double [] out = new double [nSamples[chan]];
            for(int i = nSamples[chan]-1; i >= 0; i--)
                out[i] = ped[127-i];
            return out;
        }
    }

    /** interpolation coefficients for each fractional shift step */
    private static double [][] interpCoef = new double [nSubdivisions][4];
    /**
     * Built without a stream, so all its calibration arrays are zero and pmtGain is 0.
     */
    public static CalibratedDOM dummy;

    private double [][] baselineShapeCorrection = new double [3][128];
    private static int [] nSamplesDecoder;      // number of samples per 4-bit channel format code
    private static int [] sampleLengthDecoder;  // bytes per sample per 4-bit channel format code

    static {
        // Static initializers run in textual order, so interpCoef must stay declared above this
        // block or the table would still be null here. Each row holds the four weights for a shift
        // of shiftFracN/nSubdivisions of a sample.
        for (int shiftFracN = 0; shiftFracN < nSubdivisions; shiftFracN++) {
            double shiftFrac = shiftFracN / (double) nSubdivisions;
            for (int i = 0; i < 4; i++) {
                double x = i - 1.0 - shiftFrac;
                double x2 = x * x;
                double term2 = 1.0 - 0.25 * x2;
                double term3 = 1.0 - 0.125 * x2;
                // The kernel is 1 at x = 0 and 0 at x = ±1 and ±2. For shiftFracN = 0, x runs -1,
                // 0, 1, 2 and the row is {0, 1, 0, 0}, so a whole-sample shift copies samples
                // unchanged.
                interpCoef[shiftFracN][i] = (1.0 - x2) * term2 * term2 * term3 * term3 / (1.0 + 0.34375 * x2);
            }
        }
        dummy = new CalibratedDOM();
        nSamplesDecoder = new int [16];
        sampleLengthDecoder = new int [16];
        int [] nSamplesTable = {0, 32, 64, 16, 128};
        for (int fourBits = 0; fourBits < 16; fourBits++) {
            // Bit 0 of a channel code enables the channel, bit 1 selects two-byte samples, and
            // bits 2-3 pick the count from nSamplesTable offset by one. Code 0xB gives 16 two-byte
            // samples, code 0xD gives 128 one-byte samples, and any even code gives 0 samples.
            sampleLengthDecoder[fourBits] = 1 + ((fourBits & 2) >> 1);
            if ((fourBits & 1) == 0) nSamplesDecoder[fourBits] = 0;
            else nSamplesDecoder[fourBits] = nSamplesTable[(fourBits >> 2) + 1];
        }
    }

    /** baseline shape correction used for domcal versions below 5 */
    private void computeBaselineShapeCorrection() {
        for (int i = 0; i < 128; i++) {
            // Indexed 127 - i, matching the reversed bin order used in fillVolts.
            baselineShapeCorrection[0][127 - i] = -4.058 + 1.6483 * Math.exp(-i / 40.88);
            baselineShapeCorrection[1][127 - i] = -1.606 - 0.003417 * i;
            baselineShapeCorrection[2][127 - i] = -1.765 - 0.006168 * i;
        }
    }

    private class DOMCalBaseline {
        double [][] value = new double [2][3];
        int hv;
    }

    /** Decodes the record format word at byte 4 of the buffer into the number of samples,
     * sample length and buffer position of each channel.
     * @return the 24-bit record format word
     * @throws Error if the ByteOrder is not BIG_ENDIAN
     */
    private static int decodeFormat(ByteBuffer buf, int [] nSamples, int [] sampleLength, int [] position) {
        // This check runs only when the format word changes, because useBuf skips decoding for a
        // repeated format.
        if (buf.order() != ByteOrder.BIG_ENDIAN)
            throw new Error("ByteBuffer is LITTLE_ENDIAN, not prepared for that.");
        // Only the low three bytes (buffer bytes 5-7) form the format; byte 4 carries the
        // chip-select bit that useBuf reads.
        int newFormat = buf.getInt(4) & 0xFFFFFF;
        // Bits 16-23 give the FADC sample count, 0-255. The ATWD codes sit at bits 8-11 (ch 0),
        // 12-15 (ch 1), 0-3 (ch 2) and 4-7 (ch 3).
        int nSamplesFADC = newFormat >> 16 & 0xFF;
        nSamples[4] = nSamplesFADC;
        sampleLength[4] = 2;
        int ch0FormatCode = newFormat >> 8 & 0xF;
        nSamples[0] = nSamplesDecoder[ch0FormatCode];
        sampleLength[0] = sampleLengthDecoder[ch0FormatCode];
        int ch1FormatCode = newFormat >> 12 & 0xF;
        nSamples[1] = nSamplesDecoder[ch1FormatCode];
        sampleLength[1] = sampleLengthDecoder[ch1FormatCode];
        int ch2FormatCode = newFormat & 0xF;
        nSamples[2] = nSamplesDecoder[ch2FormatCode];
        sampleLength[2] = sampleLengthDecoder[ch2FormatCode];
        int ch3FormatCode = newFormat >> 4 & 0xF;
        nSamples[3] = nSamplesDecoder[ch3FormatCode];
        sampleLength[3] = sampleLengthDecoder[ch3FormatCode];
        // FADC record follows the 16-byte header, the ATWD channels follow it in order
        position[4] = 16;
        // Records are packed back to back in the order FADC, 0, 1, 2, 3. With 255 FADC samples and
        // 128 two-byte samples on channel 0, channel 0 starts at 526 and channel 1 at 782.
        position[0] = 16 + 2 * nSamplesFADC;
        position[1] = position[0] + nSamples[0] * sampleLength[0];
        position[2] = position[1] + nSamples[1] * sampleLength[1];
        position[3] = position[2] + nSamples[2] * sampleLength[2];
        return newFormat;
    }
}
