/*
 * Gathers, for each DOM and sync board pair, the time between a hit and its sync time in nsec, and
 * stores these in DeltaTList data lists. processOneEvent finds the list for the pair, computes a
 * fine hit time using the current threshold mode, corrects it for PMT transit time and appends dt.
 * getDeltaTDescriptors feeds one DOM's laser-pulser lists into a DeltaTPlot with fixed binning and
 * fits the peak. The threshold type and specification are collector state, set through setters and
 * read on every event. A static instance built with a null run set is the outer object used to
 * create the inner StandardHistogram and ThresholdSpecification.
 */
package icecube.display;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class TimeResolutionCollector extends HitCollector {

  /**
   * Cached list for the last mbid/syncMBID pair, reused while consecutive events have the same
   * pair. A lookup miss is cached as null as well.
   */
  private DeltaTList dtList;

  // **** STANDARD DELTA T NUMERICS ****

  public static final int STANDARD_NBINS = 500;
  /**
   * 500 bins spread over the 200 nsec from -99.95 to 100.05.
   */
  public static final double STANDARD_XMIN = -99.95;
  public static final double STANDARD_XMAX = 100.05;
  private static TimeResolutionCollector dummyTimeResolutionCollector =
    new TimeResolutionCollector(null);

  // ***********************************

  public TimeResolutionCollector (RunSet runSet) {
    super (runSet);
  }


  protected DataList newDataList(Long mbid, String title, RunInfo runInfo) {
    return new DeltaTList(title, runInfo, runSet);
  }


  // time resolution
  private int thresholdType = HALF_MAX_THRESHOLD;
  /**
   * Read only in SPECIAL_THRESHOLD mode, where it gives the channel, level and units passed to
   * getLeadingEdgeTime.
   */
  private ThresholdSpecification thresholdSpecification = null;

  /**
   * Any type other than SPECIAL_THRESHOLD takes the hit time from the first peak: tSPE for
   * HALF_SPE_THRESHOLD, t50First otherwise.
   */
  public static final int HALF_MAX_THRESHOLD = 0;
  public static final int HALF_SPE_THRESHOLD = 1;
  public static final int SPECIAL_THRESHOLD = 2;

  /**
   * Codes for ThresholdSpecification.units, which is passed to getLeadingEdgeTime as its units
   * argument.
   */
  public static final int THRESHOLD_UNITS_SPE = 1;
  public static final int THRESHOLD_UNITS_MAX = 2;
  public static final int THRESHOLD_UNITS_VOLTS = 3;


  public void processOneEvent(Long mbid, Long syncMBID,
      long utcTimeStamp, long syncTime, CalibratedDOM.HitData hitData) {

    if (!DOMDisplay.collectDeltaT)
      return;

    if (hitData == null)
      return;

    // Events with a negative hit or sync time are dropped.
    if (utcTimeStamp < 0 || syncTime < 0)
      return;

    // The map lookup runs only when the board pair changes. currentSyncMBIDMap maps a sync board
    // to a map from mbid to its DeltaTList.
    if (!mbid.equals(lastMBID) || !syncMBID.equals(lastSyncMBID)) {
      lastMBID = mbid;
      lastSyncMBID = syncMBID;
      Map dataListMap = (Map) currentSyncMBIDMap.get(syncMBID);
      dtList = dataListMap == null ? null :
        (DeltaTList) dataListMap.get(mbid);
    }
    if (dtList == null)
      return;

    // save fact that we did this
    dtList.syncMBID = syncMBID;

    // reject self-hits except from reference boards or when syncing to
    // the AMANDA trigger
    if (mbid.equals(syncMBID) &&
        !ReferenceBoards.isKnown(mbid) &&
        !DOMDisplay.syncToAmandaTrigger)
      return;

    long fineUTC = 0;

    if (thresholdType != SPECIAL_THRESHOLD) {
      CalibratedDOM.PeakInfo peakInfo = hitData.getPeakInfo(0);
      if (peakInfo == null)
        return;
      // The peak time offset is added to the coarse timestamp to give the fine hit time.
      fineUTC = utcTimeStamp +
        (thresholdType == HALF_SPE_THRESHOLD ? peakInfo.tSPE : peakInfo.t50First);
    }
    else {
      try {
        if (thresholdSpecification == null)
          throw new Error("null specification");
        fineUTC = utcTimeStamp + hitData.getLeadingEdgeTime(
            thresholdSpecification.channel,
            thresholdSpecification.value,
            thresholdSpecification.units);
      }
      catch (Exception e) {
        // An exception from getLeadingEdgeTime drops the event silently.
        return;  // no message
      }
    }

    // adjust for PMT transit time, unless this is a sync or reference board
    if (!runInfo.syncMBIDs.contains(mbid) && !ReferenceBoards.isKnown(mbid)) {
      double nominalPMTTransitTime = hitData.getCalibratedDOM().getNominalPMTTransitTime();  // sec
      // 1.e10 turns seconds into tenths of a nanosecond, the unit the 0.1 factor below implies for
      // fineUTC. Only the part over 60 nsec is subtracted: a 65 nsec transit time gives 5e-9 s,
      // which is 50 units.
      fineUTC -= (long) (1.e10 * (nominalPMTTransitTime - .6e-7));
    }

    // Converts the difference to nsec: a difference of 123 units gives 12.3.
    double dt = .1 * (fineUTC - syncTime);

    dtList.add(dt);

  } // end processOneEvent



  public DeltaTDescriptors getDeltaTDescriptors(Long mbid) {

    // Forces the standard binning on the default details; otherwise wrapping the histogram as a
    // StandardHistogram below would throw IllegalArgumentException.
    DOMHistogramPlot.Details dtPlotDetails = (DOMHistogramPlot.Details) DOMPanels.getDefaultDetails(DeltaTPlot.class);

    dtPlotDetails.nBins = STANDARD_NBINS;
    dtPlotDetails.xMin = STANDARD_XMIN;
    dtPlotDetails.xMax = STANDARD_XMAX;

    DeltaTPlot dtPlot = new DeltaTPlot(mbid, dtPlotDetails, null);

    PrivateData privateData = dtPlot.newPrivateData(dtPlotDetails, DeltaTList.class);

    Double laserAfterglowFrac15ns = null;
    boolean sameLaserAfterglow = true;

    // can be more than one DeltaTList (run) for DOM combo
    Collection dataLists = getDataLists(mbid);
    for (Iterator it = dataLists.iterator(); it.hasNext(); ) {

      DataList dataList = (DataList) it.next();

      // Only runs synced to a pulser with the laser enabled contribute. Each one is refreshed into
      // the same privateData, and its histogram is read after the loop.
      if (dataList instanceof DeltaTList &&
          (dataList.runInfo.syncToPulser &&
              UWFATPulser.isLaserEnabled(dataList.runInfo.pulserMode)))
      {
        dataList.refreshListener(dtPlot, privateData);

        Long syncMBID = ((DeltaTList) dataList).syncMBID;
        if (syncMBID != null) {
          // If any sync board has no known afterglow, or two boards disagree, sameLaserAfterglow
          // becomes false. Lists whose syncMBID is null do not affect this.
          Double newLaserAfterglow =
            ReferenceBoards.getLaserAfterglowFrac15ns(syncMBID);
          if (newLaserAfterglow == null) {
            sameLaserAfterglow = false;
          }
          else if (laserAfterglowFrac15ns == null) {
            laserAfterglowFrac15ns = newLaserAfterglow;
          }
          else if (!laserAfterglowFrac15ns.equals(newLaserAfterglow)){
            sameLaserAfterglow = false;
          }
        }
      }
    }

    // get data out of our new plot
    StandardHistogram h = new StandardHistogram(
        ((DOMHistogramPlot.HistogramHolder) privateData).histogram);
    DeltaTDescriptors deltaTDescriptors = h.getDeltaTDescriptors();

    if (deltaTDescriptors != null &&
        deltaTDescriptors.tailFrac15ns >= 0) { // -1 for error
      // Subtracts the afterglow only when every contributing board agrees: a tail of 0.12 with
      // afterglow 0.03 gives 0.09. Otherwise, including when no afterglow was found, the tail is
      // marked -1.
      if (sameLaserAfterglow && laserAfterglowFrac15ns != null) {
        deltaTDescriptors.tailFrac15ns -= laserAfterglowFrac15ns.doubleValue();
      }
      else {
        deltaTDescriptors.tailFrac15ns = -1;
      }
    }

    return deltaTDescriptors;
  }

  // for those not paying attention, a histogram of type
  // StandardHistogram must be used
  public static StandardHistogram createStandardHistogram() {
    // StandardHistogram is an inner class, so an outer instance is needed; the static dummy
    // collector provides it.
    return dummyTimeResolutionCollector.newStandardHistogram();
  }

  private StandardHistogram newStandardHistogram() {
    return new StandardHistogram();
  }


  public void setThresholdType(int thresholdType) {
    this.thresholdType = thresholdType;
  }
  /**
   * Takes effect for events processed after the call; the specification is used only in
   * SPECIAL_THRESHOLD mode.
   */
  public void setThresholdSpecification(ThresholdSpecification
      thresholdSpecification) {
    this.thresholdSpecification = thresholdSpecification;
  }

  public class ThresholdSpecification {
    int channel;
    double value;   // in threshold units
    int units;      // 1 -> spe, 2 -> max, 3 -> volts
  }

  public static ThresholdSpecification createThresholdSpecification(int channel,
      double value, int units) {
    // ThresholdSpecification is an inner class, so the static dummy collector serves as its outer
    // instance.
    ThresholdSpecification result = dummyTimeResolutionCollector.
      new ThresholdSpecification();
    result.channel = channel;
    result.value = value;
    result.units = units;
    return result;
  }



  /**
   * Histogram with binning fixed at the STANDARD_* values; resetBins throws, so the binning cannot
   * be changed after construction.
   */
  public class StandardHistogram extends Histogram {

    public void resetBins (int nbins, double xmin, double xmax) {
      throw new Error("StandardHistogram does not allow binning adjustments.");
    }

    public StandardHistogram() {
      super (STANDARD_NBINS, STANDARD_XMIN, STANDARD_XMAX);
    }

    // used to convert generic histogram to StandardHistogram
    public StandardHistogram(Histogram h) {
      super(h);
      // Binning is compared with exact double equality, so the source must have been built with
      // exactly the STANDARD_* constants.
      if (getNBins() != STANDARD_NBINS ||
          getXMin() != STANDARD_XMIN ||
          getXMax() != STANDARD_XMAX)
        throw new IllegalArgumentException("Histogram binning does not " +
           "match standard.");
    }


    // returns null if the peak fit fails
    public DeltaTDescriptors getDeltaTDescriptors() {
      // Stays -1 when the histogram is empty, the value callers read as an error.
      double tailFrac15 = -1.;
      double n100 = 0.;
      Histogram.Fit fit;
      try {
        // The tails are cut to choose a bin range, and the peak is fitted only within that range.
        Histogram.BinRange range = cutTailsThresholdUpdate (.2, .2);
        fit = fitPeakUpdate (range.min, range.max, false, 1.);

        n100 = getContentSum (getXMin(), getXMax());
        // The tail fraction is the share of entries outside mean ± 15 nsec: with 1000 entries and
        // 880 inside, it is 0.12.
        double n15 = getContentSum (fit.mean - 15., fit.mean + 15.);
        if (n100 > 0) {
          tailFrac15 = (n100 - n15) / n100;
        }
      } catch (Histogram.Failure e) {
        return null;
      }

      DeltaTDescriptors results = new DeltaTDescriptors();
      // The total entry count is truncated to an int.
      results.nEvents = (int) n100;
      results.mean = fit.mean;
      results.sigma = fit.sigma;
      results.tailFrac15ns = tailFrac15;

      return results;
    }

  } // end StandardHistogram




  /**
   * Summary of one DOM's dt distribution; tailFrac15ns is -1 when it could not be computed.
   */
  class DeltaTDescriptors {
    int nEvents;
    double mean;      // ns
    double sigma;     // ns
    double tailFrac15ns;
  }
}
