package icecube.display;

import javax.swing.JFrame;

/**
 * A top-level window of the program that carries the common Window menu
 * (DOMDisplayMenuBar).
 */
public interface DisplayWindow {

    /**
     * The frame of this window, created before its menu bar.
     */
    public JFrame getFrame();

    /**
     * Called after the frame's title was changed by the Window menu.
     */
    public void windowRenamed();
}
