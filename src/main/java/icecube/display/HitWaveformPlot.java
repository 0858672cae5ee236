/*
 * Draws hit waveforms for one DOM, for ATWD channels 0 to 3 or the FADC (channel index 4). Every
 * per-channel default table and the rescaling factor are indexed by that channel number.
 * computeAverageWaveform and getExampleWaveforms both read the same HitWaveformDetails and apply
 * the same baseline and toroid-droop settings, so the averaged curve and the individual example
 * traces stay comparable. Both read the WaveformCollector.WaveformList while holding its monitor.
 * HitWaveformDetails holds the settings, and its nested window ties each Swing control to one
 * field, calling runPlotsUpdater after each change.
 */
package icecube.display;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class that displays Hit Waveform information.
 *
 */
class HitWaveformPlot extends WaveformPlot {
	/** Multiplication factor, to convert volts/counts to display units. */
	private static double[] rescalingFactor
			= {1000., 1000., 1., 1., 1000.};

	/** Default lowest value on the y-axis. */
	private static double[] yMinDefaults
			= { -10.,-100.,  -1.,   0., -10.};

	/** Default highest value on the y-axis. */
	private static double[] yMaxDefaults
			= { 100., 1000.,  10.,1024., 100.};

	/** Default lowest value on the x-axis. */
	private static double[] xMinDefaults	// nsec
			= { -50., -50., -50., -50., -50.};

	/** Default highest value on the x-axis. */
	private static double[] xMaxDefaults	// nsec
			= { 450., 450., 450., 450.,6500.};

	/** Default title appearing on the plot above the frame. */
	private static String[] titleDefaults
			= {"Ch 0 Waveform", "Ch 1 Waveform",
			   "Ch 2 Waveform", "Ch 3 Waveform", "FADC Waveform"};

	/** Channel choice names to appear among the dialog box pull-down menu. */
	private static String[] channelNames
			= {"Channel 0", "Channel 1", "Channel 2", "Channel 3", "FADC"};

	public String getSubclassDescriptiveName() {
		return "Hit Waveform";
	}

	/**
	 * Builds the initial settings for channel 0; every table lookup below uses index 0, so
	 * defaults for another channel only need a different channel value.
	 */
	public DrawingDetails getSubclassDefaultDetails() {
		HitWaveformDetails hwpd = new HitWaveformDetails();	// fully constructed for me
		hwpd.channel = 0;
		// Sync alignment is the default only when neither DOMDisplay.ignoreSync nor
		// DOMDisplay.selectOutOfTime is set; the dialog relabels the sync button for the same two
		// flags.
		hwpd.useSync = !DOMDisplay.ignoreSync && !DOMDisplay.selectOutOfTime;
		hwpd.correctForToroid = false;
		hwpd.correctForToroid2 =false;
		hwpd.toroidTauAuto = true;
        hwpd.toroidTau = 1000.;
        hwpd.toroidTau2 = 1000.;
        hwpd.toroidF2 = -.1;
		hwpd.correctForBaseline = true;
		hwpd.baselineAuto = true;
		hwpd.baseline = 0.;
		hwpd.title = titleDefaults[hwpd.channel];
		hwpd.nPoints = 100;	//  number of points for the average waveform
		hwpd.xMin = xMinDefaults[hwpd.channel];
		hwpd.xMax = xMaxDefaults[hwpd.channel];
		hwpd.yMin = yMinDefaults[hwpd.channel];
		hwpd.yMax = yMaxDefaults[hwpd.channel];
		hwpd.yMinAuto = false;
		hwpd.yMaxAuto = false;
		hwpd.showAverageWaveform = true;
		hwpd.showExampleWaveforms = false;
		hwpd.nExampleWaveforms = 20;
		// The number of stored examples comes from WaveformCollector.N_EXAMPLES, while
		// nExampleWaveforms limits how many of them are drawn.
		hwpd.storedExampleWaveforms = WaveformCollector.N_EXAMPLES;
		hwpd.showN = true;
		hwpd.showYMax = true;

		return hwpd;
	}

	/**
	 * Create a new hit waveform plot.
	 */
	public HitWaveformPlot(Long mbid, DrawingDetails drawingDetails,
	 		DOMPanelFormat domPanelFormat) {
	 	// Both compute methods cast their DataList to WaveformCollector.WaveformList, which is why
	 	// dataListClass is set to that class here.
	 	super(mbid, drawingDetails, domPanelFormat);
		dataListClass = WaveformCollector.WaveformList.class;
		atwdChooserNeeded = true;
	}

	protected String getXAxisTitle(WaveformPlot.Details drawingDetails) {
		return "\u0394t (nsec)";	// delta-t in nanoseconds
	}

