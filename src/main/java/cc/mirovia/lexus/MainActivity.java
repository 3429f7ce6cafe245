/*
 * Hosts the four-tab main screen and drives start-up. After registering the shared centers and
 * itself on EventBus, it asks for privacy consent, then storage permission, then location
 * permission, and only then adds the tabs. Consent, and the fact that each permission was asked,
 * are stored in one SharedPreferences file; later checks use this to tell a first request from a
 * permanent denial and route the user to system settings. While running, it forces the home tab
 * and a cover on emergency status events and posts location fixes on EventBus. onDestroy tears
 * down the singletons and kills the process.
 */
package cc.mirovia.lexus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cc.mirovia.lexus.cmd.Cmd_04_06;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.document.DocumentFragment;
import cc.mirovia.lexus.document.data.DocumentCenter;
import cc.mirovia.lexus.document.data.VideoDownloader;
import cc.mirovia.lexus.help.HelpFragment;
import cc.mirovia.lexus.home.HomeFragment;
import cc.mirovia.lexus.setting.SettingFragment;
import cc.mirovia.lexus.setting.data.SettingCenter;

import de.greenrobot.event.EventBus;

public class MainActivity extends FragmentActivity {
    private Activity mContext;
    private FragmentTabHost tabHost;

    /**
     * Tab order: index i uses fragments[i], itemBgs[i] and the tag "tab"+i. The tab-change
     * listener and the emergency handler both depend on those tags.
     */
    private final Class<?>[] fragments = {HomeFragment.class, DocumentFragment.class, SettingFragment.class, HelpFragment.class};
    private final int[] itemBgs = {R.drawable.tab_item_0, R.drawable.tab_item_1, R.drawable.tab_item_2, R.drawable.tab_item_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = MainActivity.this;
        // These are registered here and unregistered in onDestroy, so the centers receive bus
        // events only while this activity lives.
        SettingCenter.getInstance().register();
        Center.getInstance().register();
        DocumentCenter.getInstance().register();
        EventBus.getDefault().register(mContext);
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setBackgroundColor(Color.TRANSPARENT);
        // No tabs are added yet. initFragment adds them once the consent and permission chain
        // ends, so the content area stays empty until then.
        tabHost.setup(mContext, getSupportFragmentManager(), R.id.content);
        showPrivacy();
    }

