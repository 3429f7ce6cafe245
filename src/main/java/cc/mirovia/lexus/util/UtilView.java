/*
 * Looks up child views with a generic return type, so callers need no cast; a wrong target type
 * fails with ClassCastException where the result is assigned.
 */
package cc.mirovia.lexus.util;

import android.view.View;

public class UtilView {

    public View view;

    public UtilView(View view) {
        this.view = view;
    }

    public <T extends View> T findViewById(int id) {
        return findViewById(view, id);
    }

    public static <T extends View> T findViewById(View view, int id) {
        return (T) view.findViewById(id);
    }
}
