/*
 * Tests AndroidBluetoothPlugin on Robolectric's shadow Bluetooth stack: how it binds to an
 * activity, how it registers scan callbacks, and the device list it builds. Each test starts from
 * a fresh plugin with Bluetooth enabled. It pushes adverts straight into the plugin's registered
 * ScanCallbacks, then checks getDevices lines of the form "address, name, rssi".
 */
package com.fenviria.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBluetoothPluginTest {

    private static final String A = "00:11:22:33:44:01";
    private static final String B = "00:11:22:33:44:02";

    private Activity activity;
    private BluetoothAdapter adapter;
    private AndroidBluetoothPlugin plugin;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        plugin = firstInstance(activity);
    }

    private static AndroidBluetoothPlugin firstInstance(Activity activity) throws Exception {
        Field instance = AndroidBluetoothPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // getInstance keeps the first instance it made, so the static field is cleared by
        // reflection before each binding; otherwise a plugin from an earlier test would be
        // returned.
        instance.set(null, null);
        return AndroidBluetoothPlugin.getInstance(activity);
    }

    private Set<ScanCallback> callbacks() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    private ScanResult advert(String address, String name, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The advert has no scan record and a zero timestamp; only the device address, name and
        // rssi reach the asserted text.
        return new ScanResult(device, null, rssi, 0);
    }

    private void see(String address, String name, int rssi) {
        // Delivers to every callback the plugin has registered at this moment, so with none
        // registered the advert goes nowhere.
        for (ScanCallback callback : callbacks()) {
            callback.onScanResult(0, advert(address, name, rssi));
        }
    }

    @Test
    public void getInstanceBindsToTheFirstActivityOnly() {
        assertSame(plugin, AndroidBluetoothPlugin.getInstance(new Activity()));
    }

    @Test
    public void startScanRegistersOnceAndKeepsTheListWhileScanning() {
        plugin.startScan();
        see(A, "Tag", -60);
        plugin.startScan();
        // A second startScan while already scanning must neither add a callback nor clear what was
        // seen.
        assertEquals(1, callbacks().size());
        assertEquals(A + ", Tag, -60", plugin.getDevices());
    }

    @Test
    public void scanResultsKeepNamedDevicesByAddress() {
        plugin.startScan();
        see(A, "Old", -70);
        see(A, "New", -45);
        see(B, null, -50);
        // B only ever arrives with a null or empty name, so it must be left out, while A's entry
        // takes its latest name and rssi.
        see(B, "", -50);
        assertEquals(A + ", New, -45", plugin.getDevices());
    }

    @Test
    public void stopScanKeepsTheListUntilTheNextStart() {
        plugin.startScan();
        see(A, "Tag", -60);
        plugin.stopScan();
        assertTrue(callbacks().isEmpty());
        assertEquals(A + ", Tag, -60", plugin.getDevices());
        plugin.startScan();
        // Starting again empties the list, so getDevices gives an empty string rather than the
        // entry from the last scan.
        assertEquals("", plugin.getDevices());
    }

    @Test
    public void bluetoothOffRegistersNoCallbackUntilItIsOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        plugin.startScan();
        assertTrue(callbacks().isEmpty());
        // The plugin is rebound after the always-available flag is cleared, and once Bluetooth is
        // on, startScan must register exactly one callback.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        plugin = firstInstance(activity);
        shadowOf(adapter).setEnabled(true);
        plugin.startScan();
        assertEquals(1, callbacks().size());
    }

    @Test
    public void noBluetoothServiceMakesTheCallsDoNothing() throws Exception {
        // An activity with no Bluetooth service: startScan, stopScan and getDevices must all
        // return without throwing and leave nothing registered.
        plugin = firstInstance(new Activity() {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        });
        plugin.startScan();
        assertTrue(callbacks().isEmpty());
        plugin.stopScan();
        assertEquals("", plugin.getDevices());
    }

    @Test
    public void getDevicesListsABatchStrongestFirstOneALine() {
        plugin.startScan();
        for (ScanCallback callback : callbacks()) {
            callback.onBatchScanResults(Arrays.asList(advert(A, "Weak", -80), advert(B, "Strong", -40)));
        }
        // Entries are ordered by rssi descending, -40 before -80, and joined with newlines with
        // none trailing.
        assertEquals(B + ", Strong, -40\n" + A + ", Weak, -80", plugin.getDevices());
    }
}