	/**
	 * The unit suffix agrees with rescalingFactor: factor 1000 turns volts into mV for channels 0,
	 * 1 and 4, and factor 1 keeps volts or counts for channels 2 and 3. For example, channel 1
	 * with ATWD A only gives "ATWD A chan 1 (mV)", and a combined choice drops the letter.
	 */
	protected String getYAxisTitle(WaveformPlot.Details drawingDetails) {
		int channel = ((HitWaveformDetails)drawingDetails).channel;
		int atwdChoice = ((HitWaveformDetails)drawingDetails).atwdChoice;
		String atwdString = "";
		if (atwdChoice != ATWD_COMBINED) {
			atwdString = atwdChoice == ATWD_A_ONLY ? "A " : "B ";
		}
		if (channel < 2) {
			return "ATWD "+atwdString+"chan "+channel+" (mV)";
		} else if (channel == 2) {
			return "ATWD "+atwdString+"chan 2 (volts)";
		} else if (channel == 3) {
			return "ATWD "+atwdString+"chan 3 (counts)";
		} else {
			return "FADC (mV)";
		}
	}

	protected String getXValueName(WaveformPlot.Details drawingDetails) {
			return "\u0394t";
	}

	/**
	 * Any channel below 4 is labelled by its number, and everything else is labelled FADC.
	 */
	protected String getYValueName(WaveformPlot.Details drawingDetails) {
		int channel = ((HitWaveformDetails)drawingDetails).channel;

		if (channel < 4) {
			return "Ch. "+channel;
		} else {
			return "FADC";
		}
	}

	protected String getXValueUnitName(WaveformPlot.Details drawingDetails) {
		 return "nsec";
	}

	/**
	 * Only channels above 4 reach the exception; a negative channel falls into the first branch
	 * and reports mV.
	 */
	protected String getYValueUnitName(WaveformPlot.Details drawingDetails) {
		int channel = ((HitWaveformDetails)drawingDetails).channel;

		if        (channel <  2) {
			return "mV";
		} else if (channel == 2) {
			return "volts";
		} else if (channel == 3) {
			return "counts";
		} else if (channel == 4) {
			return "mV";
		} else {
			throw new IllegalArgumentException("Invalid channel = "+channel);
		}
	}

	/**
	 * Compute the average waveform using a dataList
	 * object. The data for this DOM must already be collected.
	 *
	 * @param dataList			A DataList object in which our data is collected
	 *
	 * @param drawingDetails	Details object with display details
	 *
	 * @return					Computed average stored in
	 *							an AverageWaveform object
	 */
	protected AverageWaveform computeAverageWaveform(DataList dataList,
								 WaveformPlot.Details drawingDetails) {
		// The settings are copied into locals once, so the whole computation uses one consistent
		// set of values.
		HitWaveformDetails details = (HitWaveformDetails)drawingDetails;
		double xMin                = details.xMin;
		double xMax                = details.xMax;
		int nPoints                = details.nPoints;
		int channel                = details.channel;
		int atwdChoice             = details.atwdChoice;
		boolean useSync            = details.useSync;
		boolean correctForToroid   = details.correctForToroid;
		boolean correctForToroid2  = details.correctForToroid2;
		boolean toroidTauAuto      = details.toroidTauAuto;
		double toroidTau           = details.toroidTau;
		double toroidTau2          = details.toroidTau2;
		double toroidF2            = details.toroidF2;
		boolean correctForBaseline = details.correctForBaseline;
		boolean baselineAuto       = details.baselineAuto;
		double baseline            = details.baseline;

		RunInfo runInfo = dataList.runInfo;
		RunSet runSet = dataList.runSet;
		// The mainboard temperature may be null; this matters only when the toroid tau is looked
		// up automatically.
		Double mbTemp = runSet.monAverageCollector.getAverageTemp(mbid, runInfo);
		// The channel must be 0 to 4 here, because it indexes the five-entry rescaling table.
		double scaleFactor = rescalingFactor[channel];
		// Decide whether we can find a suitable toroid tau value, if needed
		Double tau = null;
		// Channel 3 is in counts and is never droop-corrected. tau starts as the manual value and,
		// in auto mode, is replaced by a lookup over mbTemp ±2; for example, 25 gives a window of
		// 23 to 27.
		if (correctForToroid && channel != 3) {
			tau = new Double(toroidTau);
			if (toroidTauAuto) {
				if (mbTemp == null) {
					// With no temperature, an AverageWaveform with nothing added is returned
					// instead of an uncorrected curve.
					return new AverageWaveform(nPoints, scaleFactor, xMin, xMax);
				}	
				double minTemp = mbTemp - 2.;
				double maxTemp = mbTemp + 2.;
				tau = runSet.toroidDroopCollector.getTau(mbid, minTemp, maxTemp);
				if (tau == null) {
					return new AverageWaveform(nPoints, scaleFactor, xMin, xMax);
				}
			}
		}

		// All is in order; extract the average waveform while holding
		// the lock on the waveform list.
		AverageWaveform average = new AverageWaveform(nPoints, scaleFactor,
													  xMin, xMax);
		// The x grid belongs to the average itself, and each interpolate call fills y and rms at
		// exactly these x positions.
		double[] x = average.getXArray();
		WaveformCollector.WaveformList wfl = (WaveformCollector.WaveformList)dataList;
		// The list's monitor is held for the whole read of averageArray, so any code synchronizing
		// on the same list cannot interleave with it.
		synchronized (wfl) {
			if (details.channel < 4) {
				// Each ATWD chip contributes its own add call. A combined choice adds both chips,
				// while an A-only or B-only choice skips the other chip.
				for (int iATWD = 0; iATWD < 2; iATWD++) {
					if (atwdChoice == ATWD_A_ONLY && iATWD == 1) continue;
					if (atwdChoice == ATWD_B_ONLY && iATWD == 0) continue;
					double[] y = new double[nPoints];
					double[] rms = new double[nPoints];
					// There are three baseline modes. Auto lets interpolate use its own baseline,
					// manual passes details.baseline, and off passes 0 so nothing is subtracted.
					if (correctForBaseline && baselineAuto) {
						wfl.averageArray.interpolate(iATWD, channel, x, y, rms,
							useSync);
					} else if (correctForBaseline) {
						wfl.averageArray.interpolate(iATWD, channel, x, y, rms,
							useSync, baseline);
					} else {	
						wfl.averageArray.interpolate(iATWD, channel, x, y, rms,
							useSync, 0.);
					}
					average.add(y, rms);
				}
			} else {	// Channel is 4 ==> FADC selected
				double[] y = new double[nPoints];
				double[] rms = new double[nPoints];
				if (correctForBaseline && baselineAuto) {
					wfl.averageArray.interpolateFADC(x, y, rms, useSync);
				} else if (correctForBaseline) {
					wfl.averageArray.interpolateFADC(x, y, rms, useSync, baseline);
				} else {	
					wfl.averageArray.interpolateFADC(x, y, rms, useSync, 0.);
				}
				average.add(y, rms);
			}
		}

		// Apply correction for toroid droop, if needed
		if (correctForToroid && details.channel != 3) {
			if (tau == null) {
				average = new AverageWaveform(nPoints, scaleFactor, xMin, xMax);
			} else {
				if (!correctForToroid2) {
					average.correctForToroidDroop(tau.doubleValue());
				} else {
					average.correctForToroidDroop(tau.doubleValue(), toroidF2, toroidTau2);
				}
			}
		}
		return average;
	}	// end of computeAverageWaveform

