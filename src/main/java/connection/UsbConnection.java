/*
 * Talks to a USB printer that is looked up by its device name from the session. connect claims
 * interface 0, picks that interface's bulk endpoints and prepares a request on the IN endpoint.
 * Writes are blocking bulk transfers, reads queue that request and wait for it, and close releases
 * both.
 */
package connection;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import printer.jobs.PrinterSession;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class UsbConnection extends ConnectionSpec {
    private UsbEndpoint out;
    private UsbRequest request;

    @Override
    public boolean connect() {
        PrinterSession session = PrinterSession.sessions[0];
        address = session.address;
        UsbManager manager = (UsbManager) session.context.getSystemService(Context.USB_SERVICE);
        // The device list is keyed by device name, so the address must look like
        // /dev/bus/usb/001/002; an unknown name gives false.
        UsbDevice usbDevice = manager.getDeviceList().get(address);
        if (usbDevice == null) return false;
        UsbInterface usbInterface = usbDevice.getInterface(0);
        UsbDeviceConnection connection = manager.openDevice(usbDevice);
        if (connection == null || !connection.claimInterface(usbInterface, true)) return false;
        UsbEndpoint in = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Only bulk endpoints count; if several share a direction, the last one found wins.
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) out = endpoint;
            else in = endpoint;
        }
        request = new UsbRequest();
        request.initialize(connection, in);
        device = connection;
        return true;
    }

    @Override
    public void write(byte[] data) throws IOException {
        // A negative transfer result, which also covers the 5000 ms timeout, becomes an
        // IOException.
        if (((UsbDeviceConnection) device).bulkTransfer(out, data, data.length, 5000) < 0) throw new IOException("USB write failed");
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(buffer);
        // Fails when the request cannot be queued or when requestWait returns some other request;
        // the buffer's position after completion is the number of bytes read.
        if (!request.queue(bytes) || ((UsbDeviceConnection) device).requestWait() != request) throw new IOException("USB read failed");
        return bytes.position();
    }

    @Override
    public void close() {
        request.close();
        ((UsbDeviceConnection) device).close();
    }
}
