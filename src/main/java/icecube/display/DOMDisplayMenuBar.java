/*
 * Builds the Window menu shown in each display frame, with actions to open a new run set, summary
 * or DOM-by-DOM window, hide or rename the owning frame, or quit. Each "new" action prompts for a
 * title, with a numbered default, passes it through DOMDisplay's duplicate-title check, and
 * abandons the action if either step yields null. A menu listener adds the list of current windows
 * each time the menu opens and removes those entries when it closes.
 */
package icecube.display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class DOMDisplayMenuBar extends JMenuBar {
    JMenu windowMenu;
    /**
     * The owning frame, taken from the display window once at construction; the hide and rename
     * actions act on it and dialogs are centred on it.
     */
    JFrame frame;
    private DisplayWindow displayWindow;

    public DOMDisplayMenuBar(DisplayWindow displayWindow) {
        super();
        this.displayWindow = displayWindow;
        frame = displayWindow.getFrame();
        windowMenu = new JMenu("Window");
        add(windowMenu);
        JMenu newWindowSubMenu = new JMenu("New");
        windowMenu.add(newWindowSubMenu);
        JMenuItem newRunSetItem = new JMenuItem("Run Set");
        newWindowSubMenu.add(newRunSetItem);
        newRunSetItem.addActionListener(newRunSetHandler);
        JMenuItem newSummaryDisplayItem =
                new JMenuItem("Summary Display");
        newWindowSubMenu.add(newSummaryDisplayItem);
        newSummaryDisplayItem.addActionListener(newSummaryDisplayHandler);
        JMenuItem newDOMByDOMDisplayItem =
                new JMenuItem("DOM by DOM Display");
        newWindowSubMenu.add(newDOMByDOMDisplayItem);
        newDOMByDOMDisplayItem.addActionListener(newDOMByDOMDisplayHandler);
        JMenuItem hideWindowItem = new JMenuItem("Hide");
        windowMenu.add(hideWindowItem);
        hideWindowItem.addActionListener(hideWindowHandler);
        JMenuItem renameWindowItem = new JMenuItem("Rename");
        windowMenu.add(renameWindowItem);
        renameWindowItem.addActionListener(renameWindowHandler);
        JMenuItem quitItem = new JMenuItem("Quit");
        windowMenu.add(quitItem);
        quitItem.addActionListener(quitHandler);
        // The listener relies on the fixed items above being added before it runs, since it counts
        // them to know where the temporary window entries begin.
        windowMenu.addMenuListener(menuListener);
    }

    private MenuListener menuListener = new MenuListener() {
        // Number of fixed menu components at the moment the menu opened, shared between
        // menuSelected and menuDeselected.
        private int nItems;

        public void menuSelected(MenuEvent e) {
            nItems = windowMenu.getMenuComponentCount();
            windowMenu.addSeparator();
            // Example: with the four fixed components (New, Hide, Rename, Quit) nItems is 4;
            // adding a separator and three window entries brings the count to 8.
            DOMDisplay.listCurrentWindows(windowMenu);
        }

        public void menuCanceled(MenuEvent e) {
        }

        public void menuDeselected(MenuEvent e) {
            int nItemsNow = windowMenu.getMenuComponentCount();
            // Removing at index nItems repeatedly deletes the separator and every added entry;
            // with the counts above this runs four times and leaves exactly the four fixed items.
            for (int i = 0; i < nItemsNow - nItems; i++) {
                windowMenu.remove(nItems);
            }
        }
    };

    private ActionListener newRunSetHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            String title = JOptionPane.showInputDialog(
                    frame,
                    "Window name:",
                    "DOMDisplay Run List " +
                            DOMDisplay.nextRunSetNumber);
            // A null title means the dialog was cancelled; a null from the duplicate check below
            // also abandons creation.
            if (title == null)
                return;
            title = DOMDisplay.checkForDuplicateTitle(frame, title);
            if (title == null)
                return;
            DOMDisplay.addRunSet(title);
        }
    };

    private ActionListener newSummaryDisplayHandler =
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String title = JOptionPane.showInputDialog(
                            frame,
                            "Window name:",
                            "DOMDisplay Summary Plots " +
                                    DOMDisplay.nextSummaryDisplayNumber);
                    if (title == null)
                        return;
                    title = DOMDisplay.checkForDuplicateTitle(frame, title);
                    if (title == null)
                        return;
                    DOMDisplay.addSummaryDisplay(title);
                }
            };

    private ActionListener newDOMByDOMDisplayHandler =
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String title = JOptionPane.showInputDialog(
                            frame,
                            "Window name:",
                            "DOM by DOM Plots " +
                                    DOMDisplay.nextDOMByDOMDisplayNumber);
                    if (title == null)
                        return;
                    title = DOMDisplay.checkForDuplicateTitle(frame, title);
                    if (title == null)
                        return;
                    DOMDisplay.addDOMByDOMDisplay(title);
                }
            };

    private ActionListener hideWindowHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Refuses when this would leave no visible window, since the menu bar lives in the
            // windows themselves and would no longer be reachable.
            if (DOMDisplay.nWindowsShowing() <= 1) {
                JOptionPane.showMessageDialog(
                        frame,
                        "Last window cannot be hidden!",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            frame.setVisible(false);
        }
    };

    private ActionListener renameWindowHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            String title = JOptionPane.showInputDialog(
                    frame,
                    "New window name:",
                    frame.getTitle());
            if (title == null)
                return;
            // The duplicate check receives this frame, and the code only goes on with a non-null
            // title.
            title = DOMDisplay.checkForDuplicateTitle(frame, title);
            if (title == null)
                return;
            frame.setTitle(title);
            // Called after the title is set, so the display window sees the new name when it
            // reacts.
            displayWindow.windowRenamed();
        }
    };

    private ActionListener quitHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Ends the whole JVM at once, closing every window together.
            System.exit(0);
        }
    };
}
