/*
 * Robolectric test of BluetoothNpSettingActivity against a StandInHelmet reached through the
 * shadowed Bluetooth radio and device. MainActivity is started first so permissions, Bluetooth and
 * the first scan are in place, then the setting screen is built straight from an intent carrying
 * the device name and serial. The test queries the helmet and checks where its alarm and emergency
 * values land in the form. It checks that a blank threshold is refused with a toast, then submits
 * new values and reads them back from the helmet.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.content.Intent;
import android.widget.EditText;

import com.ixnedor.wisdomsite_helmet_setting.standin.HelmetDeviceShadow;
import com.ixnedor.wisdomsite_helmet_setting.standin.HelmetRadioShadow;
import com.ixnedor.wisdomsite_helmet_setting.standin.Phone;
import com.ixnedor.wisdomsite_helmet_setting.standin.StandInHelmet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HelmetRadioShadow.class, HelmetDeviceShadow.class})
public class BluetoothNpSettingActivityTest {

    @Test
    public void queriesAndSubmitsTheThresholds() throws Exception {
        StandInHelmet helmet = StandInHelmet.inRange("jz_2001_N01", "00:11:22:33:44:21");
        // The helmet's stored values; after the query, 120 must appear in the threshold field and
        // 80 in the password field.
        helmet.settings.put("alarm", 80).put("emergency", 120);
        ActivityController<MainActivity> main = Phone.startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothNpSettingActivity.class)
                .putExtra("deviceName", "jz_2001_N01").putExtra("deviceSn", "2001");
        ActivityController<BluetoothNpSettingActivity> controller =
                Robolectric.buildActivity(BluetoothNpSettingActivity.class, intent).setup();
        final BluetoothNpSettingActivity screen = controller.get();
        assertEquals("jz_2001_N01 蓝牙设置", Phone.text(screen, R.id.titleTextView));
        // The form is only made visible once pairing and connection succeed, so the query button
        // is clicked only after that.
        assertTrue(Phone.waitFor(() -> Phone.shows(screen, R.id.bluetoothSettingLayout)));

        screen.findViewById(R.id.QueryButton).performClick();
        assertTrue(Phone.waitFor(() -> Phone.text(screen, R.id.linkThresholdEditText).equals("120")));
        assertEquals("80", Phone.text(screen, R.id.linkPasswordEditText));
        // The port is not set by this test, so 8001 is the helmet's own value.
        assertEquals("8001", Phone.text(screen, R.id.linkPortEditText));

        ((EditText) screen.findViewById(R.id.linkThresholdEditText)).setText(" ");
        screen.findViewById(R.id.submitButton).performClick();
        assertEquals("应急阈值不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.linkPasswordEditText)).setText("90");
        ((EditText) screen.findViewById(R.id.linkThresholdEditText)).setText("130");
        screen.findViewById(R.id.submitButton).performClick();
        // A valid submit closes the screen, so the helmet's values are read only after the write
        // has gone through.
        assertTrue(Phone.waitFor(screen::isFinishing));
        assertEquals(90, helmet.settings.getInt("alarm"));
        assertEquals(130, helmet.settings.getInt("emergency"));
        // The setting screen is destroyed before MainActivity, which was started first.
        controller.destroy();
        main.destroy();
    }
}
