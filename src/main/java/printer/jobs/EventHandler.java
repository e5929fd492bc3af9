package printer.jobs;

import callback.ValueConsumer;

// The host's channel, handed in by the host.
public interface EventHandler {
    /**
     * Scan results arrive as "ScanResult" with a name and address map.
     */
    void send(String event, Object arguments, ValueConsumer reply);
}
