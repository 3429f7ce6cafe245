/*
 * Builds the documents screen: a tab strip with three tabs for device video, emergency video and
 * pictures, kept in step with a three-page ViewPager that holds the real content. Each tab's tag
 * is its label text, and the tabs are added in the same order as the pager pages, so tab index and
 * page index line up. Selecting a page moves the tab, and changing a tab maps its tag back to a
 * page index. On resume the screen puts Center into document mode, and on pause it closes the
 * video, picture and thumbnail downloaders.
 */
package cc.mirovia.lexus.document;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cc.mirovia.lexus.BaseFragment;
import cc.mirovia.lexus.Center;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.document.data.PictureDownloader;
import cc.mirovia.lexus.document.data.ThumbDownloader;
import cc.mirovia.lexus.document.data.VideoDownloader;
import cc.mirovia.lexus.util.UtilView;

public class DocumentFragment extends BaseFragment
        implements TabHost.TabContentFactory
{

    @Override
    protected View getView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doc, null);

        // setup must run before any tab is added, because it binds the host to the child fragment
        // manager.
        final FragmentTabHost mTabHost = UtilView
                .findViewById(view, android.R.id.tabhost);
        mTabHost.setup(getActivity(), getChildFragmentManager());
        mTabHost.setBackgroundColor(Color.TRANSPARENT);

        String deviceVideo = getString(R.string.video_device);
        String emVideo = getString(R.string.video_emergency);
        String picture = getString(R.string.picture);

        // The call order fixes tab indices 0, 1 and 2, which onPageSelected passes straight to
        // setCurrentTab.
        addTab(deviceVideo, R.drawable.video_device, mTabHost);
        addTab(emVideo, R.drawable.video_emergency, mTabHost);
        addTab(picture, R.drawable.video_picture, mTabHost);

        final ViewPager pager = UtilView.findViewById(view, R.id.doc_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager())
        {

            // A new fragment is created for each index, and any index other than 0 or 1 yields a
            // PictureFragment. getCount keeps indices within 0 to 2.
            @Override
            public Fragment getItem(int i) {
                return i == 0 ? new DeviceVideoFragment() : (i == 1 ? new EmergencyFragment() : new PictureFragment());
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int arg0) {
                // The page index is used directly as the tab index, relying on the addTab order
                // above.
                mTabHost.setCurrentTab(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {

            @Override
            public void onTabChanged(String arg0) {
                // The tab id is the label text given to newTabSpec, so it is compared against the
                // same three strings. An unknown id leaves the page unchanged.
                if (arg0.equals(deviceVideo)) {
                    pager.setCurrentItem(0);
                } else if (arg0.equals(emVideo)) {
                    pager.setCurrentItem(1);
                } else if (arg0.equals(picture)) {
                    pager.setCurrentItem(2);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back to this screen enters document mode again.
        Center.getInstance()
                .set2DocumentMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // All three downloaders are closed on every pause. VideoListFragment's onResume calls
        // downloadNext on the video downloader again.
        VideoDownloader.getInstance()
                .close();
        PictureDownloader.getInstance()
                .close();
        ThumbDownloader.getInstance()
                .close();
    }

    /**
     * Builds a custom indicator with an icon and a white single-line label. The label also becomes
     * the tab tag that onTabChanged matches.
     */
    private void addTab(String tabText, int iconResId, FragmentTabHost tabHost) {
        LinearLayout tabView = new LinearLayout(getActivity());
        tabView.setOrientation(LinearLayout.HORIZONTAL);
        tabView.setGravity(Gravity.CENTER);
        tabView.setBackgroundResource(R.drawable.folder_seletor);

        ImageView iconView = new ImageView(getActivity());
        iconView.setImageResource(iconResId);
        tabView.addView(iconView);

        TextView textView = new TextView(getActivity());
        textView.setSingleLine();
        textView.setPadding(10, 0, 0, 0);
        textView.setText(tabText);
        textView.setTextSize(16f);
        textView.setTextColor(Color.WHITE);
        tabView.addView(textView);

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabText)
                .setIndicator(tabView);
        tabSpec.setContent(this);

        // Each tab is registered with EmptyFragment, so the tab host shows no real content; the
        // pages come from the ViewPager.
        tabHost.addTab(tabSpec, EmptyFragment.class, null);
    }

    @Override
    public View createTabContent(String s) {
        TextView view = new TextView(getActivity());
        view.setHeight(0);
        return view;
    }
}
