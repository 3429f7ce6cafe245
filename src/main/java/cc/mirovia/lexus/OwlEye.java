/*
 * Keeps the phone's Wi-Fi on a saved device network across screen pause and resume, as a lazily
 * created singleton. setContext must run first, because it supplies the WifiManager and the
 * SSID_PWD preferences. saveNetID writes the current network id and SSID into those preferences,
 * and onResume reads them back. When isStop is set, onResume looks for the saved SSID among scan
 * results, switches the connection to it and asks PostExecutor to connect. onResume also starts
 * WifiDetectionManage's periodic check after 500 ms. Only a pause followed by a first stop,
 * outside video play, sets isStop again for the next onResume.
 */
package cc.mirovia.lexus;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.Toast;

import java.util.List;

import cc.mirovia.lexus.cmd.PostExecutor;

public class OwlEye{

	/**
	 * Static so setNoDisableNetwork can set it without an instance; while true, onStop does
	 * nothing, and onResume clears it.
	 */
	private static boolean isVideoPlay;
	private WifiManager wifiManager;
	private boolean isLeave = false;
	/**
	 * The network that was connected before a switch; connectWifi and onResume record it, and
	 * disableNetwork re-enables it.
	 */
	private int m_diabledNetWorkId;
	/**
	 * Starts true so the first onResume performs the network switch.
	 */
	private boolean isStop = true;
	private Context context;
	public String ssid;
	public int netID = -1;
	private SharedPreferences preferences;
	/**
	 * Retry counter for disableNetwork; DissableRun increments it, and no retry is scheduled once
	 * it reaches 8.
	 */
	private int count;
	private boolean isFirst;
	public static OwlEye instance;

	public static OwlEye getInstance() {
		if (instance == null) {
			instance = new OwlEye();
		}
		return instance;
	}


	public void onPause() {
		isLeave = true;
	}

	public void setContext(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		preferences = context.getSharedPreferences("SSID_PWD",
				Context.MODE_PRIVATE);
	}


