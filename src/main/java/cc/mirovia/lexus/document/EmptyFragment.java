/*
 * Placeholder tab content for the document tab host: it returns a blank View, because the visible
 * pages come from DocumentFragment's ViewPager.
 */
package cc.mirovia.lexus.document;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import cc.mirovia.lexus.BaseFragment;

public class EmptyFragment extends BaseFragment
{
    @Override
    protected View getView(LayoutInflater inflater, Bundle savedInstanceState) {
        return new View(getActivity());
    }
}
