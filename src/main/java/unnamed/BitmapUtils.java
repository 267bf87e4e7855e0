/*
 * Helpers that turn a Drawable into a new bitmap, encode a bitmap as PNG text in Base64, and load
 * a bitmap from an app resource.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    /** A new bitmap, so the caller may recycle it. Drawables without a size (colours) give 1x1. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before drawing, or the drawable would paint into whatever bounds
        // it already had rather than filling the new bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** PNG as Base64 on one line, for a data: URL inside a script string. */
    public static String encodeBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap loadBitmapResource(Context context, int resId) {
        // BitmapFactory returns null when the resource cannot be decoded as an image, so callers
        // must check for null.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
