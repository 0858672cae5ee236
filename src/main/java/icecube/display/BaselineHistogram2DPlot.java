/*
 * Builds a 2D baseline histogram plot for one DOM from the BaselineTracker held by each
 * BaselineCollector.BaselineList data list, using the chip and histogram chosen in the details.
 * subclassMakeLists picks one of three layouts from combineRuns: one curve per data list, all
 * lists summed into one curve, or one summed curve per run set. Axis limits are taken from the
 * details, not from the data, and the title is built from the DOM's names. Details holds the
 * settings, and its DetailsWindow listeners change those fields and then call runPlotsUpdater to
 * redraw.
 */
package icecube.display;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Plot used to show 2D baseline histograms.
 */
class BaselineHistogram2DPlot extends DOMPlot
{

	public String getSubclassDescriptiveName()
	{
		return "Baseline 2D";
	}
	
	/*
	 * Static defaults
	 */
	
	public DrawingDetails getSubclassDefaultDetails()
	{
		// The legend is off by default, so showN has no visible effect until the legend is turned
		// on.
		Details d = new Details();
		d.histIndex = 0;
		d.chipIndex = 0;
		d.xMin = -29.5;
		d.xMax = 29.5;
		d.yMin = -29.5;
		d.yMax = 29.5;
		d.title = "Baseline 2D Histogram";
		d.showLegend = false;
		d.showN = true;
		return d;
	}

	/**
	 * The position of each name is the index stored in histIndex or chipIndex and passed to
	 * get2DHistogram, so the order of these names must match those indices.
	 */
	private String[] histIndexNames = {"Ch0 vs Ch1", "Ch1 vs Ch2", "FADC vs Ch0", "FADC vs Ch1"};
	private String[] chipIndexNames = {"ATWD A", "ATWD B"};

	/**
	 * Only data lists of this class are plotted or given private data; every other list is
	 * skipped.
	 */
	protected Class dataListClass = BaselineCollector.BaselineList.class;
	
	public BaselineHistogram2DPlot(Long mbid, DrawingDetails details, DOMPanelFormat f)
	{
		super(mbid, details, f);
	}
	
	/**
	 * Holds nothing, because subclassMakeLists reads each histogram straight from the list's
	 * tracker when it draws.
	 */
	protected class DummyData extends PrivateData
	{
		// histograms are read directly from the data lists, so nothing is stored here
		
		public void add(Object newData) {}
		public void reset(DrawingDetails d) {}
	};
	
	public PrivateData newPrivateData(DrawingDetails d, Class c)
	{
		// Returns null for any data list class that is not a BaselineList.
		if (dataListClass.isAssignableFrom(c)) return new DummyData();
		return null;
	}
	
