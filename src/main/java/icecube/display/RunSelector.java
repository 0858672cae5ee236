/*
 * Lets the user pick runs found under a master directory and hand them to a RunSet. A background
 * thread started by the constructor walks the directory tree to a set depth, pausing up to five
 * seconds between walks. It turns TestDAQ control logs into TestDAQRunInfo entries and groups PnF
 * .tar.gz/.dat and .ddd files by run number into RDAQRunInfo entries, collecting both in
 * newRunList under newRunListLock. A Swing timer copies that list into runList, the list behind
 * the table, every two seconds: it merges partial results, and replaces the display when a walk
 * completes or a filter changes. Changing the directory, depth, name glob or time zone cancels the
 * current walk through pauseSearching and makeNewRunListNow, and the Add and Reset buttons pass
 * the selected runs to the run set or clear it.
 */
package icecube.display;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;

/** Panel for finding runs in a directory tree and adding them to a run set.
**/
public class RunSelector extends JPanel implements Runnable {

   /**
    * The run set that Add and Reset act on; its frame parents the dialogs.
    */
   private RunSet runSet;
   private Thread fileListThread = null;
   /**
    * Checked by run() only between walks, so a walk already under way finishes before the thread
    * exits.
    */
   private boolean abortFlag = false;
   /**
    * Root of each walk; replaced from the chooser on the event thread and read by the builder
    * thread.
    */
   private File masterDirectory;
   /**
    * Recursion depth below masterDirectory: 0 scans only the master directory itself, the default
    * 3 scans it and three levels of subdirectories.
    */
   private int subdirectoryLevels = 3;
   private RunListTableModel runListTableModel;
   /**
    * Rows shown by the table, in sorted order; read and replaced only on the event thread.
    */
   private ArrayList runList;
   /**
    * Filled by the builder during a walk; every access goes through newRunListLock.
    */
   private ArrayList newRunList;
   private Object newRunListLock;
   /**
    * Pattern "#" parses the leading digits of a string as a whole number, used for run and sub-run
    * numbers.
    */
   DecimalFormat integerFormat;
   /**
    * GMT calendar used by fillDateAndName to find the start of a year; touched only from the
    * builder thread's walk.
    */
   Calendar calendar;
   Perl5Matcher perl5Matcher; 
   GlobCompiler globCompiler;
   String namePatternText;
   /**
    * Compiled case-insensitive glob. Each directory visit copies it once, so a change takes effect
    * from the next directory visited.
    */
   Pattern namePattern;
   private TimeZone timeZone;
   private Calendar timeZoneCalendar;
   /**
    * Formats the table's date column; its zone follows the time zone combo box.
    */
   private DateFormat dateTimeFormatter;
   /**
    * Parallel arrays: combo box label i maps to ID i. Entry 0 stands for the JVM default zone, so
    * its empty ID is never looked up.
    */
   private String[] timeZoneLabels;
   private String[] timeZoneIDs;
   /**
    * True while the builder thread is inside makeNewRunList; makeNewRunListNow polls it to learn
    * that a cancelled walk has returned.
    */
   private boolean searchInProgress;
   /**
    * Fires every 2000 ms on the event thread to copy newRunList into runList.
    */
   private Timer updateRunListTimer;
   /**
    * Set by makeNewRunListNow, consumed and cleared by the next timer tick.
    */
   private boolean displayedListStale; // displayed list needs a full refresh

   /**
    * Gives an RDAQ run its display name, e.g. run 12345 with sub-runs 0 through 7 becomes "Run
    * 12345 (0-7)", and its date from the first hit of its first file. The date is the GMT start of
    * the year of a reference timestamp plus wrapperUTC/10000000 milliseconds. An IOException sets
    * the date to null, which the caller uses to drop the run; a tar with no .dat entry leaves the
    * date untouched.
    */
   private void fillDateAndName(RDAQRunInfo r) {
      r.runName = "Run " + r.runNumber + 
         " (" + r.getMinSubRunNumber() + "-" + r.getMaxSubRunNumber() + ")";
      if (r.getFirstFile().getName().endsWith(".tar.gz")) {
         TarInputStream tarStream = null;
         try {
            TarEntry tarEntry = null;
            tarStream = new TarInputStream(
               new GZIPInputStream(new BufferedInputStream(
               new FileInputStream(r.getFirstFile()))));
            // Scans entries in order and stops at the first whose name ends in .dat, leaving
            // tarStream positioned at that entry's data; tarEntry ends up null if there is none.
            while (true) {
               tarEntry = tarStream.getNextEntry();
               if (tarEntry == null) break;
               if (tarEntry.getName().endsWith(".dat")) break;
               tarEntry = null;
            }
            if (tarEntry != null) {
               // The reference timestamp is the .dat entry's modification time inside the archive,
               // stepped back to Jan 1 00:00:00.000 GMT of its year. Example: a wrapperUTC of
               // 864000000000000 divided by 10000000 is 86400000 ms, one day after that midnight.
               calendar.setTime(tarEntry.getModTime());
               calendar.set(Calendar.DAY_OF_YEAR, 1);
               calendar.set(Calendar.HOUR_OF_DAY, 0);
               calendar.set(Calendar.MINUTE, 0);
               calendar.set(Calendar.SECOND, 0);
               calendar.set(Calendar.MILLISECOND, 0);
               long beginningOfYear = calendar.getTimeInMillis();
               // PnFReader reads the entry's contents through the tar stream; timeInYear keeps the
               // raw wrapper value, date the converted one.
               PnFReader pnfReader = new PnFReader(tarStream);
               pnfReader.getNextHit();
               long wrapperUTC = pnfReader.getWrapperUTC();
               r.date = new Date(beginningOfYear + wrapperUTC/10000000);
               r.timeInYear = wrapperUTC;
            }
         } catch (IOException e) {
            r.date = null;
         } finally {
            if (tarStream != null) {
               // Close errors are ignored; the outcome is already recorded on r.
               try { tarStream.close(); } catch (Exception ee) {}
            }
         }
      }
      else if (r.getFirstFile().getName().endsWith(".ddd") || 
            r.getFirstFile().getName().endsWith(".dat")) {
         InputStream inStream = null;
         try {
            inStream = new BufferedInputStream(
               new FileInputStream(r.getFirstFile()));
            // For loose files the file system's last-modified time picks the year instead.
            calendar.setTime(new Date(r.getFirstFile().lastModified()));
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long beginningOfYear = calendar.getTimeInMillis();
            // Only .dat files are read as carrying PnF wrappers; .ddd files are read with the flag
            // false.
            boolean hasPNFWrappers = r.getFirstFile().getName().endsWith(".dat");
            PnFReader pnfReader = new PnFReader(inStream, hasPNFWrappers);
            pnfReader.getNextHit();
            long wrapperUTC = pnfReader.getWrapperUTC();
            r.date = new Date(beginningOfYear + wrapperUTC/10000000);
            r.timeInYear = wrapperUTC;
         } catch (IOException e) {
            r.date = null;
         } finally {
            if (inStream != null) {
               try { inStream.close(); } catch (Exception ee) {}
            }
         }
      }
   }

