// Stand-in for a network printer (a device): listens on 127.0.0.1, records every byte it receives and
// answers only its own command set's status request, with one status byte.
package device;

import printer.jobs.StatusRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class NetworkPrinter {
    public static final int STATUS = 0x12;
    private final ServerSocket server;
    private final byte[] request;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public NetworkPrinter(int commandSet) throws IOException {
        request = StatusRequest.of(commandSet);
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(this::serve).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                int matched = 0;
                for (int b = in.read(); b >= 0; b = in.read()) {
                    synchronized (this) {
                        received.write(b);
                    }
                    matched = (byte) b == request[matched] ? matched + 1 : (byte) b == request[0] ? 1 : 0;
                    if (matched == request.length) {
                        client.getOutputStream().write(STATUS);
                        matched = 0;
                    }
                }
            } catch (IOException e) {
                // closed, or the connection broke
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
