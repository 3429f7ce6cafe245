/*
 * Builds the fragment's content view once in onCreate through the subclass's getView, and returns
 * that same view each time the framework asks for one. It also offers toast helpers and a single
 * progress dialog shown on the host activity. The dialog field works the same way as in the base
 * activity: one dialog until it is dismissed.
 */
package cc.mirovia.lexus;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

abstract public class BaseFragment extends Fragment {
    protected View view;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built here, not in onCreateView, so the same instance and its state survive
        // the fragment's view being torn down and recreated, for example on tab switches.
        view = getView(LayoutInflater.from(getActivity()), savedInstanceState);
    }

    abstract protected View getView(LayoutInflater inflater, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A view that still has a parent cannot be added to a new container, so the cached view is
        // detached from its old one before being handed back.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    protected void showToast(CharSequence cs) {
        Toast.makeText(getActivity(), cs, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int res) {
        Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
    }

    protected void showProgress() {
        showProgress("");
    }

    protected void showProgress(String hint) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.getInstance(hint);
            // The dialog is shown through the host activity's fragment manager. The null check
            // keeps it to one dialog until dismissProgress clears the field.
            progressDialog.show(getActivity().getFragmentManager(), "");
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }
}