   /**
    * Run and sub-run numbers parsed from one data file name. The constructor throws IOException
    * when either number cannot be found, and the caller then skips that file.
    */
   private class RDAQSubRun {
      File file;
      int runNumber;
      int subRunNumber;
      public RDAQSubRun(File f) throws IOException {
         runNumber = -1;
         subRunNumber = -1;
         file = f;
         String fileName = f.getName();
         if (fileName.endsWith(".tar.gz") || fileName.endsWith(".dat")) {
            try {
               int j = fileName.lastIndexOf("Run");
               if (j >= 0) {
                  // Fixed offsets from the last "Run": characters j+3..j+11 give the run and
                  // j+12..j+17 the sub-run, skipping one separator at j+11; e.g.
                  // ...Run00012345_00007.tar.gz gives 12345 and 7. A name too short raises
                  // StringIndexOutOfBoundsException, which the caller's catch absorbs.
                  runNumber = integerFormat.parse(
                     fileName.substring(j + 3, j + 11)).intValue();
               }
               if (j >= 0) {
                  subRunNumber = integerFormat.parse(
                     fileName.substring(j + 12, j + 17)).intValue();
               }
            } catch (ParseException ee) {}
            // The -1 sentinels left by a missing "Run" or a ParseException become an IOException.
            if (runNumber < 0 || subRunNumber < 0) throw new IOException();
         }
         else if (fileName.endsWith(".ddd")) {
            try {
               int j = fileName.lastIndexOf("physics_");
               if (j < 0) throw new IOException("cannot parse " + fileName);
               // Joins characters 4-7 of the eight-digit group after "physics_" with the first
               // four of the six-digit group. For example, physics_11112222_333444-3.ddd gives
               // "22223334", run number 22223334, and the digits between the last '-' and ".ddd"
               // give sub-run 3.
               String mmddhhmm = fileName.substring(j + 12, j + 16) + 
                  fileName.substring(j + 17, j + 21);
               runNumber = integerFormat.parse(mmddhhmm).intValue();
               int k1 = fileName.lastIndexOf("-");
               int k2 = fileName.lastIndexOf(".ddd");
               if (k1 < 0 || k2 < 0) {
                  throw new IOException("cannot parse " + fileName);
               }
               subRunNumber = integerFormat.parse(
                  fileName.substring(k1 + 1, k2)).intValue();
            } catch (ParseException ee) {}
            if (runNumber < 0 || subRunNumber < 0) throw new IOException();
         }
         else throw new IOException("invalid file name " + fileName);
      }
   }

