/*
 * Shows one device's details and live status as a scrolling list, loads them over HTTP POST and
 * keeps them current from app broadcasts. onCreate reads the intent extras and builds the rows
 * with initList. It then marks the status rows as updating and starts GetDeviceInfo, whose
 * onPostExecute fills the rows and chains StatusSync. MyBroadcastReceiver applies online-state,
 * status, rename and delete events to the same row list, and ViewAdapter turns each row key into a
 * title and shows its value. All AsyncTasks share the one mHttpURLConnection field, and the
 * mDeviceStatus cache is replayed over the rows by the five-second timer or by endTimer.
 */
package com.brarovex.dmssetupwizard;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarovex.dmssetupwizard.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Fields are read and written both on the UI thread and inside AsyncTask background threads and
 * the Timer thread. For example, doInBackground methods assign mNetworkState, mDeviceName and
 * mDeviceDescription, and onPostExecute reads them back on the UI thread.
 */
public class DeviceInfoActivity extends AppCompatActivity {
    public static final String TAG = "DeviceInfoActivity";
    /**
     * Full class name, passed with this activity to Utils.isTopActivity before the progress dialog
     * or any alert dialog is shown.
     */
    String mClassName;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives events only while the
     * activity exists.
     */
    private MyBroadcastReceiver mMyReceiver;
    /**
     * Stays null until the first successful GetDeviceInfo calls refreshList, so every other caller
     * checks for null before notifyDataSetChanged. The list shows no rows before that point.
     */
    ViewAdapter mDeviceInfoViewAdapter;
    ListView mDeviceInfoListView;
    /**
     * Created only when the activity is on top at creation. GetDeviceInfo and StatusSync both
     * dismiss it, and each of them checks it for null first.
     */
    ProgressDialog mProgressDialog;
    /**
     * Visible while the device is treated as offline and hidden while it is online;
     * changeOnlineStateUI and the delete broadcast toggle it.
     */
    TextView mOfflineBar;
    /**
     * Inflated once without a parent and reused by startAnimation as the rotating action view of
     * the refresh menu item.
     */
    ImageView mRefreshActionView;
    /**
     * Non-null while the no-network dialog is on screen, which keeps showNoNetworkPrompt from
     * stacking a second dialog. The dialog's OK button clears it again.
     */
    AlertDialog mNoNetworkPrompt = null;

    // device information
    String mAuthToken;
    /**
     * Every broadcast handler compares the incoming unique_id extra against this value. The HTTP
     * tasks also send it as the mac_address field.
     */
    String mUniqueId;
    String mDeviceName;
    String mDeviceDescription;
    /**
     * Sent by StatusSync as equipment_id after Integer.valueOf. A non-numeric value throws there,
     * and that task's catch block handles it.
     */
    String mId;
    /**
     * Each entry is a HashMap that holds exactly one key, so list order is display order. The key
     * picks the row title in ViewAdapter and the value is the displayed text.
     */
    ArrayList<HashMap<String, String>> mDevicesInfoArrayList = new ArrayList<>();
    /**
     * Private preferences store "dms_sp". This code reads only the token and the thing_base prefix
     * from it.
     */
    SharedPreferences mSp;
    /**
     * Endpoint paths such as "v1/device/deviceinfo" are appended to this base with no separator,
     * so the base is expected to end with a slash.
     */
    String mApiUrl;
    /**
     * Chooses whether the offline bar shows and whether the refresh item is enabled. It also
     * decides whether StatusSync posts and whether status_changed broadcasts are applied at all.
     */
    boolean mOnlineState = false;
    /**
     * Set to true by StatusSync once the network is up. The refresh action view's click listener
     * reads it to decide whether a tap sets mRefreshCancel.
     */
    boolean mIsRefreshing = false;
    /**
     * Once true, mqtt_device_status broadcasts no longer start a new GetDeviceInfo.
     */
    boolean mRefreshCancel = false;
    String mVersion;
    /**
     * mDeviceState and mAgentState hold the last reported online flags of the device and of its
     * agent. The receiver combines them so that, when an agent exists, the page shows online only
     * while both are online.
     */
    boolean mDeviceState = false;
    boolean mAgentState = false;
    /**
     * Filled from the agent_unique_id field of the device info response, and set to "" when that
     * field is null or missing. An empty value means the device's own state alone decides online.
     */
    String mAgentUniqueId;
    /**
     * Checked before GetDeviceInfo publishes a shadow get for the agent; when true, that publish
     * is skipped.
     */
    boolean mIsAgentSubScribe = false;
    /**
     * Stays -1 when the type extra is empty. The value 3 selects the row set with the blank,
     * light, filter and altitude rows; any other value selects the runtime and control rows.
     */
    int mDeviceType = -1;
    /**
     * Each task refreshes this at the start of doInBackground. onPostExecute reads it to choose
     * between the no-network prompt and the server error dialog.
     */
    boolean mNetworkState;
    /**
     * Cache of the last value seen for each status key from status_changed broadcasts.
     * showOldStatus writes it back over the rows after a refresh.
     */
    HashMap<String, String> mDeviceStatus;

    // Timer and TimerTask
    Timer mTimer;
    /**
     * mTimer and mTimerTask are both null when no fallback is pending. startTimer arms them only
     * from that state, and endTimer returns them to it.
     */
    TimerTask mTimerTask;

    /**
     * Null until onCreateOptionsMenu runs, so code that changes the refresh icon checks it first.
     */
    MenuItem mInfoRefreshItem = null;

    /**
     * One connection slot shared by EditDescription, SetDeviceName, GetDeviceInfo and StatusSync.
     * Each openConnection call replaces what the slot holds.
     */
    HttpURLConnection mHttpURLConnection;
    /**
     * Holds the GetDeviceInfo started by the latest matching mqtt_device_status broadcast; each
     * new broadcast replaces the reference.
     */
    AsyncTask<String, Integer, Boolean> mGetDeviceStatusTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because the timer task and the receiver both read the
        // cache.
        mDeviceStatus = new HashMap<>();
        mClassName = this.getClass().getName();
        setContentView(R.layout.activity_device_info);

        // finish() does not end onCreate early, so the setup below still runs before the activity
        // is torn down when there is no network.
        mNetworkState = checkAndUpdateNetworkState();
        if (!mNetworkState) {
            finish();
        }

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because it is attached later as a menu item action view, not
        // into the content layout.
        mRefreshActionView = (ImageView) inflater.inflate(R.layout.action_view_refresh, null);
        mDeviceInfoListView = findViewById(R.id.device_info_list);
        mOfflineBar = findViewById(R.id.info_offline_bar);