	/**
	 * Get the example waveforms to be displayed on this DOM plot
	 *
	 * @param dataList			A DataList object in which our data is collected
	 *
	 * @param drawingDetails	Details object with display details
	 *
	 * @return					ArrayList of path objects to be drawn
	 */
	protected ArrayList getExampleWaveforms(DataList dataList,
											WaveformPlot.Details drawingDetails) {
		// This follows the same steps as computeAverageWaveform but works sample by sample on
		// stored examples and returns drawable paths.
		HitWaveformDetails details = (HitWaveformDetails)drawingDetails;
		double xMin                = details.xMin;
		double xMax                = details.xMax;
		int nExampleWaveforms      = details.nExampleWaveforms;
		int channel                = details.channel;
		int atwdChoice             = details.atwdChoice;
		boolean useSync            = details.useSync;
		boolean correctForToroid   = details.correctForToroid;
		boolean correctForToroid2  = details.correctForToroid2;
		boolean toroidTauAuto      = details.toroidTauAuto;
		double toroidTau           = details.toroidTau;
		double toroidTau2          = details.toroidTau2;
		double toroidF2            = details.toroidF2;
		boolean correctForBaseline = details.correctForBaseline;
		boolean baselineAuto       = details.baselineAuto;

		RunInfo runInfo = dataList.runInfo;
		RunSet runSet = dataList.runSet;
		Double mbTemp = runSet.monAverageCollector.getAverageTemp(mbid, runInfo);
		// Decide whether we can find a suitable toroid tau value, if needed
		Double tau = null;
		// The tau decision is identical to computeAverageWaveform's; where that method returns an
		// empty average, this one returns an empty list.
		if (correctForToroid && channel != 3) {
			tau = new Double(toroidTau);
			if (toroidTauAuto) {
				if (mbTemp == null) {
					return new ArrayList();
				}
				double minTemp = mbTemp - 2.;
				double maxTemp = mbTemp + 2.;
				tau = runSet.toroidDroopCollector.getTau(mbid, minTemp, maxTemp);
				if (tau == null) {
					return new ArrayList();
				}
			}
		}
		// All is in order; extract the example waveforms, keeping them
		// consistent with computeAverageWaveform()
        ArrayList examplePaths = new ArrayList();
		WaveformCollector.WaveformList wfl = (WaveformCollector.WaveformList)dataList;
		synchronized (wfl) {
			CalibratedDOM.HitData hitData;
			CalibratedDOM cal = wfl.cal;
			BaselineTracker bl = wfl.bl;
			// The hit decoder and baseline tracker are taken from the list under the lock; if
			// either one is missing, no examples are drawn.
			if ((hitData = wfl.hitData) == null || cal == null || bl == null) {
				return examplePaths;
			}
			Iterator e = wfl.exampleSet.iterator();
			// A skipped example still uses up one of the nExampleWaveforms slots, because the loop
			// counter advances on continue. With a limit of 20 and 5 examples lacking a valid
			// sync, at most 15 are drawn.
			for (int iExample = 0; iExample < nExampleWaveforms && e.hasNext(); iExample++) {
				WaveformCollector.Example example = (WaveformCollector.Example)e.next();
				if (useSync && !example.isSyncValid) continue;
				// One shared hitData object is pointed at each example's buffer in turn, so
				// getChip and getVoltsArray must be read before moving to the next example.
				hitData.useBuf(example.buf);
				int iATWD = hitData.getChip();
				// The chip filter applies only to ATWD channels; FADC examples are never filtered
				// by chip.
				if (channel < 4) {
					if (atwdChoice == ATWD_A_ONLY && iATWD == 1) continue;
					if (atwdChoice == ATWD_B_ONLY && iATWD == 0) continue;
				}

				//  Waveform is passed, code waveform into a path element
				ExamplePath examplePath = new ExamplePath();
				// The path is added before it is filled, so an example lying wholly outside [xMin,
				// xMax] still appears as an empty path.
				examplePaths.add(examplePath);
				examplePath.rank = example.rank;

				// Get the baseline value and sample width
				Double calBaseline = null;
				double sampleWidth = 0.;
				// The sample spacing in ns comes from the ATWD's seconds per bin times 1e9, or a
				// fixed 25 for the FADC; both the droop correction and the clipping interpolation
				// use it.
				if (channel < 4) {
					sampleWidth = hitData.getSecondsPerBin()*1.e9;
					calBaseline = bl.getATWDBaseline(iATWD, channel);
				} else {	// FADC
					calBaseline = bl.getFADCBaseline();
					sampleWidth = 25.;
				}
				// Get the volts array
				double[] signal = hitData.getVoltsArray(channel);
				// Apply baseline correction, if desired
				if (correctForBaseline) {
					// The baseline is in volts and is subtracted before rescaling. Auto mode falls
					// back to 0 when the tracker has no baseline, and manual mode uses the volts
					// value that the dialog stores after dividing the entered mV by 1000.
					double baselineUsed = 0.;
					if (baselineAuto) {
						if (calBaseline != null) {
							baselineUsed = calBaseline.doubleValue();
						}
					} else {
						baselineUsed = details.baseline;
					}
					for (int i = 0; i < signal.length; i++) {
						signal[i] -= baselineUsed;
					}
				}
				// Apply correction for toroid droop, if needed
				if (correctForToroid && channel != 3) {
					// The same tau found above is used for every example, applied per sample with
					// that example's sample spacing.
					if (tau != null) {
						if (!correctForToroid2) {
							ToroidDroopCollector.correctForToroidDroop(signal,
								sampleWidth, tau.doubleValue());
						} else {
							ToroidDroopCollector.correctForToroidDroop(signal,
								sampleWidth, tau.doubleValue(), toroidF2, toroidTau2);
						}
					}
				}

				// Rescale and plot the points, clipped to [xMin, xMax]
				double scaleFactor = rescalingFactor[channel];
				// The first sample's x is the example's sync or edge offset divided by 10,
				// matching the chosen alignment; each later sample adds sampleWidth.
				double x = (useSync) ? example.dtSync/10. : example.dtEdge/10.;
				// newSegment becomes true once a point inside the range has been emitted, so the
				// first visible point uses moveTo and later points use lineTo.
				boolean newSegment = false;
				double yold = 0.;
				double xold = 0.;
				// Segments are clipped by linear interpolation. With xMin -50, a start at -52 and
				// a spacing of 4, the first sample draws nothing. The second, at -48, first moves
				// to (-50, midpoint of the two y values) and then draws to -48. A sample at or
				// past xMax ends the trace at an interpolated point on xMax, or draws nothing if
				// no visible point came before it.
				for (int i = 0; i < signal.length; i++) {
					double y = scaleFactor*signal[i];
					if (x >= xMax) {
						if (i == 0 || !newSegment) break;
						double yInterp = yold + (y-yold)*(xMax-xold)/sampleWidth;
						examplePath.lineTo((float)xMax, (float)yInterp);
						break;
					} else if (x >= xMin) {
						if (i > 0
						 && xold < xMin) {
							double yInterp = yold + (y-yold)*(xMin-xold)/sampleWidth;
							examplePath.moveTo((float)xMin, (float)yInterp);
							newSegment = true;
						}
						if (newSegment) {
							examplePath.lineTo((float)x, (float)y);
						} else {
							examplePath.moveTo((float)x, (float)y);
						}
						newSegment = true;
					}
					xold = x;
					yold = y;
					x += sampleWidth;
				}
			}
			return examplePaths;
		}
	}	// end of getExampleWaveforms()

