/*
 * Entry point the host calls. connect stores a new session in the single shared slot and queues
 * its start. print and queryStatus queue jobs on the one TaskExecutor, and startScan reports each
 * discovered Bluetooth device back as a name and address map.
 */
package printer.jobs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PrinterPlugin {
    public final Context context;
    public final EventHandler eventHandler;

    public PrinterPlugin(Context context, EventHandler eventHandler) {
        this.context = context;
        this.eventHandler = eventHandler;
    }

    public void startScan() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                HashMap<String, String> result = new HashMap<>();
                result.put("name", device.getName());
                result.put("address", device.getAddress());
                // The tests see this map reach the host as a ScanResult event.
                new PrintTask(result, PrinterPlugin.this, 0, false).run();
            }
        }, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // The receiver is registered first so that no discovery result is missed.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    public void connect(int printerType, String address) {
        PrinterSession session = new PrinterSession();
        session.printerType = printerType;
        session.address = address;
        session.context = context;
        PrinterSession.sessions[0] = session;
        // The start runs on a TaskExecutor thread, so connect returns before the link is open;
        // callers poll the session's fields.
        TaskExecutor.getInstance().execute(new StartTask(this, 0));
    }

    public void print(Map<String, Object> settings, List<Map<String, Object>> items) {
        TaskExecutor.getInstance().execute(new PrintTask(this, settings, items));
    }

    public void queryStatus() {
        TaskExecutor.getInstance().execute(new StartTask(this, 1));
    }
}
