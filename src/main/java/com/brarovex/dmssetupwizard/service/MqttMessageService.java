/*
 * Keeps one MQTT client for the app and turns broker traffic into app broadcasts.
 * DeviceStateService starts it with broker credentials, and onStartCommand builds a client through
 * PahoMqttClient and attaches MyMqttCallback. A receiver handles reconnect requests, which rebuild
 * the client from new credentials but keep the stored client id, and subscribe, unsubscribe and
 * publish requests coded 0, 1 and 2. The callback maps each incoming topic to an online-state,
 * status or delete broadcast for DeviceStateService and announces connects and losses. The client
 * field is replaced rather than changed, so later requests act on whichever client is current.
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
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brarovex.dmssetupwizard.PahoMqttClient;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttMessageService extends Service {
    private static final String TAG = "MqttMessageService";
    /**
     * A new instance is created on every start command and is used again by the reconnect handler.
     */
    private PahoMqttClient mPahoMqttClient;
    private MqttAndroidClient mqttAndroidClient;
    private MyBroadcastReceiver mMyReceiver;
    String mAccount = "";
    String mPassword = "";
    String mMqttBrokerUrl = "";
    /**
     * Set only in onStartCommand; the reconnect handler reuses it even though the reconnect
     * broadcast carries its own client_id.
     */
    String mClientId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The filter covers sub/pub and reconnect requests, both sent by DeviceStateService; it is
        // registered as not exported, so only this app can deliver them.
        IntentFilter filter = new IntentFilter("com.brarovex.smartdms.action.mqtt_sub_pub");
        filter.addAction("com.brarovex.smartdms.action.mqtt_reconnect");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("DMS_MqttMessage", "DMS_MqttMessage", NotificationManager.IMPORTANCE_NONE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "DMS_MqttMessage")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("")
                    .setContentText("").build();
            startForeground(1, notification);
        }

        mMyReceiver = new MyBroadcastReceiver();
        ContextCompat.registerReceiver(this, mMyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        mPahoMqttClient = new PahoMqttClient();
        // A sticky restart can deliver a null intent; then no client is built, and if none existed
        // before, every sub/pub request just logs that the client is null.
        if(intent != null) {
            try {
                // A start while running replaces the client, so the old one is disconnected
                // first, as on a reconnect.
                if (mqttAndroidClient != null && mqttAndroidClient.isConnected())
                    mqttAndroidClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAccount = intent.getExtras().getString("account");
            mPassword = intent.getExtras().getString("password");
            mMqttBrokerUrl = intent.getExtras().getString("url");
            mClientId = intent.getExtras().getString("client_id");
            // The returned client becomes the current one and gets a fresh callback, so messages
            // from it are routed through MyMqttCallback.
            mqttAndroidClient = mPahoMqttClient.getMqttClient(getApplicationContext(), mMqttBrokerUrl, mClientId, mAccount, mPassword);
            mqttAndroidClient.setCallback(new MyMqttCallback());
        } else {
            Log.d(TAG, "MQTT account & password are null");
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.brarovex.smartdms.action.mqtt_reconnect": {
                    try {
                        // Exceptions while disconnecting are swallowed, so the client is rebuilt
                        // even if the old one fails to disconnect.
                        if(mqttAndroidClient.isConnected()) {
                            Log.d(TAG, "disconnect old mqtt id = " + mqttAndroidClient.getClientId());
                            mqttAndroidClient.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Reconnecting...");
                    mAccount = intent.getExtras().getString("account");
                    mPassword = intent.getExtras().getString("password");
                    mMqttBrokerUrl = intent.getExtras().getString("url");
                    mqttAndroidClient = mPahoMqttClient.getMqttClient(getApplicationContext(), mMqttBrokerUrl, mClientId, mAccount, mPassword);
                    mqttAndroidClient.setCallback(new MyMqttCallback());
                    break;
                }

                case "com.brarovex.smartdms.action.mqtt_sub_pub": {
                    // A missing type defaults to -1, which matches no case, and an empty topic
                    // skips the switch, so either request is dropped.
                    int type = intent.getExtras().getInt("type", -1);
                    String topic = intent.getExtras().getString("topic", "");
                    if (!TextUtils.isEmpty(topic)) {
                        switch (type) {
                            case 0:
                                // subscribe
                                subscribe(topic);
                                break;

                            case 1:
                                // unsubscribe
                                unsubscribe(topic);
                                break;

                            case 2:
                                // message
                                String message = intent.getExtras().getString("message", "");
                                // Retain defaults to false; publishTopic always sends at QoS 1,
                                // while subscribe uses QoS 0.
                                boolean isRetained = intent.getExtras().getBoolean("retain", false);
                                publishTopic(topic, message, isRetained);
                                break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMyReceiver);
        // Closing the current client releases its connection resources when the service ends.
        if (mqttAndroidClient != null)
            mqttAndroidClient.close();
        Log.d(TAG, "onDestroy");
    }

    private void subscribe(String topic) {
        try {
            if (mqttAndroidClient != null)
                mqttAndroidClient.subscribe(topic, 0);
            else
                Log.d(TAG, "[subscribe] mqttAndroidClient is null");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unsubscribe(String topic) {
        try {
            if (mqttAndroidClient != null)
                mqttAndroidClient.unsubscribe(topic);
            else
                Log.d(TAG, "[unsubscribe] mqttAndroidClient is null");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void publishTopic(String topic, String message, boolean isRetained) {
        try {
            if (mqttAndroidClient != null) {
                // getBytes uses the platform default charset, which is UTF-8 on Android and
                // matches the decoding in messageArrived.
                mqttAndroidClient.publish(topic, message.getBytes(), 1, isRetained);
                Log.d(TAG, "publishMessage = " + topic + ", msg = " + message);
            } else
                Log.d(TAG, "[publish] mqttAndroidClient is null");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * connectComplete, from MqttCallbackExtended, fires after both first connects and automatic
     * reconnects; the reconnect flag is not passed on in the broadcast.
     */
    public class MyMqttCallback implements MqttCallbackExtended, MqttCallback {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            Log.d(TAG, "MQTT connectComplete");
            Intent intent = new Intent();
            intent.setAction("com.brarovex.smartdms.action.mqtt_connected");
            intent.putExtra("type", "mosqitto");

            sendBroadcast(intent);
        }

        @Override
        public void connectionLost(Throwable cause) {
            Log.d(TAG, "MQTT connectLost");
            Intent intent = new Intent();
            intent.setAction("com.brarovex.smartdms.action.mqtt_connection_lost");
            intent.putExtra("type", "mosqitto");

            sendBroadcast(intent);
        }

        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
            String payload = new String(mqttMessage.getPayload());
            String[] splitString;

            Log.d(TAG, "mqtt message = " + payload + ", topic = " + topic);

            Intent intent = new Intent();
            // The switch has only a default branch, so topics are routed by substring, in order.
            // For a topic ending in /isconnected/AB12, splitting gives AB12 as index 1. For a
            // topic with the fixed device prefix followed by AB12/status/isDeleted, the part after
            // the prefix is split on /status/, giving AB12.
            switch (topic) {
                default:
                    if (topic.contains("/isconnected/")) {
                        splitString = topic.split("/isconnected/");
                        intent.setAction("com.brarovex.smartdms.action.mqtt_device_online_state_arrive");
                        intent.putExtra("unique_id", splitString[1]);
                    } else if (topic.contains("/deviceStatusUpdate/")) {
                        splitString = topic.split("/deviceStatusUpdate/");
                        intent.setAction("com.brarovex.smartdms.action.mqtt_device_status");
                        intent.putExtra("unique_id", splitString[1]);
                    } else if (topic.contains("/isDeleted")) {
                        splitString = topic.split("benq/device/");
                        String[] idAndStatus = splitString[1].split("/status/");
                        intent.setAction("com.brarovex.smartdms.action.mqtt_device_delete");
                        intent.putExtra("unique_id", idAndStatus[0]);
                    }
                    break;
            }

            // The payload goes out as raw text; DeviceStateService decides whether it is a valid
            // online state or a delete.
            intent.putExtra("payload", payload);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        /**
         * Delivery acknowledgements for published messages are not acted on.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        }
    }
}
