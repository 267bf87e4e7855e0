package unnamed;

/** Outcome of a fingerprint check. */
public class AuthResult {
    /** Handed to FingerprintHelper.Callback.onSucceeded when a fingerprint matched. */
    public static class AuthResultDetail {
    }
}
