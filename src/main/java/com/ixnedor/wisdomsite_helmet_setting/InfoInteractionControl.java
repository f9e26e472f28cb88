/*
 * Process-wide singleton that passes helmet setup progress between parts of the app through
 * broadcasts. sendDeviceState packs a state code, device name, serial and message into an Intent.
 * The receiver registered by init decodes the code and calls the matching InfoInteractionListener
 * method, or, for the scan start and stop requests, the InfoInteractionCallBack stored by
 * getDeviceState. init must come first: before it, sendDeviceState sends nothing and stopListener
 * has no receiver to remove.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class InfoInteractionControl {
    /**
     * The sender and the receiver's filter share this action string.
     */
    private static final String BROADCAST_ACTION = "com.ixnedor.wisdom.helmet_gps_collection.STATE_CHANGE";  // 广播
    /**
     * Extra keys for the state code, device name, serial and free-text message carried by each
     * broadcast.
     */
    private static final String STATE_KEY = "STATE_KEY";
    private static final String STATE_DEVICE_NAME_KEY = "STATE_DEVICE_NAME_KEY";
    private static final String STATE_DEVICE_SN_KEY = "STATE_DEVICE_SN_KEY";
    private static final String STATE_DEVICE_MESSAGE_KEY = "STATE_DEVICE_MESSAGE_KEY";

    /**
     * 扫到设备
     */
    public static final int STATE_SCAN = 1;
    /**
     * 扫描中
     */
    public static final int STATE_SCAN_START = 2;
    /**
     * 扫描结束
     */
    public static final int STATE_SCAN_END = 3;

    /**
     * 扫描失败
     */
    public static final int STATE_SCAN_ERROR = 4;

    /**
     * 配对中
     */
    public static final int STATE_BINDING = 5;

    /**
     * 配对成功
     */
    public static final int STATE_BONDED = 6;

    /**
     * 配对失败
     */
    public static final int STATE_BOND_ERROR = 7;

    /**
     * 连接中
     */
    public static final int STATE_CONNECTING = 8;

    /**
     * 发现设备
     */
    public static final int STATE_DISCOVER_START = 11;

    /**
     * 请求读取硬件码
     */
    public static final int STATE_READ_CHECK_START = 14;

    /**
     * 请求写入验证码
     */
    public static final int STATE_WRITE_CHECK_START = 17;

    /**
     * 开始下载配置
     */
    public static final int STATE_DOWN_START = 20;

    /**
     * 下载完成
     */
    public static final int STATE_DOWN_END = 21;

    /**
     * 正在下载配置
     */
    public static final int STATE_DOWNING = 22;

    /**
     * 数据处理错误
     */
    public static final int STATE_DATA_ERROR = 23;

    /**
     * 开始扫描
     */
    public static final int STATE_START_SCAN = 100;
    /**
     * 停止扫描
     */
    public static final int STATE_STOP_SCAN = 101;


    /**
     * The single shared instance; it holds the Context from init for as long as the process lives.
     */
    @SuppressLint("StaticFieldLeak")
    private static InfoInteractionControl infoInteractionControl;
    private InfoInteractionListener infoInteractionListener;

    private MyDeviceStateReceiver myDeviceStateReceiver;

    private Context context;
    private InfoInteractionCallBack infoInteractionCallBack;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static InfoInteractionControl getControl() {
        if (infoInteractionControl == null)
            infoInteractionControl = new InfoInteractionControl();
        return infoInteractionControl;
    }

    /**
     * Each call registers a fresh receiver for BROADCAST_ACTION and overwrites the stored one, so
     * stopListener can unregister only the most recent.
     */
    public void init(Context context, InfoInteractionListener infoInteractionListener) {
        this.context = context;
        myDeviceStateReceiver = new MyDeviceStateReceiver();

        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
        context.registerReceiver(myDeviceStateReceiver, intentFilter);
        this.infoInteractionListener = infoInteractionListener;
    }

    /**
     * 停止广播监听
     */
    public void stopListener() {
        // Clearing the field makes a second call a no-op.
        if (myDeviceStateReceiver != null) context.unregisterReceiver(myDeviceStateReceiver);
        myDeviceStateReceiver = null;
    }

    /**
     * 发送消息给界面，显示用
     */
    public void sendDeviceState(String deviceName, String deviceSn, String message, int state) {
        // Does nothing until init has set the context.
        if (context != null) {
            Intent intent = new Intent(BROADCAST_ACTION);
            // setPackage restricts delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            intent.putExtra(STATE_KEY, state);
            intent.putExtra(STATE_DEVICE_NAME_KEY, deviceName);
            intent.putExtra(STATE_DEVICE_SN_KEY, deviceSn);
            intent.putExtra(STATE_DEVICE_MESSAGE_KEY, message);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Only stores the callback, which the receiver calls later for STATE_START_SCAN and
     * STATE_STOP_SCAN.
     */
    public void getDeviceState(InfoInteractionCallBack infoInteractionCallBack) {
        this.infoInteractionCallBack = infoInteractionCallBack;
    }

    /**
     * 接收信息广播
     */
    class MyDeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no listener set, every broadcast is dropped, including the scan requests meant
            // for InfoInteractionCallBack.
            if (infoInteractionListener != null) {
                // A missing state extra reads as 0, which matches no case, so such broadcasts are
                // ignored, like any other unknown code.
                int state = intent.getIntExtra(STATE_KEY, 0);
                switch (state) {
                    case STATE_SCAN:
                        if (infoInteractionListener != null) {
                            // A scanned device becomes a HelmetDeviceInfo built from the serial
                            // and name extras; the message extra is not read here.
                            HelmetDeviceInfo helmetDeviceInfo = new HelmetDeviceInfo();
                            helmetDeviceInfo.setDeviceSn(intent.getStringExtra(STATE_DEVICE_SN_KEY));
                            helmetDeviceInfo.setDeviceName(intent.getStringExtra(STATE_DEVICE_NAME_KEY));
                            infoInteractionListener.onScanBle(helmetDeviceInfo);
                        }
                        break;
                    case STATE_SCAN_START:
                        if (infoInteractionListener != null) infoInteractionListener.onStartScan();
                        break;
                    case STATE_SCAN_END:
                        infoInteractionListener.onEndScan();
                        break;

                    case STATE_SCAN_ERROR:
                        infoInteractionListener.onScanError();
                        break;

                    case STATE_BINDING:
                        // The name and serial extras are forwarded as they arrived, so they can be
                        // null if the sender passed null.
                        infoInteractionListener.onBinding(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    case STATE_BONDED:
                        infoInteractionListener.onBonded(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    case STATE_BOND_ERROR:
                        infoInteractionListener.onBondError(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    case STATE_CONNECTING:
                        infoInteractionListener.onConnecting(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    case STATE_READ_CHECK_START:
                        infoInteractionListener.onReadCheckCode(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    case STATE_WRITE_CHECK_START:
                        infoInteractionListener.onWriteCheckCode(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    case STATE_DISCOVER_START:
                        infoInteractionListener.onDiscover(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    case STATE_DOWN_START:
                        infoInteractionListener.onStartDown(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    // STATE_DOWNING is the only case that also passes on the message extra sent
                    // with the state.
                    case STATE_DOWNING:
                        infoInteractionListener.onDowning(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY), intent.getStringExtra(STATE_DEVICE_MESSAGE_KEY));
                        break;

                    case STATE_DOWN_END:
                        infoInteractionListener.onDownEnd(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    case STATE_DATA_ERROR:
                        infoInteractionListener.onDataError(intent.getStringExtra(STATE_DEVICE_NAME_KEY), intent.getStringExtra(STATE_DEVICE_SN_KEY));
                        break;

                    // Codes 100 and 101 go to InfoInteractionCallBack rather than the listener,
                    // and are skipped when no callback was set.
                    case STATE_START_SCAN:
                        if (infoInteractionCallBack != null) infoInteractionCallBack.onStartScan();
                        break;

                    case STATE_STOP_SCAN:
                        if (infoInteractionCallBack != null) infoInteractionCallBack.onStopScan();
                        break;
                }
            }
        }
    }
}
