/*
 * Keeps one open printer link as a closeable device plus its input and output streams. The base
 * connect opens a TCP socket from address. Subclasses override connect and reuse open, while
 * write, read and close act on whatever open stored.
 */
package connection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

// The network port, and the base of the other connections.
public class ConnectionSpec {
    public static final Object LOCK = new Object();
    public String address;
    public Object device;
    public InputStream input;
    public OutputStream output;

    public boolean connect() {
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(colon < 0 ? address : address.substring(0, colon),
                    colon < 0 ? 9100 : Integer.parseInt(address.substring(colon + 1))), 5000);
            return open(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            return false;
        }
    }

    protected boolean open(Closeable device, InputStream input, OutputStream output) {
        this.device = device;
        this.input = input;
        this.output = output;
        return true;
    }

    public void write(byte[] data) throws IOException {
        output.write(data);
        output.flush();
    }

    public int read(byte[] buffer) throws IOException {
        return input.read(buffer);
    }

    public void close() {
        try {
            ((Closeable) device).close();
        } catch (IOException ignored) {
        }
    }
}