	/**
	 * Exactly these eleven fields are compared and copied below before delegating to the
	 * superclass, so any new setting must be added to both methods.
	 */
	public class HitWaveformDetails extends WaveformPlot.Details {
		int channel;
		boolean useSync;
		boolean correctForToroid;
		boolean correctForToroid2;
		boolean toroidTauAuto;
		double toroidTau;
		double toroidTau2;
		double toroidF2;
		boolean correctForBaseline;
		boolean baselineAuto;
		double baseline;

		DrawingDetails.DrawingDetailsWindow
				newDrawingDetailsWindow(Runnable plotsUpdater,
										Runnable titleUpdater) {
			return new HitWaveformDetailsWindow(plotsUpdater, titleUpdater);
		}

		/**
		 * The doubles are compared with ==, so only bit-for-bit equal settings count as the same.
		 * A null argument gives false, and a different DrawingDetails subclass makes the cast
		 * throw.
		 */
		public boolean hasSameSubclassDrawingSpecs(DrawingDetails d) {
			HitWaveformDetails o = (HitWaveformDetails)d;
			if (o                    != null              &&
			    o.channel            == channel           &&
			    o.useSync            == useSync           &&
			    o.correctForToroid   == correctForToroid  &&
			    o.correctForToroid2  == correctForToroid2 &&
			    o.toroidTauAuto      == toroidTauAuto     &&
			    o.toroidTau          == toroidTau         &&
			    o.toroidTau2         == toroidTau2        &&
			    o.toroidF2           == toroidF2          &&
			    o.correctForBaseline == correctForBaseline&&
			    o.baselineAuto       == baselineAuto      &&
			    o.baseline           == baseline)
				return super.hasSameSubclassDrawingSpecs(d);
			else
				return false;
	    }

