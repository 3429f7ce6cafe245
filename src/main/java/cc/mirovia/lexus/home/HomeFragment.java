/*
 * Shows a live video preview from a device over RTSP through LibVLC, with a status bar and a speed
 * wheel beneath it. getView builds the views, connects PostExecutor off the main thread, sizes the
 * video area, wires the VLC surface, starts location tracking, the clock ticker and a setting
 * listener, and registers for EventBus events. onResume runs playRunnable on a single-thread
 * executor, which loads the stream, retries it and starts settings polling; onPause queues
 * stopRunnable and shuts that executor down. Speeds from the location listener and from posted
 * Location events both end in locationChanged. The audio service is bound in onCreate and unbound
 * in onDestroy, around all playback calls.
 */
package cc.mirovia.lexus.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cc.mirovia.lexus.BaseFragment;
import cc.mirovia.lexus.Center;
import cc.mirovia.lexus.MainActivity;
import cc.mirovia.lexus.OwlEye;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_01;
import cc.mirovia.lexus.cmd.Cmd_04_02;
import cc.mirovia.lexus.cmd.Cmd_04_03;
import cc.mirovia.lexus.cmd.Cmd_04_04;
import cc.mirovia.lexus.cmd.Cmd_04_06;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.home.view.StatusBar;
import cc.mirovia.lexus.home.view.VideoView;
import cc.mirovia.lexus.home.view.WheelView;
import cc.mirovia.lexus.setting.CustomDialog;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.lexus.util.O;
import cc.mirovia.lexus.util.UtilSystem;
import cc.mirovia.lexus.util.UtilView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.Util;

public class HomeFragment extends BaseFragment implements IVideoPlayer {

    VideoView videoView;
    StatusBar statusBar;
    WheelView wheelView;
    LibVLC vlc;
    /**
     * Replaced in onResume whenever it is null or already shut down, because onPause shuts it down
     * and a shut-down executor rejects new tasks.
     */
    private ExecutorService executorService = null;
    /**
     * Read by playRunnable on the executor thread; once true, a pending play returns at once and a
     * retry loop ends at its next check.
     */
    private boolean isPause = false;
    /**
     * Once true, the settings poll stops after its next run. The shown code never sets it back to
     * false, so a later post of runnable makes only one request.
     */
    boolean isStopRefresh;
    /**
     * Kept in a field so onDestroy can remove the same listener object it added.
     */
    private SimpleSettingChangedListener settingChangedListener;

