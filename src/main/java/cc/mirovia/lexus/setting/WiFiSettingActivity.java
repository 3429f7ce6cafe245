/*
 * Lets the user view and change the camera's Wi-Fi name and password. It loads the current values
 * through SettingCenter and shows progress until onWiFiChanged fills the fields. Save checks the
 * input, sends it and starts a Handler loop that resends the same values. A Wi-Fi callback stops
 * the loop by removing pending messages and zeroing setWiFiTime.
 */
package cc.mirovia.lexus.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cc.mirovia.lexus.BaseActivity;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;
import cc.mirovia.lexus.util.UtilView;

public class WiFiSettingActivity extends BaseActivity {

	public static final String SSID = "ssid";
	public static final String PASSWORD = "password";

	private EditText ssidEdit;
	private EditText passwordEdit;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.back) {
				back();
			} else {
				save();
			}
		}
	};
	/**
	 * Last values sent by save, which the handler resends on each retry.
	 */
	private String tempSSID = "x";
	private String tempPWD = "x";


	public static Intent intent(Context context) {
		Intent intent = new Intent(context, WiFiSettingActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifisetting);
		// Both fields are looked up before the listener is added, because the add call runs
		// onWiFiChanged at once when SettingCenter already holds a Wi-Fi pair.
		ssidEdit = UtilView.findViewById(getWindow().getDecorView(), R.id.wifi_ssid);
		passwordEdit = UtilView.findViewById(getWindow().getDecorView(), R.id.wifi_password);
		findViewById(R.id.back).setOnClickListener(clickListener);
		findViewById(R.id.save).setOnClickListener(clickListener);
		showProgress();
		SettingCenter.getInstance().addOnSettingChangedListener(settingChangedListener = new SimpleSettingChangedListener() {
			@Override
			public void onWiFiChanged(String ssid, String password) {
				super.onWiFiChanged(ssid, password);
				// Any Wi-Fi callback cancels the pending retry check, whether it comes from the
				// camera's reply or from the echo of a local setWiFi.
				handler.removeMessages(0);
				setWiFiTime=0;
				dismissProgress();
				ssidEdit.setText(ssid);
				passwordEdit.setText(password);
				// Puts the cursor after the received SSID, so ssid must not be null here.
				ssidEdit.setSelection(ssid.length());
				if(TextUtils.isEmpty(tempSSID)&&TextUtils.isEmpty(tempPWD)){
					finish();
				}
			}
		});
		SettingCenter.getInstance().requestWiFi();
	}

	// Re-sends the WiFi setting every second once 5 s have passed without a confirmation
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Rescheduled after resending, so the resend's own echo does not stop the retries; the
			// camera's reply does.
			if (System.currentTimeMillis() - setWiFiTime > 5000) {
				SettingCenter.getInstance().setWiFi(tempSSID, tempPWD);
			}
			sendEmptyMessageDelayed(0, 1000);
		}
	};
	private long setWiFiTime;
	private SimpleSettingChangedListener settingChangedListener;


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the retry loop so the handler does not keep resending after the screen is gone.
		handler.removeMessages(0);
		SettingCenter.getInstance().removeOnSettingChangedListener(settingChangedListener);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void save() {
		String ssid = ssidEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(ssid)) {
			showToast(getString(R.string.ssid_no_empty));
			return;
		}

		// 当密码的长度为 0 或者当密码不为空的时候,并且密码的长度小于 8
		if (password.length() < 8) {
			showToast(getString(R.string.password_illegal));
			return;
		}


		showProgress();
		SettingCenter.getInstance().setWiFi(ssid, password);
		// Set and scheduled after setWiFi so the synchronous echo from that call can neither clear
		// the time nor cancel this first check.
		setWiFiTime = System.currentTimeMillis();
		handler.sendEmptyMessageDelayed(0, 3000);
		tempSSID = ssid;
		tempPWD = password;
	}

	private void back() {
		finish();
	}


}
