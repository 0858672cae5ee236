/*
 * Holds the settings of one run and its start offset within the year. The constructor truncates a
 * GMT calendar to midnight on January 1 and stores the gap from there to the run's start. Runs
 * sort by date, and equality uses the date, then the run name, then identity.
 */
package icecube.display;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RunInfo implements Comparable {
    public RunInfo(Date date, String runName, int runNumber) {
	this.date = date;
	this.runName = runName;
	this.runNumber = runNumber;
	
	// Determine time in year
	if (date != null) {
	    TimeZone timeZone = TimeZone.getTimeZone("GMT-0:00");
	    Calendar c = Calendar.getInstance(timeZone);
	    c.setTimeInMillis(date.getTime());
	    // set to beginning of year
	    c.set(Calendar.DAY_OF_YEAR,1);
	    c.set(Calendar.HOUR_OF_DAY,0);
	    c.set(Calendar.MINUTE,0);
	    c.set(Calendar.SECOND,0);
	    c.set(Calendar.MILLISECOND,0);
	    double beginningOfYear = 0.001 * c.getTimeInMillis();
	    // determine time since begining of year

	    double runStartSecs1970 = 0.001 * date.getTime();
	    // Seconds times 1.0E10 gives units of a tenth of a nanosecond, so one second into the year
	    // becomes 10,000,000,000; a full year of about 3.15e7 seconds stays near 3.2e17, inside
	    // the long range.
	    timeInYear = (long) (1.0E10*(runStartSecs1970-beginningOfYear));
	}
	
    }
    
    public Date date;
    public long timeInYear;
    public String runName;
    public int runNumber;
    public int percentComplete = 0;
    public boolean syncToFlashers;
    public boolean syncToPulser;
    public double pulserFrequency;
    public int pulserMode;
    public int pulserLEDIntensity;
    public int filterWheelPosition;
    public int monochromatorWavelength;
    public ArrayList syncMBIDs;
    public long refPMTMBID;
    
    public int compareTo(Object other) {
	// Throws NullPointerException if either run's date is null.
	return date.compareTo( ((RunInfo) other).date);
    }

    public boolean equals(Object other) {
	if (date != null)
	    return date.equals( ((RunInfo) other).date);
	else if (runName != null)
	    return runName.equals( ((RunInfo) other).runName);
	return this == other;
    }

    public int hashCode() {
	// same fallbacks as equals
	if (date != null)
	    return date.hashCode();
	else if (runName != null)
	    return runName.hashCode();
	return super.hashCode();
    }

}
