package com.brarovex.dmssetupwizard;

import android.app.Application;
import android.content.Intent;

import com.brarovex.dmssetupwizard.service.DeviceStateService;

/**
 * The app's start: DeviceStateService runs from here on, waiting for the MQTT and IoT settings.
 */
public class DmsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, DeviceStateService.class));
    }
}
