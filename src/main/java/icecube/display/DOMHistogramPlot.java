/*
 * Builds histogram plots of per-DOM data lists. Details holds the binning, y-range, legend and fit
 * settings, and opens a window whose listeners write each edit straight back into those fields and
 * then call runPlotsUpdater. HistogramHolder and HistogramArrayHolder are the per-list private
 * data: add fills them, and reset rebuilds them whenever needsSamePrivateDataStructure reports a
 * binning change. subclassMakeLists reads each list's histogram through getShiftedScaledHistogram
 * and, depending on the combineRuns mode, fills the inherited new* paths, legend items, dump
 * columns, axis ranges and title. Subclasses supply the axis names and must set dataListClass
 * before newPrivateData or subclassMakeLists runs.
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
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Concrete subclasses use useHistogramArray to choose whether each data entry is one Double
 * (HistogramHolder) or a Double array (HistogramArrayHolder).
 */
abstract class DOMHistogramPlot extends DOMPlot {

    //----DETAILS----------
    protected class Details extends DrawingDetails {
        /**
         * Number of bins between xMin and xMax; the limits window refuses values of zero or less.
         */
        int nBins;
        /**
         * Histogram range; the x listeners keep xMin below xMax by shifting the other end.
         */
        double xMin, xMax;
        /**
         * Manual y-axis limits, used only for an end whose matching auto flag is off.
         */
        double nMin, nMax;
        /**
         * When set, that y-axis end is derived from histogram contents in subclassMakeLists, with
         * a 10% margin.
         */
        boolean nMinAuto, nMaxAuto;
        boolean showLegend;
        /**
         * Adds an entry-count legend line; it appears only when showLegend is also set.
         */
        boolean showN;
        /**
         * Adds fit mean and sigma legend lines; these are used only when showLegend and drawFit
         * are both set.
         */
        boolean showFitParameters;
        /**
         * Digits used to format the fit mean and sigma; the window clamps this to 0..10.
         */
        int fitParametersDigits = 1;
        boolean drawFit;
        /**
         * Passed as both tail cut levels to cutTailsThreshold before each fit; the window clamps
         * it to 0..1.
         */
        double fitThreshold = 0.2;  // fraction of peak height
        
        public Details() {
        }

        public Details(boolean showSyncSources) {
            super(showSyncSources);
        }

        //----CHECK TO SEE IF PRIVATE DATA STRUCTURE MUST BE RESET----------
        public boolean needsSamePrivateDataStructure(DrawingDetails other) {
            // The cast comes first, so a non-Details argument throws ClassCastException, while a
            // null argument casts without error and is caught by the next check.
            Details o = (Details)other;

            if (o == null) return false;
            // Only the binning counts here: a change to any of these three means the holders'
            // histograms must be reset, while every other setting affects drawing only.
            if (nBins != o.nBins) return false;
            if (xMin != o.xMin) return false;
            if (xMax != o.xMax) return false;
            return true;
        }

        //----CHECK TO SEE IF SPECIFIC DRAWING DETAILS ARE THE SAME----------
        public boolean hasSameSubclassDrawingSpecs(DrawingDetails other) {
            Details o = (Details)other;

            if (o == null) return false;
            if (o.nBins != nBins) return false;
            if (o.xMin != xMin) return false;
            if (o.xMax != xMax) return false;

            if (o.nMinAuto != nMinAuto) return false;
            if (o.nMaxAuto != nMaxAuto) return false;
            // A manual limit is compared only when its end is not auto, so a stale nMin or nMax
            // hidden behind a ticked Auto box does not count as a change.
            if (!nMinAuto && o.nMin != nMin) return false;
            if (!nMaxAuto && o.nMax != nMax) return false;
            if (o.showN != showN) return false;
            if (o.showFitParameters != showFitParameters) return false;
            if (o.fitParametersDigits != fitParametersDigits) return false;
            if (o.showLegend != showLegend) return false;
            if (o.drawFit != drawFit) return false;
            if (o.fitThreshold != fitThreshold) return false;
            return true;
        }

        //----COPY DRAWING DETAILS-------------------------------------------
        // Copies the details specific to this class.
        public void subclassCopyTo(DrawingDetails dest) {
            Details d = (Details)dest;

            // Throws Error rather than an Exception, so ordinary catch (Exception) blocks do not
            // absorb it.
            if (d == null)
                throw new Error("attempted copy to null DrawingDetails object");

            // Copies every field that hasSameSubclassDrawingSpecs compares, so a copy compares
            // equal to its source.
            d.nBins = nBins;
            d.xMin = xMin;
            d.xMax = xMax;
            d.nMin = nMin;
            d.nMax = nMax;
            d.nMinAuto = nMinAuto;
            d.nMaxAuto = nMaxAuto;
            d.showN = showN;
            d.showFitParameters = showFitParameters;
            d.fitParametersDigits = fitParametersDigits;
            d.showLegend = showLegend;
            d.drawFit = drawFit;
            d.fitThreshold = fitThreshold;
        }

        //----CREATE DETAILS WINDOW------------------------------------------
        DrawingDetailsWindow newDrawingDetailsWindow(Runnable plotsUpdater,
                                                     Runnable titleUpdater) {
            // Each call builds a new window bound to this Details instance, so its listeners edit
            // this object's fields directly.
            return new DetailsWindow(plotsUpdater, titleUpdater);
        }

