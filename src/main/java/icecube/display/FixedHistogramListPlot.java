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
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Abstract class for plotting a fixed set of (binned) histograms from a series
 * of datalists.
 */
abstract class FixedHistogramListPlot extends DOMPlot {
    /** Total number of histograms in output for this DOMPlot. **/
    protected int nHistograms;

    /** Titles of the x-axis **/
    protected String[] xAxisTitles;

    /** Names of the x-axes **/
    protected String[] xValueNames;

    /** Names of the x-axis units **/
    protected String [] xValueUnitNames;

    /** Names of the histograms (i.e. the one selected by user in GUI) **/
    protected String[] histogramNames;

    /** Factor which is applied to vertical axis for each histogram. **/
    protected double[] yAxisScaleFactor;

    /**
     * Get the name of the x-value of the currently selected histogram.
     *
     * @param orig the drawing details holding the selected histogram index
     * @return the x-value name
     */
    protected String getXValueName(Details details) {
        // Each per-histogram array is indexed by Details.histIndex, which runs from 0 to
        // nHistograms - 1.
        return xValueNames[details.histIndex];
    }
    /**
     * Returns the x-axis unit name of the currently selected histogram.
     */
    protected String getXValueUnitName(Details details) {
        return xValueUnitNames[details.histIndex];
    }

    /**
     * Implementation of DrawingDetails for this class.
     *
     * These parameters, at minimum, must control how the Path in
     * getPaths() is generated.  In other words, any parameter that
     * can change the shape or location of the Path must be
     * included.  For example, it is usually important to include
     * scale in the DrawingDetails.
     */
    protected class Details extends DrawingDetails {
        /**
         * Every array below holds one entry per histogram, in the same order as histogramNames.
         */
        int histIndex;           // Index of histogram to plot
        int [] nBinsCombined;    // Number of bins to combine (i.e. rebin)
        double[] xMin;           // lower limit for x-axis (bin content)
        double[] xMax;           // upper limit for x-axis (bin content)
        double[] nMin;           // lower limit for y-axis (N)
        double[] nMax;           // upper limit for y-axis (N)
        boolean[] nMinAuto;      // lower limit for y-axis (N) is auto
        boolean[] nMaxAuto;      // upper limit for y-axis (N) is auto
        boolean[] showLegend;    // draw the histogram legend
        boolean[] showN;         // draw N (sum of counts) in legend
        boolean[] showFitParameters; // draw fit parameters in legend
        int[] fitParametersDigits; // # of digits to display for fit parameters
        boolean[] drawFit;       // draw a fit to the histogram peak
        double[] fitThreshold;   // threshold for fit calculation (fraction)

        // Sync/Desync values are used to indicate whether each histogram should
        // use the settings for the viewed histogram or its own.
        boolean syncNBinsCombined = true;
        /**
         * All sync flags start true, so unless one is cleared, an edit to the viewed histogram
         * applies to every histogram.
         */
        boolean syncXMin = true;
        boolean syncXMax = true;
        boolean syncYMin = true;
        boolean syncYMax = true;
        boolean syncYMinAuto = true;
        boolean syncYMaxAuto = true;
        boolean syncShowLegend = true;
        boolean syncShowN = true;
        boolean syncShowFitParameters = true;
        boolean syncFitParametersDigits = true;
        boolean syncDrawFit = true;
        boolean syncFitThreshold = true;

        // Turn controlled parameter synchronization on or off
        private boolean skipSyncParameters = false;

        /**
         * Check whether to sync parameters and, if so, sync them.
         */
        protected void checkSyncParameters() {
            // Sync is suppressed only while histIndexListener reloads the controls for a newly
            // selected histogram. Otherwise a control update fired midway would copy partly loaded
            // values over every synced histogram.
            if (!skipSyncParameters) syncParameters();
        }

        /**
         * Propogate the details between different histogram objects
         * in the DrawingDetails.
         */
        protected void syncParameters() {
            // Copies the viewed histogram's entry (histIndex) into every index from 0 to
            // nHistograms - 1, including itself, for each field whose sync flag is set. Every
            // per-histogram array must have at least nHistograms entries.
            for (int i = 0; i < nHistograms; i++) {
                if (syncNBinsCombined) {
                    nBinsCombined[i] = nBinsCombined[histIndex];
                }
                if (syncXMin) {
                    xMin[i] = xMin[histIndex];
                }
                if (syncXMax) {
                    xMax[i] = xMax[histIndex];
                }
                if (syncYMin) {
                    nMin[i] = nMin[histIndex];
                }
                if (syncYMax) {
                    nMax[i] = nMax[histIndex];
                }
                if (syncYMinAuto) {
                    nMinAuto[i] = nMinAuto[histIndex];
                }
                if (syncYMaxAuto) {
                    nMaxAuto[i] = nMaxAuto[histIndex];
                }
                if (syncShowLegend) {
                    showLegend[i] = showLegend[histIndex];
                }
                if (syncShowN) {
                    showN[i] = showN[histIndex];
                }
                if (syncShowFitParameters) {
                    showFitParameters[i] = showFitParameters[histIndex];
                }
                if (syncFitParametersDigits) {
                    fitParametersDigits[i] = fitParametersDigits[histIndex];
                }
                if (syncDrawFit) {
                    drawFit[i] = drawFit[histIndex];
                }
                if (syncFitThreshold) {
                    fitThreshold[i] = fitThreshold[histIndex];
                }
            }
        }

        /**
         * Indicates whether privateDataStructure-modifying details in this
         * DrawingDetails are equal to those in another DrawingDetails.
         */
        public boolean needsSamePrivateDataStructure(
                    DrawingDetails drawingDetails) {
            // Always true, because DummyData keeps nothing that depends on these details.
            // Histograms are fetched from the data lists each time the plot is made.
            return true;
        }

