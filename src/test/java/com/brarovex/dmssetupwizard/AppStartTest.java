/*
 * Checks the app's entry points without a login. The launcher intent resolves to
 * AddByBDIDActivity, and the application starts DeviceStateService when it is created. On the add
 * screen, start over, the up button, back and the QR link each behave as expected.
 */
package com.brarovex.dmssetupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.brarovex.dmssetupwizard.service.DeviceStateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensAddScreenAndAppStartsDeviceStateService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(AddByBDIDActivity.class.getName(), info.activityInfo.name);
        // Robolectric creates the application before the test runs. DmsApplication.onCreate has
        // therefore already made the service start that getNextStartedService returns.
        assertEquals(DeviceStateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startOverResetsAndUpAndBackClose() {
        ActivityController<AddByBDIDActivity> controller = Robolectric.buildActivity(AddByBDIDActivity.class).setup();
        AddByBDIDActivity activity = controller.get();
        // Start over clears the typed code and returns the screen to its first state: QR link
        // shown, add hidden and check disabled.
        activity.mBdidEditText.setText("1234");
        activity.mStartOver.performClick();
        assertEquals("", activity.mBdidEditText.getText().toString());
        assertEquals(View.VISIBLE, activity.mGoToQRCode.getVisibility());
        assertEquals(View.GONE, activity.mAdd.getVisibility());
        assertEquals(false, activity.mCheckBdid.isEnabled());

        // The action bar's home item finishes the screen, and back does the same on a fresh
        // instance.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        AddByBDIDActivity other = Robolectric.buildActivity(AddByBDIDActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void qrLinkOpensScannerAndCloses() {
        AddByBDIDActivity activity = Robolectric.buildActivity(AddByBDIDActivity.class).setup().get();
        activity.mGoToQRCode.performClick();
        // Idling the main looper runs the click's work before the started activity is read. The
        // screen opens the scanner and then finishes.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddByQrCodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