        //----SUBCLASS FOR DETAILS WINDOW------------------------------------
        private class DetailsWindow extends DrawingDetailsWindow {
            /**
             * Assigned in subclassFillShowPanelBottom and subclassFillLimitsPanelTop; the
             * listeners below read the edited values back from these fields.
             */
            JFormattedTextField xMinField;
            JFormattedTextField xMaxField;
            JFormattedTextField nBinsField;
            JFormattedTextField nMinField;
            JFormattedTextField nMaxField;
            JFormattedTextField fitThresholdField;
            JFormattedTextField fitParametersDigitsField;
            JCheckBox nMinAutoCheckBox;
            JCheckBox nMaxAutoCheckBox;
            JCheckBox showNCheckBox;
            JCheckBox showFitParametersCheckBox;
            JCheckBox showLegendCheckBox;
            JCheckBox drawFitCheckBox;
            /**
             * One shared factory that shows at most three decimals; the digits field uses its own
             * integer pattern instead.
             */
            DefaultFormatterFactory formatterFactory =
                new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#.###")));

            DetailsWindow(Runnable plotsUpdater, Runnable titleUpdater) {
                super(plotsUpdater, titleUpdater);
            }

            /**
             * Left empty: this window adds no rows at the top of the show panel.
             */
            void subclassFillShowPanelTop(GridBagConstraints c) {
            }

            /**
             * Rows are laid out on a grid about 28 columns wide, and c.gridy is advanced after
             * each row so it is left on the next free row.
             */
            void subclassFillShowPanelBottom(GridBagConstraints c) {

                drawFitCheckBox =
                    new JCheckBox("Fit for bins over", drawFit);
                drawFitCheckBox.setFocusable(false);
                drawFitCheckBox.addChangeListener(drawFitListener);

                fitThresholdField = new JFormattedTextField(formatterFactory);
                fitThresholdField.setValue(new Double(fitThreshold));
                // The threshold field is editable only while fitting is on; drawFitListener keeps
                // it in step.
                fitThresholdField.setEnabled(drawFitCheckBox.isSelected());
                // Setting the disabled text color to the background color hides the value while
                // the field is disabled.
                fitThresholdField.setDisabledTextColor(fitThresholdField.getBackground());
                fitThresholdField.addPropertyChangeListener("value", fitThresholdListener);
                

                c.gridx=0; c.gridwidth=15;
                showPanel.add(drawFitCheckBox, c);
                c.gridx=15; c.gridwidth=6;
                showPanel.add(fitThresholdField, c);
                c.gridx=21; c.gridwidth=7;
                showPanel.add(new JLabel("times peak"), c);
                c.gridy++;

                showLegendCheckBox =
                    new JCheckBox("Legend", showLegend);
                showLegendCheckBox.setFocusable(false);
                showLegendCheckBox.addChangeListener(showLegendListener);
                c.gridx=0; c.gridwidth=10;
                showPanel.add(showLegendCheckBox, c);

                showNCheckBox = new JCheckBox("Total entries", showN);
                showNCheckBox.setFocusable(false);
                showNCheckBox.addChangeListener(showNListener);
                // The entry count is shown only inside the legend, so its box is greyed out while
                // the legend is off.
                showNCheckBox.setEnabled(showLegend);
                c.gridy++;
                c.gridx=2; c.gridwidth=12;
                showPanel.add(showNCheckBox, c);

                showFitParametersCheckBox =
                    new JCheckBox("Fit parameters", showFitParameters);
                showFitParametersCheckBox.setFocusable(false);
                // Fit parameters need both a legend and a fit, which matches the test in
                // subclassMakeLists.
                showFitParametersCheckBox.setEnabled(showLegend && drawFit);
                showFitParametersCheckBox.addChangeListener(showFitParametersListener);
                fitParametersDigitsField =
                    new JFormattedTextField(new DecimalFormat("#")); 
                fitParametersDigitsField.setValue(new Integer(fitParametersDigits));
                // Enabled only when the legend, the fit and the fit-parameters box are all on.
                fitParametersDigitsField.setEnabled
                    (showFitParametersCheckBox.isEnabled() && showFitParameters);
                fitParametersDigitsField.setDisabledTextColor
                    (fitParametersDigitsField.getBackground());
                fitParametersDigitsField.addPropertyChangeListener
                    ("value", fitParametersDigitsListener);
                c.gridy++;
                c.gridx=2; c.gridwidth=13;
                showPanel.add(showFitParametersCheckBox, c);
                c.gridx=15; c.gridwidth=6;
                showPanel.add(fitParametersDigitsField, c);
                c.gridx=21; c.gridwidth=7;
                showPanel.add(new JLabel("digits"), c);
                c.gridy++;
                
            }

