/*
 * Holds the shared display options, the options dialog and the curve-building step for waveform
 * plots of the DOM given by mbid. A Details object stores the ATWD choice, axis limits,
 * auto-scaling flags and legend and example settings. Its DetailsWindow builds Swing controls that
 * write straight into that Details and call runPlotsUpdater after each change. Subclasses supply
 * the axis names, dataListClass and the average and example computations. subclassMakeLists then
 * pulls this DOM's DataLists from Collector, groups them per run, across all runs or per run set,
 * and fills the inherited path, legend, dump-column, limit and title fields. Incoming data are
 * dropped by DummyData, because subclassMakeLists rebuilds every curve from Collector's lists on
 * each call.
 */
package icecube.display;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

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
 * Common routines and classes used by waveform-type DOMPlot subclasses.
 */
abstract class WaveformPlot
    extends DOMPlot {

    //
    //
    // Stuff written by various subclasses
    //
    //

    /** example of concrete WaveformDescription used by this class */
    protected WaveformDescription exampleDescriptionClass;

    /** does this plot need a chooser to choose among ATWDs? */
    protected boolean atwdChooserNeeded = false;

    /** chooser value */
    protected static int
        ATWD_COMBINED = 0,
        ATWD_A_ONLY = 1,
        ATWD_B_ONLY = 2;
    
    /** names of choices */
    static String[] atwdChoiceNames =
    {
        "ATWD A+B",
        "ATWD A",
        "ATWD B"
    };
    //
    //
    // Various option settings
    //
    //

    /** structure used to hold all display options for this Plot */
    public abstract class Details
        extends DrawingDetails {

        /** choice of ATWD */
        int atwdChoice = ATWD_COMBINED;
        
        /** number of output points in the average waveform */
        int nPoints = 250;

        /** all unique choice data fields for WaveformPlot for each choice type */
        double xMin, xMax, yMin, yMax;
        /**
         * When an Auto flag is set, subclassMakeLists computes that end of the y range from the
         * plotted data and ignores the stored yMin or yMax. hasSameSubclassDrawingSpecs likewise
         * skips comparing the stored value for that end.
         */
        boolean yMinAuto, yMaxAuto;
        /**
         * With animateExamples set, each subclassMakeLists call draws just one example path,
         * picked by animationCounter modulo the number of examples. All examples still widen the y
         * range.
         */
        boolean showAverageWaveform, showExampleWaveforms, animateExamples;
        /**
         * showN and showYMax only add legend lines when showLegend and showAverageWaveform are
         * also set. The dialog greys out their boxes otherwise.
         */
        boolean showLegend, showN, showYMax;
        /**
         * Decimal places used for the "Peak=" legend value. The dialog accepts only 0 to 10.
         */
        int nDigitsYMax = 2;
        /**
         * Requested example count, read by subclasses through Details in getExampleWaveforms. The
         * dialog rejects negatives but accepts values above storedExampleWaveforms after a
         * warning.
         */
        int nExampleWaveforms = 20;
        /**
         * Read here only by the dialog's warning text. It is neither compared in
         * hasSameSubclassDrawingSpecs nor copied in subclassCopyTo.
         */
        int storedExampleWaveforms;
        
        /** are we animating or using new range values? */
        /** This parameter is not checked against other Details objects */
        boolean axisLimitsChanged = false; 

        /** Show example waveform descriptor parameters? */
        boolean showExampleDescriptors;

        /** needed for extension to subclass */
        public Details() {
            super();
        }

        /**
         * Forwards showSyncSources to the DrawingDetails constructor, so subclasses can choose
         * whether sync-source options appear.
         */
        public Details(boolean showSyncSources) {
            super(showSyncSources);
        }

        // all classes must have this method to verify Plot objects can share data sets
        public boolean needsSamePrivateDataStructure(DrawingDetails drawingDetails) {
            // Returns true for any argument, because DummyData keeps nothing. Any two waveform
            // plots can therefore share one private data object whatever their settings.
            return true;
        } // end of needsSamePrivateDataStructure method

        /**
         * Returns true only when every drawing-relevant field matches, so the caller can tell
         * whether the other plot's drawing can be reused. Any animated plot reports a mismatch so
         * that it is redrawn each time.
         */
        public boolean hasSameSubclassDrawingSpecs(DrawingDetails drawingDetails) {
            Details other = (Details) drawingDetails;
            // Casting null succeeds, so a null argument reaches this check and yields false. A
            // non-Details argument throws ClassCastException at the cast instead.
            if (other == null) return false;

            if (other.atwdChoice != atwdChoice) return false;
            if (other.nPoints != nPoints) return false;
            if (other.xMin!=xMin) return false;
            if (other.xMax!=xMax) return false;
            if (other.yMinAuto!=yMinAuto) return false;
            if (other.yMaxAuto!=yMaxAuto) return false;
            // Manual limits are compared only for ends not on Auto. For example, two plots with
            // yMinAuto set and different stored yMin values still count as the same.
            if (!yMinAuto && (other.yMin!=yMin)) return false;
            if (!yMaxAuto && (other.yMax!=yMax)) return false;
            if (other.showAverageWaveform!=showAverageWaveform) return false;
            if (other.showExampleWaveforms!=showExampleWaveforms) return false;
            if (other.nExampleWaveforms!=nExampleWaveforms) return false;
            if (other.nDigitsYMax!=nDigitsYMax) return false;
            if (other.animateExamples!=animateExamples) return false;
            // Placed after the animateExamples equality test. Two plots that both animate still
            // return false here, since each animation step draws a different example.
            if (animateExamples) return false; // we don't do partial redraw for animation!
            if (other.showN!=showN) return false;
            if (other.showYMax!=showYMax) return false;
            if (other.showLegend!=showLegend) return false;
            if (other.showExampleDescriptors!=showExampleDescriptors) return false;
            return true;
        }

        /**
         * Copies every field that hasSameSubclassDrawingSpecs compares, plus both stored y limits
         * and axisLimitsChanged, so the target draws identically.
         */
        public void subclassCopyTo(DrawingDetails drawingDetails) {
            Details other = (Details) drawingDetails;
            if (other == null) {
                // A null target is a programming error, so it raises Error rather than returning
                // quietly.
                throw new Error("attempted copy to null DrawingDetails object");
            }
            
            other.atwdChoice = atwdChoice;
            other.nPoints = nPoints;
            other.xMin = xMin;
            other.xMax = xMax;
            other.yMin = yMin;
            other.yMax = yMax;
            other.yMinAuto = yMinAuto;
            other.yMaxAuto = yMaxAuto;
            other.showAverageWaveform = showAverageWaveform;
            other.showExampleWaveforms = showExampleWaveforms;
            other.nExampleWaveforms = nExampleWaveforms;
            other.nDigitsYMax = nDigitsYMax;
            other.animateExamples = animateExamples;
            other.showN = showN;
            other.showYMax = showYMax;
            other.showLegend = showLegend;
            other.showExampleDescriptors = showExampleDescriptors;
            // Copied even though equality checks ignore it, so the copy keeps the same "limits
            // changed" state.
            other.axisLimitsChanged = axisLimitsChanged;
        } // end of subclassCopyTo method

        // allows creation of window
        DrawingDetails.DrawingDetailsWindow newDrawingDetailsWindow(
            Runnable plotsUpdater,
            Runnable titleUpdater) {
            // Factory used by the DrawingDetails machinery. The window edits this Details through
            // Details.this, and the two Runnables redraw plots and titles.
            return new DetailsWindow(plotsUpdater, titleUpdater);
        }

        //
        //
        // Routines to allow user to change drawing and description details
        //
        //
        protected
            class DetailsWindow
                extends
                    DrawingDetails.DrawingDetailsWindow {

            // declare stuff local to this class
            JComboBox atwdChoiceComboBox;
            JFormattedTextField xMinField, xMaxField, nBinsField;
            JFormattedTextField yMinField, yMaxField, nExamplesField;
            JFormattedTextField nDigitsYMaxField;
            JCheckBox yMinAutoCheckBox, yMaxAutoCheckBox, showAverageCheckBox;
            JCheckBox showExamplesCheckBox, showNCheckBox, showYMaxCheckBox;
            JCheckBox showLegendCheckBox, animateExamplesCheckBox;
            JCheckBox showExampleDescriptorsCheckBox;
            JLabel xNameLabel, xUnitsLabel, yNameLabel, yUnitsLabel;
            JLabel nExamplesLabel, nDigitsYMaxLabel;
            /**
             * One formatter factory is shared by all numeric fields, integer ones included.
             * DecimalFormat parses to Long or Double, so every listener reads values through
             * Number.
             */
            DefaultFormatterFactory formatterFactory =
                new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#.###")));
            /** Constructor */
            DetailsWindow(Runnable plotsUpdater, Runnable titleUpdater) {
                super(plotsUpdater, titleUpdater);
            } // end of Constructor

            /**
             * Adds the ATWD chooser as the first row of the show panel, and only for subclasses
             * that set atwdChooserNeeded.
             */
            void subclassFillShowPanelTop(GridBagConstraints c) {
                // give ATWD chooser first priority
                if (atwdChooserNeeded) {
                    atwdChoiceComboBox = new JComboBox(atwdChoiceNames);
                    // Combo indices line up with ATWD_COMBINED=0, ATWD_A_ONLY=1 and ATWD_B_ONLY=2
                    // through the order of atwdChoiceNames. The selected index can therefore be
                    // stored directly as atwdChoice.
                    atwdChoiceComboBox.setSelectedIndex(atwdChoice);
                    atwdChoiceComboBox.setFocusable(false);
                    atwdChoiceComboBox.addActionListener(atwdChoiceListener);
                    // Spans 12 grid columns. Incrementing gridy afterwards moves the later rows
                    // below the chooser.
                    c.gridx = 0; c.gridwidth = 12;
                    showPanel.add(atwdChoiceComboBox, c); c.gridy++;
                }
            } // end of subclassFillShowPanelTop method

            /**
             * Builds the legend, average and example controls from the current Details values and
             * sets which ones are enabled. It then lays them out in five grid rows.
             */
            void subclassFillShowPanelBottom(GridBagConstraints c) {
                showNCheckBox = new JCheckBox("# hits averaged", showN);
                showYMaxCheckBox = new JCheckBox("peak value", showYMax);
                nDigitsYMaxLabel = new JLabel("decimal places");
                showLegendCheckBox = new JCheckBox("Legend", showLegend);
                showAverageCheckBox = new JCheckBox("Average", showAverageWaveform);
                showExamplesCheckBox = new JCheckBox("Examples", showExampleWaveforms);
                nExamplesLabel = new JLabel("cases");
                animateExamplesCheckBox = new JCheckBox("Animate", animateExamples);
                showExampleDescriptorsCheckBox = 
                    new JCheckBox("Example Descriptors", showExampleDescriptors);
                showNCheckBox.setFocusable(false);
                showYMaxCheckBox.setFocusable(false);
                showLegendCheckBox.setFocusable(false);
                showAverageCheckBox.setFocusable(false);
                showExamplesCheckBox.setFocusable(false);
                animateExamplesCheckBox.setFocusable(false);
                showExampleDescriptorsCheckBox.setFocusable(false);
                showNCheckBox.addChangeListener(showNListener);
                showYMaxCheckBox.addChangeListener(showYMaxListener);
                showLegendCheckBox.addChangeListener(showLegendListener);
                showAverageCheckBox.addChangeListener(showAverageListener);
                showExamplesCheckBox.addChangeListener(showExamplesListener);
                animateExamplesCheckBox.addChangeListener(animateExamplesListener);
                showExampleDescriptorsCheckBox.addChangeListener(showExampleDescriptorsListener);
                nDigitsYMaxField = new JFormattedTextField(formatterFactory);
                // The value is set before the listener is added, so filling the field does not
                // trigger nDigitsYMaxListener or a redraw.
                nDigitsYMaxField.setValue(new Integer(nDigitsYMax));
                // The digits field matters only when the Peak line can appear, which needs
                // showYMax, showLegend and showAverageWaveform all set.
                nDigitsYMaxField.setEnabled(showYMax&&showLegend&&showAverageWaveform);
                // Setting the disabled text colour to the background hides the number while the
                // field is disabled.
                nDigitsYMaxField.setDisabledTextColor(nDigitsYMaxField.getBackground());
                // Listens to the "value" property, so the listener runs when an edit is committed,
                // not on each keystroke.
                nDigitsYMaxField.addPropertyChangeListener("value", nDigitsYMaxListener);
                nDigitsYMaxLabel.setEnabled(showYMax&&showLegend&&showAverageWaveform);
                showNCheckBox.setEnabled(showAverageWaveform&&showLegend);
                showYMaxCheckBox.setEnabled(showAverageWaveform&&showLegend);
                animateExamplesCheckBox.setEnabled(showExampleWaveforms);
                // Descriptor legends are drawn only for the single animated example, so this box
                // needs both Examples and Animate checked.
                showExampleDescriptorsCheckBox.setEnabled(animateExamples&&showExampleWaveforms);
                nExamplesField = new JFormattedTextField(formatterFactory);
                nExamplesField.setValue(new Integer(nExampleWaveforms));
                nExamplesField.setEnabled(showExampleWaveforms);
                nExamplesField.setDisabledTextColor(nExamplesField.getBackground());
                nExamplesField.addPropertyChangeListener("value", nExamplesListener);
                nExamplesLabel.setEnabled(showExampleWaveforms);

                // Row 1 holds Legend. Row 2 holds the indented "# hits averaged". Row 3 holds the
                // peak box, digits field and label. Row 4 holds Average. Row 5 holds Examples,
                // count field, label and Animate. Row 6 holds the descriptor box.
                c.gridx = 0; c.gridwidth = 10; showPanel.add(showLegendCheckBox, c);
                c.gridy++;
                c.gridx = 2; c.gridwidth = 15; showPanel.add(showNCheckBox, c); c.gridy++;
                c.gridx = 2; c.gridwidth = 10; showPanel.add(showYMaxCheckBox, c);
                // Shares row 3 with the peak checkbox. gridy is not advanced until after the label
                // at column 19.
                c.gridx = 13; c.gridwidth = 6; showPanel.add(nDigitsYMaxField, c);
                c.gridx = 19; c.gridwidth = 11; showPanel.add(nDigitsYMaxLabel, c); c.gridy++;
                c.gridx = 0; c.gridwidth = 10; showPanel.add(showAverageCheckBox, c); c.gridy++;
                c.gridx = 0; c.gridwidth = 8; showPanel.add(showExamplesCheckBox, c);
                c.gridx = 8; c.gridwidth = 5; showPanel.add(nExamplesField, c);
                c.gridx = 13; c.gridwidth = 4; showPanel.add(nExamplesLabel, c);
                c.gridx = 20; c.gridwidth = 8; showPanel.add(animateExamplesCheckBox, c); c.gridy++;
                c.gridx = 0; c.gridwidth = 20; showPanel.add(showExampleDescriptorsCheckBox, c); c.gridy++;
            } // end of subclassFillShowPanelBottom method

            /**
             * Builds two rows of "name min to max units" for x and y, then a row of Auto boxes
             * under the y min and max fields.
             */
            void subclassFillLimitsPanelTop(GridBagConstraints c) {            
                // Details.this is passed because the name and unit getters take the Details
                // holding the settings being edited.
                xNameLabel = new JLabel(getXValueName(Details.this));
                xUnitsLabel = new JLabel(getXValueUnitName(Details.this));
                xMinField = new JFormattedTextField(formatterFactory);
                xMaxField = new JFormattedTextField(formatterFactory);
                xMinField.setValue(new Double(xMin));
                xMaxField.setValue(new Double(xMax));
                xMinField.addPropertyChangeListener("value", xMinListener);
                xMaxField.addPropertyChangeListener("value", xMaxListener);
                yNameLabel = new JLabel(getYValueName(Details.this));
                yUnitsLabel = new JLabel(getYValueUnitName(Details.this));
                yMinAutoCheckBox = new JCheckBox("Auto", yMinAuto);
                yMaxAutoCheckBox = new JCheckBox("Auto", yMaxAuto);
                yMinAutoCheckBox.addChangeListener(yMinAutoListener);
                yMaxAutoCheckBox.addChangeListener(yMaxAutoListener);
                yMinAutoCheckBox.setFocusable(false);
                yMaxAutoCheckBox.setFocusable(false);
                yMinField = new JFormattedTextField(formatterFactory);
                yMaxField = new JFormattedTextField(formatterFactory);
                // Reads the checkbox just created from yMinAuto, so a y field starts disabled when
                // its end is on Auto.
                yMinField.setEnabled(!yMinAutoCheckBox.isSelected());
                yMaxField.setEnabled(!yMaxAutoCheckBox.isSelected());
                yMinField.setDisabledTextColor(yMinField.getBackground());
                yMaxField.setDisabledTextColor(yMaxField.getBackground());
                // Values are set before the listeners are attached, as for the x fields, so
                // building the panel does not mark the axis limits as changed.
                yMinField.setValue(new Double(yMin));
                yMaxField.setValue(new Double(yMax));
                yMinField.addPropertyChangeListener("value", yMinListener);
                yMaxField.addPropertyChangeListener("value", yMaxListener);
                c.gridx = 0; c.gridwidth = 5; limitsPanel.add(xNameLabel, c);
                c.gridx = 5; c.gridwidth = 5; limitsPanel.add(xMinField, c);
                c.gridx = 10; c.gridwidth = 2; limitsPanel.add(new JLabel("to"), c);
                c.gridx = 12; c.gridwidth = 5; limitsPanel.add(xMaxField, c);
                c.gridx = 17; c.gridwidth = 5; limitsPanel.add(xUnitsLabel, c);
                c.gridy++;
                c.gridx = 0; c.gridwidth = 5; limitsPanel.add(yNameLabel, c);
                c.gridx = 5; c.gridwidth = 5; limitsPanel.add(yMinField, c);
                c.gridx = 10; c.gridwidth = 2; limitsPanel.add(new JLabel("to"), c);
                c.gridx = 12; c.gridwidth = 5; limitsPanel.add(yMaxField, c);
                c.gridx = 17; c.gridwidth = 5; limitsPanel.add(yUnitsLabel, c);
                c.gridy++;
                c.gridx = 5; c.gridwidth = 5; limitsPanel.add(yMinAutoCheckBox, c);
                c.gridx = 12; c.gridwidth = 5; limitsPanel.add(yMaxAutoCheckBox, c);
                c.gridy++;
            } // end of subclassFillLimitsPanelTop method

            /**
             * No extra limit controls are needed for waveform plots.
             */
            void subclassFillLimitsPanelBottom(GridBagConstraints c) {            
                // nothing to add
            } // end of subclassFillLimitsPanelBottom method

            /**
             * Stores the combo index as atwdChoice and redraws at once.
             */
            ActionListener atwdChoiceListener =
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Details.this.atwdChoice = atwdChoiceComboBox.getSelectedIndex();
                    runPlotsUpdater();
                }
            };

            ChangeListener showNListener =
                new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    Details.this.showN = showNCheckBox.isSelected();
                    runPlotsUpdater();
                }
            };

            ChangeListener showYMaxListener =
                new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    Details.this.showYMax = showYMaxCheckBox.isSelected();
                    // Changes enablement of the digits field and label only. Like every other
                    // listener here, it redraws afterwards.
                    nDigitsYMaxField.setEnabled(showYMax&&showLegend);
                    nDigitsYMaxLabel.setEnabled(showYMax&&showLegend);
                    runPlotsUpdater();
                }
            };

            ChangeListener showLegendListener =
                new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Legend state decides whether the N and Peak boxes and the digits field can
                    // be used. The Peak controls also need showAverageWaveform, and the digits
                    // field also needs showYMax.
                    Details.this.showLegend = showLegendCheckBox.isSelected();
                    showNCheckBox.setEnabled(showLegend&&showAverageWaveform);
                    showYMaxCheckBox.setEnabled(showLegend&&showAverageWaveform);
                    nDigitsYMaxField.setEnabled(showYMax&&showLegend&&showAverageWaveform);
                    nDigitsYMaxLabel.setEnabled(showYMax&&showLegend&&showAverageWaveform);
                    runPlotsUpdater();
                }
            };

            ChangeListener showAverageListener =
                new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The N and Peak legend lines describe the average curve, so their controls
                    // follow showAverageWaveform as well as showLegend.
                    Details.this.showAverageWaveform = showAverageCheckBox.isSelected();
                    showNCheckBox.setEnabled(showLegend&&showAverageWaveform);
                    showYMaxCheckBox.setEnabled(showLegend&&showAverageWaveform);
                    nDigitsYMaxField.setEnabled(showYMax&&showLegend&&showAverageWaveform);
                    nDigitsYMaxLabel.setEnabled(showYMax&&showLegend&&showAverageWaveform);
                    runPlotsUpdater();
                }
            };

            ChangeListener showExamplesListener =
                new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Turning examples off greys out the count, Animate and descriptor controls.
                    // Their stored values are kept for when examples are turned back on.
                    Details.this.showExampleWaveforms = showExamplesCheckBox.isSelected();
                    nExamplesField.setEnabled(showExampleWaveforms);
                    nExamplesLabel.setEnabled(showExampleWaveforms);
                    animateExamplesCheckBox.setEnabled(showExampleWaveforms);
                    showExampleDescriptorsCheckBox.setEnabled(animateExamples&&showExampleWaveforms);
                    runPlotsUpdater();
                }
            };

            ChangeListener animateExamplesListener =
                new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Changing animation toggles whether the descriptor box is usable. Descriptors
                    // need both animation and examples.
                    Details.this.animateExamples = animateExamplesCheckBox.isSelected();
                    showExampleDescriptorsCheckBox.setEnabled(animateExamples&&showExampleWaveforms);
                    runPlotsUpdater();
                }
            };

            ChangeListener showExampleDescriptorsListener =
                new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Only the flag is stored. subclassMakeLists adds the descriptor legend lines
                    // for the example shown in the current animation step.
                    Details.this.showExampleDescriptors = showExampleDescriptorsCheckBox.isSelected();
                    runPlotsUpdater();
                }
            };

            PropertyChangeListener nDigitsYMaxListener =
                new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // The shared formatter allows decimals, and intValue truncates them. For
                    // example, an entry of 2.7 becomes 2 digits.
                    int nDigitsYMaxNew = ((Number)nDigitsYMaxField.getValue()).intValue();
                    // Out-of-range entries are reported and the previous count is put back. That
                    // setValue fires this listener again, and it then accepts the old, valid
                    // count.
                    if (nDigitsYMaxNew<0 || nDigitsYMaxNew>10) {
                        JOptionPane.showMessageDialog(frame,
                            "Allowed range for # digits is 0 to 10.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                        nDigitsYMaxField.setValue(new Integer(nDigitsYMax));
                        return;
                    }
                    nDigitsYMax = nDigitsYMaxNew;
                    runPlotsUpdater();
                }
            };

            PropertyChangeListener nExamplesListener =
                new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    int nExamplesNew = ((Number)nExamplesField.getValue()).intValue();
                    // Zero passes this test. Negatives restore the previous count without changing
                    // Details.
                    if (nExamplesNew < 0) {
                        JOptionPane.showMessageDialog(frame, "# examples must be positive!",
                            "Error", JOptionPane.ERROR_MESSAGE);
                        nExamplesField.setValue(new Integer(nExampleWaveforms));
                        return;
                    }
                    // A count above what was stored per DOM and run only triggers a warning. The
                    // larger value is still kept and used.
                    if (nExamplesNew > storedExampleWaveforms) {
                        JOptionPane.showMessageDialog(frame, 
                            "Max waveforms available per DOM in each run is "+
                            storedExampleWaveforms+".",
                            "Warning", JOptionPane.WARNING_MESSAGE);
                    }
                    nExampleWaveforms = nExamplesNew;
                    runPlotsUpdater();
                }
            };

            PropertyChangeListener xMinListener =
                new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // Keeps xMin below xMax. When the new minimum reaches or passes xMax, xMax is
                    // moved so the previous width is kept.
                    double xMinNew = ((Number)xMinField.getValue()).doubleValue();
                    if (xMax <= xMinNew) {
                        // Worked example: with xMin 0 and xMax 100, entering 150 sets xMax to
                        // 150+100-0=250, so the window stays 100 wide.
                        xMax = xMinNew + xMax - xMin;
                        // This setValue fires xMaxListener first, while xMin still holds its old
                        // value. That listener accepts 250 and redraws, then this listener stores
                        // xMin and redraws again.
                        xMaxField.setValue(new Double(xMax));
                        xMaxField.requestFocus();
                    }
                    xMin = xMinNew;
                    // Marks that the user changed the range. This flag is copied in subclassCopyTo
                    // but ignored in equality checks.
                    axisLimitsChanged = true;
                    runPlotsUpdater();
                }
            };

            PropertyChangeListener xMaxListener =
                new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    double xMaxNew = ((Number)xMaxField.getValue()).doubleValue();
                    if (xMaxNew <= xMin) {
                        // Mirror of the xMin case. With xMin 0 and xMax 100, entering -20 sets
                        // xMin to -20-100=-120, keeping the width of 100.
                        xMin = xMaxNew - (xMax - xMin);
                        xMinField.setValue(new Double(xMin));
                        xMinField.requestFocus();
                    }
                    xMax = xMaxNew;
                    axisLimitsChanged = true;
                    runPlotsUpdater();
                }
            };

            PropertyChangeListener yMinListener =
                new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    double yMinNew = ((Number)yMinField.getValue()).doubleValue();
                    // When yMax is on Auto its stored value is not used for drawing, so no shift
                    // is made even if the new yMin reaches it.
                    if (!yMaxAuto && yMax <= yMinNew) {
                        yMax = yMinNew + yMax - yMin;
                        yMaxField.setValue(new Double(yMax));
                        yMaxField.requestFocus();
                    }
                    yMin = yMinNew;
                    axisLimitsChanged = true;
                    runPlotsUpdater();
                }
            };

            PropertyChangeListener yMaxListener =
                new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    double yMaxNew = ((Number)yMaxField.getValue()).doubleValue();
                    if (!yMinAuto && yMaxNew <= yMin) {
                        // Mirror of yMinListener. With yMin 2 and yMax 10, entering 1 sets yMin to
                        // 1-8=-7, keeping the span of 8.
                        yMin = yMaxNew - (yMax - yMin);
                        yMinField.setValue(new Double(yMin));
                        yMinField.requestFocus();
                    }
                    yMax = yMaxNew;
                    axisLimitsChanged = true;
                    runPlotsUpdater();
                }
            };
            
            ChangeListener yMinAutoListener =
                new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The field is enabled exactly when the limit is manual. Turning Auto on keeps
                    // the stored yMin for later use.
                    yMinAuto = yMinAutoCheckBox.isSelected();
                    yMinField.setEnabled(!yMinAuto);
                    if (!yMinAuto) { // switching to manual
                        if (!yMaxAuto && yMax<=yMin) {
                            // On switching to a manual minimum that would not sit below a manual
                            // maximum, yMin is set one unit below yMax. For example, yMin 5 and
                            // yMax 3 gives yMin 2.
                            yMin = yMax - 1.0;
                            yMinField.setValue(new Double(yMin));
                            yMinField.requestFocus();
                        }
                    }
                    axisLimitsChanged = true;
                    runPlotsUpdater();
                }
            };

            ChangeListener yMaxAutoListener =
                new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    yMaxAuto = yMaxAutoCheckBox.isSelected();
                    yMaxField.setEnabled(!yMaxAuto);
                    if (!yMaxAuto) { // switching to manual
                        if (!yMinAuto && yMax<=yMin) {
                            // Same rule for the maximum. For example, manual yMin 4 with a stored
                            // yMax of 4 gives yMax 5 when Auto is turned off.
                            yMax = yMin + 1.0;
                            yMaxField.setValue(new Double(yMax));
                            yMaxField.requestFocus();
                        }
                    }
                    axisLimitsChanged = true;
                    runPlotsUpdater();
                }
            };

        } // end of DetailsWindow class

    } // end of Details class

    //
    //
    // Stuff written by each actual WaveformPlot
    //
    //

    // these names must be specified by each subclass
    protected abstract String getXAxisTitle(Details details);
    protected abstract String getYAxisTitle(Details details);
    protected abstract String getXValueName(Details details);
    protected abstract String getYValueName(Details details);
    protected abstract String getXValueUnitName(Details details);
    protected abstract String getYValueUnitName(Details details);

    //
    //
    // Various plot functions
    //
    //

    /** constructs a WaveformPlot with given DOM MBID and DrawingDetails */
    protected WaveformPlot(Long mbid,
        DrawingDetails drawingDetails,
        DOMPanelFormat domPanelFormat) {

        // Only passes the DOM id, drawing details and panel format to DOMPlot. Subclasses are
        // still expected to set dataListClass.
        super(mbid, drawingDetails, domPanelFormat);

    } // end of Constructor
    
    /**
     * Container for dummy data that consumes incoming requests to add more data.  All
     * WaveformPlots use Collector's summed and saved data, so we don't need to save
     * incoming data here again.
     */
    protected class DummyData
        extends PrivateData {

        /**
         * Data passed in are discarded. subclassMakeLists reads every curve from Collector's lists
         * instead.
         */
        public void add(Object data) {}

        /**
         * Nothing is stored, so a reset has nothing to clear.
         */
        public void reset(DrawingDetails drawingDetails) {}

        public DummyData() {}

    } // end of DummyData inner class

    /**
     * Returns dummy data object that consumes incoming data.  All WaveformPlots use Collector's
     * summed and saved data, so we don't need to save incoming data here again. 
     * @param drawingDetails details to be used by returned PrivateData object.
     * @return new PrivateData object, or null if the given data list class is incompatible.
     */
    public PrivateData newPrivateData(DrawingDetails drawingDetails,
                                      Class dataType) {

        // only return a new PrivateData object if this plot can accept the data it is given
        if (this.dataListClass.isAssignableFrom(dataType)) {
            // Any dataType that is dataListClass or a subclass of it gets a fresh DummyData.
            // dataListClass must be set by the subclass before this runs.
            return new DummyData();
        } else {
            // A null result tells the caller this plot does not take data of that type.
            return null;
        }

    } // end of newPrivateData method

    /** new classes must write these methods to fill arrays used by makeLists */
    protected abstract AverageWaveform computeAverageWaveform(DataList dataList, Details details);
    /**
     * The returned list is read as ExamplePath objects by subclassMakeLists. In the combined modes
     * those objects are also put into a TreeSet, so they must be mutually comparable.
     */
    protected abstract ArrayList getExampleWaveforms(DataList dataList, Details details);

    // information used by makeLists that must be supplied by the subclass
    protected Class dataListClass = null;

    /** used by this class */
    private DecimalFormat formatter = new DecimalFormat("0");

    /** counter used for animation of example waveforms */
    private int animationCounter = 0;

    /** fills newPaths, legend items, text dump columns, limits and titles for makeLists */
    protected void subclassMakeLists(DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {

        // Callers must pass this plot's own Details subclass, or the cast throws.
        Details details = (Details) drawingDetails;
        
        // Advanced once per call, so each redraw shows the next example when animating. With four
        // examples, call counts 5, 6 and 7 show indices 1, 2 and 3.
        animationCounter++; // used for animating examples

        // Sentinels: yMinAll starts above and yMaxAll below any real value, so the first
        // contribution replaces both. If nothing contributes, they stay inverted, which is caught
        // after the three modes.
        double yMinAll = java.lang.Double.MAX_VALUE;
        double yMaxAll = -java.lang.Double.MAX_VALUE;
        double[] xvals;
                
        // text dump column titles
        newDumpTextHeaderLines.add(getYAxisTitle(details));

        // calculate the text dump xvalues.  These are needed for text dump even if
        // there is not a plot
        {
            // x values are bin centres. For example, with xMin 0, xMax 500 and nPoints 250, dx is
            // 2, so the values run 1, 3, ..., 499.
            xvals = new double[details.nPoints];
            double dx = (details.xMax-details.xMin)/details.nPoints;
            for (int i=0; i<details.nPoints; i++) xvals[i] = details.xMin + (i+0.5)*dx;

            // text dump column for x axis
            newDumpTextColumns.add(new DumpTextColumn(getXAxisTitle(details), xvals));
        }

        // Start with trivial case of no runs to combine
        if (details.combineRuns==DrawingDetails.COMBINE_RUNS_NEVER) {

            // COMBINE_RUNS_NEVER: each matching DataList becomes its own curve, with its own
            // colour, legend entry, N and Peak lines and text-dump column.
            Collection dataLists = Collector.getDataLists(details.sourceList, mbid);
            Iterator it = dataLists.iterator();
            DataList dataList;
            int plotIndex = 0;
            while (it.hasNext()) {
                dataList = (DataList) it.next();
                // Lists of other types are skipped before plotIndex advances, so colours are
                // assigned only among matching lists.
                if (!dataListClass.isInstance(dataList)) continue;
                // Colours cycle first and strokes change after each full colour cycle. With five
                // colours, plotIndex 7 gets colour 2 and stroke 1 modulo nCurveStrokes.
                Color color = multipleCurvesColorList[plotIndex%nCurveColors];
                Stroke stroke = multipleCurvesStrokeList[(plotIndex/nCurveColors)%nCurveStrokes];
                if (details.showLegend) newLegendItems.add(new PlotPanel.LegendItem(dataList.title, color, stroke));

                if (details.showAverageWaveform) {
                    // calculate the average waveform and list of bad segments
                    AverageWaveform avgWaveform = computeAverageWaveform(dataList, details);

                    // A zero count means nothing valid to draw. The N line is still added so the
                    // legend shows 0, and the text-dump column is still written.
                    double nEntries = avgWaveform.getNAvgMax();
                    if (details.showLegend && details.showN) {
                        newLegendItems.add(new PlotPanel.LegendItem("N="+format(nEntries,0),
                            noColor, noStroke));
                    }

                    if (nEntries>0) { // anything good to plot?
                        double yMin = avgWaveform.getYMin();
                        double yMax = avgWaveform.getYMax();
                        if (details.showLegend && details.showYMax) {
                            newLegendItems.add(new PlotPanel.LegendItem(
                                "Peak="+format(yMax,details.nDigitsYMax), noColor, noStroke));
                        }
                        // Only runs with averaged entries widen the shared y range used for Auto
                        // limits.
                        if (yMin<yMinAll) yMinAll=yMin;
                        if (yMax>yMaxAll) yMaxAll=yMax;
                        newPaths.add(new PlotPanel.Path(avgWaveform.getGeneralPath(), color, stroke, false));
                    }
                    
                    // text dump column for this curve
                    newDumpTextColumns.add(new DumpTextColumn(dataList.title,
                        avgWaveform.getYArray(), avgWaveform.getYValidArray()));
                }

                if (details.showExampleWaveforms) {
                    // calculate the example waveforms
                    ArrayList examplePaths = getExampleWaveforms(dataList, details);
                    // Examples use their run's colour and stroke. Every non-empty example widens
                    // the y range, even when only one is drawn.
                    int nExamples = examplePaths.size();
                    // store and record display limits to cover all examples
                    for (int i=0; i<nExamples; i++) {
                        ExamplePath examplePath = (ExamplePath) examplePaths.get(i);
                        Rectangle2D bounds2D = examplePath.getBounds2D();
                        // A path whose x extent has zero width is treated as empty. It affects
                        // neither the limits nor the drawing, and if the animated index lands on
                        // it, no example is drawn for this run on that call.
                        if (bounds2D.getMinX()>=bounds2D.getMaxX()) continue; // ignore empty paths
                        double yMin = bounds2D.getMinY();
                        double yMax = bounds2D.getMaxY();
                        if (yMin<yMinAll) yMinAll=yMin;
                        if (yMax>yMaxAll) yMaxAll=yMax;
                        // store only paths matching the current animation screen
                        if (details.animateExamples && i!=animationCounter%nExamples) continue;
                        newPaths.add(new PlotPanel.Path(examplePath.generalPath, color, stroke, false));
                        // add descriptions corresponding to animation screen
                        if (details.animateExamples&&details.showExampleDescriptors) {
                            WaveformDescription wd = examplePath.waveformDescription;
                            // Adds one legend line "label=value unit" per entry of the static
                            // labels and units arrays, taking the value at the same index from
                            // this example's description.
                            for (int id=0, nd=WaveformDescription.labels.length; id<nd; id++) {
                                newLegendItems.add(new PlotPanel.LegendItem(WaveformDescription.labels[id]+"="+
                                    wd.values[id]+" "+WaveformDescription.units[id],
                                    noColor, noStroke));
                            }
                        }
                    }
                }
                // Advanced only for lists that passed the type check, which keeps colour
                // assignment compact.
                plotIndex++;
            }

        } else if (details.combineRuns==DrawingDetails.COMBINE_RUNS_ALL) { // combine all runs

            // calculate the average waveform and list of bad segments for all runs
            AverageWaveform allAvgWaveform = null;
            // The TreeSet drops paths that compare equal and keeps the rest in sorted order. That
            // sorted order decides which example each animation step shows.
            SortedSet allExamplePaths = new TreeSet(); // fast way to remove duplicates
            
            // In combined-all mode there is a single "Combined" legend entry, and all curves use
            // the default colour and stroke.
            if (details.showLegend) newLegendItems.add(new PlotPanel.LegendItem("Combined", defaultColor,
                    defaultStroke));

            Collection dataLists = Collector.getDataLists(details.sourceList, mbid);
            Iterator it = dataLists.iterator();
            DataList dataList;
            while (it.hasNext()) {
                dataList = (DataList) it.next();
                if (!dataListClass.isInstance(dataList)) continue;
                if (details.showAverageWaveform) {
                    // calculate the average waveform and list of bad segments
                    AverageWaveform avgWaveform = computeAverageWaveform(dataList, details);
                    // The first run's average object becomes the accumulator. Every later run's
                    // average is passed to its add.
                    if (allAvgWaveform==null) allAvgWaveform = avgWaveform;
                    else allAvgWaveform.add(avgWaveform);
                }
                    
                if (details.showExampleWaveforms) {
                    // calculate the example waveforms
                    ArrayList examplePaths = getExampleWaveforms(dataList, details);
                    allExamplePaths.addAll(examplePaths); // duplicates automatically removed
                }
            }
            
            if (details.showAverageWaveform) {

                // allAvgWaveform stays null when no list matched, and that case counts as zero
                // entries.
                double nEntries = allAvgWaveform==null?0:allAvgWaveform.getNAvgMax();
                if (details.showLegend && details.showN) newLegendItems.add(new PlotPanel.LegendItem("N="+
                    format(nEntries,0), noColor, noStroke));

                if (nEntries>0) { // anything good to plot?
                    // Assigned directly rather than through min and max, because at this point
                    // nothing else has touched the sentinels in this mode.
                    yMinAll = allAvgWaveform.getYMin();
                    yMaxAll = allAvgWaveform.getYMax();
                    if (details.showLegend && details.showYMax) newLegendItems.add(new PlotPanel.LegendItem(
                        "Peak="+format(yMaxAll,details.nDigitsYMax), noColor, noStroke));
                    newPaths.add(new PlotPanel.Path(allAvgWaveform.getGeneralPath(), defaultColor, defaultStroke,
                        false));
                }

                // text dump column for combined set of runs
                if (allAvgWaveform!=null) newDumpTextColumns.add(new DumpTextColumn("Combined",
                    allAvgWaveform.getYArray(), allAvgWaveform.getYValidArray()));
            }

            if (details.showExampleWaveforms) {
                // calculate the example waveforms
                ArrayList examplePaths = new ArrayList(allExamplePaths);
                // Indices follow the TreeSet's sorted order, so the animation steps through the
                // merged, de-duplicated examples of all runs.
                int nExamples = examplePaths.size();
                // store and record display limits to cover all examples
                for (int i=0; i<nExamples; i++) {
                    ExamplePath examplePath = (ExamplePath) examplePaths.get(i);
                    Rectangle2D bounds2D = examplePath.getBounds2D();
                    if (bounds2D.getMinX()>=bounds2D.getMaxX()) continue; // ignore empty paths
                    double yMin = bounds2D.getMinY();
                    double yMax = bounds2D.getMaxY();
                    if (yMin<yMinAll) yMinAll=yMin;
                    if (yMax>yMaxAll) yMaxAll=yMax;
                    // store only paths matching the current animation screen
                    if (details.animateExamples && i!=animationCounter%nExamples) continue;
                    newPaths.add(new PlotPanel.Path(examplePath.generalPath, defaultColor, defaultStroke,
                        false));
                    // add descriptions corresponding to animation screen
                    if (details.animateExamples&&details.showExampleDescriptors) {
                        WaveformDescription wd = examplePath.waveformDescription;
                        for (int id=0, nd=WaveformDescription.labels.length; id<nd; id++) {
                            newLegendItems.add(new PlotPanel.LegendItem(WaveformDescription.labels[id]+"="+
                                wd.values[id]+" "+WaveformDescription.units[id],
                                noColor, noStroke));
                        }
                    }
                }
            }

        } else if (details.combineRuns==DrawingDetails.COMBINE_RUNS_BY_SETS) { // combine by run set
            // This code is very similar to the combine-all case, but broken out by run sets.
            // calculate the average waveform and list of bad segments
            SortedMap dataListCollectionMap =
                Collector.getDataListsByRunSet(details.sourceList, mbid);

            // Keys come from a SortedMap, so run sets are drawn, coloured and listed in key order.
            Set runSetTitles =  dataListCollectionMap.keySet();
            Iterator runSetIterator = runSetTitles.iterator();
            String runSetTitle;
            // Unlike the per-run case, plotIndex advances for every run set, even one with no
            // matching lists.
            int plotIndex = 0;
            while (runSetIterator.hasNext()) {
                runSetTitle = (String) runSetIterator.next();
                Color color = multipleCurvesColorList[plotIndex%nCurveColors];
                Stroke stroke = multipleCurvesStrokeList[(plotIndex/nCurveColors)%nCurveStrokes];

                if (details.showLegend) newLegendItems.add(new PlotPanel.LegendItem(runSetTitle, color, stroke));

                // The accumulator and example set are recreated per run set, so nothing carries
                // over between sets.
                AverageWaveform allAvgWaveform = null;
                SortedSet allExamplePaths = new TreeSet(); // fast way to remove duplicates
                Collection dataLists = (Collection) dataListCollectionMap.get(runSetTitle);
                Iterator it = dataLists.iterator();
                DataList dataList;
                while (it.hasNext()) {
                    dataList = (DataList) it.next();
                    if (!dataListClass.isInstance(dataList)) continue;
                    if (details.showAverageWaveform) {
                        // calculate the average waveform and list of bad segments
                        AverageWaveform avgWaveform = computeAverageWaveform(dataList, details);
                        if (allAvgWaveform==null) allAvgWaveform = avgWaveform;
                        else allAvgWaveform.add(avgWaveform);
                    }
                    
                    if (details.showExampleWaveforms) {
                        // calculate the example waveforms
                        ArrayList examplePaths = getExampleWaveforms(dataList, details);
                        allExamplePaths.addAll(examplePaths); // duplicates automatically removed
                    }
                }

                if (details.showAverageWaveform) {
                    // Each run set gets its own N and Peak legend lines, following its title
                    // entry.
                    double nEntries = allAvgWaveform==null?0:allAvgWaveform.getNAvgMax();
                    if (details.showLegend && details.showN) newLegendItems.add(new PlotPanel.LegendItem("N="+
                        format(nEntries,0), noColor, noStroke));
                    if (nEntries>0) { // anything good to plot?
                        double yMin = allAvgWaveform.getYMin();
                        double yMax = allAvgWaveform.getYMax();
                        if (details.showLegend && details.showYMax) newLegendItems.add(new PlotPanel.LegendItem(
                            "Peak="+format(yMax,details.nDigitsYMax), noColor, noStroke));
                        // Each run set's range is merged through min and max, because several sets
                        // share one y range.
                        if (yMin<yMinAll) yMinAll=yMin;
                        if (yMax>yMaxAll) yMaxAll=yMax;
                        newPaths.add(new PlotPanel.Path(allAvgWaveform.getGeneralPath(), color, stroke, false));
                    }

                    // text dump column for this run set
                    if (allAvgWaveform!=null) newDumpTextColumns.add(new DumpTextColumn(runSetTitle,
                        allAvgWaveform.getYArray(), allAvgWaveform.getYValidArray()));
                }

                if (details.showExampleWaveforms) {
                    // calculate the example waveforms
                    ArrayList examplePaths = new ArrayList(allExamplePaths);
                    int nExamples = examplePaths.size();
                    // store and record display limits to cover all examples
                    for (int i=0; i<nExamples; i++) {
                        ExamplePath examplePath = (ExamplePath) examplePaths.get(i);
                        Rectangle2D bounds2D = examplePath.getBounds2D();
                        if (bounds2D.getMinX()>=bounds2D.getMaxX()) continue; // ignore empty paths
                        double yMin = bounds2D.getMinY();
                        double yMax = bounds2D.getMaxY();
                        if (yMin<yMinAll) yMinAll=yMin;
                        if (yMax>yMaxAll) yMaxAll=yMax;
                        // The positive form of the animation test: draw every example when not
                        // animating, otherwise only the one at animationCounter % nExamples.
                        if (!details.animateExamples || i==animationCounter%nExamples) {
                            newPaths.add(new PlotPanel.Path(examplePath.generalPath, color, stroke,
                                false));
                            // add descriptions corresponding to animation screen
                            if (details.animateExamples&&details.showExampleDescriptors) {
                                WaveformDescription wd = examplePath.waveformDescription;
                                for (int id=0, nd=WaveformDescription.labels.length; id<nd; id++) {
                                    newLegendItems.add(new PlotPanel.LegendItem(WaveformDescription.labels[id]+"="+
                                        wd.values[id]+" "+WaveformDescription.units[id],
                                        noColor, noStroke));
                                }
                            }
                        }
                    }
                }
                plotIndex++;
            }

        }

        // catch case where no data at all are found
        if (yMaxAll<yMinAll) {
            // Still inverted means no curve or example contributed. The default range 0 to 1 then
            // feeds the Auto calculations below.
            yMinAll = 0.;
            yMaxAll = 1.;
        }

        // assemble display limits
        newYMin = details.yMin;
        // Manual limits are used as entered unless an Auto flag overrides them.
        newYMax = details.yMax;

        // adjust limits to fit if auto scaling requested
        if (details.yMinAuto || details.yMaxAuto) {

            if (details.yMinAuto && details.yMaxAuto) {
                // Both ends on Auto add a 10% margin each side. For example, data from -2 to 8
                // gives -3 to 9, and the empty-data range 0 to 1 gives -0.1 to 1.1.
                newYMin = yMinAll - 0.1*(yMaxAll-yMinAll);
                newYMax = yMaxAll + 0.1*(yMaxAll-yMinAll);
                // A flat curve gives a zero span and equal limits, so the maximum is pushed one
                // unit up.
                if (newYMax<=newYMin) newYMax = newYMin + 1.;
            } else if (details.yMinAuto) {
                // The margin is measured against the manual maximum. For example, yMax 10 and a
                // data minimum 0 give a lower limit of -1.
                newYMin = yMinAll - 0.1*(details.yMax-yMinAll);
                newYMax = details.yMax;
                if (newYMin>=newYMax) newYMin = newYMax - 1.;
            } else if (details.yMaxAuto) {
                newYMin = details.yMin;
                // For example, manual yMin 0 and a data maximum 20 give an upper limit of 22.
                newYMax = yMaxAll + 0.1*(yMaxAll-details.yMin);
                if (newYMax<=newYMin) newYMax = newYMin + 1.;
            }
            
        } // end of auto limits adjustment

        // The x range is never auto-scaled and always comes from Details.
        newXMin = details.xMin;
        newXMax = details.xMax;

        newXAxisTitle = getXAxisTitle(details);
        newYAxisTitle = getYAxisTitle(details);

        // The title is built from the enabled parts in this order: the DOM id, then the nickname
        // prepended, then the position prepended, then the MBID appended. With all four present it
        // reads "position / nickname / domid / mbid".
        if (mbid != null) {
            newPlotTitle  = null;
            if (DOMDisplay.domNames != null) {
                // The id, nickname and position lookups need DOMDisplay.domNames. When it is null,
                // only the MBID part can appear.
                if (domPanelFormat.showDOMID) {
                    String domid = DOMDisplay.domNames.domID(mbid);
                    if (domid != null) {
                        newPlotTitle = domid;
                    }
                }
                if (domPanelFormat.showNickname) {
                    String nickname = DOMDisplay.domNames.nickname(mbid);
                    // Null or empty nicknames are skipped, so no stray " / " separator is added.
                    if (nickname != null && !nickname.equals("")) {
                        if (newPlotTitle == null) {
                            newPlotTitle = nickname;
                        } else {
                            newPlotTitle = nickname+" / "+newPlotTitle;
                        }
                    }
                }
                if (domPanelFormat.showPosition) {
                    String position = DOMDisplay.domNames.position(mbid);
                    // Position, when present, goes at the front of whatever has been built so far.
                    if (position != null && !position.equals("")) {
                        if (newPlotTitle == null) {
                            newPlotTitle = position;
                        } else {
                            newPlotTitle = position+" / "+newPlotTitle;
                        }
                    }
                }
            }
            // The MBID is formatted by DOMNames.longToString and always goes at the end of the
            // title.
            if (domPanelFormat.showMBID) {
                if (newPlotTitle == null) {
                    newPlotTitle = DOMNames.longToString(mbid);
                } else {
                    newPlotTitle = newPlotTitle+" / "+DOMNames.longToString(mbid);
                }
            }
            if (newPlotTitle == null) {
                // With no parts enabled or found, and also when mbid is null, the title is a
                // single space rather than null or empty.
                newPlotTitle = " ";
            }
        } else {
            newPlotTitle = " ";
        }

    } // end of subclassMakeLists method

} // end of WaveformPlot class
