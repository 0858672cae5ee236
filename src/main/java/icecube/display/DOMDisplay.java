package icecube.display;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Main class for display of DOM data.
 */

class DOMDisplay {

    /** Only one DOMDisplay object instance, which creates the GUI. */
    private static DOMDisplay domDisplay = null;


    /**
     * If this is true, don't attempt to sync events,
     * just show all of them.
     */
    public static boolean ignoreSync = false;

    /**
     * If this is true, use all tcal timestamps, even from days which have
     * a questionable GPS stamp.
     */
    public static boolean useAllTCals = false;

    /**
     * If this is true, collect toroid droop data.
     */
    public static boolean collectToroidDroop = false;

    /**
     * If this is false, do not collect average and example waveform data.
     */
    public static boolean collectWaveforms = true;

    /**
     * If this is false, do not collect delta-t histogram data.
     */
    public static boolean collectDeltaT = true;

    /**
     * If this is false, do not process soft local coincidence hit stream.
     */
    public static boolean processHitStream = true;

    /**
     * If this is false, do not process monitoring stream.
     */
    public static boolean processMonStream = true;

    /**
     * Set up for SPE time resolution passport page.
     */
    public static boolean timeResolutionPassport = false;

    /**
     * Set up time resolution passport page including -55C runs.
     */
    public static boolean timeResolutionPassportM55 = false;

    /**
     * Collect more detailed data to plot vs baseline.
     */
    public static boolean collectBaselines = false;

    /**
     * Select events out of time, instead of in time.
     */
    public static boolean selectOutOfTime = false;

    /**
     * Eliminate events with coincident sync sources.
     */
    public static boolean killCoincidentSync = false;

    /**
     * Select in-time events with the Amanda trigger.
     */
    public static boolean syncToAmandaTrigger = false;

    /**
     * Sync to the UW FAT pulser, regardless of steering file.
     */
    public static boolean forcePulserSync = false;

    /**
     * If this is true, select only in-time with respect to the specified
     * MBID on the specified threshold.
     */
    public static boolean syncToSpecifiedMBID = false;

    /**
     * MBID of SyncToSpecifiedMBID board.
     */
    public static Long specifiedMBID = null;

    /**
     * Threshold for SyncToSpecifiedMBID option.
     */
    public static double specifiedDOMThreshold = 0.0;

    /**
     * Channel for SyncToSpecifiedMBID option.
     */
    public static int specifiedDOMChannel = 0;

    /**
     * Name of SyncToSpecifiedMBID option, as typed, for printing a nicer error
     * message, if the DOM isn't in the list.
     */
    private static String specifiedDOM = null;

    /**
     * Time range and threshold requirements for synchronous events, from -A options.
     */
    public static ArrayList syncTimedAmplitudeRanges = new ArrayList();

    /**
     * Use longer time window.
     */
    public static boolean longTimeWindow = false;

    /**
     * Use selected coarse time window.
     */
    public static boolean specialTimeLimits = false;

    /**
     * Coarse time limits.
     */
    public static TimeWindow timeWindow = null;

    /**
     * Use SPECIAL number of examples for plotting.
     */
    public static boolean specialNMax = false;

    /**
     * Number of example waveforms to take for plotting, if
     * a number other than the default is specified..
     */
    private static int nMax = 0;

    /**
     * Take only specific DOM's for plotting.
     */
    public static boolean specialMBIDs = false;

    /**
     * List of DOM names requested from command line arguments.
     */
    private static Set specialDOMList = new HashSet();

    /**
     * List of MBID's for DOM's requested from command line arguments.
     * If this collection is empty, then use all DOM's.
     */
    public static Set specialMBIDList = new HashSet();

    /**
     * Baseline corrections defined by command line arguments,
     * in BaselineOffset objects.
     */
    public static Set baselineOffsets = new HashSet();

    /**
     * Option to threshold for delta-t histogram from command line instead of default.
     */
    public static boolean specialDeltaTThreshold = false;

    /**
     * Delta-t threshold specification from command line
     */
    public static TimeResolutionCollector.ThresholdSpecification thresholdSpec = null;

    /**
     * A single lock object used to synchronize access to variables used in some of
     * the static methods below.
     */
    public static Object lock = new Object();


    /**
     * Interface to the database of DOM identifier names.
     */
    static DOMNames domNames;

     /**
      * Camera rms and ND filter transmission readings.
      */
    static FilterWheelCalibrationData filterWheelCalibrationData;


    /**
     * ExportChooser chooses file names and directories for export of plots.
     */
    static ExportChooser exportChooser = new ExportChooser(new File(""));


    /**
     * Set of all MBID's that either are required for some run,
     * or have data processed for some run.
     */
    static Set mbidSet = new HashSet();

    /**
     * Lock object.
     */
    static Object mbidSetLock = new Object();


    /**
     * Last directory chosen to create a new run set.
     */
    static File lastMasterDirectoryChoice = null;

    /**
    * Master DOMDisplay directory, under user.home, for auxiliary files
    */
    public static File domdisplayDirectory = new File(new File(System.getProperty("user.home")), ".domdisplay");

    /**
     * Reader for auxiliary RDAQ files.
     */
    public static RDAQAuxiliaryFiles rdaqAuxiliaryFiles;

   /**
     * List of currently defined run sets.
     */
    public static ArrayList runSets = new ArrayList();

    /**
     * List of currently defined summary displays.
     */
    public static ArrayList summaryDisplays = new ArrayList();

    /**
     * List of currently defined DOM-by-DOM displays.
     */
    public static ArrayList domByDOMDisplays = new ArrayList();


