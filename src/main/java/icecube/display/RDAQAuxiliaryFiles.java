package icecube.display;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.JOptionPane;

/*
 * Class for retrieving the most recent Domcal and Hardware
 * records available before a given date.
 */
public class RDAQAuxiliaryFiles {

  private DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
  private Pattern monFilePattern = Pattern.compile("monitoring-\\d{8}-\\d{6}.dat");
  private Pattern domcalFilePattern = Pattern.compile("domcal-\\d{8}-\\d{6}.zip");
  private Pattern domcalZipEntryPattern = Pattern.compile("domcal_[0-9a-fA-F]{12}.xml");

  private SortedMap monFiles = new 
    TreeMap<Date, File>();
  private Map hardwareStateReaderMap = 
    new HashMap();
  private SortedMap domcalFiles = new 
    TreeMap<Date, File>();
  private Map domcalSetMap = 
    new HashMap();

  public RDAQAuxiliaryFiles() {
    // A missing rdaq directory leaves both maps empty: getHardwareStateReader then throws and
    // getCalibratedDOM returns null.
    File rdaqDirectory = new File(DOMDisplay.domdisplayDirectory,"rdaq");
    if (!rdaqDirectory.exists()) return;
    if (!rdaqDirectory.isDirectory()) return;
    File[] rdaqDirectoryFiles = rdaqDirectory.listFiles();
    if (rdaqDirectoryFiles != null)
      for (int i = 0; i < rdaqDirectoryFiles.length; i++) {
	File f = rdaqDirectoryFiles[i];
	String filename = f.getName();
	// Names failing the pattern or the date parse are reported and skipped; other names are
	// ignored silently.
	if (filename.startsWith("monitoring") && 
	    filename.endsWith(".dat")) try { 
	  if (!monFilePattern.matcher(filename).matches()) throw new Exception(); 
	  // Skips the 11 characters of "monitoring-" to leave the 15-character yyyyMMdd-HHmmss part.
	  // Two files with the same time keep whichever is listed last.
	  Date date = 
	    df.parse(filename.substring(11,26));
	  monFiles.put(date, f);
	}
	catch (Exception e) {
	  new 
	    ShowMessageDialog
	    (null,
	     f.getAbsolutePath()+" has invalid date, will be ignored."+
	     " \nDate should be encoded in name as monitoring-YYYYMMDD-HHMMSS.dat.",
	     "Warning",
	     JOptionPane.WARNING_MESSAGE
	     );
	} 
	else if (filename.startsWith("domcal") && 
		 filename.endsWith(".zip")) try {
	  if (!domcalFilePattern.matcher(filename).matches()) throw new Exception(); 
	  // "domcal-" is 7 characters, so 7..22 is the time stamp.
	  Date date = 
	    df.parse(filename.substring(7,22));
	  domcalFiles.put(date, f);
	}
	catch (Exception e) {
	  new 
	    ShowMessageDialog
	    (null,
	     f.getAbsolutePath()+" has invalid date, will be ignored."+
	     " \nDate should be encoded in name as domcal-YYYYMMDD-HHMMSS.zip.",
	     "Warning",
	     JOptionPane.WARNING_MESSAGE
	     );
	}
      }
  }
      
  public HardwareStateReader getHardwareStateReader(Date date) throws IOException {
    // headMap excludes its key, so a file stamped exactly at date is not used; the latest strictly
    // earlier one is.
    SortedMap olderMonFiles = monFiles.headMap(date);
    if (olderMonFiles.size() == 0) throw new IOException("No monitoring file available.");
    File monFile = (File) olderMonFiles.get(olderMonFiles.lastKey());
    HardwareStateReader hsr = null;
    // The lock keeps two threads from opening the same file; the cache is keyed by file, so all
    // dates resolving to it share one reader.
    synchronized (hardwareStateReaderMap) {
      hsr = 
	(HardwareStateReader) hardwareStateReaderMap.get(monFile);
      if (hsr==null) {
	// OK, at this point we'll have to try to open the file.
	// On failure an empty reader is stored so the file is not
	// read again next time around.
	InputStream monStream = null;
	try {
	  monStream = new BufferedInputStream(new FileInputStream(monFile));
	}
	catch (Exception e ) {
	  String msg = 
	    "Error opening mon stream file\n"+
	    monFile.getAbsolutePath()+"\n"+
	    e.getClass().getName()+"\n";
	  if (e.getMessage()!=null) msg+= e.getMessage();
	  // Only the first call throws; later calls for this file return the placeholder reader
	  // without error.
	  hardwareStateReaderMap.put(monFile, new HardwareStateReader(null));
	  throw new IOException(msg);
	}
	try {
	  hsr = new HardwareStateReader(monStream);
	}
	catch (Exception e ) {
	  String msg = 
	    "Error in processing mon stream file\n"+
	    monFile.getAbsolutePath()+"\n"+
	    e.getClass().getName()+"\n";
	  if (e.getMessage()!=null) msg+= e.getMessage();
	  hardwareStateReaderMap.put(monFile, new HardwareStateReader(null));
	  throw new IOException(msg);
	}
	finally {
	  monStream.close();
	}
	hardwareStateReaderMap.put(monFile, hsr);
      }
    }
    return hsr;
  }

