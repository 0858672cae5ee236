/*
 * Runs are queued for analysis and processed one at a time on a background reader thread, while
 * Swing shows their progress, messages and a summary table. The event thread calls one of the two
 * add overloads, which checks a TestDAQ run directory or finds the tcal and monitoring archives of
 * an RDAQ run. It then works out the sync and pulser settings and appends the run to runInfoList
 * under that list's lock. The reader thread, started by the constructor, takes entries by the
 * index nextRun and calls the matching processNextRun. That builds per-MBID calibration and
 * baseline maps, calls newRun on every collector, and reads the streams in the order tcal, extern
 * or mon, then hits. The two threads share abortFlag, resetFlag and runInfoList, and reset()
 * blocks until the reader thread has finished its cleanup and cleared resetFlag.
 */
package icecube.display;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * The panel is the frame's content pane and is also the Runnable that readerThread executes, so
 * the GUI side and the processing side share every field below.
 */
public class RunSet extends JPanel implements Runnable, Stopper, DisplayWindow {

    // may be set/accessed by other threads
    public JFrame frame;
    /**
     * Created and started in the constructor; set to null by abort() while holding this object's
     * lock.
     */
    private Thread readerThread = null;
    /**
     * Set only by abort(). Once true, the run() loop ends and each processing step returns at its
     * next flag check.
     */
    private boolean abortFlag = false;
    /**
     * Set by reset() on the event thread and cleared by the reader thread after it has reset the
     * collectors. reset() keeps waiting until it sees the flag go false again.
     */
    private boolean resetFlag = false;
    /**
     * Draws its rows straight from runInfoList, so it must be told through fireTableDataChanged
     * whenever the list or a run's percentComplete changes.
     */
    private RunsTableModel runsTableModel = new RunsTableModel();
    /**
     * Appended by add, cleared by reset and read by run. Code that changes it or picks an entry
     * holds the list's own monitor.
     */
    public ArrayList runInfoList = new ArrayList();
    /**
     * Index into runInfoList of the next run to process. Entries before it are done. Only the
     * reader thread changes it, and it goes back to 0 after a reset empties the list, so runs
     * added later are picked up.
     */
    private int nextRun = 0;
    /**
     * A new instance is made for every processed run. It is aborted when a run fails, on reset and
     * on abort, and is told which reader to watch as each stage starts.
     */
    private ProgressChecker progressChecker;

    /**
     * Each collector gets this RunSet as its owner, which lets it reach getAbortFlag and the
     * window, and receives newRun, reset and ownerUpdated through allCollectorList.
     */
    public TimeResolutionCollector timeResolutionCollector
            = new TimeResolutionCollector(this);
    public WaveformCollector waveformCollector
            = new WaveformCollector(this);
    public PeakInfoCollector peakInfoCollector
            = new PeakInfoCollector(this);
    public PeakChargeCollector peakChargeCollector
            = new PeakChargeCollector(this);
    public TotalChargeCollector totalChargeCollector
            = new TotalChargeCollector(this);
    public BaselineCollector baselineCollector
            = new BaselineCollector(this);
    public TcalWaveformCollector tcalWaveformCollector
            = new TcalWaveformCollector(this);
    public TcalRecordTimeCollector tcalRecordTimeCollector
            = new TcalRecordTimeCollector(this);
    public ToroidDroopCollector toroidDroopCollector
            = new ToroidDroopCollector(this);
    public MonAverageCollector monAverageCollector
            = new MonAverageCollector(this);

    /**
     * Handed to each HitStreamReader as the receivers of decoded hits. The tcal collectors and the
     * monitoring collector are left out because other readers feed them.
     */
    public HitCollector[] hitCollectorList = {
        timeResolutionCollector,
        waveformCollector,
        peakInfoCollector,
        peakChargeCollector,
        totalChargeCollector,
        toroidDroopCollector,
        baselineCollector,
    };

    /**
     * Handed to MonStreamReader as the receivers of monitoring records.
     */
    public MonCollector[] monCollectorList = {
        monAverageCollector,
    };

    /**
     * Every collector field of this class. newRun, reset and ownerUpdated are sent to each entry
     * in turn.
     */
    public Collector[] allCollectorList = {
        timeResolutionCollector,
        waveformCollector,
        peakInfoCollector,
        peakChargeCollector,
        totalChargeCollector,
        baselineCollector,
        tcalWaveformCollector,
        tcalRecordTimeCollector,
        toroidDroopCollector,
        monAverageCollector,
    };

    /**
     * Parses the digits that follow "Bright" in a run name. DecimalFormat.parse stops at the first
     * character it cannot use, so "512xyz" gives 512.
     */
    DecimalFormat integerFormat = new DecimalFormat("#");

    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * Pads a run number to at least five digits for the archive name patterns. For example 1234
     * becomes "01234"; longer numbers print in full.
     */
    DecimalFormat runNumberFormatter = new DecimalFormat("00000");;
    /**
     * Compiled again by each add(RDAQRunInfo) call, so the filename filters below always match
     * against the run most recently added.
     */
    Pattern tcalPattern = null;
    Pattern monPattern = null;

    /**
     * Matches the whole file name against tcalPattern. tcalPattern must be compiled before this
     * filter is used.
     */
    FilenameFilter tcalFilenameFilter = new FilenameFilter() {
        public boolean accept(File d, String name) {
            return tcalPattern.matcher(name).matches();
        }
    };

    /**
     * Same as the tcal filter, but for monitoring archives. It needs monPattern to be set first.
     */
    FilenameFilter monFilenameFilter = new FilenameFilter() {
        public boolean accept(File d, String name) {
            return monPattern.matcher(name).matches();
        }
    };

    /**
     * Month and day of a run date, set to GMT in the constructor, so that a day directory name is
     * chosen by the UTC day.
     */
    SimpleDateFormat monthAndDayString = new SimpleDateFormat("MMdd");
    /**
     * Year part of the day directory path. The constructor creates it in GMT.
     */
    SimpleDateFormat yearString;

    /**
     * Number of progress refreshes queued on the event thread but not yet run. It is guarded by
     * this object's lock and kept at one or less by updateProgressDisplay.
     */
    private int queuedProgressDisplayUpdates = 0;
    public SummaryTable summaryTable = new SummaryTable(this);
    private JPanel leftPanel;
    private JScrollPane summaryTableScrollPane;
    private RunSelector runSelector;
    private JTable runsTable;
    private JScrollPane runsTableScrollPane;
    private ErrorField errorField;

    private JButton updateButton;
    private JButton exportButton;
    /**
     * Preferred size of a button labelled with ten X characters. setupButton uses it as the fixed
     * size of the summary buttons, so they come out equal in size.
     */
    private Dimension buttonSize
            = new JButton("XXXXXXXXXX").getPreferredSize();

    /**
     * The default text field font at 10 points, used for the runs status table.
     */
    Font smallFont = (new JTextField()).getFont().deriveFont(10f);

    private GridBagConstraints c;

    /**
     * Width used for the left panel when the summary table is shown beside it. layoutWindow clears
     * it again when the table is hidden.
     */
    public static final Dimension leftPanelPreferredSize
            = new Dimension(350, 0);
    /**
     * Frame size used by layoutWindow when only the left panel is shown.
     */
    public static final Dimension leftPanelOnlyFrameSize
            = new Dimension(350, 750);
    /**
     * Frame size used by layoutWindow when the summary table is shown as well.
     */
    public static final Dimension fullFrameSize
            = new Dimension(875, 750);

    private JCheckBox autoUpdateCheckBox;
    private JFormattedTextField refreshPeriodField;
    private AutoUpdateControlsHandler autoUpdateControlsHandler
            = new AutoUpdateControlsHandler();

    private JCheckBox showSummaryTableCheckBox;
    private ShowSummaryTableCheckboxHandler showSummaryTableCheckboxHandler
            = new ShowSummaryTableCheckboxHandler();


    /**
     * Called by readerThread and collectors to see whether the current run
     * should be abandoned (abort or reset requested).
     */
    public boolean getAbortFlag() {
        // A reset counts as an abort of the current run, so any reader that polls this stops its
        // run for either request.
        return abortFlag || resetFlag;
    }


    /**
     * Get a title string to identify data associated with a RunInfo,
     * which may or may not be associated with a particular DOM.
     */
    public static String createDataSetTitle(
            RunInfo runInfo,
            Long syncMBID
    ) {
        // Puts a positive run number in front of the DOM title with a slash. Run 1234 with title
        // "ABC" gives "1234/ABC", an empty title gives "1234", and a null runInfo or a run number
        // of 0 or less leaves the title as it is. syncMBID must not be null, because the other
        // overload unboxes it.
        String title = createDataSetTitle(syncMBID);
        if (runInfo != null) {
            int runNumber = runInfo.runNumber;
            if (runNumber > 0) {
                if (!title.equals("")) {
                    title = runNumber + "/" + title;
                } else {
                    title = runNumber + "";
                }
            }
        }
        return title;
    }


    /**
     * Get a title string to identify data associated with a RunInfo
     * and a sync MBID (or determined by the sync MBID
     * if the identity of the sync MBID is hidden).
     */
    public static String createDataSetTitle(Long syncMBID) {
        // Sync boards and MBID 0 (the placeholder for no sync source) get an empty title. Any
        // other MBID takes the first non-null of position, nickname and domID from
        // DOMDisplay.domNames, and otherwise DOMNames.longToString. The result is never null.
        String title = null;
        // The empty branch deliberately leaves title null, so the fallback below turns it into an
        // empty string.
        if (ReferenceBoards.isSyncBoard(syncMBID.longValue())
            || syncMBID.longValue() == 0l) {
        } else {
            if (DOMDisplay.domNames != null) {
                title = DOMDisplay.domNames.position(syncMBID);
                if (title == null) {
                    title = DOMDisplay.domNames.nickname(syncMBID);
                }
                if (title == null) {
                    title = DOMDisplay.domNames.domID(syncMBID);
                }
            }
            if (title == null) {
                title = DOMNames.longToString(syncMBID);
            }
        }
        
        if (title == null) {
            title = "";
        }

        return title;
    }


    /**
     * Constructor.
     */
    public RunSet(String title)
    {
        // Both date formats work in GMT, so run dates map to UTC-day directories wherever the
        // program runs.
        monthAndDayString.setTimeZone(TimeZone.getTimeZone("GMT"));

        yearString = new SimpleDateFormat("yyyy");
        yearString.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The GUI, including errorField, is built before the reader thread starts, because run()
        // and processNextRun write to errorField.
        createWindowAndGUI(title);

        // The thread's body is this object's run(). It keeps polling until abortFlag is set.
        readerThread = new Thread(this, "RunSet");
        readerThread.start();
    }


    /**
     * Class to handle the closing of the window.
     */
    private class WindowEventHandler extends WindowAdapter {
        /**
         * Closing the window goes through abort(). That stops the reader thread, hides the frame
         * and takes this RunSet off DOMDisplay's list.
         */
        public void windowClosing(WindowEvent e) {
            abort();
        }
    }


