/*
 * Shows one image whose URL comes from the "IMAGE_URL" intent extra, loaded center-cropped with
 * Glide, and lets the user pinch to zoom it. Touch events reaching the activity are handed to a
 * ScaleGestureDetector. Its listener multiplies a running scale factor, clamps it, and applies it
 * to both axes of the image view. The home/up action closes the screen.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.bumptech.glide.Glide;

public class ImageViewActivity extends AppCompatActivity {

    private AppCompatImageView imgView;
    private String imageUrl;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Cumulative zoom shared by every pinch; 1.0 is the unscaled size, and onScale keeps it
     * between 0.1 and 10.
     */
    private float mScaleFactor = 1.0f;
    String savedItemClicked;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        imgView = (AppCompatImageView) findViewById(R.id.imgView);

        Bundle bundle = getIntent().getExtras();
        // With no extras, nothing is loaded, but the detector is still set up, so pinching works
        // on the empty view.
        if (bundle != null) {
            imageUrl = bundle.getString("IMAGE_URL");
            Glide.with(this).load(imageUrl).centerCrop().into(imgView);
        }

        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

    }
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        // Returning true marks every touch event that reaches the activity as handled, whether or
        // not the detector recognised a gesture.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId() ) {
            // The action-bar up arrow closes the viewer.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each scale event compounds onto the previous total. For example, 1.0 times a
            // reported 1.5 gives 1.5. A later factor of 8 would give 12, which the next line
            // clamps to 10, and a total of 0.05 becomes 0.1.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
            // Scaling the view itself, rather than its image matrix, enlarges it around the view's
            // pivot point.
            imgView.setScaleX(mScaleFactor);
            imgView.setScaleY(mScaleFactor);
            return true;
        }
    }

}
