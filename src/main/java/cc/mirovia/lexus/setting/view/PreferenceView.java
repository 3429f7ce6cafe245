/*
 * Builds one clickable settings row from the view_preference layout: icon, title, summary and a
 * trailing triangle. The icon and title can come from XML attributes, and the summary is set in
 * code. Subclasses override init to hide or add parts after the shared layout exists.
 */
package cc.mirovia.lexus.setting.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.mirovia.lexus.R;
import cc.mirovia.lexus.util.UtilView;

public class PreferenceView extends RelativeLayout {

    ImageView icon;
    TextView title;
    TextView summary;
    ImageView triangle;

    public PreferenceView(Context context) {
        super(context);
        init(null);
    }

    public PreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Every constructor calls this, so an override runs inside the superclass constructor, before
     * the subclass's own field initializers. Fields set here must have no initializer, or that
     * initializer would overwrite them.
     */
    protected void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_preference, this);
        // Partly transparent dark background; subclasses may replace it after calling super.init.
        setBackgroundColor(Color.argb(0xAA, 0x1E, 0x1E, 0x1E));
        setClickable(true);

        icon = UtilView.findViewById(this, R.id.pref_icon);
        title = UtilView.findViewById(this, R.id.pref_title);
        summary = UtilView.findViewById(this, R.id.pref_summary);
        triangle = UtilView.findViewById(this, R.id.pref_triangle);

        // Null when the one-argument constructor is used, so the icon and title keep what the
        // layout file gives them.
        if (attrs != null) {
            // index 0: icon resource, index 1: title text
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.preferenceView);
            int iconRes = arr.getResourceId(0, 0);
            String text = arr.getString(1);
            arr.recycle();

            // A resource id of 0 means the attribute was absent, so the layout's icon is kept; an
            // empty title is likewise skipped.
            if (iconRes != 0)
                icon.setImageResource(iconRes);
            if (!TextUtils.isEmpty(text))
                title.setText(text);
        }
    }

    public void setSummary(String text) {
        summary.setText(text);
    }
}