    /**
     * Add a run to this data set.
     * Called by event thread only.
     */
    public void add(TestDAQRunInfo runInfo) {
	// Checks the run step by step. Each failed check shows a dialog and returns before the run is
	// added. The duplicate test relies on RunInfo equality through contains.
	if (runInfoList.contains(runInfo)) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.runName + "\nis already selected for processing.",
                "Warning",
                JOptionPane.WARNING_MESSAGE
            );
	    return;
	}
	// The directory has to exist and be a directory before listFiles, because listFiles returns
	// null for anything else and that would break the length checks below.
	if (!runInfo.directory.exists()) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.directory.getName() + "\ndoes not exist.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
	    return;
	}
	if (!runInfo.directory.isDirectory()) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.directory.getName() + "\nis not a directory.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
	    return;
	}	
	// Exactly one *.testdaqcontrollog file is required. Its path is later the base for the .zip
	// and .domcal.zip archive names.
	File[] logFileList = runInfo.directory.listFiles(
		new FilenameFilter() {
		    public boolean accept(File d,String name) {
			return name.endsWith(".testdaqcontrollog");
		    }
		}
        );
	if (logFileList.length == 0) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.directory.getName()
			+ "\ncontains no *.testdaqcontrollog file.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
	    return;
	}
	if (logFileList.length > 1) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.directory.getName()
			+ "\ncontains multiple *.testdaqcontrollog files.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
	    return;
	}
	File logFile = logFileList[0];
	String logFileName = logFile.getAbsolutePath();
	// The steering file is first looked for as <runName>.xml next to the log. If that fails, the
	// code uses the first .xml entry in the archive named after the log. For example
	// "/d/r7.testdaqcontrollog" becomes "/d/r7.zip".
	InputStream steeringFileStream = null;
	// Kept so that the archive can be closed once parsing is finished or has failed.
	ZipFile steeringZipFile = null;
	try {
	    File steeringFile = new File(logFile.getParent(),
			runInfo.runName + ".xml");
	    steeringFileStream
		    = new BufferedInputStream(new FileInputStream(steeringFile));
	} catch (Exception e) {
	    try {
		ZipFile zipFile = new ZipFile(new File(
			logFileName.replaceFirst(
			    ".testdaqcontrollog$", ".zip")
		    ));
		// Stored before the entry scan, so the archive is recorded even if it holds no .xml entry.
		steeringZipFile = zipFile;
		Enumeration zipEntryList = zipFile.entries();
		while (zipEntryList.hasMoreElements()) {
		    ZipEntry zipEntry
			= (ZipEntry) zipEntryList.nextElement();
		    if (zipEntry.getName().endsWith(".xml")) {
			steeringFileStream = new BufferedInputStream(
				zipFile.getInputStream(zipEntry)
			    );
			break;
		    }
		}
	    } catch (Exception ee) {
	    }
	}
	// Any failure while opening the file or the archive leaves steeringFileStream null, so this
	// one check covers all of those cases.
	if (steeringFileStream == null) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.directory.getName()
			+ "\nhas no steering xml file.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
	    return;
	}
	SteeringFileParser sfp = null;
	try {
	    // On a parse failure, the stream and any archive are closed before the dialog is shown,
	    // because the run is then dropped.
	    sfp = new SteeringFileParser(steeringFileStream);
	} catch (SteeringFileParser.Failure e) {
	    try {
		steeringFileStream.close();
		if (steeringZipFile != null) {
		    steeringZipFile.close();
		}
	    } catch (Exception ee) {
	    }
	    new ShowMessageDialog(
                this.frame,
                runInfo.runName + "\nCould not parse steering '.xml' file.\n"
			+ e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
	    return;
	}
	// Both are closed right after a successful parse. From here on only the SteeringFileParser is
	// used.
	try {
	    steeringFileStream.close();
	    if (steeringZipFile != null) {
		steeringZipFile.close();
	    }
	} catch (Exception e) {
	}

	// Get a list of MBIDs of DOMs to be included, and add them
	// to the DOMDisplay's MBID list.

	Set mbidList = new HashSet(sfp.getActiveDOMs());

        // mbidList is a new HashSet of the parser's active DOMs, so retainAll narrows this run's
        // set only.
        if (DOMDisplay.specialMBIDs) {
            // Display only DOMs for which data is to be analyzed.

            mbidList.retainAll(DOMDisplay.specialMBIDList);
        }

	// Registers the DOMs, then calls newRun on every DOM-by-DOM and summary display while holding
	// DOMDisplay.lock, so the display lists cannot change during the loop.
	DOMDisplay.addMBIDs(mbidList);

        synchronized (DOMDisplay.lock) {
            for (int i = 0; i < DOMDisplay.domByDOMDisplays.size(); ++i) {
                ((DOMByDOMDisplay) DOMDisplay.domByDOMDisplays.get(i)).newRun();
            }
            for (int i = 0; i < DOMDisplay.summaryDisplays.size(); ++i) {
                ((SummaryDisplay) DOMDisplay.summaryDisplays.get(i)).newRun();
            }
        }

	// syncMBIDs collects sync boards, and also collects flasher DOMs when neither Amanda-trigger
	// sync nor sync to a specified MBID is on.
	ArrayList syncMBIDs = new ArrayList();
	boolean syncBoardFound = false;
	boolean syncToFlashers = false;
	Iterator mbidListIterator = mbidList.iterator();
	while (mbidListIterator.hasNext()) {
	    Long mbid = (Long) mbidListIterator.next();

	    // Check for sync boards.

	    if (ReferenceBoards.isSyncBoard(mbid.longValue())) {
		syncBoardFound = true;
		syncMBIDs.add(mbid);
	    }

	    // Check for flashers.  We only do this if we are not asking
	    // to sync to a specific DOM and if we are not synchronizing to
	    // the Amanda trigger.

            if (DOMDisplay.syncToAmandaTrigger
                || DOMDisplay.syncToSpecifiedMBID) {
                // do nothing
            } else {
                // A DOM counts as a flasher only when its FB_ENABLE steering parameter is present
                // and equals 1.
                Integer fbEnable =
                        (Integer) sfp.getDOMConfigParam(mbid, "FB_ENABLE");
                if (fbEnable != null && fbEnable.intValue() == 1) {
                    syncToFlashers = true;
                    syncMBIDs.add(mbid);
                }
            }
	}

	// A mix of sync boards and flashers is treated as ambiguous. All sync sources are dropped and
	// both flags are cleared.
	if (syncBoardFound && syncToFlashers) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.runName + "\nRun contains both sync board and flasher DOMs."
		    + "\nSync signals will be ignored.",
                "Warning",
                JOptionPane.WARNING_MESSAGE
            );
	    syncMBIDs = new ArrayList();
	    syncBoardFound = false;
	    syncToFlashers = false;
	}

	// Reached with syncBoardFound only when no flashers were seen. Two sync boards therefore make
	// size 2 and clear the list, while several flasher DOMs are allowed.
	if (syncBoardFound && syncMBIDs.size() > 1) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.runName + "\nRun contains multiple sync boards."
		    + "\nSync signals will be ignored.",
                "Warning",
                JOptionPane.WARNING_MESSAGE
            );
	    syncMBIDs = new ArrayList();
	    syncBoardFound = false;
	    syncToFlashers = false;
	}

	// An empty list gets the single placeholder MBID 0, so later code always has at least one sync
	// entry and createDataSetTitle gives it an empty title.
	if (syncMBIDs.size() == 0) {
	    syncMBIDs.add(new Long(0));
	}

	// Find the reference pmt board, if any.

	long refPMTMBID = 0;
	// If more than one reference PMT board is present, the last one in the set's iteration order
	// wins. 0 means none.
	mbidListIterator = mbidList.iterator();
	while (mbidListIterator.hasNext()) {
	    Long mbid = (Long) mbidListIterator.next();
	    if (ReferenceBoards.isRefPMTBoard(mbid.longValue())) {
		refPMTMBID = mbid.longValue();
	    }
	}

	// Check if pulser is turned on.

	double pulserFrequency = 0.0;
	// The raw PULSER_FREQUENCY setting is converted by UWFATPulser.getTrueFrequency. If it is
	// missing, the frequency stays 0.0, which turns off pulser sync below.
	Integer freq = sfp.getTestParam("PULSER_FREQUENCY");
	if (freq != null) {
	    pulserFrequency = UWFATPulser.getTrueFrequency(freq.intValue());
	}
	int pulserMode = 0;
	Integer mode = sfp.getTestParam("PULSER_MODE");
	if (mode != null) {
	    pulserMode = mode.intValue();
	}
        // forcePulserSync replaces whatever mode the steering file gave with FAST_PULSE.
        if (DOMDisplay.forcePulserSync) {
            pulserMode = UWFATPulser.FAST_PULSE;
        }

	// Get filterwheel position and monochromator wavelength.

	int filterWheelPosition = 0;
	Integer position = sfp.getTestParam("FILTER_WHEEL_POSITION");
	if (position != null) {
	    filterWheelPosition = position.intValue();
	}
	int monochromatorWavelength = 0;
	Integer wavelength = sfp.getTestParam("MONOCHROMATOR_WAVELENGTH");
	if (wavelength != null) {
	    monochromatorWavelength = wavelength.intValue();
	}

	// Set up default LED intensity value (turned on if pulser mode
	// implies it).

	int pulserLEDIntensity = 0;
	// Default intensity is 1023 when the mode turns on the LED, and 0 otherwise.
	if (UWFATPulser.isLEDEnabled(pulserMode)) {
	    pulserLEDIntensity = 1023;
	}

	// Parse out pulser led intensity from run name if possible.

	try {
	    // 6 is the length of "Bright", so parsing starts right after it. A name containing
	    // "Bright300" sets 300. If no number follows, the ParseException is swallowed and the
	    // default stays.
	    int i = runInfo.runName.indexOf("Bright");
	    if (i >= 0) {
		pulserLEDIntensity = integerFormat.parse(
			runInfo.runName.substring(i+6)
		    ).intValue();
	    }
	} catch (ParseException e) {
	}

	// Pulser sync needs three things: a mode that enables sync, a positive frequency, and a sync
	// board that survived the checks above.
	boolean syncToPulser =  UWFATPulser.isSyncEnabled(pulserMode)
		&& pulserFrequency > 0 && syncBoardFound;

	// Override pulser flags if asked to do so.

        if (DOMDisplay.forcePulserSync) {
            // forcePulserSync is applied before ignoreSync, so when both are set, ignoreSync wins
            // and syncToPulser ends false.
            syncToPulser = true;
        }
        if (DOMDisplay.ignoreSync) {
            syncToPulser = false;
            syncToFlashers = false;
	    syncMBIDs = new ArrayList();
	    syncMBIDs.add(new Long(0));
        }

	// Save information in RunInfo object.

	runInfo.logFile = logFile;
	runInfo.steeringFileParser = sfp;
	runInfo.syncToFlashers = syncToFlashers;
	runInfo.syncToPulser = syncToPulser;
	runInfo.pulserFrequency = pulserFrequency;
        runInfo.pulserMode = pulserMode;
        runInfo.pulserLEDIntensity = pulserLEDIntensity;
	runInfo.filterWheelPosition = filterWheelPosition;
	runInfo.monochromatorWavelength = monochromatorWavelength;
	runInfo.syncMBIDs = syncMBIDs;
	runInfo.refPMTMBID = refPMTMBID;

	// Add info to the runList.

        synchronized (runInfoList) {
            runInfoList.add(runInfo);
        }

	// Let's see it do that...

	runsTableModel.fireTableDataChanged();
    }


    /**
     * Add a run to this data set.
     * Called by event thread only.
     */
    public void add(RDAQRunInfo runInfo) {
	// RDAQ runs are checked for duplicates the same way as TestDAQ runs, but here only a missing
	// hardware state reader stops the add.
	if (runInfoList.contains(runInfo)) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.runName + "\nis already selected for processing.",
                "Warning",
                JOptionPane.WARNING_MESSAGE
            );
	    return;
	}

	// Find the tcal and monitoring files if any.

	runInfo.tcalFiles = new ArrayList();
	// Both lists start empty, so the fallback search below runs when no archive is found next to
	// the hit files.
	runInfo.monitoringFiles = new ArrayList();

	// The "." between tcal and Run matches any one character. For run 1234 the pattern is
	// ".*tcal.Run01234.*\.tar\.gz", which matches a name such as "x_tcal_Run01234_a.tar.gz".
	tcalPattern = Pattern.compile(
		".*tcal.Run"
		    + runNumberFormatter.format(runInfo.runNumber)
		    + ".*\\.tar\\.gz"
	    );
	monPattern = Pattern.compile(
		".*monitor.Run"
		    + runNumberFormatter.format(runInfo.runNumber)
		    + ".*\\.tar\\.gz"
	    );
	// Archives are looked for first in the directory of the run's first hit file. listFiles gives
	// null if that cannot be listed, and the null checks skip that case.
	File dir = runInfo.getFirstFile().getParentFile();
        File[] tcalFiles = dir.listFiles(tcalFilenameFilter);
        if (tcalFiles != null && tcalFiles.length > 0) {
            for (int i = 0; i < tcalFiles.length; ++i) {
                runInfo.tcalFiles.add(tcalFiles[i]);
            }
        }
        File[] monFiles = dir.listFiles(monFilenameFilter);
        if (monFiles != null && monFiles.length > 0) {
            for (int i = 0; i < monFiles.length; ++i) {
                runInfo.monitoringFiles.add(monFiles[i]);
            }
        }

	// If either list is still empty, three day directories are tried under a fixed raw-data root:
	// the run's UTC day and the days before and after it. For a run on the first day of a year,
	// the day before resolves to the previous year's directory.
	if (runInfo.tcalFiles.size() == 0 || runInfo.monitoringFiles.size() == 0) {
	    File[] subdir = new File[3];
	    subdir[0] = new File(
                    "/data/exp/IceCube/"
                        + yearString.format(runInfo.date)
                        + "/unbiased/raw/"
                        + monthAndDayString.format(runInfo.date)
            );
	    // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and still fits in an int.
	    Date dateMinus1 = new Date(runInfo.date.getTime() - 24 * 60 * 60 * 1000);
	    subdir[1] = new File(
                    "/data/exp/IceCube/"
                        + yearString.format(dateMinus1)
                        + "/unbiased/raw/"
                        + monthAndDayString.format(dateMinus1)
            );
	    Date datePlus1 = new Date(runInfo.date.getTime() + 24 * 60 * 60 * 1000);
	    subdir[2] = new File(
                    "/data/exp/IceCube/"
                        + yearString.format(datePlus1)
                        + "/unbiased/raw/"
                        + monthAndDayString.format(datePlus1)
            );

	    // Only a list that is still empty is refilled from the day directories, so archives
	    // already found beside the hit files are not added twice. Matches from all three days add
	    // up.
	    if (runInfo.tcalFiles.size() == 0) {
                for (int i = 0; i < 3; ++i) {
                    // The try and the null check skip day directories that are missing or cannot
                    // be read.
                    try {
                        File[] files = subdir[i].listFiles(tcalFilenameFilter);
                        if (files != null && files.length > 0) {
                            for (int j = 0; j < files.length; ++j) {
                                runInfo.tcalFiles.add(files[j]);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
	    }

	    if (runInfo.monitoringFiles.size() == 0) {
                for (int i = 0; i < 3; ++i) {
                    try {
                        File[] files = subdir[i].listFiles(monFilenameFilter);
                        if (files != null && files.length > 0) {
                            for (int j = 0; j < files.length; ++j) {
                                runInfo.monitoringFiles.add(files[j]);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
	    }
	}

	// Open hardware state database if possible.

	HardwareStateReader hsr = null;
        // The hardware state reader is chosen by the run date. If it cannot be obtained, the run
        // is not added.
        try {
	    hsr = DOMDisplay.rdaqAuxiliaryFiles.getHardwareStateReader(runInfo.date);
	} catch (Exception e) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.runName + "\nCould not read DOM configuration information.\n"
			+ e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
	    return;
	}

	// Get a list of MBIDs of DOMs to be included, and add them
	// to the DOMDisplay's MBID list.

	Set mbidList = hsr.getMBIDList();

        // retainAll works directly on the set returned by the hardware state reader.
        if (DOMDisplay.specialMBIDs) {
            // Display only DOMs for which data is to be analyzed.

            mbidList.retainAll(DOMDisplay.specialMBIDList);
        }

	DOMDisplay.addMBIDs(mbidList);

        // Same display notification as in the TestDAQ add, done under DOMDisplay.lock.
        synchronized (DOMDisplay.lock) {
            for (int i = 0; i < DOMDisplay.domByDOMDisplays.size(); ++i) {
                ((DOMByDOMDisplay) DOMDisplay.domByDOMDisplays.get(i)).newRun();
            }
            for (int i = 0; i < DOMDisplay.summaryDisplays.size(); ++i) {
                ((SummaryDisplay) DOMDisplay.summaryDisplays.get(i)).newRun();
            }
        }

	// Same sync selection as for TestDAQ runs, except that flasher status comes from the hardware
	// state reader instead of FB_ENABLE.
	ArrayList syncMBIDs = new ArrayList();
	boolean syncBoardFound = false;
	boolean syncToFlashers = false;
	Iterator mbidListIterator = mbidList.iterator();
	while (mbidListIterator.hasNext()) {
	    Long mbid = (Long) mbidListIterator.next();

	    // Check for sync boards.

	    if (ReferenceBoards.isSyncBoard(mbid.longValue())) {
		syncBoardFound = true;
		syncMBIDs.add(mbid);
	    }

	    // Check for flashers.  We only do this if we are not asking
	    // to sync to a specific DOM and if we are not synchronizing to
	    // the Amanda trigger.

            if (DOMDisplay.syncToAmandaTrigger
                || DOMDisplay.syncToSpecifiedMBID) {
                // do nothing
            } else {
		boolean fbEnabled = hsr.isFlasherEnabled(mbid);
		if (fbEnabled) {
                    syncToFlashers = true;
                    syncMBIDs.add(mbid);
		}
            }
	}

	// Both sync boards and flashers: all sync sources are dropped.
	if (syncBoardFound && syncToFlashers) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.runName + "\nRun contains both sync board and flasher DOMs."
		    + "\nSync signals will be ignored.",
                "Warning",
                JOptionPane.WARNING_MESSAGE
            );
	    syncMBIDs = new ArrayList();
	    syncBoardFound = false;
	    syncToFlashers = false;
	}

	// Two or more sync boards, with no flashers: all sync sources are dropped.
	if (syncBoardFound && syncMBIDs.size() > 1) {
	    new ShowMessageDialog(
                this.frame,
                runInfo.runName + "\nRun contains multiple sync boards."
		    + "\nSync signals will be ignored.",
                "Warning",
                JOptionPane.WARNING_MESSAGE
            );
	    syncMBIDs = new ArrayList();
	    syncBoardFound = false;
	    syncToFlashers = false;
	}

	// Placeholder MBID 0 stands for no sync source.
	if (syncMBIDs.size() == 0) {
	    syncMBIDs.add(new Long(0));
	}

	// Find the reference pmt board, if any.

	long refPMTMBID = 0;
	// The last reference PMT board in iteration order wins; 0 means none.
	mbidListIterator = mbidList.iterator();
	while (mbidListIterator.hasNext()) {
	    Long mbid = (Long) mbidListIterator.next();
	    if (ReferenceBoards.isRefPMTBoard(mbid.longValue())) {
		refPMTMBID = mbid.longValue();
	    }
	}

        // Override sync flags if asked to do so.

	if (DOMDisplay.ignoreSync) {
	    syncToFlashers = false;
	    syncMBIDs = new ArrayList();
	    syncMBIDs.add(new Long(0));
	}

	// Save information in RunInfo object.

	runInfo.hardwareStateReader = hsr;
	runInfo.syncToFlashers = syncToFlashers;
	runInfo.syncToPulser = false;
	runInfo.pulserFrequency = 0.0;
	runInfo.pulserMode = 0;
	runInfo.pulserLEDIntensity = 0;
	runInfo.filterWheelPosition = 0;
	runInfo.monochromatorWavelength = 0;
	runInfo.syncMBIDs = syncMBIDs;
	runInfo.refPMTMBID = refPMTMBID;

	// Add info to the runList.

        synchronized (runInfoList) {
            runInfoList.add(runInfo);
        }

	// Let's see it do that...

	runsTableModel.fireTableDataChanged();
    }


    /**
     * Remove all runs from this data set.
     * Called by event thread only.
     */
    public void reset() {
        // Delegate removal of runs to readerThread, in case it is busy.
        resetFlag = true;
        // resetFlag is set before the list is emptied, so the reader thread sees the flag when it
        // finds no next run. It then does the cleanup and clears the flag.
        synchronized (runInfoList) {
            runInfoList.clear();
        }
        // Each round wakes the reader thread out of its one-second wait and then waits up to a
        // second itself. The event thread stays here until the reader thread has returned from any
        // run in progress and reset the collectors.
        while (resetFlag) {
            synchronized (this) {
                notifyAll();
                try {
                    wait(1000);
                } catch (InterruptedException e) {}
            }
        }
        // Refreshes the table, which is now empty. The message area is cleared in a later
        // event-thread task.
        runsTableModel.fireTableDataChanged();
        EventQueue.invokeLater(
            new Runnable() {
                public void run() {
                    errorField.clear();
                }
            }
        );
    }


    /**
     * Called in response to a renaming of this data set.
     */
    public void windowRenamed() {
        // Each collector is told that its owner's title changed, so titles built from the window
        // name can be updated.
        for (int i = 0; i < allCollectorList.length; ++i) {
            allCollectorList[i].ownerUpdated();
        }
    }


    /**
     * Get the frame associated with this RunSet.
     */
    public JFrame getFrame() {
        return frame;
    }


    /**
     * Called by readerThread to process test daq run according to settings
     * in panels, and to process RDAQ runs.
     */
    public void run()
    {
	// Each pass takes at most one run. When there is none, it either does a pending reset or
	// sleeps for up to one second.
	while (!abortFlag) {

	    // Get the next run to be processed, if any.
            // File IO can take a long time, so we synchronize just long
            // enough to pick out the next run, and make no assumption
            // about runList content until the next iteration
            // of the big loop.

	    RunInfo nextRunInfo = null;
            // The lock is held only long enough to pick an entry. Slow file work runs outside it,
            // so add and reset are not blocked.
            synchronized (runInfoList) {
                if (nextRun < runInfoList.size()) {
                    nextRunInfo = (RunInfo) runInfoList.get(nextRun);
                }
            }

	    if (nextRunInfo != null) {

		// process next run...

		try {
		    if (abortFlag) {
			return;
		    }
		    // Sends the run to the matching processNextRun overload. A RunInfo of any other type
		    // is skipped, but still counted by ++nextRun.
		    if (nextRunInfo instanceof TestDAQRunInfo) {
                        processNextRun(
                            (TestDAQRunInfo) nextRunInfo
			);
                    } else if (nextRunInfo instanceof RDAQRunInfo) {
                        processNextRun(
                            (RDAQRunInfo) nextRunInfo
			);
		    }
		} catch (IOException e) {
		    // An IOException ends only this run. Progress tracking stops, the message goes to
		    // errorField, and the loop moves on to the next run.
		    if (progressChecker != null) {
                        progressChecker.abort();
		    }
		    String msg = "Error while processing run\n"
			    + nextRunInfo.runName + "\n"
			    + e.getClass() + "\n"
			    ;
		    if (e.getMessage() != null) {
			msg += e.getMessage();
		    }
		    msg += "\n"
			    + "Remainder of run will be skipped.\n";
		    errorField.addErrorMessage(msg);
		}
		// Advanced after success, failure or an early return for abort or reset, so a run is never
		// retried.
		++nextRun;

	    } else {

                // Cleanup runs only when no run is pending. reset() has emptied the list, so this
                // happens after the current run has returned.
                if (resetFlag) {
                    // Run processing is complete, do final cleanup.
                    if (summaryTable != null) {
                        summaryTable.reset();
                    }
                    if (progressChecker != null) {
                        progressChecker.abort();
                    }
                    for (int i = 0; i < allCollectorList.length; ++i) {
                        allCollectorList[i].reset();
                    }
		    // Cleared last, after the summary table, progress checker and every collector are
		    // reset, because clearing it is what lets reset() return.
		    resetFlag = false;
                    nextRun = 0;
                    continue;
                }

		// wait some time before checking for any new run...

	        synchronized (this) {
		    try {
		        notifyAll();
		        wait(1000);
		    } catch (InterruptedException e) {}
                }

	    }
	}
    }


    /**
     * Process TestDAQ runs.
     */
    private void processNextRun(
	TestDAQRunInfo runInfo
    ) throws IOException {

	// The progress checker is created first. Each stream length is then recorded on it as that
	// stream is opened.
	progressChecker = new ProgressChecker(
            this,
	    runInfo
        );
	File runDir = runInfo.directory;
	File logFile = runInfo.logFile;
	String logFileName = logFile.getAbsolutePath();
	String runName = runInfo.runName;
	SteeringFileParser sfp = runInfo.steeringFileParser;
	ArrayList syncMBIDs
                = runInfo.syncMBIDs;
	boolean syncToFlashers = runInfo.syncToFlashers;
	boolean syncToPulser = runInfo.syncToPulser;

	// Display message about file being processed.

	String msg = "Starting "
		+ (runName.length() > 40
			? (runName.substring(0,40) + "...\n")
			: (runName + ".\n")
		)
		;
	// Names over 40 characters are cut to their first 40 plus "...". A 55-character name shows 40
	// characters.
	errorField.addMessage(msg);
	
	// Find, and open, test daq stream.

	InputStream hitStream = null;
	InputStream hitStream2 = null;
        InputStream tcalStream = null;
        InputStream monStream = null;
        // The hit file is opened twice. hitStream goes to HitStreamReader and hitStream2 to
        // SyncHitReader, and each reads from its own position.
        if (DOMDisplay.processHitStream) {
	    try {
		File hitFile = new File(
                    runDir,
                    runName + ".hit"
                );
		hitStream = new BufferedInputStream(
                    new FileInputStream(hitFile)
                );
                // Only the first hit stream's length counts toward progress.
                progressChecker.hitStreamLength = hitFile.length();
		hitStream2 = new BufferedInputStream(
                    new FileInputStream(hitFile)
                );
	    } catch (Exception e) {
	    }
        }
	// The tcal file is optional. If it is missing, a warning is shown later instead of the run
	// being stopped.
	try {
	    File tcalFile = new File(
                runDir,
                runName + ".tcal"
            );
	    tcalStream = new BufferedInputStream(
                    new FileInputStream(tcalFile)
                );
	    progressChecker.tcalStreamLength = tcalFile.length();
	} catch (Exception e) {
	}
        // The mon file is opened only when monitoring processing is on.
        if (DOMDisplay.processMonStream) {
	    try {
		File monFile = new File(
                    runDir,
                    runName + ".mon"
                );
		monStream = new BufferedInputStream(
                    new FileInputStream(monFile)
                );
                progressChecker.monStreamLength = monFile.length();
	    } catch (Exception e) {
	    }
        }

	// Check for missing files, and open them from a zip file if possible.

	if (
            (!DOMDisplay.processHitStream
                || (hitStream != null && hitStream2 != null)
            )
            && (!DOMDisplay.processMonStream || monStream != null)
            && tcalStream != null
           ) {
	    // processing what we have
	} else {
	    // Reached when any needed stream is still missing. Hit streams are needed only when hits
	    // are processed, mon only when monitoring is processed, and tcal is always wanted. The
	    // archive named after the log with .zip then supplies any missing streams.
	    try {
		ZipFile zipFile = new ZipFile(
                    new File(
                        logFileName.replaceFirst(
                            ".testdaqcontrollog$",
                            ".zip"
                        )
                    )
                );
		// The first pass fills only the streams that are still null. Progress lengths come from
		// the entry sizes, and ZipEntry.getSize gives -1 when the size is unknown.
		Enumeration zipEntryList = zipFile.entries();
		while (zipEntryList.hasMoreElements()) {
		    ZipEntry zipEntry
			    = (ZipEntry) zipEntryList.nextElement();
		    String entryName = zipEntry.getName();
		    if (hitStream == null && entryName.endsWith(".hit")) {
			hitStream = new BufferedInputStream(
				zipFile.getInputStream(zipEntry)
			    );
                        progressChecker.hitStreamLength = zipEntry.getSize();
		    }
		    if (tcalStream == null && entryName.endsWith(".tcal")) {
			tcalStream = new BufferedInputStream(
				zipFile.getInputStream(zipEntry)
			    );
                        progressChecker.tcalStreamLength = zipEntry.getSize();
		    }
		    if (monStream == null && entryName.endsWith(".mon")) {
			monStream = new BufferedInputStream(
				zipFile.getInputStream(zipEntry)
			    );
                        progressChecker.monStreamLength = zipEntry.getSize();
		    }
		}
		// A second ZipFile over the same archive supplies hitStream2 as a separate reader of the
		// .hit entry. Neither ZipFile is closed here, because their entry streams are read later.
		zipFile = new ZipFile(
                    new File(
                        logFileName.replaceFirst(
                            ".testdaqcontrollog$",
                            ".zip"
                        )
                    )
                );
		zipEntryList = zipFile.entries();
		while (zipEntryList.hasMoreElements()) {
		    ZipEntry zipEntry
			    = (ZipEntry) zipEntryList.nextElement();
		    String entryName = zipEntry.getName();
		    if (hitStream2 == null && entryName.endsWith(".hit")) {
			hitStream2 = new BufferedInputStream(
				zipFile.getInputStream(zipEntry)
			    );
		    }
		}
	    } catch (Exception e) {
	    }
	}
	// Once the fallback is done, a missing hit or mon stream that is needed ends the run with an
	// IOException, which run() reports. A missing tcal stream only gives a warning.
	if (DOMDisplay.processHitStream && (hitStream == null || hitStream2 == null)) {
	    throw new IOException("hit stream not found.");
	}
	if (DOMDisplay.processMonStream && monStream == null) {
	    throw new IOException("mon stream not found.");
	}
	if (tcalStream == null) {
	    errorField.addMessage("WARNING: tcal stream absent.");
	}

        // Find and open external information stream if possible.

        InputStream externStream = null;
        // The .extern file is looked for beside the run, then inside the .zip archive. If neither
        // has it, externStream stays null.
        try {
	    File externFile = new File(
		    runDir,
		    runName + ".extern"
		);
	    externStream = new BufferedInputStream(
		    new FileInputStream(externFile)
		);
        } catch (Exception e) {
	    try {
		ZipFile zipFile = new ZipFile(
                    new File(
                        logFileName.replaceFirst(
                            ".testdaqcontrollog$",
                            ".zip"
                        )
                    )
                );
		Enumeration zipEntryList = zipFile.entries();
		while (zipEntryList.hasMoreElements()) {
		    ZipEntry zipEntry
			    = (ZipEntry) zipEntryList.nextElement();
		    String entryName = zipEntry.getName();
		    if (externStream == null && entryName.endsWith(".extern")) {
			externStream = new BufferedInputStream(
				zipFile.getInputStream(zipEntry)
			    );
		    }
		}
	    } catch (Exception ee) {
	    }
        }

	// All stream lengths are now known to the progress display.

	progressChecker.streamLengthsSet = true;

	// Open domcal.zip file.

	ZipFile domcalZipFile = null;
	// The calibration archive is required: its name is the log path with ".testdaqcontrollog"
	// replaced by ".domcal.zip", so "/d/r7.testdaqcontrollog" becomes "/d/r7.domcal.zip".
	try {
	    domcalZipFile = new ZipFile(
                new File(
                    logFileName.replaceFirst(
                        ".testdaqcontrollog$",
                        ".domcal.zip"
                    )
                )
            );
	} catch (Exception e) {
	    throw new IOException("Could not open .domcal.zip file.\n"
			+ e.getMessage());
	}

	// Set up CalibratedDOM objects.
        // Set up BaselineTracker objects if required.

	HashMap calDOMs = new HashMap();
	HashMap baseTrackers = new HashMap();
	// Narrowed to the special MBIDs when that option is on. The same set later keys the tcal
	// series map.
	Set mbidList = new HashSet(sfp.getActiveDOMs());
        if (DOMDisplay.specialMBIDs) {
            // Read only DOMs for which data is to be analyzed.

            mbidList.retainAll(DOMDisplay.specialMBIDList);
        }
	Iterator mbidListIterator = mbidList.iterator();
	// Every MBID gets an entry in both maps. The entry is null when hits are not processed, or
	// when calibration fails, with a warning that the DOM's hits will be ignored.
	while (mbidListIterator.hasNext()) {
	    Long mbid = (Long) mbidListIterator.next();
	    // On abort or reset, the loop stops with partial maps, and the check after the archive is
	    // closed returns without using them.
	    if (abortFlag || resetFlag) {
		break;
	    }
            if (DOMDisplay.processHitStream) {
                String domid = DOMDisplay.domNames.domID(mbid);
                String nickname = DOMDisplay.domNames.nickname(mbid);
                int dacPmtFEPedestal = 0;
                int dacATWD0TriggerBias = 0;
                int dacATWD1TriggerBias = 0;
                int pmtHVDac = 0;
                int dacFastADCRef = 0;
                // If any of the five DAC parameters is missing, getDOMConfigParam gives null, the
                // intValue call throws NullPointerException, and the DOM is skipped.
                try {
                    dacPmtFEPedestal = ((Integer) sfp.getDOMConfigParam(
                        mbid, "DAC_PMT_FE_PEDESTAL")).intValue();
                    dacATWD0TriggerBias = ((Integer) sfp.getDOMConfigParam(
                        mbid, "DAC_ATWD0_TRIGGER_BIAS")).intValue();
                    dacATWD1TriggerBias = ((Integer) sfp.getDOMConfigParam(
                        mbid, "DAC_ATWD1_TRIGGER_BIAS")).intValue();
                    pmtHVDac = ((Integer) sfp.getDOMConfigParam(
                        mbid, "PMT_HV_DAC")).intValue();
                    dacFastADCRef = ((Integer) sfp.getDOMConfigParam(
                        mbid, "DAC_FAST_ADC_REF")).intValue();
                } catch (NullPointerException e) {
                    String msg1 = "Some configuration parameters for "
                        + DOMNames.longToString(mbid)
                        + " missing from steering file.\n";
                    if (domid != null || nickname != null) {
                        msg1 += "AKA:";
                        if (domid != null) {
                            msg1 += " " + domid;
                        }
                        if (nickname != null) {
                            msg1 += " " + nickname;
                        }
                        msg1 += "\n";
                    }
                    msg1 += "This DOM's hits will be ignored.\n";
                    errorField.addWarningMessage(msg1);
                    calDOMs.put(mbid, null);
                    baseTrackers.put(mbid, null);
                    continue;
                }
                // Each DOM's calibration is the entry "domcal_" + DOMNames.longToString(mbid) +
                // ".xml". A missing entry or unreadable XML lands in the catch below.
                String domcalEntryName = "domcal_"
                    + DOMNames.longToString(mbid)
                    + ".xml";
                try {
                    CalibratedDOM cal = new CalibratedDOM(
                        domcalZipFile.getInputStream(
                            domcalZipFile.getEntry(domcalEntryName)
                        ),
                        dacPmtFEPedestal,
                        dacATWD0TriggerBias,
                        dacATWD1TriggerBias,
                        pmtHVDac,
                        dacFastADCRef,
                        domid
                    );
                    if (cal != null) {
                        // The DOM's baseline offsets are saved into DOMDisplay.baselineOffsets
                        // once it is calibrated.
                        cal.saveBaselineOffsets(DOMDisplay.baselineOffsets);
                    }
                    calDOMs.put(mbid, cal);
                    baseTrackers.put(mbid, new BaselineTracker(cal));
                } catch (Exception e) {
                    String msg1 = "Could not open or read "
                        + domcalEntryName
                        + " in .domcal.zip file.\n";
                    if (e.getMessage() != null && !e.getMessage().equals("")) {
                        msg1 += e.getMessage();
                    }
                    if (domid != null || nickname != null) {
                        msg1 += "AKA:";
                        if (domid != null) {
                            msg1 += " " + domid;
                        }
                        if (nickname != null) {
                            msg1 += " " + nickname;
                        }
                        msg1 += "\n";
                    }
                    msg1 += "This DOM's hits will be ignored.\n";
                    errorField.addWarningMessage(msg1);
                    calDOMs.put(mbid, null);
                    baseTrackers.put(mbid, null);
                }
            } else {
                calDOMs.put(mbid, null);
                baseTrackers.put(mbid, null);
            }
	}

	// Clean up zip file.

	if (domcalZipFile != null) {
	    // The calibration archive is closed because every CalibratedDOM has already been built
	    // from it.
	    try {
		domcalZipFile.close();
	    } catch (Exception e) {
	    }
	}

	if (abortFlag || resetFlag) {
	    return;
	}

	// Let all collectors know we are starting a new run.

        progressChecker.domcalDone = true;
        // The threshold type must be set before newRun. SPECIAL with the user specification takes
        // priority, then HALF_SPE without pulser sync, and HALF_MAX with pulser sync.
        if (DOMDisplay.specialDeltaTThreshold) {
            timeResolutionCollector.setThresholdType(TimeResolutionCollector.SPECIAL_THRESHOLD);
            timeResolutionCollector.setThresholdSpecification(
                DOMDisplay.thresholdSpec);
        } else if (!syncToPulser) {
            timeResolutionCollector.setThresholdType(TimeResolutionCollector.HALF_SPE_THRESHOLD);
        } else {
            timeResolutionCollector.setThresholdType(TimeResolutionCollector.HALF_MAX_THRESHOLD);
        }
        // Every collector gets the same calibration and baseline maps, including their null
        // entries.
        for (int i = 0; i < allCollectorList.length; ++i) {
            allCollectorList[i].newRun(runInfo, calDOMs, baseTrackers);
        }

	// Create UTCCorrection object for tcal times.

	UTCCorrection utcCorrection = new UTCCorrection(logFile);

	// Set up time series list.
        // Go ahead and reduce tcal files if they are present.

	HashMap tcalSeriesMap = null;
	// The tcal series map exists only when a tcal stream does, with one empty TcalSeries per MBID.
	// Otherwise null is passed on to the mon and hit readers.
	if (tcalStream != null) {
	    tcalSeriesMap = new HashMap();
	    mbidListIterator = mbidList.iterator();
	    while (mbidListIterator.hasNext()) {
		tcalSeriesMap.put(
                    (Long) mbidListIterator.next(),
		    new TcalSeries()
                );
	    }
	    TcalReader tcalReader = new TcalReader(
		tcalSeriesMap,
		utcCorrection,
                600,
		tcalWaveformCollector,
		tcalRecordTimeCollector,
		errorField,
                this
	    );
	    progressChecker.tcalReader = tcalReader;
            // Reading tcal fills the series map and feeds the tcal waveform and record-time
            // collectors before the later readers use the map.
            tcalReader.processTestDAQFile(tcalStream);
            tcalStream.close();
        }

        // Process the rest of the run only if we haven't been asked to
        // abort or reset...

	if (
            !(abortFlag || resetFlag)
           ) {

	    // Process extern file if we have one.

	    if (DOMDisplay.processHitStream) {
                // Without an .extern file, a warning is logged and the pulser settings from the
                // steering file stay in place.
                ExternReader externReader = null;
                if (externStream == null) {
                    errorField.addWarningMessage("Could not find or open *.extern file, DFL light source info may be unavailable.");
                } else {
                    // The stream is closed right after construction, so ExternReader has to read
                    // everything it needs in its constructor.
                    externReader = new ExternReader(
                        externStream,
                        this
                    );
                    try {
                        externStream.close();
                    } catch (Exception e) {
                    }
                }

                // If there was no extern file, we use information obtained from the steering XML file.

                if (externReader != null) {
                    // Extern values replace the steering-derived pulser mode, frequency, LED
                    // intensity, filter wheel and wavelength on runInfo. The raw frequency goes
                    // through getTrueFrequency and forcePulserSync is applied again. syncToPulser
                    // is not worked out again from them.
                    ExternReader.Values values = externReader.values;
                    if (values != null) {
                        runInfo.pulserMode = values.pulserMode;
                        runInfo.pulserFrequency = UWFATPulser.getTrueFrequency(
                            values.pulserFrequency);
                        runInfo.pulserLEDIntensity = values.pulserLEDIntensity;
                        runInfo.filterWheelPosition = values.filterWheelPosition;
                        runInfo.monochromatorWavelength = values.monochromatorWavelength;
                        if (DOMDisplay.forcePulserSync) {
                            runInfo.pulserMode = UWFATPulser.FAST_PULSE;
                        }
                    }
                }

                if (abortFlag || resetFlag) {
                    return;
                }
            }

            // Process the mon stream if there is one.

            // The tcal stream is processed before the mon stream because
            // the mon stream reader uses the tcal series.

            progressChecker.tcalDone = true;
            // The mon reader gets tcalSeriesMap, which is null when there was no tcal stream,
            // because it has to run after the tcal pass has filled the map.
            if (DOMDisplay.processMonStream) {
                MonStreamReader monStreamReader
                        = new MonStreamReader(this);
                progressChecker.monStreamReader = monStreamReader;
                monStreamReader.processTestDAQFile(
                    monStream, tcalSeriesMap, monCollectorList);
                try {
                    monStream.close();
                } catch (IOException e) {
                }
                if (abortFlag || resetFlag) {
                    return;
                }
            }

            // Marked done even when monitoring is turned off, so progress moves on to the hit
            // stage.
            progressChecker.monDone = true;
            // SyncHitReader reads the second copy of the hit stream in its constructor. The abort
            // check below covers the time spent there.
            if (DOMDisplay.processHitStream) {

                // Create a SyncHitReader object to provide other
                // readers with sync signal times.

                SyncHitReader syncHitReader = new SyncHitReader(
                    runInfo,
                    hitStream2,
                    tcalSeriesMap,
                    calDOMs,
                    this,
                    errorField
                );
                if (abortFlag || resetFlag) {
                    return;
                }

                // Find hit window needed.

                TimeWindow timeWindow = null;
                // Flashers and explicit sync sources use a window of -10000 to 10000. Pulser sync
                // uses -250 to 250. With none of these the window stays null.
                if (syncToFlashers) {
                    timeWindow = new TimeWindow(
                        -10000,
                        10000
                    );
                } else if (DOMDisplay.syncToAmandaTrigger
                        || DOMDisplay.syncToSpecifiedMBID) {
                    timeWindow = new TimeWindow(
                        -10000,
                        10000
                    );
                } else if (syncToPulser) {
                    timeWindow = new TimeWindow(
                        -250,
                        250
                    );
                }
                // longTimeWindow stretches only a window that was actually chosen.
                // specialTimeLimits then replaces the window entirely, even when it is null.
                if (DOMDisplay.longTimeWindow && timeWindow != null) {
                    timeWindow.stretch(10.);
                }
                if (DOMDisplay.specialTimeLimits) {
                    timeWindow = DOMDisplay.timeWindow;
                }

                // Construct a HitStreamReader object,
                // telling it which DOMs to report on.

                HitStreamReader hitStreamReader
                        = new HitStreamReader(
                    this,
                    runInfo,
                    calDOMs,
                    baseTrackers,
                    tcalSeriesMap,
                    syncHitReader,
                    timeWindow,
                    hitCollectorList
                );

                // Process the test daq hit stream.

                progressChecker.hitStreamReader = hitStreamReader;
                // Decoded hits go to every hit collector, using the calibration maps and sync
                // times given at construction.
                hitStreamReader.processTestDAQFile(hitStream);

                // Done (hopefully)...

                try {
                    hitStream.close();
                } catch (IOException e) {
                }

                if (abortFlag || resetFlag) {
                    return;
                }
            }
            // Reached only when no stage returned early for abort or reset.
            progressChecker.allDone();
            return;
        }
    }


    /**
     * Process RDAQ runs.
     */
    private void processNextRun(
	RDAQRunInfo runInfo
    ) throws IOException {

	// Unlike the TestDAQ path, all archives are opened and measured before any calibration, so
	// that streamLengthsSet can be true early.
	progressChecker = new ProgressChecker(
            this,
	    runInfo
        );
	Date date = runInfo.date;
	String runName = runInfo.runName;
	ArrayList syncMBIDs
                = runInfo.syncMBIDs;
	boolean syncToFlashers = runInfo.syncToFlashers;
	boolean syncToPulser = runInfo.syncToPulser;
	HardwareStateReader hsr = runInfo.hardwareStateReader;

	// Display message about run being processed.

	String msg = "Starting "
		+ (runName.length() > 40
			? (runName.substring(0,40) + "...\n")
			: (runName + ".\n")
		);
	errorField.addMessage(msg);
	
	// Find, and open, monitoring and tcal streams.

	ArrayList monStreams = new ArrayList();
	// Each monitoring archive is gunzipped, and the tar is read up to its first entry ending in
	// .dat. The stream is then left open at that entry's data until the mon stage reads it. An
	// archive without such an entry ends the run.
	Iterator it = runInfo.monitoringFiles.iterator();
	while (it.hasNext()) {
	    File f = (File) it.next();
	    TarEntry tarEntry = null;
	    TarInputStream tarStream = new TarInputStream(
		new GZIPInputStream(new BufferedInputStream(new FileInputStream(f)))
	    );
	    while (true) {
		tarEntry = tarStream.getNextEntry();
		if (tarEntry == null || tarEntry.getName().endsWith(".dat")) {
		    break;
		}
		tarEntry = null;
	    }
	    if (tarEntry == null) {
		throw new IOException(
                    ".dat file not found in \n"
			+ f.getAbsolutePath()
                );
	    }
	    monStreams.add(tarStream);
	    // Progress length is the sum of the .dat entry sizes over all monitoring archives.
	    progressChecker.monStreamLength += tarEntry.getSize();
	}
	ArrayList tcalStreams = new ArrayList();
	it = runInfo.tcalFiles.iterator();
	// Tcal archives are opened and positioned the same way and are kept in list order for the tcal
	// pass.
	while (it.hasNext()) {
	    File f = (File) it.next();
	    TarEntry tarEntry = null;
	    TarInputStream tarStream = new TarInputStream(
		new GZIPInputStream(new BufferedInputStream(new FileInputStream(f)))
	    );
	    while (true) {
		tarEntry = tarStream.getNextEntry();
		if (tarEntry == null || tarEntry.getName().endsWith(".dat")) {
		    break;
		}
		tarEntry = null;
	    }
	    if (tarEntry == null) {
		throw new IOException(
                    ".dat file not found in \n"
			+ f.getAbsolutePath()
                );
	    }
	    tcalStreams.add(tarStream);
	    progressChecker.tcalStreamLength += tarEntry.getSize();
	}

	// Compute total length of hit streams for progress display.
	// Hit streams are .ddd or .dat files, or tar.gz files
	// containing a .dat file.

	it = runInfo.getFiles().iterator();
	// .ddd and .dat hit files count by file length. Any other file is treated as a tar.gz that is
	// opened only to read its .dat entry size and then closed. Two 10 MB .dat files and an archive
	// holding a 5 MB .dat give 25 MB.
	while (it.hasNext()) {
	    File f = (File) it.next();
	    if (f.getName().endsWith(".ddd") || f.getName().endsWith(".dat")) {
		progressChecker.hitStreamLength += f.length();
	    } else {
		TarEntry tarEntry = null;
		TarInputStream tarStream = new TarInputStream(
		    new GZIPInputStream(new BufferedInputStream(new FileInputStream(f)))
		);
		while (true) {
		    tarEntry = tarStream.getNextEntry();
		    if (tarEntry == null || tarEntry.getName().endsWith(".dat")) {
			break;
		    }
		    tarEntry = null;
		}
		if (tarEntry == null) {
		    throw new IOException(
                        ".dat file not found in \n"
			    + f.getAbsolutePath()
                    );
		}
		progressChecker.hitStreamLength += tarEntry.getSize();
		tarStream.close();
	    }
	}

        // Get list of MBIDs of DOMs to process.

	Set mbidList = hsr.getMBIDList();
        // The DOM set comes from the run's hardware state reader and is narrowed when special
        // MBIDs are on.
        if (DOMDisplay.specialMBIDs) {
            // Read only DOMs for which data is to be analyzed.

            mbidList.retainAll(DOMDisplay.specialMBIDList);
        }

	// All stream lengths are now known to the progress display.

	progressChecker.streamLengthsSet = true;

	// Get CalibratedDOM objects.

	HashMap calDOMs = new HashMap();
	HashMap baseTrackers = new HashMap();
	Iterator mbidListIterator = mbidList.iterator();
	// Calibrations come from the auxiliary files by MBID and run date. An exception skips the
	// whole run by returning, so run() shows no IOException message for it.
	while (mbidListIterator.hasNext()) {
	    Long mbid = (Long) mbidListIterator.next();
            CalibratedDOM cal = null;
            if (DOMDisplay.processHitStream) {
                try {
                    cal = DOMDisplay.rdaqAuxiliaryFiles.getCalibratedDOM(
                            mbid, date, errorField, this);
                    if (cal != null) {
                        cal.saveBaselineOffsets(DOMDisplay.baselineOffsets);
                    }
                } catch (Exception e) {
                    String msg1
                          = "Error while processing domcal information, run will be skipped.\n";
                    if (e.getMessage() != null && !e.getMessage().equals("")) {
                        msg1 += e.getMessage();
                    }
                    errorField.addErrorMessage(msg1);
                    progressChecker.abort();
                    return;
                }
                // A null calibration skips only this DOM, with a warning that includes any AKA
                // text.
                if (cal == null) {
                    String msg1 = "domcal information not available for MBID="
                            + DOMNames.longToString(mbid)
                            + "\n";
                    String aka = DOMDisplay.domNames.getAKA(mbid);
                    if (aka != null) {
                        msg1 += "AKA:" + aka + "\n";
                    }
                    msg1 += "This DOM's hits will be ignored.\n";
                    errorField.addWarningMessage(msg1);
                    calDOMs.put(mbid, null);
                    baseTrackers.put(mbid, null);
                } else {
                    calDOMs.put(mbid, cal);
                    baseTrackers.put(mbid, new BaselineTracker(cal));
                }
	    } else {
                calDOMs.put(mbid, cal);
                baseTrackers.put(mbid, null);
                // With hits off, the loop goes on at once and does not check for abort on each
                // DOM.
                continue;
            }
	    if (abortFlag || resetFlag) {
		return;
	    }
	}

	// Let all collectors know we are starting a new run.

        progressChecker.domcalDone = true;
        // Same threshold choice as for TestDAQ. syncToPulser is always false for RDAQ runs unless
        // the special threshold applies, so HALF_SPE is used.
        if (DOMDisplay.specialDeltaTThreshold) {
            timeResolutionCollector.setThresholdType(TimeResolutionCollector.SPECIAL_THRESHOLD);
            timeResolutionCollector.setThresholdSpecification(
                DOMDisplay.thresholdSpec);
        } else if (!syncToPulser) {
            timeResolutionCollector.setThresholdType(TimeResolutionCollector.HALF_SPE_THRESHOLD);
        } else {
            timeResolutionCollector.setThresholdType(TimeResolutionCollector.HALF_MAX_THRESHOLD);
        }
	for (int i = 0; i < allCollectorList.length; ++i) {
	    // Each collector starts the run with the finished maps before any stream is read.
	    allCollectorList[i].newRun(runInfo, calDOMs, baseTrackers);
	}

	// Create UTCCorrection object for tcal times.

	UTCCorrection utcCorrection = new UTCCorrection(runInfo.date);

	// Set up time series list.
        // Go ahead and reduce tcal stream if there is one.

	HashMap tcalSeriesMap = null;
	// Each tcal archive goes into one TcalReader in turn, so the series built from all of them add
	// up in one map. The time argument differs from the TestDAQ path's value.
	if (tcalStreams.size() != 0) {
	    tcalSeriesMap = new HashMap();
	    mbidListIterator = mbidList.iterator();
	    while (mbidListIterator.hasNext()) {
		tcalSeriesMap.put(
                    (Long) mbidListIterator.next(),
		    new TcalSeries()
                );
	    }
	    TcalReader tcalReader = new TcalReader(
		tcalSeriesMap,
		utcCorrection,
		14400,
		tcalWaveformCollector,
		tcalRecordTimeCollector,
		errorField,
                this
	    );
	    progressChecker.tcalReader = tcalReader;
	    Iterator tcalIterator = tcalStreams.iterator();
	    while (tcalIterator.hasNext()) {
		InputStream in = (InputStream) tcalIterator.next();
		tcalReader.processRDAQFile(in);
		try {
		    in.close();
		} catch (IOException e) {
		}
		// The abort check comes after each archive is closed, so a reset or abort can stop the run
		// between tcal files.
		if (abortFlag || resetFlag) {
		    return;
		}
	    }
	}

        // Process the rest of the run only if we haven't been asked to
        // abort or reset...

	if (
            !(abortFlag || resetFlag)
           ) {

            // Each monitoring archive is processed in list order, then closed, and abort is
            // checked between files.
            progressChecker.tcalDone = true;
            if (DOMDisplay.processMonStream) {
                MonStreamReader monStreamReader
                        = new MonStreamReader(this);
                progressChecker.monStreamReader = monStreamReader;
                Iterator monIterator = monStreams.iterator();
                while (monIterator.hasNext()) {
                    InputStream in = (InputStream) monIterator.next();
                    monStreamReader.processRDAQFile(in, monCollectorList);
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                    if (abortFlag || resetFlag) {
                        return;
                    }
                }
            }

            progressChecker.monDone = true;
            if (DOMDisplay.processHitStream) {
                // Uses the SyncHitReader form without a hit stream or tcal map.
                SyncHitReader syncHitReader = new SyncHitReader(
                    runInfo,
                    null,
                    calDOMs,
                    this,
                    errorField
                );
                if (abortFlag || resetFlag) {
                    return;
                }
                // Same window choice as for TestDAQ: ±10000 for flashers or explicit sync, ±250
                // for pulser sync, otherwise null, then stretched or replaced by the special
                // limits.
                TimeWindow timeWindow = null;
                if (syncToFlashers) {
                    timeWindow = new TimeWindow(
                        -10000,
                        10000
                    );
                } else if (DOMDisplay.syncToAmandaTrigger
                        || DOMDisplay.syncToSpecifiedMBID) {
                    timeWindow = new TimeWindow(
                        -10000,
                        10000
                    );
                } else if (syncToPulser) {
                    timeWindow = new TimeWindow(
                        -250,
                        250
                    );
                }
                if (DOMDisplay.longTimeWindow && timeWindow != null) {
                    timeWindow.stretch(10.);
                }
                if (DOMDisplay.specialTimeLimits) {
                    timeWindow = DOMDisplay.timeWindow;
                }
                // HitStreamReader gets null where the TestDAQ path passes the tcal series map,
                // even when tcal archives were read.
                HitStreamReader hitStreamReader = new HitStreamReader(
                    this,
                    runInfo,
                    calDOMs,
                    baseTrackers,
                    null,
                    syncHitReader,
                    timeWindow,
                    hitCollectorList
                );
                progressChecker.hitStreamReader = hitStreamReader;

                // Process the hit files.

                it = runInfo.getFiles().iterator();
                // Hit files are handled by extension: .ddd goes to processDDDFile, .dat to
                // processPnFFile, and anything else is reopened as a tar.gz positioned at its .dat
                // entry.
                while (it.hasNext()) {
                    File f = (File) it.next();
                    if (f.getName().endsWith(".ddd")) {
                        InputStream inStream = new BufferedInputStream(
                            new FileInputStream(f)
                        );
                        hitStreamReader.processDDDFile(inStream);
                        // A close failure on a plain file is not caught, so it ends the run
                        // through run()'s IOException handler.
                        inStream.close();
                    } else if (f.getName().endsWith(".dat")) {
                        InputStream inStream = new BufferedInputStream(
                            new FileInputStream(f)
                        );
                        hitStreamReader.processPnFFile(inStream);
                        inStream.close();
                    } else {
                        TarEntry tarEntry = null;
                        TarInputStream tarStream = new TarInputStream(
                            new GZIPInputStream(new BufferedInputStream(new FileInputStream(f)))
                        );
                        while (true) {
                            tarEntry = tarStream.getNextEntry();
                            if (tarEntry == null || tarEntry.getName().endsWith(".dat")) {
                                break;
                            }
                            tarEntry = null;
                        }
                        if (tarEntry == null) {
                            throw new IOException(
                                ".dat file not found in \n"
                                    + f.getAbsolutePath()
                            );
                        }
                        hitStreamReader.processPnFFile(tarStream);
                        try {
                            tarStream.close();
                        } catch (IOException e) {
                        }
                        // The abort check after each file is done only on the archive branch.
                        if (abortFlag || resetFlag) {
                            return;
                        }
                    }
                }
            }

            // Reached only when no stage returned early.
            progressChecker.allDone();
            return;
        }
    }


    /**
     * Set the current run selection pattern.
     */
    public void setNamePattern(String patternText) {
	// Passes the pattern to the run selector panel, which builds the runs it matches.
	runSelector.setNamePattern(patternText);
    }


    /**
     * Called by ProgressChecker threads to schedule a progress bar
     * display update on the event thread.
     */
    public synchronized void updateProgressDisplay() {
        // Several progress refreshes collapse into one. The counter goes up under this lock right
        // after scheduling, and the task lowers it under the same lock before refreshing. Five
        // calls before the event thread runs therefore queue one refresh.
        if (queuedProgressDisplayUpdates > 0) {
            return;
        }
        EventQueue.invokeLater(
            new Runnable() {
                public void run() {
                    synchronized (RunSet.this) {
                        --queuedProgressDisplayUpdates;
                    }
                    runsTableModel.fireTableDataChanged();
                }
            }
        );
        ++queuedProgressDisplayUpdates;
    }


    /**
     * Table model used by table showing status of current runs.
     */
    private class RunsTableModel extends AbstractTableModel {
        /**
         * Two columns: the run name, and percentComplete as an Integer drawn by ProgressRenderer.
         * Rows are read straight from runInfoList on the event thread.
         */
        public int getColumnCount() {
            return 2;
        }
        public int getRowCount() {
            return runInfoList.size();
        }
        public String getColumnName(int col) {
            if (col == 0) {
                return "Name";
            } else if (col == 1) {
                return "Status";
            }
            return "";
        }
        public Object getValueAt(int row, int col) {
            RunInfo runInfo = (RunInfo) runInfoList.get(row);
            if (col == 0) {
                return runInfo.runName;
            } else if (col == 1) {
                return new Integer(runInfo.percentComplete);
            }
            return null;
        }
        public Class getColumnClass(int col) {
            if (col == 0) {
                return String.class;
            } else if (col == 1) {
                return Integer.class;
            }
            return null;
        }
    }


    /**
     * Gives the summary buttons one fixed size and keeps them out of keyboard focus.
     */
    private void setupButton(JButton button, ActionListener actionListener) {
        button.setFocusable(false);
        button.setPreferredSize(buttonSize);
        button.setMinimumSize(buttonSize);
        button.setMaximumSize(buttonSize);
        button.addActionListener(actionListener);
    }


    /**
     * The frame uses DISPOSE_ON_CLOSE, and WindowEventHandler also calls abort() on close, so
     * closing both disposes the frame and stops processing.
     */
    private void createWindowAndGUI(String title) {
	frame = new JFrame(title);
        frame.setContentPane(this);
        frame.addWindowListener(new WindowEventHandler());
	frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

	// Set up main panel.

	this.setOpaque(true);
	this.setLayout(new GridBagLayout());

	// Set up menu bar.

	frame.setJMenuBar(new DOMDisplayMenuBar(this));

	// Set up this RunSet's run selection and progress tracking panel.

        leftPanel = new JPanel();
	leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	leftPanel.setLayout(new GridBagLayout());
	GridBagConstraints cLeftPanel = new GridBagConstraints();
	cLeftPanel.fill = GridBagConstraints.BOTH;
	cLeftPanel.anchor = GridBagConstraints.WEST;
	cLeftPanel.weightx = 1.0;
	cLeftPanel.weighty = 1.0;
	cLeftPanel.gridx = 0;
	// gridy starts at 0 and is increased before each add, so the left panel's sections take rows 1
	// to 4.
	cLeftPanel.gridy = 0;

        // Panel to hold run selection panel.

	runSelector = new RunSelector(this);
	JPanel runSelectorPanel = new JPanel();
	runSelectorPanel.setLayout(new GridBagLayout());
	GridBagConstraints cRunSelector = new GridBagConstraints();
	cRunSelector.fill = GridBagConstraints.BOTH;
	cRunSelector.weightx = 1.0;
	cRunSelector.weighty = 1.0;
	cRunSelector.gridx = 0;
	cRunSelector.gridy = 0;
	runSelectorPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                "Select Runs"));
	runSelectorPanel.add(runSelector, cRunSelector);

	// Add run selection panel to the left panel.

	cLeftPanel.weighty = 1.0;
	// The run selector gets vertical weight 1.0. Extra height is split among it, the runs table
	// (0.5), the messages (0.5) and the summary controls (0.0) in that ratio.
	++cLeftPanel.gridy;
        leftPanel.add(runSelectorPanel, cLeftPanel);

        // Create the runs status table.

	runsTable = new JTable();
	runsTable.setModel(runsTableModel);
	runsTable.setFocusable(false);
	runsTable.setRowSelectionAllowed(false);
	runsTable.setFont(smallFont);
	TableColumnModel runsTableColumnModel = runsTable.getColumnModel();
	// The 750 and 250 preferred widths give the name and status columns a 3:1 share when the table
	// resizes them.
	runsTableColumnModel.getColumn(0).setPreferredWidth(750);
	runsTableColumnModel.getColumn(1).setPreferredWidth(250);
	// Run names use a renderer with tooltips. Status values are drawn as progress bars from 0 to
	// 100.
	runsTableColumnModel.getColumn(0).setCellRenderer(
                new CellRendererWithTips());
	runsTableColumnModel.getColumn(1).setCellRenderer(
                new ProgressRenderer());

        // Panel to hold runs table and associated command buttons, etc.

	JPanel runsTablePanel = new JPanel();
	runsTablePanel.setLayout(new BoxLayout(runsTablePanel, BoxLayout.X_AXIS));
	runsTablePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                "Progress Monitor"));

        // Panel to hold runs table.

	JPanel runsTablePanel2 = new JPanel();
	runsTablePanel2.setLayout(new BoxLayout(runsTablePanel2, BoxLayout.Y_AXIS));
	runsTablePanel2.setBorder(BorderFactory.createEmptyBorder(
                0, 5, 5, 5));
	runsTableScrollPane = new JScrollPane(runsTable);
	runsTableScrollPane.setFocusable(false);
	runsTablePanel2.add(runsTableScrollPane);
	runsTablePanel.add(runsTablePanel2);

	// Add runs table panel to the left panel.

	cLeftPanel.weighty = 0.5;
	++cLeftPanel.gridy;
        leftPanel.add(runsTablePanel, cLeftPanel);

        // Error message viewer.

	errorField = new ErrorField();

        // Panel to hold error message viewer.

	JPanel errorFieldPanel = new JPanel();
	errorFieldPanel.setLayout(new BoxLayout(errorFieldPanel, BoxLayout.X_AXIS));
	errorFieldPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                "Messages"));

        // Sub-panel to hold error message viewer.

	JPanel errorFieldPanel2 = new JPanel();
	errorFieldPanel2.setLayout(new BoxLayout(errorFieldPanel2, BoxLayout.Y_AXIS));
	errorFieldPanel2.setBorder(BorderFactory.createEmptyBorder(
                0, 5, 5, 5));

	// errorField is created here, before the reader thread starts, because processNextRun writes
	// to it.
	JScrollPane errorFieldScrollPane = new JScrollPane(errorField);
	errorFieldScrollPane.setFocusable(false);
	errorFieldPanel2.add(errorFieldScrollPane);
	errorFieldPanel.add(errorFieldPanel2);

	// Add error message viewer panel to the left panel.

	cLeftPanel.weighty = 0.5;
	++cLeftPanel.gridy;
        leftPanel.add(errorFieldPanel, cLeftPanel);

        // Set up auto-update control panel.

        autoUpdateCheckBox
                = new JCheckBox(
                    "Update every",
                    summaryTable.getAutoUpdate()
                );
        // Kept out of keyboard focus. Its changes go to autoUpdateControlsHandler.
        autoUpdateCheckBox.setFocusable(false);
        autoUpdateCheckBox.addChangeListener(autoUpdateControlsHandler);

	// The "#.#" format shows and parses the refresh period in seconds with at most one decimal
	// place.
	DefaultFormatterFactory formatterFactory
                = new DefaultFormatterFactory(
                    new NumberFormatter(
                        new DecimalFormat("#.#")
                    )
                );
	refreshPeriodField
                = new JFormattedTextField(
                    formatterFactory
                );
	refreshPeriodField.setValue(new Double(
                summaryTable.getRefreshPeriod()
        ));
	// Setting the disabled text colour to the background hides the number while the field is
	// disabled.
	refreshPeriodField.setDisabledTextColor(
                refreshPeriodField.getBackground()
        );

	// Only changes to the committed "value" property reach the handler, which checks it and passes
	// it to the summary table.
	refreshPeriodField.addPropertyChangeListener(
                "value",
                autoUpdateControlsHandler
        );

        // Show summary table controls.

        showSummaryTableCheckBox = new JCheckBox(
                "Show",
                summaryTable.getShowing()
        );
        showSummaryTableCheckBox.setFocusable(false);
        showSummaryTableCheckBox.addChangeListener(
                showSummaryTableCheckboxHandler);

        // Controls that are not initially showing are not enabled.

        autoUpdateCheckBox.setEnabled(summaryTable.getShowing());
        // The refresh field is enabled only when the table is shown and auto-update is on, the
        // same rule the handlers apply later. The Show checkbox itself starts disabled.
        refreshPeriodField.setEnabled(summaryTable.getShowing()
                && summaryTable.getAutoUpdate());
        showSummaryTableCheckBox.setEnabled(false);

        // Set up summary panel update and export buttons.

        updateButton = new JButton("Update");
        setupButton(
                updateButton,
                new UpdateButtonHandler()
        );
        // Update works only while the summary table is shown. Export is left enabled.
        updateButton.setEnabled(summaryTable.getShowing());

        exportButton = new JButton("Export");
        setupButton(
                exportButton,
                new ExportButtonHandler()
        );

        // Panel to hold summary table controls.

        JPanel summaryControlsPanel = new JPanel();
	summaryControlsPanel.setLayout(new GridBagLayout());
        summaryControlsPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                "FAT Summary Table"));

        // Add summary and refresh controls panel to left panel.

        GridBagConstraints c1 = new GridBagConstraints();

        // Spacer areas fix the column widths and row heights.

        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.weightx = 0.0;
        c1.weighty = 0.0;
        c1.gridx = 0;
        // Struts in row 0 set minimum column widths of 120, 32, 50 and 120 pixels, with column 2
        // taking any extra width. Column 4 holds 30-pixel-high struts that set the heights of rows
        // 1 and 2.
        summaryControlsPanel.add(Box.createRigidArea(new Dimension(
                120,
                0))
        , c1);
        c1.weightx = 0.0;
        c1.gridx = 1;
        summaryControlsPanel.add(Box.createRigidArea(new Dimension(
                32,
                0))
        , c1);
        c1.weightx = 1.0;
        c1.gridx = 2;
        summaryControlsPanel.add(Box.createRigidArea(new Dimension(
                50,
                0))
        , c1);
        c1.weightx = 0.0;
        c1.gridx = 3;
        summaryControlsPanel.add(Box.createRigidArea(new Dimension(
                120,
                0))
        , c1);
        c1.weighty = 1.0;
        c1.gridx = 4;
        c1.gridy = 1;
        summaryControlsPanel.add(Box.createRigidArea(new Dimension(
                0,
                30))
        , c1);
        c1.gridy = 2;
        summaryControlsPanel.add(Box.createRigidArea(new Dimension(
                0,
                30))
        , c1);

        // Now add the controls.

        c1.weighty = 0.0;

        // Row 1 holds the Show checkbox. Row 2 holds the auto-update checkbox, the period field
        // and the "sec" label.
        c1.gridy = 1;
        c1.gridx = 0;
        c1.gridwidth = 1;
        c1.anchor = GridBagConstraints.WEST;
        summaryControlsPanel.add(showSummaryTableCheckBox, c1);

        c1.gridy = 2;
        c1.gridwidth = 1;
        c1.anchor = GridBagConstraints.WEST;
        c1.gridx = 0;
        summaryControlsPanel.add(autoUpdateCheckBox, c1);
        c1.gridx = 1;
        summaryControlsPanel.add(refreshPeriodField, c1);
        c1.gridx = 2;
        summaryControlsPanel.add(new Label("sec"), c1);

	Insets noInsets = new Insets(0, 0, 0, 0);
	Insets yesInsets = new Insets(2, 3, 2, 3);

        // Both buttons sit right-aligned in column 3 at their fixed size, with small insets, in
        // rows 1 and 2.
        c1.gridx = 3;
        c1.gridwidth = 1;
        c1.anchor = GridBagConstraints.EAST;
        c1.fill = GridBagConstraints.NONE;
	c1.insets = yesInsets;

        c1.gridy = 1;
        summaryControlsPanel.add(updateButton, c1);

        c1.gridy = 2;
        summaryControlsPanel.add(exportButton, c1);

        // The controls panel is the last row of the left panel and gets no extra height.
        ++cLeftPanel.gridy;
        cLeftPanel.weighty = 0.0;
        leftPanel.add(summaryControlsPanel, cLeftPanel);

	// Set up summary table scroll pane.

        summaryTableScrollPane = new JScrollPane(
		summaryTable,
		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
		JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

	// Finish up...

        layoutWindow();
        // layoutWindow has already added the panels and sized the frame for the current showing
        // state when the frame becomes visible.
        frame.setVisible(true);
    }


    /**
     * Class to handle changes requested by auto-update controls.
     */
    private class AutoUpdateControlsHandler
            implements PropertyChangeListener, ChangeListener {

        // Handle checkbox.

        public void stateChanged(ChangeEvent e) {
            // Refresh-period editing is allowed only while auto-update is on and the table is
            // shown.
            summaryTable.setAutoUpdate(autoUpdateCheckBox.isSelected());
            refreshPeriodField.setEnabled(summaryTable.getAutoUpdate()
                    && summaryTable.getShowing());
        }

        // Handle refresh period field.

        public void propertyChange(PropertyChangeEvent e) {
            // An input that cannot be parsed, or a negative period, ends in the catch. A negative
            // period is first set to 0, and an IOException is thrown to reach that same path. The
            // field is then set back to the table's period and a dialog is shown. Entering -5
            // leaves both at 0.
            try {
                refreshPeriodField.commitEdit();
                summaryTable.setRefreshPeriod(
                    ((Number) refreshPeriodField.getValue()).doubleValue()
                );
                if (summaryTable.getRefreshPeriod() < 0.) {
                    summaryTable.setRefreshPeriod(0.);
                    throw new IOException();
                }
            } catch (Exception ee) {
                refreshPeriodField.setValue(new Double(
                    summaryTable.getRefreshPeriod()
                ));
                refreshPeriodField.requestFocus();
                new ShowMessageDialog(
                        frame,
                        "Invalid refresh period, reset to 0.",
                        "Error",
                        JOptionPane.ERROR_MESSAGE
                );
            }
        }
    }


    /**
     * Class to handle changes requested by show-summary-table control.
     */
    private class ShowSummaryTableCheckboxHandler implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            // Showing or hiding the table enables or disables the dependent controls, then
            // rebuilds the layout and frame size.
            summaryTable.setShowing(showSummaryTableCheckBox.isSelected());
            autoUpdateCheckBox.setEnabled(summaryTable.getShowing());
            refreshPeriodField.setEnabled(summaryTable.getAutoUpdate()
                    && summaryTable.getShowing());
            if (updateButton != null) {
                updateButton.setEnabled(summaryTable.getShowing());
            }
            layoutWindow();
        }
    }


    /**
     * Set up the current window configuration, which depends on whether
     * or not the summary table is currently showing.
     */
    private void layoutWindow() {
        // All children are removed and added again for the new state. When shown, the left panel
        // keeps its 350-pixel width and the table takes the rest of the 875-pixel frame. When
        // hidden, the left panel fills a 350-pixel frame.
        removeAll();
        GridBagConstraints c = new GridBagConstraints();
        if (summaryTable.getShowing()) {
            leftPanel.setPreferredSize(leftPanelPreferredSize);
            c.fill = GridBagConstraints.VERTICAL;
            c.weightx = 0.0;
            c.weighty = 1.0;
            add(leftPanel, c);
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            add(summaryTableScrollPane, c);
            frame.setSize(fullFrameSize);
        } else {
            leftPanel.setPreferredSize(null);
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;
            add(leftPanel, c);
            frame.setSize(leftPanelOnlyFrameSize);
        }
    }


    /**
     * Embedded class to handle updates requested by the summary table
     * update button.
     */
    private class UpdateButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Asks the summary table to refresh immediately instead of waiting for auto-update.
            summaryTable.updateNow();
        }
    }


    /**
     * Embedded class to handle export output requested by the summary table
     * export button.
     */
    private class ExportButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Exports the summary table's current contents, in whatever way SummaryTable provides.
            summaryTable.export();
        }
    }


    /**
     * Class to show calculated progress bar.
     */
    private class ProgressRenderer
            extends JProgressBar
            implements TableCellRenderer {

        /**
         * One progress bar with range 0 to 100 is reused for every status cell. Each call sets its
         * value and a tooltip such as "37%" before it is drawn.
         */
        public ProgressRenderer() {
	    super(JProgressBar.HORIZONTAL, 0, 100);
        }

	public Component getTableCellRendererComponent(
                JTable table,
		Object value,
                boolean isSelected,
		boolean hasFocus,
		int row,
		int column
        ) {
            // The model always supplies an Integer for this column, so the cast is safe for the
            // status column.
            int percent = ((Integer) value).intValue();
	    setValue(percent);
	    setToolTipText("" + percent + "%");
	    return this;
	}
    }


    /**
     * Stop processing and close this window.
     */
    public void abort() {
	// abortFlag is set first so that readers polling getAbortFlag stop, then the summary table,
	// progress checker and run selector are stopped. Under this object's lock the frame is hidden
	// and the RunSet is taken off DOMDisplay. notifyAll then wakes the reader thread's wait so its
	// loop ends without waiting out the full second.
	abortFlag = true;
	if (summaryTable != null) {
            summaryTable.abort();
        }
	if (progressChecker != null) {
            progressChecker.abort();
        }
	if (runSelector != null) {
            runSelector.abort();
        }
	synchronized (this) {
	    readerThread = null;
            DOMDisplay.removeRunSet(this);
	    frame.setVisible(false);
	    notifyAll();
	}
    }
}
