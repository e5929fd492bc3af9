/*
 * Runs session work on the first entry of PrinterSession.sessions. Kind 0 opens a connection
 * chosen by the session's printer type, and any other kind sends a status request that fits the
 * session type. After a successful connection, the session's PrintThread is started, step is set
 * to 1 and a MessageTask(4, session) is queued on the shared TaskExecutor.
 */
package printer.jobs;

import connection.BluetoothConnection;
import connection.ConnectionSpec;
import connection.NullConnection;
import connection.UsbConnection;
import mapping.EnumMapper;
import tasks.MessageTask;

public final class StartTask implements Runnable {
    public final int kind;

    @Override
    public final void run() {
        int kind = this.kind;
        if (kind != 0) {
            PrinterSession[] sessions = PrinterSession.sessions;
            // Types 1 and 2 send the matching StatusRequest, type 3 sends 12 zero bytes, and other
            // types send nothing.
            if (sessions[0].getType() == 1) {
                sessions[0].sendBytes(StatusRequest.of(1));
            } else if (sessions[0].getType() == 2) {
                sessions[0].sendBytes(StatusRequest.of(2));
            } else if (sessions[0].getType() == 3) {
                sessions[0].sendBytes(new byte[12]);
            }
        } else {
            PrinterSession[] sessions = PrinterSession.sessions;
            PrinterSession session = sessions[0];
            // connected is cleared first, so it stays false until a connect call succeeds.
            session.connected = false;
            int code = EnumMapper.toCode(session.printerType);
            // Code 0 connects to the session's stored address, 2 uses USB and 3 uses Bluetooth;
            // other codes leave connected false.
            if (code == 0) {
                String address = session.address;
                ConnectionSpec connectionSpec = new ConnectionSpec();
                connectionSpec.address = address;
                session.connection = connectionSpec;
                session.connected = sessions[0].connection.connect();
            } else if (code != 1) {
                if (code == 2) {
                    UsbConnection usbConnection = new UsbConnection();
                    session.connection = usbConnection;
                    session.connected = usbConnection.connect();
                } else if (code == 3) {
                    BluetoothConnection bluetoothConnection = new BluetoothConnection();
                    session.connection = bluetoothConnection;
                    session.connected = bluetoothConnection.connect();
                }
            } else {
                new NullConnection();
                throw null;
            }
            if (session.connected) {
                session.printThread = new PrintThread(session);
                session.printThread.start();
                session.step = 1;
                TaskExecutor.getInstance().execute(new MessageTask(4, session));
            } else if (session.connection != null) {
                session.connection = null;
            }
        }
    }

    public StartTask(PrinterPlugin plugin, int kind) {
        this.kind = kind;
    }
}
