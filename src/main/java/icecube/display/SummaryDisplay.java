package icecube.display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Window with one page showing one type of plot for every DOM side by side.
 * The pages, the DOM list, the update thread, the format and the export
 * are those of DOMByDOMDisplay, with a single plot slot.
 */
class SummaryDisplay extends DOMByDOMDisplay {

    /**
     * Constructor; starts with the Δt histogram.
     */
    public SummaryDisplay(String title) {
        super(title, 0);

        JMenu plotMenu = new JMenu("Plot");
        JMenu typeMenu = new JMenu("Type");
        ButtonGroup typeGroup = new ButtonGroup();
        for (int i = 0; i < DOMPanels.panelClasses.length; i++) {
            final Class plotClass = DOMPanels.panelClasses[i];
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(descriptiveName(plotClass),
                    plotClass == DeltaTPlot.class);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setPlotType(plotClass);
                }
            });
            typeGroup.add(item);
            typeMenu.add(item);
        }
        plotMenu.add(typeMenu);
        JMenuItem editItem = new JMenuItem("Edit...");
        editItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editPlot(0);
            }
        });
        plotMenu.add(editItem);
        menuBar.add(plotMenu, 1);

        setPlotType(DeltaTPlot.class);
    }

    /**
     * Show the given type of plot, with its default details, for every DOM.
     */
    void setPlotType(Class plotClass) {
        if (plotClasses.size() > 0) {
            removePlot(0);
        }
        addPlot(plotClass, DOMPanels.getDefaultDetails(plotClass), 0);
    }

    void removeFromDOMDisplay() {
        DOMDisplay.removeSummaryDisplay(this);
    }
}
