/*
 * State of the one current printer: its address and type, the open connection, the reader thread,
 * the detection step, the answered command set and the last status byte. sendBytes writes through
 * the connection under a global lock, and only while connected.
 */
package printer.jobs;

import android.content.Context;

import connection.ConnectionSpec;

import java.io.IOException;
import java.util.Vector;

public final class PrinterSession {
    /**
     * One slot only; each connect overwrites it.
     */
    public static PrinterSession[] sessions = new PrinterSession[1];

    public volatile boolean connected;
    // 1 network, 2 unsupported, 3 USB, 4 Bluetooth
    public int printerType;
    public String address;
    public Context context;
    public ConnectionSpec connection;
    public PrintThread printThread;
    public volatile int step;
    // The command set the printer answered: 0 until it answers, then 1 ESC/POS, 2 TSPL, 3 CPCL.
    public volatile int commandSet;
    /**
     * Must refer to one of the three arrays below, because PrintThread identifies the command set
     * by reference.
     */
    public volatile byte[] query;
    public final byte[] escPosQuery = StatusRequest.of(1);
    public final byte[] tsplQuery = StatusRequest.of(2);
    public final byte[] cpclQuery = {27, 104};
    public volatile int status;

    public int getType() {
        return commandSet;
    }

    public void sendBytes(byte[] data) {
        if (!connected) return;
        synchronized (ConnectionSpec.LOCK) {
            try {
                connection.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendBuffer(Vector<Byte> buffer) {
        byte[] data = new byte[buffer.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = buffer.get(i);
        }
        sendBytes(data);
    }
}
