package icecube.display;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JOptionPane;

/**
 * Shows a message dialog from any thread. On the event thread it is shown
 * at once; from other threads it is posted to the event thread, so a worker
 * thread never waits for the user (or for an event thread that waits for
 * the worker).
 */
class ShowMessageDialog implements Runnable {

    private Component parent;
    private Object message;
    private String title;
    private int messageType;

    public ShowMessageDialog(Component parent, Object message, String title,
			     int messageType) {
	this.parent = parent;
	this.message = message;
	this.title = title;
	this.messageType = messageType;
	if (EventQueue.isDispatchThread()) run();
	else EventQueue.invokeLater(this);
    }

    public void run() {
	JOptionPane.showMessageDialog(parent, message, title, messageType);
    }
}