   /**
    * Picks the master directory: the last choice stored in DOMDisplay; else, for user testdaq, a
    * year/TestDAQ folder under the home directory or under its data folder; else a fixed warehouse
    * path for the current year; else the working directory. The builder thread and refresh timer
    * start last, since both use the fields and widgets set up before them.
    */
   public RunSelector(RunSet runSet) {
      if (DOMDisplay.lastMasterDirectoryChoice != null) {
         masterDirectory = DOMDisplay.lastMasterDirectoryChoice;
      }
      else {
         int year = Calendar.getInstance().get(Calendar.YEAR);
         // try testdaq stuff as default directory
         String userName = System.getProperty("user.name");
         if (userName.equals("testdaq")) {
            String userHomeDirectory = System.getProperty("user.home");
            File localDataDirectory = new File(userHomeDirectory, 
               year + "/TestDAQ");
            if (localDataDirectory.exists() && localDataDirectory.isDirectory()) {
               masterDirectory = localDataDirectory;
            }
            if (masterDirectory == null) {
               localDataDirectory = new File(userHomeDirectory, 
                  "data/" + year + "/TestDAQ");
               if (localDataDirectory.exists() && localDataDirectory.isDirectory()) {
                  masterDirectory = localDataDirectory;
               }
            }
         }
         // try data warehouse area
         if (masterDirectory == null) {
            File dataWarehouse = new File("/data/exp/IceCube/" + year + "/TestDAQ");
            if (dataWarehouse.exists() && dataWarehouse.isDirectory()) {
               masterDirectory = dataWarehouse;
            }
         }
         // settle for current directory
         if (masterDirectory == null) {
            masterDirectory = new File(System.getProperty("user.dir"));
         }
      }
      runListTableModel = new RunListTableModel();
      runList = new ArrayList();
      newRunList = new ArrayList();
      newRunListLock = new Object();
      integerFormat = new DecimalFormat("#");
      calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      perl5Matcher = new Perl5Matcher();
      globCompiler = new GlobCompiler();
      namePatternText = "*";
      namePattern = null;
      try {
         // "*" matches every name; all later globs are compiled with the same case-insensitive
         // mask.
         namePattern = globCompiler.compile(namePatternText, GlobCompiler.CASE_INSENSITIVE_MASK);
      } catch (Exception e) {}
      timeZone = TimeZone.getDefault();
      timeZoneCalendar = Calendar.getInstance(timeZone);
      dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
      timeZoneLabels = new String[] {"Local", "GMT", "Belgium", "California", "East Coast", "Germany", "Japan", "South Pole", "Sweden", "Wisconsin"};
      timeZoneIDs = new String[] {"", "GMT", "Europe/Brussels", 
         "America/Los_Angeles", "America/New_York", 
         "Europe/Berlin", "Asia/Tokyo", 
         "Antarctica/South_Pole", "Europe/Stockholm", 
         "America/Chicago"};
      searchInProgress = false;
      updateRunListTimer = new Timer(2000, new UpdateRunListListener());
      displayedListStale = false;
      masterDirectoryChooser = new JFileChooser();
      masterDirectoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      masterDirectoryChooser.setDialogTitle("Master directory for input data");
      this.runSet = runSet;
      createGUI();
      fileListThread = new Thread(this, "RunSelector");
      fileListThread.start();
      updateRunListTimer.start();
   }

   /**
    * Parses the date that follows the run marker in a TestDAQ log's first line, in the layout
    * Date.toString produces.
    */
   private DateFormat df = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
   private java.util.regex.Pattern testdaqlogPattern = java.util.regex.Pattern.compile(".*\\.testdaqcontrollog");
   /**
    * Whole-name match: subdirectories named Domtest or DomInfo, or domcal...xml, are not descended
    * into.
    */
   private java.util.regex.Pattern skipTheseNamesPattern = java.util.regex.Pattern.compile("domcal.*\\.xml|Domtest|DomInfo");
   /**
    * The accepted name shapes keep the "Run" or "physics_" marker at a known place, so the fixed
    * offsets RDAQSubRun reads fall on digits.
    */
   private java.util.regex.Pattern pnfTarPattern = java.util.regex.Pattern.compile("PFFilt.*Run\\d{8}_\\d{5}\\.tar\\.gz");
   private java.util.regex.Pattern pnfDatPattern = java.util.regex.Pattern.compile("PFFilt.*Run\\d{8}_\\d{5}\\.dat");
   private java.util.regex.Pattern dddPattern = java.util.regex.Pattern.compile("physics_\\d{8}_\\d{6}-\\d+.ddd");
   /**
    * Set on the event thread to make the builder's walk throw CancelledException at its next
    * check.
    */
   private boolean pauseSearching = false;

   /**
    * Builder thread loop: one full walk, then a wait of up to 5 s that abort or makeNewRunListNow
    * can cut short with notifyAll. searchInProgress brackets the walk so makeNewRunListNow can
    * tell when a cancelled walk has returned.
    */
   public void run() {
      while (true) {
         if (abortFlag) {
            updateRunListTimer.stop();
            return;
         }
         searchInProgress = true;
         makeNewRunList();
         searchInProgress = false;
         if (abortFlag) {
            updateRunListTimer.stop();
            return;
         }
         synchronized (this) {
            try { wait(5000); } catch (InterruptedException e) {}
         }
      }
   }

   /**
    * notifyAll ends the builder's 5 s wait at once, and the builder stops the timer on its way
    * out. A walk already under way runs to its end first, because listAllRunFiles checks
    * pauseSearching, not abortFlag.
    */
   public synchronized void abort() {
      abortFlag = true;
      fileListThread = null;
      notifyAll();
   }

