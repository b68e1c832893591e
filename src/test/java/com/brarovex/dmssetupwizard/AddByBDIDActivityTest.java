/*
 * Drives AddByBDIDActivity under Robolectric through its code check and add flows: log in, type a
 * code, tap check, wait for the found device or agent list, then tap add. The tests show how the
 * server answers each code: 111111 finds the single device BD0001, 222222 an agent with three
 * devices, 333333 brings a permission prompt, 444444 a device that is already bound, and 999999 is
 * invalid. The helpers keep the order each test needs. check asserts that the button is enabled
 * before it clicks. add moves the clock forward first so that every tap it sends is passed on.
 */
package com.brarovex.dmssetupwizard;

import static com.brarovex.dmssetupwizard.TestSupport.app;
import static com.brarovex.dmssetupwizard.TestSupport.dialogText;
import static com.brarovex.dmssetupwizard.TestSupport.login;
import static com.brarovex.dmssetupwizard.TestSupport.tapDialogButton;
import static com.brarovex.dmssetupwizard.TestSupport.text;
import static com.brarovex.dmssetupwizard.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Every test runs on a 360 by 780 dp screen. The agent tests count the list's laid-out children,
 * and that count depends on the screen height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class AddByBDIDActivityTest {

    /**
     * The token is stored before the activity is built, so the screen's requests use it. setup
     * runs create, start and resume, so the returned screen is visible.
     */
    private AddByBDIDActivity open(String token) {
        login(token);
        return Robolectric.buildActivity(AddByBDIDActivity.class).setup().get();
    }

    /**
     * The check button is disabled while the field is empty. The assertion stops a test from
     * clicking a disabled button, which would do nothing without any sign.
     */
    private void check(AddByBDIDActivity activity, String code) {
        activity.mBdidEditText.setText(code);
        assertTrue(activity.mCheckBdid.isEnabled());
        activity.mCheckBdid.performClick();
    }

    /**
     * Two seconds is more than the one-second window in which the add button drops a repeated tap,
     * so each call here counts. The double tap in agentDevicesAreTickedAndAdded relies on that
     * window.
     */
    private void add(AddByBDIDActivity activity) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.mAdd.performClick();
    }

    /**
     * Expected texts come from the app's string resources, with format arguments, so they follow
     * the resources rather than fixed wording.
     */
    private String s(int id, Object... args) {
        return app().getString(id, args);
    }

    /**
     * The add button's text colour shows whether anything is ticked: grey_text with nothing
     * ticked, text_default otherwise.
     */
    private int color(int id) {
        return app().getResources().getColor(id);
    }

    @Test
    public void singleDeviceIsFoundAndAdded() {
        AddByBDIDActivity activity = open(TestSupport.TOKEN);
        assertFalse(activity.mCheckBdid.isEnabled());
        check(activity, "111111");
        // A found device replaces the typed code with its id, BD0001 for 111111, and fills the
        // name field with the stored name.
        waitFor("device found", () -> activity.mDeviceNameEdit.isShown());
        assertEquals("BD0001", activity.mBdidEditText.getText().toString());
        assertEquals("Lobby display", activity.mDeviceNameEdit.getText().toString());

        // The surrounding spaces check the trim: the success dialog contains "Lobby" followed by a
        // newline, so the name was sent trimmed.
        activity.mDeviceNameEdit.setText("  Lobby  ");
        activity.mDeviceDescriptionEdit.setText("By the door");
        add(activity);
        waitFor("success dialog", () -> dialogText().contains(s(R.string.add_success)));
        assertTrue(dialogText().contains("Lobby\n"));

        // The negative button on the success dialog resets the screen for another code. The field
        // is emptied, the QR link shows again and the name field is hidden.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", activity.mBdidEditText.getText().toString());
        assertEquals(View.VISIBLE, activity.mGoToQRCode.getVisibility());
        assertEquals(View.GONE, activity.mDeviceNameEdit.getVisibility());
    }

    @Test
    public void codeCheckAnswers() {
        AddByBDIDActivity activity = open(TestSupport.TOKEN);
        check(activity, "333333");
        waitFor("permission dialog", () -> dialogText().contains(s(R.string.permission_needed_content)));
        // Dismissing the permission dialog leaves the screen ready for the next check.
        ShadowDialog.getLatestDialog().dismiss();

        check(activity, "999999");
        waitFor("invalid-code snackbar",
                () -> text(activity.getWindow().getDecorView()).contains(s(R.string.bdid_invalid_bdid)));
        // After an invalid code the check button is enabled again, so the user can correct the
        // code and retry.
        assertTrue(activity.mCheckBdid.isEnabled());

        // With no active network, the next check stops at the network prompt instead of giving a
        // result.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        check(activity, "111111");
        waitFor("no-network prompt", () -> dialogText().contains(s(R.string.login_error_network_not_available)));
    }

    @Test
    public void wrongTokenClosesTheScreen() {
        AddByBDIDActivity activity = open("expired");
        check(activity, "111111");
        // A token the server refuses makes the screen finish instead of showing an error.
        waitFor("screen closed", activity::isFinishing);
    }

    @Test
    public void addRulesAndAlreadyBound() {
        AddByBDIDActivity activity = open(TestSupport.TOKEN);
        check(activity, "444444");
        waitFor("device found", () -> activity.mDeviceNameEdit.isShown());

        // A name of only spaces is empty once trimmed. It is refused on the spot with a dialog,
        // which is why the assertion needs no wait.
        activity.mDeviceNameEdit.setText("   ");
        add(activity);
        assertTrue(dialogText().contains(s(R.string.device_name_error)));
        ShadowDialog.getLatestDialog().dismiss();

        activity.mDeviceNameEdit.setText("Room 3");
        // Descriptions may have at most 150 characters. 151 characters bring the description error
        // at once. 150 characters pass and reach the server, which answers that the device is
        // already bound.
        activity.mDeviceDescriptionEdit.setText(new String(new char[151]).replace('\0', 'x'));
        add(activity);
        assertTrue(dialogText().contains(s(R.string.description_error)));
        ShadowDialog.getLatestDialog().dismiss();

        activity.mDeviceDescriptionEdit.setText(new String(new char[150]).replace('\0', 'x'));
        add(activity);
        waitFor("failure dialog", () -> dialogText().contains(s(R.string.add_failed)));
        assertTrue(dialogText().contains(s(R.string.device_is_already_bound)));
    }

    @Test
    public void agentDevicesAreTickedAndAdded() {
        AddByBDIDActivity activity = open(TestSupport.TOKEN);
        check(activity, "222222");
        // Code 222222 finds an agent. The list then holds its three devices, and the custom action
        // bar shows the selected count and the select buttons.
        waitFor("agent found", () -> activity.mDmsDeviceList.isShown() && activity.mDmsDeviceList.getChildCount() == 3);
        assertEquals(View.VISIBLE, activity.mCustomActionBarView.getVisibility());
        assertEquals(s(R.string.QRcode_selected, "0"), activity.mAgentDevicesSelectedNum.getText().toString());
        assertEquals(s(R.string.agent_found_title, "3"), activity.mDeviceFoundTitle.getText().toString());

        // With nothing ticked, add does nothing and no dialog opens.
        add(activity);
        assertEquals("", dialogText());

        // One tick raises the count to 1 and changes the add text from grey to the default colour.
        tick(activity, 0);
        assertEquals(s(R.string.QRcode_selected, "1"), activity.mAgentDevicesSelectedNum.getText().toString());
        assertEquals(color(R.color.text_default), activity.mAdd.getCurrentTextColor());
        // Scrolling, the list binds the ticked row's view to another device, and later to that row again.
        View reused = activity.mViewAdapter.getView(1, activity.mDmsDeviceList.getChildAt(0), activity.mDmsDeviceList);
        // The count stays at 1 when the ticked view is rebound to another row. When the view is
        // bound back to row 0 it shows ticked again, so the tick is kept per device and not per
        // view.
        assertEquals(s(R.string.QRcode_selected, "1"), activity.mAgentDevicesSelectedNum.getText().toString());
        activity.mViewAdapter.getView(0, reused, activity.mDmsDeviceList);
        assertTrue(((CheckBox) reused.findViewById(R.id.list_check_box)).isChecked());
        // Select all ticks all three devices and swaps to the unselect-all button. Unselect all
        // brings the count back to 0 and greys the add text again.
        activity.mSelectAll.performClick();
        assertEquals(s(R.string.QRcode_selected, "3"), activity.mAgentDevicesSelectedNum.getText().toString());
        assertEquals(View.VISIBLE, activity.mUnselectAll.getVisibility());
        assertEquals(View.GONE, activity.mSelectAll.getVisibility());
        activity.mUnselectAll.performClick();
        assertEquals(s(R.string.QRcode_selected, "0"), activity.mAgentDevicesSelectedNum.getText().toString());
        assertEquals(color(R.color.grey_text), activity.mAdd.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.mSelectAll.getVisibility());

        // Waits until the three rows are laid out again before tick picks them by position.
        waitFor("rows rebound", () -> activity.mDmsDeviceList.getChildCount() == 3);
        tick(activity, 0);
        tick(activity, 1);
        add(activity);
        activity.mAdd.performClick(); // a double tap sends once
        // Adding to an agent reports how many devices were added, 2 here. After a pause the latest
        // dialog still shows the success title.
        waitFor("success dialog", () -> dialogText().contains(s(R.string.agent_added_message, "2")));
        TestSupport.pause(1000);
        assertTrue(dialogText().contains(s(R.string.add_success)));

        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The same agent is checked again and one device is added a second time. This gives the
        // already-bound failure, and its positive button closes the screen.
        check(activity, "222222");
        waitFor("agent found", () -> activity.mDmsDeviceList.isShown() && activity.mDmsDeviceList.getChildCount() == 3);
        tick(activity, 0);
        assertEquals(s(R.string.QRcode_selected, "1"), activity.mAgentDevicesSelectedNum.getText().toString());
        add(activity);
        waitFor("failure dialog", () -> dialogText().contains(s(R.string.device_is_already_bound)));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Clicks the check box in the laid-out child at that position, so the adapter's own listener
     * updates the count.
     */
    private void tick(AddByBDIDActivity activity, int row) {
        ((CheckBox) activity.mDmsDeviceList.getChildAt(row).findViewById(R.id.list_check_box)).performClick();
    }
}
