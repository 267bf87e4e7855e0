/*
 * Every screen extends this class. onCreate keeps the application object, and each onResume checks
 * the app-wide screenLocked flag and the stored settings to decide whether the password screen
 * must come to the front first.
 */
package com.telsanor.winpim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Base of the app's screens. While the app is locked (screen turned off or app just started) and
 * a lock password is set, every screen coming to the front opens PasswordActivity first.
 */
public class BaseActivity extends Activity {
    public MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences("winpim.net", Context.MODE_PRIVATE);
        // The Lock setting defaults to on, so the screen shows without the password only when
        // screenLocked is cleared, Lock is turned off or pwd2 has no characters.
        if (app.screenLocked && preferences.getBoolean("Lock", true) && preferences.getString("pwd2", "").length() > 0) {
            startActivity(new Intent(this, PasswordActivity.class));
        }
    }
}
