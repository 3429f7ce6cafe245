/*
 * Lists the selectable recording durations and applies the tapped one through SettingCenter,
 * checking the entry that matches the duration SettingCenter reports.
 */
package cc.mirovia.lexus.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cc.mirovia.lexus.cmd.Cmd_02_04;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;

public class DurationSettingActivity extends SettingListActivity{

	public static Intent intent(Context context, String title){
		Intent intent = new Intent(context, DurationSettingActivity.class);
		intent.putExtra(TITLE, title);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Stored in the inherited field so SettingListActivity.onDestroy removes it; each reported
		// duration is mapped to a list position for the check mark.
		SettingCenter.getInstance().addOnSettingChangedListener(settingChangedListener = new SimpleSettingChangedListener(){
			@Override
			public void onDurationChanged(int duration){
				super.onDurationChanged(duration);
				setCheck(Cmd_02_04.getPositionByDuration(duration));
			}
		});
	}

	@Override
	protected String[] getItems(){
		return Cmd_02_04.getDurations(this);
	}

	@Override
	protected void onItemClick(int postion){
		// The base class marks the row before this call and finishes right after it.
		SettingCenter.getInstance().setDuration(Cmd_02_04.getDurationByPosition(postion));
	}
}
