/*
 * Robolectric tests of MainActivity's start-up gates and its row updates. A missing permission
 * leads to a request for six permissions, and a single denial closes the screen. Bluetooth
 * switched off leads to an enable request, and the scan starts only from that request's result.
 * Device states sent through InfoInteractionControl must reach the matching rows of the list.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.ixnedor.wisdomsite_helmet_setting.standin.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void missingPermissionAsksForTheListAndADenialCloses() {
        // No permissions are granted here, so setup asks for the whole list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Asking alone does not close the screen; only the answer can.
        assertFalse(main.isFinishing());

        // Any one denial closes it; here only the fourth entry, BLUETOOTH_ADMIN, is -1, which
        // Android uses for denied, against 0 for granted.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0, -1, 0, 0});
        assertTrue(main.isFinishing());
        controller.destroy();
    }

    @Test
    public void bluetoothOffIsAskedOnAndItsResultStartsTheScan() {
        // Permissions are granted but Bluetooth is left off, so setup asks to enable it and does
        // not scan yet.
        Phone.grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult enable = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Bluetooth is turned on before the OK result is delivered, as it would be after the user
        // agreed.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(controller.get()).receiveResult(enable.intent, Activity.RESULT_OK, new Intent());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        controller.destroy();
    }

    @Test
    public void deviceStatesReachTheirRows() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The scan state adds the row with no label; the next call updates that same row instead
        // of adding another.
        InfoInteractionControl.getControl().sendDeviceState("jz_1001_A01", "1001", "", InfoInteractionControl.STATE_SCAN);
        // 1572864 bytes is 1.5 × 1048576, shown as 1.50 MB.
        InfoInteractionControl.getControl().sendDeviceState("jz_1001_A01", "1001", "1572864", InfoInteractionControl.STATE_DOWNING);
        // An empty size shows as 0 B, and a new serial adds a second row.
        InfoInteractionControl.getControl().sendDeviceState("jz_1002_B02", "1002", "", InfoInteractionControl.STATE_DOWNING);
        assertEquals(Arrays.asList("jz_1001_A01 下载进度：1.50 MB", "jz_1002_B02 下载进度：0 B"), Phone.rows(controller.get()));
        controller.destroy();
    }
}
