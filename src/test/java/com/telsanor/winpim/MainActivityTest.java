/*
 * Starts MainActivity and checks that the contacts fragment fills the body container and that the
 * only permission it requests at start is POST_NOTIFICATIONS.
 */
package com.telsanor.winpim;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ContactsFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheContactsTab() {
        // setup() runs create, start and resume, so the fragment is attached and the permission
        // request made before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.body) instanceof ContactsFragment);
        // reminders need the notification permission, asked for at the start
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
