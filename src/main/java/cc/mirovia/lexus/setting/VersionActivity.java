/*
 * Shows the camera's device version and date next to this app's own version name and a build date
 * read from manifest meta-data. On create it shows progress, registers a listener with the shared
 * SettingCenter and asks it for version data. When the data arrives, the listener fills the four
 * text views and dismisses the progress. The listener is removed again in onDestroy.
 */
package cc.mirovia.lexus.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.mirovia.lexus.BaseActivity;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;
import cc.mirovia.lexus.util.UtilView;

public class VersionActivity extends BaseActivity {

	public static Intent intent(Context context) {
		Intent intent = new Intent(context, VersionActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		showProgress("");
		// If SettingCenter already holds all four version strings, this add call runs
		// onVersionChanged at once, so the progress is dismissed right away and requestVersion
		// below posts nothing.
		SettingCenter.getInstance().addOnSettingChangedListener(settingChangedListener = new SimpleSettingChangedListener() {
			@Override
			public void onVersionChanged(String deviceCode, String deviceDate,
			                             String softCode, String softDate) {
				super.onVersionChanged(deviceCode, deviceDate, softCode, softDate);
				dismissProgress();
				UtilView utilView=new UtilView(getWindow().getDecorView());
				setText(utilView, R.id.version_device_code,deviceCode);
				setText(utilView, R.id.version_device_date,deviceDate);
				// The software fields ignore the softCode and softDate passed in and use this
				// package's versionName and its versionDate meta-data. If a package lookup throws,
				// the stack trace is printed and the remaining software fields are left unset.
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String versionName = packageInfo.versionName;
					setText(utilView, R.id.version_soft_code,versionName);
					ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
					String date = applicationInfo.metaData.getString("versionDate");
					setText(utilView, R.id.version_soft_date,date);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		SettingCenter.getInstance().requestVersion();
	}

	private SimpleSettingChangedListener settingChangedListener;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// SettingCenter is a process-wide singleton, so without this removal it would keep calling
		// into, and holding, this finished activity.
		SettingCenter.getInstance().removeOnSettingChangedListener(settingChangedListener);
	}

	private void setText(UtilView view, int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}


}
