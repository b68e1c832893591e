/*
 * Creates a Paho MQTT Android client that logs in with a username and password, and offers an
 * asynchronous disconnect. getMqttClient returns the client at once while the connect finishes in
 * the background. Only after a successful connect does the client get its in-memory offline
 * buffer.
 */
package com.brarovex.dmssetupwizard;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class PahoMqttClient {
    private static final String TAG = "PahoMqttClient";
    /**
     * Holds the most recently created client. Each getMqttClient call replaces it, and the connect
     * success callback reads it.
     */
    private MqttAndroidClient mqttAndroidClient;


    public MqttAndroidClient getMqttClient(Context context, String brokerUrl,
                                            String clientId, String account, String password) {
        // Appends whole seconds since the epoch. For example, "app" at 1700000000123 ms becomes
        // "app1700000000", so calls made in different seconds get distinct ids.
        clientId = clientId + System.currentTimeMillis() / 1000L;

        mqttAndroidClient = new MqttAndroidClient(context, brokerUrl, clientId);

        try {
            // connect is asynchronous, so the returned client may not be connected yet. The
            // outcome arrives later through the callback set on this token.
            IMqttToken token = mqttAndroidClient.connect(getMqttConnectionOption(account, password));
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    mqttAndroidClient.setBufferOpts(getDisconnectedBufferOptions());
                    Log.d(TAG, "Success");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable e) {
                    Log.d(TAG, "Failure " + e.toString());
                }
            });
        } catch (MqttException e) {
            // A synchronous connect failure is only printed, and the unconnected client is still
            // returned.
            e.printStackTrace();
        }
        return mqttAndroidClient;
    }


    /**
     * Acts on the client passed in, not on the stored field. The result is only logged.
     */
    public void disconnect(MqttAndroidClient mqttAndroidClient) throws MqttException {
        mqttAndroidClient.disconnect().setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.d(TAG, "Successfully disconnected");
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.d(TAG, "Failed to disconnected " + exception.toString());
            }
        });
    }

    private DisconnectedBufferOptions getDisconnectedBufferOptions() {
        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
        disconnectedBufferOptions.setBufferEnabled(true);
        // Keeps up to 100 messages in memory while offline, and they are lost when the process
        // ends. Because deleteOldestMessages is false, a full buffer rejects new publishes instead
        // of evicting old ones.
        disconnectedBufferOptions.setBufferSize(100);
        disconnectedBufferOptions.setPersistBuffer(false);
        disconnectedBufferOptions.setDeleteOldestMessages(false);
        return disconnectedBufferOptions;
    }

    private MqttConnectOptions getMqttConnectionOption(String account, String password) {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // With a clean session the broker forgets subscriptions on disconnect. With automatic
        // reconnect off, a dropped link stays down until connect is called again.
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setAutomaticReconnect(false);
        mqttConnectOptions.setUserName(account);
        // A null password throws NullPointerException here.
        mqttConnectOptions.setPassword(password.toCharArray());

        return mqttConnectOptions;
    }
}
