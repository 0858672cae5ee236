/*
 * Builds a SummaryDisplay on the event thread from the MBIDs in DOMDisplay's static set, then
 * checks that its single page holds one DOMPanel per MBID of the selected plot class. It checks
 * the delta-t plots first, for two DOMs, and then the peak-voltage plots, for three DOMs, after
 * setPlotType, addMBIDs and newRun. DOMDisplay.domNames and mbidSet are static and shared with
 * other tests, so they are reset before the display is built. All Swing work goes through
 * invokeAndWait.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JMenu;
import javax.swing.JPanel;

import org.junit.Test;

public class SummaryDisplayTest {

    private SummaryDisplay display;

    /**
     * The MBIDs of the DOMPanels of the given class on the one page.
     */
    private HashSet panelMBIDs(Class plotClass) {
        // The test requires exactly one page; its DOMPanel children are the plots, and any other
        // components on it are skipped.
        assertEquals(1, display.allPagesPanel.getComponentCount());
        Component[] comps = ((JPanel) display.allPagesPanel.getComponent(0)).getComponents();
        HashSet mbids = new HashSet();
        int n = 0;
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof DOMPanel) {
                assertTrue(plotClass.isInstance(comps[i]));
                mbids.add(((DOMPanel) comps[i]).getMBID());
                n++;
            }
        }
        // If two panels shared an MBID, the set would be smaller than n, so this catches duplicate
        // panels.
        assertEquals(n, mbids.size());
        return mbids;
    }

    @Test
    public void onePageHoldsOnePanelPerDOM() throws Exception {
        final Long[] mbids = {new Long(0x1234567890abL), new Long(0x0fedcba98765L),
                              new Long(0x00000000002aL)};
        DOMDisplay.domNames = new DOMNames();
        DOMDisplay.mbidSet.clear();
        // Only the first two MBIDs are registered before the display exists.
        DOMDisplay.addMBIDs(Arrays.asList(mbids).subList(0, 2));
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                display = new SummaryDisplay("Summary test");
            }
        });
        assertEquals(new HashSet(Arrays.asList(mbids).subList(0, 2)), panelMBIDs(DeltaTPlot.class));

        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                display.setPlotType(PeakVoltagePlot.class);
                // All three are added, so the first two are added again; panelMBIDs then checks
                // that they did not get second panels.
                DOMDisplay.addMBIDs(Arrays.asList(mbids));
                display.newRun();
            }
        });
        assertEquals(new HashSet(Arrays.asList(mbids)), panelMBIDs(PeakVoltagePlot.class));
        // the Window menu's New submenu offers another summary display
        JMenu newMenu = (JMenu) display.frame.getJMenuBar().getMenu(0).getMenuComponent(0);
        // Item 1 of the New submenu must be the entry that opens another summary display.
        assertEquals("Summary Display", newMenu.getItem(1).getText());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // The frame is disposed so that it does not outlive the test.
                display.frame.dispose();
            }
        });
    }
}
