/*
 * Shows messages in a read-only styled text pane, with one style for each severity. Each add
 * method wraps its text and style in an Updater and queues it on the Swing event thread, which
 * appends it to the document. Because clear goes through the same queue, calls take effect in the
 * order they were made.
 */
package icecube.display;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Read-only text pane showing error, warning and info messages in
 * different styles.
 */
public class ErrorField extends JTextPane {

    /**
     * The pane's own document, so styles added to it shape the text shown.
     */
    StyledDocument doc;
    Style errorStyle;
    Style warningStyle;
    Style infoStyle;

    /**
     * Constructor
     */
    public ErrorField() {

        super();
        doc = (StyledDocument) this.getDocument();
        // Each style has no parent (null), so each sets its own 10-point size; only the error
        // style sets a background.
        errorStyle = doc.addStyle("ErrorStyle", null);
        StyleConstants.setFontSize(errorStyle, 10);
        StyleConstants.setForeground(errorStyle, Color.RED);
        StyleConstants.setBackground(errorStyle, Color.YELLOW);
        warningStyle = doc.addStyle("WarningStyle", null);
        StyleConstants.setFontSize(warningStyle, 10);
        StyleConstants.setForeground(warningStyle, Color.BLUE);
        infoStyle = doc.addStyle("InfoStyle", null);
        StyleConstants.setFontSize(infoStyle, 10);
        StyleConstants.setForeground(infoStyle, Color.BLACK);
        // Only the user is blocked; the code still changes text through the document.
        this.setEditable(false);
    }

    /**
     * Carries one message and its style to the event thread.
     */
    private class Updater implements Runnable {

        String text;
        Style style;

        public Updater(String text, Style style) {
            this.text = text;
            this.style = style;
        }

        public void run() {
            try {
                // Inserting at the current length appends the text as given, with no separator, so
                // callers supply any line break; moving the caret to the new end scrolls to the
                // latest message.
                doc.insertString(doc.getLength(), text, style);
                setCaretPosition(doc.getLength());
            } catch (Exception exc) {
            }
        }
    }
    /**
     * Add error message to field
     **/
    public synchronized void addErrorMessage(String text) {
        try {
            // invokeLater returns at once; the text appears later on the event thread.
            EventQueue.invokeLater(new Updater(text, errorStyle));
        } catch (Exception exc) {
        }
    }
    /**
     * Add warning message to field
     **/
    public synchronized void addWarningMessage(String text) {
        try {
            EventQueue.invokeLater(new Updater(text, warningStyle));
        } catch (Exception exc) {
        }
    }
    /**
     * Add info message to field
     **/
    public synchronized void addMessage(String text) {
        try {
            EventQueue.invokeLater(new Updater(text, infoStyle));
        } catch (Exception exc) {
        }
    }
    /**
     * Clear all messages from error field
     **/
    public synchronized void clear() {
        // Queued like the add methods, so messages queued earlier are inserted before the clear.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    doc.remove(0, doc.getLength());
                } catch (Exception exc) {
                }
            }
        });
    }
}
