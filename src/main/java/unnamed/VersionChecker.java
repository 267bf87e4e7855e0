/*
 * check fetches and parses the JSON into a SyncTask kept in latest, and hasNewVersion compares
 * latest with the installed version code. check must therefore succeed before hasNewVersion is
 * called.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the update address (settings "updateurl") for the newest version. The answer is one JSON
 * object: {"versionCode":2,"versionName":"1.1","notes":"...","url":"<download address>"}.
 */
public class VersionChecker {
    public Context context;
    public SyncTask latest;

    public VersionChecker(Context context) {
        this.context = context;
    }

    public SyncTask check() throws Exception {
        String address = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("updateurl", "http://www.organizer.example/version.json");
        try (InputStream in = new URL(address).openStream()) {
            // The \A delimiter makes next() return the whole stream as one token.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            SyncTask task = new SyncTask();
            task.versionCode = json.getInt("versionCode");
            task.versionName = json.getString("versionName");
            task.notes = json.optString("notes");
            task.url = json.getString("url");
            // Set only after every required field is parsed; a missing versionCode, versionName or
            // url throws JSONException and leaves the previous latest in place.
            latest = task;
        }
        return latest;
    }

    /** True when the version last read is newer than the installed one. */
    public boolean hasNewVersion() {
        try {
            return latest.versionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name counts as no update.
            return false;
        }
    }
}
