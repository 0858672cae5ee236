/*
 * Builds a per-DOM text table of monitoring averages: record count, mainboard temperature,
 * pressure, SPE rate and PMT high voltage. subclassMakeLists creates the five row items. Then,
 * according to the details' combineRuns setting, it makes one column per data source, a single
 * combined column, or one column per run set. It fills each column from the MonAverageData lists
 * that Collector returns for this DOM's mbid. The private data and the detail window hooks hold no
 * state of their own, so every value is read from the collected lists each time the lists are
 * made.
 */
package icecube.display;

import java.awt.GridBagConstraints;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

/**
 * Class MonSummaryText
 * Text table of averaged monitoring values per data set.
 */
class MonSummaryText extends DOMText
{
    public MonSummaryText(Long mbid, DrawingDetails drawingDetails,
        DOMPanelFormat domPanelFormat)
    {
        super(mbid, drawingDetails, domPanelFormat);
    }
    
    public String getSubclassDescriptiveName()
    {
        return "Mon Summary";
    }
    
    /**
     * Only the title is set here, since Details adds no fields of its own to fill.
     */
    public DrawingDetails getSubclassDefaultDetails()
    {
        Details details = new Details();
        details.title = "Monitoring Summary";
        return details;
    }
    
    public class Details extends DrawingDetails
    {
        public Details()
        {
            super(false);
        }
        
        /**
         * Answers true for any target, so every Details is treated as needing the same private
         * data.
         */
        public boolean needsSamePrivateDataStructure(
            DrawingDetails targetDetails)
        {
            return true;
        }
        
        /**
         * With no subclass fields to compare, any non-null Details matches. A target of another
         * DrawingDetails class fails the cast with a ClassCastException before the null check is
         * reached.
         */
        public boolean hasSameSubclassDrawingSpecs(
            DrawingDetails targetDetails)
        {
            Details targetD = (Details)targetDetails;
            if(targetD == null)
                return false;
            return true;
        }
    
        /**
         * Nothing is copied because Details has no subclass fields. The cast and the null check
         * only reject a missing or wrongly typed target.
         */
        public void subclassCopyTo(DrawingDetails targetDetails)
        {
            Details targetD = (Details)targetDetails;
            if(targetD == null)
                throw new Error("attempted copy to null DrawingDetails object");
        }
        
        DrawingDetailsWindow newDrawingDetailsWindow(
            Runnable plotsUpdater, Runnable titleUpdater)
        {
            return new DetailsWindow(plotsUpdater, titleUpdater);
        }
        
        protected class DetailsWindow extends DrawingDetailsWindow
        {
            DetailsWindow(Runnable plotsUpdater, Runnable titleUpdater)
            {
                super(plotsUpdater, titleUpdater);
            }
    
            /**
             * All four panel hooks are left empty, as there are no subclass settings to show or
             * limit.
             */
            void subclassFillShowPanelTop(GridBagConstraints gc)
            {
            }
    
            void subclassFillShowPanelBottom(GridBagConstraints gc)
            {
            }
    
            void subclassFillLimitsPanelTop(GridBagConstraints gc)
            {
            }
    
            void subclassFillLimitsPanelBottom(GridBagConstraints gc)
            {
            }
        }
    }
    
    /**
     * add and reset ignore their input, so this private data holds nothing. The table values come
     * from the collectors' lists when subclassMakeLists runs.
     */
    protected class MonAveragePrivateData extends PrivateData
    {
        public void add(Object data)
        {
        
        }
    
        public void reset(DrawingDetails drawingDetails)
        {
        
        }

        public MonAveragePrivateData()
        {
        }
    }
    
    /**
     * Only MonAverageData lists get private data; any other data list class yields null.
     */
    public PrivateData newPrivateData(DrawingDetails drawingDetails,
        Class dataListClass)
    {
        if(dataListClass == MonAverageData.class)
            return new MonAveragePrivateData();

        return null;
    }
    
