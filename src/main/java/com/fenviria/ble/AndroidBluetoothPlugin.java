/*
 * Wraps Android Bluetooth LE scanning in one shared object that collects nearby named devices and
 * reports them as text. startScan clears the device map and registers the callback. Each scan
 * result, single or batched, goes through handleResult, which adds or updates an entry keyed by
 * address under the map's lock. getDevices copies the entries under the same lock, sorts them by
 * signal strength and formats them. stopScan unregisters the same callback object.
 */
package com.fenviria.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidBluetoothPlugin {

    /**
     * Created once from the first Activity passed in; later getInstance calls ignore their
     * argument.
     */
    private static AndroidBluetoothPlugin instance;

    private final BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;

    private final Map<String, DeviceInfo> devices = new HashMap<>();
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) {
                handleResult(r);
            }
        }
    };

    /**
     * If the Bluetooth service or adapter is missing, adapter and scanner stay null, and startScan
     * and stopScan then return without doing anything.
     */
    private AndroidBluetoothPlugin(Activity activity) {
        BluetoothManager manager =
                (BluetoothManager) activity.getSystemService(Activity.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = null;
        BluetoothLeScanner bluetoothLeScanner = null;
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
            if (bluetoothAdapter != null) {
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
        }
        this.adapter = bluetoothAdapter;
        this.scanner = bluetoothLeScanner;
    }

    public static AndroidBluetoothPlugin getInstance(Activity activity) {
        if (instance == null) {
            instance = new AndroidBluetoothPlugin(activity);
        }
        return instance;
    }

    public void startScan() {
        // The scanner is fetched again on every start because getBluetoothLeScanner returns null
        // while Bluetooth is off. Short-circuiting means the assignment only runs after the
        // earlier checks pass.
        if (adapter == null || !adapter.isEnabled() || scanning
                || (scanner = adapter.getBluetoothLeScanner()) == null) {
            return;
        }
        // Clearing before the scan starts drops devices seen in the previous scan, so the list
        // reflects only the current one.
        synchronized (devices) {
            devices.clear();
        }
        scanner.startScan(scanCallback);
        scanning = true;
    }

    public void stopScan() {
        if (scanner == null || !scanning) {
            return;
        }
        scanner.stopScan(scanCallback);
        scanning = false;
    }

    private void handleResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (device == null) {
            return;
        }
        String name = device.getName();
        // Devices without a name are skipped and never appear in getDevices.
        if (name == null || name.isEmpty()) {
            return;
        }

        String address = device.getAddress();
        int rssi = result.getRssi();

        // The lock lets getDevices read a consistent map while results are being added.
        synchronized (devices) {
            DeviceInfo info = devices.get(address);
            if (info == null) {
                devices.put(address, new DeviceInfo(address, name, rssi));
            } else {
                info.name = name;
                info.rssi = rssi;
            }
        }
    }

    public String getDevices() {
        synchronized (devices) {
            if (devices.isEmpty()) {
                // Callers get an empty string, not an empty line, when nothing has been seen.
                return "";
            }
            List<DeviceInfo> list = new ArrayList<>(devices.values());
            // Strongest signal first
            Collections.sort(list, new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo a, DeviceInfo b) {
                    // Arguments are reversed to sort in descending order, so -40 dBm sorts before
                    // -70 dBm.
                    return Integer.compare(b.rssi, a.rssi);
                }
            });

            // Output has one "address, name, rssi" line per device, separated by newlines with no
            // trailing newline.
            StringBuilder sb = new StringBuilder();
            for (DeviceInfo info : list) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(info.address)
                  .append(", ")
                  .append(info.name)
                  .append(", ")
                  .append(info.rssi);
            }
            return sb.toString();
        }
    }

    /**
     * The address is fixed because it is the map key; the name and RSSI change as new results
     * arrive.
     */
    private static class DeviceInfo {
        final String address;
        String name;
        int rssi;

        DeviceInfo(String address, String name, int rssi) {
            this.address = address;
            this.name = name;
            this.rssi = rssi;
        }
    }
}
