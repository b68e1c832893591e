/*
 * Drives the app's MQTT path under Robolectric against a broker at a fixed local address. Each
 * test first broadcasts a login config, lets ServiceHost create the services the app started, and
 * waits for mqtt_connected. Tests then steer subscriptions through the mqtt_sub_pub broadcast,
 * publish as a second broker client from ServiceHost.peer, and assert on the app's broadcasts,
 * counted by action and extras. The app posts its results back to the main looper from other
 * threads, so every wait goes through waitFor or pause, which idle that looper while real time
 * passes.
 */
package com.brarovex.dmssetupwizard;

import static com.brarovex.dmssetupwizard.ServiceHost.ACTION;
import static com.brarovex.dmssetupwizard.ServiceHost.MQTT_ACCOUNT;
import static com.brarovex.dmssetupwizard.ServiceHost.MQTT_PASSWORD;
import static com.brarovex.dmssetupwizard.ServiceHost.config;
import static com.brarovex.dmssetupwizard.ServiceHost.count;
import static com.brarovex.dmssetupwizard.ServiceHost.extra;
import static com.brarovex.dmssetupwizard.ServiceHost.inApp;
import static com.brarovex.dmssetupwizard.TestSupport.app;
import static com.brarovex.dmssetupwizard.TestSupport.pause;
import static com.brarovex.dmssetupwizard.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;

