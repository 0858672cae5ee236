/*
 * Derives a run's start time as an offset from the start of its UTC calendar year, counted in
 * units of 1e-10 s, from either the date on the first line of a run log file or a Date. Both
 * constructors truncate the instant to 00:00:00 on day 1 of that year in GMT and keep that year
 * start in seconds since 1970. An offset can be attached later with setOffset, which also makes
 * isValid true; until then get returns null.
 */
package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Begins with the format of a string returned by the {@link java.util.Date}
    class's toString() method,
    for example, "Tue Mar 18 04:02:11 CST 2003". */

public class UTCCorrection {
    private long logFileTime;
    private boolean valid = false;
    private Long dt = null;
    private double beginningOfYear;

    public UTCCorrection(File logFile) {
	double logFileSecs1970 = 0;
	try {
	    BufferedReader in = new BufferedReader(new FileReader(logFile));
	    String lineBuf = in.readLine();
	    in.close();
	    if (lineBuf==null)
		throw new Error("\nFirst line of testdaqcontrollog empty.\n");
	    int runIndex = lineBuf.indexOf("NEW TESTDAQ RUN ");
	    if (runIndex<0)
		throw new Error("\nUnexpected format of first line in " +
				"testdaqcontrollog:\n" + lineBuf + "\n");
	    // The date text starts right after the 16-character marker "NEW TESTDAQ RUN ", hence the
	    // offset of 16. A null first line or a missing marker raises an Error, which the catch
	    // below lets through unwrapped because Error is not an Exception.
	    final int DATE_OFFSET = 16;
	    String dateString = lineBuf.substring(runIndex+DATE_OFFSET);
	    DateFormat df = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
	    logFileSecs1970 = df.parse(dateString).getTime()/1000.;
	} catch (Exception e) {
	    throw new Error("\nCould not read testdaqcontrollog file.\n", e);
	}
	TimeZone timeZone = TimeZone.getTimeZone("GMT-0:00");
	Calendar c = Calendar.getInstance(timeZone);
	c.setTimeInMillis((long) (logFileSecs1970*1000));
	c.set(Calendar.DAY_OF_YEAR, 1);
	c.set(Calendar.HOUR_OF_DAY, 0);
	c.set(Calendar.MINUTE, 0);
	c.set(Calendar.SECOND, 0);
	c.set(Calendar.MILLISECOND, 0);
	beginningOfYear = .001*c.getTimeInMillis();
	double secsIntoYear = logFileSecs1970 - beginningOfYear;
	// There are 1e10 ticks per second: a start exactly 1 day into the year gives 86400 s, or
	// 8.64e14 ticks, and a full year of about 3.15e7 s still fits in a long.
	logFileTime = (long) (1e10*secsIntoYear);
    }

    public UTCCorrection(Date date) {
	double logFileSecs1970 = date.getTime()/1000.;
	TimeZone timeZone = TimeZone.getTimeZone("GMT-0:00");
	Calendar c = Calendar.getInstance(timeZone);
	c.setTimeInMillis(date.getTime());
	c.set(Calendar.DAY_OF_YEAR, 1);
	c.set(Calendar.HOUR_OF_DAY, 0);
	c.set(Calendar.MINUTE, 0);
	c.set(Calendar.SECOND, 0);
	c.set(Calendar.MILLISECOND, 0);
	beginningOfYear = .001*c.getTimeInMillis();
	double secsIntoYear = logFileSecs1970 - beginningOfYear;
	logFileTime = (long) (1e10 * secsIntoYear);
    }

    public long getLogFileTime() { return logFileTime; }
    public void setOffset(long dt) { this.dt = new Long(dt); valid = true; }
    public boolean isValid() { return valid; }
    public Long get() { return dt; }
    public double getBeginningOfYear() { return beginningOfYear; }
}
