/*
 * Run record for a test DAQ run: to the base time, name and number it adds the run's directory,
 * its log file, and a steering file parser field that the constructor leaves null.
 */
package icecube.display;

import java.io.File;
import java.util.Date;

public class TestDAQRunInfo extends RunInfo {

  public File directory;
  public File logFile;
  public SteeringFileParser steeringFileParser;  

  public TestDAQRunInfo(Date time, String name, int number, File directory, 
      File logFile) {
    super(time, name, number);
    this.directory = directory;
    this.logFile = logFile;
  }

}
