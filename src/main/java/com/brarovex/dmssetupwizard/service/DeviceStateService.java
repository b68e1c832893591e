/*
 * Runs as a sticky service, in the foreground on API 26 and up, that turns broadcasts from the
 * messaging services into app-level device events. A receiver registered in onCreate dispatches on
 * the action. Online-state requests become subscribe requests to MqttMessageService. Incoming
 * online-state, delete and shadow messages become online-state, device-name and status broadcasts.
 * Config updates either start MqttMessageService and AwsIotService, or, once they have been
 * started, ask them to reconnect or reload. Broker credentials sit in static fields that the
 * config handler writes and mqttReconnect reads, and every broadcast sent here is limited to this
 * app's package.
 */
package com.brarovex.dmssetupwizard.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brarovex.dmssetupwizard.utils.Utils;

import org.json.JSONObject;

public class DeviceStateService extends Service {
    private static final String TAG = "DeviceStateService";

    /**
     * Static, so the values are shared by every instance in the process; the config-update handler
     * fills the three broker fields, onStartCommand fills the serial, and mqttReconnect reads all
     * four.
     */
    private static String mSerial = "";
    private static String mMqttBrokerUrl = "";
    private static String mMqttAccount = "";
    private static String mMqttPw = "";
    private MyBroadcastReceiver mMyReceiver;
    /**
     * Instance flag that separates the first config update, which starts both messaging services,
     * from later ones, which use the reconnect and update-info broadcasts instead; a recreated
     * service starts with it false again.
     */
    private boolean mIsMsgServiceCreated = false;
    SharedPreferences mSp;

    /**
     * Built in onStartCommand with the stored company id placed right after the literal company
     * segment, so an id of 7 gives a segment company7 and an empty id gives just company.
     */
    String mDeviceStatusTopic;
    String mIconStatusTopic;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences are read on every start command, so a company id saved since the last start
        // is picked up the next time the service is started.
        mSp = getSharedPreferences("dms_sp", Context.MODE_PRIVATE);
        String companyId = mSp.getString("company_id", "");

