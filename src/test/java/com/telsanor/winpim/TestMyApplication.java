/*
 * All of this runs after MyApplication.onCreate, so it overrides anything that method stored. The
 * settings are written with commit, which means they are on disk before any test reads them.
 */
package com.telsanor.winpim;

import android.content.SharedPreferences;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The application Robolectric starts for every test: MyApplication, with FileProvider's cache of
 * roots emptied, since each test has its own data directory while that cache outlives the test,
 * the outside addresses pointed at this machine until a test points them at a stand-in, and the
 * daily version check done today (the test of that check removes it).
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences.Editor settings = getSharedPreferences("settings", 0).edit();
        for (String key : new String[]{"cloudurl", "lookupurl", "updateurl", "ocrurl"})
            settings.putString(key, "http://127.0.0.1:9/");
        // Today's date in yyyy-MM-dd marks the daily check as already done.
        settings.putString("LastCheckVersion", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        settings.commit();
        try {
            // sCache is a private static field, so it is reached by reflection. If the field is
            // missing, the run fails with IllegalStateException.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