	    /**
	     * The subclass fields are copied first, then the superclass copies its own; a null target
	     * raises an Error rather than being skipped.
	     */
	    public void subclassCopyTo(DrawingDetails d) {
	    	HitWaveformDetails o = (HitWaveformDetails)d;
	    	if (o != null) {
	    		o.channel            = channel;
	    		o.useSync            = useSync;
	    		o.correctForToroid   = correctForToroid;
	    		o.correctForToroid2  = correctForToroid2;
	    		o.toroidTauAuto      = toroidTauAuto;
	    		o.toroidTau          = toroidTau;
	    		o.toroidTau2         = toroidTau2;
	    		o.toroidF2           = toroidF2;
	    		o.correctForBaseline = correctForBaseline;
	    		o.baselineAuto       = baselineAuto;
	    		o.baseline           = baseline;

	    	} else {
				throw new Error
					("attempted copy to null DrawingDetails object");
	    	}
	    	super.subclassCopyTo(d);
	    }	// end of subclassCopyTo

	    class HitWaveformDetailsWindow extends WaveformPlot.Details.DetailsWindow {
		    JComboBox channelComboBox;
		    JRadioButton useSyncRadioButton;
		    JRadioButton useEdgeRadioButton;
		    JCheckBox correctForToroidCheckBox;
		    JCheckBox toroidTauAutoCheckBox;
		    JCheckBox correctForBaselineCheckBox;
		    JCheckBox baselineAutoCheckBox;
		    JCheckBox correctForToroid2CheckBox;
		    JFormattedTextField toroidTauField;
		    JFormattedTextField toroidTau2Field;
		    JFormattedTextField toroidF2Field;
		    JFormattedTextField baselineField;
		    JLabel toroidTauLabel;
		    JLabel toroidTau2Label;
		    JLabel baselineLabel;

		    HitWaveformDetailsWindow(Runnable plotsUpdater, Runnable titleUpdater) {
		    	super(plotsUpdater, titleUpdater);
		    }

			/**
			 * The channel listener is attached after setSelectedIndex, so putting the current
			 * channel in the box does not fire it.
			 */
			void subclassFillShowPanelTop(GridBagConstraints c) {
				channelComboBox = new JComboBox(channelNames);
				channelComboBox.setSelectedIndex(channel);
				channelComboBox.setFocusable(false);
				channelComboBox.addActionListener(channelListener);
				c.gridx = 12;
				c.gridwidth = 12;
				showPanel.add(channelComboBox, c);
				super.subclassFillShowPanelTop(c);
			}