	/**
	 * Stores the SSID as WifiInfo reports it, normally wrapped in double quotes, which is why
	 * onResume quotes scan SSIDs before comparing.
	 */
	public void saveNetID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		netID = info.getNetworkId();
		preferences.edit().putInt("netId", netID).commit();
		preferences.edit().putString("ssid", info.getSSID()).commit();
		if(PostExecutor.getInstance().getIsConnectd()) {
			Toast.makeText(context, R.string.invalid_location2,Toast.LENGTH_LONG).show();
		}else {
			Toast.makeText(context, "NO CONNECTD!",Toast.LENGTH_LONG).show();
		}
	}


	public void onStop() {
		if (isVideoPlay) // 判断是否为正在播放中的拍照或录像状态
			return;
		if (isLeave && isFirst) {
			isStop = true;
			isFirst = false;
		}
	}

	private void disableNetwork() {
		// A failed disable is retried every 500 ms through DissableRun; the previous network is
		// re-enabled on every pass, whether or not the disable worked.
		if (isLeave) {
			boolean isDisable = wifiManager.disableNetwork(netID);
			if (!isDisable) { // 返回结果是否断开失败
				if (count < 8) {
					System.out.println("aaaaaaaaaaaaa-------------断开失败");
					// A no-arg Handler binds to the calling thread's Looper, so this must run on a
					// looper thread.
					new Handler().postDelayed(new DissableRun(), 500);
				}
			}
			wifiManager.enableNetwork(m_diabledNetWorkId, false);
		}
	}

	public void TimingDetection() {
		if (!isLeave) {
			System.out.println("————检查完毕————");
		}
	}

	public static boolean checkNetworkConnection(Context context) {
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo.isConnected()) { // 是否连上wifi
			return true;
		}
		return false;
	}

	private class DissableRun implements Runnable {

		@Override
		public void run() {
			count++;
			disableNetwork(); // 重新断开通网络
		}
	}

	private void connectWifi() {
		System.out.println("————wifi0————");
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The current SSID already contains the device marker, so the connection is left as it is.
		if (wifiInfo.getSSID().indexOf("Lexus_DVR") != -1) {
			System.out.println("————wifi连接正确————"
					+ wifiInfo.getSSID());
			return;
		} else {
			if (wifiInfo.getNetworkId() != netID) {
				// 取得权值并且修改
				WifiConfiguration deviceConfig = new WifiConfiguration();
				deviceConfig.networkId = netID;
				// A priority of 10000 makes the saved network preferred when the system chooses
				// between configured networks.
				deviceConfig.priority = 10000;
				wifiManager.updateNetwork(deviceConfig); // 更新网络配置
				wifiManager.saveConfiguration(); // 保存报存参数
				// An id of -1 means no current network, so there is nothing to disable.
				if (wifiInfo.getNetworkId() != -1) {
					m_diabledNetWorkId = wifiInfo.getNetworkId(); // 记录原来连接的网络
					wifiManager.disableNetwork(m_diabledNetWorkId); // 关闭原来连接网络
				}
				System.out.println("-----------------断开wifi:"
						+ wifiInfo.getSSID());
				wifiManager.disconnect(); // 关闭连接的网络
				// Passing false leaves other networks enabled, unlike onResume, which passes true.
				wifiManager.enableNetwork(netID, false); // 重新连接wifi 而不立即断开连接
				wifiManager.reconnect();
				System.out.println("-----------------重连wifi:"
						+ wifiInfo.getSSID());
				PostExecutor.getInstance().connect();
			}
			System.out.println("————结束————" + wifiInfo.getSSID());
		}
	}

	private class Connect implements Runnable {

		@Override
		public void run() {
			// WifiDetectionManage starts its 10-second timer when first created, so getInstance
			// alone begins the checks.
			if (!isStop) {
				WifiDetectionManage.getInstance();
			}
		}
	}

	public static void setNoDisableNetwork() {
		isVideoPlay = true;
		System.out.println("————本地播放————");
	}

	public void onResume() {
		System.out.println("————1111111————");
		isVideoPlay = false;
		isFirst = true;
		isLeave = false;
		// Posted before the switch below; by the time it runs, isStop has been cleared unless
		// onStop set it again in the meantime.
		new Handler().postDelayed(new Connect(), 500);
		if (isStop) {
			isStop = false;
			// Reset so that an old id is not reused when the saved SSID is out of range.
			netID = -1;
			List<ScanResult> scanResult = wifiManager.getScanResults();
			for (ScanResult result : scanResult) {
				String pre_ssid = preferences.getString("ssid", "");
				// Quoted to match the stored form, e.g. a scan SSID CamAP becomes CamAP wrapped in
				// double quotes.
				String cur_ssid = "\"" + result.SSID + "\"";
				if (cur_ssid.equals(pre_ssid)) {
					netID = preferences.getInt("netId", -1);
				}
			}
			// No saved network is visible, so the current connection stays untouched.
			if(netID == -1) return;
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo.getNetworkId() != netID) {
				WifiConfiguration deviceConfig = new WifiConfiguration();
				deviceConfig.networkId = netID;
				deviceConfig.priority = 10000;
				wifiManager.updateNetwork(deviceConfig); // 更新网络配置
				wifiManager.saveConfiguration(); // 保存报存参数
				m_diabledNetWorkId = wifiInfo.getNetworkId(); // 记录原来连接的网络
				wifiManager.disableNetwork(m_diabledNetWorkId); // 关闭原来连接网络
				System.out.println("————22222————");
				wifiManager.disconnect(); // 关闭连接的网络
				// Passing true disables every other configured network, so the system joins only
				// netID.
				wifiManager.enableNetwork(netID, true); // 重新连接wifi, 立即断开连接
				wifiManager.reconnect();
				System.out.println("————现在连接：————"
						+ wifiInfo.getSSID());
				PostExecutor.getInstance().connect();
			}
		}
	}
}
