/*
 * Builds a text table of timing and pulse-shape figures for one board, identified by mbid: event
 * count, Δt mean and sigma, the percentage above 15 ns, rise time and fwhm. newPrivateData gives
 * each DeltaTList a holder whose histogram fills from Double values, and gives each waveform list
 * a holder with no state. subclassMakeLists then reads those holders through privateDataMap,
 * together with the waveform lists' averageArray. It writes one DataColumn per source, one
 * combined column, or one per run set, as chosen by combineRuns. Details carries no settings of
 * its own beyond the title.
 */
package icecube.display;

import java.awt.GridBagConstraints;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

class SPESummaryText extends DOMText {

    public SPESummaryText(Long mbid, DrawingDetails details, DOMPanelFormat newPanelFormat) {
        super(mbid, details, newPanelFormat);
    }

    public String getSubclassDescriptiveName() {
        return "SPE Summary";
    }

    /**
     * Each call builds a new Details with only the title set.
     */
    public DrawingDetails getSubclassDefaultDetails() {

        Details details = new Details();
        details.title = "SPE Summary";
        return details;
    }

    public PrivateData newPrivateData(DrawingDetails details, Class c) {

        // The classes are compared by identity. Lists of any other class get null, so they carry
        // no private data.
        if(c == DeltaTList.class)
            return new DtHistogramHolder(((Details)details));

        // Waveform lists get a holder with no state; subclassMakeLists skips any list whose
        // privateDataMap entry is null, so a waveform list is only read when it has such an entry.
        if(c == WaveformCollector.WaveformList.class)
            return new WaveformPrivateData();

        return null;
    }