			/**
			 * Rows are added after the superclass's controls, in order: baseline, toroid, second
			 * toroid term, then alignment. c.gridy is advanced after each row.
			 */
			void subclassFillShowPanelBottom(GridBagConstraints c) {
				super.subclassFillShowPanelBottom(c);
				correctForBaselineCheckBox = new JCheckBox("Baseline correction");
				correctForBaselineCheckBox.setSelected(correctForBaseline);
				correctForBaselineCheckBox.setFocusable(false);
				correctForBaselineCheckBox.addChangeListener(correctForBaselineListener);
				baselineAutoCheckBox = new JCheckBox("Auto");
				// Auto is shown checked only while baseline correction is on and is disabled
				// otherwise, but the stored baselineAuto value is kept.
				baselineAutoCheckBox.setSelected(correctForBaseline && baselineAuto);
				baselineAutoCheckBox.setEnabled(correctForBaseline);
				baselineAutoCheckBox.setFocusable(false);
				baselineAutoCheckBox.addChangeListener(baselineAutoListener);
				baselineField = new JFormattedTextField(new DecimalFormat("#.##"));
				// The baseline is stored in volts but edited in mV, hence ×1000 here and ×1e-3 in
				// baselineListener.
				baselineField.setValue(new Double(baseline*1000.));
				baselineField.setEnabled(correctForBaseline && !baselineAuto);
				// Setting the disabled text colour to the background makes a disabled field's
				// number invisible.
				baselineField.setDisabledTextColor(baselineField.getBackground());
				// The value listener is attached after setValue, so filling the field does not
				// trigger a redraw.
				baselineField.addPropertyChangeListener("value", baselineListener);
				baselineLabel = new JLabel("mV");
				baselineLabel.setEnabled(correctForBaseline && !baselineAuto);
				c.gridx = 0;
				c.gridwidth = 13;
				showPanel.add(correctForBaselineCheckBox, c);
				c.gridx = 13;
				c.gridwidth = 6;
				showPanel.add(baselineAutoCheckBox, c);
				c.gridx = 19;
				c.gridwidth = 6;
				showPanel.add(baselineField, c);
				c.gridx = 25;
				c.gridwidth = 2;
				showPanel.add(baselineLabel, c);
				c.gridy++;
				correctForToroidCheckBox = new JCheckBox("Toroid correction");
				correctForToroidCheckBox.setSelected(correctForToroid);
				correctForToroidCheckBox.setFocusable(false);
				correctForToroidCheckBox.addChangeListener(correctForToroidListener);
				correctForToroid2CheckBox = new JCheckBox("Use toroid \u03c4\u2082, frac=");
				correctForToroid2CheckBox.setSelected(correctForToroid && correctForToroid2);
				correctForToroid2CheckBox.setEnabled(correctForToroid);
				correctForToroid2CheckBox.setFocusable(false);
				correctForToroid2CheckBox.addChangeListener(correctForToroid2Listener);
				toroidTauAutoCheckBox = new JCheckBox("Auto");
				toroidTauAutoCheckBox.setSelected(correctForToroid && toroidTauAuto);
				toroidTauAutoCheckBox.setEnabled(correctForToroid);
				toroidTauAutoCheckBox.setFocusable(false);
				toroidTauAutoCheckBox.addChangeListener(toroidTauAutoListener);
				// The "#" format shows tau in whole ns; its listener clamps the value to at least
				// 100.
				toroidTauField = new JFormattedTextField(new DecimalFormat("#"));
				toroidTauField.setValue(new Double(toroidTau));
				toroidTauField.setEnabled(correctForToroid && !toroidTauAuto);
				toroidTauField.setDisabledTextColor(toroidTauField.getBackground());
				toroidTauField.addPropertyChangeListener("value", toroidTauListener);
				toroidTauLabel = new JLabel("ns");
				toroidTauLabel.setEnabled(correctForToroid && !toroidTauAuto);
				toroidF2Field = new JFormattedTextField(new DecimalFormat("#.###"));
				toroidF2Field.setValue(new Double(toroidF2));
				toroidF2Field.setEnabled(correctForToroid && correctForToroid2);
				toroidF2Field.setDisabledTextColor(toroidF2Field.getBackground());
				toroidF2Field.addPropertyChangeListener("value", toroidF2Listener);
				toroidTau2Field = new JFormattedTextField(new DecimalFormat("#"));
				toroidTau2Field.setValue(new Double(toroidTau2));
				toroidTau2Field.setEnabled(correctForToroid && correctForToroid2);
				toroidTau2Field.setDisabledTextColor(toroidTau2Field.getBackground());
				toroidTau2Field.addPropertyChangeListener("value", toroidTau2Listener);
				toroidTau2Label = new JLabel("ns");
				toroidTau2Label.setEnabled(correctForToroid && correctForToroid2);
				c.gridx = 0;
				c.gridwidth = 13;
				showPanel.add(correctForToroidCheckBox, c);
				c.gridx = 13;
				c.gridwidth = 6;
				showPanel.add(toroidTauAutoCheckBox, c);
				c.gridx = 19;
				c.gridwidth = 6;
				showPanel.add(toroidTauField, c);
				c.gridx = 25;
				c.gridwidth = 2;
				showPanel.add(toroidTauLabel, c);
				c.gridy++;
				c.gridx = 0;
				c.gridwidth = 13;
				showPanel.add(correctForToroid2CheckBox, c);
				c.gridx = 13;
				c.gridwidth = 6;
				showPanel.add(toroidF2Field, c);
				c.gridx = 19;
				c.gridwidth = 6;
				showPanel.add(toroidTau2Field, c);
				c.gridx = 25;
				c.gridwidth = 2;
				showPanel.add(toroidTau2Label, c);
				c.gridy++;
				String alignmentTitle = "Align sync times";
				// The label changes under the same flags that turn off the default useSync in
				// getSubclassDefaultDetails.
				if (DOMDisplay.ignoreSync || DOMDisplay.selectOutOfTime) {
					alignmentTitle = "Align launches";
				}
				useSyncRadioButton = new JRadioButton(alignmentTitle);
				useSyncRadioButton.setSelected(useSync);
				useEdgeRadioButton = new JRadioButton("Align leading edges");
				useEdgeRadioButton.setSelected(!useSync);
				// The ButtonGroup makes the two buttons exclusive, and only the sync button has a
				// listener. Selecting the edge button deselects the sync button, which fires that
				// listener and sets useSync to false.
				ButtonGroup radioButtons = new ButtonGroup();
				radioButtons.add(useSyncRadioButton);
				radioButtons.add(useEdgeRadioButton);
				useSyncRadioButton.setFocusable(false);
				useEdgeRadioButton.setFocusable(false);
				useSyncRadioButton.addChangeListener(useSyncListener);
				c.gridx = 0;
				c.gridwidth = 13;
				showPanel.add(useSyncRadioButton, c);
				c.gridx = 13;
				c.gridwidth = 17;
				showPanel.add(useEdgeRadioButton, c);
				c.gridy++;
			}

