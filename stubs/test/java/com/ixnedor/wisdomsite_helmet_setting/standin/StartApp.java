/*
 * The app's start under Robolectric (run by the README's start command, skipped by `mvn test`):
 * MainActivity on a phone with the permissions granted and Bluetooth on, two stand-in helmets and
 * one other device in range. It lets the scan finish, prints what the main screen shows, and ends
 * the activity so that the app's threads stop.
 */
package com.ixnedor.wisdomsite_helmet_setting.standin;

import com.ixnedor.wisdomsite_helmet_setting.MainActivity;
import com.ixnedor.wisdomsite_helmet_setting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HelmetRadioShadow.class, HelmetDeviceShadow.class})
public class StartApp {

    @Test
    public void showMainScreen() {
        StandInHelmet.inRange("jz_1001_A01", "00:11:22:33:44:01");
        StandInHelmet.inRange("jz_1002_B02", "00:11:22:33:44:02");
        HelmetRadioShadow.radio().add("Phone-8812", "00:11:22:33:44:03");
        ActivityController<MainActivity> main = Phone.startMain();
        System.out.println("== main screen ==");
        System.out.println("button: " + main.get().<android.widget.Button>findViewById(R.id.actionButton).getText());
        for (String row : Phone.rows(main.get())) {
            System.out.println("row: " + row);
        }
        System.out.println("loading view (扫描中...) shows: " + Phone.shows(main.get(), R.id.scanLoadingView));
        System.out.println("error view (未发现设备) shows: " + Phone.shows(main.get(), R.id.scanErrorView));
        main.destroy();
    }
}