   /**
    * Orders files by plain name, so the scan order and the order sub-runs are met in stay the same
    * across walks.
    */
   private Comparator nameComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
         String name1 = ((File) o1).getName();
         String name2 = ((File) o2).getName();
         return name1.compareTo(name2);
      }
   };

   /**
    * Runs only on the event thread, either from the timer or through invokeLater, which is what
    * lets it replace runList without a lock. With newRunListIsComplete true, the display becomes
    * exactly newRunList, so runs that vanished or no longer match the filter drop out. With false,
    * new finds are merged in and nothing is removed.
    */
   private void updateRunList(boolean newRunListIsComplete) {

// Figure out contents and final order of newly built run list
      SortedSet runListSet = null;
      boolean runListChanged = false;
      if (newRunListIsComplete) {

// List has finished building
         SortedSet newRunListSet = null;
         synchronized (newRunListLock) {
            // Copying into a TreeSet sorts by the runs' compareTo and keeps one of any entries
            // comparing equal.
            newRunListSet = new TreeSet(newRunList);
         }
         if (runList.size() != newRunListSet.size()) runListChanged = true;
         else {
            Iterator i = runList.iterator();
            Iterator iNew = newRunListSet.iterator();
            while (i.hasNext()) {
               Comparable x = (Comparable) i.next();
               if (x.compareTo(iNew.next()) == 0) continue;
               runListChanged = true;
               break;
            }
         }
         runListSet = newRunListSet;
      }
      else {

// List still building, merge in the entries found so far
         runListSet = new TreeSet(runList);
         synchronized (newRunListLock) {
            runListChanged = runListSet.addAll(newRunList);
         }
      }

// runList is only replaced here, in the event dispatch thread

// Save selected rows (using run object since order will change)
      int[] selectedRows = runListTable.getSelectedRows();
      // Selection is saved by run object because row indexes shift when the sorted list changes.
      ArrayList selectedRuns = new ArrayList();
      for (int i = 0; i < selectedRows.length; i++) {
         selectedRuns.add((RunInfo) runList.get(selectedRows[i]));
      }

// Save scrollbar position using vertical run before updating
      RunInfo scrollBarPositionRun = null;
      JScrollBar sb = runListTablePane.getVerticalScrollBar();
      int rowHeight = runListTable.getRowHeight();
      int sbRow = 0;
      int sbPixels = 0;
      // Splits the scroll offset into top row and pixel remainder, e.g. offset 130 with 16-pixel
      // rows gives row 8 and 2 pixels, so the same run stays at the top after re-sorting.
      if (sb != null) {
         sbPixels = sb.getValue();
         sbRow = sbPixels/rowHeight;
         sbPixels = sbPixels - sbRow*rowHeight;
      }
      if (runList.size() > sbRow) {
         scrollBarPositionRun = (RunInfo) runList.get(sbRow);
      }

// Update data (and sort)
      runList = new ArrayList(runListSet);

// Set new scrollbar position based on row with saved run object
      int sbPosition = 0;
      if (scrollBarPositionRun != null) {
         // If the saved top run is gone, the position stays 0 and the view scrolls to the top.
         for (int i = 0; i < runList.size(); i++) {
            if (! ((RunInfo) runList.get(i)).equals(scrollBarPositionRun)) continue;
            sbPosition = i*rowHeight + sbPixels;
         }
      }

// Table update clears scrollbar position, restore it
      runListTable.clearSelection();
      runListTableModel.fireTableDataChanged();
      sb = runListTablePane.getVerticalScrollBar();
      if (sb != null) sb.setValue(sbPosition);

// Restore selected rows
      for (int i = 0; i < runList.size(); i++) {
         if (selectedRuns.contains((RunInfo) runList.get(i))) {
            runListTable.addRowSelectionInterval(i, i);
         }
      }

   }

   /**
    * One walk of the tree. newRunList is replaced with an empty list first, so timer ticks during
    * the walk merge only this walk's finds into the display. A cancelled walk returns without
    * posting a complete update; the next tick then replaces the display, because makeNewRunListNow
    * sets displayedListStale.
    */
   private void makeNewRunList() {
      synchronized (newRunListLock) {
         newRunList = new ArrayList();
      }

// Iterate through directories looking for testdaq log files and PnF files
      try {

// Fill newRunList
         listAllRunFiles(masterDirectory, subdirectoryLevels);
      } catch (CancelledException e) {
         return;
      }

// List is finished, ask event thread to copy it to runList
      try {
         // invokeLater does not hold the builder, so a change that makes the event thread wait in
         // makeNewRunListNow for this walk to end cannot deadlock with it.
         EventQueue.invokeLater(new Runnable(){
            public void run() { updateRunList(true); }
         });
      } catch (Exception e) {}
   }

   /**
    * Cancels the walk in progress so a new one starts with the changed settings. It waits in 100
    * ms steps, each wait releasing this object's monitor so the builder can reach its own wait,
    * until searchInProgress is false. If the builder is already in its 5 s wait, notifyAll starts
    * the next walk at once; otherwise the walk starts when that wait ends. Called on the event
    * thread from the filter listeners.
    */
   private synchronized void makeNewRunListNow() {

// Stop building list
// Called by swing when filter values are changed

// Wait until builder thread detects the flag or finishes
      pauseSearching = true;
      while (searchInProgress) {
         try { wait(100); } catch (InterruptedException e) {}
      }
      pauseSearching = false;

// Tell dispatch thread to unconditionally update run list 
      displayedListStale = true;

// Release the builder thread (or do nothing if flag missed)
      notifyAll();
   }

   /**
    * Thrown through the recursion to unwind a walk as soon as pauseSearching is seen.
    */
   private class CancelledException extends Exception {}

   /**
    * Scans one directory, then recurses into its subdirectories with one level fewer left. TestDAQ
    * runs and grouped RDAQ runs reach newRunList as each directory finishes, so partial results
    * can show before the walk ends. A directory whose listing returns null contributes nothing.
    */
   private void listAllRunFiles(File dir, int subdirectoryLevels) 
        throws CancelledException {

// Check for being halted
      if (pauseSearching) throw new CancelledException();

// Make name pattern local copy for thread-safety
      Pattern runNamePattern = null;
      // Copied once per directory, so a pattern changed mid-walk applies from the next directory
      // visited.
      synchronized (namePattern) {
         runNamePattern = namePattern;
      }

// Find TestDAQ files
      File[] logFiles = dir.listFiles(new FilenameFilter(){
         public boolean accept(File d, String name) {
            return testdaqlogPattern.matcher(name).matches();
         }
      });

// Sort by name
      if (logFiles != null) Arrays.sort(logFiles, nameComparator);

      if (logFiles != null) {
         for (int i = 0; i < logFiles.length; i++) {

// Check for being halted
      if (pauseSearching) throw new CancelledException();

            File f = logFiles[i];

// Check file for those containing "NEW TESTDAQ RUN"
            BufferedReader in = null;
            try {
               File logFile = f;
               File directory = f.getParentFile();
               in = new BufferedReader(new FileReader(f));

// Only the first line is examined, its fields are separated by spaces
               String lineBuf = in.readLine();
               // An empty log is skipped; continue inside the try still runs the finally that
               // closes the reader.
               if (lineBuf == null) continue;

// Extract testdaq log message string
               final String newRunMarker = "NEW TESTDAQ RUN ";
               int p1 = lineBuf.indexOf(newRunMarker);
               if (p1 < 0) continue;
               // dateText is everything after the marker. DateFormat.parse(String) reads only the
               // leading date, so a trailing run name does not make it fail; a line without a
               // parsable date throws ParseException, and the catch below skips the log.
               String dateText = lineBuf.substring(p1 + newRunMarker.length());

// Parse date information 
               Date date = df.parse(dateText);

// Parse run name
               String [] lineTokens = lineBuf.split("\\s++");
               if (lineTokens.length < 1) continue;
               // The run name is the last whitespace-separated token of that first line.
               String name = lineTokens[lineTokens.length - 1];

// Test name with glob filter
               if (! perl5Matcher.matches(name, runNamePattern)) continue;

// Parse run number from run name if possible, otherwise use zero
               int runNumber = 0;
               try { 
                  // Digits after the first "run" give the number: "myrun42" gives 42. "myrun"
                  // leaves an empty string that fails to parse, so it keeps 0, as does a name
                  // without "run".
                  int ix = name.indexOf("run");
                  if (ix >= 0) {
                     runNumber = integerFormat.parse(name.substring(ix + 3)).intValue();
                  }
               } catch (ParseException e) {}

// We have a run we like
               RunInfo runInfo = new TestDAQRunInfo(date, name, runNumber, directory, logFile);

// Add it to the list
               synchronized (newRunListLock) {
                  newRunList.add(runInfo);
               }

            }
            catch (Exception ee) {}
            finally {
               if (in != null) {
                  try { in.close(); } catch (Exception e) {}
               }
            }
         }
      }

// Find .tar.gz and .dat PnF files and .ddd files
      File[] pnfFiles = dir.listFiles(new FilenameFilter(){
         public boolean accept(File d, String name) {
            if (pnfTarPattern.matcher(name).matches()) return true;
            if (pnfDatPattern.matcher(name).matches()) return true;
            if (dddPattern.matcher(name).matches()) return true;
            return false;
         }
      });

// Combine files into runs by parsing sub run number
      if (pnfFiles != null) Arrays.sort(pnfFiles, nameComparator);
      // Files become runs keyed by run number; a linear search over runs finds the one to extend,
      // so each run collects its accepted sub-run files from this directory in name order.
      if (pnfFiles != null && pnfFiles.length > 0) {
         ArrayList runs = new ArrayList();
         for (int i = 0; i < pnfFiles.length; i++) {

// Check for being halted
            if (pauseSearching) {
               throw new CancelledException();
            }

// Parse run and sub run number, skip this file if parsing fails
            try {
               String name = pnfFiles[i].getName();
               boolean goodName = true;
               if (name.endsWith(".tar.gz")) { 

// Test name with glob filter
                  goodName = perl5Matcher.matches(
                     name.substring(0, name.length() - 7), runNamePattern);
               } 
               else if (name.endsWith(".dat") || name.endsWith(".ddd")) {

// Test name with glob filter
                  goodName = perl5Matcher.matches(
                     name.substring(0, name.length() - 4), runNamePattern);
               }
               if (! goodName) continue;
               RDAQSubRun subRun = new RDAQSubRun(pnfFiles[i]);

// Add file to run or create new run
               boolean found = false;
               Iterator it = runs.iterator();
               while (it.hasNext()) {
                  RDAQRunInfo r = (RDAQRunInfo) it.next();
                  if (r.runNumber == subRun.runNumber) {
                     r.add(subRun.file, subRun.subRunNumber);
                     found = true;
                     break;
                  }
               }
               if (! found) {
                  // A new run starts with null name and date, which fillDateAndName fills below;
                  // the file passed here is the lowest-named one of that run.
                  runs.add(new RDAQRunInfo(null, null, subRun.runNumber, 
                     subRun.subRunNumber, subRun.file));
               }
            }
            catch (Exception ee) { continue; }
         }

// Figure out run names, dates
         Iterator it = runs.iterator();
         // Failed runs are removed after the loop, since removing from runs while its Iterator is
         // active would throw ConcurrentModificationException.
         ArrayList badRunsList = new ArrayList();
         while (it.hasNext()) {
            RDAQRunInfo run = (RDAQRunInfo) it.next();
            fillDateAndName(run);
            if (run.date == null) badRunsList.add(run);
         }
         it = badRunsList.iterator();
         while (it.hasNext()) {
            runs.remove(it.next());
         }

// Add them to the list
         if (runs.size() > 0) {
            // The runs of one directory are published together, each with its name and date filled
            // in.
            synchronized (newRunListLock) {
               newRunList.addAll(runs);
            }
         }
      }

// Find subdirectories
      if (subdirectoryLevels <= 0) return;
      File subdirs[] = dir.listFiles(new FilenameFilter(){
         public boolean accept(File d, String name) {

// Skip files matching this pattern
            if (skipTheseNamesPattern.matcher(name).matches()) return false;

// Select anything that is a directory
            File f = new File(d, name);
            return f.isDirectory();
         }
      });
      if (subdirs != null) Arrays.sort(subdirs, nameComparator);
      if (subdirs != null) {
         for (int i = 0; i < subdirs.length; i++) {

// Recursively search subdirectories
            listAllRunFiles(subdirs[i], subdirectoryLevels - 1);
         }
      }
   }

