package icecube.display;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Window of pages of plots, one set of plot slots for each DOM of
 * DOMDisplay.mbidSet, with a list of the DOMs, menus to add, edit and
 * remove plots, the panel title format, and export of the pages.
 * SummaryDisplay uses the same pages, update thread and export.
 */
public class DOMByDOMDisplay implements DisplayWindow, Runnable {

    // may be accessed by other threads
    public JFrame frame;
    private boolean abortFlag = false;

    /**
     * Every DOMPanel of this window; the update thread works only on the
     * panels in this list.
     */
    private ArrayList panels = new ArrayList();

    // The rest is used on the event thread only.

    /**
     * Plot slots: class and details of each, in page order.
     */
    ArrayList plotClasses = new ArrayList();
    ArrayList plotDetails = new ArrayList();

    /**
     * Panels of each DOM, in slot order, keyed by MBID.
     */
    HashMap domPanels = new HashMap();

    /**
     * Format shared by all panels of this window.
     */
    DOMPanelFormat domPanelFormat = new DOMPanelFormat();

    /**
     * Slots per page are nRows by nColumns; nRows 0 puts every panel on one page.
     */
    private int nRows;
    private int nColumns = 3;
    private boolean oneDOMPerPage = false;
    private JCheckBoxMenuItem oneDOMPerPageItem;

    JPanel allPagesPanel;
    private CardLayout pagesLayout = new CardLayout();
    private int currentPage = 0;
    private HashMap firstPageOfDOM = new HashMap();
    private JLabel pageLabel = new JLabel();

    DOMsTableData domsTableData = new DOMsTableData(DOMDisplay.domNames);
    JTable domsTable;
    JMenuBar menuBar;

