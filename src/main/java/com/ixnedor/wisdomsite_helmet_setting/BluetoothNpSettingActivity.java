/*
 * Screen for configuring one device over Bluetooth. onClick routes button presses, and the
 * reconnect button calls startConnect. startConnect asks BluetoothSettingService to connect by
 * deviceName and turns each callback into a uiHandler message. Those messages switch the screen
 * between a connecting indicator, the settings form and a reconnect button, and fill the form from
 * a query reply. Query sends type:get*, submit sends the trimmed fields as type:put,...*, and each
 * reply is buffered in gStrUart until it ends with a closing brace. onDestroy stops the connection
 * through the same service.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnedor.wisdomsite_helmet_setting.utils.SPUtils;
import com.zyao89.view.zloading.ZLoadingTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothNpSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG="BluetoothSettingActivity";

    //view控件元素

    private TextView titleTextView;//title变Sn号
    private TextView VerTextView;//显示版本号
    private ZLoadingTextView btConnectStateZLoadingTextView;//连接状态显示
    private LinearLayout bluetoothSettingLayout;//设置view
    private EditText linkIpEditText;//ip
    private EditText linkPortEditText;//端口
    private EditText linkSnEditText;//sn
    private EditText linkAlarmEditText;//报警阈值
    private EditText linkThresholdEditText;//应急阈值
    private EditText linkUserEditText;
    private EditText linkPassEditText;
    private Button actionButton;//重连按钮
    private ZLoadingTextView submitZLoadingTextView;//上传状态显示
    private TextView submitButton;//上传
    private TextView QurButton;//查询

    //内存数据

    //当前设备Sn号
    private String deviceSn;

    //当前设备Name
    private String deviceName;

    //蓝牙连接操作对象
    private BtSettingConnectAction btSettingConnectAction;

    private String gStrUart="";

    //公共数据操作对象
    private SPUtils spUtils;

    //Handler常量
    private static final int SHOW_CONNECT=0x0001;
    private static final int SHOW_SETTING=0x0002;
    private static final int SHOW_RECONNECT=0x0003;
    private static final int SHOW_SUBMIT=0x0004;
    private static final int CLOSE_SUBMIT=0x0005;
    private static final int SHOW_QUERY=0x0006;
    private static final int CLOSE_QUERY=0x0007;
    private static final int SUBMIT_OK=0x0008;
    private static final int SUBMIT_ERROR=0x0009;
    private static final int GETMSG=10;

    //Handler
    @SuppressLint("HandlerLeak")
    private Handler uiHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // The connect, setting and reconnect messages each show exactly one of the loading
                // text, the settings layout and the reconnect button, and hide the other two.
                case SHOW_SETTING:
                    btConnectStateZLoadingTextView.setVisibility(View.GONE);
                    bluetoothSettingLayout.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                    break;
                case SHOW_CONNECT:
                    btConnectStateZLoadingTextView.setVisibility(View.VISIBLE);
                    bluetoothSettingLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    break;
                case SHOW_RECONNECT:
                    btConnectStateZLoadingTextView.setVisibility(View.GONE);
                    bluetoothSettingLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    break;
                case SHOW_SUBMIT:
                    submitButton.setEnabled(false);
                    submitZLoadingTextView.setVisibility(View.VISIBLE);
                    break;
                case CLOSE_SUBMIT:
                    submitButton.setEnabled(true);
                    submitZLoadingTextView.setVisibility(View.GONE);
                    break;
                // A query uses the same loading indicator as a submit and disables the submit
                // button, not the query button; CLOSE_QUERY undoes both.
                case SHOW_QUERY:
                    submitButton.setEnabled(false);
                    submitZLoadingTextView.setVisibility(View.VISIBLE);
                    break;
                case CLOSE_QUERY:
                    submitButton.setEnabled(true);
                    submitZLoadingTextView.setVisibility(View.GONE);
                    break;
                // SUBMIT_OK closes the screen, SUBMIT_ERROR keeps it with a toast and GETMSG fills
                // the form from the reply text; message codes with no case here are ignored.
                case SUBMIT_OK:
                    finish();
                    break;
                case SUBMIT_ERROR:
                    Toast.makeText(BluetoothNpSettingActivity.this,"修改配置失败",Toast.LENGTH_SHORT).show();
                    break;
                case GETMSG:
                    try {
                        JSONObject object=new JSONObject((String) msg.obj);
                        VerTextView.setText(object.getString("ver"));
                        linkSnEditText.setText(object.getString("sn"));
                        linkIpEditText.setText(object.getString("ip"));
                        linkPortEditText.setText(object.getString("port"));
                        linkUserEditText.setText(object.getString("user"));
                        linkPassEditText.setText(object.getString("pass"));
                        linkAlarmEditText.setText(object.getString("alarm"));
                        linkThresholdEditText.setText(object.getString("emergency"));
                    } catch (JSONException e) {
                        // A reply missing a field fills the form only up to that field.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    //设置状态栏颜色为系统相应色值
    public void setStatusBarColor() {
        // setStatusBarColor exists only from API 21, so older devices keep their default color;
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.main_color));
        }
    }
    //Override基础方法
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor();
        setContentView(R.layout.setting_np_activity);
        initView();
        initData();
    }

    /**
     * 初始化控件
     * */
    private void initView() {
        // The lookups find views in the layout set in onCreate, so this must run after
        // setContentView; all four buttons send their clicks to onClick.
        titleTextView=findViewById(R.id.titleTextView);
        VerTextView=findViewById(R.id.linkVerText);
        btConnectStateZLoadingTextView=findViewById(R.id.btConnectStateZLoadingTextView);
        bluetoothSettingLayout=findViewById(R.id.bluetoothSettingLayout);
        linkIpEditText=findViewById(R.id.linkIpEditText);
        linkPortEditText=findViewById(R.id.linkPortEditText);
        linkSnEditText=findViewById(R.id.linkSnEditText);
        linkAlarmEditText=findViewById(R.id.linkPasswordEditText);
        linkThresholdEditText=findViewById(R.id.linkThresholdEditText);
        linkUserEditText=findViewById(R.id.linkUserEditText);
        linkPassEditText=findViewById(R.id.linkPassEditText);
        actionButton=findViewById(R.id.actionButton);
        submitZLoadingTextView=findViewById(R.id.submitZLoadingTextView);
        submitButton=findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);
        QurButton=findViewById(R.id.QueryButton);
        QurButton.setOnClickListener(this);
        findViewById(R.id.backButton).setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    /**
     * 初始化数据
     * */
    @SuppressLint("SetTextI18n")
    private void initData() {
        // Missing extras become empty strings, so the title and the sn comparison never see null.
        deviceName=getIntent().getStringExtra("deviceName");
        deviceSn=getIntent().getStringExtra("deviceSn");
        if(deviceName==null){
            deviceName="";
        }
        if(deviceSn==null){
            deviceSn="";
        }
        titleTextView.setText(deviceName+" 蓝牙设置");
        startConnect();
    }
    /**
     * 开始与蓝牙设备连接
     * */
    private void startConnect() {
        // The indicator is shown before the service call, so it is already visible before any
        // callback arrives.
        uiHandler.sendEmptyMessage(SHOW_CONNECT);
        // The callbacks come from Bluetooth worker threads, so they change the screen only by
        // posting handler messages.
        BluetoothSettingService.getService().startConnectDevice(deviceName,new BluetoothDisposeControl.BtSettingConnectListener() {
            @Override
            public void onStartConnect() {
                uiHandler.sendEmptyMessage(SHOW_CONNECT);
            }

            @Override
            public void onConnected(boolean isConnect,BtSettingConnectAction btSettingConnectAction) {
                if(isConnect){
                    uiHandler.sendEmptyMessage(SHOW_SETTING);
                    // Kept for the writes of query and submit.
                    BluetoothNpSettingActivity.this.btSettingConnectAction=btSettingConnectAction;
                }else{
                    // A failed connection shows the reconnect button, and pressing it calls
                    // startConnect again.
                    uiHandler.sendEmptyMessage(SHOW_RECONNECT);
                }
            }

            @Override
            public void onWriteMessage(boolean isWriteSuccess, String result) {
                if(isWriteSuccess){
                    // The form's SN is read trimmed and compared with deviceSn, which must be
                    // non-null for equals to be called.
                    String sn=linkSnEditText.getText().toString().trim();
                    if(!deviceSn.equals(sn)){
                    }
                }else{
                    // The command never reached the device, so no reply will close the loading view.
                    uiHandler.sendEmptyMessage(CLOSE_SUBMIT);
                    uiHandler.sendEmptyMessage(SUBMIT_ERROR);
                }
            }

            @Override
            public void onReadMessage(String result) {
                if(result!=null){
                    // A reply may arrive in several chunks; it is parsed once the text ends with }.
                    gStrUart+=result;
                    if(gStrUart.endsWith("}")){
                        try {
                            JSONObject object=new JSONObject(gStrUart);
                            String type=object.getString("type");
                            if(type.equals("put")){
                                boolean success=object.getBoolean("Success");
                                uiHandler.sendEmptyMessage(CLOSE_SUBMIT);
                                uiHandler.sendEmptyMessage(success?SUBMIT_OK:SUBMIT_ERROR);
                            }else if(type.equals("get")){
                                boolean success=object.getBoolean("Success");
                                uiHandler.sendEmptyMessage(CLOSE_QUERY);
                                if(success){
                                    uiHandler.obtainMessage(GETMSG,gStrUart).sendToTarget();
                                }
                            }
                        } catch (JSONException e) {
                            uiHandler.sendEmptyMessage(CLOSE_SUBMIT);
                            uiHandler.sendEmptyMessage(SUBMIT_ERROR);
                        }
                        gStrUart="";
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The connection is stopped before super.onDestroy, so it ends while the activity still
        // exists.
        BluetoothSettingService.getService().stopConnect();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view id, so each button handled here must be registered as its
        // listener.
        switch (v.getId()){
            case R.id.QueryButton:
                QueryButtonSettingInfo();
                break;
            case R.id.backButton:
                finish();
                break;
            case R.id.submitButton:
                submitSettingInfo();
                break;
            case R.id.actionButton:
                startConnect();
                break;
        }
    }

    /**
     * Every field is trimmed and must be non-empty; the first empty one is named in a toast and
     * nothing is sent.
     */
    private void submitSettingInfo() {
        EditText[] fields={linkIpEditText,linkPortEditText,linkSnEditText,linkUserEditText,linkPassEditText,linkAlarmEditText,linkThresholdEditText};
        String[] labels={"IP","端口","SN","用户名","密码","报警阈值","应急阈值"};
        String[] keys={"ip","port","sn","user","pass","alarm","emergency"};
        StringBuilder message=new StringBuilder("type:put");
        for(int i=0;i<fields.length;i++){
            String value=fields[i].getText().toString().trim();
            if(value.isEmpty()){
                Toast.makeText(this,labels[i]+"不能为空",Toast.LENGTH_SHORT).show();
                return;
            }
            message.append(",").append(keys[i]).append(":").append(value);
        }
        uiHandler.sendEmptyMessage(SHOW_SUBMIT);
        btSettingConnectAction.startWriteMessage(message.append("*").toString());
    }

    private void QueryButtonSettingInfo() {
        uiHandler.sendEmptyMessage(SHOW_QUERY);
        // Leftovers of an earlier partial reply are dropped, so the get reply is parsed on its own.
        gStrUart="";
        btSettingConnectAction.startWriteMessage("type:get*");
    }
}
