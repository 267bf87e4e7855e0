package com.telsanor.winpim;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MyApplication extends Application {
    /**
     * Set in onCreate; null before the application is created.
     */
    public static Context context;
    public boolean syncing;
    /**
     * Starts true and becomes true again on every screen-off broadcast. Nothing in this class sets
     * it to false.
     */
    public boolean screenLocked = true;
    public IntentFilter screenOffFilter;
    public ScreenOffReceiver screenOffReceiver;

    public static Context getContext() {
        return context;
    }

    public boolean isSyncing() {
        return syncing;
    }
    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncing = false;
        context = this;
        //注册监听屏幕锁屏的广播
        screenOffReceiver = new ScreenOffReceiver();
        screenOffFilter = new IntentFilter();
        screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application, so it lives as long as the process rather than any single
        // activity.
        registerReceiver(screenOffReceiver, screenOffFilter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(screenOffReceiver);
    }

    /*
     * 监听屏幕锁屏后的广播
     * */
    public class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenLocked = true;
            }
        }
    }
}