    /**
     * Constructor.
     */
    public DOMByDOMDisplay(String title) {
        this(title, 2);

        JMenu plotsMenu = new JMenu("Plots");
        JMenu addMenu = new JMenu("Add");
        for (int i = 0; i < DOMPanels.panelClasses.length; i++) {
            JMenuItem item = new JMenuItem(descriptiveName(DOMPanels.panelClasses[i]));
            item.addActionListener(new AddPlotHandler(DOMPanels.panelClasses[i]));
            addMenu.add(item);
        }
        plotsMenu.add(addMenu);
        final JMenu editMenu = new JMenu("Edit");
        plotsMenu.add(editMenu);
        final JMenu removeMenu = new JMenu("Remove");
        plotsMenu.add(removeMenu);
        // The slot lists are made each time the menu opens, so they show the current titles.
        plotsMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                editMenu.removeAll();
                removeMenu.removeAll();
                for (int i = 0; i < plotClasses.size(); i++) {
                    final int index = i;
                    String name = (i + 1) + ": "
                        + ((DrawingDetails) plotDetails.get(i)).title;
                    JMenuItem item = new JMenuItem(name);
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            editPlot(index);
                        }
                    });
                    editMenu.add(item);
                    item = new JMenuItem(name);
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            removePlot(index);
                        }
                    });
                    removeMenu.add(item);
                }
                editMenu.setEnabled(plotClasses.size() > 0);
                removeMenu.setEnabled(plotClasses.size() > 0);
            }
            public void menuDeselected(MenuEvent e) {
            }
            public void menuCanceled(MenuEvent e) {
            }
        });
        plotsMenu.addSeparator();
        oneDOMPerPageItem = new JCheckBoxMenuItem("One DOM per Page");
        oneDOMPerPageItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setOneDOMPerPage(oneDOMPerPageItem.isSelected());
            }
        });
        plotsMenu.add(oneDOMPerPageItem);
        menuBar.add(plotsMenu, 1);
    }

    /**
     * Builds the window with its DOM list, pages, Format and Export menus,
     * and starts the update thread; nRows 0 puts all panels on one page.
     */
    DOMByDOMDisplay(String title, int nRows) {
        this.nRows = nRows;

        frame = new JFrame(title);
        frame.addWindowListener(new WindowEventHandler());
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        menuBar = new DOMDisplayMenuBar(this);
        frame.setJMenuBar(menuBar);

        // Format of the panel titles and font size.
        JMenu formatMenu = new JMenu("Format");
        formatMenu.add(new FormatItem("MBID", 0));
        formatMenu.add(new FormatItem("DOM ID", 1));
        formatMenu.add(new FormatItem("Nickname", 2));
        formatMenu.add(new FormatItem("Position", 3));
        JMenu fontSizeMenu = new JMenu("Font Size");
        ButtonGroup fontSizeGroup = new ButtonGroup();
        int[] fontSizes = {8, 10, 12, 14, 18, 24};
        for (int i = 0; i < fontSizes.length; i++) {
            final int fontSize = fontSizes[i];
            JRadioButtonMenuItem item = new JRadioButtonMenuItem("" + fontSize,
                    fontSize == domPanelFormat.fontSize);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    domPanelFormat.fontSize = fontSize;
                    wakeUpdater();
                }
            });
            fontSizeGroup.add(item);
            fontSizeMenu.add(item);
        }
        formatMenu.add(fontSizeMenu);
        menuBar.add(formatMenu);

        JMenu exportMenu = new JMenu("Export");
        JMenuItem exportItem = new JMenuItem("Export Pages...");
        exportItem.addActionListener(exportHandler);
        exportMenu.add(exportItem);
        menuBar.add(exportMenu);

        // DOM list; selecting a DOM shows its first page.
        domsTable = new JTable(domsTableData);
        domsTable.setFont((new JTextField()).getFont().deriveFont(10f));
        domsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        domsTable.setFocusable(false);
        domsTableData.setupToolTips(domsTable);
        domsTable.getSelectionModel().addListSelectionListener(domSelectionHandler);
        domsTable.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int column = domsTable.convertColumnIndexToModel(
                        domsTable.columnAtPoint(e.getPoint()));
                if (column < 0) return;
                selectRows(domsTableData.sort(column, domsTable.getSelectedRows()));
                layoutPages();
            }
        });
        JScrollPane domsScrollPane = new JScrollPane(domsTable);
        domsScrollPane.setPreferredSize(new Dimension(300, 0));
        domsScrollPane.setBorder(BorderFactory.createTitledBorder("DOMs"));

        // Pages, with buttons to move between them.
        allPagesPanel = new JPanel(pagesLayout);
        JButton previousButton = new JButton("< Previous");
        previousButton.setFocusable(false);
        previousButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPage(currentPage - 1);
            }
        });
        JButton nextButton = new JButton("Next >");
        nextButton.setFocusable(false);
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPage(currentPage + 1);
            }
        });
        JPanel pageButtonPanel = new JPanel();
        pageButtonPanel.add(previousButton);
        pageButtonPanel.add(pageLabel);
        pageButtonPanel.add(nextButton);
        JPanel pagesPanel = new JPanel(new BorderLayout());
        pagesPanel.add(allPagesPanel, BorderLayout.CENTER);
        pagesPanel.add(pageButtonPanel, BorderLayout.SOUTH);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setOpaque(true);
        contentPanel.add(domsScrollPane, BorderLayout.WEST);
        contentPanel.add(pagesPanel, BorderLayout.CENTER);
        frame.setContentPane(contentPanel);
        frame.setSize(1200, 800);

        newRun();
        showPage(0);
        frame.setVisible(true);

        new Thread(this, "DOMByDOMDisplay").start();
    }

    /**
     * Add the DOMs of DOMDisplay.mbidSet that have no panels yet.
     * Called on the event thread.
     */
    public void newRun() {
        TreeSet newMBIDs = new TreeSet();
        synchronized (DOMDisplay.mbidSetLock) {
            newMBIDs.addAll(DOMDisplay.mbidSet);
        }
        newMBIDs.removeAll(domPanels.keySet());
        if (newMBIDs.size() == 0) return;
        Iterator it = newMBIDs.iterator();
        while (it.hasNext()) {
            Long mbid = (Long) it.next();
            ArrayList list = new ArrayList();
            for (int i = 0; i < plotClasses.size(); i++) {
                list.add(newPanel((Class) plotClasses.get(i), mbid,
                        (DrawingDetails) plotDetails.get(i)));
            }
            domPanels.put(mbid, list);
            domsTableData.addMBID(mbid);
        }
        selectRows(domsTableData.sort(domsTable.getSelectedRows()));
        layoutPages();
    }

    /**
     * Each DOM's panels start a new page when set.
     */
    public void setOneDOMPerPage(boolean oneDOMPerPage) {
        this.oneDOMPerPage = oneDOMPerPage;
        oneDOMPerPageItem.setSelected(oneDOMPerPage);
        layoutPages();
    }

    /**
     * Put a plot slot of the given class at the given position in every DOM's
     * sequence of plots; the details serve that slot for every DOM.
     */
    public void addPlot(Class plotClass, DrawingDetails details, int index) {
        plotClasses.add(index, plotClass);
        plotDetails.add(index, details);
        Iterator it = domPanels.keySet().iterator();
        while (it.hasNext()) {
            Long mbid = (Long) it.next();
            ((ArrayList) domPanels.get(mbid)).add(index, newPanel(plotClass, mbid, details));
        }
        layoutPages();
    }

    /**
     * Remove the plot slot at the given position.
     */
    void removePlot(int index) {
        plotClasses.remove(index);
        DrawingDetails details = (DrawingDetails) plotDetails.remove(index);
        details.disposeEditWindow();
        Iterator it = domPanels.values().iterator();
        while (it.hasNext()) {
            DOMPanel panel = (DOMPanel) ((ArrayList) it.next()).remove(index);
            // Once out of the list the update thread leaves the panel alone;
            // unregister waits for an update of it in progress.
            synchronized (panels) {
                panels.remove(panel);
            }
            panel.unregister();
        }
        layoutPages();
    }

    /**
     * Open the edit window of the details of a plot slot.
     */
    void editPlot(int index) {
        ((DrawingDetails) plotDetails.get(index)).showEditWindow(updateRunnable, updateRunnable);
    }

    /**
     * Make a panel of the given class for this window; the update thread keeps it up to date.
     */
    private DOMPanel newPanel(Class plotClass, Long mbid, DrawingDetails details) {
        DOMPanel panel = DOMPanels.makePanel(plotClass, mbid, details, domPanelFormat);
        synchronized (panels) {
            panels.add(panel);
        }
        wakeUpdater();
        return panel;
    }

    /**
     * Menu name of a panel class.
     */
    static String descriptiveName(Class plotClass) {
        return DOMPanels.makePanel(plotClass, null, null, null).getSubclassDescriptiveName();
    }

    /**
     * Cut the DOMs' panels, in the order of the DOM list, into pages.
     */
    void layoutPages() {
        allPagesPanel.removeAll();
        firstPageOfDOM.clear();
        int slotsPerPage = nRows * nColumns;
        int nDOMs = domsTableData.getRowCount();
        int columns = nColumns;
        if (nRows == 0) {
            slotsPerPage = nDOMs * plotClasses.size();
            columns = (int) Math.ceil(Math.sqrt(slotsPerPage));
        }
        JPanel page = null;
        int nPages = 0;
        int n = 0;
        for (int i = 0; i < nDOMs; i++) {
            Long mbid = domsTableData.getMBIDAt(i);
            ArrayList list = (ArrayList) domPanels.get(mbid);
            if (oneDOMPerPage) n = slotsPerPage;
            for (int j = 0; j < list.size(); j++) {
                if (page == null || n == slotsPerPage) {
                    page = new JPanel(new GridLayout((slotsPerPage + columns - 1) / columns, columns));
                    allPagesPanel.add(page, "" + nPages);
                    nPages++;
                    n = 0;
                }
                if (j == 0) firstPageOfDOM.put(mbid, new Integer(nPages - 1));
                page.add((Component) list.get(j));
                n++;
            }
        }
        // Blank slots keep the panels of a page the same size.
        Component[] pages = allPagesPanel.getComponents();
        for (int i = 0; i < pages.length; i++) {
            while (((JPanel) pages[i]).getComponentCount() < slotsPerPage) {
                ((JPanel) pages[i]).add(new JPanel());
            }
        }
        allPagesPanel.revalidate();
        allPagesPanel.repaint();
        // The selected DOM stays in view.
        int row = domsTable.getSelectedRow();
        Integer selectedPage = (row < 0) ? null
            : (Integer) firstPageOfDOM.get(domsTableData.getMBIDAt(row));
        showPage(selectedPage == null ? currentPage : selectedPage.intValue());
    }

    /**
     * Show the page of the given number, kept within the pages there are.
     */
    void showPage(int page) {
        int nPages = allPagesPanel.getComponentCount();
        if (page >= nPages) page = nPages - 1;
        if (page < 0) page = 0;
        currentPage = page;
        pagesLayout.show(allPagesPanel, "" + page);
        if (nPages == 0) pageLabel.setText("No pages");
        else             pageLabel.setText("Page " + (page + 1) + " of " + nPages);
    }

    private void selectRows(int[] rows) {
        domsTable.clearSelection();
        for (int i = 0; i < rows.length; i++) {
            domsTable.addRowSelectionInterval(rows[i], rows[i]);
        }
    }

    private ListSelectionListener domSelectionHandler = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            int row = domsTable.getSelectedRow();
            if (e.getValueIsAdjusting() || row < 0) return;
            Integer page = (Integer) firstPageOfDOM.get(domsTableData.getMBIDAt(row));
            if (page != null) showPage(page.intValue());
        }
    };

    /**
     * Check box of the format menu for one of the names in the panel titles.
     */
    private class FormatItem extends JCheckBoxMenuItem implements ActionListener {
        private int name;

        FormatItem(String text, int name) {
            super(text);
            this.name = name;
            if (name == 0) setSelected(domPanelFormat.showMBID);
            if (name == 1) setSelected(domPanelFormat.showDOMID);
            if (name == 2) setSelected(domPanelFormat.showNickname);
            if (name == 3) setSelected(domPanelFormat.showPosition);
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            if (name == 0) domPanelFormat.showMBID = isSelected();
            if (name == 1) domPanelFormat.showDOMID = isSelected();
            if (name == 2) domPanelFormat.showNickname = isSelected();
            if (name == 3) domPanelFormat.showPosition = isSelected();
            wakeUpdater();
        }
    }

    private class AddPlotHandler implements ActionListener {
        private Class plotClass;

        AddPlotHandler(Class plotClass) {
            this.plotClass = plotClass;
        }

        public void actionPerformed(ActionEvent e) {
            addPlot(plotClass, DOMPanels.getDefaultDetails(plotClass), plotClasses.size());
        }
    }

    /**
     * Show the export chooser as it is now, then export every page.
     */
    private ActionListener exportHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (DOMDisplay.exportChooser.showDialog(frame, "Export")
                    != JFileChooser.APPROVE_OPTION) {
                return;
            }
            DOMPanelsExporter.export(frame, allPagesPanel);
        }
    };

    /**
     * Given to the edit windows: changed details and titles show at the next update.
     */
    private Runnable updateRunnable = new Runnable() {
        public void run() {
            wakeUpdater();
        }
    };

    private synchronized void wakeUpdater() {
        notifyAll();
    }

    /**
     * Called by the update thread: bring every panel up to date, about
     * once a second, until the window closes.
     */
    public void run() {
        while (true) {
            Object[] list;
            synchronized (panels) {
                list = panels.toArray();
            }
            for (int i = 0; i < list.length; i++) {
                DOMPanel panel = (DOMPanel) list[i];
                // A panel removed meanwhile is skipped; holding its lock keeps
                // unregister from running before the update is done.
                synchronized (panel) {
                    synchronized (panels) {
                        if (!panels.contains(panel)) continue;
                    }
                    panel.checkData();
                    panel.makeLists();
                }
                // Text panels draw new contents only when repainted.
                ((Component) panel).repaint();
            }
            synchronized (this) {
                if (abortFlag) return;
                try {
                    wait(1000);
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Nothing depends on the title of this window.
     */
    public void windowRenamed() {
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * Take this window off DOMDisplay's list.
     */
    void removeFromDOMDisplay() {
        DOMDisplay.removeDOMByDOMDisplay(this);
    }

    /**
     * Stop updating, release the panels and edit windows, and close this window.
     */
    public void abort() {
        synchronized (this) {
            if (abortFlag) return;
            abortFlag = true;
            notifyAll();
        }
        Object[] list;
        synchronized (panels) {
            list = panels.toArray();
            panels.clear();
        }
        for (int i = 0; i < list.length; i++) {
            ((DOMPanel) list[i]).unregister();
        }
        for (int i = 0; i < plotDetails.size(); i++) {
            ((DrawingDetails) plotDetails.get(i)).disposeEditWindow();
        }
        frame.setVisible(false);
        removeFromDOMDisplay();
    }

    /**
     * Class to handle the closing of the window.
     */
    private class WindowEventHandler extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            abort();
        }
    }
}
