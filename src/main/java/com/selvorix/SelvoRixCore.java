/*
 * Captures the application context at startup so static code elsewhere can reach it.
 */
package com.selvorix;

import android.app.Application;
import android.content.Context;

/** The SDK's core: the app's Application, which keeps the app's Context for the SDK. */
public class SelvoRixCore extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