/** Class for periodically refreshing the displayed run list, uses swing event thread.
**/
   private class UpdateRunListListener implements ActionListener {

      /**
       * Runs on the event thread every 2 s. A pending stale flag turns this tick into a full
       * replacement; the flag is then cleared so later ticks go back to merging.
       */
      public void actionPerformed(ActionEvent e) {
         updateRunList(displayedListStale);
         displayedListStale = false;
      }

   }

/** GUI stuff.
**/
   private class RunListTableModel extends AbstractTableModel {

      public int getColumnCount() {
         return 2;
      }

      /**
       * Rows come straight from runList, which is replaced only on the event thread, where the
       * table also reads it.
       */
      public int getRowCount() {
         return runList.size();
      }

      public String getColumnName(int col) {
         if (col == 0) return "Date";
         if (col == 1) return "Name";
         return "";
      }

      public Object getValueAt(int row, int col) {
         RunInfo runInfo = (RunInfo) runList.get(row);
         // The date is formatted at display time in the zone chosen in the combo box.
         if (col == 0) return dateTimeFormatter.format(runInfo.date);
         if (col == 1) return runInfo.runName;
         return null;
      }

      public Class getColumnClass(int col) {
         if (col == 0) return String.class;
         if (col == 1) return String.class;
         return null;
      }
   }

   JTable runListTable;
   JScrollPane runListTablePane;
   JTextField masterDirectoryField;
   JButton masterDirectoryButton;
   JFormattedTextField subdirectoryLevelsField;
   JTextField namePatternField;
   JComboBox timeZoneComboBox;
   JButton addRunsButton;
   JButton resetRunsButton;
   /**
    * One size for all buttons and the combo box: the preferred size of a button labelled with ten
    * X characters.
    */
   Dimension buttonSize = new JButton("XXXXXXXXXX").getPreferredSize();
   JFileChooser masterDirectoryChooser;

   // set all the properties
   private void setupButton(JButton button, ActionListener actionListener) {
      // A non-focusable button does not take focus when clicked, so clicking it does not fire the
      // name field's focusLost.
      button.setFocusable(false);
      button.setPreferredSize(buttonSize);
      button.setMinimumSize(buttonSize);
      button.setMaximumSize(buttonSize);
      button.addActionListener(actionListener);
   }
   
   // set all the properties
   private void setupComboBox(JComboBox comboBox, ActionListener actionListener) {
      comboBox.setFocusable(false);
      comboBox.setPreferredSize(buttonSize);
      comboBox.setMinimumSize(buttonSize);
      comboBox.setMaximumSize(buttonSize);
      comboBox.addActionListener(actionListener);
   }

   private void createGUI() {
      // A 10-point version of the default text field font, used by the directory field and the
      // table.
      Font smallFont = new JTextField().getFont().deriveFont( (float) 10);

   // Master directory label and field

      masterDirectoryField =  new JTextField();
      // The directory is changed only through the chooser button.
      masterDirectoryField.setEditable(false);
      masterDirectoryField.setBackground(Color.WHITE);
      masterDirectoryField.setFont(smallFont);
      masterDirectoryField.setText(masterDirectory.toString());

      masterDirectoryButton = new JButton("Change");
      setupButton(masterDirectoryButton, masterDirectoryButtonHandler);

   // Number of subdirectory levels label and field

      // Create a formatter allowing only digit strings
      DefaultFormatterFactory formatterFactory =
         new DefaultFormatterFactory( new NumberFormatter(
            new DecimalFormat("#")));
      // The "value" listener fires when an edit commits, which for a JFormattedTextField happens
      // on Enter or on focus loss.
      subdirectoryLevelsField = new JFormattedTextField(formatterFactory);
      subdirectoryLevelsField.setValue(new Integer(subdirectoryLevels));
      subdirectoryLevelsField.addPropertyChangeListener("value", textFieldHandler);

   // Run name pattern label and field

      namePatternField = new JTextField(40);
      namePatternField.setText(namePatternText);
      // Both Enter and focus loss apply the pattern through NamePatternListener.
      namePatternField.addActionListener(namePatternListener);
      namePatternField.addFocusListener(namePatternListener);

   // Time zone label and combo box

      timeZoneComboBox = new JComboBox(timeZoneLabels);
      timeZoneComboBox.setMaximumRowCount(40);
      setupComboBox(timeZoneComboBox, timeZoneComboBoxHandler);

      // Figure out which time zone is the local one
      TimeZone defaultTimeZone = TimeZone.getDefault();
      int timeZoneIndex = 0;
      // Starts at 1 to skip "Local": the first listed zone with the same rules as the default is
      // preselected, and otherwise "Local" stays selected.
      for (int i = 1; i < timeZoneLabels.length; i++) {
         if (TimeZone.getTimeZone(timeZoneIDs[i]).hasSameRules(defaultTimeZone)) {
            timeZoneIndex = i;
            break;
         }
      }
      timeZoneComboBox.setSelectedIndex(timeZoneIndex);

   // Run list table and pane

      runListTable = new JTable();
      runListTable.setModel(runListTableModel);
      runListTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      runListTable.setFont(smallFont);
      runListTable.setFocusable(false);
      TableColumnModel runListTableColumnModel = runListTable.getColumnModel();
      // change from default widths
      runListTableColumnModel.getColumn(0).setPreferredWidth(300);
      runListTableColumnModel.getColumn(1).setPreferredWidth(700);
      // use tooltip renderer for name and date cells
      runListTableColumnModel.getColumn(0).setCellRenderer(new CellRendererWithTips());
      runListTableColumnModel.getColumn(1).setCellRenderer(new CellRendererWithTips());

   // Add runs button

      addRunsButton = new JButton("Add");
      setupButton(addRunsButton, addRunsButtonHandler);

   // Reset runs button

      resetRunsButton = new JButton("Reset");
      setupButton(resetRunsButton, resetRunsButtonHandler);

   // Layout

      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      // Column 0 takes all extra width; the rigid areas give columns 0 to 3 minimum widths of 100,
      // 85, 20 and 85 pixels.
      c.weightx = 1.0;
      c.weighty = 0.0;

      // Set column widths
      c.gridx = 0;
      add(Box.createRigidArea(new Dimension(100, 0)), c);
      c.weightx = 0.0;
      c.gridx = 1;
      add(Box.createRigidArea(new Dimension(85, 0)), c);
      c.gridx = 2;
      add(Box.createRigidArea(new Dimension(20, 0)), c);
      c.gridx = 3;
      add(Box.createRigidArea(new Dimension(85, 0)), c);
      c.gridx = 4;

      // Set row heights
      c.gridy = 2;
      // 30-pixel spacers in column 4 give rows 2 to 5 and 7 a minimum height.
      add(Box.createRigidArea(new Dimension(0, 30)), c);
      c.gridy = 3;
      add(Box.createRigidArea(new Dimension(0, 30)), c);
      c.gridy = 4;
      add(Box.createRigidArea(new Dimension(0, 30)), c);
      c.gridy = 5;
      add(Box.createRigidArea(new Dimension(0, 30)), c);
      c.gridy = 7;
      add(Box.createRigidArea(new Dimension(0, 30)), c);

      Insets noInsets = new Insets(0, 0, 0, 0);
      Insets yesInsets = new Insets(2, 3, 2, 3);
      c.insets = yesInsets;

      // First labels
      c.gridy = 1;
      c.gridx = 0;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.SOUTHWEST;
      c.fill = GridBagConstraints.NONE;
      add(new JLabel("Master Directory"), c);

      c.gridx = 1;
      c.gridwidth = 3;
      c.anchor = GridBagConstraints.EAST;
      c.insets = yesInsets;
      add(masterDirectoryButton, c);

      c.gridy = 2;
      c.gridx = 0;
      c.gridwidth = 4;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = yesInsets;
      add(masterDirectoryField, c);

      c.gridy = 3;
      c.gridx = 0;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      add(new JLabel("Subdirectory Levels"), c);

      c.gridx = 1;
      subdirectoryLevelsField.setMinimumSize(
         new Dimension(30, subdirectoryLevelsField.getMinimumSize().height));
      add(subdirectoryLevelsField, c);
      
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridy = 4;
      c.gridx = 0;
      add(new JLabel("Run name filter"), c);
      
      c.gridx = 1;
      c.gridwidth = 3;
      add(namePatternField, c);

      // Second labels
      c.gridwidth = 1;

      c.gridy = 5;
      c.gridx = 0;
      add(new JLabel("Time Zone"), c);

      // Time zone choice
      c.gridx = 1;
      c.gridwidth = 3;
      c.insets = yesInsets;
      add(timeZoneComboBox, c);

      // Run list and buttons

      // Run pane
      c.gridy = 6;
      c.gridx = 0;
      c.gridwidth = 4;
      // Only the table row gets weighty, so it takes all extra height.
      c.weighty = 1.0;
      c.fill = GridBagConstraints.BOTH;
      c.insets = yesInsets;
      runListTablePane = new JScrollPane(runListTable);
      runListTablePane.setFocusable(false);
      add(runListTablePane, c);

      // Add runs button
      c.weighty = 0.0;
      c.gridy = 7;
      c.gridx = 1;
      c.gridwidth = 3;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      c.insets = yesInsets;
      add(addRunsButton, c);
      
      // Reset runs button
      c.gridy = 7;
      c.gridx = 0;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      c.insets = yesInsets;
      add(resetRunsButton, c);
   }

   ActionListener masterDirectoryButtonHandler = new ActionListener() {

      // pauseSearching stays true while the modal chooser is open, so any walk the builder starts
      // meanwhile stops at its first check.
      public void actionPerformed(ActionEvent e) {
         // pause searching while the chooser is shown
         pauseSearching = true;

         // Start in parent, then explicitly select the existing choice.
         if (masterDirectory.exists()) {
            // Opening in the parent with the current directory selected shows it highlighted among
            // its siblings.
            masterDirectoryChooser.setCurrentDirectory(masterDirectory);
            masterDirectoryChooser.changeToParentDirectory();
            masterDirectoryChooser.setSelectedFile(masterDirectory);
         }
         int returnVal = masterDirectoryChooser.showOpenDialog(runSet.frame);
         if(returnVal == JFileChooser.APPROVE_OPTION) {
            synchronized (this) {
               masterDirectory = masterDirectoryChooser.getSelectedFile();
            }
            // Stored so that the next RunSelector starts in the same directory.
            DOMDisplay.lastMasterDirectoryChoice = masterDirectory;
            masterDirectoryField.setText(masterDirectory.toString());
         }

         // resume searching
         pauseSearching = false;
         // Runs even after Cancel, forcing a fresh walk and a full display refresh.
         makeNewRunListNow();
      }
   };
   
   ActionListener timeZoneComboBoxHandler = new ActionListener() {

      public void actionPerformed(ActionEvent e) {
         int i = timeZoneComboBox.getSelectedIndex();
         if (i < 0) return; // nothing selected
         if (i == 0) timeZone = TimeZone.getDefault();
         else {
            timeZone = TimeZone.getTimeZone(timeZoneIDs[i]);
         }
         // Formatter and calendar switch together; the rebuild that follows redraws the rows with
         // dates in the new zone.
         dateTimeFormatter.setTimeZone(timeZone);
         timeZoneCalendar.setTimeZone(timeZone);
         makeNewRunListNow();
      }
   };
   
   private PropertyChangeListener textFieldHandler = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
         try {
            // User input may have been invalid, but will be
            // corrected to the last valid value, hence the setValue
            subdirectoryLevelsField.commitEdit();

            // subdirectoryLevels will hold the valid number
            subdirectoryLevels = ((Number)subdirectoryLevelsField.getValue()).intValue();
            // A negative number is clamped to 0 and routed through the catch to show the same
            // message. After a failed commitEdit, subdirectoryLevels keeps its previous value.
            if (subdirectoryLevels < 0) {
               subdirectoryLevels = 0;
               throw new Exception(); // to show JOptionPane
            }
         }
         catch(Exception ee) {

            subdirectoryLevelsField.requestFocus();
            JOptionPane.showMessageDialog(runSet.frame,
               "Invalid number of subdirectory levels, will reset to 0.",
                 "Error", JOptionPane.ERROR_MESSAGE);
            subdirectoryLevelsField.setValue(new Integer(subdirectoryLevels));
         }
         // Runs after either outcome, so the walk restarts with the current depth.
         makeNewRunListNow();
      }
   
   };

   private String newNamePatternText;

