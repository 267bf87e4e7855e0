/*
 * Contract for turning one Bitmap into another in a single call.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * 位图变换
 */
public interface BitmapTransform {

    Bitmap transform(Bitmap bitmap);

}
