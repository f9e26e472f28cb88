/*
 * Drives a settings screen for one helmet device over a classic Bluetooth link. It asks
 * BluetoothSettingService to connect to the device named in the launching intent, then lets the
 * user query the device's current configuration and write a new one. Connection and reply
 * callbacks never touch views directly; they post message codes to uiHandler, which switches
 * between the connecting, settings and reconnect views and fills the form. Device replies arrive
 * in chunks that are appended to gStrUart until a closing brace completes a JSON object. Query and
 * submit both need btSettingConnectAction, which is only set once a connection succeeds.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnedor.wisdomsite_helmet_setting.utils.LogUtil;
import com.ixnedor.wisdomsite_helmet_setting.utils.SPUtils;
import com.zyao89.view.zloading.ZLoadingTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSettingActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener
{

    private final static String TAG = "BluetoothSettingActivity";
    /**
     * Index of the chosen display entry in the spinner, sent as the ch value on submit; the
     * spinner listener updates it, and so does a query reply.
     */
    private int LedDisp=0;


    /**
     * Message codes understood by uiHandler; any other code makes it throw IllegalStateException.
     */
    private static final int SHOW_CONNECT = 1;
    private static final int SHOW_SETTING = 2;
    private static final int SHOW_RECONNECT = 3;
    private static final int SHOW_SUBMIT = 4;
    private static final int CLOSE_SUBMIT = 5;
    private static final int SHOW_QUERY = 6;
    private static final int CLOSE_QUERY = 7;
    private static final int SUBMIT_OK = 8;
    private static final int SUBMIT_ERROR = 9;
    private static final int GETMSG = 10;


    private ZLoadingTextView btConnectStateZLoadingTextView;
    private LinearLayout bluetoothSettingLayout;
    private Button actionButton;
    private TextView titleTextView;
    private TextView VerTextView;
    private EditText linkIpEditText;
    private EditText linkPortEditText;
    private EditText linkSnEditText;
    private EditText linkRateEditText;//上传频率
    private EditText linkUserEditText;//上传用户
    private EditText linkPassEditText;//上传密码
    private TextView QurButton;
    private TextView submitButton;
    private ZLoadingTextView submitZLoadingTextView;
    private SPUtils spUtils;
    private String deviceSn;
    private String deviceName;

    private RadioGroup oeRadioGroup;
    private RadioButton oeOffButton,oeOnButton;
    /**
     * Text sent as the oe value. The radio listener sets "true" for the on button and "false" for
     * the off one, and it already holds "true" after initView because the listener is attached
     * before the on button is checked.
     */
    private String StrOe;

    private BtSettingConnectAction btSettingConnectAction;
    /**
     * Reply buffer: onReadMessage appends each chunk here and parses once the text ends with a
     * closing brace. It is emptied after each parse attempt and before every query.
     */
    private String gStrUart = "";
    private Spinner mSpin;




    /**
     * On API 21 and later the status bar is painted with main_color; older versions keep the
     * default colour.
     */
    public void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor();
        setContentView(R.layout.setting_activity);
        // Views must be bound before initData, because initData writes the title and startConnect
        // posts messages that change these views.
        initView();
        initData();
    }

    private void initView() {
        titleTextView = findViewById(R.id.titleTextView);
        VerTextView = findViewById(R.id.linkVerText);
        btConnectStateZLoadingTextView = findViewById(R.id.btConnectStateZLoadingTextView);
        bluetoothSettingLayout = findViewById(R.id.bluetoothSettingLayout);
        linkIpEditText = findViewById(R.id.linkIpEditText);
        linkPortEditText = findViewById(R.id.linkPortEditText);
        linkSnEditText = findViewById(R.id.linkSnEditText);
        linkRateEditText = findViewById(R.id.linkPasswordEditText);
        linkUserEditText = findViewById(R.id.linkUserEditText);
        linkPassEditText = findViewById(R.id.linkPassEditText);
        actionButton = findViewById(R.id.actionButton);
        submitZLoadingTextView = findViewById(R.id.submitZLoadingTextView);
        submitButton=findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);
        QurButton=findViewById(R.id.QueryButton);
        QurButton.setOnClickListener(this);

        findViewById(R.id.backButton).setOnClickListener(this);
        actionButton.setOnClickListener(this);

        oeRadioGroup = findViewById(R.id.radioGroupId);
        oeRadioGroup.setOnCheckedChangeListener(this);
        oeOffButton = findViewById(R.id.maleButtonId);
        oeOnButton = findViewById(R.id.femalButtonId);
        // Checking after the listener is attached makes onCheckedChanged run once, so StrOe starts
        // as "true" rather than null.
        oeOnButton.setChecked(true);

        mSpin =  findViewById(R.id.distspinner);
    }

    @SuppressLint("SetTextI18n")
    private void initData() {
        deviceName = getIntent().getStringExtra("deviceName");
        deviceSn = getIntent().getStringExtra("deviceSn");

        // Missing extras become empty strings, so the title and the later sn comparison never see
        // null.
        if (deviceName == null) {
            deviceName = "";
        }
        if (deviceSn == null) {
            deviceSn = "";
        }
        titleTextView.setText(deviceName + " 蓝牙设置");
        startConnect();
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Only the two known button ids change StrOe; any other id leaves it as it was.
        switch (checkedId){

            case R.id.femalButtonId:
                StrOe="true";
                break;

            case R.id.maleButtonId:
                StrOe="false";
                break;

            default:
                break;
        }


    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored as the ch value directly; the spinner's entries come from the
        // disp array of the last query reply.
        LedDisp=position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }



    /**
     * 处理UI
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        // Runs on the thread that created the handler, which is the main thread because it is
        // built as an activity field, so Bluetooth callbacks change views only by posting these
        // codes.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_CONNECT:
                    btConnectStateZLoadingTextView.setVisibility(View.VISIBLE);
                    bluetoothSettingLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    break;
                case SHOW_SETTING:
                    btConnectStateZLoadingTextView.setVisibility(View.GONE);
                    bluetoothSettingLayout.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                    break;
                case SHOW_RECONNECT:
                    btConnectStateZLoadingTextView.setVisibility(View.GONE);
                    bluetoothSettingLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    break;
                case SHOW_SUBMIT:
                    submitButton .setEnabled(false);
                    submitZLoadingTextView.setVisibility(View.VISIBLE);
                    break;
                case CLOSE_SUBMIT:
                    submitButton .setEnabled(true);
                    submitZLoadingTextView.setVisibility(View.GONE);
                    break;
                // The query codes drive the same button and loading view as the submit codes, so a
                // running query also blocks submitting until its reply arrives.
                case SHOW_QUERY:
                    submitButton .setEnabled(false);
                    submitZLoadingTextView.setVisibility(View.VISIBLE);
                    break;

                case CLOSE_QUERY:
                    submitButton .setEnabled(true);
                    submitZLoadingTextView.setVisibility(View.GONE);
                    break;
                case SUBMIT_OK:
                    // Hands RESULT_OK back to the caller and closes the screen once the device
                    // confirms the new settings.
                    setResult(RESULT_OK);
                    Toast.makeText(BluetoothSettingActivity.this, "修改配置成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case SUBMIT_ERROR:
                    Toast.makeText(BluetoothSettingActivity.this, "修改配置失败", Toast.LENGTH_SHORT).show();
                    break;
                case GETMSG:
                    Bundle bundle = msg.getData();
                    final String StrData = bundle.getString("data");
                    // the reply carries the upload password, so only its size is logged
                    Log.i(TAG,"StrData length:"+(StrData == null ? 0 : StrData.length()));
                    JSONObject object;
                    try {
                        // Each getter throws JSONException when its key is missing or has the
                        // wrong type, which abandons the remaining fields; fields already written
                        // stay on screen.
                        object = new JSONObject(StrData);
                        String ver= object.getString("ver");
                        if(ver!=null)
                        VerTextView.setText(ver);
                        String Sn= object.getString("sn");
                        if(Sn!=null)
                        linkSnEditText.setText(Sn);
                        String ip= object.getString("ip");
                        if(ip!=null)
                        linkIpEditText.setText(ip);
                        int port= object.getInt("port");
                        linkPortEditText.setText(port+"");
                        String user= object.getString("user");
                        if(user!=null)
                        linkUserEditText.setText(user);
                        String pass= object.getString("pass");
                        if(pass!=null)
                        linkPassEditText.setText(pass);
                        int rate= object.getInt("rate");
                        linkRateEditText.setText(rate+"");
                        boolean oe= object.getBoolean("oe");
                        // Checking a button fires onCheckedChanged, so both branches also keep
                        // StrOe in step: true checks the on button, false the off one.
                        if(oe){
                            oeOffButton.setChecked(false);
                            oeOnButton.setChecked(true);
                            StrOe="true";
                        }else{
                            oeOnButton.setChecked(false);
                            oeOffButton.setChecked(true);
                        }
                        int ch= object.getInt("ch");
                        JSONArray Disp = object.getJSONArray("disp");
                        if(Disp!=null){
                            // 将JSONArray转化为String[] 作为下拉框选择内容
                            String jsonString[] = new String[Disp.length()];

                            // An out-of-range ch falls back to the first entry; for example ch 5
                            // with three entries, or ch -1, both select index 0.
                            if(ch>=Disp.length()){
                                ch = 0;
                            }
                            if(ch<0){
                                ch = 0;
                            }
                            for (int j = 0; j < Disp.length(); j++){
                                // Each entry is shown as its toString text, so numeric and string
                                // entries both work.
                                jsonString[j] = Disp.get(j).toString();
                            }
                            ArrayAdapter<String> aa = new ArrayAdapter<>(BluetoothSettingActivity.this, android.R.layout.simple_spinner_dropdown_item, jsonString);
                            mSpin.setAdapter(aa);
                            // The listener is attached before setSelection so later picks update
                            // LedDisp, and LedDisp is also assigned here so it holds ch at once.
                            mSpin.setOnItemSelectedListener(BluetoothSettingActivity.this);
                            mSpin.setSelection(ch, true);
                            LedDisp=ch;
                    }
                } catch (JSONException e) {
                        // A malformed reply is only printed; the form keeps whatever was filled in
                        // before the error.
                        e.printStackTrace();
                    }

                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + msg.what);
            }
        }
    };

    /**
     * 开始连接蓝牙
     */
    private void startConnect() {
        // Shows the connecting view first; the listener then moves to the settings view on success
        // or to the reconnect button on failure, and that button calls this method again.
        uiHandler.sendEmptyMessage(SHOW_CONNECT);
        BluetoothSettingService.getService().startConnectDevice(deviceName, new BluetoothDisposeControl.BtSettingConnectListener() {
            //开始连接
            @Override
            public void onStartConnect() {
                uiHandler.sendEmptyMessage(SHOW_CONNECT);
            }

            //连接完成
            @Override
            public void onConnected(boolean isSuccess, BtSettingConnectAction btSettingConnectAction) {
                if (isSuccess) {
                    uiHandler.sendEmptyMessage(SHOW_SETTING);
                    // Kept for later writes; both query and submit rely on it.
                    BluetoothSettingActivity.this.btSettingConnectAction = btSettingConnectAction;
                } else {
                    uiHandler.sendEmptyMessage(SHOW_RECONNECT);
                }
            }

            @Override
            public void onWriteMessage(boolean isSuccess, String message) {
                if (isSuccess) {
                    String sn = linkSnEditText.getText().toString().trim();
                    if (!deviceSn.equals(sn)) {}
                } else {
                    // The command never reached the device, so no reply will close the loading view.
                    uiHandler.sendEmptyMessage(CLOSE_SUBMIT);
                    uiHandler.sendEmptyMessage(SUBMIT_ERROR);
                }
            }

            @Override
            public void onReadMessage(final String result) {
                if(result!=null){
                    // A reply may arrive split across several reads; for example {"type":"put",
                    // followed by "Success":true} is parsed only after the second chunk, when the
                    // text ends with }.
                    gStrUart+=result;
                    if(gStrUart.endsWith("}")){
                        try {
                            JSONObject object = new JSONObject(gStrUart);
                            String type= object.getString("type");
                            if(type!=null){
                                if(type.equals("put")){
                                    boolean success= object.getBoolean("Success");
                                    // The loading view is closed before the result is shown, so
                                    // the submit button is enabled again when the screen stays
                                    // open after a failure.
                                    uiHandler.sendEmptyMessage(CLOSE_SUBMIT);
                                    if(success) {
                                        uiHandler.sendEmptyMessage(SUBMIT_OK);
                                    }else{
                                        uiHandler.sendEmptyMessage(SUBMIT_ERROR);
                                    }
                                }else if(type.equals("get")){
                                    boolean success= object.getBoolean("Success");
                                    uiHandler.sendEmptyMessage(CLOSE_QUERY);
                                    if(success) {
                                        Message msg = uiHandler.obtainMessage();
                                        msg.what = GETMSG;
                                        Bundle bundle = new Bundle();
                                        // The whole buffered text is handed over, and uiHandler
                                        // parses it again to fill the form.
                                        bundle.putString("data",gStrUart);  //往Bundle中存放数据
                                        msg.setData(bundle);  //mes利用Bundle传递数据
                                        uiHandler.sendMessage(msg); //用activity中的handler发送消息
                                    }
                                }
                            }

                        }catch (JSONException e) {
                            // Any parse or field error is reported as a failed submit, whether a
                            // put or a get was pending.
                            uiHandler.sendEmptyMessage(CLOSE_SUBMIT);
                            uiHandler.sendEmptyMessage(SUBMIT_ERROR);
                        }
                        // Cleared in every case, so the next reply starts from an empty buffer.
                        gStrUart="";
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops the device link when the screen goes away; the singleton service and its scan
        // receiver keep running.
        BluetoothSettingService.getService().stopConnect();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                finish();
                break;
            case R.id.submitButton:
                //提交配置
                submitSettingInfo();
                break;
            case R.id.QueryButton:
                QueryButtonSettingInfo();
                break;
            case R.id.actionButton:
                startConnect();
                break;
            default:
                break;
        }
    }

    /**
     * 查询设置信息
     */
    private void QueryButtonSettingInfo() {
        uiHandler.sendEmptyMessage(SHOW_QUERY);
         // Clears leftovers from an earlier partial reply, so the get reply is parsed on its own.
         gStrUart="";
        // The asterisk ends the command, matching the terminator used by submitSettingInfo.
        btSettingConnectAction.startWriteMessage("type:get*");
    }

    /**
     * 提交设置信息
     */
    private void submitSettingInfo() {

        // Every field is trimmed and must be non-empty, and the rate field, labelled as upload
        // frequency, must be an integer of at least 30; the first failed check shows a toast and
        // nothing is sent.
        LogUtil.show("提交配置数据", false, true);
        String linkIp = linkIpEditText.getText().toString().trim();
        String linkPort = linkPortEditText.getText().toString().trim();
        String linkSn = linkSnEditText.getText().toString().trim();
        String linkRate = linkRateEditText.getText().toString().trim();
        String linkUser = linkUserEditText.getText().toString().trim();
        String linkPass = linkPassEditText.getText().toString().trim();
        if(linkPass.isEmpty()){
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if(linkUser.isEmpty()){
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if(linkIp.isEmpty()){
            Toast.makeText(this, "IP不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if(linkPort.isEmpty()){
            Toast.makeText(this, "端口不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if(linkSn.isEmpty()){
            Toast.makeText(this, "SN不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if(linkRate.isEmpty()){
            Toast.makeText(this, "上传频率不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        int rate;
        try {
            rate=Integer.parseInt(linkRate);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "上传频率格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        // For example 20 is refused while 30 is accepted.
        if(rate<30){
            Toast.makeText(this, "上传频率为最小为30秒", Toast.LENGTH_SHORT).show();
            return;
        }

        // Builds comma-separated key:value pairs ending with an asterisk, such as
        // type:put,ip:…,port:…,sn:…,user:…,pass:…,oe:true,ch:0,rate:60*; the device's put reply
        // then closes the loading view and reports success or failure.
        uiHandler.sendEmptyMessage(SHOW_SUBMIT);
        StringBuilder message = new StringBuilder();
        message.append("type:").append("put").append(",");
        message.append("ip:").append(linkIp).append(",");
        message.append("port:").append(linkPort).append(",");
        message.append("sn:").append(linkSn).append(",");
        message.append("user:").append(linkUser).append(",");
        message.append("pass:").append(linkPass).append(",");
        message.append("oe:").append(StrOe).append(",");
        message.append("ch:").append(LedDisp).append(",");
        message.append("rate:").append(linkRate).append("*");
        btSettingConnectAction.startWriteMessage(message.toString());
    }
}
