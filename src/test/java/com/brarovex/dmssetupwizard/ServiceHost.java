package com.brarovex.dmssetupwizard;

import static com.brarovex.dmssetupwizard.TestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;


import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The host's part that Robolectric leaves out: it creates the services the app starts and binds Paho's MqttService.
 * The app's start and its services are the app's own code.
 */
final class ServiceHost {
    static final String ACTION = "com.brarovex.smartdms.action.";
    static final String MQTT_URL = "tcp://127.0.0.1:18830";
    static final String MQTT_ACCOUNT = "dms";
    static final String MQTT_PASSWORD = "dms-mqtt-pass";

    final Map<Class<?>, Service> services = new HashMap<>();
    private final MqttService mPahoService;

    /** The app has started (DmsApplication): runs the services it started and binds Paho's service. */
    ServiceHost() {
        Intent bind = new Intent(app(), MqttService.class);
        mPahoService = Robolectric.buildService(MqttService.class, bind).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class),
                mPahoService.onBind(bind));
        runStartedServices();
    }

    /**
     * The app stops: Paho's service drops its broker connections, so none outlives the test, and the callbacks
     * that the disconnects fire are taken here rather than in the next test.
     */
    void stop() {
        mPahoService.onDestroy();
        TestSupport.pause(1000);
    }

    /** Creates each service the app asked to start and hands it its start intent. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (services.containsKey(type)) { // a running service gets the start command, as the system does
                services.get(type).onStartCommand(intent, 0, 2);
            } else if (type != MqttService.class) { // Paho's MqttService is already created and bound above.
                services.put(type, Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) services.get(type);
    }

    /** The update_mqtt_config broadcast the login screen, outside this code, sends. */
    static Intent config(String account, String password, String iotEndpoint, String keystorePath) {
        return new Intent(ACTION + "update_mqtt_config").putExtra("account", account).putExtra("password", password)
                .putExtra("mqtt_url", MQTT_URL).putExtra("mqtt_iot", iotEndpoint).putExtra("client_id", "dms-test-")
                .putExtra("aws_keystore_name", "dms_keystore").putExtra("bks_path", keystorePath);
    }

    static int count(String action, Predicate<Intent> match) {
        int n = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction()) && match.test(intent)) {
                n++;
            }
        }
        return n;
    }

    static Predicate<Intent> extra(String key, String value) {
        return intent -> value.equals(intent.getStringExtra(key));
    }

    /** A broadcast that only this app's receivers may get. */
    static Predicate<Intent> inApp() {
        return intent -> app().getPackageName().equals(intent.getPackage());
    }

    /** Another client of the broker, as a device or the server would be. */
    static MqttClient peer() throws MqttException {
        MqttClient client = new MqttClient(MQTT_URL, "peer-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(MQTT_ACCOUNT);
        options.setPassword(MQTT_PASSWORD.toCharArray());
        client.connect(options);
        return client;
    }
}
