package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    /** The installed version is the manifest's versionCode 1. */
    private VersionChecker checkAgainst(int versionCode, String versionName) throws Exception {
        HttpServer server = UpdateServer.start(0, versionCode, versionName, "notes");
        try {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putString("updateurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json").commit();
            VersionChecker checker = new VersionChecker(context);
            assertEquals(versionName, checker.check().versionName);
            return checker;
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void newerVersionIsFound() throws Exception {
        assertTrue(checkAgainst(2, "1.1").hasNewVersion());
    }

    @Test
    public void sameVersionIsNotNew() throws Exception {
        assertFalse(checkAgainst(1, "1.0").hasNewVersion());
    }
}
