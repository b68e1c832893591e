/*
 * Opens DeviceInfoActivity with the extras the device list passes, then checks the rows its list
 * adapter builds. Those rows are compared with the server's answers and with the broadcasts the
 * services send. open logs in and marks the screen as the top activity. It then waits until the
 * list has an adapter, a dialog is up or the screen is finishing, so each test starts from a
 * settled screen. Rows are found by their title text. Edits go through the row's edit icon and the
 * input dialog. ServiceHost.count counts the broadcasts the screen sent, such as its shadow get
 * and connection subscription requests.
 */
package com.brarovex.dmssetupwizard;

import static com.brarovex.dmssetupwizard.ServiceHost.count;
import static com.brarovex.dmssetupwizard.ServiceHost.extra;
import static com.brarovex.dmssetupwizard.ServiceHost.inApp;
import static com.brarovex.dmssetupwizard.TestSupport.app;
import static com.brarovex.dmssetupwizard.TestSupport.dialogText;
import static com.brarovex.dmssetupwizard.TestSupport.login;
import static com.brarovex.dmssetupwizard.TestSupport.onTop;
import static com.brarovex.dmssetupwizard.TestSupport.tapDialogButton;
import static com.brarovex.dmssetupwizard.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {
    /**
     * Prefix of the broadcast actions the screen listens for; each test appends the event name.
     */
    private static final String ACTION = "com.brarovex.smartdms.action.";

    /** Opens the screen as the device list, outside this code, does. */
    static DeviceInfoActivity open(String token, String uniqueId, String name, String type, String id,
                                   String version, String onlineState) {
        login(token);
        onTop(DeviceInfoActivity.class);
        // Every extra is a string, including id, type and online_state. Type "1" gives the rows
        // with IR control, and type "3" gives the rows with light mode instead.
        Intent intent = new Intent(app(), DeviceInfoActivity.class)
                .putExtra("unique_id", uniqueId).putExtra("device_name", name).putExtra("description", "")
                .putExtra("version", version).putExtra("type", type).putExtra("id", id)
                .putExtra("api_url", TestSupport.API_URL).putExtra("online_state", onlineState);
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        // The wait ends on any of three outcomes: the info is loaded, an error dialog is up, or
        // the screen is closing because the token was refused.
        waitFor("device info", () -> activity.mDeviceInfoListView.getAdapter() != null || !dialogText().isEmpty()
                || activity.isFinishing());
        return activity;
    }

    static DeviceInfoActivity openIfp() {
        // BD0010, type 1, online, is the device most tests open.
        return open(TestSupport.TOKEN, "BD0010", "Meeting room IFP", "1", "10", "null", "1");
    }

    /** The row whose title is that text, as the list shows it; null when there is none. */
    static View rowView(DeviceInfoActivity activity, int title) {
        // Each row is inflated with a null convert view, so the lookup does not depend on which
        // rows are on screen. A missing title returns null, so tests can assert that a row is
        // absent.
        ListAdapter adapter = activity.mDeviceInfoListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, activity.mDeviceInfoListView);
            if (((TextView) row.findViewById(R.id.device_info_title)).getText().toString().equals(app().getString(title))) {
                return row;
            }
        }
        return null;
    }

    static String row(DeviceInfoActivity activity, int title) {
        View row = rowView(activity, title);
        return row == null ? null : ((TextView) row.findViewById(R.id.device_info_content)).getText().toString();
    }

    static void send(Intent intent) {
        // Sending only queues the broadcast. Idling the main looper delivers it, so the assertion
        // right after sees its effect.
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static String s(int id) {
        return app().getString(id);
    }

    @Test
    public void showsTheDeviceAndAsksForItsState() {
        DeviceInfoActivity activity = openIfp();
        assertEquals(s(R.string.device_info_uncategorized), row(activity, R.string.device_info_group));
        assertEquals("RM6503", row(activity, R.string.device_info_model));
        // IP address and agent have had no answer yet, so both show the lowercase no-answer text.
        assertEquals(s(R.string.no_answer_lower), row(activity, R.string.device_info_ip_address));
        assertEquals(s(R.string.no_answer_lower), row(activity, R.string.device_info_agent));
        assertEquals("Room 3, north wall", row(activity, R.string.device_info_description));
        // Type 1 lists the IR control row and has no light mode row.
        assertTrue(rowView(activity, R.string.device_info_ir_control) != null);
        assertNull(rowView(activity, R.string.device_info_light_mode));
        assertEquals(View.GONE, activity.mOfflineBar.getVisibility());

        // Opening sends exactly one iot_publish to the device's shadow get topic and one
        // mqtt_sub_pub for its connection topic. inApp narrows both counts.
        assertEquals(1, count("iot_publish", extra("topic", "$aws/things/benq-dms-BD0010/shadow/get").and(inApp())));
        assertEquals(1, count("mqtt_sub_pub", extra("topic", "benq/device/isconnected/BD0010").and(inApp())));
    }

    @Test
    public void projectorOfflineShowsProjectorRowsAndOfflineBar() {
        // A type 3 device opened with online state 0 shows the offline bar at once. It lists light
        // mode in place of IR control and sends no connection subscription at all.
        DeviceInfoActivity activity = open(TestSupport.TOKEN, "BD0011", "Board room projector", "3", "11", "2.0", "0");
        assertEquals(View.VISIBLE, activity.mOfflineBar.getVisibility());
        assertTrue(rowView(activity, R.string.device_info_light_mode) != null);
        assertNull(rowView(activity, R.string.device_info_ir_control));
        assertEquals(s(R.string.no_answer_lower), row(activity, R.string.device_info_power));
        assertEquals(0, count("mqtt_sub_pub", extra("topic", "benq/device/isconnected/BD0011")));
    }

    @Test
    public void showErrors() {
        // An unknown id brings the not-exist dialog.
        open(TestSupport.TOKEN, "BD9999", "Gone", "0", "99", "null", "1");
        assertTrue(dialogText().contains(s(R.string.device_info_device_not_exist_message)));
        ShadowDialog.getLatestDialog().dismiss();

        DeviceInfoActivity activity = openIfp();
        // Once the network is gone, a refresh from the menu shows the network prompt instead of
        // fetching.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor("no-network prompt", () -> dialogText().contains(s(R.string.login_error_network_not_available)));

        DeviceInfoActivity expired = open("expired", "BD0010", "Meeting room IFP", "1", "10", "null", "1");
        // A refused token finishes the screen while it opens.
        assertTrue(expired.isFinishing());
    }

    private void edit(DeviceInfoActivity activity, int title, String text) {
        // The edit icon gets a down and up touch pair at the same time, as a tap would give. The
        // input dialog reuses the email input field's id.
        View icon = rowView(activity, title).findViewById(R.id.device_info_edit_btn);
        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_email)).setText(text);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void renameAndItsErrors() {
        DeviceInfoActivity activity = open(TestSupport.TOKEN, "BD0011", "Board room projector", "3", "11", "2.0", "1");
        // Surrounding spaces are trimmed. The rename updates both the row and the action bar
        // title.
        edit(activity, R.string.device_info_name, "  Board room 2  ");
        waitFor("renamed", () -> "Board room 2".equals(row(activity, R.string.device_info_name)));
        assertEquals("Board room 2", activity.getSupportActionBar().getTitle().toString());

        // Renaming to the name of another device, the type 1 one here, brings the server's
        // duplicate-name dialog.
        edit(activity, R.string.device_info_name, "Meeting room IFP");
        waitFor("duplicate-name dialog", () -> dialogText().contains(s(R.string.duplicate_name_content)));
        ShadowDialog.getLatestDialog().dismiss();

        // A name of only spaces is refused at once, with no request to wait for.
        edit(activity, R.string.device_info_name, "   ");
        assertTrue(dialogText().contains(s(R.string.device_name_error)));
    }

    @Test
    public void editDescription() {
        DeviceInfoActivity activity = open(TestSupport.TOKEN, "BD0011", "Board room projector", "3", "11", "2.0", "1");
        // The row takes the new description after the server accepts it. 151 characters are
        // refused on the spot, the same 150-character limit the add screen keeps.
        edit(activity, R.string.device_info_description, "Ceiling mount");
        waitFor("description changed", () -> "Ceiling mount".equals(row(activity, R.string.device_info_description)));

        edit(activity, R.string.device_info_description, new String(new char[151]).replace('\0', 'x'));
        assertTrue(dialogText().contains(s(R.string.description_error)));
    }

    @Test
    public void refreshFromMenuFetchesAgain() {
        DeviceInfoActivity activity = openIfp();
        // A name-change broadcast updates the row locally. A refresh from the menu fetches again
        // and puts the server's name back over the local one.
        send(new Intent(ACTION + "device_name_changed").putExtra("unique_id", "BD0010").putExtra("device_name", "Local"));
        assertEquals("Local", row(activity, R.string.device_info_name));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor("fetched again", () -> "Meeting room IFP".equals(row(activity, R.string.device_info_name)));
    }

    @Test
    public void liveUpdatesByBroadcast() {
        DeviceInfoActivity activity = open(TestSupport.TOKEN, "AG0201", "Reception signage", "2", "12", "2.0", "1");
        send(new Intent(ACTION + "device_name_changed").putExtra("unique_id", "AG0201").putExtra("device_name", "Front desk"));
        assertEquals("Front desk", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Front desk", row(activity, R.string.device_info_name));

        // The status comes as a JSON string. Values 1 and 0 show as on and off, and input source 0
        // shows as HDMI-1. The runtime gets its unit appended, and the text "null" shows as no
        // answer.
        send(new Intent(ACTION + "status_changed").putExtra("unique_id", "AG0201").putExtra("status",
                "{\"power\":\"1\",\"input_source\":\"0\",\"audio_mute\":\"0\",\"ir_remote_control\":\"1\","
                        + "\"key_control\":\"0\",\"volume\":\"30\",\"device_runtime\":\"12\",\"picture_mode\":\"null\"}"));
        assertEquals(s(R.string.device_info_status_on), row(activity, R.string.device_info_power));
        assertEquals("HDMI-1", row(activity, R.string.device_info_audio_input_source));
        assertEquals(s(R.string.device_info_status_off), row(activity, R.string.device_info_audio_mute));
        assertEquals(s(R.string.device_info_status_on), row(activity, R.string.device_info_ir_control));
        assertEquals(s(R.string.device_info_status_off), row(activity, R.string.device_info_key_control));
        assertEquals("30", row(activity, R.string.device_info_volume));
        assertEquals("12" + s(R.string.device_info_device_runtime_unit), row(activity, R.string.device_info_device_runtime));
        assertEquals(s(R.string.no_answer_lower), row(activity, R.string.device_info_audio_picture_mode));

        // The device is online, its agent is not: the screen shows it offline until both are.
        send(new Intent(ACTION + "online_state_changed").putExtra("unique_id", "AG0002").putExtra("online_state", "0"));
        // In this order: the agent going offline shows the bar, the device coming online alone
        // keeps it, and the agent coming online hides it.
        assertEquals(View.VISIBLE, activity.mOfflineBar.getVisibility());
        send(new Intent(ACTION + "online_state_changed").putExtra("unique_id", "AG0201").putExtra("online_state", "1"));
        assertEquals(View.VISIBLE, activity.mOfflineBar.getVisibility());
        send(new Intent(ACTION + "online_state_changed").putExtra("unique_id", "AG0002").putExtra("online_state", "1"));
        assertEquals(View.GONE, activity.mOfflineBar.getVisibility());

        // An mqtt_device_status broadcast for this device makes the screen fetch again. This
        // restores the server's name over the local change.
        send(new Intent(ACTION + "mqtt_device_status").putExtra("unique_id", "AG0201"));
        waitFor("fetched again", () -> "Reception signage".equals(row(activity, R.string.device_info_name)));

        send(new Intent(ACTION + "mqtt_device_delete").putExtra("unique_id", "AG0201"));
        // A delete broadcast marks the device offline and resets its status rows to no answer.
        assertEquals(View.VISIBLE, activity.mOfflineBar.getVisibility());
        assertEquals(s(R.string.no_answer_lower), row(activity, R.string.device_info_power));
    }
}