    @Override
    protected View getView(LayoutInflater inflater, Bundle savedInstanceState) {
        View mainView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home, null);
        videoView = UtilView.findViewById(mainView, R.id.home_video);
        statusBar = UtilView.findViewById(mainView, R.id.home_statusBar);
        wheelView = UtilView.findViewById(mainView, R.id.home_wheel);
        // The connect call runs on its own thread so getView returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostExecutor.getInstance().connect();
            }
        }).start();

        wheelView.setOnCameraClickListener(new WheelView.OnCameraClickListener() {
            @Override
            public void onCameraClick() {
                PostExecutor.getInstance().post(new Cmd_01(Cmd_01.CAMERA));
            }
        });

        //视屏范围确定,比例应该为13:9
        int width = UtilSystem.getScreenSize(getActivity()).x;
        // Integer division keeps the 13:9 ratio, rounding down: a 1080-pixel-wide screen gives
        // 1080 * 9 / 13 = 747.
        int height = width * 9 / 13;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        videoView.setLayoutParams(params);
        videoView.requestLayout();
        videoView.setKeepScreenOn(true);

        try {
            // Without a LibVLC instance there is nothing to play into, so the error turns into an
            // IllegalStateException and view creation fails.
            vlc = Util.getLibVlcInstance();
        } catch (LibVlcException e) {
            e.printStackTrace();
            throw new IllegalStateException("VLC init error");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SurfaceHolder surfaceHolder = videoView.surfaceView.getHolder();
        // With the empty default, neither branch matches and the surface uses RGBX_8888; YV12 is
        // taken only on Gingerbread or later, RV16 maps to RGB_565.
        String chroma = prefs.getString("chroma_format", "");
        if (Util.isGingerbreadOrLater() && (chroma.equals("YV12")))
            surfaceHolder.setFormat(ImageFormat.YV12);
        else if (chroma.equals("RV16"))
            surfaceHolder.setFormat(PixelFormat.RGB_565);
        else
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);
        // VLC is attached on every surfaceChanged, which also follows the first creation, and
        // detached when the surface is destroyed; surfaceCreated does nothing.
        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                vlc.detachSurface();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                vlc.attachSurface(holder.getSurface(), HomeFragment.this);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }
        };
        surfaceHolder.addCallback(callback);

        initGps();


        // The first message sets the clock label at once; handleMessage then reschedules itself.
        timeHandler.sendEmptyMessage(0);
        SettingCenter.getInstance().addOnSettingChangedListener(settingChangedListener = new SimpleSettingChangedListener() {
            @Override
            public void onDurationChanged(int duration) {
                super.onDurationChanged(duration);
                // A reported duration also stops the settings poll after its next run.
                statusBar.setDuration("REC\n" + duration + getString(R.string.minus));
                isStopRefresh = true;
            }

            @Override
            public void onResolutionChanged(int resolution) {
                super.onResolutionChanged(resolution);
                OwlEye.getInstance().saveNetID();
                // Resolution codes other than the three listed leave the fps label unchanged.
                switch (resolution) {
                    case Cmd_04_04.RESOLUTION_1080_30:
                        statusBar.setFps("1080", "30");
                        break;
                    case Cmd_04_04.RESOLUTION_720_60:
                        statusBar.setFps("720", "60");
                        break;
                    case Cmd_04_04.RESOLUTION_720_30:
                        statusBar.setFps("720", "30");
                        break;
                }
            }

            @Override
            public void onSDChanged(int sdStatus) {
                super.onSDChanged(sdStatus);
                // The SD icon shows as normal only for SD_NORMAL; every other status counts as not
                // normal.
                statusBar.setSd(sdStatus == Cmd_04_03.SD_NORMAL);

            }

            @Override
            public void onAudioChanged(int audioStatus) {
                super.onAudioChanged(audioStatus);
                statusBar.setMic(audioStatus == Cmd_04_04.AUDIO_OPEN);
            }

        });

        // From here the onEventMainThread methods receive Location, Cmd_04_06, Cmd_04_03 and
        // Cmd_04_02 events on the main thread until onDestroy unregisters this fragment.
        EventBus.getDefault().register(this);
        // Half a second after the view is built, the wheel is set to speed 0.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                wheelView.setSpeed(0);
            }
        }.sendEmptyMessageDelayed(0, 500);
        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Stops the updates that initGps requested with the same listener.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        isStopRefresh = true;
        // getView, which added both, runs once per instance from onCreate.
        SettingCenter.getInstance().removeOnSettingChangedListener(settingChangedListener);
        timeHandler.removeMessages(0);
        // Pairs with the bind in onCreate.
        AudioServiceController.getInstance().unbindAudioService(getActivity());
    }

    /**
     * Shows a first speed from the last known fix, then either asks the user to enable GPS or
     * requests live updates. Any exception from those calls is printed, and the fragment goes on
     * without updates.
     */
    private void initGps() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // give up when no location permission is granted
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        Location lastKnownLocation = null;
        // getting all the providers
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;
        // Picks one cached fix: a fix with time above 5000 wins if it is more accurate than any
        // earlier pick. A fix below 5000 is taken only while no accurate pick exists and it is
        // newer. For (time 10000, accuracy 20) then (time 20000, accuracy 50), the first is kept.
        // A time of exactly 5000 is never taken.
        for (String provider : locationManager.getAllProviders()) {
            if (isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION, getActivity()) && isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, getActivity())) {
                Location ll = locationManager.getLastKnownLocation(provider);
                if (ll != null) {
                    float accuracy = ll.getAccuracy();
                    long time = ll.getTime();
                    Log.e("Location time", "Location time:" + time);
                    if (time > 5000 && accuracy < bestAccuracy) {
                        lastKnownLocation = ll;
                        bestAccuracy = accuracy;
                        bestTime = time;
                    } else if (time < 5000 && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                        lastKnownLocation = ll;
                        bestTime = time;
                    }
                }
            } else {
                Log.e("", "gps permissions");
            }
        }

        if (lastKnownLocation != null) {
            // A cached fix may carry an old speed, so it is forced to 0 before it reaches the
            // wheel.
            lastKnownLocation.setSpeed(0);
            locationListener.onLocationChanged(lastKnownLocation);
        }

        // let's get the best provider

        Criteria criteria = new Criteria();
        criteria.setSpeedRequired(true);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        try {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                CustomDialog customDialog = CustomDialog.getInstance("", getString(R.string.confirm_gps_provider));
                customDialog.setOnDialogClickListener(dialogClickListener);
                customDialog.show(getActivity().getFragmentManager(), "");
            } else {
                // Updates come from the best enabled provider that meets the criteria, at most
                // once a second and after at least 1 metre of movement.
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 1000, 1, locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * OK opens the system location settings; cancel leaves GPS off and no updates are requested.
     */
    private CustomDialog.OnDialogClickListener dialogClickListener = new CustomDialog.OnDialogClickListener() {
        @Override
        public void onDialogOKClick() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Started through the activity, so the request code is delivered to the activity's
            // onActivityResult.
            getActivity().startActivityForResult(intent, MainActivity.RESULT_GPS_LOCATION);
        }

        @Override
        public void onDialogCancelClick() {
            // no action now
        }
    };

    private boolean isPermissionGranted(String permission, Context context) {
        int checkSelfPermission = ContextCompat.checkSelfPermission(context, permission);
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound here, before onResume, so the play and stop tasks can use AudioServiceController.
        AudioServiceController.getInstance().bindAudioService(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        Center.getInstance().set2VideoMode();
        System.out.println("————重开视频————");
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }
        // Playback is started each time the fragment resumes, on the executor thread, so its
        // sleeps and retries stay off the main thread.
        executorService.execute(playRunnable);
    }

    @Override
    public void onPause() {
        // Set before the stop is queued so any running play loop ends at its next check and any
        // queued play returns at once.
        isPause = true;
        if (executorService != null) {
            if (!executorService.isShutdown())
                executorService.execute(stopRunnable);
            try {
                executorService.shutdown();
                // A play loop still waiting keeps the stop queued behind it; it runs here instead.
                if (!executorService.awaitTermination(500, TimeUnit.MILLISECONDS))
                    for (Runnable pending : executorService.shutdownNow()) pending.run();
            } catch (InterruptedException e) {
                // An interrupt while waiting forces shutdown; the interrupt also wakes a sleeping
                // play loop, which then ends.
                executorService.shutdownNow();
            }
        }
        isStopRefresh = true;
        super.onPause();
    }

    /**
     * Runs on the executor thread; it returns once getTime is positive, after isPause turns true,
     * or on an interrupt.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPause)
                return;
            AudioServiceController instance = AudioServiceController.getInstance();
            instance.load("rtsp://" + Constant.DEVICE_HOST + "/preview", false);
            // refreshStatusHandler was created with the constructing thread's looper, so the
            // settings poll runs there, not on the executor; the first request comes 300 ms later.
            refreshStatusHandler.postDelayed(runnable, 300);
            try {
                // reload the stream until playback has started or the fragment is paused
                Thread.sleep(2000);
                // A time of zero or less means playback has not started yet, so the stream is
                // loaded again every two seconds.
                while (instance.getTime() <= 0) {
                    instance.load("rtsp://" + Constant.DEVICE_HOST + "/preview", false);
                    // Checked after the reload, so one more load may be issued after pausing;
                    // stopRunnable, queued behind this task, stops it.
                    if (isPause)
                        break;
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            AudioServiceController instance = AudioServiceController.getInstance();
            instance.stop();
        }
    };
    Handler refreshStatusHandler = new Handler();
    /**
     * Requests the settings once, then again every 3000 ms until isStopRefresh is set.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            SettingCenter.getInstance().requestSettings();
            if (!isStopRefresh)
                refreshStatusHandler.postDelayed(runnable, 3000);
        }
    };
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Minute precision, so the label changes at most once a minute.
            String time = new SimpleDateFormat("yyyy-MM-dd\nHH:mm").format(new Date());
            statusBar.setTime(time);
            // 60 * 100 is 6000 ms, so the clock updates every six seconds and may lag a new minute
            // by up to six seconds.
            timeHandler.sendEmptyMessageDelayed(0, 60 * 100);
        }
    };
    /**
     * Written by setSurfaceSize and read later on the main thread, so the newest size wins if
     * calls come in quick succession.
     */
    private int videoWidth, videoHeight;

    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        videoWidth = width;
        videoHeight = height;
        // Posting to the main looper puts the view changes on the UI thread whichever thread calls
        // setSurfaceSize.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                videoView.surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);

                ViewGroup.LayoutParams lp = videoView.surfaceView.getLayoutParams();
                Point size = UtilSystem.getScreenSize(getActivity());
                lp.width = size.x;
                // The surface gets a 4:3 box across the screen width: 1080 wide gives 1080 * 3 / 4
                // = 810 high.
                lp.height = size.x * 3 / 4;
                videoView.surfaceView.setLayoutParams(lp);
                videoView.surfaceView.invalidate();
            }
        }.sendEmptyMessage(0);
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.e("TAG", "onLocationChanged222->getSpeed:" + location.getSpeed());
            locationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Locations posted through EventBus take the same path as those from the location listener.
     */
    public void onEventMainThread(Location location) {
        locationChanged(location);
    }

    /**
     * Does nothing when the location is null or before the wheel exists.
     */
    public void locationChanged(Location location) {
        if (location != null && wheelView != null) {
            O.o("speed --  " + location.getSpeed() + "  " + location.getLatitude() + " " + location.getLongitude());
            // The float speed in metres per second is truncated, so 13.9 shows as 13.
            wheelView.setSpeed((int) location.getSpeed());
        }
    }

    public void onEventMainThread(Cmd_04_06 event) {
        if (videoView != null)
            videoView.showEmergency(event.status == Cmd_04_06.STATUS_EMERGENCY);
    }

    public void onEventMainThread(Cmd_04_03 event) {
        // The same SD rule as onSDChanged, for SD status arriving as an event.
        if (statusBar != null)
            statusBar.setSd(event.sdStatus == Cmd_04_03.SD_NORMAL);
    }

    public void onEventMainThread(Cmd_04_02 event) {
        if (statusBar != null)
            statusBar.setGps((int) event.lng, (int) event.lat);
    }
}
