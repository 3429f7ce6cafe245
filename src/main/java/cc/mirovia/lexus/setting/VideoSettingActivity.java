/*
 * Lists the resolutions from Cmd_02_01 in the shared settings list screen and keeps the checked
 * row in step with SettingCenter's resolution.
 */
package cc.mirovia.lexus.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cc.mirovia.lexus.cmd.Cmd_02_01;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;

public class VideoSettingActivity extends SettingListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SettingCenter.getInstance().addOnSettingChangedListener(settingChangedListener = new SimpleSettingChangedListener() {

			@Override
			public void onResolutionChanged(int resolution) {
				super.onResolutionChanged(resolution);
				setCheck(Cmd_02_01.getPositionByCmd(resolution));
			}
		});

	}

	@Override
	protected String[] getItems() {
		return Cmd_02_01.getResolutions(this);
	}





	public static Intent intent(Context context, String title) {
		Intent intent = new Intent(context, VideoSettingActivity.class);
		intent.putExtra(TITLE, title);
		return intent;
	}

	/**
	 * Maps the row to a resolution and stores it with sync on, which posts the command to the
	 * camera and notifies listeners, including the one above, so the check moves to the tapped row
	 * through onResolutionChanged.
	 */
	@Override
	protected void onItemClick(int position) {
		SettingCenter.getInstance().setResolution(Cmd_02_01.getResolutionByPosition(position));

	}

	@Override
	protected void back() {
		finish();
	}
}