    /**
     * Default title used for new run set windows.
     */
    public static final String runSetDefaultWindowTitle = "DOMDisplay Run List";

    /**
     * Default title used for new summary display windows.
     */
    public static final String summaryDisplayDefaultWindowTitle = "DOMDisplay Summary Plots";

    /**
     * Default title used for new dom-by-dom display windows.
     */
    public static final String domByDOMDisplayDefaultWindowTitle = "DOM by DOM Plots";

    /**
     * Number used for the default run set window title for
     * the next run set window.
     */
    static int nextRunSetNumber = 1;

    /**
     * Number used for the default summary display window title
     * for the next summary display window.
     */
    static int nextSummaryDisplayNumber = 1;

    /**
     * Number used for the default DOM-by-DOM window title
     * for the next DOM-by-DOM window.
     */
    static int nextDOMByDOMDisplayNumber = 1;

    /**
     * Offsets for locations of new windows.
     * Each new window is placed 15 further right and down than the previous one.
     * When the horizontal offset reaches 300, both offsets return to zero and
     * the start location moves right by 60, wrapping back to zero at 300.
     */
    private static int nextLocationOffsetX = 0;
    private static int startLocationX = 0;
    private static int nextLocationOffsetY = 0;


   /**
    * @param args
    *
    * Command line options:
    *
    *      Things that may be typed together:
    *
    * -t        Set up for standard time resolution passport pages.
    * -s        Select all triggered events.
    * -o        Select out-of-time triggers instead of in-time.
    * -h        Disable hit data processing (for time resolution passport).
    * -m        Disable mon data processing (for time resolution passport).
    * -a        Select only AMANDA-triggered events.
    * -w        Disable average and example waveform collection
    * -g        Use tcal records with questionable GPS stamps.
    * -p        Always use the UW FAT pulser, regardless of sync steering files.
    * -l        Use longer time window to select in-time events.
    * -c        Kill events with coincident sync sources.
    * -5        Time resolution passport, including -55C runs.
    * -b        More detailed collection of data to plot vs baseline
    * -r        Disable time resolution data collection
    * -d        Enable toroid droop data collection (default off)
    *
    *     Options that must be typed individually:
    *
    * -L t1 t2    Lower and upper coarse time limits, relative to sync time.
    *
    * -S xxx c v   Analyze only triggers synchronized to board identified by string xxx
    *              (mbid, name, or dom id) on channel c threshold v.
    *
    * -A t1 t2 c vmin vmax
    *              sync source average voltage between times (t1,t2) must be in (vmin,vmax) for channel c
    * -B xxx c a/b vbl Correct samples by vbl for chip a or b on channel c for given dom xxx.
    *
    * -T c f u     Set delta-t histogram threshold on channel c to f times unit (spe,max,volts).
    *
    * -N x         Max number of example waveforms shown per run per DOM.
    *
    * -D xxx       Display only DOM xxx, this option can be repeated many times for several DOM's.
    *
    */
    public static void main(String[] args) {

        // Options that may be typed together.
        ArrayList options = new ArrayList();

        // Parse arguments.
        try {
            for (int i = 0; i < args.length; i++) {

                if (args[i].length() < 2) throw new IllegalArgumentException();
                if (!args[i].startsWith("-")) throw new IllegalArgumentException();

                if (args[i].equals("-S")) {
                    // -S, -L and -N may each appear only once; a repeat prints the usage.
                    if (syncToSpecifiedMBID) throw new IllegalArgumentException();
                    syncToSpecifiedMBID = true;
                    i += 1;
                    if (i >= args.length) throw new IllegalArgumentException();
                    specifiedDOM = args[i];
                    // After this step args[i-1] is the channel and args[i] the threshold. For
                    // example, with "-S xxx 1 0.5" starting at index 0, i moves 0 → 1 (the DOM
                    // name) → 3, so the channel comes from index 2 and the threshold from index 3.
                    i += 2;
                    if (i >= args.length) throw new IllegalArgumentException();
                    try {
                        specifiedDOMChannel = Integer.parseInt(args[i - 1]);
                        specifiedDOMThreshold = Double.parseDouble(args[i]);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid numeric format in -S option: "
                        + args[i - 2] + " " + args[i - 1] + " "
                        + args[i]);
                    }

                } else if (args[i].equals("-L")) {
                    if (specialTimeLimits) throw new IllegalArgumentException();
                    specialTimeLimits = true;
                    // -L takes two times, t1 at i-1 and t2 at i; their order is not checked here.
                    i += 2;
                    if (i >= args.length) throw new IllegalArgumentException();
                    try {
                        double t1 = Double.parseDouble(args[i - 1]);
                        double t2 = Double.parseDouble(args[i]);
                        timeWindow = new TimeWindow(t1, t2);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid numeric format in -L option: "
                        + args[i - 1] + " "
                        + args[i]);
                    }

                } else if (args[i].equals("-N")) {
                    if (specialNMax) throw new IllegalArgumentException();
                    specialNMax = true;
                    i += 1;
                    if (i >= args.length) throw new IllegalArgumentException();
                    try {
                        nMax = Integer.parseInt(args[i]);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid numeric format in -N option: "
                        + args[i]);
                    }

                } else if (args[i].equals("-D")) {
                    // -D may repeat. Names are collected in a set, so a DOM named twice is kept
                    // once.
                    specialMBIDs = true;
                    i += 1;
                    if (i >= args.length) throw new IllegalArgumentException();
                    specialDOMList.add(args[i]);

                } else if (args[i].equals("-A")) {
                    // -A consumes five following arguments, read back from i-4 through i. Starting
                    // at index 2, for example, i becomes 7 and t1..vmax are indices 3..7. The
                    // option may repeat; each occurrence adds one more range.
                    i += 5;
                    if (i >= args.length) throw new IllegalArgumentException();
                    try {
                        double t1 = Double.parseDouble(args[i - 4]);
                        double t2 = Double.parseDouble(args[i - 3]);
                        // This and the other range checks throw a plain IllegalArgumentException.
                        // The NumberFormatException handler below does not catch it, so the
                        // specific message reaches the usage printout unchanged.
                        if (t1 >= t2) throw new IllegalArgumentException("Invalid time range in -A option: "
                        + t1 + " " + t2);

                        int chan = Integer.parseInt(args[i - 2]);
                        if (chan < 0 || chan > 2) throw new IllegalArgumentException("Invalid channel in -A option: "
                        + chan);

                        double vmin = Double.parseDouble(args[i - 1]);
                        double vmax = Double.parseDouble(args[i]);
                        if (vmin >= vmax) throw new IllegalArgumentException("Invalid voltage range in -A option: "
                        + vmin + " " + vmax);

                        syncTimedAmplitudeRanges.add(new TimedAmplitudeRange
                           (t1, t2, chan, vmin, vmax));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid numeric format in -A option: "
                        + args[i - 4] + " " + args[i - 3] + " "
                        + args[i - 2] + " " + args[i - 1] + " "
                        + args[i]);
                    }

                } else if (args[i].equals("-B")) {
                    // -B consumes four arguments: the DOM at i-3, the channel at i-2, the chip at
                    // i-1 and the offset at i. The chip letter is checked before the numbers are
                    // parsed, so a bad chip is reported even if the numbers are also bad.
                    i += 4;
                    if (i >= args.length) throw new IllegalArgumentException();
                    String domSpecifier = args[i - 3];
                    int chip = -1;
                    if (args[i - 1].equalsIgnoreCase("a")) {
                        chip = 0;
                    } else if (args[i - 1].equalsIgnoreCase("b")) {
                        chip = 1;
                    } else {
                        throw new IllegalArgumentException(
                        "Invalid chip specified in -B option: "
                        + args[i - 1]);
                    }
                    try {
                        int chan = Integer.parseInt(args[i - 2]);
                        if (chan < 0 || chan > 2) throw new IllegalArgumentException("Invalid channel in -B option: "
                        + chan);
                        double dv = Double.parseDouble(args[i]);
                        // The MBID is left null because DOM names are not read until the GUI
                        // starts. createAndShowGUI resolves it and exits if the DOM is unknown.
                        baselineOffsets.add(new BaselineOffset(
                        domSpecifier, null, chan, chip, dv));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid numeric format in -B option: "
                        + args[i - 3] + " "
                        + args[i - 2] + " "
                        + args[i - 1] + " "
                        + args[i]);
                    }

                } else if (args[i].equals("-T")) {
                    // -T consumes a channel, a factor and a unit. Unlike -S, -L and -N it may
                    // repeat, and each occurrence replaces thresholdSpec, so only the last one
                    // takes effect.
                    i += 3;
                    if (i >= args.length) throw new IllegalArgumentException();
                    int chan = 0;
                    int units = 0;
                    double value = 0.0;
                    try {
                        chan = Integer.parseInt(args[i - 2]);
                        if (chan < 0 || chan > 2) throw new IllegalArgumentException("Invalid channel in -T option: "
                        + chan);
                        value = Double.parseDouble(args[i - 1]);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid numeric format in -T option: "
                        + args[i - 2] + " " + args[i - 1] + " "
                        + args[i]);
                    }
                    // Units map to codes 1 (spe), 2 (max) and 3 (volts), matched
                    // case-insensitively. The numbers are checked first, so "-T 5 1 spe" fails on
                    // the channel before the unit is looked at.
                    if (args[i].equalsIgnoreCase("spe")) {
                        units = TimeResolutionCollector.THRESHOLD_UNITS_SPE;
                    } else if (args[i].equalsIgnoreCase("max")) {
                        units = TimeResolutionCollector.THRESHOLD_UNITS_MAX;
                    } else if (args[i].equalsIgnoreCase("volts")) {
                        units = TimeResolutionCollector.THRESHOLD_UNITS_VOLTS;
                    } else {
                        throw new IllegalArgumentException(
                        "Invalid units in -T option: " + args[i]);
                    }
                    specialDeltaTThreshold = true;
                    thresholdSpec = TimeResolutionCollector.createThresholdSpecification(chan, value, units);
                } else {

                    // Any other argument is split into single letters, e.g. "-hm" becomes "h" and
                    // "m". Only exact matches reach the branches above, so "-Sx" ends up here and
                    // fails as the unknown letter "S".
                    for (int k = 1; k < args[i].length(); k++) {
                        options.add(args[i].substring(k, k + 1));
                    }
                }
            }

            // Process grouped options.
            Iterator it = options.iterator();
            // Grouped letters are applied only after every argument has been read. Their position
            // relative to -S, -L and the rest does not matter, and repeating a letter has no
            // further effect.
            while (it.hasNext()) {
                String option = (String) it.next();
                if (option.equals("s")) {
                    ignoreSync = true;
                } else if (option.equals("t")) {
                    timeResolutionPassport = true;
                } else if (option.equals("5")) {
                    timeResolutionPassportM55 = true;
                } else if (option.equals("o")) {
                    selectOutOfTime = true;
                } else if (option.equals("a")) {
                    syncToAmandaTrigger = true;
                } else if (option.equals("l")) {
                    longTimeWindow = true;
                } else if (option.equals("p")) {
                    forcePulserSync = true;
                } else if (option.equals("b")) {
                    collectBaselines = true;
                } else if (option.equals("g")) {
                    useAllTCals = true;
                } else if (option.equals("h")) {
                    processHitStream = false;
                } else if (option.equals("m")) {
                    processMonStream = false;
                } else if (option.equals("w")) {
                    collectWaveforms = false;
                } else if (option.equals("r")) {
                    collectDeltaT = false;
                } else if (option.equals("d")) {
                    collectToroidDroop = true;
                } else if (option.equals("c")) {
                    killCoincidentSync = true;
                } else {
                    throw new IllegalArgumentException();
                }
            }

            // Check for inconsistent combinations of options.
            if (ignoreSync
            && (syncToAmandaTrigger
            || syncToSpecifiedMBID
            || forcePulserSync
            || specialTimeLimits
            || selectOutOfTime
            || longTimeWindow
            || killCoincidentSync
            )) {
                throw new IllegalArgumentException("Inconsistent combination of options.");
            }
            // -a, -S and -p each choose a different sync source, so at most one of them is
            // allowed. The check above already rejects -s together with any sync-related option.
            if (syncToAmandaTrigger
            && (ignoreSync
            || syncToSpecifiedMBID
            || forcePulserSync
            )) {
                throw new IllegalArgumentException("Inconsistent combination of options.");
            }
            if (syncToSpecifiedMBID
            && (ignoreSync
            || syncToAmandaTrigger
            || forcePulserSync
            )) {
                throw new IllegalArgumentException("Inconsistent combination of options.");
            }
            if (forcePulserSync
            && (ignoreSync
            || syncToAmandaTrigger
            || syncToSpecifiedMBID
            )) {
                throw new IllegalArgumentException("Inconsistent combination of options.");
            }
            // -l and -L both set the in-time window, so only one of them may be given.
            if (longTimeWindow
            && specialTimeLimits
            ) {
                throw new IllegalArgumentException("Inconsistent combination of options.");
            }

        } catch (IllegalArgumentException e) {
            // Exceptions thrown without a message (wrong argument count, unknown letter, repeated
            // -S, -L or -N) print only the usage text.
            if (e.getMessage() != null) {
                System.out.println(e.getMessage());
            }
            System.out.println("usage:");
            System.out.println("java -Xmx1000m -jar domdisplay.jar [options]");
            System.out.println("(note large memory request needed for many runs and/or many DOMs)");
            System.out.println("options which may be typed together like -hm:");
            System.out.println("-t        set up for standard time resolution passport page");
            System.out.println("-5        set up for time resolution passport page including -55C runs");
            System.out.println("-h        disable hit stream processing");
            System.out.println("-m        disable mon stream processing");
            System.out.println("-w        disable average and example waveform collection");
            System.out.println("-r        disable time resolution data collection");
            System.out.println("-d        enable toroid droop data collection");
            System.out.println("-g        include tcal records with suspicious GPS stamps");
            System.out.println("-p        force sync to UW FAT pulser, regardless of steering file");
            System.out.println("-l        use longer (10x) time window to select in-time events");
            System.out.println("-c        kill events with coincident sync sources");
            System.out.println("-s        select all events, ignoring sync information");
            System.out.println("-o        select out-of-time events instead of in-time events");
            System.out.println("-a        select events in-time with Amanda trigger");
            System.out.println("-b        enable detailed baseline data collection");
            System.out.println("other options that must be typed separately [times=nsec, voltages=volts, ch=0,1,2, chip=a,b]:");
            System.out.println("-S xxx ch v         select in-time with mbid/domid/nickname/position=xxx, chan=ch, threshold=v");
            System.out.println("-A t1 t2 ch v1 v2   sync source average voltage between times (t1,t2) must be in (v1,v2) for ch");
            System.out.println("-L t1 t2            select events with coarse time stamp in range (t1,t2) relative to sync");
            System.out.println("-T ch f u           threshold for delta-t histogram is f times u=(spe,max,volts)");
            System.out.println("-B xxx ch chip dv   correct all samples by dv for given dom/ch/chip, before normal processing");
            System.out.println("-N x                max number of example waveforms shown per run per DOM (default 100)");
            System.out.println("-D xxx              display only specified DOM (this option can be repeated for several DOMs)");
            System.exit(0);
        }

        // Create the auxiliary file reader before the GUI.
        rdaqAuxiliaryFiles = new RDAQAuxiliaryFiles();

        // The constructor only schedules the GUI. The instance must exist because
        // listCurrentWindows builds its menu handlers through it. Fields set above are visible to
        // the GUI task, since invokeLater orders them before it runs.
        domDisplay = new DOMDisplay();
    }

    /**
     * Add MBIDs to the local MBID set, i.e. those needed and used by currently defined runs.
     */
    public static void addMBIDs(Collection newMBIDList) {
        // Other code that reads or changes mbidSet should hold mbidSetLock as well.
        synchronized (mbidSetLock) {
                mbidSet.addAll(newMBIDList);
        }
    }


    private DOMDisplay() {

        // Warn user to provide more memory if it is low.
        if (Runtime.getRuntime().maxMemory() < 300000000) {
            // maxMemory is in bytes, so the limit is about 300 MB; the program continues either
            // way.
            System.err.println("WARNING - this should be run with more memory, e.g. java -Xmx1000m -jar ...");
        }

        // Schedule a job for the event-dispatching thread:
        // creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Swing components are built on the event dispatch thread; main returns right
                // after scheduling this.
                createAndShowGUI();
            }
        });
    }

    private void createAndShowGUI() {

        // Use look-and-feel decorations for frames and dialogs.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);

        // Increase dismiss delay for tool tips, so that they don't go away so soon.
        ToolTipManager.sharedInstance().setDismissDelay(20000);

        // Get name list, and create any necessary synchronizing boards implied by command line args.
        domNames = DOMNames.readFromStandardLocations(null);

        // First synchronizing board of importance is -a, which comes from Amanda.
        if (syncToAmandaTrigger) {

            // Look for any synch board names in form AMATRIG???
            Collection allDOMIDs = domNames.allDOMIDs();
            Iterator it = allDOMIDs.iterator();
            boolean boardFound = false;
            while (it.hasNext()) {
                String domID = (String) it.next();

                // Synthesize information for AMATRIG virtual boards.
                if (domID.startsWith("AMATRIG")) {
                    // A matching name counts as found even if it has no MBID. Such a board is
                    // skipped below without an error, so the check after the loop only proves that
                    // a name matched.
                    boardFound = true;

                    Long mbid = domNames.mbid(domID);
                    String nickname =  domNames.nickname(domID);
                    if (nickname == null) {
                        nickname = "";
                    }
                    if (mbid != null) {
                        ReferenceBoards.addSyncBoard(mbid, nickname, domID, -110000L);
                        // With -D, each sync board is also added to the restricted DOM list, so
                        // its data are kept alongside the requested DOMs.
                        if (specialMBIDs) {
                            specialMBIDList.add(mbid);
                        }
                    }
                }
            }

            // Check that some were found.
            if (!boardFound) {
                System.err.println("ERROR, list of names does not include any matching AMATRIG*.");
                System.exit(1);
            }
        }

        // Next synchronizing board comes from -S.
        if (syncToSpecifiedMBID) {

            // Get the MBID, which could be in any of several formats.
            specifiedMBID = domNames.mbid(specifiedDOM);
            // specifiedDOM is never null here, because -S sets it together with
            // syncToSpecifiedMBID. A name the database does not know is tried as a 12-digit
            // hexadecimal MBID; 12 hex digits are at most 48 bits, which fits in a long.
            if (specifiedMBID == null && specifiedDOM.length() == 12) {
                try {
                specifiedMBID = new Long(Long.parseLong(specifiedDOM, 16));
                } catch (NumberFormatException e)  { }
            }
            // Exits with status 1 when neither the name lookup nor the hex parse succeeds.
            if (specifiedMBID == null) {
                System.err.println("ERROR, requested DOM not recognized: " + specifiedDOM);
                System.exit(1);
            }

            // Add as synchronization board.
            String nickname = domNames.nickname(specifiedMBID);
            if (nickname == null) {
                nickname = "";
            }
            String domID = domNames.domID(specifiedMBID);
            if (domID == null) {
                domID = "";
            }
            ReferenceBoards.addSyncBoard(specifiedMBID, nickname, domID, 0L);

            // Add to MBID list.
            if (specialMBIDs) {
                // With -D, the -S board is added to the restricted list so it is not filtered out.
                specialMBIDList.add(specifiedMBID);
            }
        }

        // Create a reduced list based on command line DOM names specified with -D, if any.
        if (specialMBIDs) {

            // Find corresponding MBIDs.
            boolean unrecognizedDOMs = false;
            Iterator it = specialDOMList.iterator();
            while (it.hasNext()) {
                String specifier = (String) it.next();
                Long mbid = domNames.mbid(specifier);
                if (mbid == null && specifier.length() == 12) {
                    try {
                    mbid = new Long(Long.parseLong(specifier, 16));
                    } catch (NumberFormatException e)  { }
                }
                // Every unrecognized name is reported before exiting, so one run shows all bad -D
                // values.
                if (mbid == null) {
                    System.err.println("ERROR, requested DOM not recognized: " + specifier);
                    unrecognizedDOMs = true;
                } else {
                    specialMBIDList.add(mbid);
                }
            }
            if (unrecognizedDOMs) {
                System.exit(1);
            }
        }

        // Resolve MBIDs for DOMs specified with -B, if any.
        if (baselineOffsets.size() > 0) {

            // Find corresponding MBIDs.
            boolean unrecognizedDOMs = false;
            Iterator it = baselineOffsets.iterator();
            while (it.hasNext()) {
                BaselineOffset baselineOffset = (BaselineOffset) it.next();
                String specifier = baselineOffset.domSpecifierString;
                Long mbid = domNames.mbid(specifier);
                if (mbid == null && specifier.length() == 12) {
                    try {
                    mbid = new Long(Long.parseLong(specifier, 16));
                    } catch (NumberFormatException e)  { }
                }
                if (mbid == null) {
                    System.err.println("ERROR, requested DOM in -B option not recognized: " + specifier);
                    unrecognizedDOMs = true;
                } else {
                    // Fills in the MBID left null by the -B parser. Any unknown DOM stops the
                    // program after all of them are listed.
                    baselineOffset.mbid = mbid;
                }
            }
            if (unrecognizedDOMs) {
                System.exit(1);
            }
        }

        // Reset maximum number of example waveforms, if requested.
        if (specialNMax) {
            // Only when -N was given; otherwise WaveformCollector keeps its own default.
            WaveformCollector.setNExamples(nMax);
        }

        // Read camera calibrations, to get ND filter transmission factors.
        filterWheelCalibrationData = new FilterWheelCalibrationData();
        filterWheelCalibrationData.readFromStandardLocations(null);

        // Create initial run set if indicated.
        if (!(timeResolutionPassport || timeResolutionPassportM55)) {
            // The DOM-by-DOM display is created before the run set in both branches. In the
            // passport branch it is therefore the display that get(0) reads later.
            addDOMByDOMDisplay(domByDOMDisplayDefaultWindowTitle);
            addRunSet(runSetDefaultWindowTitle);

        } else {
            // Instead create special set for SPE time resolution passports.

            addDOMByDOMDisplay("Time Resolution Passport");

            // Place the run windows side by side.
            addRunSet("M45A", 30, 60);
            // Run windows are placed one frame width apart, starting at x = 30, y = 60. With a
            // width of 300, for example, they start at 30, 330, 630 and, with -5, 930. These calls
            // bypass the cascading placement.
            addRunSet("M45B", 30 + RunSet.leftPanelOnlyFrameSize.width, 60);
            addRunSet("M20", 30 + 2 * RunSet.leftPanelOnlyFrameSize.width, 60);
            if (timeResolutionPassportM55) {
                addRunSet("M55", 30 + 3 * RunSet.leftPanelOnlyFrameSize.width, 60);
            }
            Iterator it = runSets.iterator();
            while (it.hasNext()) {
                RunSet runSet = (RunSet) it.next();
                runSet.setNamePattern("*TimeResolution*");
                // Every 'M' in the title becomes '-', so "M45A" gives
                // "TimeResolutionSpreadsheet-45A.txt".
                runSet.summaryTable.exportFileName =
                 "TimeResolutionSpreadsheet" + runSet.frame.getTitle().replace('M', '-') + ".txt";
            }

            // Create default export file chooser at the expected place.
            String homeDirectoryName = System.getProperty("user.home");
            File passportDirectory = new File(homeDirectoryName, "Results/Passport");
            // The export location changes only if ~/Results/Passport exists as a directory.
            // Otherwise the default chooser is kept, but it still gets the passport prefix options
            // and base name.
            if (passportDirectory.exists() && passportDirectory.isDirectory()) {
                exportChooser = new
                      ExportChooser(passportDirectory);
                SummaryTable.exportDirectory =
                      passportDirectory.getAbsolutePath();
            }
            exportChooser.setPrefixOptions(false, true, true, false);
            exportChooser.setBaseName("time-resolution");

            // Populate the DOM-by-DOM plot panels appropriate to the passport.
            DOMByDOMDisplay domByDOMDisplay = (DOMByDOMDisplay) domByDOMDisplays.get(0);
            domByDOMDisplay.setOneDOMPerPage(true);

            // SPE time resolution summary text.
            SPESummaryText.Details details = (SPESummaryText.Details)
               DOMPanels.getDefaultDetails(SPESummaryText.class);
            details.combineRuns = DrawingDetails.COMBINE_RUNS_BY_SETS;
            details.title = "SPE Time Resolution";
            details.showTitle = true;
            domByDOMDisplay.addPlot(SPESummaryText.class, details, 0);

            // Delta-t plot.
            DOMHistogramPlot.Details deltaTDetails = (DOMHistogramPlot.Details)
               DOMPanels.getDefaultDetails(DeltaTPlot.class);
            deltaTDetails.combineRuns = DrawingDetails.COMBINE_RUNS_BY_SETS;
            deltaTDetails.showTitle = true;
            deltaTDetails.showLegend = true;
            deltaTDetails.showN = false;
            domByDOMDisplay.addPlot(DeltaTPlot.class, deltaTDetails, 1);

            HitWaveformPlot.HitWaveformDetails averageWaveformDetails = (HitWaveformPlot.HitWaveformDetails)
               DOMPanels.getDefaultDetails(HitWaveformPlot.class);
            averageWaveformDetails.useSync = false;
            averageWaveformDetails.combineRuns = DrawingDetails.COMBINE_RUNS_BY_SETS;
            averageWaveformDetails.title = "Average Waveform";
            averageWaveformDetails.showTitle = true;
            averageWaveformDetails.showLegend = true;
            averageWaveformDetails.showN = false;
            averageWaveformDetails.showYMax = false;
            averageWaveformDetails.yMin = -1.0;
            averageWaveformDetails.yMax = 10.0;
            averageWaveformDetails.xMin = -30.0;
            averageWaveformDetails.xMax = 70.0;
            domByDOMDisplay.addPlot(HitWaveformPlot.class, averageWaveformDetails, 2);

            // Same plot class as above, but combining all runs and showing example waveforms
            // instead of the average. Its axis ranges match, so the two panels line up.
            HitWaveformPlot.HitWaveformDetails sampleWaveformsDetails = (HitWaveformPlot.HitWaveformDetails)
               DOMPanels.getDefaultDetails(HitWaveformPlot.class);
            sampleWaveformsDetails.useSync = false;
            sampleWaveformsDetails.combineRuns = DrawingDetails.COMBINE_RUNS_ALL;
            sampleWaveformsDetails.title = "Sample Waveforms";
            sampleWaveformsDetails.showTitle = true;
            sampleWaveformsDetails.showLegend = true;
            sampleWaveformsDetails.showN = false;
            sampleWaveformsDetails.showAverageWaveform = false;
            sampleWaveformsDetails.showExampleWaveforms = true;
            sampleWaveformsDetails.yMin = -1.0;
            sampleWaveformsDetails.yMax = 10.0;
            sampleWaveformsDetails.xMin = -30.0;
            sampleWaveformsDetails.xMax = 70.0;
            domByDOMDisplay.addPlot(HitWaveformPlot.class, sampleWaveformsDetails, 3);

            DOMHistogramPlot.Details peakVoltageDetails = (DOMHistogramPlot.Details)
               DOMPanels.getDefaultDetails(PeakVoltagePlot.class);
            peakVoltageDetails.combineRuns = DrawingDetails.COMBINE_RUNS_BY_SETS;
            peakVoltageDetails.title = "Pulse Height Distribution";
            peakVoltageDetails.showTitle = true;
            peakVoltageDetails.showLegend = true;
            peakVoltageDetails.showN = false;
            domByDOMDisplay.addPlot(PeakVoltagePlot.class, peakVoltageDetails, 4);

            DOMHistogramPlot.Details peakChargeDetails = (DOMHistogramPlot.Details)
               DOMPanels.getDefaultDetails(PeakChargePlot.class);
            peakChargeDetails.combineRuns = DrawingDetails.COMBINE_RUNS_BY_SETS;
            peakChargeDetails.title = "Pulse Charge Distribution";
            peakChargeDetails.showTitle = true;
            peakChargeDetails.showLegend = true;
            peakChargeDetails.showN = false;
            domByDOMDisplay.addPlot(PeakChargePlot.class, peakChargeDetails, 5);
        }
    }


    /**
     * Move a specified window to the top of the list.
     */
    public static void reorderRunSets(RunSet firstRunSet) {
        synchronized (lock) {

            // A run set not in the list is ignored. Otherwise it moves to index 0 and the others
            // keep their relative order.
            int i = runSets.indexOf(firstRunSet);
            if (i < 0) return;    // Not in the arraylist.
            Object runSet = runSets.remove(i);
            runSets.add(0, runSet);
        }
    }

    /**
     * Move a specified window to the next available position on the display.
     */
    public static void moveToNextLocation(JFrame frame) {

        synchronized (lock) {

            // If the top coordinate of this frame is bigger than the
            // standard offset, then adjust the standard offset
            // to this value, so it will advance rather than overlapping.
            Point location = frame.getLocation();
            // A frame already placed lower than the cascade raises the Y offset to its top. The
            // next windows then continue below it instead of overlapping it.
            int y = (int) location.getY();
            if (y > nextLocationOffsetY) nextLocationOffsetY = y;

            // Move the frame intended.
            frame.setLocation(startLocationX + nextLocationOffsetX, nextLocationOffsetY);

            // Advance positions.
            nextLocationOffsetX += 15;
            // From a fresh start, windows land at (0,0), (15,15), ..., (285,285). After the 20th,
            // the X offset reaches 300, so the 21st goes to (60,0), or lower if its own y is
            // larger. After five such wraps the start location returns to 0.
            nextLocationOffsetY += 15;

            // Check for the need to return to beginning, after possibly moving
            // the start location horizontally.
            if (nextLocationOffsetX >= 300) {
                nextLocationOffsetX = 0;
                nextLocationOffsetY = 0;
                startLocationX += 60;
                if (startLocationX >= 300) {
                    startLocationX = 0;
                }
            }
        }
    }


    /**
    * Add a new run set with the given title.
    */
    public static void addRunSet(String title) {
        synchronized (lock) {
            RunSet runSet = new RunSet(title);
            // moveToNextLocation takes the same lock again; Java monitors are reentrant, so this
            // does not block.
            moveToNextLocation(runSet.frame);
            runSets.add(runSet);
            nextRunSetNumber++;
        }
    }


    /**
    * Add a new specified run set at a specified location.
    */
    public static void addRunSet(String title, int xPosition, int yPosition) {
        synchronized (lock) {
            RunSet runSet = new RunSet(title);
            // Uses the given position and leaves the cascade offsets unchanged.
            runSet.frame.setLocation(xPosition, yPosition);
            runSets.add(runSet);
            nextRunSetNumber++;
        }
    }


    /**
     * Make a copy of the current run list.  Return as a plain ArrayList.
     */
    public static ArrayList getRunSetsCopy() {
        synchronized (lock) {
            // A snapshot taken under the lock, so callers can iterate it while run sets are added
            // or removed.
            ArrayList copy = new ArrayList();
            Iterator it = runSets.iterator();
            while (it.hasNext()) {
                copy.add(it.next());
            }
            return copy;
        }
    }


    /**
    * Add a new summary display with the given title.
    */
    public static void addSummaryDisplay(String title) {
        synchronized (lock) {
            SummaryDisplay summaryDisplay = new SummaryDisplay(title);
            moveToNextLocation(summaryDisplay.frame);
            summaryDisplays.add(summaryDisplay);
            nextSummaryDisplayNumber++;
        }
    }


    /**
    * Add a new DOM-by-DOM display with the given title.
    */
    public static void addDOMByDOMDisplay(String title) {
        synchronized (lock) {
            DOMByDOMDisplay domByDOMDisplay = new DOMByDOMDisplay(title);
            moveToNextLocation(domByDOMDisplay.frame);
            domByDOMDisplays.add(domByDOMDisplay);
            nextDOMByDOMDisplayNumber++;
        }
    }


    /**
    * Remove the specified run set.  If all windows are gone, exit.
    */
    public static void removeRunSet(RunSet runSet) {
        synchronized (lock) {
            // The run set must be in the list: indexOf returns -1 otherwise, and remove(-1) throws
            // IndexOutOfBoundsException.
            runSets.remove(runSets.indexOf(runSet));
        }
        // Called after the lock is released; the program ends once no run set, summary or
        // DOM-by-DOM window remains.
        checkForNoWindows();
    }


    /**
    * Remove the specified summary display.  If all windows are gone, exit.
    */
    public static void removeSummaryDisplay(SummaryDisplay summaryDisplay) {
        synchronized (lock) {
            summaryDisplays.remove(summaryDisplays.indexOf(summaryDisplay));
        }
        checkForNoWindows();
    }


    /**
    * Remove the specified DOM-by-DOM display.  If all windows are gone, exit.
    */
    public static void removeDOMByDOMDisplay(DOMByDOMDisplay domByDOMDisplay) {
        synchronized (lock) {
            domByDOMDisplays.remove(domByDOMDisplays.indexOf(domByDOMDisplay));
        }
        checkForNoWindows();
    }


    /**
    * Check to see if any windows remain, and if not, exit.
    */
    private static void checkForNoWindows() {
        // Hidden windows still count; only removal from all three lists ends the program.
        if (runSets.size() == 0 && summaryDisplays.size() == 0 && domByDOMDisplays.size() == 0) {
            System.exit(0);
        }
    }


    /**
     * Check for duplication of a potential title for any existing window.
     * If there is a duplication, then pop up a dialog for a new (second) choice,
     * or else null if cancelled.
     */
    public static String checkForDuplicateTitle(JFrame frame, String title) {

        while (true) {

            // Check for duplicate.
            boolean duplicate = false;
            // The lock is held only while scanning and is released before the dialog. A modal
            // prompt therefore never keeps other threads out of the window lists.
            synchronized (lock) {

                // Check run windows.
                for (int i = 0; i < runSets.size(); i++) {
                    RunSet runSet = (RunSet) runSets.get(i);
                    // The frame passed in is not skipped, so a title already used by that same
                    // window counts as taken.
                    if (runSet.frame.getTitle().equals(title)) {
                        duplicate = true;
                    }
                }

                // Check other window types.
                for (int i = 0; i < summaryDisplays.size(); i++) {
                    SummaryDisplay summaryDisplay = (SummaryDisplay) summaryDisplays.get(i);
                    if (summaryDisplay.frame.getTitle().equals(title)) {
                        duplicate = true;
                    }
                }
                for (int i = 0; i < domByDOMDisplays.size(); i++) {
                    DOMByDOMDisplay domByDOMDisplay= (DOMByDOMDisplay) domByDOMDisplays.get(i);
                    if (domByDOMDisplay.frame.getTitle().equals(title)) {
                        duplicate = true;
                    }
                }
            }
            if (!duplicate) {
                return title;
            }

            // Tell the user, and make another choice.
            title = JOptionPane.showInputDialog(frame,
                    "The requested name '" + title + "'\n"
                    + "is already taken by another window.\n"
                    + "Please choose another:");
            // Cancel returns null. Any other answer, including an empty string, is checked again
            // on the next pass.
            if (title == null) {
                return null;
            }
        }
    }


    /**
     * Add menu items for all of the currently defined windows.
     *
     * @param windowMenu
     */
    public static void listCurrentWindows(JMenu windowMenu) {
        synchronized (lock) {
            // Menu order is run sets, then DOM-by-DOM displays, then summary displays. domDisplay
            // is set in main, so this relies on main having constructed it.
            for (int i = 0; i < runSets.size(); i++) {
                RunSet runSet = (RunSet) runSets.get(i);
                JMenuItem item = new JMenuItem(runSet.frame.getTitle());
                item.addActionListener(domDisplay.createShowWindowHandler(runSet.frame));
                windowMenu.add(item);
            }
            for (int i = 0; i < domByDOMDisplays.size(); i++) {
                DOMByDOMDisplay domByDOMDisplay= (DOMByDOMDisplay) domByDOMDisplays.get(i);
                JMenuItem item = new JMenuItem(domByDOMDisplay.frame.getTitle());
                item.addActionListener(domDisplay.createShowWindowHandler(domByDOMDisplay.frame));
                windowMenu.add(item);
            }
            for (int i = 0; i < summaryDisplays.size(); i++) {
                SummaryDisplay summaryDisplay = (SummaryDisplay) summaryDisplays.get(i);
                JMenuItem item = new JMenuItem(summaryDisplay.frame.getTitle());
                item.addActionListener(domDisplay.createShowWindowHandler(summaryDisplay.frame));
                windowMenu.add(item);
            }
        }
    }


    /**
     * Count the windows that are marked visible.
     *
     */
    public static int nWindowsShowing() {
        synchronized (lock) {
            int n = 0;
            for (int j = 0; j < runSets.size(); j++) {
                RunSet runSet = (RunSet) runSets.get(j);
                // isShowing is false for frames hidden with setVisible(false), so unlike
                // checkForNoWindows this counts only visible windows.
                if (runSet.frame.isShowing()) {
                    n++;
                }
            }
            for (int j = 0; j < summaryDisplays.size(); j++) {
                SummaryDisplay summaryDisplay = (SummaryDisplay) summaryDisplays.get(j);
                if (summaryDisplay.frame.isShowing()) {
                    n++;
                }
            }
            for (int j = 0; j < domByDOMDisplays.size(); j++) {
                DOMByDOMDisplay domByDOMDisplay= (DOMByDOMDisplay) domByDOMDisplays.get(j);
                if (domByDOMDisplay.frame.isShowing()) {
                    n++;
                }
            }
            return n;
        }
    }


    private ShowWindowHandler createShowWindowHandler(JFrame frame) {
        return this.new ShowWindowHandler(frame);
    }

    private class ShowWindowHandler implements ActionListener {
        JFrame frame;

        public ShowWindowHandler(JFrame frame) {
            this.frame = frame;
        }

        public void actionPerformed(ActionEvent e) {
            // setVisible brings back a hidden frame; toFront and requestFocus then raise it and
            // ask for focus.
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
        }
    }
}
