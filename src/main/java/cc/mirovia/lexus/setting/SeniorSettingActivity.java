/*
 * Offers two device actions, formatting the card and restoring defaults, each confirmed through a
 * CustomDialog before its command is posted. Formatting shows progress, posts Cmd_02_07 and keeps
 * reposting it every 5 seconds through formatHandler. The repeats stop when EventBus delivers a
 * Cmd_02_07 result to onEventMainThread, which reports success or failure. Restoring posts
 * Cmd_02_08 once, and no result is awaited here.
 */
package cc.mirovia.lexus.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cc.mirovia.lexus.BaseActivity;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_02_07;
import cc.mirovia.lexus.cmd.Cmd_02_08;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.document.data.DocumentCenter;

import de.greenrobot.event.EventBus;

public class SeniorSettingActivity extends BaseActivity{

	public static Intent intent(Context context){
		return new Intent(context, SeniorSettingActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senior_setting);

		findViewById(R.id.senior_format).setOnClickListener(clickListener);
		findViewById(R.id.senior_default).setOnClickListener(clickListener);
		findViewById(R.id.back).setOnClickListener(clickListener);

		// Registration lets EventBus call onEventMainThread with Cmd_02_07 results; onDestroy
		// undoes it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Without this the format command would be resent every 5 seconds after the screen closed.
		formatHandler.removeMessages(0);
	}

	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if(v.getId() == R.id.senior_format){
				showFormatDialog();
			} else if(v.getId() == R.id.senior_default){
				showRestoreDialog();
			} else{
				// Any other id, in practice the back view, closes the screen.
				finish();
			}
		}
	};

	private void showFormatDialog(){
		CustomDialog dialog = CustomDialog.getInstance(getString(R.string.format_sd_title), getString(R.string.format_sd_detail), getString(R.string.format));
		dialog.setOnDialogClickListener(formatClickListener);
		dialog.show(getFragmentManager(), "");
	}

	private CustomDialog.OnDialogClickListener formatClickListener = new CustomDialog.OnDialogClickListener(){
		@Override
		public void onDialogOKClick(){
			showProgress();
			// The first repeat is queued before the first send, so a lost command or reply is
			// retried after 5 seconds.
			formatHandler.sendEmptyMessageDelayed(0, 5000);
			PostExecutor.getInstance().post(new Cmd_02_07());
		}

		@Override
		public void onDialogCancelClick(){

		}
	};

	// Resends the format command every 5 seconds until a result arrives
	private Handler formatHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Rescheduling before posting keeps the loop going until removeMessages(0) is called
			// on a result or in onDestroy.
			sendEmptyMessageDelayed(0, 5000);
			PostExecutor.getInstance().post(new Cmd_02_07());
		}
	};

	public void onEventMainThread(Cmd_02_07 cmd){
		formatHandler.removeMessages(0);
		dismissProgress();
		if(cmd.isSucceed){
			// DocumentCenter's entries are cleared only when the format succeeded.
			DocumentCenter.getInstance().clearAll();
			showToast(R.string.format_succeed);
		} else{
			showToast(R.string.format_fail);
		}
	}

	private void showRestoreDialog(){
		CustomDialog dialog = CustomDialog.getInstance("", getString(R.string.default_detail), getString(R.string.restore));
		dialog.setOnDialogClickListener(restoreClickListener);
		dialog.show(getFragmentManager(), "");
	}

	private CustomDialog.OnDialogClickListener restoreClickListener = new CustomDialog.OnDialogClickListener(){
		@Override
		public void onDialogOKClick(){
			PostExecutor.getInstance().post(new Cmd_02_08());
		}

		@Override
		public void onDialogCancelClick(){

		}
	};
}
