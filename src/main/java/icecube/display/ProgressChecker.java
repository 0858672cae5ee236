/*
 * A background thread recomputes the run's percent complete every five seconds and pushes it to
 * the run set's display. Domcal reading counts for the first 5 percent, and TCAL, MON and HIT
 * reading share the rest in that order, weighted by stream length. Other code sets the public
 * lengths, done flags and reader references. Each pass also warns through a dialog when free
 * memory is low. allDone or abort ends the loop.
 */
package icecube.display;

import java.awt.EventQueue;
import javax.swing.JOptionPane;

public class ProgressChecker
implements Runnable
{                       
  
  private Thread checkerThread = null;
  private RunInfo runInfo;
  private RunSet runSet;
  public long hitStreamLength;
  public long monStreamLength;
  public long tcalStreamLength;
  public boolean streamLengthsSet = false;
  public boolean domcalDone = false;
  public boolean tcalDone = false;
  public boolean monDone = false;
  
  public HitStreamReader hitStreamReader; 
  public MonStreamReader monStreamReader; 
  public TcalReader tcalReader;
  
  // Share of the progress given to reading the domcals; the rest is
  // divided over the TCAL, MON and HIT streams by their lengths.
  private static final int domcalPercentage = 5;  
  
  
  
  public ProgressChecker(RunSet runSet, RunInfo runInfo)
  {
    this.runSet = runSet;	
    this.runInfo = runInfo;
    // The thread starts before the caller fills in the stream lengths, so until streamLengthsSet
    // is true each pass only runs the memory check.
    checkerThread = new Thread
      (this, "ProgressChecker");
    checkerThread.start();
  }
  
  public synchronized void run()
  {
    while (!abortFlag) {
      int progress = 0;
      if (streamLengthsSet) {
	if (!domcalDone)
	  progress = 0;
	else {
	  progress = domcalPercentage;
	  if (!tcalDone) {
	    if (tcalReader!=null)
	      progress += (100-domcalPercentage)
		*(tcalReader.nBytesRead)
		/(tcalStreamLength+monStreamLength+hitStreamLength);
	  }
	  else {
	    progress += (100-domcalPercentage)
	      *(tcalStreamLength)
	      /(tcalStreamLength+monStreamLength+hitStreamLength);
	    if (!monDone) {
	      if (monStreamReader!=null)
		progress += (100-domcalPercentage)
		  *(monStreamReader.nBytesRead)
		  /(tcalStreamLength+monStreamLength+hitStreamLength);
	    }
	    else {
	      progress += (100-domcalPercentage)
		*(monStreamLength)
		/(tcalStreamLength+monStreamLength+hitStreamLength);
	      if (hitStreamReader!=null)
		progress += (100-domcalPercentage)
		  *(hitStreamReader.nBytesRead)
		  /(tcalStreamLength+monStreamLength+hitStreamLength);
	    }
	  }
	}
	runInfo.percentComplete = progress;
	runSet.updateProgressDisplay();
	
      }	

      // Check that there is still a fair amount of memory left...
      Runtime rt = Runtime.getRuntime();

      // Headroom is free heap plus the part of the maximum heap not yet allocated; below
      // 50,000,000 bytes a warning is shown, and it repeats on each pass while memory stays low.
      if ( rt.freeMemory() + rt.maxMemory() - rt.totalMemory() < 
	   50000000L )  {
	try {
	  // invokeAndWait builds the dialog on the event thread and blocks this thread until that
	  // returns; any failure is ignored.
	  EventQueue.invokeAndWait(new Runnable() {
	    public void run() {
	      new 
		ShowMessageDialog
		(null,
		 "Memory is getting very low. \n"+
		 "Please run with larger memory allocation, \n"+
		 "e.g. java -Xmx1000m -jar...",
		 "Memory Warning",
		 JOptionPane.WARNING_MESSAGE
		 );
	    }
	  });
	}
	catch (Exception ee) {
	}
      }
      
      try {
	// run is synchronized, so wait releases the monitor; abort and allDone do not notify, so the
	// loop ends once the current wait times out.
	wait(5000);
      }
      catch (InterruptedException e) {
      }
    }
  }
  
  public void allDone() {
    runInfo.percentComplete = 100;
    runSet.updateProgressDisplay();
    // Progress is forced to 100 before the flag stops the loop, so the next pass does not
    // overwrite it.
    abortFlag=true;
    checkerThread=null;
  }


  private volatile boolean abortFlag = false;
  public void abort() {
    abortFlag=true;
    checkerThread=null;
  }
}
