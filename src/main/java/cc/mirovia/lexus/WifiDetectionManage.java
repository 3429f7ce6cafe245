/*
 * Runs OwlEye.TimingDetection every 10 seconds, first 1 second after creation. The Timer thread
 * only sends message 1 to a Handler, which makes the call on its own Looper's thread. getInstance
 * creates the instance, and so starts the timer, only when none exists; canel stops the timer and
 * drops the instance, so the next getInstance starts a fresh one.
 */
package cc.mirovia.lexus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class WifiDetectionManage {

    private Timer timer;
    private TimerTask task;
    private Handler handler; //更新Ui
    private static WifiDetectionManage instance = null;
    private final int PERIOD = 10 * 1000;//时隔10秒

    public WifiDetectionManage(){
        timer = new Timer();

        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        // The no-arg Handler binds to the constructing thread's Looper, so the constructor must
        // run on a looper thread; it exists before the first timer run.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                System.out.println("sssssssssssssss--------开始检查--------------");
                OwlEye.getInstance().TimingDetection();
            }
        };

        timer.schedule(task, 1000, PERIOD);// 1000毫秒后首次执行,之后每十秒执行一次。
    }

    public static WifiDetectionManage getInstance(){
        if (instance==null){
            instance = new WifiDetectionManage();
        }
        return instance;
    }

    public void canel(){
        // A cancelled Timer cannot be scheduled again, so the instance is discarded as well.
        timer.cancel();
        instance = null;
        System.out.println("sssssssssssssss----------------------取消");
    }

    public boolean isWifiConnected(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            return true;
        } else {
            return  false;
        }

    }

}