        /**
         * Returns true if parent data list class parameters are the same
         */
        public boolean hasSameSubclassDrawingSpecs(
                    DrawingDetails drawingDetails) {
            // The cast comes before the null check. A null argument passes the cast and returns
            // false, but a DrawingDetails of another class throws ClassCastException.
            Details d = (Details)drawingDetails;
            if (d == null) {
                return false;
            }

            // The following comparisons are all that's needed for this plot:
            if (d.histIndex != histIndex) {
                return false;
            }
            // Only the viewed histogram's entries are compared, because subclassMakeLists reads
            // nothing else. Entries for other histograms and the sync flags may differ without the
            // drawing specs counting as different.
            if (d.nBinsCombined[histIndex] != nBinsCombined[histIndex]) {
                return false;
            }
            if (d.xMin[histIndex] != xMin[histIndex]) {
                return false;
            }
            if (d.xMax[histIndex] != xMax[histIndex]) {
                return false;
            }
            if (d.nMinAuto[histIndex] != nMinAuto[histIndex]) {
                return false;
            }
            if (d.nMaxAuto[histIndex] != nMaxAuto[histIndex]) {
                return false;
            }
            // nMin is compared only when the lower limit is manual. In auto mode the drawn lower
            // limit comes from the data, so a stale stored nMin must not force a redraw. The same
            // reasoning applies to nMax below.
            if (!nMinAuto[histIndex]) {
                if (d.nMin[histIndex] != nMin[histIndex]) {
                    return false;
                }
            }
            if (!nMaxAuto[histIndex]) {
                if (d.nMax[histIndex] != nMax[histIndex]) {
                    return false;
                }
            }
            if (d.showN[histIndex] != showN[histIndex]) {
                return false;
            }
            if (d.showFitParameters[histIndex] != showFitParameters[histIndex])
                {
                return false;
            }
            if (d.fitParametersDigits[histIndex] !=
                    fitParametersDigits[histIndex]) {
                return false;
            }
            if (d.showLegend[histIndex] != showLegend[histIndex]) {
                return false;
            }
            if (d.drawFit[histIndex] != drawFit[histIndex]) {
                return false;
            }
            if (d.fitThreshold[histIndex] != fitThreshold[histIndex]) {
                return false;
            }
            return true;
        }

        /**
         * Copies the parent data list class parameters to another
         * DrawingDetails.
         */
        public void subclassCopyTo(DrawingDetails drawingDetails) {
            Details d = (Details)drawingDetails;
            if (d == null) {
                // A null target is a programming error here, so it throws Error rather than
                // skipping the copy.
                throw new Error("attempted copy to null DrawingDetails " +
                        "object");
            }
            d.histIndex = histIndex;
            // All arrays are assumed to be at least as long as xMin. Fresh arrays are allocated,
            // so later edits to either Details never show up in the other. The sync flags and
            // skipSyncParameters are not copied.
            int len = xMin.length;
            d.nBinsCombined = new int[len];
            System.arraycopy(nBinsCombined, 0, d.nBinsCombined, 0, len);
            d.xMin = new double[len];
            System.arraycopy(xMin, 0, d.xMin, 0, len);
            d.xMax = new double[len];
            System.arraycopy(xMax, 0, d.xMax, 0, len);
            d.nMin = new double[len];
            System.arraycopy(nMin, 0, d.nMin, 0, len);
            d.nMax = new double[len];
            System.arraycopy(nMax, 0, d.nMax, 0, len);
            d.nMinAuto = new boolean[len];
            System.arraycopy(nMinAuto, 0, d.nMinAuto, 0, len);
            d.nMaxAuto = new boolean[len];
            System.arraycopy(nMaxAuto, 0, d.nMaxAuto, 0, len);
            d.showLegend = new boolean[len];
            System.arraycopy(showLegend, 0, d.showLegend, 0, len);
            d.showN = new boolean[len];
            System.arraycopy(showN, 0, d.showN, 0, len);
            d.showFitParameters = new boolean[len];
            System.arraycopy(showFitParameters, 0, d.showFitParameters, 0, len);
            d.fitParametersDigits = new int[len];
            System.arraycopy(fitParametersDigits, 0, d.fitParametersDigits, 0,
                    len);
            d.drawFit = new boolean[len];
            System.arraycopy(drawFit, 0, d.drawFit, 0, len);
            d.fitThreshold = new double[len];
            System.arraycopy(fitThreshold, 0, d.fitThreshold, 0, len);
        }

        /**
         * Returns a new DrawingDetailsWindow for this DrawingDetails class.
         *
         * @param plotsUpdater the Runnable to update the plots
         */
        DrawingDetailsWindow newDrawingDetailsWindow(Runnable plotsUpdater,
                                                     Runnable titleUpdater) {
            return new DetailsWindow(plotsUpdater, titleUpdater);
        }

        /**
         * Private inner class to present a window where the user can
         * set the details of this plot.
         */
        private class DetailsWindow extends DrawingDetailsWindow {
            // Variables for drawingComponents
            JComboBox histIndexComboBox;
            JFormattedTextField xMinField;
            JFormattedTextField xMaxField;
            JFormattedTextField nBinsCombinedField;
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
            JLabel scaleFactorLabel;
            /**
             * One formatter factory is shared by the number fields and shows up to three decimals.
             * nBinsCombinedField also uses it, so it can hold a fractional value. Its listener
             * keeps only intValue, so a typed 2.5 is stored as 2.
             */
            DefaultFormatterFactory formatterFactory =
                new DefaultFormatterFactory(new NumberFormatter(
                    new DecimalFormat("#.###")));

            DetailsWindow (Runnable plotsUpdater, Runnable titleUpdater) {
                super(plotsUpdater, titleUpdater);
            }

            /**
             * The implementation of fillShowPanelTop() for this
             * drawing details window.
             */
            void subclassFillShowPanelTop(GridBagConstraints c) {
                // ComboBox for selecting the histogram
                histIndexComboBox = new JComboBox(histogramNames);
                // The initial selection is set before histIndexListener is attached, so building
                // the window does not fire a histogram switch.
                histIndexComboBox.setSelectedIndex(histIndex);
                histIndexComboBox.setFocusable(false);
                histIndexComboBox.addActionListener(histIndexListener);
                c.gridx = 0;
                c.gridwidth = 15;
                showPanel.add(histIndexComboBox, c);
                c.gridy++;
            }