    /**
     * Line items are created once and shared by every column; each column's valueMap keys on these
     * same objects, and a line with no entry in a column has no value there. Values are written
     * only when their source yields a result: the Δt lines need non-null descriptors, and the rise
     * time and fwhm lines need a value above zero. If combineRuns matches none of the three modes,
     * no columns are added.
     */
    protected void subclassMakeLists(DrawingDetails details, DOMPanelFormat newPanelFormat) {

        Details dtDetails = (Details) details;

        // The event count is stored in columns as a String built from nEvents, while the other
        // lines store Double values.
        LineItem nEventsLine = new LineItem("events", "", "", "200000", 0);
        newLineItems.add(nEventsLine);

        DoubleLineItem dtMeanLine = new DoubleLineItem("\u0394t", "mean", "nsec", 20.44, 0, -10.0, 10.0, 1);
        newLineItems.add(dtMeanLine);

        DoubleLineItem dtSigmaLine = new DoubleLineItem("", "sigma", "nsec", 10.33, 0, 0.0, 6.0, 1);
        newLineItems.add(dtSigmaLine);

        // tailMin and tailMax default to 0 and 6. For a reference PMT board they become a window
        // two units wide, centred on that board's own tail fraction in percent; a fraction of 0.05
        // gives 4.0 to 6.0.
        double tailMin = 0.0;
        double tailMax = 6.0;

        if(ReferenceBoards.isRefPMTBoard(mbid)) {
            // The fraction is scaled by 100 to match the percent unit of the tail line, the same
            // scaling used when tail values are stored below.
            tailMin = 100.0 * ReferenceBoards.getRefPMTTailFrac15ns(mbid) - 1.0;
            tailMax = tailMin + 2.0;
        }

        DoubleLineItem dtTailLine = new DoubleLineItem("", ">15 ns", "%", 14.3, 0, tailMin, tailMax, 1);
        newLineItems.add(dtTailLine);

        DoubleLineItem riseTimeLine = new DoubleLineItem("rise time", "", "nsec", 25.55, 0, 0.0, 10.0, 1);
        newLineItems.add(riseTimeLine);

        // Sync boards get fwhmMax 100 instead of 20.
        double fwhmMax = 20.0;
        if(ReferenceBoards.isSyncBoard(mbid))
            fwhmMax = 100.0;

        DoubleLineItem fwhmLine = new DoubleLineItem("fwhm", "", "nsec", 25.55, 0, 0.0, fwhmMax, 1);
        newLineItems.add(fwhmLine);

        // The temporary arrays are sized to the same 1000 points given to AverageWaveform; yArray
        // and nArray are refilled by every interpolate call and handed straight to
        // gatherWaveform.add.
        AverageWaveform gatherWaveform = new AverageWaveform(1000, 1.0, -30.0, 70.0);

        // setup temp arrays for interpolation
        double[] xArray = gatherWaveform.getXArray();
        double[] yArray = new double[1000];
        double[] nArray = new double[1000];

        // One column per source specifier, in the key order of the SortedMap returned for the
        // source list.
        if(dtDetails.combineRuns == DrawingDetails.COMBINE_RUNS_NEVER) {

            SortedMap datalistCollectionMap = Collector.getDataListsBySource(dtDetails.sourceList, mbid);

            Set idList = datalistCollectionMap.keySet();

            // First pass: oneRun stays true only when every specifier has the same run number as
            // the first one seen; a second number ends the scan, so runs 12, 12, 15 give false.
            boolean oneRun = true;
            int runNumber = -1;
            Iterator iter = idList.iterator();
            while(iter.hasNext()) {

                SourceList.Specifier specifier = (SourceList.Specifier)iter.next();

                if(runNumber == -1)
                    runNumber = specifier.runInfo.runNumber;
                else if(specifier.runInfo.runNumber != runNumber) {
                    oneRun = false;
                    break;
                }
            }

            iter = idList.iterator();
            while(iter.hasNext()) {

                SourceList.Specifier specifier = (SourceList.Specifier)iter.next();

                // The heading includes the run only when the title without it is empty or the
                // columns span more than one run.
                String heading = RunSet.createDataSetTitle(specifier.syncMBID);
                if(heading.equals("")  || !oneRun)
                    heading = RunSet.createDataSetTitle(specifier.runInfo, specifier.syncMBID);

                DataColumn column = new DataColumn(heading);
                newDataColumns.add(column);

                Collection datalists = (Collection)datalistCollectionMap.get(specifier);

                Iterator iter2 = datalists.iterator();
                while(iter2.hasNext()) {

                    DataList list = (DataList)iter2.next();

                    // Lists with no private data are skipped entirely, including any waveform they
                    // hold.
                    PrivateData data = (PrivateData)privateDataMap.get(list);
                    if(data == null)
                        continue;

                    if(data instanceof DtHistogramHolder) {

                        DtHistogramHolder holder = (DtHistogramHolder)data;

                        TimeResolutionCollector.DeltaTDescriptors descriptors = holder.histogram.getDeltaTDescriptors();

                        if(descriptors != null) {

                            column.valueMap.put(nEventsLine, descriptors.nEvents + "");

                            column.valueMap.put(dtMeanLine, new Double(descriptors.mean));

                            column.valueMap.put(dtSigmaLine, new Double(descriptors.sigma));

                            // The afterglow fraction of the sync board is subtracted before
                            // scaling: a tail fraction of 0.18 with an afterglow of 0.04 stores
                            // 14.0. With no afterglow for that sync board, the tail line stays
                            // empty in this column.
                            Double laserAfterglowFrac15ns = ReferenceBoards.getLaserAfterglowFrac15ns(specifier.syncMBID);
                            if(laserAfterglowFrac15ns != null)
                                column.valueMap.put(dtTailLine, new Double(100.0 * (descriptors.tailFrac15ns - laserAfterglowFrac15ns.doubleValue())));
                        }
                    }
                    
                    if(list instanceof WaveformCollector.WaveformList) {

                        WaveformCollector.WaveformList waveformList = (WaveformCollector.WaveformList)list;

                        // Each list overwrites the column's earlier entries, so with several lists
                        // per specifier the last one that yields a value sets the line; the reset
                        // keeps one list's waveform from mixing into the next.
                        gatherWaveform.reset();

                        // Both chips, 0 and 1, are interpolated onto the same x grid and added
                        // into one average.
                        for(int chip = 0; chip < 2; chip++) {

                            waveformList.averageArray.interpolate(chip, 0, xArray, yArray, nArray, false);

                            gatherWaveform.add(yArray, nArray);
                        }

                        double value = gatherWaveform.getRiseTime();
                        if(value > 0.0)
                            column.valueMap.put(riseTimeLine, new Double(value));

                        value = gatherWaveform.getFWHM();
                        if(value > 0.0)
                            column.valueMap.put(fwhmLine, new Double(value));
                    }
                }
            }
        }
        else if(dtDetails.combineRuns == DrawingDetails.COMBINE_RUNS_ALL) {

            // All lists for the board go into one column: histograms are summed into a fresh
            // StandardHistogram, and waveforms accumulate without a reset between lists.
            DataColumn column = new DataColumn("Combined");
            newDataColumns.add(column);

            TimeResolutionCollector.StandardHistogram combinedHistogram = TimeResolutionCollector.createStandardHistogram();

            Double laserAfterglowFrac15ns = null;
            // The afterglow is used only if every DeltaTList with a sync board gives the same
            // non-null value; a null or differing value sets nullAfterglow and the tail line stays
            // empty. Values 0.04 and 0.04 keep 0.04, while 0.04 and 0.05 drop it. Lists with a
            // null syncMBID do not count.
            boolean nullAfterglow = false;

            gatherWaveform.reset();

            Collection datalists = Collector.getDataLists(dtDetails.sourceList, mbid);

            Iterator iter2 = datalists.iterator();
            while(iter2.hasNext()) {

                DataList list = (DataList)iter2.next();

                // This check runs before the private-data check, so lists without private data
                // still take part in the afterglow agreement.
                if(list instanceof DeltaTList) {
                    Long syncMBID = ((DeltaTList)list).syncMBID;
                    if(syncMBID != null) {

                        Double afterglow = ReferenceBoards.getLaserAfterglowFrac15ns(syncMBID);
                        if(afterglow == null)
                            nullAfterglow = true;
                        else if(laserAfterglowFrac15ns == null)
                            laserAfterglowFrac15ns = afterglow;
                        else if(!laserAfterglowFrac15ns.equals(afterglow))
                            nullAfterglow = true;
                    }
                }

                PrivateData data = (PrivateData)privateDataMap.get(list);
                if(data == null)
                    continue;

                if(data instanceof DtHistogramHolder)
                    combinedHistogram.add(((DtHistogramHolder)data).histogram);

                if(list instanceof WaveformCollector.WaveformList) {

                    WaveformCollector.WaveformList waveformList = (WaveformCollector.WaveformList)list;

                    for(int chip = 0; chip < 2; chip++) {

                        waveformList.averageArray.interpolate(chip, 0, xArray, yArray, nArray, false);

                        gatherWaveform.add(yArray, nArray);
                    }
                }
            }

            // The Δt lines come from the summed histogram, so nEvents, mean and sigma cover every
            // list at once.
            TimeResolutionCollector.DeltaTDescriptors descriptors = combinedHistogram.getDeltaTDescriptors();

            if(descriptors != null) {

                column.valueMap.put(nEventsLine, descriptors.nEvents + "");

                column.valueMap.put(dtMeanLine, new Double(descriptors.mean));

                column.valueMap.put(dtSigmaLine, new Double(descriptors.sigma));

                if(!nullAfterglow && laserAfterglowFrac15ns != null)
                    column.valueMap.put(dtTailLine, new Double(100.0 * (descriptors.tailFrac15ns - laserAfterglowFrac15ns.doubleValue())));
            }

            // Rise time and fwhm come from the one waveform summed over all lists and both chips.
            double value = gatherWaveform.getRiseTime();
            if(value > 0.0)
                column.valueMap.put(riseTimeLine, new Double(value));

            value = gatherWaveform.getFWHM();
            if(value > 0.0)
                column.valueMap.put(fwhmLine, new Double(value));
        }
        else if(dtDetails.combineRuns == DrawingDetails.COMBINE_RUNS_BY_SETS) {

            // Same as the combined case, repeated for each run set title key, with the histogram,
            // afterglow state and waveform sum started afresh for each set.
            SortedMap datalistCollectionMap = Collector.getDataListsByRunSet(dtDetails.sourceList, mbid);

            Set idList = datalistCollectionMap.keySet();

            Iterator iter = idList.iterator();
            while(iter.hasNext()) {

                String runSetTitle = (String)iter.next();

                DataColumn column = new DataColumn(runSetTitle);
                newDataColumns.add(column);

                TimeResolutionCollector.StandardHistogram combinedHistogram = TimeResolutionCollector.createStandardHistogram();

                Double laserAfterglowFrac15ns = null;
                boolean nullAfterglow = false;

                gatherWaveform.reset();

                Collection datalists = (Collection)datalistCollectionMap.get(runSetTitle);

                Iterator iter2 = datalists.iterator();
                while(iter2.hasNext()) {

                    DataList list = (DataList)iter2.next();

                    if(list instanceof DeltaTList) {
                        Long syncMBID = ((DeltaTList)list).syncMBID;
                        if(syncMBID != null) {

                            Double afterglow = ReferenceBoards.getLaserAfterglowFrac15ns(syncMBID);
                            if(afterglow == null)
                                nullAfterglow = true;
                            else if(laserAfterglowFrac15ns == null)
                                laserAfterglowFrac15ns = afterglow;
                            else if(!laserAfterglowFrac15ns.equals(afterglow))
                                nullAfterglow = true;
                        }
                    }

                    PrivateData data = (PrivateData)privateDataMap.get(list);
                    if(data == null)
                        continue;

                    if(data instanceof DtHistogramHolder)
                        combinedHistogram.add(((DtHistogramHolder)data).histogram);

                    if(list instanceof WaveformCollector.WaveformList) {

                        WaveformCollector.WaveformList waveformList = (WaveformCollector.WaveformList)list;

                        for(int chip = 0; chip < 2; chip++) {

                            waveformList.averageArray.interpolate(chip, 0, xArray, yArray, nArray, false);

                            gatherWaveform.add(yArray, nArray);
                        }
                    }
                }

                TimeResolutionCollector.DeltaTDescriptors descriptors = combinedHistogram.getDeltaTDescriptors();

                if(descriptors != null) {

                    column.valueMap.put(nEventsLine, descriptors.nEvents + "");

                    column.valueMap.put(dtMeanLine, new Double(descriptors.mean));

                    column.valueMap.put(dtSigmaLine, new Double(descriptors.sigma));

                    if(!nullAfterglow && laserAfterglowFrac15ns != null)
                        column.valueMap.put(dtTailLine, new Double(100.0 * (descriptors.tailFrac15ns - laserAfterglowFrac15ns.doubleValue())));
                }

                double value = gatherWaveform.getRiseTime();
                if(value > 0.0)
                    column.valueMap.put(riseTimeLine, new Double(value));

                value = gatherWaveform.getFWHM();
                if(value > 0.0)
                    column.valueMap.put(fwhmLine, new Double(value));
            }
        }
    }

