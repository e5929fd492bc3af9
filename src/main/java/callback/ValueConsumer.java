package callback;

// Handed in by the host.
public interface ValueConsumer {
    /**
     * PrintTask kind 8 passes its value here unchanged.
     */
    void accept(Object value);
}