            /**
             * The implementation of fillShowPanelBottom() for this
             * drawing details window.
             */
            void subclassFillShowPanelBottom(GridBagConstraints c) {
                // Fit
                drawFitCheckBox = new JCheckBox("Fit for bins over",
                        drawFit[histIndex]);
                drawFitCheckBox.setFocusable(false);
                drawFitCheckBox.addChangeListener(drawFitListener);
                fitThresholdField = new JFormattedTextField(formatterFactory);
                fitThresholdField.setValue(new Double(fitThreshold[histIndex]));
                // While a control is disabled, its text is drawn in the background colour, so the
                // stale value is hidden rather than greyed out.
                fitThresholdField.setEnabled(drawFitCheckBox.isSelected());
                fitThresholdField.setDisabledTextColor(
                        fitThresholdField.getBackground());
                fitThresholdField.addPropertyChangeListener("value",
                        fitThresholdListener);
                c.gridx = 0;
                c.gridwidth = 15;
                showPanel.add(drawFitCheckBox, c);
                c.gridx = 15;
                c.gridwidth = 6;
                showPanel.add(fitThresholdField, c);
                c.gridx = 21;
                c.gridwidth = 7;
                showPanel.add(new JLabel("times peak"), c);
                c.gridy++;

                // Legend
                showLegendCheckBox = new JCheckBox("Legend",
                        showLegend[histIndex]);
                showLegendCheckBox.setFocusable(false);
                showLegendCheckBox.addChangeListener(showLegendListener);
                c.gridx = 0;
                c.gridwidth = 10;
                showPanel.add(showLegendCheckBox, c);
                c.gridy++;
                // Entries
                showNCheckBox = new JCheckBox("Total entries",
                        showN[histIndex]);
                showNCheckBox.setFocusable(false);
                showNCheckBox.addChangeListener(showNListener);
                showNCheckBox.setEnabled(showLegend[histIndex]);
                c.gridx = 2;
                c.gridwidth = 12;
                showPanel.add(showNCheckBox, c);
                c.gridy++;
                // Fit parameters in legend
                showFitParametersCheckBox = new JCheckBox("Fit parameters",
                        showFitParameters[histIndex]);
                showFitParametersCheckBox.setFocusable(false);
                // The fit-parameter option is usable only when both the legend and the fit are on.
                // The digits field additionally needs the option itself to be selected, and every
                // listener that touches these flags recomputes the same rule.
                showFitParametersCheckBox.setEnabled(showLegend[histIndex] &&
                        drawFit[histIndex]);
                showFitParametersCheckBox.addChangeListener(
                        showFitParametersListener);
                fitParametersDigitsField =
                    new JFormattedTextField(new DecimalFormat("#"));
                fitParametersDigitsField.setValue(
                        new Integer(fitParametersDigits[histIndex]));
                fitParametersDigitsField.setEnabled(
                        showFitParametersCheckBox.isEnabled() &&
                        showFitParameters[histIndex]);
                fitParametersDigitsField.setDisabledTextColor(
                        fitParametersDigitsField.getBackground());
                fitParametersDigitsField.addPropertyChangeListener("value",
                        fitParametersDigitsListener);
                c.gridx = 2;
                c.gridwidth = 13;
                showPanel.add(showFitParametersCheckBox, c);
                c.gridx = 15;
                c.gridwidth = 6;
                showPanel.add(fitParametersDigitsField, c);
                c.gridx = 21;
                c.gridwidth = 7;
                showPanel.add(new JLabel("digits"), c);
                c.gridy++;
            }

            /**
             * The implementation of fillLimitsPanelTop() for this
             * drawing details window.
             */
            void subclassFillLimitsPanelTop(GridBagConstraints c) {
                // X-axis controls
                xMinField = new JFormattedTextField(formatterFactory);
                xMaxField = new JFormattedTextField(formatterFactory);
                nBinsCombinedField = new JFormattedTextField(formatterFactory);
                // Initial values are set before the listeners below are attached, so filling the
                // window neither rewrites the arrays nor triggers a redraw.
                xMinField.setValue(new Double(xMin[histIndex]));
                xMaxField.setValue(new Double(xMax[histIndex]));
                nBinsCombinedField.setValue(new Integer(
                            nBinsCombined[histIndex]));
                xMinField.addPropertyChangeListener("value", xMinListener);
                xMaxField.addPropertyChangeListener("value", xMaxListener);
                nBinsCombinedField.addPropertyChangeListener("value",
                                                     nBinsCombinedListener);
                nMinAutoCheckBox = new JCheckBox("Auto",
                        nMinAuto[histIndex]);
                nMaxAutoCheckBox = new JCheckBox("Auto",
                        nMaxAuto[histIndex]);
                nMinAutoCheckBox.setFocusable(false);
                nMaxAutoCheckBox.setFocusable(false);
                nMinAutoCheckBox.addChangeListener(nMinAutoListener);
                nMaxAutoCheckBox.addChangeListener(nMaxAutoListener);
                nMinField = new JFormattedTextField(formatterFactory);
                nMaxField = new JFormattedTextField(formatterFactory);
                nMinField.setValue(new Double(nMin[histIndex]));
                nMaxField.setValue(new Double(nMax[histIndex]));
                nMinField.setEnabled(!nMinAutoCheckBox.isSelected());
                nMaxField.setEnabled(!nMaxAutoCheckBox.isSelected());
                nMinField.setDisabledTextColor(nMinField.getBackground());
                nMaxField.setDisabledTextColor(nMaxField.getBackground());
                nMinField.addPropertyChangeListener("value", nMinListener);
                nMaxField.addPropertyChangeListener("value", nMaxListener);
                c.gridx = 0;
                c.gridwidth = 6;
                limitsPanel.add(new JLabel(
                            FixedHistogramListPlot.this.
                            xValueNames[histIndex]), c);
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
                limitsPanel.add(new JLabel(
                            FixedHistogramListPlot.this.
                            xValueUnitNames[histIndex]), c);
                c.gridy++;
                c.gridx = 0;
                c.gridwidth = 6;
                limitsPanel.add(new JLabel("Rebin"), c);
                c.gridx = 6;
                c.gridwidth = 6;
                limitsPanel.add(nBinsCombinedField, c);
                c.gridx = 12;
                c.gridwidth = 15;
                limitsPanel.add(new JLabel("bins before displaying"), c);
                c.gridy++;
                c.gridx = 0;
                c.gridwidth = 6;
                limitsPanel.add(new JLabel("N"), c);
                c.gridx = 6;
                c.gridwidth = 6;
                limitsPanel.add(nMinField, c);
                c.gridx = 12;
                c.gridwidth = 3;
                limitsPanel.add(new JLabel(" to"), c);
                c.gridx = 15;
                c.gridwidth = 6;
                limitsPanel.add(nMaxField, c);
                // A factor above 1 shows as × followed by the factor, and one below 1 as ÷
                // followed by its inverse. For example, 1000 gives ×1000, 0.01 gives ÷100, and
                // exactly 1.0 leaves the label empty.
                String scaleFactorText = "";
                if (FixedHistogramListPlot.this.
                        yAxisScaleFactor[histIndex] > 1.0) {
                    scaleFactorText = "\u00d7" +
                        format(FixedHistogramListPlot.this.
                                yAxisScaleFactor[histIndex], 0);
                } else if (FixedHistogramListPlot.this.
                        yAxisScaleFactor[histIndex] < 1.0) {
                    scaleFactorText = "\u00f7" +
                        format(1.0 / FixedHistogramListPlot.this.
                                yAxisScaleFactor[histIndex], 0);
                }
                scaleFactorLabel =
                    new JLabel(scaleFactorText);
                c.gridx = 21;
                c.gridwidth = 7;
                limitsPanel.add(scaleFactorLabel, c);
                c.gridy++;
                c.gridx = 6;
                c.gridwidth = 8;
                limitsPanel.add(nMinAutoCheckBox, c);
                c.gridx = 15;
                c.gridwidth = 8;
                limitsPanel.add(nMaxAutoCheckBox, c);
                c.gridy++;
            }