			/**
			 * An empty selection (-1) or the same channel is ignored. skipRunPlotsUpdater is set
			 * while the fields are rewritten, and a single runPlotsUpdater call at the end redraws
			 * once.
			 */
			ActionListener channelListener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					int newChannel = channelComboBox.getSelectedIndex();
					if (newChannel < 0) return;
					if (newChannel == channel) return;
					skipRunPlotsUpdater = true;
					// With untouched limits, all four defaults for the new channel are loaded.
					// axisLimitsChanged is forced back to false after the setValue calls, so the
					// limits stay marked as defaults.
					if (!axisLimitsChanged) {
						xMinField.setValue(new Double(xMinDefaults[newChannel]));
						xMaxField.setValue(new Double(xMaxDefaults[newChannel]));
						yMinField.setValue(new Double(yMinDefaults[newChannel]));
						yMaxField.setValue(new Double(yMaxDefaults[newChannel]));
						axisLimitsChanged = false;
					} else if (newChannel == 3 || channel == 3) {
						yMinField.setValue(new Double(yMinDefaults[newChannel]));
						yMaxField.setValue(new Double(yMaxDefaults[newChannel]));
					} else {
						// Otherwise the y limits are rescaled between display units. yMax 100 on
						// channel 0 (factor 1000) becomes 100×1/1000 = 0.1 on channel 2, and 10 on
						// channel 2 becomes 10000 on channel 1.
						double yMinNew = (yMin*rescalingFactor[newChannel])
									 /(rescalingFactor[channel]);
						yMinField.setValue(new Double(yMinNew));
						double yMaxNew = (yMax*rescalingFactor[newChannel])
									 /(rescalingFactor[channel]);
						yMaxField.setValue(new Double(yMaxNew));
					}
					// The channel is assigned only after the conversion above, which needs the old
					// channel's factor, and before the labels, whose getters read the new channel.
					channel = newChannel;
					xNameLabel.setText(getXValueName(HitWaveformDetails.this));
					xUnitsLabel.setText(getXValueUnitName(HitWaveformDetails.this));
					yNameLabel.setText(getYValueName(HitWaveformDetails.this));
					yUnitsLabel.setText(getYValueUnitName(HitWaveformDetails.this));
					if (!titleChanged) {
						titleField.setValue(titleDefaults[channel]);
						titleChanged = false;
					}
					// The ATWD A/B chooser has no meaning for the FADC, so it is disabled for
					// channel 4.
					atwdChoiceComboBox.setEnabled(channel != 4);
					skipRunPlotsUpdater = false;
					runPlotsUpdater();
				}
			};	// end of channelListener