    /**
     * Holds one StandardHistogram per DeltaTList; add expects each received object to be a Double
     * and increments the histogram with it.
     */
    protected class DtHistogramHolder extends PrivateData {

        protected TimeResolutionCollector.StandardHistogram histogram;

        public void add(Object receivedObject) {
            histogram.increment(((Double)receivedObject).doubleValue());
        }

        /**
         * A null details drops the histogram; otherwise an existing histogram keeps its object and
         * only its bins are cleared, and a missing one is created.
         */
        public void reset(DrawingDetails details) {
            if(details == null) {
                histogram = null;
                return;
            }
            Details dtDetails = ((Details)details);

            if(histogram == null)
                histogram = TimeResolutionCollector.createStandardHistogram();
            else
                histogram.resetBins();
        }

        /**
         * A null details leaves histogram null, as reset(null) does; otherwise a fresh histogram
         * is created.
         */
        public DtHistogramHolder(Details details) {

            if(details == null) {
                histogram = null;
                return;
            }
            histogram = TimeResolutionCollector.createStandardHistogram();
        }
    }

    /**
     * Has no state and ignores every add and reset; its only effect is a non-null private data
     * entry for waveform lists.
     */
    protected class WaveformPrivateData extends PrivateData {

        public void add(Object receivedObject) { }

