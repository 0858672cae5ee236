package icecube.display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Contains all information necessary for drawing the <code>Plot</code>, such
 * as axis labels, histogram binning, list of <code>DataList</code>s this
 * <code>Plot</code> will display, etc.
 *
 */
abstract class DrawingDetails {

    /**
     * Whether sync sources are shown in the source list.
     */
    private boolean showSyncSources;

    /**
     * List of <code>DataList</code>s this <code>DrawingDetails</code> will display
     * in a <code>Plot</code>.
     */
    SourceList sourceList;

    /**
     * Whether and how to combine the data from multiple runs.
     */
    int combineRuns = COMBINE_RUNS_NEVER;

    /**
     * These values are also indexes into combineRunsOptions and the combo box's selected index, so
     * the option strings must stay in this order.
     */
    public static final int COMBINE_RUNS_NEVER = 0;

    public static final int COMBINE_RUNS_BY_SETS = 1;

    public static final int COMBINE_RUNS_ALL = 2;

    String[] combineRunsOptions = {
        "Don't combine runs",
        "Combine runs by sets",
        "Combine all runs"};

    /**
     * Constructor
     * @param showSyncSources whether sync sources are shown in the
     *   source list.
     */
    public DrawingDetails(boolean showSyncSources) {
        this.showSyncSources = showSyncSources;
        // SourceList is given the negation, meaning whether sync sources are hidden.
        sourceList = new SourceList(!showSyncSources);
    }

    /**
     * Constructor; whether to show sync sources is determined automatically.
     */
    public DrawingDetails() {
        // Sync sources are shown only when neither DOMDisplay.ignoreSync nor
        // DOMDisplay.selectOutOfTime is set.
        showSyncSources = !DOMDisplay.ignoreSync && !DOMDisplay.selectOutOfTime;
        sourceList = new SourceList(!showSyncSources);
    }

    /**
     * Plot title.
     */
    String title = "Unknown";

    /**
     * Whether title is visible.
     */
    boolean showTitle = false;

    /**
     * Whether title was changed.
     */
    boolean titleChanged = false;

    /**
     * Set this plot's title text and display it
     * @param title title text
     */
    public void setPlotTitle(String title) {
        this.title = title;
        titleChanged = true;
        // editWindow is null while no edit window is open, and abort() sets it back to null.
        if (editWindow != null) {
            editWindow.fireTitleUpdated();
        }
    }

    /**
     * Tells whether this <code>DrawingDetails</code> specifies drawing parameters 
     * that need duplicate data structure private to each <code>Plot</code> 
     * using them.  (Most plot types do not need this.)
     *
     * @return whether duplicate data structure is required
     */
    public abstract boolean needsSamePrivateDataStructure(DrawingDetails
            drawingDetails2);

    /**
     * Whether this <code>DrawingDetails</code> specifies the same drawing details
     * as another <code>DrawingDetails</code> (i.e. for its superclass, or one
     * of the superclasses, and for its subclass.)
     */
    public boolean hasSameDrawingSpecs(DrawingDetails drawingDetails2) {
        if (drawingDetails2 == null) {
            return false;
        }

        // Title text is compared only when the title is shown. Hidden titles that differ do not
        // make the specs differ.
        if (drawingDetails2.showTitle != showTitle) {
            return false;
        }
        if (showTitle) {
            if (!drawingDetails2.title.equals(title)) {
                return false;
            }
        }

        if (drawingDetails2.combineRuns != combineRuns) {
            return false;
        }

        return hasSameSubclassDrawingSpecs(drawingDetails2);
    }

    /**
     * Whether this <code>DrawingDetails</code> specifies the same
     * drawing details as another <code>DrawingDetails</code> for
     * the particular subclass.
     */
    protected abstract boolean hasSameSubclassDrawingSpecs(
            DrawingDetails drawingDetails2);

    /**
     * Copy this <code>DrawingDetails</code> to that object
     */
    public final synchronized void copyTo(DrawingDetails newDrawingDetails) {
        if (newDrawingDetails == null) {
            throw new Error("attempted copy to null DrawingDetails object");
        }
        newDrawingDetails.showSyncSources = showSyncSources;
        // The copy gets its own SourceList, so editing one details object does not change the
        // other's sources. editWindow is not copied, so the copy starts without a window.
        newDrawingDetails.sourceList = new SourceList(sourceList);
        newDrawingDetails.title = title;
        newDrawingDetails.combineRuns = combineRuns;
        newDrawingDetails.showTitle = showTitle;
        newDrawingDetails.titleChanged = titleChanged;
        subclassCopyTo(newDrawingDetails);
    }

