/*
 * Replays a text file of adverts through the plugin as a host app would, then prints the device
 * list. The path comes from the adverts system property. Each line is split on commas into
 * address, name and rssi, trimmed, and passed to every registered scan callback between startScan
 * and stopScan.
 */
package com.fenviria.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the host app on the adverts file named by -Dadverts; see README.md. */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void scan() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter =
                ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        AndroidBluetoothPlugin plugin = AndroidBluetoothPlugin.getInstance(activity);
        plugin.startScan();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("adverts")))) {
            // A line with fewer than three fields or a non-numeric rssi throws and fails the run,
            // and a name containing a comma is split apart.
            String[] fields = line.split(",");
            BluetoothDevice device = adapter.getRemoteDevice(fields[0].trim());
            shadowOf(device).setName(fields[1].trim());
            ScanResult advert = new ScanResult(device, null, Integer.parseInt(fields[2].trim()), 0);
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(0, advert);
            }
        }
        // Stopping leaves the list in place, so the printout holds every named device seen during
        // the replay.
        plugin.stopScan();
        System.out.println(plugin.getDevices());
    }
}