            /**
             * Builds the x range, bin count and y range rows; each field starts from the current
             * Details value and reports edits through a value listener.
             */
            void subclassFillLimitsPanelTop(GridBagConstraints c) {
                xMinField = new JFormattedTextField(formatterFactory);
                xMaxField = new JFormattedTextField(formatterFactory);
                nBinsField = new JFormattedTextField(formatterFactory);
                xMinField.setValue(new Double(xMin));
                xMaxField.setValue(new Double(xMax));
                // nBins is stored as an Integer but shown through the shared decimal formatter;
                // nBinsListener reads it back with intValue.
                nBinsField.setValue(new Integer(nBins));
                xMinField.addPropertyChangeListener("value", xMinListener);
                xMaxField.addPropertyChangeListener("value", xMaxListener);
                nBinsField.addPropertyChangeListener("value", nBinsListener);

                nMinAutoCheckBox = new JCheckBox("Auto", nMinAuto);
                nMaxAutoCheckBox = new JCheckBox("Auto", nMaxAuto);
                nMinAutoCheckBox.setFocusable(false);
                nMaxAutoCheckBox.setFocusable(false);
                nMinAutoCheckBox.addChangeListener(nMinAutoListener);
                nMaxAutoCheckBox.addChangeListener(nMaxAutoListener);
                nMinField = new JFormattedTextField(formatterFactory);
                nMaxField = new JFormattedTextField(formatterFactory);
                nMinField.setValue(new Double(nMin));
                nMaxField.setValue(new Double(nMax));
                // A y-limit field is editable only while its Auto box is clear.
                nMinField.setEnabled(!nMinAutoCheckBox.isSelected());
                nMaxField.setEnabled(!nMaxAutoCheckBox.isSelected());

                nMinField.setDisabledTextColor(nMinField.getBackground());
                nMaxField.setDisabledTextColor(nMaxField.getBackground());
                nMinField.addPropertyChangeListener("value", nMinListener);
                nMaxField.addPropertyChangeListener("value", nMaxListener);

                c.gridx = 0; c.gridwidth = 6;
                // The label text comes from the subclass, which is passed this Details so the
                // label can depend on its settings.
                limitsPanel.add(new JLabel(getXValueName(Details.this)), c);
                c.gridx = 6; c.gridwidth = 6;
                limitsPanel.add(xMinField, c);
                c.gridx = 12; c.gridwidth = 3;
                limitsPanel.add(new JLabel(" to"), c);
                c.gridx = 15; c.gridwidth = 6;
                limitsPanel.add(xMaxField, c);
                c.gridx = 21; c.gridwidth = 7;
                limitsPanel.add(new JLabel(getXValueUnitName(Details.this)), c);

                c.gridy++;
                c.gridx = 0; c.gridwidth = 6;
                limitsPanel.add(new JLabel("# Bins"), c);
                c.gridx = 6; c.gridwidth = 6;
                limitsPanel.add(nBinsField, c);

                c.gridy++;
                c.gridx = 0; c.gridwidth = 6;
                limitsPanel.add(new JLabel("N"), c);
                c.gridx = 6; c.gridwidth = 6;
                limitsPanel.add(nMinField, c);
                c.gridx = 12; c.gridwidth = 3;
                limitsPanel.add(new JLabel(" to"), c);
                c.gridx = 15; c.gridwidth = 6;
                limitsPanel.add(nMaxField, c);

                // The label mirrors the y-axis scaling: a factor above 1 shows × followed by the
                // factor, a factor below 1 shows ÷ followed by its inverse, each formatted with
                // zero digits, and 1.0 leaves the label blank.
                String scaleFactorText = "";
                if (yAxisScaleFactor > 1.0)
                    scaleFactorText = "\u00D7"+DOMPlot.format(yAxisScaleFactor, 0);
                else if (yAxisScaleFactor < 1.0)
                    scaleFactorText = "\u00F7"+DOMPlot.format(1.0/yAxisScaleFactor, 0);

                c.gridx = 21; c.gridwidth = 7;
                limitsPanel.add(new JLabel(scaleFactorText), c);

                // The Auto boxes sit on the row below the min and max fields, in the same columns.
                c.gridy++;
                c.gridx = 6; c.gridwidth = 8;
                limitsPanel.add(nMinAutoCheckBox, c);
                c.gridx = 15; c.gridwidth = 8;
                limitsPanel.add(nMaxAutoCheckBox, c);

                c.gridy++;
            }

            void subclassFillLimitsPanelBottom(GridBagConstraints c) {
            }

            // listeners:

            PropertyChangeListener fitThresholdListener =
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        // Out-of-range input is clamped to 0..1, for example 1.5 becomes 1.0.
                        // Writing the clamped value back fires this listener again with an
                        // in-range value, so one edit can run the plots updater twice.
                        double fitThresholdNew =
                            ((Number)fitThresholdField.getValue()).doubleValue();
                        if (fitThresholdNew < 0.0) {
                            fitThreshold = 0.0;
                            fitThresholdField.setValue(new Double(0.0));
                            fitThresholdField.requestFocus();
                        } else if (fitThresholdNew > 1.0) {
                            fitThreshold = 1.0;
                            fitThresholdField.setValue(new Double(1.0));
                            fitThresholdField.requestFocus();
                        } else {
                            fitThreshold = fitThresholdNew;
                        }
                        runPlotsUpdater();
                    }
                };

