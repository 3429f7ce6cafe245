/*
 * Fills the frame with a SurfaceView and puts a red text label, hidden at first, pinned to the
 * top-left corner on top of it. showEmergency only switches that label between VISIBLE and GONE,
 * so the surface keeps its size whatever the label does.
 */
package cc.mirovia.lexus.home.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.mirovia.lexus.R;

/**
 * The preview: the SurfaceView the player draws on, with an emergency mark over it.
 */
public class VideoView extends FrameLayout {

    /**
     * Made in init, so it is non-null once either constructor returns; it is public so the owner
     * can reach the surface directly.
     */
    public SurfaceView surfaceView;
    private TextView emergencyMark;

    public VideoView(Context context) {
        super(context);
        init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        surfaceView = new SurfaceView(getContext());
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added after the surface, so it is drawn above it and is child 1 of this frame, the index
        // HomeTabTest reads it by.
        emergencyMark = new TextView(getContext());
        emergencyMark.setText(R.string.emergency);
        emergencyMark.setTextColor(Color.WHITE);
        emergencyMark.setBackgroundColor(Color.RED);
        emergencyMark.setPadding(10, 5, 10, 5);
        emergencyMark.setVisibility(View.GONE);
        addView(emergencyMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
    }

    public void showEmergency(boolean show) {
        emergencyMark.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
