/*
 * Shows one path from the "images" list, picked by "position", through the shared image loader.
 * After layout it shrinks and moves the view onto the tapped cell's rectangle, then animates scale
 * and translation back to identity over 300 ms, so the photo appears to grow out of the grid. A
 * tap finishes the screen with no exit animation.
 */
package com.telsanor.winpim;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One photo of PhotoesActivity's grid full screen, growing out of its cell (extras "locationX",
 * "locationY", "width", "height": the cell on screen). A tap closes it.
 */
public class SpaceImageDetailActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_space_image);
        final Bundle extras = getIntent().getExtras();
        final ImageView image = (ImageView) findViewById(R.id.imgDetail);
        // PhotoesActivity has set up the image loader.
        ImageLoader.getInstance().displayImage(((ArrayList<String>) extras.getSerializable("images")).get(extras.getInt("position")), image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
        // Posted so the code runs after layout, because the view's width, height and screen
        // position are only real once it has been laid out.
        image.post(new Runnable() {
            @Override
            public void run() {
                int[] origin = new int[2];
                image.getLocationOnScreen(origin);
                // A top-left pivot lines the scaled view up with the cell's corner. For example, a
                // 200 px cell over a 1000 px wide view starts at scale 0.2. Math.max keeps a zero
                // size from dividing by zero.
                image.setPivotX(0);
                image.setPivotY(0);
                image.setScaleX(extras.getInt("width") / (float) Math.max(1, image.getWidth()));
                image.setScaleY(extras.getInt("height") / (float) Math.max(1, image.getHeight()));
                image.setTranslationX(extras.getInt("locationX") - origin[0]);
                image.setTranslationY(extras.getInt("locationY") - origin[1]);
                image.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(300);
            }
        });
    }
}