            PropertyChangeListener fitParametersDigitsListener =
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        int fitParametersDigitsNew =
                            ((Number)fitParametersDigitsField.getValue()).intValue();
                        // Clamps to 0..10; for example, 12 is stored as 10 and written back to the
                        // field.
                        if (fitParametersDigitsNew < 0) {
                            fitParametersDigitsNew = 0;
                            fitParametersDigitsField.setValue(new Integer(0));
                            fitParametersDigitsField.requestFocus();
                        }
                        if (fitParametersDigitsNew > 10) {
                            fitParametersDigitsNew = 10;
                            fitParametersDigitsField.setValue(new Integer(10));
                            fitParametersDigitsField.requestFocus();
                        }
                        fitParametersDigits = fitParametersDigitsNew;
                        runPlotsUpdater();
                    }
                };

            PropertyChangeListener xMinListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        double xMinNew = ((Number)xMinField.getValue()).doubleValue();
                        // Keeps xMin below xMax by moving xMax so the old width is kept. The
                        // xMaxField update re-enters xMaxListener, which accepts the new xMax
                        // because xMin still holds its old value at that moment.
                        if (xMax <= xMinNew) {
                            // With a range of 0..10, entering xMin=15 gives xMax = 15 + 10 - 0 =
                            // 25.
                            xMax = xMinNew + xMax - xMin;
                            xMaxField.setValue(new Double(xMax));
                            xMaxField.requestFocus();
                        }
                        xMin = xMinNew;
                        runPlotsUpdater();
                    }
                };

            PropertyChangeListener xMaxListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        double xMaxNew = ((Number)xMaxField.getValue()).doubleValue();
                        // Mirrors xMinListener: with a range of 0..10, entering xMax=-5 moves xMin
                        // to -5 - 10 = -15, which keeps the width of 10.
                        if (xMaxNew <= xMin) {
                            xMin = xMaxNew - (xMax-xMin);
                            xMinField.setValue(new Double(xMin));
                            xMinField.requestFocus();
                        }
                        xMax = xMaxNew;
                        runPlotsUpdater();
                    }
                };

            PropertyChangeListener nBinsListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        int nBinsNew = ((Number)nBinsField.getValue()).intValue();
                        // A bin count of zero or less is refused with a dialog and the old count
                        // is restored. Restoring the field fires this listener again with the old
                        // valid value.
                        if (nBinsNew <= 0) {
                            JOptionPane.showMessageDialog
                                (frame,
                                 "Invalid number of bins requested; will reset value.",
                                 "Error", JOptionPane.ERROR_MESSAGE);
                            nBinsField.setValue(new Integer(nBins));
                        } else {
                            nBins = nBinsNew;
                            runPlotsUpdater();
                        }
                    }
                };
                
            PropertyChangeListener nMinListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        double nMinNew = ((Number)nMinField.getValue()).doubleValue();
                        // nMax is pushed up only when it is manual; with nMax on auto any nMin is
                        // accepted, because the top end is recomputed from the data.
                        if (!nMaxAuto && nMax <= nMinNew) {
                            nMax = nMinNew + nMax-nMin;
                            nMaxField.setValue(new Double(nMax));
                            nMaxField.requestFocus();
                        }
                        nMin = nMinNew;
                        runPlotsUpdater();
                    }
                };

            PropertyChangeListener nMaxListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        double nMaxNew = ((Number)nMaxField.getValue()).doubleValue();
                        if (!nMinAuto && nMaxNew <= nMin) {
                            // With nMin 10 and nMax 100, entering nMax 5 gives nMin = 5 - 90 =
                            // -85, which keeps the span of 90.
                            nMin = nMaxNew - (nMax - nMin);
                            nMinField.setValue(new Double(nMin));
                            nMinField.requestFocus();
                        }
                        nMax = nMaxNew;
                        runPlotsUpdater();
                    }
                };

            ChangeListener showNListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        showN = showNCheckBox.isSelected();
                        runPlotsUpdater();
                    }
                };

            ChangeListener showFitParametersListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        showFitParameters = showFitParametersCheckBox.isSelected();
                        // The digits field needs the legend, the fit and this box all on.
                        fitParametersDigitsField.setEnabled(showLegend && drawFit  && showFitParameters);
                        runPlotsUpdater();
                    }
                };

            ChangeListener showLegendListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        showLegend = showLegendCheckBox.isSelected();
                        // Cascades enabled states: the N box follows the legend, the fit-parameter
                        // box needs the legend and the fit, and the digits field needs all three.
                        showNCheckBox.setEnabled(showLegend);
                        showFitParametersCheckBox.setEnabled(showLegend && drawFit);
                        fitParametersDigitsField.setEnabled(showLegend && drawFit  && showFitParameters);
                        runPlotsUpdater();
                    }
                };

            ChangeListener drawFitListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        drawFit = drawFitCheckBox.isSelected();
                        // The threshold field follows the fit box directly; the legend-dependent
                        // controls are recomputed with the same rules as showLegendListener.
                        fitThresholdField.setEnabled(drawFit);
                        showFitParametersCheckBox.setEnabled(showLegend && drawFit);
                        fitParametersDigitsField.setEnabled(showLegend && drawFit && showFitParameters);
                        runPlotsUpdater();
                    }
                };


            ChangeListener nMinAutoListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        nMinAuto = nMinAutoCheckBox.isSelected();
                        nMinField.setEnabled(!nMinAuto);
                        // Turning auto off can expose a stale nMin at or above nMax; it is then
                        // set one below nMax, so nMax 10 gives nMin 9.
                        if (!nMinAuto && !nMaxAuto && nMax <= nMin) {
                            nMin = nMax - 1.0;
                            nMinField.setValue(new Double(nMin));
                            nMinField.requestFocus();
                        }
                        runPlotsUpdater();
                    }
                };

            ChangeListener nMaxAutoListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        nMaxAuto = nMaxAutoCheckBox.isSelected();
                        nMaxField.setEnabled(!nMaxAuto);
                        // Same check as nMinAutoListener, but the top end moves instead: nMin 5
                        // gives nMax 6.
                        if (!nMinAuto && !nMaxAuto && nMax <= nMin) {
                            nMax = nMin + 1.0;
                            nMaxField.setValue(new Double(nMax));
                            nMaxField.requestFocus();
                        }
                        runPlotsUpdater();
                    }
                };

            ActionListener closeButtonHandler = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        frame.setVisible(false);
                        frame = null;
                    }
                };
        }
    }
    
    //----HISTOGRAM HOLDER-----------------------------------------------
    protected class HistogramHolder extends PrivateData {
        /**
         * Holds one histogram per data list; it is null when the holder was built or reset with
         * null Details.
         */
        protected Histogram histogram;

        /**
         * Each value must be a Double, and the histogram must exist, which construction or reset
         * with non-null Details provides.
         */
        public void add(Object value) {
            histogram.increment(((Double)value).doubleValue());
        }

        /**
         * Null Details drops the histogram. Otherwise an existing histogram is rebinned in place
         * with resetBins, and a missing one is created.
         */
        public void reset(DrawingDetails drawingDetails) {
            if (drawingDetails == null) {
                histogram = null;
                return;
            }
            Details details = (Details)drawingDetails;
            if (histogram == null) {
                histogram = new Histogram(details.nBins,
                                          details.xMin, details.xMax);
            } else {
                histogram.resetBins(details.nBins,
                                    details.xMin, details.xMax);
            }
        }
        
        /**
         * A null Details leaves the histogram null until a later reset supplies the binning.
         */
        public HistogramHolder(Details details) {
            if (details == null) {
                histogram = null;
                return;
            }
            histogram = new Histogram(details.nBins,
                                      details.xMin, details.xMax);
        }
    }
    
    //----HISTOGRAM ARRAY HOLDER ----------------------------
    protected class HistogramArrayHolder extends PrivateData {
        /**
         * One histogram per slot, in an array of length histogramArraySize taken when the holder
         * is built or reset with null Details.
         */
        protected Histogram[] histograms;

        public void add(Object values) {
            // values must be a Double[] with at least histogramArraySize entries; null entries are
            // skipped, so a slot without a reading leaves its histogram unchanged.
            Double[] valueArray = (Double[])values;
            for (int i=0;  i<histogramArraySize;  i++) {
                if (valueArray[i] != null)
                    histograms[i].increment(valueArray[i].doubleValue());
            }
        }

        public void reset(DrawingDetails drawingDetails) {
            // Null Details replaces the array with a new one of empty slots; a later reset with
            // real Details fills every slot.
            if (drawingDetails == null) {
                histograms = new Histogram[histogramArraySize];
                return;
            }
            Details details = (Details)drawingDetails;
            // Relies on histograms.length being at least histogramArraySize, which holds while
            // that outer field is unchanged since the array was made.
            for (int i=0;  i<histogramArraySize;  i++) {
                if (histograms[i] == null) {
                    histograms[i] = new Histogram(details.nBins,
                                              details.xMin, details.xMax);
                } else {
                    histograms[i].resetBins(details.nBins,
                                        details.xMin, details.xMax);
                }
            }
        }
        
        public HistogramArrayHolder(Details details) {
            // The array is always allocated, but its slots stay null when no Details is given.
            histograms = new Histogram[histogramArraySize];
            if (details == null)
                return;
            for (int i=0;  i<histogramArraySize;  i++)
                histograms[i] = new Histogram(details.nBins,
                                          details.xMin, details.xMax);
            return;
        }
    }

    //----MEMBER VARIABLES---------------
    protected double yAxisScaleFactor = 1.0;
    /**
     * Must be set by the subclass before any private data or list setup, because newPrivateData
     * and subclassMakeLists call methods on it.
     */
    protected Class dataListClass = null;
    /**
     * Makes newPrivateData return HistogramArrayHolder, with one Double[] per entry, instead of
     * HistogramHolder.
     */
    protected boolean useHistogramArray = false;
    /**
     * Slot count for each HistogramArrayHolder; getShiftedScaledHistogram sums all slots into one
     * histogram.
     */
    protected int histogramArraySize = 1;
    

    //----ABSTRACT FUNCTIONS-------------
    protected abstract String getXAxisTitle(Details details);
    /**
     * The x-axis title also heads the first dump column; the value and unit names label the
     * x-range row of the limits window.
     */
    protected abstract String getXValueName(Details details);
    protected abstract String getXValueUnitName(Details details);


    //----CONSTRUCTOR--------------------
    protected DOMHistogramPlot(Long mbid, DrawingDetails drawingDetails,
			       DOMPanelFormat domPanelFormat) {
        super(mbid, drawingDetails, domPanelFormat);
    }

    //PRIVATE: get histogram shifted by appropriate amount,
    //         and scaled based on y-axis scale factor
    private Histogram getShiftedScaledHistogram (DataList dataList) {
        // Builds a new histogram from the list's stored one: emptyCopy gives the binning, then the
        // contents are added shifted by the list's offset and multiplied by 1/yAxisScaleFactor, so
        // a factor of 1000 divides every bin by 1000.
        Histogram hScaled = null;
        
        // privateDataMap is keyed by data list; a null entry means no holder exists for this list,
        // and the method returns null.
        PrivateData privateData = (PrivateData)privateDataMap.get(dataList);
        if (privateData == null)
            return null;
        
        // The list's type must match the holder: a HistogramHolder list is cast to NumberList, and
        // an array holder's list to NumberListArray.
        if (privateData instanceof HistogramHolder) {
            Histogram h = ((HistogramHolder)privateData).histogram;
            hScaled = h.emptyCopy();
            hScaled.addShiftedScaled(h,
                                     ((NumberList)dataList).getOffset(),
                                     1.0/yAxisScaleFactor);
        } else if (privateData instanceof HistogramArrayHolder) {
            Histogram[] hList = ((HistogramArrayHolder)privateData).histograms;
            // Slot 0 supplies the binning template; every slot is then added with its own offset,
            // so all slots end up summed into one histogram.
            hScaled = hList[0].emptyCopy();
            for (int i=0;  i<hList.length;  i++)
                hScaled.addShiftedScaled(hList[i],
                                         ((NumberListArray)dataList).getOffset(i),
                                         1.0/yAxisScaleFactor);
        }
        return hScaled;
    }
    
    //----PRIVATE DATA AND DATA LIST DRAWING METHODS---
    public PrivateData newPrivateData
        (DrawingDetails drawingDetails, Class dataListClass) {
        // The parameter dataListClass shadows the field. The field's class or any subclass gets a
        // holder, and any other class gets null, so no data is kept for it.
        if (this.dataListClass.isAssignableFrom(dataListClass)) {
            if (useHistogramArray)
                return new HistogramArrayHolder((Details)drawingDetails);
            else
                return new HistogramHolder((Details)drawingDetails);
        } else
            return null;
    }

    //----LIST SETUP--------------------------------------------
    protected void subclassMakeLists (DrawingDetails drawingDetails,
                                      DOMPanelFormat domPanelFormat) {
        // Fills the inherited new* fields: paths, legend items, dump text columns, x and y ranges,
        // axis titles and plot title.
        Details details = (Details)drawingDetails;

        // get y axis title
        String yAxisTitle = "N";
        // The y title shows the inverse of the bin scaling: with factor 1000 the title reads N /
        // 1000, matching bins divided by 1000.
        if (yAxisScaleFactor > 1.0)
            yAxisTitle = "N / " + DOMPlot.format(yAxisScaleFactor, 0);
        else if (yAxisScaleFactor < 1.0)
            yAxisTitle = "N * " + DOMPlot.format (1.0/yAxisScaleFactor, 0);
                      
        // initialize some variables
        double nMinAll = Double.MAX_VALUE;
        // The range starts inverted so the first histogram sets both ends; if none does, the check
        // before the y range falls back to 0..1.
        double nMaxAll = -Double.MAX_VALUE;

        // add y axis title
        newDumpTextHeaderLines.add(yAxisTitle);

        // add dump text column with x axis values
        double[] xvals = new double[details.nBins];
        // Bin centers for the dump column: xMin 0, xMax 10 and nBins 5 give dx 2 and centers 1, 3,
        // 5, 7 and 9.
        double dx = (details.xMax-details.xMin) / (details.nBins);
        for (int i=0;  i<details.nBins;  i++)
            xvals[i] = details.xMin + (i+0.5)*dx;
        newDumpTextColumns.add(new DumpTextColumn(getXAxisTitle (details),
                                                  xvals));

        // One curve per matching data list, each with its own color and legend entry.
        if (details.combineRuns == DrawingDetails.COMBINE_RUNS_NEVER) {
        // No combining:  see if any DataLists are available.
        // If so, draw the histogram for each one of them,
        //  with a legend item for each one if showLegend is selected.
            
            Collection dataLists = Collector.getDataLists (details.sourceList, mbid);
            Iterator it = dataLists.iterator();
            int plotIndex = 0;
            while (it.hasNext()) {
                DataList dataList = (DataList)it.next();
                // Lists of other types are skipped before plotIndex is used, so colors stay
                // consecutive among matching lists.
                if (! dataListClass.isInstance(dataList))
                    continue;
                
                // get plot color and stroke
                Color color = multipleCurvesColorList[plotIndex%nCurveColors];
                // Colors cycle first and the stroke changes once per full color cycle: index
                // nCurveColors reuses color 0 with stroke 1.
                Stroke stroke = multipleCurvesStrokeList[(plotIndex/nCurveColors)%nCurveStrokes];

                // get shifted scaled histogram for this list
		Histogram hScaled = getShiftedScaledHistogram (dataList);

		if (hScaled != null) {
		    // update ymin, ymax as needed for auto min/max 
		    if (details.nMinAuto || details.nMaxAuto) {
			// Each list widens the shared auto range; the range is only gathered when at least one
			// end is auto.
			double nmin = hScaled.getNMin();
			double nmax = hScaled.getNMax();
			if (nmin < nMinAll) nMinAll = nmin;
			if (nmax > nMaxAll) nMaxAll = nmax;
		    }

		    // add histogram to newPaths list
		    newPaths.add(new PlotPanel.Path(hScaled.makePath(),
					  color, stroke, false));
		    
		    // add fit to newPaths list
		    if (details.drawFit) {
			// The fit range comes from cutting both tails at fitThreshold. Any Histogram.Failure
			// skips only the fit curve, and the histogram stays drawn.
			try {
			    Histogram.BinRange range = 
				hScaled.cutTailsThreshold (details.fitThreshold,
							   details.fitThreshold);
			    // Passes the same 1/yAxisScaleFactor used when the copy was scaled.
			    hScaled.fitPeakUpdate (range.min, range.max,
						   false, 1.0/yAxisScaleFactor);
			    newPaths.add(new PlotPanel.Path(hScaled.drawFit(),
						  color, stroke, false));
			} catch (Histogram.Failure e) {}
		    }
		}
                // possibly add legend items
                if (details.showLegend) {
                    // A legend entry is added even when hScaled is null, so the legend lists every
                    // matching list.
                    newLegendItems.add
                        (new PlotPanel.LegendItem(dataList.title, color, stroke));
                    if (details.showN) {
			// The content sum less overflow and underflow is multiplied by yAxisScaleFactor to
			// undo the 1/factor scaling; for example, a scaled sum of 2.5 with factor 1000 shows
			// N=2500.
			double nEntries = 0.0;
			if (hScaled != null)
			    nEntries = (hScaled.getContentSum() -
					hScaled.getOverflow() -
					hScaled.getUnderflow()) * yAxisScaleFactor;
                        newLegendItems.add
                            (new PlotPanel.LegendItem("N=" + format(nEntries, 0),
					    noColor, noStroke));
                    }
                    // retrieveFit reads the result of the fitPeakUpdate above; only a non-null fit
                    // adds mean and sigma lines, each formatted with fitParametersDigits.
                    if (details.drawFit && details.showFitParameters) {
			Histogram.Fit fit = null;
			if (hScaled != null)
			    fit = hScaled.retrieveFit();
			if (fit != null) {
			    newLegendItems.add
				(new PlotPanel.LegendItem ("Fit mean=" + 
						 format(fit.mean, details.fitParametersDigits),
						 noColor, noStroke));
			    newLegendItems.add
				(new PlotPanel.LegendItem ("Fit sigma=" + 
						 format(fit.sigma, details.fitParametersDigits),
						 noColor, noStroke));
			}
                    }
                }
                // Incremented for every matching list, even one without data, so colors stay tied
                // to list order.
                plotIndex++;

                // add dump text column
                newDumpTextColumns.add
                    (new DumpTextColumn(dataList.title, hScaled));
            }
        
        } else if (details.combineRuns == DrawingDetails.COMBINE_RUNS_ALL) {
        // Combine all:
        // add up all histograms from all DataLists.
        // Draw the result in a single color.
        // if showLegend is selected, put "Combined" as a legend item.
        // if show N is selected, add "N = sum(Ni)" as a legend item.

            Collection dataLists = Collector.getDataLists (details.sourceList, mbid);
            // All matching lists are summed into one histogram drawn in the default color.
            Iterator it = dataLists.iterator();
            Histogram hTotal = null;
            while (it.hasNext()) {
                DataList dataList = (DataList)it.next();
                if (! dataListClass.isInstance(dataList))
                    continue;
		Histogram hScaled = getShiftedScaledHistogram (dataList);
                if (hScaled == null)
                    continue;

                // The first list's copy becomes the running total and later copies are added into
                // it, so hTotal keeps the first list's binning.
                if (hTotal == null)
                    hTotal = hScaled;
                else
                    hTotal.add (hScaled);
            }

            if (hTotal != null) {

		// update ymin, ymax as needed for auto min/max 
                if (details.nMinAuto || details.nMaxAuto) {
                    // There is only one histogram here, so its extremes set the auto range
                    // outright.
                    nMinAll = hTotal.getNMin();
                    nMaxAll = hTotal.getNMax();
                }

                // add histogram to newPaths list
		newPaths.add(new PlotPanel.Path(hTotal.makePath(),
				      defaultColor, defaultStroke, false));

                // add fit to newPaths list
                if (details.drawFit) {
                    try {
                        Histogram.BinRange range =
                            hTotal.cutTailsThreshold (details.fitThreshold,
                                                      details.fitThreshold);
                        hTotal.fitPeakUpdate (range.min, range.max,
                                              false, 1.0/yAxisScaleFactor);
                        newPaths.add(new PlotPanel.Path(hTotal.drawFit(),
                                              defaultColor, defaultStroke, false));

                    } catch (Histogram.Failure e) {}
                }
            }

            // possibly add legend items
            if (details.showLegend) {
                // The Combined entry appears even when no list had data; N then shows 0.
                newLegendItems.add (new PlotPanel.LegendItem("Combined",
						   defaultColor, defaultStroke));
                if (details.showN) {
		    double nEntries = 0.0;
		    if (hTotal != null)
			nEntries = (hTotal.getContentSum() -
				    hTotal.getOverflow() -
				    hTotal.getUnderflow()) * yAxisScaleFactor;
                    newLegendItems.add
                        (new PlotPanel.LegendItem("N=" + format(nEntries, 0),
				    noColor, noStroke));
                }

                if (details.drawFit && details.showFitParameters) {
                    Histogram.Fit fit = null;
                    if (hTotal != null)
                        fit = hTotal.retrieveFit();
                    if (fit != null) {
                        newLegendItems.add
                            (new PlotPanel.LegendItem ("Fit mean=" + 
                                             format(fit.mean, details.fitParametersDigits),
                                             noColor, noStroke));
                        newLegendItems.add
                            (new PlotPanel.LegendItem ("Fit sigma=" + 
                                             format(fit.sigma, details.fitParametersDigits),
                                             noColor, noStroke));
                    }
                }
            }
                    
            // add dump text column
            newDumpTextColumns.add
                (new DumpTextColumn("Combined", hTotal));
        
        } else if (details.combineRuns == DrawingDetails.COMBINE_RUNS_BY_SETS) {
        // Combine by runset:
        // add up all histograms from all DataLists, in each runset
        // put the runset title as a legend item for each resulting histogram.
        
            SortedMap dataListCollectionMap =
                Collector.getDataListsByRunSet (details.sourceList, mbid);
            // Run-set titles come from a SortedMap, so curves and colors follow the map's key
            // order.
            Set runSetTitles = dataListCollectionMap.keySet();
	
            Iterator runSetIterator = runSetTitles.iterator();
            int plotIndex = 0;
            while (runSetIterator.hasNext()) {
                String runSetTitle = (String)runSetIterator.next();
		
                // get plot color and stroke
                Color color = multipleCurvesColorList[plotIndex%nCurveColors];
                Stroke stroke = multipleCurvesStrokeList[(plotIndex/nCurveColors)%nCurveStrokes];
                
                // Each run set sums its own lists into a new total, as in the combine-all branch.
                Histogram hTotal = null;
                Collection dataLists = (Collection)dataListCollectionMap.get(runSetTitle);
                Iterator it = dataLists.iterator();
                while (it.hasNext()) {
                    DataList dataList = (DataList)it.next();
                    if (! dataListClass.isInstance(dataList))
                        continue;
                    Histogram hScaled = getShiftedScaledHistogram (dataList);
                    if (hScaled == null)
                        continue;
		
                    if (hTotal == null)
                        hTotal = hScaled;
                    else
                        hTotal.add (hScaled);
                }

                // if there were any entries, draw histogram and fit,
                // and update ymin, ymax if necessary
		double nEntries = 0.0;
                if (hTotal != null) {
		    nEntries = (hTotal.getContentSum() -
				hTotal.getOverflow() -
				hTotal.getUnderflow()) * yAxisScaleFactor;
                    // A run set whose in-range count is zero draws nothing and leaves the y range
                    // alone, but it still gets a legend entry with N=0.
                    if (nEntries > 0.0) {
                        if (details.nMinAuto || details.nMaxAuto) {
                            double nMin = hTotal.getNMin();
                            double nMax = hTotal.getNMax();
                            if (nMin < nMinAll) nMinAll = nMin;
                            if (nMax > nMaxAll) nMaxAll = nMax;
                        }
				
                        // add histogram to newPaths list
                        newPaths.add(new PlotPanel.Path(hTotal.makePath(),
                                              color, stroke, false));
				
                        // add fit to newPaths list
                        if (details.drawFit) {
                            try {
				Histogram.BinRange range = 
				    hTotal.cutTailsThreshold (details.fitThreshold,
							      details.fitThreshold);
				hTotal.fitPeakUpdate (range.min, range.max,
						      false, 1.0/yAxisScaleFactor);
				newPaths.add(new PlotPanel.Path(hTotal.drawFit(),
						      color, stroke, false));
				
                            } catch (Histogram.Failure e) {}
                        }
                    }
                }

                // possibly add legend items
                if (details.showLegend) {
                    newLegendItems.add(new PlotPanel.LegendItem(runSetTitle, color, stroke));
                    if (details.showN) {
                        newLegendItems.add
                            (new PlotPanel.LegendItem("N=" + format(nEntries, 0),
					    noColor, noStroke));
                    }
                    if (details.drawFit && details.showFitParameters) {
                        Histogram.Fit fit = null;
                        if (hTotal != null)
                            fit = hTotal.retrieveFit();
                        if (fit != null) {
                            newLegendItems.add
                                (new PlotPanel.LegendItem ("Fit mean=" + 
                                                 format(fit.mean, details.fitParametersDigits),
                                                 noColor, noStroke));
                            newLegendItems.add
                                (new PlotPanel.LegendItem ("Fit sigma=" + 
                                                 format(fit.sigma, details.fitParametersDigits),
                                                 noColor, noStroke));
                        }
                    }
                }
                // Advances once per run set, whether or not the set had data.
                plotIndex++;

		// add dump text column
                newDumpTextColumns.add(new DumpTextColumn(runSetTitle, hTotal));
            }        
        }

        // make sure max > min
        if (nMaxAll < nMinAll) {
            // Reached when no histogram fed the auto range. If both auto flags are off, the range
            // was never gathered and these values go unused.
            nMinAll = 0.0;
            nMaxAll = 1.0;
        }
            
        // set ymin, ymax
        newYMin = details.nMin;
        newYMax = details.nMax;
        if (details.nMinAuto || details.nMaxAuto) {
            // both auto
            if (details.nMinAuto && details.nMaxAuto) {
                // Both ends auto: pad by 10% of the span on each side, so 0..50 becomes -5..55.
                // Equal extremes give zero span, which is why the range is widened by one.
                newYMin = nMinAll - 0.1*(nMaxAll - nMinAll);
                newYMax = nMaxAll + 0.1*(nMaxAll - nMinAll);
                if (newYMax <= newYMin)
                    newYMax = newYMin+1.0;
            }
                    
            // one auto
            else if (details.nMinAuto) {
                // Only the low end is auto, so the pad uses the manual top: nMinAll 2 and nMax 100
                // give 2 - 9.8 = -7.8.
                newYMin = nMinAll - 0.1*(details.nMax - nMinAll);
                newYMax = details.nMax;
                if (newYMin >= newYMax)
                    newYMin = newYMax-1.0;
            } else if (details.nMaxAuto) {
                newYMin = details.nMin;
                // Only the top is auto: nMin 0 and nMaxAll 40 give 40 + 4 = 44.
                newYMax = nMaxAll + 0.1*(nMaxAll - details.nMin);
                if (newYMax <= newYMin)
                    newYMax = newYMin+1.0;
            }
        }

        // set x min, x max
        newXMin = details.xMin;
        newXMax = details.xMax;
        
        // set axis titles and plot title:
        newXAxisTitle = getXAxisTitle (details);
        newYAxisTitle = yAxisTitle;
        // Title parts are prepended in the order ID, nickname, position, so with all three shown
        // the title reads position / nickname / ID, and the MBID string is appended last.
        if (mbid != null) {
            newPlotTitle = null;
            // Without a names table only the MBID part can appear.
            if (DOMDisplay.domNames != null) {
                if (domPanelFormat.showDOMID) {
                    String domid = DOMDisplay.domNames.domID(mbid);
                    if (domid != null) newPlotTitle = domid;
                }
                if (domPanelFormat.showNickname) {
                    String nickname = DOMDisplay.domNames.nickname(mbid);
                    // An empty nickname is skipped just like a null one.
                    if (nickname != null && !nickname.equals("")) {
                        if (newPlotTitle == null) newPlotTitle = nickname;
                        else newPlotTitle = nickname + " / " + newPlotTitle;
                    }
                }
                if (domPanelFormat.showPosition) {
                    String position = DOMDisplay.domNames.position(mbid);
                    if (position != null && !position.equals("")) {
                        if (newPlotTitle == null) newPlotTitle = position;
                        else newPlotTitle = position + " / " + newPlotTitle;
                    }
                }
            }
            if (domPanelFormat.showMBID) {
                if (newPlotTitle == null)
                    newPlotTitle = DOMNames.longToString(mbid);
                else
                    newPlotTitle = newPlotTitle + " / " + DOMNames.longToString(mbid);
            }
            // Falls back to a single space when no part was chosen or found.
            if (newPlotTitle == null) newPlotTitle = " ";
        } else {
            newPlotTitle = " ";
        }
    }
}
