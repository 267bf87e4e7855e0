/*
 * An ImageView that measures itself normally and then sets its height to its measured width, so
 * grid cells come out square whatever the image's shape.
 */
package com.telsanor.winpim;

import android.content.Context;
import android.widget.ImageView;

/** An image cell as high as it is wide. */
public class SquareCenterImageView extends ImageView {
    public SquareCenterImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
