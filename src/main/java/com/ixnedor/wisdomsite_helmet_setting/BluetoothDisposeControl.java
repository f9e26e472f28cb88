/*
 * Pairs and connects Bluetooth devices one at a time through one shared instance. Callers queue
 * devices with addDispose, and a dispatch thread started by init takes them in order. For each
 * device it marks the address as in progress and runs a BluetoothDisposeAction. That action
 * creates a bond if needed, polls the bond state, then starts a connection thread. A
 * pairing-request receiver auto-confirms only addresses that carry the in-progress mark, so the
 * mark must be set before the bond is requested. Connection events go to the single listener from
 * setConnectListener; stopConnect and stopServer tear the actions down.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.ixnedor.wisdomsite_helmet_setting.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 获取蓝牙列表配对
 * */
public class BluetoothDisposeControl {
    //配置连接列表
    private LinkedList<BluetoothDevice> disposeQueue=new LinkedList<>();
    //调度线程，处理新设备
    private Thread disposeThread;
    //调度线程开启标志
    private volatile boolean canDispose;
    //调度动作同步锁
    private final Object actionLock=new Object();
    //监听绑定蓝牙设备广播
    private BondBluetoothReceiver bondBluetoothReceiver;
    //记录处理中蓝牙设备
    private Map<String,Boolean> disposeActionMap=new HashMap<>();
    //存储处理线程Map
    private Map<String,BluetoothDisposeAction> disposeActionThreadMap=new ConcurrentHashMap<>();
    //单例
    @SuppressLint("StaticFieldLeak")
    private static BluetoothDisposeControl bluetoothDisposeControl;
    //上下文
    private Context context;
    //监听回调
    private BtSettingConnectListener connectListener;

    //获取单例
    public static BluetoothDisposeControl getControl(){
        // Created on the first call and returned on every later call, so the context, listener,
        // queue and maps are shared by every caller.
        if(bluetoothDisposeControl==null){
            bluetoothDisposeControl=new BluetoothDisposeControl();
        }
        return bluetoothDisposeControl;
    }


    //初始化服务
    public void init(Context context) {
        // Kept so stopServer can unregister the receiver and so each connection can build its
        // BtSettingConnectAction.
        this.context = context;
        //注册绑定广播
        bondBluetoothReceiver = new BondBluetoothReceiver();
        // The filter admits only pairing requests, but onReceive still checks the action before
        // acting.
        IntentFilter pairingFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(bondBluetoothReceiver, pairingFilter);
        // The receiver is registered before the dispatch thread starts, so the pairing request for
        // any bond the thread asks for reaches it.
        startServer();
    }


    /**
     * 接受新的蓝牙配对信息
     * */
    public void addDispose(BluetoothDevice bluetoothDevice){
        // The dispatch thread checks and removes entries under this same lock, because a
        // LinkedList is not safe for use from several threads at once.
        synchronized (actionLock) {
            disposeQueue.add(bluetoothDevice);
        }
    }

    /**
     * 开启调度线程
     * */
    private void startServer() {
        // The flag is set before the thread starts so the loop runs; stopServer clears it, which
        // ends the loop once the current pass finishes.
        canDispose=true;
        disposeThread=new Thread(new Runnable() {
            @Override
            public void run() {
                while (canDispose){
                    BluetoothDevice bluetoothDevice=null;
                    synchronized (actionLock){
                        // When the queue is empty, the lock is released and the loop goes straight
                        // back to its condition, so a cleared flag still ends it.
                        if(disposeQueue.isEmpty()){
                            continue;
                        }
                        bluetoothDevice=disposeQueue.removeFirst();
                    }
                    // A device whose address is already marked true is dropped, so repeated adds
                    // for a device in progress are ignored; only stopAction clears the mark.
                    if(disposeActionMap.get(bluetoothDevice.getAddress())!=null&&
                            disposeActionMap.get(bluetoothDevice.getAddress())){
                        continue;
                    }
                    // The mark is set before bondBluetooth runs because the pairing receiver reads
                    // it when the system raises the pairing request.
                    disposeActionMap.put(bluetoothDevice.getAddress(), true);
                    //构建处理任务
                    BluetoothDisposeAction bluetoothDisposeAction=new BluetoothDisposeAction(bluetoothDevice);
                    disposeActionThreadMap.put(bluetoothDevice.getAddress(), bluetoothDisposeAction);
                    //启动绑定并处理服务
                    bluetoothDisposeAction.bondBluetooth();
                }
            }
        });
        disposeThread.start();
    }


