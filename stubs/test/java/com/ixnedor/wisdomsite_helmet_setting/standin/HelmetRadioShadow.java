/*
 * Stand-in for the phone's Bluetooth radio (a Robolectric shadow of BluetoothAdapter): while the
 * adapter is discovering it reports every device in range with ACTION_FOUND, then ends the scan
 * with ACTION_DISCOVERY_FINISHED, as a real radio does after startDiscovery.
 */
package com.ixnedor.wisdomsite_helmet_setting.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothAdapter.class)
public class HelmetRadioShadow extends ShadowBluetoothAdapter {
    private final List<BluetoothDevice> inRange = new ArrayList<>();

    public static HelmetRadioShadow radio() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter());
    }

    /** Puts a classic device with this name in range of the next scans. */
    public BluetoothDevice add(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        inRange.add(device);
        return device;
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isDiscovering()) {
                    return;
                }
                Context context = RuntimeEnvironment.getApplication();
                for (BluetoothDevice device : inRange) {
                    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
                }
                cancelDiscovery();
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        });
        return started;
    }
}
