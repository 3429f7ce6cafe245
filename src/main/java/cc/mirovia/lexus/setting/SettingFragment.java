/*
 * Shows the main settings screen: rows that open the video, duration, sensor, Wi-Fi, version and
 * advanced screens, an audio switch, and two entries that open the privacy text. Building the view
 * shows progress and asks SettingCenter for the current settings. settingChangedListener hides the
 * progress when a value is reported and keeps the audio switch in step with the device. Toggling
 * the switch sends the new audio state through SettingCenter.
 */
package cc.mirovia.lexus.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;

import cc.mirovia.lexus.BaseFragment;
import cc.mirovia.lexus.Center;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_02_05;
import cc.mirovia.lexus.cmd.Cmd_04_04;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;
import cc.mirovia.lexus.setting.view.SwitchPreferenceView;
import cc.mirovia.lexus.util.UtilView;

public class SettingFragment extends BaseFragment implements View.OnClickListener{
	private String privacyTime = null;
	private final String spName = "user_privacy_key";
	private final String user_privacy_key = "user_privacy_key";
	private SwitchPreferenceView audioSwitch;

	@Override
	protected View getView(LayoutInflater inflater, Bundle savedInstanceState){
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_setting, null);
		view.findViewById(R.id.setting_video).setOnClickListener(this);
		view.findViewById(R.id.setting_duration).setOnClickListener(this);
		view.findViewById(R.id.setting_sensor).setOnClickListener(this);
		view.findViewById(R.id.setting_audio).setOnClickListener(this);
		view.findViewById(R.id.setting_wifi).setOnClickListener(this);
		view.findViewById(R.id.setting_version).setOnClickListener(this);
		view.findViewById(R.id.setting_setting).setOnClickListener(this);
		view.findViewById(R.id.User_Agreement).setOnClickListener(this);
		view.findViewById(R.id.User_Agreement2).setOnClickListener(this);

		// The audio row is a SwitchPreferenceView, so its state changes arrive through
		// audioChangeListener; its plain click falls through onClick's switch without action.
		audioSwitch = UtilView.findViewById(view, R.id.setting_audio);
		audioSwitch.setOnCheckChangedListener(audioChangeListener);

		// Progress stays up until any of the four callbacks below fires; the listener is added
		// before requestSettings so the reply has a receiver.
		showProgress();
		SettingCenter.getInstance().addOnSettingChangedListener(settingChangedListener);
		SettingCenter.getInstance().requestSettings();

		return view;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// getView, which added the listener, runs once per instance from onCreate.
		SettingCenter.getInstance().removeOnSettingChangedListener(settingChangedListener);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every return to this screen, including coming back from the child setting
		// screens.
		Center.getInstance().setSettingMode();
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.setting_video:
				// The title passed here becomes the header of the list screen.
				startActivity(VideoSettingActivity.intent(getActivity(), getString(R.string.setting_video)));
				break;
			case R.id.setting_duration:
				startActivity(DurationSettingActivity.intent(getActivity(), getString(R.string.setting_duration)));
				break;
			case R.id.setting_sensor:
				startActivity(SensorSettingActivity.intent(getActivity(), getString(R.string.setting_sensor)));
				break;
			case R.id.setting_wifi:
				startActivity(WiFiSettingActivity.intent(getActivity()));
				break;
			case R.id.setting_version:
				startActivity(VersionActivity.intent(getActivity()));
				break;
			case R.id.setting_setting:
				startActivity(SeniorSettingActivity.intent(getActivity()));
				break;
			case R.id.User_Agreement:
				showPrivacy();
				break;
			case R.id.User_Agreement2:
				showPrivacy();
				break;
		}
	}

	private CompoundButton.OnCheckedChangeListener audioChangeListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			// Checked maps to Cmd_02_05.OPEN and unchecked to CLOSE; onAudioChanged reads the
			// reported state back against Cmd_04_04.AUDIO_OPEN.
			if(isChecked){
				SettingCenter.getInstance().setAudio(Cmd_02_05.OPEN);
			} else{
				SettingCenter.getInstance().setAudio(Cmd_02_05.CLOSE);
			}
		}
	};

	private void showPrivacy() {
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		final View v = getLayoutInflater().inflate(R.layout.fragment_privacy, null);
		WebView webView = v.findViewById(R.id.webView_privacy);
		// The policy text is an HTML asset bundled with the app, shown in a WebView inside the
		// dialog.
		webView.loadUrl("file:///android_asset/user_privacy.html");

		builder.setView(v)
				.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.but_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Refusing ends the whole process, not just this screen.
						System.exit(0);
					}
				})
				.setCancelable(false);
		// The dialog is not cancelable, so back and outside taps do nothing; only Agree or Refuse
		// close it.
		AlertDialog dialog = builder.create();
		if (dialog != null) {
			dialog.setTitle(R.string.privacy);
			dialog.show();
			if (dialog.getWindow() != null) {
				WindowManager wm = getActivity().getWindowManager();
				DisplayMetrics outmetrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(outmetrics);
				int widthPixels = outmetrics.widthPixels;
				int heightPixels = outmetrics.heightPixels;
				int width = (int)(widthPixels * 0.95f);
				int height = (int)(heightPixels * 0.95f);
				// Resizing is done after show so it applies to the created window; e.g. a
				// 1080x1920 screen gives a 1026x1824 dialog.
				dialog.getWindow().setLayout(width, height);
			}
		}

	}

	private SimpleSettingChangedListener settingChangedListener = new SimpleSettingChangedListener(){
		@Override
		public void onResolutionChanged(int resolution){
			dismissProgress();
		}

		@Override
		public void onDurationChanged(int duration){
			dismissProgress();
		}

		@Override
		public void onGSensorChanged(int sensor){
			dismissProgress();
		}

		@Override
		public void onAudioChanged(int audio){
			dismissProgress();
			// The listener is detached while the switch follows the reported state, so the update
			// is not taken as a user toggle and sent back through setAudio.
			audioSwitch.setOnCheckChangedListener(null);
			audioSwitch.setCheck(audio == Cmd_04_04.AUDIO_OPEN);
			audioSwitch.setOnCheckChangedListener(audioChangeListener);
		}
	};
}
