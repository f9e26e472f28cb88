/*
 * Manages one Bluetooth RFCOMM link to a helmet device and reports each step through
 * ConnectListener. startConnect must run first, because it sets the socket and listener that the
 * write and read paths use. After that, startReadDataListener streams incoming text on its own
 * thread, and startWriteMessage sends each message on a new thread. stopConnect closes the socket
 * but still allows reStartConnect, while stopAction also clears canConnect so that later connects
 * and writes do nothing. The volatile canReadData flag is how both stop methods end the reader
 * thread.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import com.ixnedor.wisdomsite_helmet_setting.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BtSettingConnectAction {
    private Context context;
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    private volatile boolean canReadData;
    private ConnectListener connectListener;
    private boolean canConnect;
    private String deviceSn;
    /**
     * Service record UUID used to open the RFCOMM socket; the device must offer a service under
     * this UUID for connect to succeed.
     */
    private static UUID UUID_SERVER = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    BtSettingConnectAction(BluetoothDevice bluetoothDevice, Context context) {
        this.bluetoothDevice = bluetoothDevice;
        this.context = context;
        // The serial is the text between the first and second underscore of the device name, e.g.
        // "HELMET_12345" gives "12345"; a name with no underscore makes index 1 throw.
        this.deviceSn = bluetoothDevice.getName().split("[_]")[1];
        this.canConnect = true;
    }

    void startConnect(final ConnectListener connectListener) {
        // Once stopAction has cleared canConnect, this returns without any callback.
        synchronized (this) {
            if (!canConnect) {
                return;
            }
        }
        this.connectListener = connectListener;
        try {
            connectListener.onStartConnect();
            bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID_SERVER);
            if (bluetoothDevice != null) {
                // connect() blocks until the link is up or throws IOException, so this method
                // should run off the UI thread.
                bluetoothSocket.connect();
                if (bluetoothSocket.isConnected()) {
                    connectListener.onConnected(true);
                } else {
                    connectListener.onConnected(false);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failure caused by stopAction closing the socket is not reported, because
            // canConnect is already false by then.
            if (canConnect) connectListener.onConnected(false);
        }
    }

    /**
     * 重新连接设备
     */
    void reStartConnect() {
        // Waits one second on the calling thread, then reuses the listener from the previous
        // startConnect call.
        SystemClock.sleep(1000);
        startConnect(connectListener);
    }


    /**
     * 停止连接操作
     */
    void stopConnect() {
        // canReadData is cleared before the close, so the reader thread's IOException from the
        // closed socket ends quietly instead of reporting a disconnect.
        synchronized (BtSettingConnectAction.this) {
            canReadData = false;
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 停止连接操作
     */
    void stopAction() {
        // Unlike stopConnect, this also clears canConnect, so later startConnect and
        // startWriteMessage calls are ignored.
        canConnect = false;
        canReadData = false;
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startWriteMessage(final String message) {
        if (canConnect)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // onWriteMessage always fires from finally, and success is true only after
                    // both write and flush returned.
                    boolean isWriteSuccess = false;
                    try {
                        LogUtil.show("发送配置消息:" + message + "  " + deviceSn, false, false);
                        OutputStream outputStream = bluetoothSocket.getOutputStream();
                        // The bytes are encoded with the platform default charset.
                        outputStream.write(message.getBytes());
                        outputStream.flush();
                        isWriteSuccess = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        connectListener.onWriteMessage(isWriteSuccess, message);
                    }
                }
            }).start();
    }

    /**
     * 启动一个线程读取该设备的数据
     */
    void startReadDataListener() {
        canReadData = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isDisconnect = false;
                // The outer loop restarts reading after end of stream (read returns -1), pausing
                // 10 ms first, and stops on IOException or when canReadData is cleared.
                while (canReadData && !isDisconnect) {
                    byte[] temp = new byte[1024 * 2];
                    try {
                        InputStream inputStream = bluetoothSocket.getInputStream();
                        int len;
                        while ((len = inputStream.read(temp)) != -1) {
                            // read blocks, so the flag is rechecked after each chunk in case a
                            // stop happened while waiting.
                            if (!canReadData) break;
                            byte[] data = new byte[len];
                            System.arraycopy(temp, 0, data, 0, len);
                            LogUtil.e("获取数据:" + Arrays.toString(data));
                            // Each chunk of up to 2048 bytes is decoded and delivered on its own,
                            // so one device reply may arrive split across several onReadMessage
                            // calls.
                            String result = new String(data);
                            connectListener.onReadMessage(result);
                        }
                        SystemClock.sleep(10);
                    } catch (IOException e) {
                        e.printStackTrace();
                        isDisconnect = true;
                    } finally {
                        // A lost link is reported once and ends this reader; reconnecting starts a new one.
                        if (isDisconnect && canReadData) connectListener.onConnected(false);
                    }
                }

            }
        }).start();
    }

    /**
     * 连接的操作监听
     */
    public interface ConnectListener {
        /**
         * 开始连接
         */
        void onStartConnect();

        /**
         * 是否已连接
         *
         * @param isConnected true已连接  false连接失败
         */
        void onConnected(boolean isConnected);

        /**
         * 读取到的消息
         *
         * @param message 读取到的消息
         */
        void onReadMessage(String message);

        /**
         * 写消息
         *
         * @param isWrite 是否写成功
         * @param message 写入的消息
         */
        void onWriteMessage(boolean isWrite, String message);

    }
}
