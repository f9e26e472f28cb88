/*
 * Stand-in for the phone that runs the app under Robolectric: its user grants the permissions and
 * turns Bluetooth on, starts MainActivity, lets the main looper run while the app's own threads
 * work, and reads the rows the main screen shows.
 */
package com.ixnedor.wisdomsite_helmet_setting.standin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixnedor.wisdomsite_helmet_setting.MainActivity;
import com.ixnedor.wisdomsite_helmet_setting.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts MainActivity with the permissions granted and Bluetooth on, and lets its scan run. */
    public static ActivityController<MainActivity> startMain() {
        grantPermissions();
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main;
    }

    /** Runs the main looper, including frames, until nothing more is due now. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper while the app's threads work, until the condition holds or 10 s pass. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            settle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(1);
        }
        return false;
    }

    /** Each row of the device list as "name label", as laid out on the screen. */
    public static List<String> rows(Activity main) {
        settle();
        RecyclerView list = main.findViewById(R.id.helmetDeviceRecyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add((((TextView) row.findViewById(R.id.helmetDeviceTextView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.helmetDeviceStateTextView)).getText()).trim());
        }
        return rows;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
