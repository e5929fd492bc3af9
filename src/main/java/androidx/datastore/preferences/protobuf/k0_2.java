package androidx.datastore.preferences.protobuf;

public final class k0_2 {
    // The status request of a command set: 1 ESC/POS real-time status (DLE EOT 1), 2 TSPL status (ESC ! ?).
    public static byte[] W(int commandSet) {
        return commandSet == 1 ? new byte[]{16, 4, 1} : new byte[]{27, 33, 63};
    }
}
