/*
 * Gives BasicApplication the debug flag, version code and version name read from the generated
 * BuildConfig, here a release build with DEBUG false.
 */
package com.belnozo.scan2deploy;

import com.belnozo.util.application.BasicApplication;

public class MainApplication extends BasicApplication {

    @Override
    protected boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    protected int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    protected String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }
}
