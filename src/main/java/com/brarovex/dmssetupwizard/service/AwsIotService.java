/*
 * Keeps AWS IoT MQTT connections open inside a long-running Android service and bridges them to
 * the app through broadcasts. Connection settings (client id, keystore name and path, endpoint)
 * come from the start intent or an iot_update_info broadcast and are stored in fields. A
 * create_new_iot_connection broadcast then starts a thread that loads a certificate from the
 * keystore and connects over ALPN. On connect, each unique id gets its three device-shadow
 * "accepted" topics subscribed, and a successful get subscription triggers a shadow get request.
 * Incoming shadow replies are rebroadcast to the app's own package. mConnections collects the
 * managers: disconnect_iot and onDestroy disconnect and clear them all, and iot_publish sends
 * through the first one.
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

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttSubscriptionStatusCallback;
import com.brarovex.dmssetupwizard.utils.Utils;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;

public class AwsIotService extends Service {
    private static final String TAG = "AwsIotService";
    private MyBroadcastReceiver mMyReceiver;

    String mClientId;
    /**
     * Alias of the certificate entry looked up inside the keystore.
     */
    String mCertificateId = "dmsmobile";
    KeyStore mClientKeyStore;
    String mKeystorePath = "";
    String mKeyStoreName = "";
    String mEndPoint = "";

    /**
     * Holds each manager whose connect call returned without throwing, in order of creation. Index
     * 0 is the one used for publishing.
     */
    ArrayList<AWSIotMqttManager> mConnections = new ArrayList<>();


    public AwsIotService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only by start intents and broadcasts.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // These are the actions the receiver listens for. Because it is registered as not
        // exported, only broadcasts from this app reach it.
        IntentFilter filter = new IntentFilter(
                "com.brarovex.smartdms.action.iot_publish");

        filter.addAction("com.brarovex.smartdms.action.mqtt_disconnect");
        filter.addAction("com.brarovex.smartdms.action.create_new_iot_connection");
        filter.addAction("com.brarovex.smartdms.action.disconnect_iot");
        filter.addAction("com.brarovex.smartdms.action.iot_update_info");

        //run as a foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "DMS_AwsIot";
            String channelName = "DMS_AwsIot";
            // IMPORTANCE_NONE keeps the required foreground notification as unobtrusive as
            // possible, and its title and text are left empty.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            // On Android O and later this makes the service a foreground service with notification
            // id 1. Below O it runs as an ordinary started service.
            startForeground(1, notification);
        }

        mMyReceiver = new MyBroadcastReceiver();
        // Unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mMyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // After a START_STICKY restart the system delivers a null intent, leaving the settings
        // empty. In that case the service broadcasts get_service_initial_info to ask for them.
        if (null != intent) {
            // Requires the intent to carry extras. Missing keys default to empty strings.
            mClientId = intent.getExtras().getString("client_id", "");
            mKeyStoreName = intent.getExtras().getString("aws_keystore_name", "");
            mEndPoint = intent.getExtras().getString("mqtt_iot", "");
            mKeystorePath = intent.getExtras().getString("bks_path", "");
        } else {
            Log.d(TAG, "intent is null");

            Intent get_info = new Intent();
            get_info.setAction("com.brarovex.smartdms.action.get_service_initial_info");
            sendBroadcast(get_info);
        }

        // The system restarts the service after killing it, which leads to the null-intent branch
        // above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mMyReceiver);
        // Each connection is disconnected before the list is emptied.
        for (AWSIotMqttManager connection : mConnections) {
            connection.disconnect();
        }
        mConnections.clear();
    }

    //subscribe (status 0) or unsubscribe (status 1) the topics "shadow/get/accepted", "shadow/update/accepted", and "shadow/delete/accepted"
    private void subUnsubTopics(String uniqueId, AWSIotMqttManager mqttManager, int status) {
        // The thing name is a fixed prefix plus uniqueId, which Utils.getUniqIdFromThingName
        // reverses when a delete arrives. A status other than 0 or 1 does nothing.
        String shadowThingName = "benq-dms-" + uniqueId;
        String shadowGet = "$aws/things/" + shadowThingName + "/shadow/get/accepted";
        String shadowUpdate = "$aws/things/" + shadowThingName + "/shadow/update/accepted";
        String shadowDelete = "$aws/things/" + shadowThingName + "/shadow/delete/accepted";

        if (0 == status) {
            subscribe(shadowDelete, mqttManager);
            subscribe(shadowGet, mqttManager);
            subscribe(shadowUpdate, mqttManager);
        } else if (1 == status) {
            mqttManager.unsubscribeTopic(shadowDelete);
            mqttManager.unsubscribeTopic(shadowGet);
            mqttManager.unsubscribeTopic(shadowUpdate);
        }
    }

    /**
     * Subscribes at QoS 0 with two callbacks. The status callback sends a shadow get request once
     * the get/accepted topic is subscribed. The message callback turns every shadow reply into an
     * app broadcast.
     */
    private void subscribe(final String topic, final AWSIotMqttManager mqttManager) {
        try {
            mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                    new AWSIotMqttSubscriptionStatusCallback() {
                        @Override
                        public void onSuccess() {
                            if (topic.contains("/shadow/get/accepted")) {
                                Log.d(TAG, "subscribe success, topic = " + topic);
                                // Splitting on the suffix leaves "$aws/things/<thing>" at index 0.
                                // For example, "$aws/things/T/shadow/get/accepted" yields the
                                // request topic "$aws/things/T/shadow/get", whose reply comes back
                                // on the topic just subscribed.
                                String[] topicName = topic.split("/shadow/get/accepted");
                                String shadowGetPublish = topicName[0] + "/shadow/get";
                                try {
                                    // Waits one second before the request, blocking whichever
                                    // thread runs this callback.
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Log.d(TAG, "shadowGetPublish = " + shadowGetPublish);
                                    mqttManager.publishString("1", shadowGetPublish, AWSIotMqttQos.QOS0);
                                } catch (Exception e) {
                                    Log.e(TAG, "Publish error.", e);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable exception) {
                            exception.printStackTrace();
                        }
                    },
                    new AWSIotMqttNewMessageCallback() {
                        @Override
                        public void onMessageArrived(final String topic, final byte[] data) {
                            try {
                                // This first decode is only for logging. A failure here does not
                                // stop the broadcast attempt below.
                                String message = new String(data, "UTF-8");
                                Log.d(TAG, "topic = " + topic + ", data = " + message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                String message = new String(data, "UTF-8");

                                Log.d(TAG, "mqtt message = " + message + ", topic = " + topic);

                                // A topic such as "$aws/things/T/shadow/update/accepted" splits
                                // into "", "aws", "things" and so on? No: "$aws", "things", "T",
                                // and so on, so index 2 is the thing name.
                                String[] subTopic = topic.split("/");
                                String thingName = subTopic[2];

                                Intent intent = new Intent();
                                // Get replies also carry type "accepted" and update replies carry
                                // only the action. Delete replies first drop that thing's three
                                // subscriptions on this connection, then carry the recovered
                                // unique_id.
                                if (topic.contains("/shadow/get/accepted")) {
                                    intent.setAction("com.brarovex.smartdms.action.shadow_get");
                                    intent.putExtra("type", "accepted");
                                } else if (topic.contains("/shadow/update/accepted")) {
                                    intent.setAction("com.brarovex.smartdms.action.shadow_update");
                                } else if (topic.contains("delete/accepted")) {
                                    String uniqueId = Utils.getUniqIdFromThingName(thingName);

                                    subUnsubTopics(uniqueId, mqttManager, 1);

                                    intent.setAction("com.brarovex.smartdms.action.shadow_delete_accepted");
                                    intent.putExtra("unique_id", uniqueId);
                                }

                                intent.putExtra("thing_name", thingName);
                                intent.putExtra("payload", message);
                                // Limits delivery to receivers inside this app's package.
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);
                            } catch (Exception e) {
                                Log.e(TAG, "Message encoding error.", e);
                            }
                        }
                    });
        } catch (Exception e) {
            // Covers only errors thrown synchronously by subscribeToTopic. In that case the topic
            // stays unsubscribed.
            Log.e(TAG, "Subscription error, topic = " + topic, e);
        }
    }

    /**
     * Loads the keystore and connects on a new thread, keeping that work off the receiver's main
     * thread. Each call builds a separate manager, so repeated requests add connections rather
     * than replacing one.
     */
    public void awsIotConnection(final String keyStoreName, final String iotEndPoint, final ArrayList<String> uniqueIdArray, final String clientId) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                AWSIotMqttManager mqttManager = new AWSIotMqttManager(clientId, iotEndPoint);
                // Uses a 10-second keep-alive. With auto reconnect off and a clean session, a lost
                // connection is not restored here and its subscriptions are gone. It is only
                // reported through the mqtt_connection_lost broadcast below.
                mqttManager.setKeepAlive(10);
                mqttManager.setAutoReconnect(false);
                mqttManager.setCleanSession(true);

                try {
                    // Checks that the keystore file exists, then that the alias is in it, then
                    // loads it. If any check fails, the code only logs and nothing is added to
                    // mConnections.
                    if (AWSIotKeystoreHelper.isKeystorePresent(mKeystorePath, keyStoreName)) {
                        if (AWSIotKeystoreHelper.keystoreContainsAlias(mCertificateId, mKeystorePath, keyStoreName, "<keystore-password>")) {
                            Log.i(TAG, "Certificate " + mCertificateId + " found in keystore - using for MQTT.");

                            // Overwritten by every connection attempt.
                            mClientKeyStore = AWSIotKeystoreHelper.getIotKeystore(mCertificateId, mKeystorePath, keyStoreName, "<keystore-password>");

                            try {
                                // Connects with TLS client-certificate authentication using ALPN.
                                // Status changes arrive asynchronously on the callback.
                                mqttManager.connectUsingALPN(mClientKeyStore,
                                        new AWSIotMqttClientStatusCallback() {
                                            @Override
                                            public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {
                                                Log.d(TAG, "Status = " + status + ", clientId = " + clientId);

                                                switch (status) {
                                                    case Connecting:
                                                        break;
                                                    case Connected:
                                                        // Subscribes the shadow topics of every unique id
                                                        // each time Connected is reported.
                                                        for (String uniqueId : uniqueIdArray) {
                                                            subUnsubTopics(uniqueId, mqttManager, 0);
                                                        }
                                                        break;
                                                    case Reconnecting:
                                                        Log.d(TAG, "[aws iot] Reconnecting");
                                                        break;
                                                    case ConnectionLost:
                                                        Intent intent = new Intent();
                                                        intent.setAction("com.brarovex.smartdms.action.mqtt_connection_lost");
                                                        // Reports the loss with type "iot". The manager
                                                        // itself stays in mConnections.
                                                        intent.putExtra("type", "iot");
                                                        sendBroadcast(intent);
                                                    default:
                                                        break;
                                                }
                                            }
                                        });
                                // Added as soon as connectUsingALPN returns, before Connected is
                                // reported, so the list can hold managers that are still
                                // connecting.
                                mConnections.add(mqttManager);
                            } catch (final Exception e) {
                                Log.e(TAG, "Connection error: ", e);
                            }
                        } else {
                            Log.i(TAG, "alias " + mCertificateId + " not found in keystore.");
                        }
                    } else {
                        Log.i(TAG, "Keystore " + mKeystorePath + "/" + keyStoreName + " not found.");
                    }

                } catch (final Exception e) {
                    Log.e(TAG, "An error occurred retrieving cert/key from keystore.", e);
                }
            }
        });
        th.start();
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            // Maps actions to internal codes: 0 disconnects all, 1 creates a connection, 2 updates
            // settings, and 3 publishes. Any other action keeps -1 and matches no case.
            int status = -1;

            switch (action) {
                case "com.brarovex.smartdms.action.iot_publish":
                    status = 3;
                    break;
                case "com.brarovex.smartdms.action.disconnect_iot":
                    status = 0;
                    break;
                case "com.brarovex.smartdms.action.create_new_iot_connection":
                    status = 1;
                    break;
                case "com.brarovex.smartdms.action.iot_update_info":
                    status = 2;
                    break;
            }

            switch (status) {
                case 0:
                    if (null != mConnections) {
                        for (int i = 0; i < mConnections.size(); i++) {
                            mConnections.get(i).disconnect();
                        }

                        mConnections.clear();
                    }
                    break;

                case 1:
                    // The client id is appClientId plus the current milliseconds, e.g. "app" +
                    // "1700000000123". This gives each connection a distinct id, since AWS IoT
                    // drops an existing session when another connects with the same client id.
                    String[] bizUniqueId = intent.getExtras().getStringArray("unique_id");
                    String appClientId = intent.getExtras().getString("client_id", "");

                    String currentTimeString = String.valueOf(System.currentTimeMillis());
                    // Settings must first arrive from the start intent or iot_update_info. With an
                    // empty endpoint no connection is attempted.
                    if (TextUtils.isEmpty(mEndPoint)) {
                        Log.d(TAG, "[new iot] endPoint id null");
                    } else {
                        if (bizUniqueId != null) {
                            ArrayList<String> uniqueIds = new ArrayList<>();
                            Collections.addAll(uniqueIds, bizUniqueId);
                            awsIotConnection(mKeyStoreName, mEndPoint, uniqueIds, appClientId + currentTimeString);
                        } else {
                            Log.d(TAG, "[new iot] uniqueId is null");
                        }
                    }
                    break;

                case 2:
                    // Replaces all four settings, and missing keys become empty strings. Existing
                    // connections are unaffected; only later connection attempts use the new
                    // values.
                    mClientId = intent.getExtras().getString("client_id", "");
                    mKeyStoreName = intent.getExtras().getString("aws_keystore_name", "");
                    mEndPoint = intent.getExtras().getString("mqtt_iot", "");
                    mKeystorePath = intent.getExtras().getString("bks_path", "");
                    break;

                case 3:
                    if (null != mConnections) {
                        // Publishes on a new thread through the first connection only. If none has
                        // been added, get(0) throws and the catch logs it.
                        final String topic = intent.getExtras().getString("topic", "");
                        final String msg = intent.getExtras().getString("message", "");
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "publish topic = " + topic);
                                try {
                                    mConnections.get(0).publishString(msg, topic, AWSIotMqttQos.QOS0);
                                } catch (Exception e) {
                                    Log.e(TAG, "Publish error.", e);
                                }
                            }
                        });
                        thread.start();
                    }
                    break;
            }
        }
    }
}