            /**
             * The implementation of fillLimitsPanelBottom() for this
             * drawing details window.
             */
            void subclassFillLimitsPanelBottom(GridBagConstraints c) {
                // put nothing here
            }

            /**
             * Action listener for changing to a new histogram.
             */
            ActionListener histIndexListener =
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Get the new histogram index
                        int newHistIndex =
                            histIndexComboBox.getSelectedIndex();

                        // Exit now if no histogram was chosen
                        if (newHistIndex < 0) {
                            return;
                        }

                        // Exit now if histogram Index is the same as the
                        // current one
                        if (newHistIndex == histIndex) {
                            return;
                        }

                        // Change the details to those corresponding to the new
                        // histogram.
                        histIndex = newHistIndex;

                        // Update ancillary details on this control window.
                        skipRunPlotsUpdater = true;
                        // While both flags are set, the listeners fired by the control updates
                        // below neither propagate settings to other histograms nor redraw. Both
                        // flags are cleared before the single runPlotsUpdater call at the end, so
                        // one switch redraws once.
                        skipSyncParameters = true;
                        drawFitCheckBox.setSelected(drawFit[histIndex]);
                        fitThresholdField.setValue(new Double(
                                    fitThreshold[histIndex]));
                        fitThresholdField.setEnabled(
                                drawFitCheckBox.isSelected());
                        showLegendCheckBox.setSelected(showLegend[histIndex]);
                        showNCheckBox.setSelected(showN[histIndex]);
                        showNCheckBox.setEnabled(showLegend[histIndex]);
                        showFitParametersCheckBox.setSelected(
                                showFitParameters[histIndex]);
                        showFitParametersCheckBox.setEnabled(
                                showLegend[histIndex] && drawFit[histIndex]);
                        fitParametersDigitsField.setValue(new Integer(
                                    fitParametersDigits[histIndex]));
                        fitParametersDigitsField.setEnabled(
                                showFitParametersCheckBox.isEnabled() &&
                                showFitParameters[histIndex]);
                        xMinField.setValue(new Double(xMin[histIndex]));
                        xMaxField.setValue(new Double(xMax[histIndex]));
                        nBinsCombinedField.setValue(
                                new Integer(nBinsCombined[histIndex]));
                        nMinAutoCheckBox.setSelected(nMinAuto[histIndex]);
                        nMaxAutoCheckBox.setSelected(nMaxAuto[histIndex]);
                        nMinField.setValue(new Double(nMin[histIndex]));
                        nMaxField.setValue(new Double(nMax[histIndex]));
                        nMinField.setEnabled(!nMinAutoCheckBox.isSelected());
                        nMaxField.setEnabled(!nMaxAutoCheckBox.isSelected());
                        String scaleFactorText = "";
                        if (yAxisScaleFactor[histIndex] > 1.0) {
                            scaleFactorText = "\u00d7" +
                                format(yAxisScaleFactor[histIndex], 0);
                        } else if (yAxisScaleFactor[histIndex] < 1.0) {
                            scaleFactorText = "\u00f7" +
                                format(1.0 / yAxisScaleFactor[histIndex], 0);
                        }
                        scaleFactorLabel.setText(scaleFactorText);
                        // Clear the flags in the reverse order they were set. Both must be cleared
                        // before runPlotsUpdater, or the redraw would be skipped.
                        skipSyncParameters = false;
                        skipRunPlotsUpdater = false;

                        runPlotsUpdater();
                    }
                };