        mDeviceStatusTopic = "benq/device/company" + companyId + "/deviceStatusUpdate/";
        mIconStatusTopic = "benq/device/company" + companyId + "/iconStateUpdate/";
        Log.d(TAG, "company id = " + companyId);
        mSerial = Utils.getSerialNumber();

        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent; this method never reads the intent, so that restart is harmless here.
        return Service.START_STICKY;
    }

    /**
     * The broadcast is handled by MqttMessageService's receiver, which disconnects its current
     * client and builds a new one from account, password and url; that handler does not read
     * client_id and keeps the client id from its own last start.
     */
    public void mqttReconnect() {
        Intent intent = new Intent();
        intent.setAction("com.brarovex.smartdms.action.mqtt_reconnect");
        intent.setPackage(getPackageName());
        intent.putExtra("account", mMqttAccount);
        intent.putExtra("password", mMqttPw);
        intent.putExtra("url", mMqttBrokerUrl);
        intent.putExtra("client_id", mSerial);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // Seven actions, all handled by MyBroadcastReceiver; the receiver is registered as not
        // exported, so only broadcasts from this app reach it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brarovex.smartdms.action.get_device_online_state");
        filter.addAction("com.brarovex.smartdms.action.mqtt_device_online_state_arrive");
        filter.addAction("com.brarovex.smartdms.action.mqtt_device_delete");
        filter.addAction("com.brarovex.smartdms.action.update_mqtt_config");
        filter.addAction("com.brarovex.smartdms.action.shadow_get");
        filter.addAction("com.brarovex.smartdms.action.shadow_update");
        filter.addAction("com.brarovex.smartdms.action.shadow_delete_accepted");

        // From API 26 a started background service must go to the foreground; the channel has
        // importance NONE, so the required notification is not shown prominently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("DMS_DeviceState", "DMS_DeviceState", NotificationManager.IMPORTANCE_NONE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "DMS_DeviceState")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("")
                    .setContentText("").build();
            startForeground(1, notification);

        }

        mMyReceiver = new MyBroadcastReceiver();
        ContextCompat.registerReceiver(this, mMyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver is created there, before any
        // destroy can run.
        unregisterReceiver(mMyReceiver);
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String payload;
            String uniqueId;
            // Actions outside the seven registered ones cannot arrive, and a registered action
            // with no matching case here would simply be ignored.
            switch (intent.getAction()) {
                case "com.brarovex.smartdms.action.get_device_online_state":

                    // get device online state
                    uniqueId = intent.getExtras().getString("unique_id");
                    // The topic ends in /isconnected/ plus the id, which is the form
                    // MqttMessageService splits on to recover the id when a message arrives on it.
                    if (!TextUtils.isEmpty(uniqueId)) {
                        subscribeTopic("benq/device/isconnected/" + uniqueId);
                    }
                    break;

                case "com.brarovex.smartdms.action.mqtt_device_online_state_arrive":
                    // send broadcast to devices fragment
                    uniqueId = intent.getExtras().getString("unique_id");
                    payload = intent.getExtras().getString("payload");
                    if (!TextUtils.isEmpty(uniqueId)) {
                        if (!TextUtils.isEmpty(payload)) {
                            // Only the exact payloads "1" and "0" are forwarded; any other
                            // non-empty payload is dropped without a log line.
                            if (payload.equals("1") || payload.equals("0")) {
                                sendOnlineStateNotification(uniqueId, payload, "mosqitto");
                            }
                        } else {
                            Log.d(TAG, "[DEVICE_ONLINE_STATE] online state is empty");
                        }
                    } else {
                        Log.d(TAG, "[DEVICE_ONLINE_STATE] mac address is empty");
                    }
                    break;

                // A delete accepted on the shadow path is reported with the iot type tag; the
                // removal itself runs later on a background thread inside removeDevice.
                case "com.brarovex.smartdms.action.shadow_delete_accepted": {
                    uniqueId = intent.getExtras().getString("unique_id");
                    payload = intent.getExtras().getString("payload");
                    removeDevice(uniqueId, "iot", payload);
                    break;
                }

                case "com.brarovex.smartdms.action.mqtt_device_delete": {
                    uniqueId = intent.getExtras().getString("unique_id");
                    payload = intent.getExtras().getString("payload");
                    removeDevice(uniqueId, "mosqitto", payload);
                    break;
                }

                case "com.brarovex.smartdms.action.update_mqtt_config":
                    Log.d(TAG, "UPDATE_MQTT_CONFIG");
                    // On a first update both messaging services are started with the new settings;
                    // on later ones MqttMessageService is told to reconnect and AwsIotService gets
                    // the iot_update_info broadcast. The incoming extra is mqtt_url, but it is
                    // sent on under the key url, which MqttMessageService reads.
                    if (intent != null) {
                        // update mqtt & aws config
                        mMqttAccount = intent.getExtras().getString("account");
                        mMqttPw = intent.getExtras().getString("password");
                        mMqttBrokerUrl = intent.getExtras().getString("mqtt_url");
                        String mqttIot = intent.getExtras().getString("mqtt_iot");
                        String clientId = intent.getExtras().getString("client_id");
                        String awsKeystoreName = intent.getExtras().getString("aws_keystore_name");
                        String bksPath = intent.getExtras().getString("bks_path");
                        if (!mIsMsgServiceCreated) {
                            Intent serviceIntent = new Intent(DeviceStateService.this, MqttMessageService.class);
                            serviceIntent.putExtra("account", mMqttAccount);
                            serviceIntent.putExtra("password", mMqttPw);
                            serviceIntent.putExtra("url", mMqttBrokerUrl);
                            serviceIntent.putExtra("client_id", clientId);
                            startService(serviceIntent);

                            serviceIntent = new Intent(DeviceStateService.this, AwsIotService.class);
                            serviceIntent.putExtra("aws_keystore_name", awsKeystoreName);
                            serviceIntent.putExtra("mqtt_iot", mqttIot);
                            serviceIntent.putExtra("client_id", clientId);
                            serviceIntent.putExtra("bks_path", bksPath);
                            startService(serviceIntent);
                            mIsMsgServiceCreated = true;
                        } else {
                            mqttReconnect();
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brarovex.smartdms.action.iot_update_info");
                            broadcastIntent.setPackage(getPackageName());
                            broadcastIntent.putExtra("aws_keystore_name", awsKeystoreName);
                            broadcastIntent.putExtra("mqtt_iot", mqttIot);
                            broadcastIntent.putExtra("client_id", clientId);
                            broadcastIntent.putExtra("bks_path", bksPath);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    break;

                case "com.brarovex.smartdms.action.shadow_get":
                    String thingName = intent.getExtras().getString("thing_name", "");
                    payload = intent.getExtras().getString("payload", "");
                    String targetUniqueId = Utils.getUniqIdFromThingName(thingName);
                    String type = intent.getExtras().getString("type", "");
                    // Only the accepted type is handled; any other type, including the empty
                    // default, falls through with no effect.
                    switch (type) {
                        case "accepted":
                            if (TextUtils.isEmpty(payload))
                                return;
                            try {
                                // getJSONObject throws when state or reported is missing, so the
                                // catch below swallows it and nothing is broadcast. For a payload
                                // like
                                // {"state":{"reported":{"connected":"1","info":{"device_name":"Lobby"},"status":{}}}}
                                // three broadcasts go out: online state, name and status.
                                JSONObject jStateObj = new JSONObject(payload).getJSONObject("state").getJSONObject("reported");

                                // device online state
                                String connectionState = jStateObj.optString("connected");
                                // Unlike the MQTT path, the shadow value is forwarded as is,
                                // without limiting it to "0" or "1".
                                if (!TextUtils.isEmpty(connectionState)) {
                                    Log.d(TAG, "[SHADOW] targetUniqueId = " + targetUniqueId + ", connectionState = " + connectionState);
                                    sendOnlineStateNotification(targetUniqueId, connectionState, "iot");
                                }

                                // device name
                                JSONObject jInfoObj = jStateObj.optJSONObject("info");
                                if (jInfoObj != null) {
                                    String deviceName = jInfoObj.optString("device_name");
                                    if (!TextUtils.isEmpty(deviceName))
                                        sendDeviceNameChange(targetUniqueId, deviceName);
                                }

                                // device status
                                JSONObject jStatusObj = jStateObj.optJSONObject("status");
                                Log.d(TAG, "mac = " + targetUniqueId + ", status = " + jStatusObj);
                                if (jStatusObj != null) {
                                    sendStatusChanged(targetUniqueId, jStatusObj);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    break;

                case "com.brarovex.smartdms.action.shadow_update":
                    try {
                        thingName = intent.getExtras().getString("thing_name", "");
                        payload = intent.getExtras().getString("payload", "");
                        targetUniqueId = Utils.getUniqIdFromThingName(thingName);
                        // This path uses optJSONObject, so a document without state or reported is
                        // skipped quietly, while a payload that is not valid JSON throws and is
                        // caught below.
                        JSONObject jObj = new JSONObject(payload).optJSONObject("state");
                        if (jObj != null) {
                            jObj = jObj.optJSONObject("reported");
                            if (jObj != null) {
                                // connection state
                                String connectionState = jObj.optString("connected");
                                if (!TextUtils.isEmpty(connectionState)) {
                                    Log.d(TAG, "[SHADOW] targetUniqueId = " + targetUniqueId + ", connectionState = " + connectionState);
                                    sendOnlineStateNotification(targetUniqueId, connectionState, "iot");
                                }

                                // device name
                                JSONObject jInfoObj = jObj.optJSONObject("info");
                                if (jInfoObj != null) {
                                    String deviceName = jInfoObj.optString("device_name");
                                    if (!TextUtils.isEmpty(deviceName))
                                        sendDeviceNameChange(targetUniqueId, deviceName);
                                }

                                // device status
                                JSONObject jStatusObj = jObj.optJSONObject("status");
                                if (jStatusObj != null) {
                                    sendStatusChanged(targetUniqueId, jStatusObj);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private void sendDeviceNameChange(String uniqueId, String newDeviceName) {
        Intent notifyIntent = new Intent();
        notifyIntent.setPackage(getPackageName());
        notifyIntent.setAction("com.brarovex.smartdms.action.device_name_changed");
        notifyIntent.putExtra("unique_id", uniqueId);
        notifyIntent.putExtra("device_name", newDeviceName);
        sendBroadcast(notifyIntent);
    }

    /**
     * The status object is sent as its JSON text, so receivers must parse it again.
     */
    private void sendStatusChanged(String uniqueId, JSONObject status) {
        Intent notifyIntent = new Intent();
        notifyIntent.setPackage(getPackageName());
        notifyIntent.setAction("com.brarovex.smartdms.action.status_changed");
        notifyIntent.putExtra("unique_id", uniqueId);
        notifyIntent.putExtra("status", status.toString());
        sendBroadcast(notifyIntent);
    }

    private void subscribeTopic(String topic) {
        Log.d(TAG, "[sub] topic = " + topic);
        Intent notifyIntent = new Intent();
        notifyIntent.setPackage(getPackageName());
        notifyIntent.setAction("com.brarovex.smartdms.action.mqtt_sub_pub");
        // The codes 0, 1 and 2 match the cases in MqttMessageService's sub/pub handler, where 2
        // means publish.
        notifyIntent.putExtra("type", 0);   // 0 = subscribe
        notifyIntent.putExtra("topic", topic);
        sendBroadcast(notifyIntent);
    }

    private void unsubscribeTopic(String topic, String uniqueId) {
        Log.d(TAG, "[unsub] topic = " + topic);
        Intent notifyIntent = new Intent();
        notifyIntent.setPackage(getPackageName());
        notifyIntent.setAction("com.brarovex.smartdms.action.mqtt_sub_pub");
        notifyIntent.putExtra("type", 1);   // 1 = unsubscribe
        notifyIntent.putExtra("topic", topic);
        sendBroadcast(notifyIntent);
    }

    /**
     * Runs on a new thread so the two-second wait does not block the receiver; an interrupted
     * sleep is only logged and the removal goes ahead. Nothing is sent unless both the id and the
     * delete payload are non-empty, and then the topic is unsubscribed before the device is
     * reported offline with "0" under the given type tag.
     */
    private void removeDevice(final String uniqueId, final String type, final String deletePayload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "[DEVICE_DELETE] unique Id = " + uniqueId);
                if (!TextUtils.isEmpty(uniqueId) && !TextUtils.isEmpty(deletePayload)) {
                    unsubscribeTopic("benq/device/isconnected/" + uniqueId, uniqueId);
                    sendOnlineStateNotification(uniqueId, "0", type);
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    /**
     * The type tag tells receivers which channel reported the state: iot for shadow messages, or
     * the other tag used for broker messages.
     */
    private void sendOnlineStateNotification(String uniqueId, String onlineState, String type) {
        Log.d(TAG, "[sendOnlineStateNotification] uniqueId = " + uniqueId + ", onlineState = " + onlineState);
        Intent notifyIntent = new Intent();
        notifyIntent.setPackage(getPackageName());
        notifyIntent.setAction("com.brarovex.smartdms.action.online_state_changed");
        notifyIntent.putExtra("unique_id", uniqueId);
        notifyIntent.putExtra("type", type);
        notifyIntent.putExtra("online_state", onlineState);
        sendBroadcast(notifyIntent);
    }
}
