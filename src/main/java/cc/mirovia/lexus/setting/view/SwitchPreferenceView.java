/*
 * Turns a settings row into an on/off row: the triangle is hidden and a checkbox with a custom
 * switch drawable is added at the row's right edge. Callers set its state with setCheck and listen
 * with setOnCheckChangedListener.
 */
package cc.mirovia.lexus.setting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import cc.mirovia.lexus.R;

public class SwitchPreferenceView extends PreferenceView {

    private CheckBox swtBtn;

    public SwitchPreferenceView(Context context) {
        super(context);
    }

    public SwitchPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs) {
        // Must come first, because the triangle only exists after the superclass inflates the
        // layout.
        super.init(attrs);
        triangle.setVisibility(View.INVISIBLE);
        swtBtn = new CheckBox(getContext());
        // RelativeLayout.LayoutParams, inherited through PreferenceView, so the addRule calls
        // below apply.
        LayoutParams prm = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        prm.addRule(RelativeLayout.CENTER_VERTICAL);
        prm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // 15dp converted to pixels
        prm.rightMargin = (int) (15 * getResources().getDisplayMetrics().density + 0.5F);
        // Drops the checkbox's default background so only the switch drawable is drawn.
        swtBtn.setBackgroundDrawable(null);
        swtBtn.setButtonDrawable(R.drawable.setting_mic_switch);
        swtBtn.setLayoutParams(prm);
        addView(swtBtn);
    }

    public void setCheck(boolean check) {
        swtBtn.setChecked(check);
    }

    /**
     * CompoundButton also calls this listener when setCheck changes the state, not only on user
     * taps.
     */
    public void setOnCheckChangedListener(CompoundButton.OnCheckedChangeListener l) {
        swtBtn.setOnCheckedChangeListener(l);
    }
}