    private void initFragment() {
        // TabHost reports -1 until a tab exists. This guard makes the several paths that end in
        // initFragment add the tabs only once.
        if (tabHost.getCurrentTab() >= 0) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab" + i);
            View tab = View.inflate(mContext, R.layout.tab_item, null);

            // img
            ImageView icon = tab.findViewById(R.id.tabItem_img);
            icon.setBackgroundResource(itemBgs[i]);

            // text
            TextView text = tab.findViewById(R.id.tabItem_text);
            int res = 0;
            switch (i) {
                case 0:
                    res = R.string.home;
                    break;
                case 1:
                    res = R.string.document;
                    break;
                case 2:
                    res = R.string.settings;
                    break;
                case 3:
                    res = R.string.help;
                    break;
            }
            text.setText(getString(res));
            // Tab 0 starts selected, so it gets the highlight colour and the rest get grey (153,
            // 153, 153).
            if (i == 0) {
                text.setTextColor(getResources().getColor(R.color.lexus_blue));
            } else {
                text.setTextColor(Color.argb(255, 153, 153, 153));
            }
            tabSpec.setIndicator(tab);
            tabHost.addTab(tabSpec, fragments[i], null);
            // Setting the listener on each pass leaves the last one in place. It recolours every
            // label by matching tabId against "tab"+i; for example, "tab2" highlights the third
            // tab and greys the others.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    int count = tabHost.getTabWidget().getTabCount();
                    for (int i = 0; i < count; i++) {
                        TextView text = tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabItem_text);
                        if (tabId.equals("tab" + i)) {
                            text.setTextColor(getResources().getColor(R.color.lexus_blue));
                        } else {
                            text.setTextColor(Color.argb(255, 153, 153, 153));
                        }
                    }
                }
            });
        }
    }

    /**
     * Consent stamp read from SharedPreferences; null means the user has not agreed yet.
     */
    private String privacyTime;
    /**
     * The same file also holds the "WRITE_EXTERNAL_STORAGE" and "ACCESS_COARSE_LOCATION" stamps
     * that the permission checks read.
     */
    private final String spName = "user_privacy_key";// SharedPreferences file name
    private final String user_privacy_key = "user_privacy_key";

    private void showPrivacy() {
        SharedPreferences sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
        privacyTime = sp.getString(user_privacy_key, null);
        // This branch is taken on first launch or after a refusal. Refusing writes null, which
        // removes the key, so the dialog appears again on the next launch.
        if (privacyTime == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            View view = getLayoutInflater().inflate(R.layout.fragment_privacy, null);
            WebView webView = view.findViewById(R.id.webView_privacy);
            String url = "file:///android_asset/user_privacy.html";
            webView.loadUrl(url);
            builder.setView(view).setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // Stored as "agree_time:" plus epoch milliseconds; the check above only tests
                    // for non-null.
                    editor.putString(user_privacy_key, "agree_time:" + System.currentTimeMillis());
                    editor.apply();
                    editor.commit();
                    dialog.dismiss();
                    privacyTime = sp.getString(user_privacy_key, null);
                    // Agreeing continues the start-up chain at the storage check.
                    checkPermissionStorage();
                }
            }).setNegativeButton(R.string.but_refuse, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(user_privacy_key, null);
                    editor.apply();
                    editor.commit();
                    dialog.dismiss();
                    // Without consent the activity closes, and onDestroy then kills the process.
                    finish();
                }
            }).setCancelable(false);
            AlertDialog privacyDialog = builder.create();
            if (privacyDialog != null) {
                privacyDialog.setTitle(R.string.privacy);
                privacyDialog.show();
                if (privacyDialog.getWindow() != null) {
                    WindowManager windowManager = getWindowManager();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;
                    int height = displayMetrics.heightPixels;
                    // The size is applied after show so it overrides the dialog's default window
                    // layout: 95% of the screen in each direction, e.g. 1080x1920 becomes
                    // 1026x1824.
                    privacyDialog.getWindow().setLayout((int) (width * 0.95F), (int) (height * 0.95F));
                }
            }
        } else {
            // Consent is already stored, so start-up goes straight to the permission checks.
            checkPermissionStorage();
        }
    }

    @Override
    protected void onPause() {
        OwlEye.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        OwlEye.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        OwlEye.getInstance().onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Killing the process after the teardown calls also drops every singleton's static state,
        // so the next launch starts fresh.
        super.onDestroy();
        EventBus.getDefault().unregister(mContext);
        PostExecutor.getInstance().close();
        SettingCenter.getInstance().unregister();
        DocumentCenter.getInstance().unregister();
        Center.getInstance().unregister();
        VideoDownloader.getInstance().exit();
        Process.killProcess(Process.myPid());
    }

    private long tempTime;

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Back exits only on a second press within 1500 ms. A first press at t=0 arms the timer; a
        // press at t=1000 exits, while one at t=2000 just re-arms it.
        if (tempTime != 0) {
            if (currentTime - tempTime < 1500) {
                super.onBackPressed();
            } else {
                tempTime = currentTime;
            }
        } else {
            tempTime = currentTime;
        }
    }

    private final String TAG = "MainActivityKK";

    private void checkPermissionStorage() {
        Log.e(TAG, "checkPermissionStorage");
        // Below API 23 the permission needs no runtime request, so the check goes straight to
        // location.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            SharedPreferences sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
            String privacy_key = sp.getString("WRITE_EXTERNAL_STORAGE", null);
            // A stored stamp means the permission was asked before. If the system now shows no
            // rationale, the user chose not to be asked again, so only the settings screen can
            // grant it.
            if (privacy_key != null && !ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionRationaleStorageAgain();
            } else {
                ActivityCompat.requestPermissions(mContext, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            Log.e(TAG, "已有存储权限");
            checkPermissionLocation();
        }
    }

    private final int REQUEST_WRITE_EXTERNAL_STORAGE = 101;
    private final int RESULT_WRITE_EXTERNAL_STORAGE = 1001;

    /**
     * Sends the user to this app's details page in system settings; returning lands in
     * onActivityResult, which re-runs the storage check. Storage is required here: cancelling or
     * dismissing the dialog closes the activity.
     */
    private void permissionRationaleStorageAgain() {
        new AlertDialog.Builder(mContext)
                .setMessage(getString(R.string.permission_request))
                .setPositiveButton(getString(R.string.permission_set), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, RESULT_WRITE_EXTERNAL_STORAGE);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void checkPermissionLocation() {
        Log.e(TAG, "checkPermissionLocation");
        // A request is made only when both fine and coarse are denied; either one granted is
        // enough to build the tabs.
        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
            // The stamp plus a missing rationale marks a permanent denial, as in the storage
            // check.
            String privacy_key = sp.getString("ACCESS_COARSE_LOCATION", null);
            if (privacy_key != null && !ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                checkPermissionLocationAgain();
            } else {
                ActivityCompat.requestPermissions(mContext, new String[]{android.Manifest.permission
                        .ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
            }
        } else {
            Log.e(TAG, "已有定位权限");
            initFragment();
        }
    }

    private final int REQUEST_ACCESS_COARSE_LOCATION = 102;
    private final int RESULT_ACCESS_COARSE_LOCATION = 1002;

    /**
     * The same settings detour as for storage, but location is optional: cancelling or dismissing
     * still builds the tabs.
     */
    private void checkPermissionLocationAgain() {
        new AlertDialog.Builder(mContext)
                .setMessage(getString(R.string.permission_request))
                .setPositiveButton(getString(R.string.permission_set), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, RESULT_ACCESS_COARSE_LOCATION);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initFragment();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        initFragment();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        Log.e(TAG, "onRequestPermissionsResult");
        // The stamp is written whatever the outcome, so checkPermissionStorage can later tell a
        // repeat denial from a first request.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            Log.e(TAG, "REQUEST_WRITE_EXTERNAL_STORAGE");
            SharedPreferences sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("WRITE_EXTERNAL_STORAGE", "time:" + System.currentTimeMillis());
            editor.apply();
            editor.commit();
            // Only a single granted result counts. A denial that still has a rationale asks again
            // at once; without a rationale, the settings dialog is shown.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionLocation();
            } else {
                boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (rationale) {
                    checkPermissionStorage();
                } else {
                    permissionRationaleStorageAgain();
                }
            }
        } else if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
            SharedPreferences sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("ACCESS_COARSE_LOCATION", "time:" + System.currentTimeMillis());
            editor.apply();
            editor.commit();
            // The location outcome does not change the flow; the tabs are built either way.
            initFragment();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onEventMainThread(Cmd_04_06 cmd) {
        String tag = tabHost.getCurrentTabTag();
        // The emergency status forces the home tab and shows the cover over the content. Any other
        // status hides the cover.
        if (cmd.status == Cmd_04_06.STATUS_EMERGENCY && !"tab0".equals(tag)) {
            tabHost.setCurrentTab(0);
        }
        if (cmd.status == Cmd_04_06.STATUS_EMERGENCY) {
            findViewById(R.id.cover).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cover).setVisibility(View.GONE);
        }
    }

    public static final String ACTION_SHOW_PLAYER = "org.videolan.vlc.gui.ShowPlayer";

    /**
     * Public request code for the GPS branch of onActivityResult, which starts location updates.
     */
    public static final int RESULT_GPS_LOCATION = 1003;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult");
        if (requestCode == RESULT_WRITE_EXTERNAL_STORAGE) {
            Log.e(TAG, "RESULT_WRITE_EXTERNAL_STORAGE");
            // Back from settings: re-running the storage check either continues to location or
            // shows the settings dialog again.
            checkPermissionStorage();
        } else if (requestCode == RESULT_ACCESS_COARSE_LOCATION) {
            Log.e(TAG, "RESULT_ACCESS_COARSE_LOCATION");
            // Location stays optional, so the tabs are built whatever the user changed in
            // settings.
            initFragment();
        } else if (requestCode == RESULT_GPS_LOCATION) {
            Log.e(TAG, "RESULT_GPS_LOCATION");
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // 地理信息条件
            Criteria criteria = new Criteria();
            // 1.高精度 使用GPSCriteria.ACCURACY_FINE
            // 2.低精度 使用基站定位 Criteria.ACCURACY_COARSE
            criteria.setSpeedRequired(true);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // 不要求海拔信息
            criteria.setAltitudeRequired(false);
            // 不要求方位信息
            criteria.setBearingRequired(false);
            // 是否允许付费
            criteria.setCostAllowed(true);
            // 对电量的要求
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // Updates need fine or coarse permission; with neither granted, nothing is requested.
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(mContext, android.Manifest
                    .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission
                    .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "没有定位权限");

                return;
            }
            Log.e(TAG, "有定位权限");

            // 获取GPS是否启用
            boolean isGPSEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Updates are requested only when the GPS provider is switched on, even though the
            // criteria may pick another provider.
            if (!isGPSEnable) {
                Log.e(TAG, "未开启定位服务");
            } else {
                Log.e(TAG, "开启定位服务");
                // Uses the best enabled provider that matches the criteria, asking for fixes at
                // least 1000 ms apart and after 1 m of movement.
                lm.requestLocationUpdates(lm.getBestProvider(criteria, true), 1000, 1.0F, locationListener);
            }
        } else {
            Log.e(TAG, "requestCode:" + requestCode);
        }
    }

    /**
     * Only location changes are handled: each fix is logged with its speed and posted on EventBus
     * for any subscriber. Status and provider callbacks are left empty.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "onLocationChanged->getSpeed:" + location.getSpeed());
            EventBus.getDefault().post(location);
        }
    };
}
