/*
 * Process-wide singleton that owns the Bluetooth adapter, runs classic discovery, keeps the
 * devices whose names follow the jz_ pattern and hands a chosen one to BluetoothDisposeControl for
 * connecting. init must run first, since it stores the context, looks up the adapter and registers
 * the discovery receiver; without an adapter none of that setup happens. Discovery progress is
 * reported through InfoInteractionControl.sendDeviceState, and startConnectDevice can only find
 * devices collected by the latest scan.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import com.ixnedor.wisdomsite_helmet_setting.utils.ConfigUtils;
import com.ixnedor.wisdomsite_helmet_setting.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BluetoothSettingService {

    @SuppressLint("StaticFieldLeak")
    private static BluetoothSettingService bluetoothSettingService = null;

    /**
     * Devices from the current scan that passed the protocol check, at most one per address;
     * cleared at each new scan.
     */
    private List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();
    private ScanBleBroadcastReceiver scanBleBroadcastReceiver;
    private BluetoothAdapter bluetoothAdapter;
    private Context context;

    public static BluetoothSettingService getService() {
        if (bluetoothSettingService == null) {
            bluetoothSettingService = new BluetoothSettingService();
        }
        return bluetoothSettingService;
    }

    void init(Context context) {
        this.context = context;
        ConfigUtils.startLogUtil(context);
        if (initBleServer()) {
            // The local adapter name changes only when an adapter was found.
            bluetoothAdapter.setName("bluetoothSetting");
            BluetoothDisposeControl.getControl().init(context);
            registerMyReceiver();
        }
    }

    private boolean initBleServer() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // False when the system has no Bluetooth service or adapter, which makes init skip the
        // rest of its setup.
        return bluetoothAdapter != null;
    }

    private void registerMyReceiver() {
        scanBleBroadcastReceiver = new ScanBleBroadcastReceiver();
        //扫描
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver serves both found-device and discovery-finished broadcasts; stopService
        // unregisters it once for both.
        context.registerReceiver(scanBleBroadcastReceiver, intentFilter);
        //扫描完成
        IntentFilter intentFilter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(scanBleBroadcastReceiver, intentFilter1);
    }

    /**
     * 蓝牙广播接收器
     */
    class ScanBleBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //发现蓝牙
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unnamed devices are skipped because the protocol check works on the name.
                if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                    addSettingBluetooth(bluetoothDevice);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //蓝牙扫描完成
                LogUtil.show("附近符合协议的蓝牙数量:" + bluetoothDeviceList.size(), false, false);
                InfoInteractionControl.getControl().sendDeviceState("", "", "", InfoInteractionControl.STATE_SCAN_END);
                bluetoothAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * 开始扫描蓝牙
     */
    void startScanBluetooth() {
        // A running discovery is cancelled first, so the cleared list is refilled only by the
        // fresh scan.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothDeviceList.clear();
        bluetoothAdapter.startDiscovery();
        InfoInteractionControl.getControl().sendDeviceState("", "", "", InfoInteractionControl.STATE_SCAN_START);
        LogUtil.show("开始搜索附近蓝牙", false, false);
    }

    /**
     * 开始连接蓝牙
     * Start connecting to Bluetooth
     */
    void startConnectDevice(String deviceName, BluetoothDisposeControl.BtSettingConnectListener connectListener) {
        // The listener is set even when no device matches, in which case addDispose is never
        // called.
        BluetoothDisposeControl.getControl().setConnectListener(connectListener);
        for (BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
            // The first device whose name equals deviceName exactly is used.
            if (bluetoothDevice.getName().equals(deviceName)) {
                BluetoothDisposeControl.getControl().addDispose(bluetoothDevice);
                break;
            }
        }
    }

    /**
     * 添加设置蓝牙
     * Add setting up Bluetooth
     */
    private void addSettingBluetooth(BluetoothDevice bluetoothDevice) {

        StringBuilder stringBuilder = new StringBuilder();
        if (bluetoothDevice.getUuids() != null) {
            for (ParcelUuid parcelUuid : bluetoothDevice.getUuids()) {
                stringBuilder.append(parcelUuid.getUuid().toString()).append(",");
            }
        }
        LogUtil.show("发现蓝牙设备:" + bluetoothDevice.getName() + "  " + bluetoothDevice.getType() + "  " + bluetoothDevice.getAddress() + "  " + stringBuilder.toString(), false, false);


        //检查设备是否符合设置协议
        if (bluetoothDevice.getName().length() >= 11 && bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            String[] names = bluetoothDevice.getName().split("[_]");
            if (names.length > 1 && "jz".equals(names[0])) {
                LogUtil.show("符合协议的蓝牙设备:" + bluetoothDevice.getName() + "  " + bluetoothDevice.getAddress() + "  " + stringBuilder.toString(), false, true);
                // Duplicates are matched by address, so a device reported twice during one scan is
                // added once.
                for (BluetoothDevice itemDevice : bluetoothDeviceList) {
                    if (itemDevice.getAddress().equals(bluetoothDevice.getAddress())) {
                        return;
                    }
                }
                bluetoothDeviceList.add(bluetoothDevice);
                InfoInteractionControl.getControl().sendDeviceState(bluetoothDevice.getName(), names[1], "", InfoInteractionControl.STATE_SCAN);
            }
        }
    }

    /**
     * 停止服务
     * stop Service
     */
    void stopService() {
        // The null check makes calls after the first do nothing, and also covers init having
        // skipped registration for lack of an adapter.
        if (scanBleBroadcastReceiver != null) {
            BluetoothDisposeControl.getControl().stopServer();
            stopScan();
            context.unregisterReceiver(scanBleBroadcastReceiver);
            scanBleBroadcastReceiver = null;
        }
    }

    void stopScan() {
        // Checks for null, so it can be called even when init found no adapter.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * 停止连接
     */
    void stopConnect() {
        BluetoothDisposeControl.getControl().stopConnect();
    }
}
