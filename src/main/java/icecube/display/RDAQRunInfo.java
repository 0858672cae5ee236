package icecube.display;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/*
 * A RDAQRunInfo contains information for one RDAQ run,
 * which may consist of several subrun files.
 */

public class RDAQRunInfo extends RunInfo
{
   public RDAQRunInfo(Date date, String runName, int runNumber, int subRunNumber, File file)
   {
      super(date, runName, runNumber);
      // Field initializers run after super() returns, so subRuns already exists here.
      add(file, subRunNumber);
   }
   
   // Can account for more than one file
   // if that is convenient for the user. 
   private SortedSet subRuns = new 
     TreeSet();
   
   public HardwareStateReader hardwareStateReader;
   public ArrayList tcalFiles;
   public ArrayList monitoringFiles;
   
   // This returns a list of all files
   // in this runInfo object
   public ArrayList getFiles() {
     // Files come out in ascending subrun number.
     ArrayList files = new ArrayList();
     Iterator it = subRuns.iterator();
     while (it.hasNext()) 
       files.add(((SubRun) it.next()).file);
     return files;
   }
   
   // This returns the first file in the series,
   // or null if there are no files.
   public File getFirstFile() {
     if (subRuns.size() == 0) return null;
     SubRun firstSubRun = (SubRun) subRuns.first();
     return firstSubRun.file;
   }

   // This returns the first subrun number in the series.
   public int getMinSubRunNumber() {
     // -1 when there are no files, as for the maximum.
     if (subRuns.size() == 0) return -1;
     SubRun firstSubRun = (SubRun) subRuns.first();
     return firstSubRun.number;
   }

   // This returns the last subrun number in the series,
   // or -1 if there are no files.
   public int getMaxSubRunNumber() {
     if (subRuns.size() == 0) return -1;
     SubRun lastSubRun = (SubRun) subRuns.last();
     return lastSubRun.number;
   }
   
   // Adds a file as the subrun with the given number.
   public void add(File file, int number)
   {
     SubRun subRun = new SubRun();
     subRun.file = file;
     subRun.number = number;
     subRuns.add(subRun);
   }
   
   private class SubRun implements Comparable {
     public File file;
     public int number;
     /**
      * Orders the set by number alone; equal numbers compare as equal, so adding a file under a
      * number already present is ignored and the first file kept.
      */
     public int compareTo(Object o) {
       SubRun s2 = (SubRun) o;
       if (number > s2.number) return 1;
       else if (number == s2.number) return 0;
       else return -1;
     }
   }
}
