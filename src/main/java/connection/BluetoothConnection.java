/*
 * Connects to the session's Bluetooth device over an RFCOMM socket and hands the socket's streams
 * to the base class, which then writes, reads and closes through them.
 */
package connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import printer.jobs.PrinterSession;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothConnection extends ConnectionSpec {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public boolean connect() {
        address = PrinterSession.sessions[0].address;
        try {
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            return open(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            // A socket failure returns false instead of throwing and leaves the streams unset.
            return false;
        }
    }
}