  /**
   * Returns the calibration for mbid from the latest domcal zip before date, or null if there is
   * none or the cached set lacks it.
   */
  public CalibratedDOM getCalibratedDOM(Long mbid, 
					Date date,
					ErrorField errorField,
					Stopper stopper
					) 
    throws Failure 
  {
    SortedMap olderDomcalFiles = domcalFiles.headMap(date);
    if (olderDomcalFiles.size() == 0) return null;
    File domcalZipFile = (File) olderDomcalFiles.get(olderDomcalFiles.lastKey());
    Map domcalSet = null;
    // The lock is held while the whole zip is read; other callers wait.
    synchronized (domcalSetMap) {
      domcalSet = 
	(Map) domcalSetMap.get(domcalZipFile);
      if (domcalSet==null) {
	domcalSet = new HashMap();
	// The set is cached before it is filled, so after any failure except an abort later calls
	// reuse whatever it holds and never read the zip again.
	domcalSetMap.put(domcalZipFile, domcalSet);
	HardwareStateReader hsr = null;
	// We first need to extract the DOM configuration parameters associated
	// with this domcal file to apply to the files and store them in 
	// the set
	try {
	  hsr = getHardwareStateReader(date);
	}
	catch (IOException e) {
	  String msg = 
	    "Could not extract DOM configurations from mon stream.\n";
	  if (e.getMessage()!=null) msg+= e.getMessage();
	  throw new Failure(msg);
	}
	if (hsr==null) throw new Failure
	  ("Could not find mon stream specifying DOM configuration parameters.");
	// OK, let's try opening the zip file. Any error reading it
	// is reported as a Failure.
	try {
	errorField.addMessage("Reading "+domcalZipFile.getName()+"...\n");
	try (ZipFile zipFile = new ZipFile(domcalZipFile)) {
	Enumeration zipEntryList = zipFile.entries();
	while (zipEntryList.hasMoreElements()) {
	  if (stopper.getAbortFlag()) {
	    // On abort the entry is dropped so a later call starts over.
	    domcalSetMap.remove(domcalZipFile);
	    throw new Failure("Abort requested.");
	  }
	  ZipEntry zipEntry = (ZipEntry) zipEntryList.nextElement();
	  String entryName = zipEntry.getName();
	  if (domcalZipEntryPattern.matcher(entryName).matches()) {
	    // Characters 7..19 are the 12 hex digits after "domcal_".
	    Long zipEntryMBID = 
	      DOMNames.stringToLong(entryName.substring(7,19));
	    String zipEntryDomID = 
	      DOMDisplay.domNames.domID(zipEntryMBID);
	    // Here we parse the domcal data...
	    // Any previously found copy for the same mbid is overwritten.
	    // Now we use the hardware state reader object to find the associated
	    // pmt base hv values to apply to the threshold cal curves
	    // -- has to be != NULL at this point
	    HardwareStateReader.EventRecord eventRecord = 
	      hsr.getEventRecord(zipEntryMBID);
	    // First check if DOM is in the HW state records; an entry for a DOM
	    // absent from them is skipped, so lookups for it return null.
	    if (eventRecord==null)	continue;
	    else {
	      // A bad entry only yields a warning below; the other entries are still read.
	      try {
		CalibratedDOM cal = new 
		  CalibratedDOM
		  (new BufferedInputStream(zipFile.getInputStream(zipEntry)),
		   eventRecord.dac_pmt_fe_pedestal,
		   eventRecord.dac_atwd0_trigger_bias,
		   eventRecord.dac_atwd1_trigger_bias,
		   eventRecord.pmt_base_hv_set_value,
		   eventRecord.dac_fast_adc_ref,
		   zipEntryDomID
		   );
		domcalSet.put(zipEntryMBID, cal);
	      }
	      catch (Exception ee) {
		// This entry's data may be bad;
		// we report it & skip this mbid
		String msg = 
		  "Could not open or read "+entryName+" in "+	      
		  domcalZipFile.getAbsolutePath()+"\n";
		if ((ee.getMessage()!=null) && (!ee.getMessage().equals("")))
		  msg+=ee.getMessage();
		errorField.addWarningMessage(msg);
	      }
	    }
	  }
	}
	}
	errorField.addMessage("...domcal processing finished\n");
      }
      catch (Exception e ) {
	// Failures thrown inside the loop, including the abort, land here and are rewrapped with the
	// zip path and class name prepended.
	String msg = 
	  "Error in processing domcal zip file\n"+
	  domcalZipFile.getAbsolutePath()+"\n"+
	  e.getClass().getName()+"\n";
	if (e.getMessage()!=null) msg+= e.getMessage();
	throw new Failure(msg);
      }
    }
    }
    return (CalibratedDOM) domcalSet.get(mbid);
  }

  /**
   * Non-static, so instances need an enclosing RDAQAuxiliaryFiles.
   */
  public class Failure extends Exception {
    public Failure(String s) {super(s);}
    }
  }
