/*
 * Maps an Android ImageView scale type to one of two modes. The fit types and CENTER_INSIDE give
 * FIT_INSIDE; all others, such as CENTER, CENTER_CROP and MATRIX, give CROP.
 */
package unnamed;

import android.widget.ImageView;

/**
 * 放大计划
 */
public enum ScaleMode {
    /**
     * 适合所需的在可用区域（可能太大或小）
     */
    FIT_INSIDE,
    /**
     * 整个区域填充，，可能需要裁剪
     */
    CROP;

    public static ScaleMode fromImageView(ImageView view) {
        switch (view.getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return ScaleMode.FIT_INSIDE;
        }
        return ScaleMode.CROP;
    }
}