	protected void subclassMakeLists(DrawingDetails d, DOMPanelFormat domPanelFormatObj)
	{
		Details details = (Details) d;

		String xAxisTitle = "";
		String yAxisTitle = "";
		
		double countMax = -Double.MAX_VALUE;
		
		if (details.combineRuns == DrawingDetails.COMBINE_RUNS_NEVER)
		{
			// one histogram per data list
			Collection allDataLists = Collector.getDataLists(details.sourceList, mbid);
			Iterator iter = allDataLists.iterator();
			int plotCount = 0;
			while (iter.hasNext())
			{
				DataList l = (DataList) iter.next();
				if (!dataListClass.isInstance(l)) continue;
				// Colours cycle first and the stroke moves on after each full round of colours.
				// For example, with 4 colours the sixth curve (plotCount 5) gets colour 1 and
				// stroke 1.
				Color color = multipleCurvesColorList[plotCount % nCurveColors];
				Stroke stroke = multipleCurvesStrokeList[(plotCount / nCurveColors) % nCurveStrokes];
				
				/*** This part specific for baselines ***/
				
				Histogram2D hist = null;
				BaselineTracker tracker = ((BaselineCollector.BaselineList) l).baselineTracker;
				if (tracker != null) hist = tracker.get2DHistogram(details.chipIndex, details.histIndex);
				// A list with no tracker, or no matching histogram, still gets a path and axis
				// names from a placeholder histogram built by BaselineTracker.dummy for the same
				// chip and index.
				if (hist == null) hist = BaselineTracker.dummy.new BaselineHistogram2D(details.chipIndex, details.histIndex);
				
				newPaths.add(new PlotPanel.Path(hist.makePath(), color, stroke, false));
				
				// The axis titles are overwritten on each pass, so the last plotted list sets
				// them. If no list passes the filter, they stay empty.
				xAxisTitle = hist.getX1Name();
				yAxisTitle = hist.getX2Name();
				
				if (details.showLegend)
				{
					newLegendItems.add(new PlotPanel.LegendItem(l.title, color, stroke));
					if (details.showN) {
						double count = 0;
						// N leaves out the out-of-bounds entries. For example, a content sum of
						// 1000 with 12 out of bounds gives N=988.
						count = hist.getContentSum() - hist.getOutOfBounds();
						newLegendItems.add(new PlotPanel.LegendItem("N=" + format(count, 0), noColor, noStroke));
					}
				}
				
				plotCount++;
			}
		}
		else if (details.combineRuns == DrawingDetails.COMBINE_RUNS_ALL)
		{
			Collection allDataLists = Collector.getDataLists(details.sourceList, mbid);
			Iterator iter = allDataLists.iterator();
			
			Histogram2D hist = null;
			
			while (iter.hasNext())
			{
				DataList l = (DataList) iter.next();
				if (!dataListClass.isInstance(l)) continue;
				
				/*** This part specific for baselines ***/
				
				Histogram2D thisHist = null;
				BaselineTracker tracker = ((BaselineCollector.BaselineList) l).baselineTracker;
				if (tracker != null) thisHist = tracker.get2DHistogram(details.chipIndex, details.histIndex);
				
				// The first histogram found seeds the sum through the Histogram2D constructor, and
				// later ones are added into it. Lists without a histogram are skipped, so hist
				// stays null until one is found.
				if (hist == null)
					hist = thisHist == null ? null : new Histogram2D(thisHist);
				else if (thisHist != null)
					hist.add(thisHist);
				
			}

			// If no list gave a histogram, the placeholder keeps one curve and the axis names on
			// the plot.
			if (hist == null) hist = BaselineTracker.dummy.new BaselineHistogram2D(details.chipIndex, details.histIndex);
			
			Color color = defaultColor;
			Stroke stroke = defaultStroke;
			
			newPaths.add(new PlotPanel.Path(hist.makePath(), color, stroke, false));

			xAxisTitle = hist.getX1Name();
			yAxisTitle = hist.getX2Name();
			
			if (details.showLegend)
			{
				newLegendItems.add(new PlotPanel.LegendItem("Combined", color, stroke));
				if (details.showN) {
					double count = 0;
					if (hist != null) count = hist.getContentSum() - hist.getOutOfBounds();
					newLegendItems.add(new PlotPanel.LegendItem("N=" + format(count, 0), noColor, noStroke));
				}
			}
		}
		else if (details.combineRuns == DrawingDetails.COMBINE_RUNS_BY_SETS)
		{
			// Draws one curve per run-set key, in the map's sorted key order, and sums each key's
			// lists the same way as the all-runs case.
			SortedMap dataLists = Collector.getDataListsByRunSet(details.sourceList, mbid);
			Set keys = dataLists.keySet();
			Iterator keyI = keys.iterator();
			int plotCount = 0;
			while (keyI.hasNext())
			{
				String title = (String) keyI.next();
				Color color = multipleCurvesColorList[plotCount % nCurveColors];
				Stroke stroke = multipleCurvesStrokeList[(plotCount / nCurveColors) % nCurveStrokes];
				
				Histogram2D hist = null;
				
				Collection dataListsThisKey = (Collection) dataLists.get(title);
				Iterator iter = dataListsThisKey.iterator();
				while (iter.hasNext())
				{
					DataList l = (DataList) iter.next();
					if (!dataListClass.isInstance(l)) continue;

					/*** This part specific for baselines ***/
					
					Histogram2D thisHist = null;
					BaselineTracker tracker = ((BaselineCollector.BaselineList) l).baselineTracker;
					if (tracker != null) thisHist = tracker.get2DHistogram(details.chipIndex, details.histIndex);
					
					if (hist == null)
						hist = thisHist == null ? null : new Histogram2D(thisHist);
					else if (thisHist != null)
						hist.add(thisHist);
					
				}
				
				if (hist == null) hist = BaselineTracker.dummy.new BaselineHistogram2D(details.chipIndex, details.histIndex);

				newPaths.add(new PlotPanel.Path(hist.makePath(), color, stroke, false));

				xAxisTitle = hist.getX1Name();
				yAxisTitle = hist.getX2Name();
				
				if (details.showLegend)
				{
					newLegendItems.add(new PlotPanel.LegendItem(title, color, stroke));
					if (details.showN) {
						double count = 0;
						if (hist != null) count = hist.getContentSum() - hist.getOutOfBounds();
						newLegendItems.add(new PlotPanel.LegendItem("N=" + format(count, 0), noColor, noStroke));
					}
				}
				
				plotCount++;
			}
		}
		
		// Special plot info specific to this plot
		
		newXMin = details.xMin;
		// Axis limits always come from the details set in the limits panel, whatever range the
		// histograms cover.
		newXMax = details.xMax;
		newYMin = details.yMin;
		newYMax = details.yMax;
		
		newXAxisTitle = xAxisTitle;
		newYAxisTitle = yAxisTitle;		
		
		// General plot info

		if (mbid != null)
		{
			// Nickname and position are put in front and the MBID is added at the end, so with
			// every option on the title reads "position / nickname / domID / mbid". Empty
			// nicknames or positions are skipped.
			newPlotTitle = null;
			if (DOMDisplay.domNames != null)
			{
				if (domPanelFormatObj.showDOMID)
				{
					String s = DOMDisplay.domNames.domID(mbid);
					if (s != null) newPlotTitle = s;
				}
				if (domPanelFormatObj.showNickname)
				{
					String s = DOMDisplay.domNames.nickname(mbid);
					if (s != null && !s.equals(""))
					{
						if (newPlotTitle == null) newPlotTitle = s;
						else newPlotTitle = s + " / " + newPlotTitle;
					}
				}
				if (domPanelFormatObj.showPosition)
				{
					String s = DOMDisplay.domNames.position(mbid);
					if (s != null && !s.equals(""))
					{
						if (newPlotTitle == null) newPlotTitle = s;
						else newPlotTitle = s + " / " + newPlotTitle;
					}
				}
			}
			if (domPanelFormatObj.showMBID)
				if (newPlotTitle == null)
					newPlotTitle = DOMNames.longToString(mbid);
				else
					newPlotTitle = newPlotTitle + " / " + DOMNames.longToString(mbid);

			// The title is never left null: with no name parts it falls back to a single space.
			if (newPlotTitle == null) newPlotTitle = " ";
			
		}
		else newPlotTitle = " ";

	}

