package icecube.display;

/**
 * Format shared by the panels of one display: the font size and which
 * names of the DOM make up the panel titles.
 * The fields are read by the panels without synchronization.
 */
class DOMPanelFormat {

    /**
     * Point size of the text in the panels.
     */
    int fontSize = 12;

    /**
     * Which DOM names are shown in the panel titles.
     */
    boolean showMBID = false;
    boolean showDOMID = true;
    boolean showNickname = true;
    boolean showPosition = false;

    /**
     * Returns a new object with the same values.
     */
    public DOMPanelFormat cloneValues() {
        DOMPanelFormat newFormat = new DOMPanelFormat();
        copyTo(newFormat);
        return newFormat;
    }

    /**
     * Copies every value into the given object.
     */
    public void copyTo(DOMPanelFormat newFormat) {
        newFormat.fontSize = fontSize;
        newFormat.showMBID = showMBID;
        newFormat.showDOMID = showDOMID;
        newFormat.showNickname = showNickname;
        newFormat.showPosition = showPosition;
    }

    /**
     * Two formats are equal when all their values are equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof DOMPanelFormat)) {
            return false;
        }
        DOMPanelFormat format = (DOMPanelFormat) o;
        return format.fontSize == fontSize
            && format.showMBID == showMBID
            && format.showDOMID == showDOMID
            && format.showNickname == showNickname
            && format.showPosition == showPosition;
    }

    public int hashCode() {
        int code = fontSize * 16;
        if (showMBID) code += 1;
        if (showDOMID) code += 2;
        if (showNickname) code += 4;
        if (showPosition) code += 8;
        return code;
    }
}