        mSp = getSharedPreferences("dms_sp", MODE_PRIVATE);
        // Defaults to an empty string when no token is stored. openConnection sends it after
        // "Bearer ".
        mAuthToken = mSp.getString("token", "");

        Intent intent = getIntent();
        mUniqueId = intent.getStringExtra("unique_id");
        mDeviceName = intent.getStringExtra("device_name");
        mVersion = intent.getStringExtra("version");
        mDeviceDescription = intent.getStringExtra("description");
        // The type extra arrives as text and is parsed with Integer.parseInt, which throws
        // NumberFormatException for a non-numeric value. An empty or missing value leaves
        // mDeviceType at -1.
        String strType = intent.getStringExtra("type");
        if (!TextUtils.isEmpty(strType)) {
            mDeviceType = Integer.parseInt(strType);
        }
        mId = intent.getStringExtra("id");
        mApiUrl = intent.getStringExtra("api_url");
        // These calls expect the activity theme to provide a support action bar. The title starts
        // as the device name from the intent.
        getSupportActionBar().setTitle(mDeviceName);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_ic);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initList must run before updateAllInfo because updateListData only changes rows that
        // already exist. Called with the updating text, updateAllInfo also arms the five-second
        // timer.
        initList();
        updateAllInfo(this.getString(R.string.device_info_updating));

        if (Utils.isTopActivity(mClassName, this)) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.show();
        }
        // Starts the first fetch. Its onPostExecute fills the rows, attaches the adapter and then
        // starts StatusSync.
        new GetDeviceInfo().execute();

        mDeviceInfoListView.setDivider(null);
        // Only the text "1" counts as online; any other value, including the "" default for a
        // missing extra, takes the offline path. The offline path replaces the updating text set
        // just above with the no-answer text.
        String onlineState = intent.getExtras().getString("online_state", "");
        switch (onlineState) {
            case "1":
                changeOnlineStateUI(true);
                break;
            default:
                changeOnlineStateUI(false);
                break;
        }
        Log.d(TAG, "[onCreate] mDeviceName = " + mDeviceName + ", mDeviceDescription = " + mDeviceDescription +
                ", mOnlineState = " + mOnlineState);

        // Register receiver with intent filter
        IntentFilter intentFilter = new IntentFilter("com.brarovex.smartdms.action.online_state_changed");
        // Five actions share one receiver, and onReceive maps each action string to a case number.
        intentFilter.addAction("com.brarovex.smartdms.action.mqtt_device_status");
        intentFilter.addAction("com.brarovex.smartdms.action.device_name_changed");
        intentFilter.addAction("com.brarovex.smartdms.action.status_changed");
        intentFilter.addAction("com.brarovex.smartdms.action.mqtt_device_delete");
        mMyReceiver = new MyBroadcastReceiver();
        this.registerReceiver(mMyReceiver, intentFilter);

        // Asks for the device's shadow document by broadcasting a publish request;
        // publishShadowGet builds the topic.
        publishShadowGet(mUniqueId);
        // The extra is compared with the literal text "null". Only then does the page also request
        // a subscription to the device's connection topic.
        if (mVersion.equals("null")) {
            subscribeTopic("benq/device/isconnected/" + mUniqueId);
        }
    }

    /**
     * Broadcasts a subscribe request limited to this app's package. The type extra 0 is passed
     * as-is for the component that handles this action to interpret.
     */
    private void subscribeTopic(String topic) {
        Log.d(TAG, "[sub] topic = " + topic);
        Intent intent = new Intent();
        intent.setAction("com.brarovex.smartdms.action.mqtt_sub_pub");
        intent.setPackage(getPackageName());
        intent.putExtra("type", 0);
        intent.putExtra("topic", topic);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(mMyReceiver);
        endTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "refersh item created");
        getMenuInflater().inflate(R.menu.device_info_menu, menu);
        mInfoRefreshItem = menu.findItem(R.id.menu_refresh);
        refreshIconStateChange(mOnlineState);
        return true;
    }

    /**
     * Builds every row the page can show, and updateListData cannot add rows later. With
     * mDeviceType 3 the list holds 13 detail rows, 1 divider and 13 status rows, 27 in all; any
     * other type gets 10 status rows, 24 in all. Name and description start from the intent
     * extras, and every other row starts empty.
     */
    private void initList() {
        addInfo("device_info", "");
        addInfo("name", mDeviceName);
        addInfo("description", mDeviceDescription);
        addInfo("device_group", "");
        addInfo("agent_group", "");
        addInfo("device_type", "");
        addInfo("brand", "");
        addInfo("device_model", "");
        addInfo("ip_addr", "");
        addInfo("mac_address", "");
        addInfo("unique_id", "");
        addInfo("serial_number", "");
        addInfo("sys_fw_ver", "");

        // divider line
        addInfo("line", "");
        // Server keys that match no row created here are dropped silently by updateListData.
        if (mDeviceType == 3) {
            addInfo("status", "");
            addInfo("power", "");
            addInfo("input_source", "");
            addInfo("blank", "");
            addInfo("volume", "");
            addInfo("audio_mute", "");
            addInfo("picture_mode", "");
            addInfo("aspect_ratio", "");
            addInfo("light_mode", "");
            addInfo("light_usage", "");
            addInfo("light2_usage", "");
            addInfo("filter_usage", "");
            addInfo("high_altitude", "");
        } else {
            addInfo("status", "");
            addInfo("power", "");
            addInfo("input_source", "");
            addInfo("volume", "");
            addInfo("audio_mute", "");
            addInfo("picture_mode", "");
            addInfo("aspect_ratio", "");
            addInfo("device_runtime", "");
            addInfo("ir_remote_control", "");
            addInfo("key_control", "");
        }
    }

    /**
     * Opens a JSON POST with the authorization headers and connects at once, so the caller can
     * write the body right away. Exceptions are only printed, and callers rely on their own try
     * blocks when the connection is unusable.
     */
    private void openConnection(String url) {
        try {
            mHttpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);
            mHttpURLConnection.setRequestProperty("Content-Type", "application/json");
            mHttpURLConnection.setRequestProperty("Accept", "application/json");
            // A fixed Key header and the stored bearer token go out with every request made
            // through this method.
            mHttpURLConnection.setRequestProperty("Key", "YOUR_API_KEY");
            mHttpURLConnection.setRequestProperty("Authorization", "Bearer " + mAuthToken);
            mHttpURLConnection.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A null
     * NetworkInfo, meaning no active network, gives false. Callers store the result in
     * mNetworkState themselves.
     */
    private boolean checkAndUpdateNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            return false;
        }
    }

    private void showNoNetworkPrompt() {
        // A second prompt is not created while one is showing, and no prompt is created when the
        // activity is not on top.
        if (null == mNoNetworkPrompt && Utils.isTopActivity(mClassName, this)) {
            mNoNetworkPrompt = new AlertDialog.Builder(this)
                    .setMessage(R.string.login_error_network_not_available)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the field lets a later failure show the prompt again.
                            mNoNetworkPrompt = null;
                        }
                    })
                    .show();
        } else {
            Log.d(TAG, "[showNoNetworkPrompt] DeviceInfo is not top activity");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_refresh:
                updateAllInfo(this.getString(R.string.device_info_updating));
                new GetDeviceInfo().execute();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * true shows the normal refresh icon and enables the item. false shows the refreshing icon and
     * disables the item, so an offline device cannot be refreshed from the menu. Before the menu
     * exists the call does nothing.
     */
    private void refreshIconStateChange(boolean state){
        Log.d(TAG, "[refreshIconStateChange] state = " + state);
        if (mInfoRefreshItem != null) {
            if (state) mInfoRefreshItem.setIcon(R.drawable.refresh_ic);
            else mInfoRefreshItem.setIcon(R.drawable.refreshing_ic);
            mInfoRefreshItem.setEnabled(state);
        }
    }

    /**
     * Arms a one-shot fallback that runs 5 * 1000 = 5000 ms later on the Timer's own thread and
     * writes cached values over the updating text. The guard keeps a second timer from starting
     * while one is pending.
     */
    public void startTimer() {
        Log.d(TAG, "startTimer");
        if (mTimer == null && mTimerTask == null) {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "[startTimer] Filled with old data");
                    showOldStatus();
                }
            };
            mTimer.schedule(mTimerTask, 5*1000);
        }
    }

    /**
     * Cancels and clears both timer objects so startTimer can arm again, then replays the cache at
     * once. GetDeviceInfo calls this from its background thread when a response arrives, and
     * onDestroy calls it too.
     */
    public void endTimer() {
        Log.d(TAG, "endTimer");
        if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
        showOldStatus();
    }

    /**
     * Copies every cached key and value into the matching rows without notifying the adapter, so
     * the change shows at the next notify or redraw. Cached keys that match no row are ignored.
     */
    public void showOldStatus() {
        if (null == mDeviceStatus) {
            return;
        }

        Iterator<String> keys = mDeviceStatus.keySet().iterator();
        while(keys.hasNext()){
            String key = keys.next();
            updateListData(key, mDeviceStatus.get(key));
        }
    }

    /**
     * Replaces the refresh icon with a pressed image that rotates without end. Tapping it while
     * mIsRefreshing is true sets mRefreshCancel, which stops later device-status broadcasts from
     * starting fetches.
     */
    private void startAnimation() {
        mRefreshActionView.setImageResource(R.drawable.refresh_press_ic);
        mInfoRefreshItem.setActionView(mRefreshActionView);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotation.setRepeatMode(Animation.RESTART);
        rotation.setRepeatCount(Animation.INFINITE);
        mRefreshActionView.startAnimation(rotation);

        mRefreshActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsRefreshing) {
                    mRefreshCancel = true;
                }
            }
        });
    }

    /**
     * Clears the rotation and removes the action view so the menu item shows its icon again. It
     * does nothing when the menu or the action view is absent.
     */
    private void stopAnimation() {
        if (mInfoRefreshItem != null) {
            View view = mInfoRefreshItem.getActionView();
            if (view != null) {
                view.clearAnimation();
                mInfoRefreshItem.setActionView(null);
            }
        }
    }

    /**
     * Scans every row and overwrites the value of each row that holds the key. A key no row holds
     * changes nothing, and if two rows held the same key both would change.
     */
    private void updateListData(String key, String val) {
        for (HashMap<String, String> hashMap : mDevicesInfoArrayList) {
            if (hashMap.containsKey(key)) {
                hashMap.put(key, val);
            }
        }
    }

    /**
     * Appends a new one-entry map; this is the only place rows are created.
     */
    private void addInfo(String key, String val){
        HashMap<String, String> map = new HashMap<>();
        map.put(key, val);
        mDevicesInfoArrayList.add(map);
    }

    /**
     * The first call creates the adapter and attaches it, which makes the rows visible for the
     * first time. Later calls only notify it.
     */
    private void refreshList() {
        if (null == mDeviceInfoViewAdapter) {
            mDeviceInfoViewAdapter = new ViewAdapter();
            mDeviceInfoListView.setAdapter(mDeviceInfoViewAdapter);
        } else {
            mDeviceInfoViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Going online only hides the bar and leaves the values as they are until new data arrives.
     * Going offline shows the bar and replaces the status rows with the no-answer text.
     */
    private void changeOnlineStateUI(boolean state) {
        mOnlineState = state;
        if (state) {
            mOfflineBar.setVisibility(View.GONE);
        } else {
            mOfflineBar.setVisibility(View.VISIBLE);
            updateAllInfo(this.getString(R.string.no_answer_lower));
        }
    }

    /**
     * Only the updating text arms the fallback timer. Any other text, such as no-answer, just
     * overwrites the rows. Detail rows and the "status" header row are never touched, for example
     * ip_addr keeps its value through a refresh.
     */
    private void updateAllInfo(String string) {
        if (string.equals(this.getString(R.string.device_info_updating))) {
            startTimer();
        }

        updateListData("power", string);
        updateListData("volume", string);
        updateListData("audio_mute", string);
        updateListData("aspect_ratio", string);
        updateListData("picture_mode", string);
        updateListData("input_source", string);
        // These type-specific keys mirror the row sets built by initList, so each call here hits
        // an existing row.
        if (mDeviceType == 3) {
            updateListData("blank", string);
            updateListData("light_mode", string);
            updateListData("light_usage", string);
            updateListData("light2_usage", string);
            updateListData("filter_usage", string);
            updateListData("high_altitude", string);
        } else {
            updateListData("device_runtime", string);
            updateListData("ir_remote_control", string);
            updateListData("key_control", string);
        }
    }

    /**
     * Requests a device's online state by broadcast, passing the connection type through
     * unchanged.
     */
    private void getOnlineState(String uniqueId, String type) {
        Intent intent = new Intent();
        intent.setAction("com.brarovex.smartdms.action.get_device_online_state");
        intent.putExtra("unique_id", uniqueId);
        intent.putExtra("connection", type);
        sendBroadcast(intent);
    }

    /**
     * The thing name is the stored thing_base prefix followed by the id; for example, prefix "p_"
     * and id "X1" give "$aws/things/p_X1/shadow/get". An empty message is sent with the request.
     */
    private void publishShadowGet(String uniqueId) {
        String thingName = mSp.getString("thing_base", "") + uniqueId;
        publishTopic("$aws/things/" + thingName + "/shadow/get", null);
    }

    /**
     * Broadcasts an IoT publish request limited to this app's package; a null message is passed
     * through as a null extra.
     */
    private void publishTopic(String topic, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brarovex.smartdms.action.iot_publish");
        intent.setPackage(getPackageName());
        intent.putExtra("topic", topic);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * Runs on the main thread, so it may update the list and the action bar directly. Every case
     * first checks that the unique_id extra matches this page's device, or in case 0 its agent.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int getState = -1;

            // Maps the action string to a number first; an action outside these five leaves -1 and
            // no case below runs.
            switch (action) {
                case "com.brarovex.smartdms.action.online_state_changed":
                    getState = 0;
                    break;

                case "com.brarovex.smartdms.action.mqtt_device_status":
                    getState = 1;
                    break;

                case "com.brarovex.smartdms.action.device_name_changed":
                    getState = 2;
                    break;

                case "com.brarovex.smartdms.action.status_changed":
                    getState = 3;
                    break;

                case "com.brarovex.smartdms.action.mqtt_device_delete":
                    getState = 4;
                    break;
            }

            switch (getState) {
                // Any value other than "0" counts as online. With an agent, the device going
                // online shows online only if mAgentState is already true. When the agent later
                // reports "1", changeOnlineStateUI(mDeviceState) turns the page online.
                case 0: {
                    String onlineState = intent.getExtras().getString("online_state");
                    String uniqueId = intent.getExtras().getString("unique_id");
                    Log.d(TAG, "onlineState = " + onlineState + ", uniqueId = " + uniqueId);
                    if (!TextUtils.isEmpty(uniqueId) && uniqueId.equals(mUniqueId)) {
                        if (onlineState.equals("0")) {
                            mDeviceState = false;
                            changeOnlineStateUI(false);
                        } else {
                            mDeviceState = true;
                            if (TextUtils.isEmpty(mAgentUniqueId)) {
                                changeOnlineStateUI(true);
                            } else {
                                changeOnlineStateUI(mAgentState);
                            }
                        }
                    } else if (!TextUtils.isEmpty(uniqueId) && !TextUtils.isEmpty(mAgentUniqueId) && mAgentUniqueId.equals(uniqueId)) {
                        if (onlineState.equals("0")) {
                            mAgentState = false;
                            changeOnlineStateUI(false);
                        } else {
                            mAgentState = true;
                            changeOnlineStateUI(mDeviceState);
                        }
                    }
                    // Runs for every online-state event, including events for other devices, so
                    // the refresh item keeps following mOnlineState.
                    refreshIconStateChange(mOnlineState);
                }
                break;

                // Each matching status event starts a full GetDeviceInfo, and therefore another
                // StatusSync, unless the user cancelled through the rotating refresh view.
                case 1: {
                    if (!mRefreshCancel) {
                        String uniqueId = intent.getExtras().getString("unique_id");
                        Log.d(TAG, "[DEVICE_STATUS] uniqueId = " + uniqueId);
                        if (uniqueId.equals(mUniqueId)) {
                            mGetDeviceStatusTask = new GetDeviceInfo();
                            mGetDeviceStatusTask.execute();
                        }
                    }
                }
                break;

                // Applies a rename made elsewhere to the name row and the title. The adapter may
                // not exist yet, so it is checked for null.
                case 2: {
                    String uniqueId = intent.getExtras().getString("unique_id");
                    if (uniqueId.equals(mUniqueId)) {
                        mDeviceName = intent.getExtras().getString("device_name");
                        updateListData("name", mDeviceName);
                        if (null != mDeviceInfoViewAdapter) {
                            mDeviceInfoViewAdapter.notifyDataSetChanged();
                        }
                        getSupportActionBar().setTitle(mDeviceName);
                    }
                }
                break;

                // Ignored while offline. The status extra is a JSON object string, and each key is
                // normalised and then written both to its row and to mDeviceStatus.
                case 3: {
                    if (mOnlineState) {
                        String uniqueId = intent.getExtras().getString("unique_id");

                        if (uniqueId.equals(mUniqueId)) {
                            String status = intent.getExtras().getString("status");

                            try {
                                JSONObject statusInfo = new JSONObject(status);

                                Iterator<String> iterator = statusInfo.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String value = statusInfo.getString(key);

                                    switch (key) {
                                        // The literal text "null" for these keys becomes the
                                        // no-answer text; any other value is kept as received.
                                        case "ip_addr":
                                        case "sys_fw_ver":
                                            if (statusInfo.getString(key).equals("null")) {
                                                value = DeviceInfoActivity.this.getString(R.string.no_answer_lower);
                                            }
                                            break;

                                        // Only the key is renamed here, so the value is stored as
                                        // received. The numeric mapping below applies only to
                                        // messages whose key is input_source itself.
                                        case "input_source_projector":
                                            key = "input_source";
                                            break;

                                        // Codes 0, 1, 2, 3 and 5 become source names, for example
                                        // "1" shows as "HDMI-2". Any other code, such as "4", is
                                        // shown unchanged.
                                        case "input_source":
                                            if (mOnlineState) {
                                                if (value.equals("0")) {
                                                    value = "HDMI-1";
                                                } else if (value.equals("1")) {
                                                    value = "HDMI-2";
                                                } else if (value.equals("2")) {
                                                    value = "AV";
                                                } else if (value.equals("3")) {
                                                    value = "VGA";
                                                } else if (value.equals("5")) {
                                                    value = "Android Source";
                                                }
                                            } else {
                                                value = DeviceInfoActivity.this.getString(R.string.no_answer_lower);
                                            }
                                            break;

                                        // "1" shows as on and "0" as standby; any other value is
                                        // shown unchanged.
                                        case "power": {
                                            if (mOnlineState) {
                                                if (value.equals("1")) {
                                                    value = DeviceInfoActivity.this.getString(R.string.device_info_status_on);
                                                } else if (value.equals("0")) {
                                                    value = DeviceInfoActivity.this.getString(R.string.device_info_status_power_standby);
                                                }
                                            } else {
                                                value = DeviceInfoActivity.this.getString(R.string.no_answer_lower);
                                            }
                                            break;
                                        }

                                        // These three keys share one mapping: "1" shows as on, "0"
                                        // as off, and anything else is shown unchanged.
                                        case "audio_mute":
                                        case "ir_remote_control":
                                        case "key_control":
                                            if (mOnlineState) {
                                                if (value.equals("1")) {
                                                    value = DeviceInfoActivity.this.getString(R.string.device_info_status_on);
                                                } else if (value.equals("0")) {
                                                    value = DeviceInfoActivity.this.getString(R.string.device_info_status_off);
                                                }
                                            } else {
                                                value = DeviceInfoActivity.this.getString(R.string.no_answer_lower);
                                            }
                                            break;

                                        // Renames the key so the value lands in the aspect_ratio
                                        // row, unchanged.
                                        case "aspect_ratio_projector":
                                            key = "aspect_ratio";
                                            break;

                                        // An empty value, the literal "null" or the upper-case
                                        // no-answer text all become the lower-case no-answer text,
                                        // so the rows use one form of it.
                                        default:
                                            if (mOnlineState && !TextUtils.isEmpty(value) && !value.equals("null")
                                                    && !value.equals(DeviceInfoActivity.this.getString(R.string.no_answer_upper))) {
                                                value = statusInfo.getString(key);
                                            } else {
                                                value = DeviceInfoActivity.this.getString(R.string.no_answer_lower);
                                            }
                                    }
                                    // The row and the cache get the same normalised value, so a
                                    // later showOldStatus repaints exactly what is shown now.
                                    updateListData(key, value);
                                    mDeviceStatus.put(key, value);
                                    Log.d(TAG, "[status_change] key = " + key + ", value = " + value);
                                }

                                // Process not answered data
                                for (int i = 0; i < mDevicesInfoArrayList.size(); i++) {
                                    if(mDevicesInfoArrayList.get(i).containsValue(DeviceInfoActivity.this.getString(R.string.device_info_updating))) {
                                        updateListData(mDevicesInfoArrayList.get(i).keySet().toArray()[0].toString(),
                                                DeviceInfoActivity.this.getString(R.string.no_answer_lower));
                                    }
                                }

                                // One notify after all keys are applied redraws the list once.
                                if (null != mDeviceInfoViewAdapter) {
                                    mDeviceInfoViewAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

                // Treats a deleted device as offline: the flag is cleared, the refresh item is
                // disabled, the bar is shown and the status rows become no-answer.
                case 4: {
                    // if device is deleted, the device will offline
                    String uniqueId = intent.getExtras().getString("unique_id", "");
                    if (uniqueId.equals(mUniqueId)) {
                        mOnlineState = false;
                        refreshIconStateChange(mOnlineState);
                        mOfflineBar.setVisibility(View.VISIBLE);
                        updateAllInfo(DeviceInfoActivity.this.getString(R.string.no_answer_lower));
                    }
                }
                break;
            }
        }
    }

    /**
     * Posts a new description. The error title and message start as the connection-lost text, and
     * a 422 response switches them to the device-not-exist text.
     */
    private class EditDescription extends AsyncTask<String, Integer, Boolean> {
        String errorTitle = getString(R.string.server_connection_lost_title);
        String errorMessage = getString(R.string.server_connection_lost_message);
        String newDescription;

        private EditDescription(String description) {
            this.newDescription = description;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stored for onPostExecute, which shows the no-network prompt instead of the server
            // error dialog when this is false.
            mNetworkState = checkAndUpdateNetworkState();
            if (mNetworkState) {
                String apiUrl = mApiUrl + "v1/device/set/description";
                openConnection(apiUrl);

                try {
                    JSONObject param = new JSONObject();
                    // The device is identified by mUniqueId sent as mac_address.
                    param.put("mac_address", mUniqueId);
                    param.put("description", newDescription);
                    Log.d(TAG, "[EditDescription] param = " + param.toString());

                    // The body must be fully written and closed before getResponseCode, which
                    // waits for the server's reply.
                    OutputStream outputStream = mHttpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    bufferedWriter.write(param.toString());
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    int responseCode = mHttpURLConnection.getResponseCode();
                    // Only 200 counts as success. The field is updated here on the background
                    // thread, and the row is updated later in onPostExecute.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        mDeviceDescription = newDescription;
                        return true;
                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { //invalid token
                        Log.d(TAG, "[EditDescription] Error 401: Invalid access token");
                        finish();
                    } else if (responseCode == 422) { //Error 422
                        Log.d(TAG, "[EditDescription] Error 422: Device Not Exist");
                        errorTitle = getString(R.string.device_info_device_not_exist_title);
                        errorMessage = getString(R.string.device_info_device_not_exist_message);
                    } else {
                        Log.e(TAG, "[EditDescription] Error Code = " + mHttpURLConnection.getResponseCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(true);
            // Success writes the new text into the description row. The next bind of that row
            // copies it back into mDeviceDescription.
            if (success) {
                updateListData("description", newDescription);
                if (null != mDeviceInfoViewAdapter) {
                    mDeviceInfoViewAdapter.notifyDataSetChanged();
                }
                Log.d(TAG, "[EditDescription] Edit description success");
            } else {
                Log.e(TAG, "[EditDescription] Edit description failed");
                // With a network, any failure shows an error dialog whose OK button closes the
                // page. Without a network, it shows the shared no-network prompt.
                if (!mNetworkState) {
                    showNoNetworkPrompt();
                } else {
                    if (Utils.isTopActivity(mClassName, DeviceInfoActivity.this)) {
                        new AlertDialog.Builder(DeviceInfoActivity.this)
                                .setTitle(errorTitle)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        Log.d(TAG, "[EditDescription] DeviceInfo is not top activity");
                    }
                }
            }
        }
    }

    /**
     * Posts a new device name. It handles the same responses as EditDescription, except that a 422
     * response body is parsed to tell a duplicate name from a missing device.
     */
    private class SetDeviceName extends AsyncTask<String, Integer, Boolean> {
        String errorTitle = getString(R.string.server_connection_lost_title);
        String errorMessage = getString(R.string.server_connection_lost_message);
        String newDeviceName;

        private SetDeviceName(String name) {
            newDeviceName = name;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            mNetworkState = checkAndUpdateNetworkState();
            if (mNetworkState) {
                String apiUrl = mApiUrl + "v1/device/set/name";
                openConnection(apiUrl);
                try {
                    JSONObject param = new JSONObject();
                    param.put("mac_address", mUniqueId);
                    param.put("device_name", newDeviceName);

                    OutputStream outputStream = mHttpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    bufferedWriter.write(param.toString());
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    int responseCode = mHttpURLConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        mDeviceName = newDeviceName;
                        return true;
                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { //invalid token
                        Log.e(TAG, "[SetDeviceName] Error 401: Invalid access token");
                        finish();
                    } else if (responseCode == 422) {
                        // The 422 body comes from getErrorStream because HttpURLConnection's
                        // getInputStream throws for error status codes.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(mHttpURLConnection.getErrorStream()));
                        try {
                            StringBuilder result = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                result.append(line + "\n");
                            }
                            mHttpURLConnection.disconnect();
                            Log.d(TAG, "[setDeviceName] result = " + result.toString());

                            JSONObject jsonObject = new JSONObject(result.toString());
                            // Example: a body of {"result_code":4222} selects the duplicate-name
                            // dialog. Any other code selects device-not-exist, and a missing or
                            // unparsable code keeps the connection-lost text.
                            if (4222 == jsonObject.getInt("result_code")) {
                                errorTitle = getString(R.string.duplicate_name);
                                errorMessage = getString(R.string.duplicate_name_content);
                            } else {
                                Log.d(TAG, "[SetDeviceName] Error 422: Device Not Exist");
                                errorTitle = getString(R.string.device_info_device_not_exist_title);
                                errorMessage = getString(R.string.device_info_device_not_exist_message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even when parsing fails. An IOException from close is caught by
                            // the outer catch.
                            reader.close();
                        }
                    } else {
                        Log.e(TAG, "[SetDeviceName] Error Code = " + mHttpURLConnection.getResponseCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(true);
            if (success) {
                // Success updates the name row and the title together. The row value is also
                // written back to mDeviceName when the row is bound.
                updateListData("name", newDeviceName);
                if (null != mDeviceInfoViewAdapter) {
                    mDeviceInfoViewAdapter.notifyDataSetChanged();
                }
                getSupportActionBar().setTitle(newDeviceName);
            } else {
                Log.d(TAG, "[SetDeviceName] Set device name failed");
                if (!mNetworkState) {
                    showNoNetworkPrompt();
                } else {
                    if (Utils.isTopActivity(mClassName, DeviceInfoActivity.this)) {
                        new AlertDialog.Builder(DeviceInfoActivity.this)
                                .setTitle(errorTitle)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        Log.d(TAG, "[SetDeviceName] DeviceInfo is not top activity");
                    }
                }
            }
        }
    }

    /**
     * Fetches the device record, maps each of its fields into the matching row, then starts
     * StatusSync. Response codes are handled as in EditDescription.
     */
    private class GetDeviceInfo extends AsyncTask<String, Integer, Boolean> {
        JSONObject deviceInfo;
        String errorTitle = getString(R.string.server_connection_lost_title);
        String errorMessage = getString(R.string.server_connection_lost_message);

        @Override
        protected Boolean doInBackground(String... params) {
            mNetworkState = checkAndUpdateNetworkState();
            if (mNetworkState) {
                String apiUrl = mApiUrl + "v1/device/deviceinfo";
                openConnection(apiUrl);

                try {
                    JSONObject param = new JSONObject();
                    param.put("mac_address", mUniqueId);
                    Log.d(TAG, "[GetDeviceInfoStatus] param = " + param);

                    OutputStream outputStream = mHttpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    bufferedWriter.write(param.toString());
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    int responseCode = mHttpURLConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = mHttpURLConnection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            builder.append(line + "\n");
                        }
                        Log.d(TAG, "[GetDeviceInfo] response = " + builder.toString());

                        // A response has arrived, so the five-second fallback is cancelled. The
                        // cached status is written back now, and fields from this response
                        // overwrite matching rows in onPostExecute.
                        endTimer();
                        // A body that is not a JSON object throws here. The catch makes the task
                        // report failure and show the error dialog.
                        deviceInfo = new JSONObject(builder.toString());
                        is.close();
                        mHttpURLConnection.disconnect();
                        return true;
                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { //invalid token
                        Log.d(TAG, "[GetDeviceInfo] Error 401: Invalid access token");
                        finish();
                    } else if (responseCode == 422) {
                        Log.d(TAG, "[GetDeviceInfo] Error 422: Device Not Exist");
                        errorTitle = getString(R.string.device_info_device_not_exist_title);
                        errorMessage = getString(R.string.device_info_device_not_exist_message);
                    } else {
                        Log.e(TAG, "[GetDeviceInfo] Error Code = " + mHttpURLConnection.getResponseCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(true);
            stopAnimation();
            if (success) {
                try {
                    Iterator<String> iterator = deviceInfo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        switch (key) {
                            // The literal "null" shows an empty description, so the edit dialog
                            // also starts empty once the row is bound.
                            case "description":
                                if (deviceInfo.getString(key).equals("null")) {
                                    updateListData(key, "");
                                } else {
                                    updateListData(key, deviceInfo.getString(key));
                                }
                                break;

                            // The server's "Uncategorized" group is replaced with the app's own
                            // text for it.
                            case "device_group":
                                if (deviceInfo.getString(key).equals("Uncategorized")) {
                                    updateListData(key, DeviceInfoActivity.this.getString(R.string.device_info_uncategorized));
                                } else {
                                    updateListData(key, deviceInfo.getString(key));
                                }
                                break;

                            // JSON null, the literal text "null" or an empty value show the
                            // no-answer text; for example "ip_addr": null shows no-answer.
                            default:
                                if (!(deviceInfo.isNull(key)) && !deviceInfo.getString(key).equals("null") &&
                                        !(TextUtils.isEmpty(deviceInfo.optString(key)))) {
                                    updateListData(key, deviceInfo.getString(key));
                                } else {
                                    updateListData(key, DeviceInfoActivity.this.getString(R.string.no_answer_lower));
                                }
                                break;
                        }
                    }

                    // JSONObject.isNull is true for both a missing key and JSON null, and both
                    // cases give an empty agent id. A present agent id has its shadow requested
                    // unless mIsAgentSubScribe is set.
                    if (!(deviceInfo.isNull("agent_unique_id"))) {
                        mAgentUniqueId = deviceInfo.getString("agent_unique_id");
                        if (!mIsAgentSubScribe) {
                            publishShadowGet(mAgentUniqueId);
                        }
                    } else {
                        mAgentUniqueId = "";
                    }

                    // The first success attaches the adapter, and later calls redraw with the
                    // values just written.
                    refreshList();
                    if (null != mProgressDialog) {
                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (null != mProgressDialog) {
                    mProgressDialog.dismiss();
                }
                if (!mNetworkState) {
                    showNoNetworkPrompt();
                } else {
                    if (Utils.isTopActivity(mClassName, DeviceInfoActivity.this)) {
                        new AlertDialog.Builder(DeviceInfoActivity.this)
                                .setTitle(errorTitle)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        Log.d(TAG, "[GetDeviceInfo] DeviceInfo is not top activity");
                    }
                }
            }
            // StatusSync follows whenever the network was up at the start of this task, whether
            // the fetch succeeded or failed.
            if (mNetworkState) {
                new StatusSync().execute();
            }
        }
    }

    /**
     * Asks the server to sync the device's status, using mId as equipment_id, and only while the
     * device is online. The response body is only logged, so this task changes no rows; it only
     * updates the icon, the prompt and the progress dialog afterwards.
     */
    private class StatusSync extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "StatusSync");
            mNetworkState = checkAndUpdateNetworkState();
            if (mNetworkState) {
                mIsRefreshing = true;
                if (mOnlineState) {
                    String apiUrl = mApiUrl + "v1/device/statusapp/sync/from_mobile";
                    openConnection(apiUrl);

                    try {
                        // The cancel checks sit before the body is written and before the reply is
                        // read, so a cancelled task stops without waiting on the server.
                        if (isCancelled()) {
                            Log.d(TAG, "[StatusSync] cancelled return false");
                            return false;
                        }

                        JSONObject param = new JSONObject();
                        param.put("equipment_id", Integer.valueOf(mId));

                        OutputStream outputStream = mHttpURLConnection.getOutputStream();
                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        bufferedWriter.write(param.toString());
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        outputStream.close();

                        if (isCancelled()) {
                            Log.d(TAG, "[StatusSync] cancelled return false");
                            return false;
                        }

                        int responseCode = mHttpURLConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream is = mHttpURLConnection.getInputStream();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                builder.append(line + "\n");
                            }
                            Log.d(TAG, "[StatusSync] response = " + builder.toString());

                            is.close();
                            mHttpURLConnection.disconnect();
                            return true;
                        } else if (responseCode == 422) {
                            Log.d(TAG, "[StatusSync] Error 422: The " + "equipment id field is required");
                        }
                    } catch (Exception e) {
                         e.printStackTrace();
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(true);
            // Runs whatever the result: the icon follows the online state, the no-network prompt
            // shows if needed, and the progress dialog is dismissed.
            refreshIconStateChange(mOnlineState);
            if (!mNetworkState) {
                showNoNetworkPrompt();
            }
            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Backs the ListView directly with mDevicesInfoArrayList, so changes to the list show after
     * notifyDataSetChanged. Item ids are positions.
     */
    public class ViewAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return mDevicesInfoArrayList.get(position);
        }

        @Override
        public int getCount() {
            return mDevicesInfoArrayList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses views through a Holder stored in the view tag. reset runs before each bind so
         * that header styling, edit icons or divider visibility from a recycled row do not carry
         * over.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (null == convertView) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.device_info_adapter, null);
                holder = new Holder();
                holder.infoTitle = convertView.findViewById(R.id.device_info_title);
                holder.infoContent = convertView.findViewById(R.id.device_info_content);
                holder.editIcon = convertView.findViewById(R.id.device_info_edit_btn);
                holder.line = convertView.findViewById(R.id.device_info_line);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            reset(holder);

            // Each row map has one entry, so the first key of its key set is the row's key.
            String key = mDevicesInfoArrayList.get(position).keySet().toArray()[0].toString();
            switch (key) {
                case "name":
                    // Binding the name row copies its value into mDeviceName and the title, so
                    // both follow the row after any updateListData call.
                    mDeviceName = mDevicesInfoArrayList.get(position).get(key);
                    getSupportActionBar().setTitle(mDeviceName);
                    // Editable rows use a narrower content width to leave room for the edit icon.
                    holder.infoContent.getLayoutParams().width = (int)getResources().getDimension(R.dimen.device_info_editable_width);
                    holder.infoTitle.setText(R.string.device_info_name);
                    holder.editIcon.setVisibility(View.VISIBLE);

                    // Touch down shows the pressed icon, and touch up restores it and opens the
                    // rename dialog. Returning true consumes every event, so the icon never gets a
                    // separate click.
                    holder.editIcon.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                holder.editIcon.setImageResource(R.drawable.edit_press_ic);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                holder.editIcon.setImageResource(R.drawable.edit_ic);

                                View view = LayoutInflater.from(DeviceInfoActivity.this).inflate(R.layout.one_edittext_dialog, null);
                                final EditText editedName = view.findViewById(R.id.dialog_input_email);
                                new AlertDialog.Builder(DeviceInfoActivity.this)
                                        .setTitle(R.string.device_info_rename_title)
                                        .setMessage(R.string.device_info_rename_message)
                                        .setView(view)
                                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String deviceName = editedName.getText().toString();
                                                Log.d(TAG, "deviceName = " + deviceName);
                                                // The text is trimmed before checking that it is 1
                                                // to 32 characters. "  TV  " sends "TV", while only
                                                // spaces trims to length 0 and shows the error
                                                // dialog.
                                                deviceName = deviceName.trim();
                                                boolean correct = deviceName.length() >= 1 && deviceName.length() <= 32;

                                                if (correct) {
                                                    new SetDeviceName(deviceName).execute();
                                                } else {
                                                    new android.app.AlertDialog.Builder(DeviceInfoActivity.this)
                                                            .setMessage(R.string.device_name_error)
                                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .show();
                                                }
                                            }
                                        })
                                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();
                                editedName.setHint("");
                                // The field is filled with the current name after the dialog is
                                // shown.
                                editedName.setText(mDeviceName);
                                editedName.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                    }
                                });
                            }
                            return true;
                        }
                    });
                    break;

                case "description":
                    // Binding the description row copies its value into mDeviceDescription, which
                    // pre-fills the edit dialog.
                    mDeviceDescription = mDevicesInfoArrayList.get(position).get(key);
                    holder.infoContent.getLayoutParams().width = (int)getResources().getDimension(R.dimen.device_info_editable_width);
                    holder.infoTitle.setText(R.string.device_info_description);
                    holder.editIcon.setVisibility(View.VISIBLE);

                    holder.editIcon.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                holder.editIcon.setImageResource(R.drawable.edit_press_ic);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                holder.editIcon.setImageResource(R.drawable.edit_ic);

                                View view = LayoutInflater.from(DeviceInfoActivity.this).inflate(R.layout.one_edittext_dialog, null);
                                final EditText editDescription = view.findViewById(R.id.dialog_input_email);
                                editDescription.setHint("");
                                editDescription.setText(mDeviceDescription);
                                new AlertDialog.Builder(DeviceInfoActivity.this)
                                        .setTitle(R.string.device_info_edit_description_title)
                                        .setMessage(R.string.device_info_edit_description_message)
                                        .setView(view)
                                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String strDescription = editDescription.getText().toString();
                                                // Unlike names, descriptions are not trimmed and may
                                                // be empty. Only the 150-character limit is
                                                // enforced, so 151 characters shows the error
                                                // dialog.
                                                boolean correct = strDescription.length() <= 150;

                                                if (correct) {
                                                    new EditDescription(strDescription).execute();
                                                } else {
                                                    new android.app.AlertDialog.Builder(DeviceInfoActivity.this)
                                                            .setMessage(R.string.description_error)
                                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .show();
                                                }
                                            }
                                        }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                        .show();
                                editDescription.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });
                            }
                            return true;
                        }
                    });
                    break;
                // The device_info and status rows act as section headers with smaller, coloured
                // titles. reset undoes this styling for other rows.
                case "device_info":
                    holder.infoTitle.setText(R.string.device_info_title);
                    holder.infoTitle.setTextSize(14);
                    holder.infoTitle.setTextColor(getResources().getColor(R.color.device_info_title));
                    break;
                case "device_group":
                    holder.infoTitle.setText(R.string.device_info_group);
                    break;
                case "device_type":
                    holder.infoTitle.setText(R.string.device_info_type);
                    break;
                case "brand":
                    holder.infoTitle.setText(R.string.device_info_brand);
                    break;
                case "device_model":
                    holder.infoTitle.setText(R.string.device_info_model);
                    break;
                case "ip_addr":
                    holder.infoTitle.setText(R.string.device_info_ip_address);
                    break;
                case "mac_address":
                    holder.infoTitle.setText(R.string.device_info_mac_address);
                    break;
                case "unique_id":
                    holder.infoTitle.setText(R.string.device_info_bdid);
                    break;
                case "agent_group":
                    holder.infoTitle.setText(R.string.device_info_agent);
                    break;
                case "serial_number":
                    holder.infoTitle.setText(R.string.device_info_serial_number);
                    break;
                case "sys_fw_ver":
                    holder.infoTitle.setText(R.string.device_info_version);
                    break;
                case "status":
                    holder.infoTitle.setText(R.string.device_info_status);
                    holder.infoTitle.setTextSize(14);
                    holder.infoTitle.setTextColor(getResources().getColor(R.color.device_info_title));
                    break;
                case "power":
                    holder.infoTitle.setText(R.string.device_info_power);
                    break;
                case "volume":
                    holder.infoTitle.setText(R.string.device_info_volume);
                    break;
                case "input_source":
                    holder.infoTitle.setText(R.string.device_info_audio_input_source);
                    break;
                case "audio_mute":
                    holder.infoTitle.setText(R.string.device_info_audio_mute);
                    break;
                case "device_runtime":
                    holder.infoTitle.setText(R.string.device_info_device_runtime);
                    break;
                case "ir_remote_control":
                    holder.infoTitle.setText(R.string.device_info_ir_control);
                    break;
                case "key_control":
                    holder.infoTitle.setText(R.string.device_info_key_control);
                    break;
                case "picture_mode":
                    holder.infoTitle.setText(R.string.device_info_audio_picture_mode);
                    break;
                case "aspect_ratio":
                    holder.infoTitle.setText(R.string.device_info_audio_aspect_ratio);
                    break;
                case "blank":
                    holder.infoTitle.setText(R.string.device_info_blank);
                    break;
                case "light_mode":
                    holder.infoTitle.setText(R.string.device_info_light_mode);
                    break;
                case "light_usage":
                    holder.infoTitle.setText(R.string.device_info_light_usage);
                    break;
                case "light2_usage":
                    holder.infoTitle.setText(R.string.device_info_light2_usage);
                    break;
                case "high_altitude":
                    holder.infoTitle.setText(R.string.device_info_high_altitude);
                    break;
                case "filter_usage":
                    holder.infoTitle.setText(R.string.device_info_filter_usage);
                    break;
                // The divider row hides its title and content and shows only the line view.
                case "line":
                    holder.infoTitle.setVisibility(View.GONE);
                    holder.infoContent.setVisibility(View.GONE);
                    holder.line.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // A runtime value gets the unit text appended unless it is the updating or no-answer
            // text. For example, "120" shows as "120" followed by the unit.
            if (key.equals("device_runtime") &&
                    !mDevicesInfoArrayList.get(position).get(key).equals(getString(R.string.device_info_updating)) &&
                    !mDevicesInfoArrayList.get(position).get(key).equals(getString(R.string.no_answer_lower))) {
                holder.infoContent.setText(mDevicesInfoArrayList.get(position).get(key) +
                        getString(R.string.device_info_device_runtime_unit));
            } else {
                holder.infoContent.setText(mDevicesInfoArrayList.get(position).get(key));
            }

            return convertView;
        }

        /**
         * Caches the four views of one row layout so getView looks them up only when it inflates
         * the row.
         */
        class Holder {
            TextView infoTitle;
            TextView infoContent;
            ImageView editIcon;
            View line;
        }

        /**
         * Puts every view back to its default: a visible 16-size black title, default content
         * width, visible content, and the edit icon and divider hidden.
         */
        private void reset(Holder holder) {
            holder.infoTitle.setVisibility(View.VISIBLE);
            holder.infoTitle.setTextSize(16);
            holder.infoTitle.setTextColor(getResources().getColor(R.color.black));
            holder.infoContent.getLayoutParams().width = (int)getResources().getDimension(R.dimen.device_info_default_width);
            holder.infoContent.setVisibility(View.VISIBLE);
            holder.editIcon.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);
        }
    }
}