    /**
     * Copy this <code>DrawingDetails</code> to that object
     */
    protected abstract void subclassCopyTo(DrawingDetails newDrawingDetails);

    public void showEditWindow(Runnable plotsUpdater, Runnable titleUpdater) {
        // There is at most one edit window per details object. A second call brings the existing
        // frame forward.
        if (editWindow == null) {
            editWindow = newDrawingDetailsWindow(plotsUpdater, titleUpdater);
        } else {
            editWindow.frame.toFront();
            editWindow.frame.requestFocus();
        }
    }

    /**
     * Get new instance of <code>DrawingDetailsWindow</code>
     *
     * @param plotsUpdater <code>Runnable</code> to run to make changes to details
     *     effective
     * @return new instance of <code>DrawingDetailsWindow</code>
     */
    abstract DrawingDetailsWindow newDrawingDetailsWindow(Runnable plotsUpdater,
            Runnable titleUpdater);

    /**
     * Dispose any edit window that may be open.
     */
    public void disposeEditWindow() {
        // abort() clears editWindow itself.
        if (editWindow != null) {
            editWindow.abort();
        }
    }

    /**
     * Current edit window; <code>null</code> if no edit window exists.
     */
    protected DrawingDetailsWindow editWindow = null;

    /**
     * Utility <code>JPanel</code> subclass that implements a generic drawing
     * details window.
     */
    abstract class DrawingDetailsWindow extends JPanel {

        /**
         * <code>JFrame</code> in which to edit the drawing details.
         */
        JFrame frame;

        /**
         * Plot title edit field.
         */
        JFormattedTextField titleField;

        /**
         * Whether to display the title.
         */
        JCheckBox showTitleCheckBox;

        /**
         * Whether and how to combine runs.
         */
        JComboBox combineRunsComboBox;

        /**
         * Close window button, label.
         */
        JButton closeButton;

        /**
         * Tree with list of all <code>RunSet</code>s and their associated
         * <code>DataList</code>s.
         */
        private RunSetTree runSetTree;

        /**
         * Panels for the various functional areas.
         */
        JPanel titlePanel;

        JPanel sourceListPanel;

        JPanel showPanel;

        JPanel limitsPanel;

        JPanel buttonPanel;

        /**
         * <code>Runnables</code> to do title and plots updates in the main
         * application code once changes to drawing details have been made.
         */
        private Runnable plotsUpdater;

        private Runnable titleUpdater;

        /**
         * When this is set, edits still change the fields but the plots are not redrawn.
         */
        boolean skipRunPlotsUpdater = false;

        void runPlotsUpdater() {
            if (!skipRunPlotsUpdater) {
                plotsUpdater.run();
            }
        }

        void runTitleUpdater() {
            titleUpdater.run();
        }

        /**
         * Methods to be implemented by subclass to fill the appropriate
         * functional panels on generic <code>DrawingDetailsWindow</code>.
         *
         * @param c layout constraints positioned at the row where the
         * subclass may start adding its components
         */
        abstract void subclassFillShowPanelTop(GridBagConstraints c);

        abstract void subclassFillShowPanelBottom(GridBagConstraints c);

        abstract void subclassFillLimitsPanelTop(GridBagConstraints c);

        abstract void subclassFillLimitsPanelBottom(GridBagConstraints c);

