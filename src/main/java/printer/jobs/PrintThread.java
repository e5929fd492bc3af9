package printer.jobs;

import java.io.IOException;

// Reads the printer's replies: the first names its command set, each later one is its status.
public final class PrintThread extends Thread {
    /**
     * Volatile so another thread can stop the loop; it is checked only between reads.
     */
    public volatile boolean running = true;
    private final PrinterSession session;

    public PrintThread(PrinterSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        // Each reply is one status byte
        byte[] reply = new byte[1];
        while (running) {
            try {
                // End of stream, an empty read or a read error ends the thread for good.
                if (session.connection.read(reply) < 1) return;
            } catch (IOException e) {
                return;
            }
            // The first byte only signals an answer. The set comes from which query was last sent,
            // compared by reference, so query must hold one of the session's own arrays. Anything
            // else leaves 0, and the next reply is tested again.
            if (session.commandSet == 0) {
                byte[] query = session.query;
                session.commandSet = query == session.escPosQuery ? 1 : query == session.tsplQuery ? 2 : query == session.cpclQuery ? 3 : 0;
            } else {
                // Stored unsigned, 0..255.
                session.status = reply[0] & 0xFF;
            }
        }
    }
}