	/**
	 * Holds the settings for this plot type on top of the shared DrawingDetails.
	 * hasSameSubclassDrawingSpecs and subclassCopyTo both cover every field here.
	 */
	protected class Details extends DrawingDetails
	{
		int histIndex;
		int chipIndex;
		
		double xMin;
		double xMax;
		double yMin;
		double yMax;

		boolean showLegend;
		boolean showN;
		
		/**
		 * Returns true for any argument, since DummyData has no structure that could differ.
		 */
		public boolean needsSamePrivateDataStructure(DrawingDetails d)
		{
			// Private data structure never changing here
			return true;
		}
		
		/**
		 * Compares every field exactly, including the doubles, and returns false for a null
		 * argument.
		 */
		public boolean hasSameSubclassDrawingSpecs(DrawingDetails d)
		{
			Details di = (Details) d;
			if (di == null) return false;

			if (di.histIndex != histIndex) return false;
			if (di.chipIndex != chipIndex) return false;
			
			if (di.xMin != xMin) return false;
			if (di.xMax != xMax) return false;
			if (di.yMin != yMin) return false;
			if (di.yMax != yMax) return false;
			
			if (di.showLegend != showLegend) return false;
			if (di.showN != showN) return false;

			return true;
		}

		/**
		 * Copies every subclass field. A null target throws Error instead of being ignored.
		 */
		public void subclassCopyTo(DrawingDetails d)
		{
			Details di = (Details) d;
			if (di == null) throw new Error("attempted copy to null DrawingDetails object");
			
			di.histIndex = histIndex;
			di.chipIndex = chipIndex;
			
			di.xMin = xMin;
			di.xMax = xMax;
			di.yMin = yMin;
			di.yMax = yMax;
			
			di.showLegend = showLegend;
			di.showN = showN;			
		}

