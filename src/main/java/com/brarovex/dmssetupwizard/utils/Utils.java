package com.brarovex.dmssetupwizard.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class Utils {
    /**
     * AwsIotService names a device's shadow thing "benq-dms-" + unique id; this gives the id back.
     * Example: "benq-dms-ABC" gives "ABC". A name without the prefix is returned as it is.
     */
    public static String getUniqIdFromThingName(String thingName) {
        String prefix = "benq-dms-";
        if (thingName != null && thingName.startsWith(prefix)) {
            return thingName.substring(prefix.length());
        }
        return thingName;
    }

    /**
     * The phone's serial number, used as the MQTT client id. Where the app may not read it
     * (Android 10 on), Build.SERIAL holds "unknown".
     */
    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Build.getSerial();
            } catch (SecurityException e) {
                // Not allowed to read it: fall back to Build.SERIAL.
            }
        }
        return Build.SERIAL;
    }

    /**
     * Whether the activity of that class name is the top of this app's running task, so that a
     * dialog is only shown on a screen the user sees.
     */
    @SuppressWarnings("deprecation")
    public static boolean isTopActivity(String className, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName topActivity = tasks.get(0).topActivity;
        return topActivity != null && topActivity.getClassName().equals(className);
    }
}
