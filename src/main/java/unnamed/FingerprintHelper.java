/*
 * Runs one fingerprint check and reports through Callback. Missing hardware or no enrolled
 * fingerprints end the check at once, each with its own callback. Otherwise a scan is requested
 * and onStarted follows. The platform's results are forwarded one to one, except success, which
 * drops the platform result and hands over a new AuthResultDetail.
 */
package unnamed;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.telsanor.winpim.MyApplication;

/** Fingerprint unlock through the platform's FingerprintManager; callbacks come on the main thread. */
public class FingerprintHelper {
    public interface Callback {
        void onStarted();

        void onSucceeded(AuthResult.AuthResultDetail detail);

        void onFailed();

        void onHardwareUnavailable();

        void onNoneEnrolled();

        void onRetry();

        void onError(int errorCode, CharSequence errString);

        void onHelp(int helpCode, CharSequence helpString);
    }

    public static void authenticate(final Callback callback) {
        FingerprintManager manager = (FingerprintManager) MyApplication.getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        // A null service covers devices without the fingerprint feature; in either case no scan
        // starts.
        if (manager == null || !manager.isHardwareDetected()) {
            callback.onHardwareUnavailable();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback.onNoneEnrolled();
            return;
        }
        // No CryptoObject is passed, so the result carries no key; the flags are 0.
        manager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onSucceeded(new AuthResult.AuthResultDetail());
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger was read but not matched; the platform keeps scanning, unlike
                // onAuthenticationError, which ends the scan.
                callback.onFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onHelp(helpCode, helpString);
            }
        }, new Handler(Looper.getMainLooper()));
        callback.onStarted();
    }
}
