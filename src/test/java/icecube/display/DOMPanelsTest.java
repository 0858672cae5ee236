/*
 * Checks that DOMPanels hands out a new default Details object on each call, that cloneDetails
 * copies a Details deeply enough that changing the original leaves the copy alone, and that every
 * registered panel class has defaults.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class DOMPanelsTest {

    @Test
    public void defaultDetailsAreNewOnEveryCall() {
        DOMHistogramPlot.Details d1 =
            (DOMHistogramPlot.Details) DOMPanels.getDefaultDetails(DeltaTPlot.class);
        DOMHistogramPlot.Details d2 =
            (DOMHistogramPlot.Details) DOMPanels.getDefaultDetails(DeltaTPlot.class);
        assertNotSame(d1, d2);
        int nBins = d2.nBins;
        // Changing the first object must not reach the second; shared state would show up as
        // d2.nBins changing.
        d1.nBins = nBins + 7;
        assertEquals(nBins, d2.nBins);
    }

    @Test
    public void clonedDetailsAreIndependent() {
        DOMHistogramPlot.Details details =
            (DOMHistogramPlot.Details) DOMPanels.getDefaultDetails(DeltaTPlot.class);
        details.nBins = 40;
        DOMHistogramPlot.Details copy = (DOMHistogramPlot.Details)
            DOMPanels.cloneDetails(DeltaTPlot.class, details);
        assertNotSame(details, copy);
        // The source list must be a separate object too, not only the outer Details.
        assertNotSame(details.sourceList, copy.sourceList);
        assertEquals(40, copy.nBins);

        details.nBins = 80;
        assertEquals(40, copy.nBins);
    }

    @Test
    public void everyPanelClassGivesDefaults() {
        // The count is pinned, so adding or removing a panel class means changing this number.
        assertEquals(12, DOMPanels.panelClasses.length);
        for (int i = 0; i < DOMPanels.panelClasses.length; i++) {
            assertNotNull(DOMPanels.panelClasses[i].getName(),
                          DOMPanels.getDefaultDetails(DOMPanels.panelClasses[i]));
        }
    }
}