        public void reset(DrawingDetails details) { }

        public WaveformPrivateData() { }
    }

    /**
     * Declares no fields of its own, so any two non-null instances count as matching and copying
     * has nothing to move.
     */
    public class Details extends DrawingDetails {

	/**
	 * Returns true for any argument.
	 */
	public boolean needsSamePrivateDataStructure(DrawingDetails details) {
		return true;
	}
	
        /**
         * Any non-null Details matches, since there are no fields to compare; a null argument
         * gives false.
         */
        public boolean hasSameSubclassDrawingSpecs(DrawingDetails details) {

            Details dtDetails = ((Details)details);

            if(dtDetails == null)
                return false;

            return true;
        }

        /**
         * Has nothing to copy; it only checks that the target is not null, throwing Error if it
         * is.
         */
        public void subclassCopyTo(DrawingDetails details) {

            Details dtDetails = ((Details)details);

            if(dtDetails == null)
                throw new Error("attempted copy to null DrawingDetails object");
        }

        DrawingDetailsWindow newDrawingDetailsWindow(Runnable plotsUpdater, Runnable titleUpdater) {
            return new DetailsWindow(plotsUpdater, titleUpdater);
        }

        /**
         * Adds no controls: each of the four panel hooks is empty.
         */
        protected class DetailsWindow extends DrawingDetailsWindow {

            DetailsWindow(Runnable plotsUpdater, Runnable titleUpdater) {

                super(plotsUpdater, titleUpdater);
            }

            void subclassFillShowPanelTop(GridBagConstraints grid) {

            }

            void subclassFillShowPanelBottom(GridBagConstraints grid) {

            }

            void subclassFillLimitsPanelTop(GridBagConstraints grid) {

            }

            void subclassFillLimitsPanelBottom(GridBagConstraints grid) {

            }
        }
    }
}
