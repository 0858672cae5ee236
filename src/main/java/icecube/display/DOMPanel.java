package icecube.display;

import java.io.PrintStream;

/**
 * A panel showing data of one DOM: a DOMPlot or a DOMText.
 * The panel registers with the DataLists of its sources as a
 * DataList.Listener, using its PrivateData objects as identifiers.
 * A host calls checkData() and then makeLists() again and again
 * to keep the panel up to date.
 */
interface DOMPanel extends DataList.Listener {

    /**
     * Returns the mbid of the DOM this panel shows.
     */
    public Long getMBID();

    /**
     * Prints a text version of the data shown in this panel.
     */
    public void print(PrintStream printStream);

    /**
     * Returns new private data for a DataList of the given class, or null
     * if this panel does not use that kind of list.
     */
    public PrivateData newPrivateData(DrawingDetails drawingDetails,
                                      Class dataListClass);

    /**
     * Brings the registered DataLists and private data up to date with
     * the drawing details.
     */
    public void checkData();

    /**
     * Rebuilds what is shown when the data, details or format changed.
     */
    public void makeLists();

    /**
     * Removes this panel as a listener from every DataList it registered with.
     */
    public void unregister();

    /**
     * Returns the name of this kind of panel, as shown in menus.
     */
    public String getSubclassDescriptiveName();

    /**
     * Returns new default DrawingDetails for this kind of panel.
     */
    public DrawingDetails getSubclassDefaultDetails();
}
