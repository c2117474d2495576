package com.belnozo.util.application;

import android.app.Application;
import android.util.Log;

/**
 * Base of the app's Application: subclasses give the build's version and type, which are logged
 * when the app starts.
 */
public abstract class BasicApplication extends Application {

    protected abstract boolean isDebug();

    protected abstract int getVersionCode();

    protected abstract String getVersionName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Scan2Deploy", String.format("%s %s (rev%d)%s", getPackageName(), getVersionName(), getVersionCode(), isDebug() ? " debug" : ""));
    }
}