    /**
     * 停止调度线程
     * */
    public void stopServer() {
        // SystemClock.sleep does not end on interrupt, so this flag and each action's stopAction
        // are what actually end the loops.
        canDispose=false;
        // Each stopAction also removes that device's in-progress mark, so the same address can be
        // queued and handled again later.
        for(String mac:disposeActionThreadMap.keySet()){
            disposeActionThreadMap.get(mac).stopAction();
        }
        disposeActionThreadMap.clear();
        synchronized (actionLock) {
            disposeQueue.clear();
        }
        if(disposeThread!=null){
            disposeThread.interrupt();
        }
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that is logged rather than passed on.
            if(bondBluetoothReceiver!=null) {
                context.unregisterReceiver(bondBluetoothReceiver);
            }
        }catch (Exception e){
            LogUtil.e(e.toString());
        }
    }


    /**
     * 断开连接
     * */
    public void stopConnect() {
        // Same teardown as stopServer, but the dispatch thread and receiver stay alive, so newly
        // added devices are still handled.
        for(String mac:disposeActionThreadMap.keySet()){
            disposeActionThreadMap.get(mac).stopAction();
        }
        disposeActionThreadMap.clear();
        synchronized (actionLock) {
            disposeQueue.clear();
        }
    }


    /**
     * 获取读写处理情况
     * */
    public boolean isExistDisposeAction() {
        // True while any address holds an in-progress mark; marks are removed only by stopAction,
        // so this stays true after a successful connection until teardown.
        return disposeActionMap.size()>0;
    }


    /**
     * 设置监听
     * */
    public void setConnectListener(BtSettingConnectListener connectListener) {
        this.connectListener=connectListener;
    }


    /**
     * Callbacks arrive on the dispatch thread or a connection thread, not the UI thread; after a
     * bond failure, onConnected gets false and a null action.
     */
    public interface BtSettingConnectListener {
        void onConnected(boolean isConnect ,BtSettingConnectAction btSettingConnectAction);//连接成功
        void onReadMessage(String result);
        void onStartConnect();          //开始连接服务
        void onWriteMessage(boolean isWriteSuccess,String result);       //发送数据
    }


    /**
     * 绑定蓝牙广播接收
     * */
    class BondBluetoothReceiver extends BroadcastReceiver {
        //默认配对码
        private String pin = "0000";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 仅对本程序发起绑定的设备自动配对，其余配对请求交由系统弹窗处理
                if (bluetoothDevice == null || !isDisposingDevice(bluetoothDevice)) {
                    return;
                }
                // 设置自动配对，配对时无弹窗
                try {
                    LogUtil.show("蓝牙自动提交配对：" + bluetoothDevice,false,false);
                    // setPairingConfirmation(true) is called by reflection to accept the request;
                    // abortBroadcast runs only if that call succeeds, so on failure the system
                    // dialog still appears.
                    Method autoBond = bluetoothDevice.getClass().getDeclaredMethod("setPairingConfirmation", boolean.class);
                    autoBond.invoke(bluetoothDevice, true);
                    // 取消掉配对弹窗
                    abortBroadcast();
                    try {
                        // 设置配对码
                        Method m = bluetoothDevice.getClass().getDeclaredMethod("setPin", byte[].class);
                        // The pin goes in as bytes in the default charset; a failure here is
                        // logged on its own and does not undo the confirmation already made.
                        m.invoke(bluetoothDevice, new Object[]{pin.getBytes()});
                    } catch (Exception e) {
                        LogUtil.show("蓝牙自动提交配对失败：" + bluetoothDevice+"\n"+e.toString(),false,true);
                    }
                } catch (Exception e) {
                    LogUtil.show("蓝牙自动提交配对失败：" + bluetoothDevice+"\n"+e.toString(),false,true);
                }
            }
        }

        private boolean isDisposingDevice(BluetoothDevice bluetoothDevice) {
            // The Boolean is unboxed only after the null check, so an address with no entry counts
            // as not in progress.
            Boolean disposing = disposeActionMap.get(bluetoothDevice.getAddress());
            return disposing != null && disposing;
        }
    }

    /**
     * 蓝牙处理和连接任务
     * */
    class BluetoothDisposeAction implements Runnable{
        //蓝牙设备
        private BluetoothDevice bluetoothDevice;
        //设备Sn号
        private String deviceSn;
        //设备名称
        private String deviceName;
        //监听蓝牙配对
        private boolean canBondListener;
        //蓝牙连接服务
        private BtSettingConnectAction btSettingConnectAction;
        //构造方法 初始化蓝牙信息
        BluetoothDisposeAction(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice=bluetoothDevice;
            // The name must contain an underscore: index 1 is the text between the first and
            // second underscore, so "AB_1234_X" gives "1234", while a name with no underscore
            // throws here.
            deviceSn=bluetoothDevice.getName().split("[_]")[1];
            deviceName=bluetoothDevice.getName();
        }

        /**
         * 绑定蓝牙连接状态检测
         * */
        private void bondBluetooth(){
            // Only NONE and BONDED are handled here; a device already in BOND_BONDING falls
            // through to the wait loop without a new createBond.
            switch (bluetoothDevice.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    LogUtil.show("启动蓝牙绑定任务" + deviceSn,false,false);
                    //状态5：开始绑定
                    InfoInteractionControl.getControl().sendDeviceState(deviceName,deviceSn,"",InfoInteractionControl.STATE_BINDING);
                    try {
                        // createBond is called by reflection; a failure is only logged and the
                        // code still enters the wait loop, where a state that stays NONE ends as a
                        // failure.
                        Method createBondMethod = bluetoothDevice.getClass().getMethod("createBond");
                        createBondMethod.invoke(bluetoothDevice);
                    } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                        LogUtil.show("绑定蓝牙设备异常" + deviceSn +"\n"+e.toString(),false,true);
                    }
                    break;
                case BluetoothDevice.BOND_BONDED:
                    LogUtil.show("蓝牙已绑定" + deviceSn,false,false);
                    //状态6：已绑定
                    InfoInteractionControl.getControl().sendDeviceState(deviceName,deviceSn,"",InfoInteractionControl.STATE_BONDED);
                    // An already bonded device connects on its own thread and returns at once, so
                    // the dispatch loop can move on.
                    new Thread(this).start();
                    return;
            }
            //等待配对结果
            SystemClock.sleep(2000);
            canBondListener=true;
            // The loop runs until stopAction clears the flag or a final state appears, checking
            // once a second while BONDING. A bond done 3.5 s after the request is seen at the 4 s
            // poll.
            while (canBondListener) {
                switch (bluetoothDevice.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        LogUtil.show("蓝牙绑定失败" + bluetoothDevice.getName(),false,false);
                        //状态7：绑定失败
                        InfoInteractionControl.getControl().sendDeviceState(deviceName,deviceSn,"",InfoInteractionControl.STATE_BOND_ERROR);
                        // The action is looked up from the map rather than used as this, so after
                        // a teardown that cleared the map nothing is stopped; stopAction removes
                        // the mark so the device can be queued again.
                        BluetoothDisposeAction bluetoothDisposeAction=disposeActionThreadMap.get(bluetoothDevice.getAddress());
                        if(bluetoothDisposeAction!=null){
                            bluetoothDisposeAction.stopAction();
                        }
                        if(connectListener!=null){
                            connectListener.onConnected(false,null);
                        }
                        return;
                    case BluetoothDevice.BOND_BONDING:
                        LogUtil.show("蓝牙配对中..." + bluetoothDevice.getName(),false,false);
                        SystemClock.sleep(1000);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        LogUtil.show("蓝牙已绑定" + bluetoothDevice.getName(),false,false);
                        //状态6：已绑定
                        InfoInteractionControl.getControl().sendDeviceState(deviceName,deviceSn,"",InfoInteractionControl.STATE_BONDED);
                        BluetoothDisposeAction bluetoothDisposeAction2=disposeActionThreadMap.get(bluetoothDevice.getAddress());
                        if(bluetoothDisposeAction2!=null){
                            // A new thread keeps the dispatch thread free; if a teardown already
                            // removed this address from the map, no connection is started.
                            new Thread(bluetoothDisposeAction2).start();
                        }
                        return;
                }
            }
        }

        @Override
        public void run() {
            connectBtDeviceSetting();
        }

        /**
         * 启动蓝牙连接线程
         * */
        private void connectBtDeviceSetting() {
            // A fresh connection object is made on each run and kept in the field so stopAction
            // can stop it.
            btSettingConnectAction=new BtSettingConnectAction(bluetoothDevice,context);
            btSettingConnectAction.startConnect(new BtSettingConnectAction.ConnectListener() {
                @Override
                public void onStartConnect() {
                    LogUtil.show("启动连接任务" + deviceSn,false,false);
                    if(connectListener!=null){
                        connectListener.onStartConnect();
                    }
                }

                @Override
                public void onReadMessage(String result) {
                    connectListener.onReadMessage(result);
                }

                @Override
                public void onConnected(boolean isSuccess) {
                    if(isSuccess) {
                        LogUtil.show("蓝牙连接成功" + deviceSn,false,false);
                        if(connectListener!=null){
                            // Reading starts only when a listener is set, and always before the
                            // action is handed to it.
                            btSettingConnectAction.startReadDataListener();
                            connectListener.onConnected(true,btSettingConnectAction);
                        }
                    }else{
                        LogUtil.show("蓝牙连接失败" + deviceSn,false,false);
                        // Both a failed connect and a failed write call reStartConnect; this code
                        // sets no limit on retries.
                        btSettingConnectAction.reStartConnect();
                    }
                }

                @Override
                public void onWriteMessage(boolean isSuccess,String message) {
                    if(isSuccess) {
                        LogUtil.show("蓝牙配置信息发送成功" + deviceSn,false,false);
                        if(connectListener!=null){
                            connectListener.onWriteMessage(true,message);
                        }
                    }else{
                        LogUtil.show("蓝牙配置信息发送失败" + deviceSn,false,false);
                        if(connectListener!=null){
                            connectListener.onWriteMessage(false,message);
                        }
                        btSettingConnectAction.reStartConnect();
                    }
                }

            });
        }

        void stopAction() {
            // Removing the mark lets the dispatch loop accept this address again and stops the
            // receiver from auto-confirming its pairing.
            disposeActionMap.remove(bluetoothDevice.getAddress());
            canBondListener=false;
            if(btSettingConnectAction!=null){
                btSettingConnectAction.stopAction();
            }
        }
    }
}
