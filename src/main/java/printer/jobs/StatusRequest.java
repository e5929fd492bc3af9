package printer.jobs;

public final class StatusRequest {
    // The status request of a command set: 1 ESC/POS real-time status (DLE EOT 1), 2 TSPL status (ESC ! ?).
    public static byte[] of(int commandSet) {
        // Any value but 1 gives the TSPL request, 3 included.
        return commandSet == 1 ? new byte[]{16, 4, 1} : new byte[]{27, 33, 63};
    }
}
