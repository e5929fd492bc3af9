/*
 * Drives the printer code as a host would and prints what happens instead of asserting it. It
 * opens the APK installer chooser, connects to a local ESC/POS test printer and then a local TSPL
 * one, prints the same items on each and queries status. It then simulates one Bluetooth scan hit
 * and dumps the bytes each printer received.
 */
package com.ralretra.ralretra_reports;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import device.NetworkPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import printer.jobs.PrinterPlugin;
import printer.jobs.PrinterSession;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part: run with `mvn -q test -Dtest=HostExample`. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Base64 image content, sent as the image item to both printers.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAAAAADRSSBWAAAAC0lEQVR4nGNg+A8AAQIBAEK+vGgAAAAASUVORK5CYII=";

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for about 10 s at most and returns silently on timeout, so the output
        // can show an unfinished state.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    }

    static String show(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // Printable ASCII 32..126 stays as text and every other byte becomes \xNN, so byte 27
        // shows as \x1b.
        for (byte b : bytes) s.append(b >= 32 && b < 127 ? String.valueOf((char) b) : String.format("\\x%02x", b));
        // Four or more identical escaped bytes in a row collapse to one followed by ..., which
        // shortens long image rows.
        String text = s.toString().replaceAll("(\\\\x[0-9a-f]{2})\\1{3,}", "$1...");
        // Text over 600 characters keeps only its first 480 and last 120 characters around " ...
        // ".
        return bytes.length + " bytes: " + (text.length() > 600 ? text.substring(0, 480) + " ... " + text.substring(text.length() - 120) : text);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = new File(activity.getFilesDir(), "update.apk");
        apk.createNewFile();
        activity.installApk(apk.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("installApk started " + chooser + " for " + chooser.getParcelableExtra(Intent.EXTRA_INTENT));

        PrinterPlugin plugin = new PrinterPlugin(activity, (event, arguments, reply) -> System.out.println("event " + event + " " + arguments));
        NetworkPrinter receipt = new NetworkPrinter(1);
        NetworkPrinter label = new NetworkPrinter(2);
        List<Map<String, Object>> items = List.of(
                Map.of("type", "text", "content", "Total 12.50", "align", 1, "weight", 1),
                Map.of("type", "barcode", "content", "12345678"),
                Map.of("type", "qrcode", "content", "https://example.com"),
                Map.of("type", "image", "content", PNG));

        // Type 1 selects the network connection, and the port comes from the test printer.
        plugin.connect(1, "127.0.0.1:" + receipt.port());
        PrinterSession session = PrinterSession.sessions[0];
        // getType stays 0 until the printer answers the detection query, so this wait ends once
        // the command set is known.
        waitFor(() -> session.getType() != 0);
        System.out.println("ESC/POS printer: connected " + session.connected + ", type " + session.getType());
        plugin.print(Map.of(), items);
        plugin.queryStatus();
        waitFor(() -> session.status != 0);
        System.out.println("status " + session.status);

        // Connecting again replaces the session in the single slot, so labelSession is a new
        // object while session still refers to the first one.
        plugin.connect(1, "127.0.0.1:" + label.port());
        PrinterSession labelSession = PrinterSession.sessions[0];
        waitFor(() -> labelSession.getType() != 0);
        System.out.println("TSPL printer: connected " + labelSession.connected + ", type " + labelSession.getType());
        plugin.print(Map.of("width", 40, "height", 30, "gap", 2), items);
        // The TSPL job ends with this line, so the wait ends once the whole job has arrived.
        waitFor(() -> new String(label.received()).endsWith("CASHDRAWER 1,255,255\r\n"));

        plugin.startScan();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) shadowOf(found)).setName("Receipt printer");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Running the main looper delivers the broadcast to the scan receiver.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("ESC/POS printer received " + show(receipt.received()));
        System.out.println("TSPL printer received " + show(label.received()));
        receipt.close();
        label.close();
    }
}