		DrawingDetailsWindow newDrawingDetailsWindow(Runnable pUpdater, Runnable tUpdater) { return new DetailsWindow(pUpdater, tUpdater); }

		private class DetailsWindow extends DrawingDetails.DrawingDetailsWindow
		{

			JComboBox histIndexComboBox;
			JComboBox chipIndexComboBox;
			JFormattedTextField xMinField;
			JFormattedTextField xMaxField;
			JFormattedTextField yMinField;
			JFormattedTextField yMaxField;
			
			JCheckBox showNCheckBox;
			JCheckBox showLegendCheckBox;

			/**
			 * Shared by all four limit fields, it shows values with at most three decimal places.
			 */
			DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#.###")));

			DetailsWindow(Runnable pUpdater, Runnable tUpdater)
			{
				super(pUpdater, tUpdater);
			}

			void subclassFillShowPanelTop(GridBagConstraints c)
			{
				histIndexComboBox = new JComboBox(histIndexNames);
				// The selection is set before the listener is added, so filling the panel does not
				// trigger a redraw.
				histIndexComboBox.setSelectedIndex(histIndex);
				histIndexComboBox.setFocusable(false);
				histIndexComboBox.addActionListener(histIndexListener);
				c.gridx = 0;
				c.gridwidth = 12;
				showPanel.add(histIndexComboBox, c);
				c.gridy++;
				
				chipIndexComboBox = new JComboBox(chipIndexNames);
				chipIndexComboBox.setSelectedIndex(chipIndex);
				chipIndexComboBox.setFocusable(false);
				chipIndexComboBox.addActionListener(chipIndexListener);
				c.gridx = 0;
				c.gridwidth = 12;
				showPanel.add(chipIndexComboBox, c);
				c.gridy++;
			}

			void subclassFillShowPanelBottom(GridBagConstraints c)
			{
				showLegendCheckBox = new JCheckBox("Legend", showLegend);
				showLegendCheckBox.setFocusable(false);
				showLegendCheckBox.addChangeListener(showLegendListener);
				c.gridx = 0;
				c.gridwidth = 10;
				showPanel.add(showLegendCheckBox, c);
				c.gridy++;
				
				showNCheckBox = new JCheckBox("Total entries", showN);
				showNCheckBox.setFocusable(false);
				showNCheckBox.addChangeListener(showNListener);
				// The total-entries box is disabled while the legend is off, because N is only
				// drawn as a legend item.
				showNCheckBox.setEnabled(showLegend);
				c.gridx = 2;
				c.gridwidth = 12;
				showPanel.add(showNCheckBox, c);
				c.gridy++;

			}

			void subclassFillLimitsPanelTop(GridBagConstraints c)
			{
				
				xMinField = new JFormattedTextField(formatterFactory);
				xMaxField = new JFormattedTextField(formatterFactory);
				
				// The values are set before the listeners are attached, so filling the fields does
				// not start an update.
				xMinField.setValue(new Double(xMin));
				xMaxField.setValue(new Double(xMax));
				xMinField.addPropertyChangeListener("value", xMinListener);
				xMaxField.addPropertyChangeListener("value", xMaxListener);
				
				yMinField = new JFormattedTextField(formatterFactory);
				yMaxField = new JFormattedTextField(formatterFactory);
				
				yMinField.setValue(new Double(yMin));
				yMaxField.setValue(new Double(yMax));
				yMinField.addPropertyChangeListener("value", yMinListener);
				yMaxField.addPropertyChangeListener("value", yMaxListener);

				c.gridx = 0;
				c.gridwidth = 6;
				limitsPanel.add(new JLabel("X"), c);
				c.gridx = 6;
				c.gridwidth = 6;
				limitsPanel.add(xMinField, c);
				c.gridx = 12;
				c.gridwidth = 3;
				limitsPanel.add(new JLabel(" to"), c);
				c.gridx = 15;
				c.gridwidth = 6;
				limitsPanel.add(xMaxField, c);
				c.gridx = 21;
				c.gridwidth = 7;
				limitsPanel.add(new JLabel("counts"), c);
				c.gridy++;

				c.gridx = 0;
				c.gridwidth = 6;
				limitsPanel.add(new JLabel("Y"), c);
				c.gridx = 6;
				c.gridwidth = 6;
				limitsPanel.add(yMinField, c);
				c.gridx = 12;
				c.gridwidth = 3;
				limitsPanel.add(new JLabel(" to"), c);
				c.gridx = 15;
				c.gridwidth = 6;
				limitsPanel.add(yMaxField, c);
				c.gridx = 21;
				c.gridwidth = 7;
				limitsPanel.add(new JLabel("counts"), c);
				c.gridy++;
				
			}
			
