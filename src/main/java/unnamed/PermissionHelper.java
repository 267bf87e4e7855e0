/*
 * Hands the request straight to Activity.requestPermissions; requestCode comes back with the
 * result so the activity can tell requests apart.
 */
package unnamed;

import android.app.Activity;

public class PermissionHelper {
    /** The answer arrives in the activity's onRequestPermissionsResult with requestCode. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