import com.brarovex.dmssetupwizard.service.AwsIotService;
import com.brarovex.dmssetupwizard.service.DeviceStateService;
import com.brarovex.dmssetupwizard.service.MqttMessageService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest {
    /**
     * Set by connected(), which each test calls first, and read by stopApp.
     */
    private ServiceHost host;

    @After
    public void stopApp() {
        host.stop();
    }

    /**
     * The config broadcast is delivered only when the main looper idles; its receivers then ask
     * for services, which runStartedServices creates. The wait asks for exactly one connect with
     * the type extra spelled as the app sends it.
     */
    private ServiceHost connected() {
        host = new ServiceHost();
        app().sendBroadcast(config(MQTT_ACCOUNT, MQTT_PASSWORD, "", ""));
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
        waitFor("mqtt_connected", () -> count("mqtt_connected", extra("type", "mosqitto")) == 1);
        return host;
    }

    /**
     * As the tests use it, type 0 subscribes to the topic, 1 unsubscribes from it and 2 publishes
     * the message there. The null message is passed for 0 and 1.
     */
    private static void subPub(int type, String topic, String message) {
        app().sendBroadcast(new Intent(ACTION + "mqtt_sub_pub").putExtra("type", type).putExtra("topic", topic)
                .putExtra("message", message).putExtra("retain", true));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void configStartsServicesAndReconnectsWithNewLogin() throws Exception {
        ServiceHost host = connected();
        assertTrue(host.get(MqttMessageService.class) != null);
        assertTrue(host.get(AwsIotService.class) != null);
        for (Service service : host.services.values()) { // Android refuses a foreground notification without one
            assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        }

        // With a wrong password, the old client's disconnect shows up as at least one lost
        // connection.
        app().sendBroadcast(config("dms2", "wrong-password", "", ""));
        // Paho reports a disconnect as a lost connection, once or twice.
        waitFor("old client disconnected", () -> count("mqtt_connection_lost", extra("type", "mosqitto")) >= 1);
        // Thread.sleep does not run the looper, so the idle that follows delivers whatever arrived
        // meanwhile. The assertion checks that the rejected login brought no second connect.
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("mqtt_connected", i -> true));

        // Only this login can raise the total to two.
        app().sendBroadcast(config("dms2", "dms2-mqtt-pass", "", ""));
        waitFor("connected with the new login", () -> count("mqtt_connected", i -> true) == 2);
    }

    @Test
    public void subscribeUnsubscribePublishAndIncomingTopics() throws Exception {
        connected();
        MqttClient peer = ServiceHost.peer();
        String status = "benq/device/company7/deviceStatusUpdate/BD0010";
        subPub(0, status, null);
        subPub(0, "benq/device/isconnected/BD0010", null);
        subPub(0, "benq/device/BD0010/status/isDeleted", null);
        // A non-retained publish reaches no one who has not yet subscribed, so the subscriptions
        // need this time to get to the broker.
        pause(1000);

        peer.publish(status, "{}".getBytes(), 1, false);
        waitFor("mqtt_device_status", () -> count("mqtt_device_status", extra("unique_id", "BD0010")) == 1);
        peer.publish("benq/device/isconnected/BD0010", "1".getBytes(), 1, false);
        // The online state must go out as an in-app broadcast, as inApp checks.
        waitFor("mqtt_device_online_state_arrive", () -> count("mqtt_device_online_state_arrive",
                extra("unique_id", "BD0010").and(extra("payload", "1")).and(inApp())) == 1);
        peer.publish("benq/device/BD0010/status/isDeleted", "1".getBytes(), 1, false);
        waitFor("mqtt_device_delete", () -> count("mqtt_device_delete", extra("unique_id", "BD0010")) == 1);

        subPub(1, status, null);
        pause(1000);
        peer.publish(status, "{}".getBytes(), 1, false);
        pause(1500);
        // After the unsubscribe, the third publish must add no status broadcast, so the count
        // stays at the one from before.
        assertEquals(1, count("mqtt_device_status", i -> true));

        // The nanoTime suffix keeps a retained message from an earlier run on another topic.
        String topic = "benq/test/retained/" + System.nanoTime();
        subPub(2, topic, "hello");
        pause(1000);
        // The broker hands the retained message to the peer as soon as it subscribes. poll waits
        // up to ten seconds and returns null if nothing comes.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        peer.subscribe(topic, (t, message) -> received.add(new String(message.getPayload())));
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        peer.disconnect();
    }

    @Test
    public void recreatedStateServiceStartsTheRunningMqttServiceWithOneClient() throws Exception {
        connected();
        MqttClient peer = ServiceHost.peer();
        String status = "benq/device/company7/deviceStatusUpdate/BD0010";
        subPub(0, status, null);
        pause(1000); // the client id carries the second it connects in, so the new client gets another id than the old one
        // The system recreates DeviceStateService; its first config starts the running MqttMessageService again.
        host.services.remove(DeviceStateService.class).onDestroy();
        app().startService(new Intent(app(), DeviceStateService.class));
        // Creates the new DeviceStateService from its start intent.
        host.runStartedServices();
        app().sendBroadcast(config(MQTT_ACCOUNT, MQTT_PASSWORD, "", ""));
        ShadowLooper.idleMainLooper();
        // MqttMessageService is still in services, so this passes it the start command instead of
        // creating it anew.
        host.runStartedServices();
        waitFor("connected again", () -> count("mqtt_connected", i -> true) == 2);
        subPub(0, status, null);
        pause(1000);

        peer.publish(status, "{}".getBytes(), 1, false);
        pause(1500);
        // One status broadcast means that only one client was still subscribed to the topic.
        assertEquals(1, count("mqtt_device_status", i -> true));
        peer.disconnect();
    }

    @Test
    public void onlineStateReachesTheInfoScreen() throws Exception {
        connected();
        MqttClient peer = ServiceHost.peer();
        DeviceInfoActivity activity = DeviceInfoActivityTest.open(TestSupport.TOKEN, "BD0010", "Meeting room IFP",
                "1", "10", "1.0", "1");
        // Asks for BD0010's online state before any publish, so changes for it can be reported.
        app().sendBroadcast(new Intent(ACTION + "get_device_online_state").putExtra("unique_id", "BD0010"));
        pause(1000);

        peer.publish("benq/device/isconnected/BD0010", "0".getBytes(), 1, false);
        waitFor("offline bar", () -> activity.mOfflineBar.getVisibility() == View.VISIBLE);
        // The offline state must go out as an in-app broadcast.
        assertEquals(1, count("online_state_changed", extra("type", "mosqitto").and(extra("online_state", "0"))
                .and(inApp())));
        peer.publish("benq/device/isconnected/BD0010", "2".getBytes(), 1, false);
        peer.publish("benq/device/isconnected/BD0010", "1".getBytes(), 1, false);
        waitFor("online again", () -> activity.mOfflineBar.getVisibility() == View.GONE);
        // Three publishes give two changes in all, so one of the last two publishes brings no
        // change broadcast.
        assertEquals(2, count("online_state_changed", i -> true));
        peer.disconnect();
    }

    @Test
    public void deletedDeviceGoesOfflineTwoSecondsLater() throws Exception {
        connected();
        MqttClient peer = ServiceHost.peer();
        String deleted = "benq/device/BD0010/status/isDeleted";
        subPub(0, deleted, null);
        app().sendBroadcast(new Intent(ACTION + "get_device_online_state").putExtra("unique_id", "BD0010"));
        pause(1000);

        // An empty payload still yields the delete broadcast, but no change follows within 2.5
        // seconds.
        peer.publish(deleted, new byte[0], 1, false);
        waitFor("mqtt_device_delete", () -> count("mqtt_device_delete", i -> true) == 1);
        pause(2500);
        assertEquals(0, count("online_state_changed", i -> true));

        peer.publish(deleted, "1".getBytes(), 1, false);
        waitFor("mqtt_device_delete", () -> count("mqtt_device_delete", i -> true) == 2);
        pause(1000);
        // One second after the "1" payload the device must not yet be offline; the wait below then
        // expects it.
        assertEquals(0, count("online_state_changed", i -> true));
        waitFor("offline", () -> count("online_state_changed", extra("unique_id", "BD0010")
                .and(extra("online_state", "0")).and(extra("type", "mosqitto"))) == 1);
        pause(1000);
        peer.publish("benq/device/isconnected/BD0010", "1".getBytes(), 1, false);
        pause(1500);
        // Once the device is deleted, a later online publish for it yields no online-state
        // broadcast.
        assertEquals(0, count("mqtt_device_online_state_arrive", i -> true));
        peer.disconnect();
    }
}