			void subclassFillLimitsPanelBottom(GridBagConstraints c) 
			{
			}

			ActionListener histIndexListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					int newHistIndex = histIndexComboBox.getSelectedIndex();
					// getSelectedIndex gives -1 when nothing is selected. An unchanged index
					// returns early to avoid a needless redraw.
					if (newHistIndex < 0) return;
					if (newHistIndex == histIndex) return;
					histIndex = newHistIndex;
					runPlotsUpdater();
					// no change to title
				}
			};
			
			ActionListener chipIndexListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					int newChipIndex = chipIndexComboBox.getSelectedIndex();
					if (newChipIndex < 0) return;
					if (newChipIndex == chipIndex) return;
					chipIndex = newChipIndex;
					runPlotsUpdater();
					// no change to title
				}
			};
			
			// monitor for x axis minimum box
			PropertyChangeListener xMinListener = new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					// If the new minimum reaches the maximum, the maximum moves to keep the old
					// width. For example, -29.5 to 29.5 (width 59) with a new minimum of 40 gives
					// xMax 99. Setting xMaxField fires xMaxListener before xMin is assigned, so
					// the plot updates twice.
					double xMinNew = ((Number) xMinField.getValue()).doubleValue();
					if (xMax <= xMinNew)
					{
						xMax = xMinNew + xMax - xMin;
						xMaxField.setValue(new Double(xMax));
						xMaxField.requestFocus();
					}
					xMin = xMinNew;
					runPlotsUpdater();
				}
			};

			// monitor for x axis maximum box
			PropertyChangeListener xMaxListener = new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					double xMaxNew = ((Number) xMaxField.getValue()).doubleValue();
					if (xMaxNew <= xMin)
					{
						// This mirrors the minimum case. For example, a width of 59 with a new
						// maximum of -40 moves xMin to -99.
						xMin = xMaxNew - (xMax - xMin);
						xMinField.setValue(new Double(xMin));
						xMinField.requestFocus();
					}
					xMax = xMaxNew;
					runPlotsUpdater();
				}
			};
			
			// monitor for y axis minimum box
			PropertyChangeListener yMinListener = new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					// This is the same width-keeping rule as for x, applied to the y range. The
					// yMaxField update fires yMaxListener first.
					double yMinNew = ((Number) yMinField.getValue()).doubleValue();
					if (yMax <= yMinNew)
					{
						yMax = yMinNew + yMax - yMin;
						yMaxField.setValue(new Double(yMax));
						yMaxField.requestFocus();
					}
					yMin = yMinNew;
					runPlotsUpdater();
				}
			};

			// monitor for y axis maximum box
			PropertyChangeListener yMaxListener = new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					double yMaxNew = ((Number) yMaxField.getValue()).doubleValue();
					if (yMaxNew <= yMin)
					{
						// This is the same width-keeping rule as for x, applied to the y range.
						yMin = yMaxNew - (yMax - yMin);
						yMinField.setValue(new Double(yMin));
						yMinField.requestFocus();
					}
					yMax = yMaxNew;
					runPlotsUpdater();
				}
			};
			
			// monitor for show-total-entries check box
			ChangeListener showNListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e)
				{
					showN = showNCheckBox.isSelected();
					runPlotsUpdater();
				}
			};
			
			// monitor for show-legend check box
			ChangeListener showLegendListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e)
				{
					// The total-entries box is enabled and disabled together with the legend,
					// matching its setting in subclassFillShowPanelBottom.
					showLegend = showLegendCheckBox.isSelected();
					showNCheckBox.setEnabled(showLegend);
					runPlotsUpdater();
				}
			};

			ActionListener closeButtonHandler = new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// Hides the window and drops the frame reference.
					frame.setVisible(false);
					frame = null;
				}
			};
			
		}

	}

}
