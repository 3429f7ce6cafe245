/*
 * Gives every screen a right-in entry animation and forwards pause, stop and resume to the OwlEye
 * singleton before the framework handles them. It also offers subclasses toast and progress-dialog
 * helpers, and the progress helpers share one dialog field.
 */
package cc.mirovia.lexus;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class BaseActivity extends Activity {
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.right_in, android.R.anim.fade_out);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        OwlEye.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        OwlEye.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        OwlEye.getInstance().onResume();
        super.onResume();
    }

    public void showToast(int res) {
        showToast(getString(res));
    }

    protected void showToast(CharSequence cs) {
        Toast.makeText(this, cs, Toast.LENGTH_SHORT).show();
    }

    protected void showProgress() {
        showProgress("");
    }

    protected void showProgress(String hint) {
        // The field guards against stacking. While one dialog is showing, further calls do
        // nothing, even with a different hint, until dismissProgress clears the field.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.getInstance(hint);
            progressDialog.show(getFragmentManager(), "");
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            // Dismissing while allowing state loss lets this run after the activity has saved its
            // state; clearing the field then lets the next showProgress create a new dialog.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }
}
