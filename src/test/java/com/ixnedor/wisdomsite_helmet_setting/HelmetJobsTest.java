/*
 * End-to-end Robolectric tests of the helmet flows: scanning on the main screen, tapping a row to
 * open BluetoothSettingActivity, pairing, querying and submitting settings, and reconnecting after
 * a dropped link. Each test puts a StandInHelmet in range of the shadowed radio and starts
 * MainActivity through Phone. It then drives the screens by clicks while Phone.waitFor runs the
 * main looper until the app's background threads show their result on screen. Every controller a
 * test starts is kept in a list and destroyed, newest first, after the test.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.ixnedor.wisdomsite_helmet_setting.standin.HelmetDeviceShadow;
import com.ixnedor.wisdomsite_helmet_setting.standin.HelmetRadioShadow;
import com.ixnedor.wisdomsite_helmet_setting.standin.Phone;
import com.ixnedor.wisdomsite_helmet_setting.standin.StandInHelmet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HelmetRadioShadow.class, HelmetDeviceShadow.class})
public class HelmetJobsTest {
    // The helmet name every test uses; the deviceSn extra the row sends for it is checked as 1001.
    private static final String NAME = "jz_1001_A01";

    // Controllers in the order they were started; endActivities destroys them in reverse.
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ActivityController<MainActivity> main;
    // The intent MainActivity asked to start for REQUEST_SETTING_BT, kept so a test can later hand
    // MainActivity the result for it.
    private Intent settingRequest;

    @After
    public void endActivities() {
        // Newest first, so the setting screen is gone before MainActivity, which started it, is
        // destroyed.
        Collections.reverse(started);
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
    }

    // startMain settles the looper, so the first scan has already run and listed this helmet when
    // the method returns.
    private StandInHelmet helmetAndStart() {
        StandInHelmet helmet = StandInHelmet.inRange(NAME, "00:11:22:33:44:01");
        main = Phone.startMain();
        started.add(main);
        return helmet;
    }

    /** Taps the first row and starts the screen MainActivity asked for. */
    private BluetoothSettingActivity openFirstRow() {
        RecyclerView list = main.get().findViewById(R.id.helmetDeviceRecyclerView);
        list.getChildAt(0).performClick();
        // Tapping a row must stop any running discovery before the setting screen is opened.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Robolectric does not launch started activities, so the test takes MainActivity's request
        // and builds the setting screen from its intent.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SETTING_BT, request.requestCode);
        settingRequest = request.intent;
        ActivityController<BluetoothSettingActivity> setting =
                Robolectric.buildActivity(BluetoothSettingActivity.class, settingRequest).setup();
        started.add(setting);
        return setting.get();
    }

    private BluetoothSettingActivity openConnected() throws Exception {
        final BluetoothSettingActivity setting = openFirstRow();
        // The form only turns visible after pairing and connection succeed, so callers get a
        // connected screen.
        assertTrue(Phone.waitFor(() -> Phone.shows(setting, R.id.bluetoothSettingLayout)));
        return setting;
    }

    private void query(final BluetoothSettingActivity setting) throws Exception {
        setting.findViewById(R.id.QueryButton).performClick();
        // The version text is filled by the query answer, so a non-empty value means the reply has
        // arrived and the form is populated.
        assertTrue(Phone.waitFor(() -> Phone.text(setting, R.id.linkVerText).length() > 0));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void scanListsJzClassicHelmetsOncePerAddressAndScansAgain() {
        HelmetRadioShadow radio = HelmetRadioShadow.radio();
        StandInHelmet.inRange(NAME, "00:11:22:33:44:01");
        // Same name and address as the helmet already in range, so the scan reports it twice and
        // the list must still show one row.
        radio.add(NAME, "00:11:22:33:44:01");
        radio.add("jz_1002", "00:11:22:33:44:02");
        radio.add("Phone-8812_X", "00:11:22:33:44:03");
        BluetoothDevice lowEnergy = radio.add("jz_1004_D04", "00:11:22:33:44:04");
        ((ShadowBluetoothDevice) Shadow.extract(lowEnergy)).setType(BluetoothDevice.DEVICE_TYPE_LE);
        main = Phone.startMain();
        started.add(main);
        // startMain already ran the first scan, so the single row and the hidden loading and error
        // views are its result.
        assertEquals(Arrays.asList(NAME), Phone.rows(main.get()));
        assertFalse(Phone.shows(main.get(), R.id.scanLoadingView));
        assertFalse(Phone.shows(main.get(), R.id.scanErrorView));

        // The action button starts a new scan; running the looper one task at a time lets the test
        // catch the loading view while it is up, which a single settle would run past.
        main.get().findViewById(R.id.actionButton).performClick();
        boolean loadingShown = false;
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            loadingShown |= Phone.shows(main.get(), R.id.scanLoadingView);
        }
        assertTrue(loadingShown);
        assertFalse(Phone.shows(main.get(), R.id.scanLoadingView));
        // The rescan leaves one row for the helmet rather than adding a second.
        assertEquals(Arrays.asList(NAME), Phone.rows(main.get()));
    }

    @Test
    public void scanWithNoHelmetShowsTheErrorView() {
        // Only a non-helmet device is in range, so the scan ends with no rows and the error view
        // shown.
        HelmetRadioShadow.radio().add("Phone-8812_X", "00:11:22:33:44:03");
        main = Phone.startMain();
        started.add(main);
        assertEquals(Collections.emptyList(), Phone.rows(main.get()));
        assertTrue(Phone.shows(main.get(), R.id.scanErrorView));
    }

    @Test
    public void openDuringAScanStopsItPairsWithPin0000ShowsTheFormAndBackCloses() throws Exception {
        StandInHelmet helmet = helmetAndStart();
        // the radio is still discovering while the row is tapped
        assertTrue(BluetoothAdapter.getDefaultAdapter().startDiscovery());
        BluetoothSettingActivity setting = openConnected();
        assertEquals("1001", setting.getIntent().getStringExtra("deviceSn"));
        assertEquals(NAME + " 蓝牙设置", Phone.text(setting, R.id.titleTextView));
        HelmetDeviceShadow device = Shadow.extract(helmet.device);
        assertEquals(BluetoothDevice.BOND_BONDED, helmet.device.getBondState());
        // The device shadow ends the bond as BONDED only when the app confirms the pairing request
        // and sets the helmet's pin, here 0000.
        assertArrayEquals("0000".getBytes(), device.getPin());
        // The bond result is sent back to the main list and shown as the row's state text.
        assertEquals(Arrays.asList(NAME + " 绑定完成"), Phone.rows(main.get()));

        setting.findViewById(R.id.backButton).performClick();
        assertTrue(setting.isFinishing());
    }

    @Test
    public void failedBondShowsReconnectWhichPairsAgain() throws Exception {
        StandInHelmet helmet = helmetAndStart();
        // The app still answers with 0000, so the mismatch ends the bond as BOND_NONE.
        helmet.pin = "1234";
        final BluetoothSettingActivity setting = openFirstRow();
        // On a failed bond the action button is shown as reconnect and the form stays hidden.
        assertTrue(Phone.waitFor(() -> Phone.shows(setting, R.id.actionButton)));
        assertEquals("重新连接", Phone.text(setting, R.id.actionButton));
        assertFalse(Phone.shows(setting, R.id.bluetoothSettingLayout));
        assertTrue(Phone.waitFor(() -> Phone.rows(main.get()).equals(Arrays.asList(NAME + " 绑定失败"))));

        helmet.pin = "0000";
        // Reconnect pairs again, and this time the pins match.
        setting.findViewById(R.id.actionButton).performClick();
        assertTrue(Phone.waitFor(() -> Phone.shows(setting, R.id.bluetoothSettingLayout)));
        assertEquals(Arrays.asList(NAME + " 绑定完成"), Phone.rows(main.get()));
    }

    @Test
    public void pairingRequestOfAnotherDeviceIsLeftToTheSystem() {
        helmetAndStart();
        BluetoothDevice other = HelmetRadioShadow.radio().add("jz_1009_Z09", "00:11:22:33:44:09");
        // A pairing request for a device the app did not ask to bond; the app's receiver gets it
        // but must leave its pin and confirmation unset.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other), null);
        Phone.settle();
        ShadowBluetoothDevice shadow = Shadow.extract(other);
        assertNull(shadow.getPairingConfirmation());
        assertNull(shadow.getPin());
    }

    @Test
    public void queryFillsTheFormFromTheHelmet() throws Exception {
        StandInHelmet helmet = helmetAndStart();
        // Only these four values differ from what the helmet holds by default; version, IP, user
        // and password keep the helmet's own values.
        helmet.settings.put("port", 9001).put("rate", 45).put("oe", false).put("ch", 2);
        BluetoothSettingActivity setting = openConnected();
        query(setting);
        assertEquals("V1.0.0", Phone.text(setting, R.id.linkVerText));
        assertEquals("1001", Phone.text(setting, R.id.linkSnEditText));
        assertEquals("127.0.0.1", Phone.text(setting, R.id.linkIpEditText));
        assertEquals("9001", Phone.text(setting, R.id.linkPortEditText));
        assertEquals("admin", Phone.text(setting, R.id.linkUserEditText));
        assertEquals("123456", Phone.text(setting, R.id.linkPassEditText));
        // The rate shows in the field with the password id, and oe false checks the button with
        // the male id.
        assertEquals("45", Phone.text(setting, R.id.linkPasswordEditText));
        assertTrue(((RadioButton) setting.findViewById(R.id.maleButtonId)).isChecked());
        Spinner display = setting.findViewById(R.id.distspinner);
        // Three display choices; with ch set to 2 the selected one reads battery.
        assertEquals(3, display.getCount());
        assertEquals("battery", display.getSelectedItem());
    }

    @Test
    public void submitStoresTheSettingsReturnsOkAndMainScansAgain() throws Exception {
        StandInHelmet helmet = helmetAndStart();
        final BluetoothSettingActivity setting = openConnected();
        query(setting);
        type(setting, R.id.linkUserEditText, "worker");
        type(setting, R.id.linkPasswordEditText, "30");
        ((RadioButton) setting.findViewById(R.id.maleButtonId)).setChecked(true);
        setting.findViewById(R.id.submitButton).performClick();
        // The screen finishes only after the helmet has accepted the write, leaving a success
        // toast and RESULT_OK.
        assertTrue(Phone.waitFor(setting::isFinishing));
        assertEquals("修改配置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals("worker", helmet.settings.getString("user"));
        assertEquals(30, helmet.settings.getInt("rate"));
        assertFalse(helmet.settings.getBoolean("oe"));

        // Gives MainActivity the OK result for its request; it scans again, and the row comes back
        // as the bare name without the bond label.
        shadowOf(main.get()).receiveResult(settingRequest, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(NAME), Phone.rows(main.get()));
    }

    @Test
    public void submitRefusesAnEmptyFieldAndARateUnder30OrNotAnInt() throws Exception {
        StandInHelmet helmet = helmetAndStart();
        BluetoothSettingActivity setting = openConnected();
        query(setting);
        // A blank user name is refused with a toast before anything is sent.
        type(setting, R.id.linkUserEditText, " ");
        setting.findViewById(R.id.submitButton).performClick();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());

        type(setting, R.id.linkUserEditText, "worker");
        // 29 is one below the 30-second minimum.
        type(setting, R.id.linkPasswordEditText, "29");
        setting.findViewById(R.id.submitButton).performClick();
        assertEquals("上传频率为最小为30秒", ShadowToast.getTextOfLatestToast());
        // Eleven digits overflow an int, so the rate is refused as malformed rather than as too
        // small.
        type(setting, R.id.linkPasswordEditText, "99999999999");
        setting.findViewById(R.id.submitButton).performClick();
        assertEquals("上传频率格式不正确", ShadowToast.getTextOfLatestToast());
        // Nothing was sent: no loading view is left after the looper runs, and the helmet still
        // holds its user admin.
        Phone.settle();
        assertFalse(Phone.shows(setting, R.id.submitZLoadingTextView));
        assertEquals("admin", helmet.settings.getString("user"));
    }

    @Test
    public void putRefusedByTheHelmetKeepsTheForm() throws Exception {
        StandInHelmet helmet = helmetAndStart();
        final BluetoothSettingActivity setting = openConnected();
        query(setting);
        // A port with a letter in it; the submit must end with the failure toast while the screen,
        // the form and the submit button stay usable.
        type(setting, R.id.linkPortEditText, "80a");
        type(setting, R.id.linkUserEditText, "worker");
        setting.findViewById(R.id.submitButton).performClick();
        assertTrue(Phone.waitFor(() -> "修改配置失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(setting.isFinishing());
        assertTrue(Phone.shows(setting, R.id.bluetoothSettingLayout));
        assertTrue(setting.findViewById(R.id.submitButton).isEnabled());
        assertEquals("admin", helmet.settings.getString("user"));
    }

    @Test
    public void droppedLinkIsConnectedAgainAndAnswersQueries() throws Exception {
        final StandInHelmet helmet = helmetAndStart();
        final BluetoothSettingActivity setting = openConnected();
        query(setting);
        // Closes the helmet's end of the link; the app connects again on its own, which the helmet
        // counts as a second link.
        helmet.dropLink();
        assertTrue(Phone.waitFor(() -> helmet.links == 2));
        // Changed after the reconnect, so the new version can only come from a query over the new
        // link.
        helmet.settings.put("ver", "V2.0.0");
        setting.findViewById(R.id.QueryButton).performClick();
        assertTrue(Phone.waitFor(() -> Phone.text(setting, R.id.linkVerText).equals("V2.0.0")));
    }

    @Test
    public void failedWriteGivesTheSubmitButtonBack() throws Exception {
        final StandInHelmet helmet = helmetAndStart();
        final BluetoothSettingActivity setting = openConnected();
        query(setting);
        // The link is down when submit is clicked, so the write fails.
        helmet.dropLink();
        setting.findViewById(R.id.submitButton).performClick();
        assertTrue(Phone.waitFor(() -> "修改配置失败".equals(ShadowToast.getTextOfLatestToast())));
        // After the failure the button is enabled again and the loading view hidden, so the user
        // can retry.
        assertTrue(setting.findViewById(R.id.submitButton).isEnabled());
        assertFalse(Phone.shows(setting, R.id.submitZLoadingTextView));
        // the write connects again at once, and the lost read a moment later
        assertTrue(Phone.waitFor(() -> helmet.links == 3));
    }
}
