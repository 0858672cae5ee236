package icecube.display;

import java.util.Hashtable;
import java.util.Map;

/**
 * The kinds of DOMPanel and their default DrawingDetails.
 * The Details classes are inner classes of the panel classes, so each
 * kind keeps one panel, built with null arguments, to make them.
 */
class DOMPanels {

    /**
     * The panel classes offered as plot types, in menu order.
     */
    public static Class[] panelClasses = {
        SPESummaryText.class,
        MonSummaryText.class,
        DeltaTPlot.class,
        PeakVoltagePlot.class,
        PeakChargePlot.class,
        TotalChargePlot.class,
        HitWaveformPlot.class,
        TcalWaveformPlot.class,
        TcalRecordTimePlot.class,
        ToroidDroopPlot.class,
        BaselineHistogramPlot.class,
        BaselineHistogram2DPlot.class,
    };

    /**
     * Panel of each class, keyed by class; callers run on several threads.
     */
    private static Map prototypes = new Hashtable();

    /**
     * Returns a new default DrawingDetails object for the given panel class.
     */
    public static DrawingDetails getDefaultDetails(Class panelClass) {
        DOMPanel prototype = (DOMPanel) prototypes.get(panelClass);
        if (prototype == null) {
            prototype = makePanel(panelClass, null, null, null);
            prototypes.put(panelClass, prototype);
        }
        return prototype.getSubclassDefaultDetails();
    }

    /**
     * Makes a panel through the constructor every panel class has.
     */
    static DOMPanel makePanel(Class panelClass, Long mbid,
                              DrawingDetails details, DOMPanelFormat format) {
        try {
            return (DOMPanel) panelClass.getConstructor(
                new Class[] {Long.class, DrawingDetails.class,
                             DOMPanelFormat.class})
                .newInstance(new Object[] {mbid, details, format});
        } catch (Exception e) {
            throw new Error("cannot make a " + panelClass.getName(), e);
        }
    }

    /**
     * Returns a new copy of the given details, of the kind the given panel
     * class uses.
     */
    public static DrawingDetails cloneDetails(Class panelClass,
                                              DrawingDetails drawingDetails) {
        DrawingDetails newDetails = getDefaultDetails(panelClass);
        drawingDetails.copyTo(newDetails);
        return newDetails;
    }
}
