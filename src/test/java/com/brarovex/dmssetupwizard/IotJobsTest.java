/*
 * Runs AwsIotService against an MQTT broker on this machine, with a second Paho client playing the
 * device that publishes to its shadow topics. Each test first reports the device state.
 * ServiceHost then starts the services from a settings broadcast, the test asks for a connection,
 * and it counts the broadcasts the service makes from shadow messages. keystore saves the
 * certificate under the alias the service looks up. After each test the IoT connection is dropped,
 * the host is stopped and the device client disconnects.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.brarovex.dmssetupwizard.service.AwsIotService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IotJobsTest {
    /** The AWS IoT Core stand-in's endpoint (stubs/start maps this name to this machine for the test JVM). */
    private static final String ENDPOINT = "dms-ats.iot.us-east-1.localhost";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServiceHost host;
    private MqttClient device;

    @Before
    public void connectDevice() throws Exception {
        // A fresh client id per test means the broker never treats a new connection as taking over
        // an earlier client's session, which MQTT would do for a repeated id.
        device = new MqttClient("tcp://127.0.0.1:18831", "device-" + System.nanoTime(), new MemoryPersistence());
        device.connect();
    }

    @After
    public void stopApp() throws Exception {
        // The IoT connection is closed and the looper idled so the service handles the broadcast
        // before the host stops it.
        app().sendBroadcast(new Intent(ACTION + "disconnect_iot"));
        ShadowLooper.idleMainLooper();
        host.stop();
        device.disconnect();
    }

    /** What the login, outside this code, provisions: the device certificate under the code's alias and password. */
    private String keystore(String alias) throws Exception {
        File dir = folder.newFolder();
        // Reads the PEM certificate and key that the build places under target/stubs. It saves
        // them in a keystore named dms_keystore in a fresh folder, under the given alias. Only the
        // alias dmsmobile leads to a connection; a keystore saved as other gives none.
        AWSIotKeystoreHelper.saveCertificateAndPrivateKey(alias,
                new String(Files.readAllBytes(Paths.get("target/stubs/iot/device.crt"))),
                new String(Files.readAllBytes(Paths.get("target/stubs/iot/device.key"))),
                dir.getPath(), "dms_keystore", "<keystore-password>");
        return dir.getPath();
    }

    private void start(String endpoint, String keystorePath) {
        host = new ServiceHost();
        // The settings go out in one broadcast. Idling the looper lets the receiver request the
        // service starts, which the host then runs.
        app().sendBroadcast(config(MQTT_ACCOUNT, MQTT_PASSWORD, endpoint, keystorePath));
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
    }

    /** The device list, outside this code, asks for a connection once the login has sent the settings. */
    private void connectIot(String uniqueId) {
        ShadowLooper.idleMainLooper();
        // unique_id is passed as a string array, so one request can name several devices.
        app().sendBroadcast(new Intent(ACTION + "create_new_iot_connection")
                .putExtra("unique_id", new String[]{uniqueId}).putExtra("client_id", "dms-test-"));
        ShadowLooper.idleMainLooper();
    }

    /** The device reports to its shadow, as a display would. */
    private void report(String uniqueId, String operation, String reported) throws Exception {
        // A null reported state sends an empty body, which the delete operation uses. Any other
        // state is wrapped as the shadow's reported document and sent at QoS 1, not retained,
        // under the same thing-name prefix that Utils strips.
        String body = reported == null ? "" : "{\"state\":{\"reported\":" + reported + "}}";
        device.publish("$aws/things/benq-dms-" + uniqueId + "/shadow/" + operation, body.getBytes(), 1, false);
    }

    /**
     * Picks the service's receivers out of those registered with the application, to check their
     * export flag and that onDestroy unregisters them.
     */
    private static List<ShadowApplication.Wrapper> iotReceivers() {
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof AwsIotService.MyBroadcastReceiver).collect(Collectors.toList());
    }

    @Test
    public void shadowMessagesBecomeDeviceEvents() throws Exception {
        // The state is reported before the service starts, so it reaches the app only through the
        // shadow get made on connecting.
        report("IOT001", "update", "{\"connected\":\"1\",\"info\":{\"device_name\":\"Lobby\"},\"status\":{\"power\":\"1\"}}");
        start(ENDPOINT, keystore("dmsmobile"));
        connectIot("IOT001");

        // One connection request gives one shadow_get. It is followed by three events built from
        // the reported state: online with type iot, the name Lobby, and the status JSON.
        waitFor("shadow_get", () -> count("shadow_get", extra("thing_name", "benq-dms-IOT001").and(inApp())) == 1);
        waitFor("device events", () -> count("online_state_changed", extra("unique_id", "IOT001")
                .and(extra("online_state", "1")).and(extra("type", "iot")).and(inApp())) == 1
                && count("device_name_changed", extra("device_name", "Lobby").and(inApp())) == 1
                && count("status_changed", inApp().and(i -> i.getStringExtra("status").contains("\"power\":\"1\""))) == 1);

        report("IOT001", "update", "{\"connected\":\"0\"}");
        // An update with connected 0 is passed on at once as one offline event.
        waitFor("shadow_update", () -> count("online_state_changed", extra("online_state", "0")) == 1);

        report("IOT001", "delete", null);
        // A delete brings shadow_delete_accepted with no offline event straight away. The second
        // offline event follows about two seconds later.
        waitFor("shadow_delete_accepted", () -> count("shadow_delete_accepted", extra("unique_id", "IOT001")) == 1);
        assertEquals(1, count("online_state_changed", extra("online_state", "0")));
        waitFor("offline after two seconds", () -> count("online_state_changed", extra("online_state", "0")) == 2);

        report("IOT001", "update", "{\"connected\":\"1\"}");
        // A later connected report then gives no second shadow_update within 1.5 seconds.
        pause(1500);
        assertEquals(1, count("shadow_update", i -> true));
    }

    @Test
    public void infoScreenAsksForTheShadowAndShowsIt() throws Exception {
        report("BD0010", "update", "{\"connected\":\"1\",\"status\":{\"power\":\"0\",\"input_source\":\"1\",\"audio_mute\":\"1\"}}");
        start(ENDPOINT, keystore("dmsmobile"));
        connectIot("BD0010");
        // The connection's own get is the first shadow_get. Opening the screen sends a second one,
        // whose answer hides the offline bar even though the screen was opened with state 0.
        waitFor("connected", () -> count("shadow_get", i -> true) == 1);

        DeviceInfoActivity activity = DeviceInfoActivityTest.open(TestSupport.TOKEN, "BD0010", "Meeting room IFP",
                "1", "10", "1.0", "0");
        waitFor("shadow shown", () -> count("shadow_get", i -> true) == 2
                && activity.mOfflineBar.getVisibility() == View.GONE);
        // Power 0 shows as standby, input source 1 as HDMI-2, and audio mute 1 as on.
        assertEquals(app().getString(R.string.device_info_status_power_standby),
                DeviceInfoActivityTest.row(activity, R.string.device_info_power));
        assertEquals("HDMI-2", DeviceInfoActivityTest.row(activity, R.string.device_info_audio_input_source));
        assertEquals(app().getString(R.string.device_info_status_on),
                DeviceInfoActivityTest.row(activity, R.string.device_info_audio_mute));

        // A name in the shadow's info section reaches the screen's title.
        report("BD0010", "update", "{\"info\":{\"device_name\":\"Renamed\"}}");
        waitFor("renamed", () -> "Renamed".equals(activity.getSupportActionBar().getTitle().toString()));

        // Once disconnect_iot has been reported as a lost IoT connection, a later device update is
        // no longer passed on as shadow_update.
        app().sendBroadcast(new Intent(ACTION + "disconnect_iot"));
        waitFor("disconnected", () -> count("mqtt_connection_lost", extra("type", "iot")) >= 1);
        report("BD0010", "update", "{\"connected\":\"0\"}");
        pause(1500);
        assertEquals(1, count("shadow_update", i -> true));
    }

    @Test
    public void noConnectionWithoutKeystoreAliasOrEndpoint() throws Exception {
        report("IOT002", "update", "{\"connected\":\"1\"}");
        String good = keystore("dmsmobile");
        // An empty keystore folder, a keystore under another alias and an empty endpoint each give
        // no shadow_get over waits of 2.5 seconds. The same running service then connects once it
        // gets good settings by broadcast, without being restarted.
        start(ENDPOINT, folder.newFolder().getPath());
        // The receiver is registered as not exported, so broadcasts from other apps do not reach
        // it.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, iotReceivers().get(0).flags & Context.RECEIVER_NOT_EXPORTED);
        connectIot("IOT002");
        pause(2500);

        app().sendBroadcast(config(MQTT_ACCOUNT, MQTT_PASSWORD, ENDPOINT, keystore("other")));
        connectIot("IOT002");
        pause(2500);

        app().sendBroadcast(config(MQTT_ACCOUNT, MQTT_PASSWORD, "", good));
        connectIot("IOT002");
        pause(2500);
        assertEquals(0, count("shadow_get", i -> true));

        app().sendBroadcast(config(MQTT_ACCOUNT, MQTT_PASSWORD, ENDPOINT, good));
        connectIot("IOT002");
        waitFor("connected with the new settings", () -> count("shadow_get", i -> true) == 1);

        // Calling onDestroy directly closes the connection, which is reported as a lost IoT
        // connection, and removes all of the service's receivers.
        host.get(AwsIotService.class).onDestroy();
        waitFor("disconnected at destroy", () -> count("mqtt_connection_lost", extra("type", "iot")) >= 1);
        assertTrue(iotReceivers().isEmpty());
    }
}