/** Class for reacting to field changes, uses swing event thread.
**/
   private class NamePatternListener implements ActionListener, FocusListener {

      public void actionPerformed(ActionEvent e) {
         getPatternField();
      }

      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
         getPatternField();
      }

      /**
       * Recompiles only when the text differs from the last accepted one. On a bad glob it shows
       * an error and restores namePatternText, but the field keeps the rejected text, so the next
       * Enter or focus loss tries it again. On success the new pattern is swapped in and the walk
       * restarted.
       */
      private void getPatternField() {
         String oldNamePatternText = namePatternText;
         namePatternText = namePatternField.getText();
         if (!namePatternText.equals(oldNamePatternText)) {
            Pattern newNamePattern = null;

// Try to parse the expression, issue error message if parser throws
            try {
               newNamePattern = globCompiler.compile(namePatternText, GlobCompiler.CASE_INSENSITIVE_MASK);
            } catch (Exception ee) {
               namePatternField.requestFocus();
               JOptionPane.showMessageDialog(runSet.frame,
                "Invalid run name pattern. Use standard glob syntax\n" +
                  "like in shell commands.", "Error",
                 JOptionPane.ERROR_MESSAGE);
               namePatternText = oldNamePatternText;
               return;
            }

// Atomically update the pattern object used by the file iterating code
            synchronized (namePattern) {
               namePattern = newNamePattern;
            }
            makeNewRunListNow();
         }
      }

   };

   private NamePatternListener namePatternListener = new NamePatternListener();

   ActionListener addRunsButtonHandler = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         addRuns();
      }
   };

   ActionListener resetRunsButtonHandler = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         resetRuns();
      }
   };

   /**
    * Sets the filter from code. The field shows patternText even when it fails to compile, in
    * which case the old pattern and text stay in force. Unlike the listener it does not restart
    * the walk, so the new pattern applies from the next directory the builder visits.
    */
   public void setNamePattern(String patternText) {
      newNamePatternText = patternText;
      namePatternField.setText(newNamePatternText);
      Pattern newNamePattern = null;

// Try to parse the expression, return if parser throws
      try {
         newNamePattern = globCompiler.compile(newNamePatternText, GlobCompiler.CASE_INSENSITIVE_MASK);
      } catch (Exception ee) {
         return;
      }

// Atomically update the pattern object used by the file iterating code
      synchronized (namePattern) {
         namePattern = newNamePattern;
         namePatternText = newNamePatternText;
      }

   }

   /**
    * Row indexes map straight into runList, which holds because both this and updateRunList run on
    * the event thread. Only TestDAQRunInfo and RDAQRunInfo rows reach the run set, each through
    * its own add overload; other types are ignored.
    */
   private synchronized void addRuns() {
      int[] selectedRows = runListTable.getSelectedRows();
      for (int i = 0; i < selectedRows.length; i++) {
         RunInfo run = (RunInfo) runList.get(selectedRows[i]);
         if (run instanceof TestDAQRunInfo) {
            runSet.add((TestDAQRunInfo) run);
         }
         else if (run instanceof RDAQRunInfo) {
            runSet.add((RDAQRunInfo) run);
         }
      }
   }

   /**
    * Clears the run set; the run list shown here is left as it is.
    */
   private synchronized void resetRuns() {
      runSet.reset();
   }
}
