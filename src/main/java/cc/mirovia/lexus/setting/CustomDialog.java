/*
 * Builds a confirmation AlertDialog with a title, a message, a positive button and a Cancel
 * button, reading its texts from the fragment arguments that getInstance stores. A positive click
 * is passed to the optional OnDialogClickListener, which callers set after getInstance and before
 * show.
 */
package cc.mirovia.lexus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cc.mirovia.lexus.R;

public class CustomDialog extends DialogFragment{

	private static final String TITLE = "title";
	private static final String DETAIL = "detail";
	private static final String OK = "ok";

	public static CustomDialog getInstance(String title, String detail){
		return getInstance(title, detail, "");
	}

	/**
	 * The texts go into the arguments Bundle so the framework can rebuild the dialog from them; an
	 * empty or null ok falls back to R.string.ok at creation, and the two-argument overload relies
	 * on this.
	 */
	public static CustomDialog getInstance(String title, String detail, String ok){
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		bundle.putString(DETAIL, detail);
		bundle.putString(OK, ok);

		CustomDialog dialog = new CustomDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Bundle bundle = getArguments();
		String ok = bundle.getString(OK);
		if(TextUtils.isEmpty(ok)){
			ok = getString(R.string.ok);
		}
		// Cancel has a null listener, so it only dismisses the dialog; a missing title or detail
		// key shows as empty text.
		return new AlertDialog.Builder(getActivity())
				.setTitle(bundle.getString(TITLE, ""))
				.setMessage(bundle.getString(DETAIL, ""))
				.setPositiveButton(ok, clickListener)
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	private OnDialogClickListener dialogClickListener;

	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which){
			if(dialogClickListener != null){
				// Only the positive button is wired to this listener.
				if(which == DialogInterface.BUTTON_POSITIVE){
					dialogClickListener.onDialogOKClick();
				} else{
					dialogClickListener.onDialogCancelClick();
				}
			}
		}
	};

	public void setOnDialogClickListener(OnDialogClickListener listener){
		this.dialogClickListener = listener;
	}

	public interface OnDialogClickListener{
		void onDialogOKClick();

		void onDialogCancelClick();
	}
}
