package icecube.display;

/**
 * Something that tells long-running readers when to abandon their work.
 * It may be polled from any thread.
 */
public interface Stopper {

    /**
     * True once the current work must be abandoned.
     */
    public boolean getAbortFlag();
}
