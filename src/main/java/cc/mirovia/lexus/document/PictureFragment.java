/*
 * Shows pictures in a grid and lets the user open or delete them. When the view is created, it
 * first shows the cached picture list if the cache file and the local picture folder exist. It
 * then registers a callback through which DocumentCenter replaces the grid data and clears the
 * progress shown on Wi-Fi, and after that it calls saveImageInfo. A tap opens the picture with an
 * intent built from the local picture path, and a long press asks for confirmation before deleting
 * the picture from the grid and through DocumentCenter. Pending picture downloads are cancelled on
 * pause.
 */
package cc.mirovia.lexus.document;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import cc.mirovia.lexus.BaseFragment;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.document.data.DocumentCenter;
import cc.mirovia.lexus.document.data.PictureDownloader;
import cc.mirovia.lexus.document.view.PicGridView;
import cc.mirovia.lexus.setting.CustomDialog;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.lexus.util.FileInfoSerializer;
import cc.mirovia.lexus.util.UtilSystem;

import java.io.File;
import java.util.List;

public class PictureFragment extends BaseFragment {

	private PicGridView picGridView;
	/**
	 * Opens the tapped picture using DOCUMENT_PICTURE plus the entry's name as the file path.
	 * Nothing happens when no intent can be built.
	 */
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener()
    {

		public void onItemClick(AdapterView<?> adapter, View view, int postion, long id) {
			Cmd_03_01.FileInfo info = (Cmd_03_01.FileInfo) adapter.getAdapter().getItem(postion);

			Intent intent = UtilSystem.playImage(Constant.DOCUMENT_PICTURE + info.getName());
			if (intent != null) {
				startActivity(intent);
			} 
		}
	};
    /**
     * Each long press creates a new confirmation dialog bound to that row's position. Returning
     * true consumes the press, so no tap follows it.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            CustomDialog dialog = CustomDialog.getInstance("", getString(R.string.confirm_del_pic));
            dialog.setOnDialogClickListener(new OnDelClickListener(position));
            dialog.show(getActivity().getFragmentManager(), "");
            return true;
        }
    };

	@Override
	protected View getView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		// onViewCreated and both listeners use picGridView, so they depend on this having run.
		picGridView = new PicGridView(getActivity());
		picGridView.setOnItemClickListener(clickListener);
        picGridView.setOnItemLongClickListener(longClickListener);
        picGridView.setSelector(new ColorDrawable(getResources().getColor(R.color
                .lexus_blue)));
		return picGridView;
	}

	@Override
	public void onPause() {
		super.onPause();
		PictureDownloader.getInstance().cancelAll();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onViewCreated sets the listener again when the view returns.
		DocumentCenter.getInstance().setOnPictureListInitListener(null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// show the cached picture list first if the local picture folder is present
		File cache = new File(Constant.DOCUMENT_PICTURE_CACHE);
		File localfile = new File(Constant.DOCUMENT_PICTURE);
		// A cache read failure is only logged, and the grid then waits for the callback.
		if(cache.exists() && localfile.exists() && localfile.length()>0){
			try {
				List<Cmd_03_01.FileInfo> data= FileInfoSerializer.unserializeFromFile(cache);
				picGridView.setData(data);
			}catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		// Progress is shown only on Wi-Fi, but the callback is registered and saveImageInfo is
		// called either way.
		if (isWifiConnected(getActivity().getApplicationContext())) {
			showProgress();
		}
		DocumentCenter.getInstance().setOnPictureListInitListener(new DocumentCenter.OnPictureListInitListener() {

			@Override
			public void onPictureListInit(List<Cmd_03_01.FileInfo> data)
			{
				dismissProgress();
				// The callback's data replaces whatever cached list was shown.
				picGridView.setData(data);
			}
		});
		
		DocumentCenter.getInstance().saveImageInfo();
	}

	/**
	 * Returns whether the Wi-Fi network reported by ConnectivityManager is connected; mobile data
	 * does not count.
	 */
	public boolean isWifiConnected(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetworkInfo.isConnected())
			return true;
		return false;
	}

    /**
     * Holds the row position captured at long-press time, and reads the entry at that position
     * only when the dialog is confirmed.
     */
    class OnDelClickListener implements CustomDialog.OnDialogClickListener {

        private int position;

        public OnDelClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onDialogOKClick() {
            Cmd_03_01.FileInfo fileInfo = picGridView.getData(position);
            if (fileInfo != null) {
                // Removes the row locally, asks DocumentCenter to delete the file by name, then
                // refreshes. A null entry at the position does nothing.
                picGridView.delPic(position);
                DocumentCenter.getInstance().delPicture(fileInfo.getName());
                picGridView.refreshData();
            }
        }

        @Override
        public void onDialogCancelClick() {

        }
    }
}
