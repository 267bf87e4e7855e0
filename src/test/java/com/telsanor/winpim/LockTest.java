/*
 * Checks PasswordActivity as a lock over the app, with an account saved in the preferences: a
 * name, the password encrypted with the AppUtils key, and the Lock flag on. A screen-off broadcast
 * makes the next activity that starts open the lock screen, until a correct password clears
 * app.screenLocked. A password that misses locally is checked against a local stub cloud server,
 * and only its approval unlocks and stores the new password. Fingerprint unlocking is driven
 * through Robolectric's fingerprint shadow, covering missing hardware, no enrolled prints, failure
 * and success.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudServer;
import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
	final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	final AppUtils utils = new AppUtils();

	/** An account with its password stored and Lock on; the lock screen as the app opens it. */
	PasswordActivity lockScreen(String name, String password, boolean finger) {
		// commit() writes synchronously, so the values exist before the activity reads them during
		// setup.
		app.getSharedPreferences("winpim.net", 0).edit().putString("name", name).putString("pwd2", utils.encrypt(utils.getKey(), password))
				.putBoolean("Lock", true).putBoolean("UseFinger", finger).commit();
		return Robolectric.buildActivity(PasswordActivity.class).setup().get();
	}

	PasswordActivity unlock(PasswordActivity lock, String typed) {
		lock.passwordField.setText(typed);
		// Calls the click handler directly, passing no view.
		lock.Unlock(null);
		return lock;
	}

	@Test
	public void aScreenOpenedAfterTheScreenWentOffAsksForTheStoredPassword() {
		PasswordActivity lock = lockScreen("ann@home.example", "pw", false);
		// Cleared first, so that a redirect below can only come from the screen-off broadcast.
		// Idling the looper then runs its receiver.
		app.screenLocked = false;
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		SearchResultActivity screen = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
		// The new screen redirects to the lock screen while the app is locked.
		assertEquals(PasswordActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(unlock(lock, "pw").isFinishing());
		assertFalse(app.screenLocked);
		// Once unlocked, a new screen starts nothing.
		assertNull(shadowOf(Robolectric.buildActivity(SearchResultActivity.class).setup().get()).getNextStartedActivity());

		lock.forgotLabel.performClick();
		assertEquals("http://www.organizer.example", shadowOf(lock).getNextStartedActivity().getDataString());
	}

	void awaitToastOrFinish(PasswordActivity lock) throws InterruptedException {
		// Resetting first keeps a toast from an earlier step from ending the wait at once.
		ShadowToast.reset();
		ShellTest.await(() -> ShadowToast.getLatestToast() != null || lock.isFinishing());
	}

	@Test
	public void aWrongPasswordIsTriedAgainstTheCloudAndOnlyItsYesUnlocks() throws Exception {
		// Port 0 lets the stub pick a free port. The stub knows the account with the password the
		// test later types, but does not count it as a member yet.
		CloudServer cloud = new CloudServer(0, Files.createTempDirectory("cloud").toFile(), "", "lock@home.example:new");
		// Points the app at the stub through the cloudurl setting.
		app.getSharedPreferences("settings", 0).edit().putString("cloudurl", "http://127.0.0.1:" + cloud.port()).commit();
		// The stored password differs from the one typed below, so the local check misses and the
		// cloud is asked.
		PasswordActivity lock = lockScreen("lock@home.example", "old", false);
		awaitToastOrFinish(unlock(lock, "new")); // not a member (4)
		assertEquals(lock.getString(R.string.unlockfail), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		CloudServer.grantMembership("lock@home.example");
		// After membership is granted, the same password is accepted by the cloud.
		awaitToastOrFinish(unlock(lock, "new"));
		assertTrue(lock.isFinishing());
		assertFalse(app.screenLocked);
		// The cloud's approval replaces the stored password with the typed one, encrypted with the
		// same key.
		assertEquals("new", utils.decrypt(utils.getKey(), app.getSharedPreferences("winpim.net", 0).getString("pwd2", "")));
		cloud.close();
	}

	@Test
	public void theFingerprintUnlocksAndItsFailuresAreTold() {
		// Fingerprint hardware starts undetected, so opening with UseFinger on toasts the
		// unsupported message straight away.
		ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
		PasswordActivity lock = lockScreen("ann@home.example", "pw", true);
		assertEquals(lock.getString(R.string.notsupportfinger), ShadowToast.getTextOfLatestToast());
		finger.setIsHardwareDetected(true);
		lock.fingerLabel.performClick();
		// Hardware is present but no print is enrolled, so the user is told to set one up.
		assertEquals(lock.getString(R.string.setupfinger), ShadowToast.getTextOfLatestToast());
		finger.setDefaultFingerprints(1);
		lock.fingerLabel.performClick();
		// With one enrolled print, the click starts authentication, and a failure is reported as
		// the unlock-failed toast once the looper idles.
		finger.authenticationFails();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lock.getString(R.string.unlockfail), ShadowToast.getTextOfLatestToast());
		finger.authenticationSucceeds();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lock.isFinishing());
		assertFalse(app.screenLocked);
	}
}
