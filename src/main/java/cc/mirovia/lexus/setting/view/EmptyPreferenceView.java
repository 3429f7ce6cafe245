/*
 * Shows an empty, see-through settings row: the row layout is still built, but every part of it is
 * hidden, so the row holds its place without showing anything.
 */
package cc.mirovia.lexus.setting.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class EmptyPreferenceView extends PreferenceView {

    public EmptyPreferenceView(Context context) {
        super(context);
    }

    public EmptyPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(android.util.AttributeSet attrs) {
        super.init(attrs);
        // INVISIBLE rather than GONE, so each hidden child keeps its space and the row's height
        // matches a normal row.
        icon.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        summary.setVisibility(View.INVISIBLE);
        triangle.setVisibility(View.INVISIBLE);
        // Replaces the dark background that super.init set, so the row shows whatever lies behind
        // it.
        setBackgroundColor(Color.TRANSPARENT);
    }
}
