/*
 * Lists the G-sensor options and applies the tapped one through SettingCenter, checking the entry
 * that matches the value SettingCenter reports.
 */
package cc.mirovia.lexus.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cc.mirovia.lexus.cmd.Cmd_02_02;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.setting.data.SimpleSettingChangedListener;

public class SensorSettingActivity extends SettingListActivity{

	public static Intent intent(Context context, String title){
		Intent intent = new Intent(context, SensorSettingActivity.class);
		intent.putExtra(TITLE, title);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Kept in the inherited field so the base onDestroy removes it; the reported value is
		// mapped to a list position for the check mark.
		SettingCenter.getInstance().addOnSettingChangedListener(settingChangedListener = new SimpleSettingChangedListener(){
			@Override
			public void onGSensorChanged(int sensor){
				super.onGSensorChanged(sensor);
				setCheck(Cmd_02_02.getPositionByGSensor(sensor));
			}
		});
	}

	@Override
	protected String[] getItems(){
		return Cmd_02_02.getGSensors(this);
	}

	@Override
	protected void onItemClick(int postion){
		// The position is translated back to a G-sensor value; the base class then marks the row
		// and finishes.
		SettingCenter.getInstance().setGSensor(Cmd_02_02.getGSensorByPosition(postion));
	}
}
