/*
 * Holds the last known camera settings, Wi-Fi credentials, version strings and SD status in one
 * lazily created singleton, and passes changes on to registered listeners. Local setters notify
 * listeners and post a command to the camera through PostExecutor. Camera replies reach the
 * onEventMainThread methods through EventBus; these notify listeners but send nothing back. The
 * request methods query the camera only while the matching cached value is still unknown, and a
 * new listener is replayed whatever is already known. The EventBus handlers run only between
 * register and unregister.
 */
package cc.mirovia.lexus.setting.data;

import android.util.Log;

import cc.mirovia.lexus.cmd.Cmd_02_01;
import cc.mirovia.lexus.cmd.Cmd_02_02;
import cc.mirovia.lexus.cmd.Cmd_02_03;
import cc.mirovia.lexus.cmd.Cmd_02_04;
import cc.mirovia.lexus.cmd.Cmd_02_05;
import cc.mirovia.lexus.cmd.Cmd_04_01;
import cc.mirovia.lexus.cmd.Cmd_04_03;
import cc.mirovia.lexus.cmd.Cmd_04_04;
import cc.mirovia.lexus.cmd.Cmd_04_05;
import cc.mirovia.lexus.cmd.PostExecutor;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SettingCenter {

	private static SettingCenter cache;

	/**
	 * Sentinels meaning a value has not been received yet; the request, emptiness and replay
	 * checks compare against them.
	 */
	private final int ILLEGAL_NUM = Integer.MIN_VALUE;
	private final String ILLEGAL_TEXT = "";

	private int resolution = ILLEGAL_NUM;
	private int duration = ILLEGAL_NUM;
	private int gsensor = ILLEGAL_NUM;
	private int audio = ILLEGAL_NUM;
	private int sd = ILLEGAL_NUM;
	private String ssid = ILLEGAL_TEXT;
	private String password = ILLEGAL_TEXT;
	private String deviceCode = ILLEGAL_TEXT;
	private String deviceDate = ILLEGAL_TEXT;
	private String softCode = ILLEGAL_TEXT;
	private String softDate = ILLEGAL_TEXT;
	/**
	 * Notified in registration order. The ArrayList accepts the same listener twice, and that
	 * listener then receives each callback twice; remove takes out one occurrence.
	 */
	private List<OnSettingChangedListener> listeners;

	public static SettingCenter getInstance() {
		if (null == cache) {
			cache = new SettingCenter();
		}
		return cache;
	}

	private SettingCenter() {
		listeners = new ArrayList<OnSettingChangedListener>();
	}

	public void register() {
		EventBus.getDefault().register(this);
	}

	public void unregister() {
		EventBus.getDefault().unregister(this);
	}


	/**
	 * Appends first and then replays known values, so the listener must already be usable when it
	 * is passed in. The SD status is not replayed.
	 */
	public void addOnSettingChangedListener(OnSettingChangedListener listener) {
		listeners.add(listener);
		if (resolution != ILLEGAL_NUM) {
			listener.onResolutionChanged(resolution);
		}

		if (duration != ILLEGAL_NUM) {
			listener.onDurationChanged(duration);
		}

		if (gsensor != ILLEGAL_NUM) {
			listener.onGSensorChanged(gsensor);
		}

		if (audio != ILLEGAL_NUM) {
			listener.onAudioChanged(audio);
		}

		// ssid, password 是文本, 所以需要检查是否为空text
		if (!ILLEGAL_TEXT.equals(ssid) && !ILLEGAL_TEXT.equals(password)) {
			listener.onWiFiChanged(ssid, password);
		}

		// 如果是文本的话, 那么需要也同样需要检测是否为空的text
		if (!ILLEGAL_TEXT.equals(deviceCode) && !ILLEGAL_TEXT.equals(deviceDate) &&
				!ILLEGAL_TEXT.equals(softCode) && !ILLEGAL_TEXT.equals(softDate)) {
			listener.onVersionChanged(deviceCode, deviceDate, softCode, softDate);
		}
	}

	public void removeOnSettingChangedListener(OnSettingChangedListener listener) {
		listeners.remove(listener);
	}

	public void setResolution(int resolution) {
		setResolution(resolution, true);
	}

	public void setResolution(int resolution, boolean sync) {
		this.resolution = resolution;
		// Listeners are called synchronously on the caller's thread, before the command is posted.
		// Adding or removing a listener inside such a callback would make this loop's iterator
		// throw ConcurrentModificationException.
		for (OnSettingChangedListener listener : listeners) {
			listener.onResolutionChanged(resolution);
		}

		Log.e("setResolution", "sync:" + sync);
		// Passing false, as the Cmd_04_04 reply handler does, updates the cache and listeners
		// without sending the value back to the camera.
		if (sync) {
			Log.e("setResolution", "resolution:" + resolution);
			PostExecutor.getInstance().post(new Cmd_02_01().setResolution(resolution));
		}
	}

	public void setDuration(int duration) {
		setDuration(duration, true);
	}

	public void setDuration(int duration, boolean sync) {
		this.duration = duration;
		for (OnSettingChangedListener listener : listeners) {
			listener.onDurationChanged(duration);
		}

		if (sync) {
			PostExecutor.getInstance().post(new Cmd_02_04().setDuration(duration));
		}
	}

	public void setGSensor(int gSensor) {
		setGSensor(gSensor, true);
	}

	public void setGSensor(int gSensor, boolean sync) {
		this.gsensor = gSensor;
		for (OnSettingChangedListener listener : listeners) {
			listener.onGSensorChanged(gsensor);
		}

		if (sync) {
			PostExecutor.getInstance().post(new Cmd_02_02().setGSensor(gsensor));
		}
	}

	public void setAudio(int audio) {
		setAudio(audio, true);
	}

	public void setAudio(int audio, boolean sync) {
		this.audio = audio;
		for (OnSettingChangedListener listener : listeners) {
			listener.onAudioChanged(audio);
		}

		if (sync) {
			PostExecutor.getInstance().post(new Cmd_02_05().setAudio(audio));
		}
	}

	public void setWiFi(String ssid, String password) {
		setWiFi(ssid, password, true);
	}


	/**
	 * Private, so outside callers always send to the camera; within this class only the Cmd_04_05
	 * reply passes sync false.
	 */
	private void setWiFi(String ssid, String password, boolean sync) {
		this.ssid = ssid;
		this.password = password;
		for (OnSettingChangedListener listener : listeners) {
			listener.onWiFiChanged(ssid, password);
		}

		if (sync) {
			PostExecutor.getInstance().post(new Cmd_02_03().setWifi(ssid, password));
		}
	}

	/**
	 * Re-sends the cached pair to listeners without changing it, so a screen waiting on
	 * onWiFiChanged also hears about it when a Cmd_02_03 event is posted.
	 */
	public void onEventMainThread(Cmd_02_03 cmd_02) {
		for (OnSettingChangedListener listener : listeners) {
			listener.onWiFiChanged(ssid, password);
		}
	}

	public void setVersion(String deviceCode, String deviceDate,
	                       String softCode, String softDate) {
		this.deviceCode = deviceCode;
		this.deviceDate = deviceDate;
		this.softCode = softCode;
		this.softDate = softDate;

		for (OnSettingChangedListener listener : listeners) {
			listener.onVersionChanged(deviceCode, deviceDate,
					softCode, softDate);
		}
	}

	/**
	 * Has no sync option and posts nothing to the camera.
	 */
	public void setSD(int sd) {
		this.sd = sd;
		for (OnSettingChangedListener listener : listeners) {
			listener.onSDChanged(sd);
		}
	}

	public void requestWiFi() {
		if (ILLEGAL_TEXT.equals(ssid) || ILLEGAL_TEXT.equals(password)) {
			PostExecutor.getInstance().post(new Cmd_04_05());
		}
	}

	public void requestVersion() {
		if (ILLEGAL_TEXT.equals(deviceCode) || ILLEGAL_TEXT.equals(deviceDate) ||
				ILLEGAL_TEXT.equals(softCode) || ILLEGAL_TEXT.equals(softDate)) {
			PostExecutor.getInstance().post(new Cmd_04_01());
		}
	}

	public void requestSettings() {
		if (isSettingEmpty()) {
			PostExecutor.getInstance().post(new Cmd_04_04());
		}
	}

	public boolean isSDEmpty() {
		return ILLEGAL_NUM == sd;
	}

	/**
	 * True while any of the four values filled by one Cmd_04_04 reply is still unknown. For
	 * example, with only the resolution known it is still true, and requestSettings asks again.
	 */
	public boolean isSettingEmpty() {
		return ILLEGAL_NUM == resolution ||
				ILLEGAL_NUM == duration ||
				ILLEGAL_NUM == gsensor ||
				ILLEGAL_NUM == audio;
	}

	public void requestSD() {
		if (isSDEmpty()) {
			PostExecutor.getInstance().post(new Cmd_04_03());
		}
	}

	/**
	 * One reply fills four values, so listeners get four separate callbacks in this order.
	 */
	public void onEventMainThread(Cmd_04_04 cmd_04) {
		setResolution(cmd_04.resolution, false);
		setDuration(cmd_04.duration, false);
		setGSensor(cmd_04.gsensor, false);
		setAudio(cmd_04.audio, false);
	}

	public void onEventMainThread(Cmd_04_03 cmd_04) {
		setSD(cmd_04.sdStatus);
	}

	public void onEventMainThread(Cmd_04_01 cmd_04) {
		setVersion(cmd_04.deviceVersion, cmd_04.deviceDate,
				cmd_04.softVersion, cmd_04.softDate);
	}

	public void onEventMainThread(Cmd_04_05 cmd_04) {
		setWiFi(cmd_04.ssid, cmd_04.password, false);
	}

	/**
	 * 设置改变监听器
	 */
	public interface OnSettingChangedListener {
		void onResolutionChanged(int resolution);

		void onDurationChanged(int duration);

		void onGSensorChanged(int gsensor);

		void onAudioChanged(int audio);

		void onWiFiChanged(String ssid, String password);

		void onVersionChanged(String deviceCode, String deviceDate,
		                      String softCode, String softDate);

		void onSDChanged(int sd);
	}
}
