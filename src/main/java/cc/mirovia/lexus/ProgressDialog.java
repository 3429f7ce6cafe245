package cc.mirovia.lexus;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Dialog with a message that cannot be cancelled. Build it with getInstance so the message travels
 * as an argument and survives recreation.
 */
public class ProgressDialog extends DialogFragment {

    public static ProgressDialog getInstance(String msg) {
        Bundle b = new Bundle();
        b.putString("msg",msg);
        ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.setArguments(b);
        return progressDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view =inflater.inflate(R.layout.dialog_progress,null);
        if(getArguments()!=null) {
            TextView textView = view.findViewById(R.id.progress_text);
            // If "msg" is missing, the text is empty.
            textView.setText(getArguments().getString("msg",""));
        }
        Dialog dialog = new Dialog(getActivity(),R.style.progressDialogTheme);
        dialog.setContentView(view);
        dialog.show();
        // Neither back nor a touch outside closes it, so the caller must dismiss it. The fragment's
        // own flag is cleared too, as DialogFragment applies it to the dialog when it starts.
        setCancelable(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