			ChangeListener useSyncListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					useSync = useSyncRadioButton.isSelected();
					runPlotsUpdater();
				}
			};

			/**
			 * setSelected on the Auto box runs while the box is still enabled and can fire
			 * baselineAutoListener, which would overwrite baselineAuto. Saving and restoring the
			 * value keeps the user's Auto choice when correction is turned off and back on.
			 */
			ChangeListener correctForBaselineListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					correctForBaseline = correctForBaselineCheckBox.isSelected();
					boolean saveBaselineAuto = baselineAuto;
					baselineAutoCheckBox.setSelected(correctForBaseline && baselineAuto);
					baselineAutoCheckBox.setEnabled(correctForBaseline);
					baselineAuto = saveBaselineAuto;
					baselineField.setEnabled(correctForBaseline && !baselineAuto);
					baselineLabel.setEnabled(correctForBaseline && !baselineAuto);
					runPlotsUpdater();
				}
			};

			/**
			 * Events from a disabled box come only from the programmatic setSelected above and are
			 * ignored.
			 */
			ChangeListener baselineAutoListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (!baselineAutoCheckBox.isEnabled()) return;
					baselineAuto = baselineAutoCheckBox.isSelected();
					baselineField.setEnabled(correctForBaseline && !baselineAuto);
					baselineLabel.setEnabled(correctForBaseline && !baselineAuto);
					runPlotsUpdater();
				}
			};

			PropertyChangeListener baselineListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					// The mV entry is converted back to volts, the unit used when the baseline is
					// subtracted.
					baseline = 1e-3*((Number)baselineField.getValue()).doubleValue();
					runPlotsUpdater();
				}
			};

			/**
			 * The same save-and-restore guard is used as in correctForBaselineListener, here for
			 * both the Auto box and the second-term box, since each setSelected may fire its own
			 * listener.
			 */
			ChangeListener correctForToroidListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					correctForToroid = correctForToroidCheckBox.isSelected();
					boolean saveToroidTauAuto = toroidTauAuto;
					toroidTauAutoCheckBox.setSelected(correctForToroid && toroidTauAuto);
					toroidTauAutoCheckBox.setEnabled(correctForToroid);
					toroidTauAuto = saveToroidTauAuto;
					boolean saveCorrectForToroid2 = correctForToroid2;
					correctForToroid2CheckBox.setSelected(correctForToroid && correctForToroid2);
					correctForToroid2CheckBox.setEnabled(correctForToroid);
					correctForToroid2 = saveCorrectForToroid2;
					toroidTauField.setEnabled(correctForToroid && !toroidTauAuto);
					toroidTauLabel.setEnabled(correctForToroid && !toroidTauAuto);
					toroidTau2Field.setEnabled(correctForToroid && correctForToroid2);
					toroidF2Field.setEnabled(correctForToroid && correctForToroid2);
					toroidTau2Label.setEnabled(correctForToroid && correctForToroid2);
					runPlotsUpdater();
				}
			};

			ChangeListener correctForToroid2Listener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// This ignores programmatic changes made while the box is disabled, so
					// correctForToroid2 is not changed by them.
					if (!correctForToroid2CheckBox.isEnabled()) return;
					correctForToroid2 = correctForToroid2CheckBox.isSelected();
					toroidF2Field.setEnabled(correctForToroid && correctForToroid2);
					toroidTau2Field.setEnabled(correctForToroid && correctForToroid2);
					toroidTau2Label.setEnabled(correctForToroid && correctForToroid2);
					runPlotsUpdater();
				}
			};

			ChangeListener toroidTauAutoListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (!toroidTauAutoCheckBox.isEnabled()) return;
					toroidTauAuto = toroidTauAutoCheckBox.isSelected();
					toroidTauField.setEnabled(correctForToroid && !toroidTauAuto);
					toroidTauLabel.setEnabled(correctForToroid && !toroidTauAuto);
					runPlotsUpdater();
				}
			};

			/**
			 * Values below 100 ns are clamped. For example, entering 50 stores 100 and writes 100
			 * back into the field; that write fires the listener again with 100, which is
			 * accepted.
			 */
			PropertyChangeListener toroidTauListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					double toroidTauNew = ((Number)toroidTauField.getValue()).doubleValue();
					if (toroidTauNew < 100.) {
						toroidTau = 100.;
						toroidTauField.setValue(new Double(100.));
						toroidTauField.requestFocus();
					} else {
						toroidTau = toroidTauNew;
					}
					runPlotsUpdater();
				}
			};

			PropertyChangeListener toroidTau2Listener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					double toroidTau2New = ((Number)toroidTau2Field.getValue()).doubleValue();
					if (toroidTau2New < 100.) {
						toroidTau2 = 100.;
						toroidTau2Field.setValue(new Double(100.));
						toroidTau2Field.requestFocus();
					} else {
						toroidTau2 = toroidTau2New;
					}
					runPlotsUpdater();
				}
			};

			/**
			 * The fraction is accepted without any range check, and it is used only when the
			 * second toroid term is enabled.
			 */
			PropertyChangeListener toroidF2Listener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					toroidF2 = ((Number)toroidF2Field.getValue()).doubleValue();
					runPlotsUpdater();
				}
			};

		}	// end of class HitWaveformDetailsWindow
		
	}	// end of class HitWaveformDetails

}	// end of class HitWaveformPlot