            /**
             * Property change listener for changing the fit threshold.
             */
            PropertyChangeListener fitThresholdListener =
                new PropertyChangeListener() {
                    // The fit threshold is a fraction of the peak and is clamped to [0, 1]; for
                    // example, 1.5 becomes 1.0. The setValue call inside this listener fires it
                    // again with the clamped value, which then takes the plain branch.
                    public void propertyChange(PropertyChangeEvent e) {
                        // Read in the new threshold, and do precursory error
                        // checking
                        double fitThresholdNew =
                            ((Number)fitThresholdField.getValue())
                            .doubleValue();
                        if (fitThresholdNew < 0.0) {
                            fitThreshold[histIndex] = 0.0;
                            fitThresholdField.setValue(new Double(0.0));
                            fitThresholdField.requestFocus();
                        } else if (fitThresholdNew > 1.0) {
                            fitThreshold[histIndex] = 1.0;
                            fitThresholdField.setValue(new Double(1.0));
                            fitThresholdField.requestFocus();
                        } else {
                            fitThreshold[histIndex] = fitThresholdNew;
                        }

                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Property change listener for changing the number of digits for
             * displaying fit parameters.
             */
            PropertyChangeListener fitParametersDigitsListener =
                new PropertyChangeListener() {
                    // The digit count is clamped to [0, 10]; for example, 12 becomes 10. The reset
                    // value re-fires this listener, which stores the same clamped number.
                    public void propertyChange(PropertyChangeEvent e) {
                        // Read in the new number of digits, and clamp it to
                        // the range 0 to 10
                        int fitParametersDigitsNew =
                            ((Number)fitParametersDigitsField.getValue())
                            .intValue();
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

                        fitParametersDigits[histIndex] =
                            fitParametersDigitsNew;

                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Property change listener for changing the minimum x-value.
             */
            PropertyChangeListener xMinListener =
                new PropertyChangeListener() {
                    // If the new minimum reaches or passes the current maximum, the maximum is
                    // shifted to keep the old width. For example, with a range of 0 to 100 and a
                    // new minimum of 150, the maximum becomes 250. xMax is computed from the old
                    // xMin, so xMin is stored only afterwards. The xMaxField update runs
                    // xMaxListener while xMin still holds its old value.
                    public void propertyChange(PropertyChangeEvent e) {
                        double xMinNew =
                            ((Number)xMinField.getValue()).doubleValue();
                        if (xMax[histIndex] <= xMinNew) {
                            // Shift the upper limit, keeping the old width
                            xMax[histIndex] = xMinNew
                                + xMax[histIndex] - xMin[histIndex];
                            xMaxField.setValue(new Double(
                                        xMax[histIndex]));
                            xMaxField.requestFocus();
                        }
                        xMin[histIndex] = xMinNew;
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Property change listener for changing the maximum x-value.
             */
            PropertyChangeListener xMaxListener =
                new PropertyChangeListener() {
                    // This mirrors xMinListener. For example, with a range of 0 to 100 and a new
                    // maximum of -50, the minimum becomes -150. xMin is recomputed from the old
                    // xMax before xMax is stored.
                    public void propertyChange(PropertyChangeEvent e) {
                        double xMaxNew =
                            ((Number)xMaxField.getValue()).doubleValue();
                        if (xMaxNew <= xMin[histIndex]) {
                            xMin[histIndex] = xMaxNew
                                - (xMax[histIndex] - xMin[histIndex]);
                            xMinField.setValue(new Double(
                                        xMin[histIndex]));
                            xMinField.requestFocus();
                        }
                        xMax[histIndex] = xMaxNew;
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Property change listener for changing the number of bins to
             * combine.
             */
            PropertyChangeListener nBinsCombinedListener =
                new PropertyChangeListener() {
                    // The rebinning factor must be at least 1. For 0 or a negative value, the user
                    // is told and the field is reset to the stored value, and nothing is redrawn.
                    public void propertyChange(PropertyChangeEvent e) {
                        // Read in the rebinning factor; reject values that
                        // are not positive.
                        int nBinsCombinedNew =
                            ((Number)nBinsCombinedField.getValue()).intValue();
                        if (nBinsCombinedNew <= 0) {
                            JOptionPane.showMessageDialog(frame, "" +
                                    "Invalid number of bins to combine; will " +
                                    "reset value.", "Error",
                                    JOptionPane.ERROR_MESSAGE);
                            nBinsCombinedField.setValue(
                                    new Integer(nBinsCombined[histIndex]));
                            return;
                        }
                        nBinsCombined[histIndex] = nBinsCombinedNew;
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Property change listener for changing the minimum y-value.
             */
            PropertyChangeListener nMinListener =
                new PropertyChangeListener() {
                    // nMax is only pushed up while it is manual; an auto upper limit ignores the
                    // stored value. For example, with nMin 0, nMax 10 and a new nMin of 15, nMax
                    // becomes 25.
                    public void propertyChange(PropertyChangeEvent e) {
                        double nMinNew =
                            ((Number)nMinField.getValue()).doubleValue();
                        // If the upper bound is set manually and is not
                        // above nMinNew, shift nMax up accordingly.
                        if (!nMaxAuto[histIndex] &&
                                nMax[histIndex] <= nMinNew) {
                            nMax[histIndex] = nMinNew
                                + nMax[histIndex] - nMin[histIndex];
                            nMaxField.setValue(new Double(nMax[histIndex]));
                            nMaxField.requestFocus();
                        }
                        nMin[histIndex] = nMinNew;
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Property change listener for changing the maximum y-value.
             */
            PropertyChangeListener nMaxListener =
                new PropertyChangeListener() {
                    // This mirrors nMinListener, acting only while nMin is manual. For example,
                    // with nMin 0, nMax 10 and a new nMax of -5, nMin becomes -15.
                    public void propertyChange(PropertyChangeEvent e) {
                        double nMaxNew =
                            ((Number)nMaxField.getValue()).doubleValue();
                        // If the lower bound is set manually and is not
                        // below nMaxNew, shift nMin down accordingly.
                        if (!nMinAuto[histIndex] &&
                                nMaxNew <= nMin[histIndex]) {
                            nMin[histIndex] = nMaxNew
                                - (nMax[histIndex] - nMin[histIndex]);
                            nMinField.setValue(new Double(nMin[histIndex]));
                            nMinField.requestFocus();
                        }
                        nMax[histIndex] = nMaxNew;
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Change listener for toggling display of the number of entries
             * in the legend.
             */
            ChangeListener showNListener =
                new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        showN[histIndex] = showNCheckBox.isSelected();
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Change listener for toggling display of fit parameters in
             * legend.
             */
            ChangeListener showFitParametersListener =
                new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        showFitParameters[histIndex] =
                            showFitParametersCheckBox.isSelected();
                        fitParametersDigitsField.setEnabled(
                                showLegend[histIndex] &&
                                drawFit[histIndex] &&
                                showFitParameters[histIndex]);
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Change listener for toggling display of legend.
             */
            ChangeListener showLegendListener =
                new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        showLegend[histIndex] =
                            showLegendCheckBox.isSelected();
                        showNCheckBox.setEnabled(showLegend[histIndex]);
                        showFitParametersCheckBox.setEnabled(
                                showLegend[histIndex] && drawFit[histIndex]);
                        fitParametersDigitsField.setEnabled(
                                showLegend[histIndex] &&
                                drawFit[histIndex] &&
                                showFitParameters[histIndex]);
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Change listener for toggling the drawing of a fit.
             */
            ChangeListener drawFitListener =
                new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        drawFit[histIndex] = drawFitCheckBox.isSelected();
                        fitThresholdField.setEnabled(drawFit[histIndex]);
                        showFitParametersCheckBox.setEnabled(
                                showLegend[histIndex] && drawFit[histIndex]);
                        fitParametersDigitsField.setEnabled(
                                showLegend[histIndex] &&
                                drawFit[histIndex] &&
                                showFitParameters[histIndex]);
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };
            /**
             * Change listener for toggling automatic y-axis lower limit
             * scaling.
             */
            ChangeListener nMinAutoListener =
                new ChangeListener() {
                    // Switching the lower limit to manual can expose an inverted pair left over
                    // from auto mode, which is repaired by placing nMin one below nMax. For
                    // example, with nMax 5 and nMin 8, nMin becomes 4.
                    public void stateChanged(ChangeEvent e) {
                        nMinAuto[histIndex] = nMinAutoCheckBox.isSelected();
                        nMinField.setEnabled(!nMinAuto[histIndex]);
                        // If both limits are now manual and the lower bound
                        // is not below the upper one, move the lower bound
                        // below the upper one.
                        if (!nMinAuto[histIndex] && !nMaxAuto[histIndex] &&
                                nMax[histIndex] <= nMin[histIndex]) {
                            nMin[histIndex] = nMax[histIndex] - 1.;
                            nMinField.setValue(new Double(nMin[histIndex]));
                            nMinField.requestFocus();
                        }
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Change listener for toggling automatic y-axis upper limit
             * scaling.
             */
            ChangeListener nMaxAutoListener =
                new ChangeListener() {
                    // This mirrors nMinAutoListener. For example, with nMin 8 and nMax 5, nMax
                    // becomes 9 once both limits are manual.
                    public void stateChanged(ChangeEvent e) {
                        nMaxAuto[histIndex] = nMaxAutoCheckBox.isSelected();
                        nMaxField.setEnabled(!nMaxAuto[histIndex]);
                        // If both limits are now manual and the upper bound
                        // is not above the lower one, move the upper bound
                        // above the lower one.
                        if (!nMinAuto[histIndex] && !nMaxAuto[histIndex] &&
                                nMax[histIndex] <= nMin[histIndex]) {
                            nMax[histIndex] = nMin[histIndex] + 1.;
                            nMaxField.setValue(new Double(nMax[histIndex]));
                            nMaxField.requestFocus();
                        }
                        checkSyncParameters();
                        runPlotsUpdater();
                    }
                };

            /**
             * Action listener for controlling the close button.
             */
            ActionListener closeButtonHandler =
                new ActionListener() {
                    // This hides the window and drops this window's reference to its frame.
                    public void actionPerformed(ActionEvent e) {
                        frame.setVisible(false);
                        frame = null;
                    }
                };
        }
    }

    /**
     * Constructor.
     *
     * @param mbid the mbid being plotted, or null if a collective DOMPlot is
     *             being plotted
     * @param drawingDetails a starting set of drawing details
     * @param domPanelFormat a DOMPanelFormat object to define how plot titles
     *                       will be formatted
     */
    protected FixedHistogramListPlot (Long mbid,
            DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        super(mbid, drawingDetails, domPanelFormat);
    }

    /**
     * Private storage class for the current data in this FixedHistogramListPlot.
     */
    protected class DummyData extends PrivateData {
	/**
	 * This class holds nothing; add and reset discard their input. Histograms are taken from the
	 * data lists each time the plot is made.
	 */
	public void add(Object o) {
	}

        public void reset(DrawingDetails drawingDetails) {
	}

        /**
         * Constructor.
         */
	public DummyData() {
	}
    }

    /**
     * Returns a new PrivateData for this DOMPlot, or null if the data list
     * class is not compatible with this plot.
     *
     * @param drawingDetails the current DrawingDetails, to determine how to
     *                       generate the private data
     * @param dataListClass the data list class
     */
    public PrivateData newPrivateData(DrawingDetails drawingDetails,
                                      Class dataListClass) {
        // dataListClass must be assigned by a subclass before this runs. Left null, this call
        // throws NullPointerException.
        if (this.dataListClass.isAssignableFrom(dataListClass)) {
	    return new DummyData();
        } else {
	    return null;
        }
    }

    // The default DataList sublass is needed for determining whether a
    // datalist is compatible with the class.
    protected Class dataListClass = null;

    /**
     * Return a histogram to be plotted based on the current DOMPlot
     * drawing details.
     */
    private Histogram
        getProcessedHistogram(DataList dataList, Details details) {
        // The histogram comes back scaled by 1 / yAxisScaleFactor; for example, a scale factor of
        // 1000 passes 0.001. The N legend multiplies sums by yAxisScaleFactor to return to the
        // unscaled count. The cast requires dataListClass to be a FixedHistogramList type.
        int histIndex = details.histIndex;
        int nBinsCombined = details.nBinsCombined[histIndex];
        double xMin = details.xMin[histIndex];
        double xMax = details.xMax[histIndex];
        double factor = 1. / yAxisScaleFactor[histIndex];
        return ((FixedHistogramList)dataList).getHistogram(histIndex, xMin, xMax,
                nBinsCombined, factor);
    }

    /**
     * Make the DOMPlot output, once all the data are collected.
     *
     * @param drawingDetails the drawing details at the time this snapshot was
     *                       taken
     * @param domPanelFormat a DOMPanelFormat object to define how plot titles
     *                       will be formatted
     */
    protected void subclassMakeLists(DrawingDetails drawingDetails,
                                     DOMPanelFormat domPanelFormat) {
	Details details = (Details)drawingDetails;
        int histIndex = details.histIndex;

        // Constuct the axis titles
        String yAxisTitle = "N";
        // The y-axis title records the scale. A factor of 1000 gives "N / 1000", 0.01 gives "N *
        // 100", and exactly 1.0 leaves "N".
        if (yAxisScaleFactor[histIndex] > 1.0) {
            yAxisTitle += " / " + format(
                    yAxisScaleFactor[histIndex], 0);
        } else if (yAxisScaleFactor[histIndex] < 1.0) {
            yAxisTitle += " * " + format(
                    1. / yAxisScaleFactor[histIndex], 0);
        }

        // These variables store the overall minimum and maximum points from
        // plotting all histograms.
        double nMinAll = Double.MAX_VALUE;
        // -Double.MAX_VALUE is the most negative double; Double.MIN_VALUE would be the smallest
        // positive one. While no histogram has contributed, nMaxAll stays below nMinAll, which is
        // detected further down.
        double nMaxAll = -Double.MAX_VALUE;

        // combineRuns selects the layout: 0 draws every data list separately, 2 draws one sum of
        // all lists, and 1 draws one sum per run set. Any other value draws nothing and leaves the
        // default 0 to 1 y-range.
        if (details.combineRuns == DrawingDetails.COMBINE_RUNS_NEVER) {
            Collection dataLists = Collector.getDataLists(details.sourceList,
                                                          mbid);
            Iterator it = dataLists.iterator();
            // plotIndex advances for every list that passes the class check, even one with no
            // histogram, so each legend entry keeps the colour of its list. Colours cycle first
            // and the stroke changes after each full cycle. For example, with nCurveColors = 8,
            // plotIndex 9 uses colour 1 and stroke 1.
            int plotIndex = 0; // accessed only for color and stroke
            while (it.hasNext()) {
                DataList dataList = (DataList)it.next();
                // Double-check the instance classes (in case Source handed us
                // a datalist of the wrong class).
                if (!dataListClass.isInstance(dataList)) {
                    continue;
                }
                // Choose colors for this plot.
                Color color =
                    multipleCurvesColorList[plotIndex % nCurveColors];
                Stroke stroke =
                    multipleCurvesStrokeList[(plotIndex / nCurveColors)
                    % nCurveStrokes];
                Histogram hScaled = getProcessedHistogram(dataList, details);
                // A list with no histogram draws no curve, but it still gets a legend entry, with
                // N=0 if N is shown.
                if (hScaled != null) {
                    // If we're autoscaling the Y-axis, get the
                    // min and max of this histogram; add it to the
                    // "all-histograms" total.
                    if (details.nMinAuto[histIndex] ||
                            details.nMaxAuto[histIndex]) {
                        double nmin = hScaled.getNMin();
                        double nmax = hScaled.getNMax();
                        if (nmin < nMinAll) {
                            nMinAll = nmin;
                        }
                        if (nmax > nMaxAll) {
                            nMaxAll = nmax;
                        }
                    }
                    newPaths.add(new PlotPanel.Path(hScaled.makePath(),
                                color, stroke, false));
                    // The fit range is cut at the same fraction of the peak on both sides. A
                    // Histogram.Failure only leaves out the fit curve; the histogram itself is
                    // already drawn.
                    if (details.drawFit[histIndex]) {
                        try {
                            Histogram.BinRange range =
                                hScaled.cutTailsThreshold(
                                        details.fitThreshold[histIndex],
                                        details.fitThreshold[histIndex]);
                            hScaled.fitPeakUpdate(range.min, range.max, false,
                                    1. / yAxisScaleFactor[histIndex]);
                            newPaths.add(new PlotPanel.Path(hScaled.drawFit(),
                                        color, stroke, false));
                        } catch (Histogram.Failure e) {}
                    }
                }
                if (details.showLegend[histIndex]) {
                    newLegendItems.add(new PlotPanel.LegendItem(
                                dataList.title, color, stroke));
                    if (details.showN[histIndex]) {
                        double nEntries = 0.0;
                        if (hScaled != null) {
                            // N counts only in-range contents. Overflow and underflow are
                            // subtracted, and the sum is multiplied back by yAxisScaleFactor.
                            nEntries = (hScaled.getContentSum() -
                                    hScaled.getOverflow() -
                                    hScaled.getUnderflow()) *
                                yAxisScaleFactor[histIndex];
                        }
                        newLegendItems.add(new PlotPanel.LegendItem("N=" +
                                    format(nEntries, 0), noColor, noStroke)
                                );
                    }
                    if (details.drawFit[histIndex] &&
                            details.showFitParameters[histIndex]) {
                        Histogram.Fit fit = null;
                        if (hScaled != null) fit = hScaled.retrieveFit();
                        if (fit != null) {
                            newLegendItems.add(new PlotPanel.LegendItem(
                                        "Fit mean=" + format(fit.mean,
                                            details.fitParametersDigits[
                                            histIndex]),
                                        noColor, noStroke));
                            newLegendItems.add(new PlotPanel.LegendItem(
                                        "Fit sigma=" + format(fit.sigma,
                                            details.fitParametersDigits[
                                            histIndex]),
                                        noColor, noStroke));
                        }
                    }
                }

                plotIndex++;
            }
        } else if (details.combineRuns == DrawingDetails.COMBINE_RUNS_ALL) {
            // Create a combination of all runs/datasets.
            Collection dataLists = Collector.getDataLists(
                    details.sourceList, mbid);
            Iterator it = dataLists.iterator();

            // Initialize the total histogram to a null value, to be set
            // equal to any other non-null histograms after anyone is found.
            Histogram hTotal = null;
            while (it.hasNext()) {
                DataList dataList = (DataList)it.next();

                // Double-check the instance classes (in case Source handed us
                // a datalist of the wrong class).
                if (!dataListClass.isInstance(dataList)) {
                    continue;
                }

                // Scale histogram properly
                Histogram hScaled = getProcessedHistogram(dataList, details);

                // Skip missing histograms.
                if (hScaled == null) {
                    continue;
                }

                // Use the first histogram found to seed hTotal and the rest
                // to populate it.
                if (hTotal == null) {
                    // hTotal is the first returned histogram itself, so each add accumulates into
                    // that object.
                    hTotal = hScaled;
                } else {
                    hTotal.add(hScaled);
                }
            }
            if (hTotal != null) {
                if (details.nMinAuto[histIndex] ||
                        details.nMaxAuto[histIndex]) {
                    // There is a single summed histogram here, so its extremes are taken directly.
                    nMinAll = hTotal.getNMin();
                    nMaxAll = hTotal.getNMax();
                }
                newPaths.add(new PlotPanel.Path(hTotal.makePath(),
                            defaultColor, defaultStroke, false));
                if (details.drawFit[histIndex]) {
                    try {
                        Histogram.BinRange range = hTotal.cutTailsThreshold(
                                details.fitThreshold[histIndex],
                                details.fitThreshold[histIndex]);
                        hTotal.fitPeakUpdate(range.min, range.max, false,
                                1. / yAxisScaleFactor[histIndex]);
                        newPaths.add(new PlotPanel.Path(hTotal.drawFit(),
                                    defaultColor, defaultStroke, false));
                    } catch (Histogram.Failure e) {}
                }
            }
            // The "Combined" legend entry is added even when no histogram was found, with N=0.
            if (details.showLegend[histIndex]) {
                newLegendItems.add(new PlotPanel.LegendItem(
                            "Combined", defaultColor, defaultStroke));

                if (details.showN[histIndex]) {
                    double nEntries = 0.0;
                    if (hTotal != null) {
                        nEntries = (hTotal.getContentSum() -
                                hTotal.getOverflow() -
                                hTotal.getUnderflow()) *
                            yAxisScaleFactor[histIndex];
                    }
                    newLegendItems.add(new PlotPanel.LegendItem("N=" +
                                format(nEntries, 0), noColor, noStroke));
                }
                if (details.drawFit[histIndex] &&
                        details.showFitParameters[histIndex]) {
                    Histogram.Fit fit = null;
                    if (hTotal != null) fit = hTotal.retrieveFit();
                    if (fit != null) {
                        newLegendItems.add(new PlotPanel.LegendItem(
                                    "Fit mean=" + format(fit.mean,
                                        details.fitParametersDigits[
                                        histIndex]),
                                    noColor, noStroke));
                        newLegendItems.add(new PlotPanel.LegendItem(
                                    "Fit sigma=" + format(fit.sigma,
                                        details.fitParametersDigits[
                                        histIndex]),
                                    noColor, noStroke));
                    }
                }
            }
        } else if (details.combineRuns == DrawingDetails.COMBINE_RUNS_BY_SETS) {
            // Combine Run Segements marked the same.
            SortedMap dataListCollectionMap =
                Collector.getDataListsByRunSet(details.sourceList, mbid);
            Set runSetTitles = dataListCollectionMap.keySet();
            Iterator runSetIterator = runSetTitles.iterator();
            // plotIndex advances once per run set, including sets with no data, so colours follow
            // run-set order.
            int plotIndex = 0; // used just for color of plots
            while (runSetIterator.hasNext()) {
                String runSetTitle = (String)runSetIterator.next();
                // Choose colours for this plot
                Color color = multipleCurvesColorList[plotIndex %
                                                      nCurveColors];
                Stroke stroke = multipleCurvesStrokeList[(plotIndex /
                        nCurveColors) % nCurveStrokes];

                // Sum all histograms of this run set.
                Histogram hTotal = null;
                Collection dataLists =
                    (Collection)dataListCollectionMap.get(runSetTitle);
                Iterator it = dataLists.iterator();
                while (it.hasNext()) {
                    DataList dataList = (DataList)it.next();

                    // Double-check the instance classes (in case Source handed
                    // us a datalist of the wrong class).
                    if (!dataListClass.isInstance(dataList)) {
                        continue;
                    }

                    // Scale histogram properly
                    Histogram hScaled = getProcessedHistogram(dataList,
                            details);

                    // Skip missing histograms.
                    if (hScaled == null) continue;

                    // Use the first histogram found to seed hTotal and the
                    // rest to populate it.
                    if (hTotal == null) {
                        hTotal = hScaled;
                    } else {
                        hTotal.add(hScaled);
                    }
                }
                double nEntries = 0.0;
                if (hTotal != null) {
                    nEntries = (hTotal.getContentSum() -
                            hTotal.getOverflow() -
                            hTotal.getUnderflow()) *
                        yAxisScaleFactor[histIndex];
                    // A run set with no in-range entries draws no curve and does not affect
                    // autoscaling, but it is still listed in the legend.
                    if (nEntries > 0) {
                        if (details.nMinAuto[histIndex] ||
                                details.nMaxAuto[histIndex]) {
                            double nMin = hTotal.getNMin();
                            double nMax = hTotal.getNMax();
                            if (nMin < nMinAll) {
                                nMinAll = nMin;
                            }
                            if (nMax > nMaxAll) {
                                nMaxAll = nMax;
                            }
                        }
                        newPaths.add(new PlotPanel.Path(hTotal.makePath(),
                                    color, stroke, false));
                        if (details.drawFit[histIndex]) {
                            try {
                                Histogram.BinRange range =
                                    hTotal.cutTailsThreshold(
                                            details.fitThreshold[histIndex],
                                            details.fitThreshold[histIndex]);
                                hTotal.fitPeakUpdate(range.min, range.max,
                                        false,
                                        1. / yAxisScaleFactor[histIndex]);
                                newPaths.add(new PlotPanel.Path(
                                            hTotal.drawFit(), color,
                                            stroke, false));
                            } catch (Histogram.Failure e) {}
                        }
                    }
                }
                if (details.showLegend[histIndex]) {
                    newLegendItems.add(new PlotPanel.LegendItem(
                                runSetTitle, color, stroke));
                    if (details.showN[histIndex]) {
                        newLegendItems.add(new PlotPanel.LegendItem("N=" +
                                    format(nEntries, 0), noColor, noStroke)
                                );
                    }
                    if (details.drawFit[histIndex] &&
                            details.showFitParameters[histIndex]) {
                        Histogram.Fit fit = null;
                        if (hTotal != null) fit = hTotal.retrieveFit();
                        if (fit != null) {
                            newLegendItems.add(new PlotPanel.LegendItem(
                                        "Fit mean=" + format(fit.mean,
                                            details.fitParametersDigits[
                                            histIndex]),
                                        noColor, noStroke));
                            newLegendItems.add(new PlotPanel.LegendItem(
                                        "Fit sigma=" + format(fit.sigma,
                                            details.fitParametersDigits[
                                            histIndex]),
                                        noColor, noStroke));
                        }
                    }
                }
                plotIndex++;
            }
        }

        // If no histogram with data was found, set the total min and max to
        // zero and one, respectively
        if (nMaxAll < nMinAll) {
            nMinAll = 0.0;
            nMaxAll = 1.0;
        }

        // Set Y limits
        newYMin = details.nMin[histIndex];
        newYMax = details.nMax[histIndex];
        // 1. Going to use automatic limit(s).
        if (details.nMinAuto[histIndex] || details.nMaxAuto[histIndex]) {
            // Set the min & max to the respective total mins and maxima,
            // putting in a 10% buffer.
            if (details.nMinAuto[histIndex] && details.nMaxAuto[histIndex]) {
                // Pad by 10% of the data span on each side. For example, data from 0 to 50 gives
                // -5 to 55. Equal contents of 3 give a span of zero and become 3 to 4.
                newYMin = nMinAll - 0.1 * (nMaxAll - nMinAll);
                newYMax = nMaxAll + 0.1 * (nMaxAll - nMinAll);
                if (newYMax <= newYMin) {
                    // All contents are equal; use a unit range.
                    newYMax = newYMin + 1;
                }
            } else if (details.nMinAuto[histIndex]) {
                // The padding uses the manual upper limit. For example, nMinAll 10 with nMax 60
                // gives 5. With nMax 5 the result would be 10.5, so it drops to 4.
                newYMin = nMinAll - 0.1 * (details.nMax[histIndex] - nMinAll);
                newYMax = details.nMax[histIndex];
                if (newYMin >= newYMax) {
                    // User has fouled us up setting the upper bound too low.
                    newYMin = newYMax - 1;
                }
            } else if (details.nMaxAuto[histIndex]) {
                newYMin = details.nMin[histIndex];
                // For example, nMin 0 with nMaxAll 40 gives an upper limit of 44.
                newYMax = nMaxAll + 0.1 * (nMaxAll - details.nMin[histIndex]);
                if (newYMax <= newYMin) {
                    // User has fouled us up setting the lower bound too high.
                    newYMax = newYMin + 1;
                }
            }
        }

        // Set X limits and axis titles
        newXMin = details.xMin[histIndex];
        newXMax = details.xMax[histIndex];
        newXAxisTitle = xAxisTitles[histIndex];
        newYAxisTitle = yAxisTitle;

        // Create plot title.  (For an all DOM plot, we will just choose a
        // single space).
        if (mbid != null) {
            newPlotTitle = null;
            // Without domNames, only the MBID can appear in the title.
            if (DOMDisplay.domNames != null) {
                if (domPanelFormat.showDOMID) {
                    String domid = DOMDisplay.domNames.domID(mbid);
                    if (domid != null) {
                        newPlotTitle = domid;
                    }
                }
                if (domPanelFormat.showNickname) {
                    String nickname = DOMDisplay.domNames.nickname(mbid);
                    if (nickname != null && !nickname.equals("")) {
                        if (newPlotTitle == null) {
                            newPlotTitle = nickname;
                        } else {
                            newPlotTitle = nickname + " / " + newPlotTitle;
                        }
                    }
                }
                if (domPanelFormat.showPosition) {
                    String position = DOMDisplay.domNames.position(mbid);
                    if (position != null && !position.equals("")) {
                        if (newPlotTitle == null) {
                            newPlotTitle = position;
                        } else {
                            newPlotTitle = position + " / " + newPlotTitle;
                        }
                    }
                }
            }
            if (domPanelFormat.showMBID) {
                if (newPlotTitle == null) {
                    newPlotTitle = DOMNames.longToString(mbid);
                } else {
                    newPlotTitle += " / " + DOMNames.longToString(mbid);
                }
            }
            if (newPlotTitle == null) {
                // This should never happen in any meaningful case with a
                // single DOM request panel.  newPlotTitle should only be null
                // if neither mbid nor domNames is displayed, which is much
                // more sensible for a suite of DOMs than a single one.  Again,
                // putting in a single space is a sort of bandage, but here we
                // go.
                newPlotTitle = " ";
            }
        } else {
            // Collective plots get a single-space title.
            newPlotTitle = " ";
        }
    }
}
