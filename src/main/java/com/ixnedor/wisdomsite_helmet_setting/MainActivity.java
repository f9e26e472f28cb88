/*
 * Lists helmet devices found by a Bluetooth scan and shows each device's binding, connection and
 * download progress as a status label in its row. Scanning starts only after both the runtime
 * permissions and the Bluetooth adapter are ready. When either is missing, the start is deferred
 * to onRequestPermissionsResult or onActivityResult. BluetoothSettingService does the scanning,
 * and MInfoInteractionListener, registered with InfoInteractionControl in initView, turns its
 * events into changes to the loading view, error view and adapter. Tapping a row stops the scan
 * and opens BluetoothSettingActivity, and a RESULT_OK return from that screen scans again.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixnedor.wisdomsite_helmet_setting.utils.ConfigUtils;
import com.ixnedor.wisdomsite_helmet_setting.utils.LogUtil;
import com.zyao89.view.zloading.ZLoadingTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * 此activity所用到的requestActivityCode
     */
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for BluetoothSettingActivity. Only a RESULT_OK result with this code restarts
     * the scan, and no init call is needed because the service was initialized before any row
     * could be tapped.
     */
    public static final int REQUEST_SETTING_BT = 2;

    private ZLoadingTextView scanLoadingView;
    private TextView scanErrorView;

    private HelmetDeviceListAdapter helmetDeviceListAdapter;

    /**
     * The pattern always prints two decimals for the download size, e.g. 1536 bytes is 1.5 KB and
     * shows as "1.50 KB".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("###.00");

    /**
     * 处理顶部状态栏样式
     */
    public void setStatusBarColor() {
        // Below API 21 the window keeps its default status bar colour.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.main_color));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor();
        setContentView(R.layout.activity_main);
        // initView runs first because it creates the adapter and views and registers the listener
        // that later scan callbacks write to.
        initView();

        // checkPermissions returns false after it has asked for permissions, and
        // isBlueToothEnabled returns false after it has asked to turn Bluetooth on. In both cases
        // the service is started later from the matching result callback.
        if (ConfigUtils.checkPermissions(this)) {
            if (isBlueToothEnabled()) {
                startBluetoothService();
            }
        }
    }

    /**
     * 初始化蓝牙设置服务并开始扫描
     */
    private void startBluetoothService() {
        BluetoothSettingService.getService().init(this);
        BluetoothSettingService.getService().startScanBluetooth();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any single denied permission closes the activity. An empty result array passes the loop
        // and goes on to the Bluetooth check.
        for (int grantValue : grantResults) {
            if (grantValue == PackageManager.PERMISSION_DENIED) {
                finish();
                return;
            }
        }
        if (isBlueToothEnabled()) {
            startBluetoothService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    startBluetoothService();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // When the user refuses to turn Bluetooth on, only a log line is written, and
                    // the service is neither initialized nor scanning.
                    LogUtil.show("蓝牙打开失败", false, true);
                }
                break;
            case REQUEST_SETTING_BT:
                if (resultCode == Activity.RESULT_OK) {
                    BluetoothSettingService.getService().startScanBluetooth();
                }
                break;
        }
    }

    /**
     * 检查蓝牙是否开启，如果未开启触发打开蓝牙流程
     *
     * @return true 蓝牙已开启
     * false 蓝牙未开启
     */
    public boolean isBlueToothEnabled() {
        // Starts as true, so a device with no BluetoothManager or no adapter is reported as
        // enabled. The only false case also launches the system enable request as a side effect,
        // and its result comes back in onActivityResult with REQUEST_ENABLE_BT.
        boolean blueToothEnabled = true;
        //蓝牙管理类
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return blueToothEnabled;
        }
        //通过蓝牙管理类拿到蓝牙适配器
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        // 检查蓝牙开启
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            blueToothEnabled = false;
        }
        return blueToothEnabled;
    }

    private void initView() {
        RecyclerView helmetDeviceRecyclerView = this.findViewById(R.id.helmetDeviceRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        helmetDeviceRecyclerView.setLayoutManager(layoutManager);
        helmetDeviceListAdapter = new HelmetDeviceListAdapter();
        helmetDeviceRecyclerView.setAdapter(helmetDeviceListAdapter);
        InfoInteractionControl.getControl().init(this, new MInfoInteractionListener());

        scanLoadingView = findViewById(R.id.scanLoadingView);
        scanErrorView = findViewById(R.id.scanErrorView);
        Button actionButton = findViewById(R.id.actionButton);
        actionButton.setOnClickListener(this);
        actionButton.setText("扫描");
        helmetDeviceListAdapter.setItemOnClickListener(new HelmetDeviceListAdapter.ItemOnClickListener() {
            @Override
            public void onClick(String deviceName, String deviceSn) {
                // The scan is stopped before the settings screen opens; onActivityResult starts it
                // again on RESULT_OK.
                BluetoothSettingService.getService().stopScan();
                Intent intent = new Intent(MainActivity.this, BluetoothSettingActivity.class);
                intent.putExtra("deviceName", deviceName);
                intent.putExtra("deviceSn", deviceSn);
                startActivityForResult(intent, REQUEST_SETTING_BT);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionButton:
                // Rescans through the existing service, so startBluetoothService must already have
                // run init.
                BluetoothSettingService.getService().startScanBluetooth();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        InfoInteractionControl.getControl().stopListener();
        BluetoothSettingService.getService().stopService();
        super.onDestroy();
    }

    /**
     * Receives scan events and per-device progress events. Every device event maps to one fixed
     * status label, written to the row identified by deviceSn and deviceName.
     */
    private class MInfoInteractionListener implements InfoInteractionListener {

        @Override
        public void onStartScan() {
            scanLoadingView.setVisibility(View.VISIBLE);
            scanErrorView.setVisibility(View.GONE);
            // Each new scan starts from an empty list, so rows from a previous scan are dropped.
            helmetDeviceListAdapter.setData(new ArrayList<HelmetDeviceInfo>());
        }

        @Override
        public void onScanBle(HelmetDeviceInfo helmetDeviceInfo) {
            helmetDeviceListAdapter.addData(helmetDeviceInfo);
        }

        @Override
        public void onEndScan() {
            scanLoadingView.setVisibility(View.GONE);
            // The error view appears at scan end only when no device was added; if any device was
            // found it stays hidden.
            if (helmetDeviceListAdapter.getItemCount() == 0) {
                scanErrorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScanError() {
            scanLoadingView.setVisibility(View.GONE);
            scanErrorView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBinding(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "绑定中...");
        }

        @Override
        public void onBonded(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "绑定完成");
        }

        @Override
        public void onBondError(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "绑定失败");
        }

        @Override
        public void onConnecting(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "连接中...");
        }

        @Override
        public void onDiscover(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "查询UUID中...");
        }

        @Override
        public void onReadCheckCode(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "获取服务校验中...");
        }

        @Override
        public void onWriteCheckCode(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "发送服务校验中...");
        }

        @Override
        public void onStartDown(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "文件下载中...");
        }

        @Override
        public void onDowning(String deviceName, String deviceSn, String downSize) {
            String displayDownSize = "";
            // downSize must be empty or a decimal integer string, since Integer.parseInt throws on
            // anything else. An empty value shows as "0 B".
            if (downSize.equals("")) {
                displayDownSize = "0 B";
            } else {
                int sizeInt = Integer.parseInt(downSize);
                // Sizes use 1024-based units: 500 gives "500 B", 2048 gives "2.00 KB", and 1572864
                // (1.5 × 1048576) gives "1.50 MB".
                if (sizeInt < 1024) {
                    displayDownSize = "" + sizeInt + " B";
                } else if (1024 <= sizeInt && sizeInt < 1024 * 1024) {
                    displayDownSize = decimalFormat.format(sizeInt / 1024F) + " KB";
                } else {
                    displayDownSize = decimalFormat.format(sizeInt / (1048576F)) + " MB";
                }
            }
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "下载进度：" + displayDownSize);
        }

        @Override
        public void onDownEnd(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "文件下载完成");
        }

        @Override
        public void onDataError(String deviceName, String deviceSn) {
            helmetDeviceListAdapter.changeDeviceState(deviceSn, deviceName, "连接异常");
        }
    }
}
