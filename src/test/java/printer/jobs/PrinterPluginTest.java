package printer.jobs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Looper;

import device.NetworkPrinter;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PrinterPluginTest {
    // 2x1 PNG: a black pixel, then a white one
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAAAAADRSSBWAAAAC0lEQVR4nGNg+A8AAQIBAEK+vGgAAAAASUVORK5CYII=";
    final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    final PrinterPlugin plugin = new PrinterPlugin(RuntimeEnvironment.getApplication(), (event, arguments, reply) -> events.addAll(List.of(event, arguments)));

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static String text(byte[] bytes) {
        return new String(bytes, ISO_8859_1);
    }

    PrinterSession connect(int port, int commandSet) throws InterruptedException {
        plugin.connect(1, "127.0.0.1:" + port);
        PrinterSession session = PrinterSession.sessions[0];
        await(() -> session.getType() == commandSet);
        return session;
    }

    void runQueuedJobs() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectDetectsTheCommandSetOrGivesUp() throws Exception {
        PrinterSession escPos = connect(new NetworkPrinter(1).port(), 1);
        assertTrue(escPos.connected);
        PrinterSession tspl = connect(new NetworkPrinter(2).port(), 2);
        assertTrue(tspl.connected);

        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        PrinterSession quiet = connect(silent.getLocalPort(), 0);
        await(() -> quiet.step > 3 && !quiet.connected);
        assertFalse(quiet.connected);
        assertEquals(0, quiet.getType());
        assertTrue(((Socket) quiet.connection.device).isClosed());

        silent.close();
        PrinterSession refused = connect(silent.getLocalPort(), 0);
        runQueuedJobs();
        assertFalse(refused.connected);
        assertNull(refused.connection);
    }

    @Test
    public void queryStatusKeepsThePrintersReply() throws Exception {
        NetworkPrinter printer = new NetworkPrinter(1);
        PrinterSession session = connect(printer.port(), 1);
        plugin.queryStatus();
        await(() -> session.status == NetworkPrinter.STATUS);
        assertEquals(text(StatusRequest.of(1)) + text(StatusRequest.of(1)), text(printer.received()));
    }

    @Test
    public void taskExecutorRunsJobsInOrderOffTheCallingThread() throws Exception {
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        Thread caller = Thread.currentThread();
        for (int i = 0; i < 3; i++) {
            int n = i;
            TaskExecutor.getInstance().execute(() -> {
                if (n == 0) LockSupport.parkNanos(300_000_000);
                assertNotSame(caller, Thread.currentThread());
                order.add(n);
            });
        }
        runQueuedJobs();
        assertEquals(List.of(0, 1, 2), order);
    }

    @Test
    public void printsAReceipt() throws Exception {
        NetworkPrinter printer = new NetworkPrinter(1);
        connect(printer.port(), 1);
        plugin.print(Map.of(), List.of(Map.of("type", "text", "content", "Total", "align", 1, "weight", 1),
                Map.of("type", "barcode", "content", "12345678"), Map.of("type", "qrcode", "content", "https://x"),
                Map.of("type", "image", "content", PNG)));
        await(() -> printer.received().length == 20823);
        String got = text(printer.received());
        assertTrue(got.contains("\u001ba\u0001\u001b!\u0008Total\u001b!\u0000"));
        assertTrue(got.contains("\u001ba\u0000\u001dkI\u000812345678"));
        assertTrue(got.contains("\u001d(k\u0003\u00001C\u0004\u001d(k\u000c\u00001P0https://x\u001d(k\u0003\u00001Q0"));
        int row = got.indexOf("\u001dv0\u0000H\u0000\u0020\u0001") + 8; // 72 bytes a row, 288 rows
        assertEquals(row + 72 * 288, got.length());
        assertEquals(0xFF, got.charAt(row));
        assertEquals(0, got.charAt(row + 71));
    }

    @Test
    public void printsALabel() throws Exception {
        NetworkPrinter printer = new NetworkPrinter(2);
        connect(printer.port(), 2);
        plugin.print(Map.of("width", 40, "height", 30, "gap", 2), List.of(Map.of("type", "text", "content", "Name"),
                Map.of("type", "barcode", "content", "123"), Map.of("type", "qrcode", "content", "Q1"), Map.of("type", "image", "content", PNG)));
        String end = "PRINT 1,1\r\nSOUND 2,100\r\nCASHDRAWER 1,255,255\r\n";
        await(() -> text(printer.received()).endsWith(end));
        String got = text(printer.received());
        assertTrue(got.contains("SIZE 4030GAP 2DIRECTION 0,0\r\nSET RESPONSE ON\r\n"));
        assertTrue(got.contains("TEXT 0,0Name\"\r\nBARCODE 0,0123\"\r\nQRCODE 0,0Q1\"\r\n"));
        String bitmap = "BITMAP 0,0,38,152,0,";
        int row = got.indexOf(bitmap) + bitmap.length();
        assertEquals(0, got.charAt(row));
        assertEquals(0xFF, got.charAt(row + 37));
        assertEquals(row + 38 * 152, got.indexOf(end));
    }

    void detectAndPrint(DataInputStream sent, ThrowingRunnable reply) throws Throwable {
        byte[] query = new byte[3];
        sent.readFully(query);
        assertEquals(text(StatusRequest.of(1)), text(query));
        reply.run();
        await(() -> PrinterSession.sessions[0].getType() == 1);
        plugin.print(Map.of(), List.of(Map.of("type", "text", "content", "Hi")));
        runQueuedJobs();
        byte[] receipt = new byte[11];
        sent.readFully(receipt);
        assertEquals("\u001ba\u0000\u001b!\u0000Hi\u001b!\u0000", text(receipt));
    }

    @Test
    public void connectsOverBluetooth() throws Throwable {
        String mac = "00:11:22:33:44:55";
        plugin.connect(4, mac);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        detectAndPrint(new DataInputStream(shadowOf(socket).getOutputStreamSink()), () -> {
            shadowOf(socket).getInputStreamFeeder().write(NetworkPrinter.STATUS);
            shadowOf(socket).getInputStreamFeeder().flush();
        });
    }

    @Test
    public void connectsOverUsb() throws Throwable {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 7, 1, 2, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);

        plugin.connect(3, "/dev/bus/usb/001/003");
        runQueuedJobs();
        assertFalse(PrinterSession.sessions[0].connected);

        plugin.connect(3, usbDevice.getDeviceName());
        await(() -> PrinterSession.sessions[0].connected);
        UsbDeviceConnection connection = (UsbDeviceConnection) PrinterSession.sessions[0].connection.device;
        detectAndPrint(new DataInputStream(shadowOf(connection).getOutgoingDataStream()),
                () -> shadowOf(connection).writeIncomingData(new byte[]{NetworkPrinter.STATUS}));
    }

    @Test
    public void scanSendsEachDeviceFoundToTheHost() {
        plugin.startScan();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        ((ShadowBluetoothDevice) shadowOf(device)).setName("Printer");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ScanResult", Map.of("name", "Printer", "address", "00:11:22:33:44:66")), events);
    }
}