    protected void subclassMakeLists(DrawingDetails drawingDetails,
        DOMPanelFormat domPanelFormat)
    {
        // drawingDetails must be this class's Details, or the cast throws a ClassCastException.
        Details details = (Details)drawingDetails;
    
        // The record-count row receives a String value, while the four average rows below receive
        // Double values.
        DOMText.LineItem nRecordsLine = new DOMText.LineItem("Mon. records",
            "", "", "20000", 0);
        newLineItems.add(nRecordsLine);
    
        DOMText.DoubleLineItem meanTempLine
            = new DOMText.DoubleLineItem("MB Temp", "avg", "\u00b0C",
            -45., 0, -100., 100., 1, 2);
        newLineItems.add(meanTempLine);
    
        DOMText.DoubleLineItem meanPressureLine
            = new DOMText.DoubleLineItem("Pressure", "avg", "kPa",
            45., 0, 0., 200., 1);
        newLineItems.add(meanPressureLine);
    
        DOMText.DoubleLineItem meanSPERateLine
            = new DOMText.DoubleLineItem("SPE Rate", "avg", "Hz",
            80000., 0, 0., 200000., 0, 3);
        newLineItems.add(meanSPERateLine);
    
        DOMText.DoubleLineItem meanHVLine
            = new DOMText.DoubleLineItem("PMT HV", "avg", "volts",
            2000., 0, 0., 2500., 0, 1);
        newLineItems.add(meanHVLine);
    
        // One accumulator is shared by the two combining modes and is reset before each column is
        // filled, so totals never carry from one column into the next. The per-source mode never
        // uses it.
        MonAverageData combinedMonAverageData = new MonAverageData(null, null, null);
    
        // A combineRuns value that matches none of the three branches leaves the table with row
        // items but no columns.
        if(details.combineRuns == DrawingDetails.COMBINE_RUNS_NEVER)
        {
            // no combining of runs or run sets along columns
            SortedMap dataListCollectionMap = Collector.getDataListsBySource(details.sourceList, mbid);
            Set specifiers = dataListCollectionMap.keySet();
            // check if specifiers describe just one run (same run number)
            // if they do, use short labels
            boolean allOneRun = true;
            // Short titles are used only if every specifier has the same run number. For runs 7,
            // 7, 7, allOneRun stays true; for 7, 8 it is set false at the second specifier and the
            // scan stops.
            int oneRunNumber = -1;
            Iterator specifierIterator = specifiers.iterator(); 
            while ( specifierIterator.hasNext() )
            {
                SourceList.Specifier specifier =
                    (SourceList.Specifier)specifierIterator.next();
                if ( oneRunNumber == -1 )
                {
                    oneRunNumber = specifier.runInfo.runNumber;
                }
                else if ( specifier.runInfo.runNumber != oneRunNumber )
                {
                    allOneRun = false;
                    break;
                }
            }
                
            specifierIterator = specifiers.iterator(); 
            while ( specifierIterator.hasNext() )
            {
                SourceList.Specifier specifier =
                    (SourceList.Specifier)specifierIterator.next();
                    
                String columnName = RunSet.createDataSetTitle(specifier.syncMBID);
                // The title built from the sync MBID alone is kept only when it is non-empty and
                // all specifiers share one run. Otherwise the run info is added so that the
                // columns can be told apart.
                if ( columnName.equals("") || !allOneRun )
                {
                    columnName = RunSet.createDataSetTitle(specifier.runInfo,
                        specifier.syncMBID);
                }
    
                // Columns appear in the sorted map's specifier order.
                DataColumn dataColumn = new DataColumn(columnName);
                newDataColumns.add(dataColumn);
    
                Collection dataLists =
                    (Collection)dataListCollectionMap.get(specifier);
                Iterator it = dataLists.iterator();
                // Each MonAverageData in the collection writes to the same column, so when there
                // are several, the last one's values replace the earlier ones.
                while ( it.hasNext() )
                {
                    DataList dataList = (DataList)it.next();
                    if ( dataList instanceof MonAverageData )
                    {
                        MonAverageData monAverageData =
                            (MonAverageData)dataList;
                        int nRecords = monAverageData.getNRecords();
                        dataColumn.valueMap.put(nRecordsLine, (nRecords+""));
                        // Averages are stored only when at least one record was seen, so a column
                        // with zero records shows its count and no averages.
                        if ( nRecords > 0 )
                        {
                            dataColumn.valueMap.put( meanTempLine,
                                new Double(monAverageData.getTemperature()) );
                            dataColumn.valueMap.put( meanPressureLine,
                                new Double(monAverageData.getPressure()) );
                            dataColumn.valueMap.put( meanSPERateLine,
                                new Double(monAverageData.getSPERate()) );
                            dataColumn.valueMap.put( meanHVLine,
                                new Double(monAverageData.getPMTHV()) );
                        }
                    }
                }
            }
        }
        else if ( details.combineRuns == DrawingDetails.COMBINE_RUNS_ALL )
        {
            // combine all data lists along the column
            DataColumn dataColumn = new DataColumn("Combined");
            newDataColumns.add(dataColumn);
    
            combinedMonAverageData.reset();
    
            Collection dataLists =
                Collector.getDataLists(details.sourceList, mbid);
            Iterator it = dataLists.iterator();
            while ( it.hasNext() )
            {
                DataList dataList = (DataList)it.next();
                if ( dataList instanceof MonAverageData )
                {
                    // Every MonAverageData for this DOM, across all sources, is merged into the
                    // single Combined column.
                    combinedMonAverageData.add((MonAverageData)dataList);
                }
            }
    
            int nRecords = combinedMonAverageData.getNRecords();
            dataColumn.valueMap.put(nRecordsLine, (nRecords+""));
            if ( nRecords > 0 )
            {
                dataColumn.valueMap.put( meanTempLine,
                    new Double(combinedMonAverageData.getTemperature()) );
                dataColumn.valueMap.put( meanPressureLine,
                    new Double(combinedMonAverageData.getPressure()) );
                dataColumn.valueMap.put( meanSPERateLine,
                    new Double(combinedMonAverageData.getSPERate()) );
                dataColumn.valueMap.put( meanHVLine,
                    new Double(combinedMonAverageData.getPMTHV()) );
            }
        }
        else if ( details.combineRuns == DrawingDetails.COMBINE_RUNS_BY_SETS )
        {
            // combine runs belonging to same run set along columns
            SortedMap dataListCollectionMap =
                Collector.getDataListsByRunSet(details.sourceList, mbid);
            // One column is made per run set title, in the map's key order, and the lists for each
            // title are merged into that column alone.
            Set runSetTitles = dataListCollectionMap.keySet();
                
            Iterator runSetIterator = runSetTitles.iterator(); 
            while ( runSetIterator.hasNext() )
            {
                String runSetTitle = (String)runSetIterator.next();
    
                DataColumn dataColumn = new DataColumn(runSetTitle);
                newDataColumns.add(dataColumn);
    
                combinedMonAverageData.reset();
                Collection dataLists =
                    (Collection)dataListCollectionMap.get(runSetTitle);
                Iterator it = dataLists.iterator();
                while ( it.hasNext() )
                {
                    DataList dataList = (DataList)it.next();
                    if ( dataList instanceof MonAverageData )
                    {
                        combinedMonAverageData.add((MonAverageData)dataList);
                    }
                }
    
                int nRecords = combinedMonAverageData.getNRecords();
                dataColumn.valueMap.put(nRecordsLine, (nRecords+""));
                if ( nRecords > 0 )
                {
                    dataColumn.valueMap.put( meanTempLine,
                        new Double(combinedMonAverageData.getTemperature()) );
                    dataColumn.valueMap.put( meanPressureLine,
                        new Double(combinedMonAverageData.getPressure()) );
                    dataColumn.valueMap.put( meanSPERateLine,
                        new Double(combinedMonAverageData.getSPERate()) );
                    dataColumn.valueMap.put( meanHVLine,
                        new Double(combinedMonAverageData.getPMTHV()) );
                }
            }
        }
    }

}