        /**
         * Contructor.
         *
         * @param plotsUpdater <code>Plot</code>s using this <code>DrawingDetailsWindow</code>
         *    will need to take actions once this object has been edited.
         */
        DrawingDetailsWindow(Runnable plotsUpdater, Runnable titleUpdater) {
            this.plotsUpdater = plotsUpdater;
            this.titleUpdater = titleUpdater;

            // The GUI is built later on the AWT event dispatch thread. Until that runs, frame,
            // titleField and runSetTree stay null.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    createWindowAndGUI();
                }
            });
        }

        /**
         * Create the window and all components and make them visible 
         */
        void createWindowAndGUI() {
            // create frame; a JInternalFrame does not get its title bar
            // painted, so we have to use a real JFrame
            frame = new JFrame(title);
            frame.setContentPane(this);
            frame.addWindowListener(new WindowEventHandler());
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setOpaque(true); // content panes must be opaque

            // Set up layout of this panel; single component,
            // the contentPanel, that takes all available space
            setLayout(new GridBagLayout());
            GridBagConstraints cContentPane = new GridBagConstraints();
            cContentPane.gridx = 0;
            cContentPane.gridy = 0;
            cContentPane.fill = GridBagConstraints.VERTICAL;

            // create big contentPanel and add to top panel
            JPanel contentPanel = new JPanel();
            contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            contentPanel.setLayout(new GridBagLayout());
            GridBagConstraints cContentPanel = new GridBagConstraints();
            cContentPanel.gridx = 0;
            cContentPanel.gridy = 0;
            cContentPanel.fill = GridBagConstraints.BOTH;
            cContentPanel.anchor = GridBagConstraints.WEST;
            // These weights go on cContentPane, before the add below, so contentPanel takes the
            // spare space in this panel.
            cContentPane.weightx = 1.;
            cContentPane.weighty = 1.;
            add(contentPanel, cContentPane);

            // set the width of the container
            contentPanel.add(Box.createRigidArea(new Dimension(2000, 0)),
                    cContentPanel);

            // title edit panel
            cContentPanel.gridy++;
            titlePanel = new JPanel();
            titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
            titlePanel.setBorder(
                    BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY),
                    "Plot title"));
            titleField = new JFormattedTextField(title);
            // Listening to "value" means this fires only when the field commits its text, such as
            // on Enter, not on every keystroke.
            titleField.addPropertyChangeListener("value", titleFieldListener);
            titlePanel.add(titleField);
            cContentPanel.weightx = 1.;
            cContentPanel.weighty = 0.;
            contentPanel.add(titlePanel, cContentPanel);

            // source list panel
            cContentPanel.gridy++;
            runSetTree = new RunSetTree(showSyncSources, sourceListChangeHandler);
            // The tree's check boxes start from the current sourceList. User changes come back
            // through sourceListChangeHandler.
            runSetTree.setCheckBoxes(sourceList);
            runSetTree.setFocusable(false);
            sourceListPanel = new JPanel();
            sourceListPanel.setLayout(new BoxLayout(
                    sourceListPanel, BoxLayout.X_AXIS));
            sourceListPanel.setBorder(
                    BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY),
                    "Source of data"));
            sourceListPanel.add(runSetTree);
            cContentPanel.weightx = 1.;
            cContentPanel.weighty = 1.;
            contentPanel.add(sourceListPanel, cContentPanel);

            // whether to show title, combine runs checkbox and popup, and
            // possibly some stuff added by subclass
            cContentPanel.gridy++;
            showTitleCheckBox = new JCheckBox("Title", showTitle);
            showTitleCheckBox.addChangeListener(checkBoxListener);
            showTitleCheckBox.setFocusable(false);
            combineRunsComboBox = new JComboBox(combineRunsOptions);
            // The selected index is combineRuns itself, which relies on the constants matching the
            // order of the option strings.
            combineRunsComboBox.setSelectedIndex(combineRuns);
            combineRunsComboBox.addActionListener(combineRunsListener);
            combineRunsComboBox.setFocusable(false);
            showPanel = new JPanel();
            showPanel.setLayout(new GridBagLayout());
            showPanel.setBorder(
                    BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY),
                    "Show"));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 0.;
            c.weighty = 0.;
            c.gridwidth = 1;
            c.insets = new Insets(0, 0, 0, 0);
            // put rigid areas in all columns to set a minimum width for them
            for (int i = 0; i < 30; i++) {
                // There are 30 columns, each at least 10 px wide. The gridwidth values below count
                // these columns, so the combo box (18) gets at least 180 px and the check box (10)
                // at least 100 px.
                c.gridx = i;
                showPanel.add(Box.createRigidArea(new Dimension(10, 0)), c);
            }
            // hog remaining space when making the window larger
            c.gridx = 30;
            c.weightx = 1.;
            showPanel.add(Box.createRigidArea(new Dimension(0, 0)), c);
            // vertical spacing
            c.weightx = 0.;
            c.weighty = 1.;
            c.insets = new Insets(3, 3, 3, 3);
            // just start to add real stuff
            c.gridy = 1;
            c.gridwidth = 1;
            // subclass's area on top
            subclassFillShowPanelTop(c);
            // whether to combine runs
            c.gridx = 0;
            c.gridwidth = 18;
            showPanel.add(combineRunsComboBox, c);
            // whether to show title
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = 10;
            showPanel.add(showTitleCheckBox, c);
            c.gridy++;
            // subclass's area on the bottom
            subclassFillShowPanelBottom(c);
            // add to contentPanel
            cContentPanel.weighty = 0.;
            contentPanel.add(showPanel, cContentPanel);

            // panel for setting any limits; only add if subclass provides
            cContentPanel.gridy++;
            limitsPanel = new JPanel();
            limitsPanel.setLayout(new GridBagLayout());
            limitsPanel.setBorder(
                    BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY),
                    "Limits"));

            GridBagConstraints c1 = new GridBagConstraints();
            c1.gridx = 0;
            c1.gridy = 0;
            c1.fill = GridBagConstraints.HORIZONTAL;
            c1.anchor = GridBagConstraints.WEST;
            c1.weightx = 0.;
            c1.weighty = 0.;
            c1.gridwidth = 1;
            c1.insets = new Insets(0, 0, 0, 0);
            // put rigid areas in all columns to set a minimum width for them
            for (int i = 0; i < 30; i++) {
                c1.gridx = i;
                limitsPanel.add(Box.createRigidArea(new Dimension(10, 0)), c1);
            }
            // hog remaining space when making the window larger
            c1.gridx = 30;
            c1.weightx = 1.;
            limitsPanel.add(Box.createRigidArea(new Dimension(0, 0)), c1);
            // vertical spacing
            c1.weightx = 0.;
            c1.weighty = 1.;
            c1.insets = new Insets(3, 3, 3, 3);
            // just start to add real stuff
            c1.gridy = 1;
            c1.gridwidth = 1;

            // subclass's area for the top insets
            int nComponents = limitsPanel.getComponentCount();
            // The count is taken before the subclass fills the panel, because the 31 spacer areas
            // are already in it. Only a larger count means the subclass added something.
            subclassFillLimitsPanelTop(c1);
            // subclass's area on the bottom
            subclassFillLimitsPanelBottom(c1);
            // add to contentPanel if subclass provided panel components
            if (limitsPanel.getComponentCount() > nComponents) {
                // Without subclass components the limits panel is left out, and its gridy row is
                // reused by the button panel.
                cContentPanel.weighty = 0.;
                contentPanel.add(limitsPanel, cContentPanel);
                cContentPanel.gridy++;
            }

            // close window button
            closeButton = new JButton("Close");
            closeButton.addActionListener(closeButtonHandler);
            // The width of a sample seven-letter button gives the Close button a fixed preferred
            // size.
            Dimension buttonSize = new JButton("XXXXXXX").getPreferredSize();
            closeButton.setPreferredSize(buttonSize);

            buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(closeButton);
            contentPanel.add(buttonPanel, cContentPanel);
            cContentPanel.gridy++;


            //Display the window.
            contentPanel.validate();
            frame.setSize(350, 750);
            DOMDisplay.moveToNextLocation(frame);
            frame.setVisible(true);
        }

        /**
         * Listen to changes to the combine runs combo box.
         */
        ActionListener combineRunsListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                int newCombineRuns = combineRunsComboBox.getSelectedIndex();
                // Reselecting the same option does not redraw the plots.
                if (newCombineRuns == combineRuns) {
                    return;
                }

                combineRuns = newCombineRuns;
                runPlotsUpdater();
            }
        };

        /**
         * Listen to changes to the title show check box.
         */
        ChangeListener checkBoxListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                showTitle = showTitleCheckBox.isSelected();
                runPlotsUpdater();
            }
        };

        /**
         * Listen to changes to title field.
         */
        PropertyChangeListener titleFieldListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                String newTitle = (String) titleField.getValue();
                // A null value leaves the title unchanged.
                if (newTitle == null) {
                    return;
                }
                title = newTitle;
                titleChanged = true;
                frame.setTitle(title);
                runTitleUpdater();
                // The title updater always runs, but the plots are redrawn only when the title is
                // visible on them.
                if (showTitle) {
                    runPlotsUpdater();
                }
            }
        };

        /**
         * Called from <code>Plot</code>s to update title now
         * (i.e. if user changes title from menu.)
         */
        void fireTitleUpdated() {
            // This is reached from setPlotTitle, which has already stored the title and set
            // titleChanged.
            frame.setTitle(title);
            titleField.setText(title);
        }

        /**
         * Listen to changes to <code>sourceList</code>.
         */
        Runnable sourceListChangeHandler = new Runnable() {

            public void run() {
                // get the changes...
                sourceList.copyFrom(runSetTree.getSourceList());

                // ...and make them operational
                runPlotsUpdater();
            }
        };

        /**
         * Handler for close button presses.
         */
        ActionListener closeButtonHandler = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                abort();
            }
        };

        /**
         * Close this window and dispose of its resources.
         */
        public void abort() {
            // Clearing editWindow last lets the next showEditWindow call build a new window.
            runSetTree.abort();
            runSetTree = null;

            frame.dispose();
            frame = null;
            editWindow = null;
        }

        /**
         * Close window listener; closes window and disposes of its resources.
         */
        private class WindowEventHandler extends WindowAdapter {

            /**
             * The window-close and Close-button paths both go through abort(), which disposes the
             * frame.
             */
            public void windowClosing(WindowEvent e) {
                abort();
            }
        }
    }
}
