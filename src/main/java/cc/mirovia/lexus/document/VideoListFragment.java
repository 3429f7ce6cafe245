/*
 * Base list screen for videos, used by the device and emergency tabs; it builds the list view,
 * handles download, playback and deletion, and offers subclasses a Wi-Fi check and a folder scan.
 * Taps on a row start, pause or open a download through the shared VideoDownloader, and only one
 * download is started at a time. The download listener updates progress, and when curIndex reaches
 * maxIndex it marks the file as local and saves its info on a background thread. A long press
 * opens a delete menu whose choice goes to DocumentCenter. Pausing closes the downloader and
 * cancels thumbnails, and resuming asks the downloader to download the next item.
 */
package cc.mirovia.lexus.document;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import cc.mirovia.lexus.BaseFragment;
import cc.mirovia.lexus.OwlEye;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.document.data.DocumentCenter;
import cc.mirovia.lexus.document.data.FileDownload;
import cc.mirovia.lexus.document.data.ThumbDownloader;
import cc.mirovia.lexus.document.data.VideoDownloader;
import cc.mirovia.lexus.document.view.DeviceListView;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.lexus.util.FileInfoSerializer;
import cc.mirovia.lexus.util.UtilSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BaseFragment {

    /**
     * Created in getView and used by subclasses to show their lists.
     */
    protected DeviceListView listView;
    /**
     * Menu labels for the current long press. OnDelClickListener later reads this array by the
     * clicked index, so it must be set before the dialog opens.
     */
    private String[] items;

    /**
     * Loaded in getView; these strings are the menu labels and also the keys OnDelClickListener
     * compares to tell which option was chosen.
     */
    private String local;
    private String remote;
    private String all;
    private String cancel;

    @Override
    protected View getView(LayoutInflater inflater, Bundle savedInstanceState) {

        local = getString(R.string.confirm_del_local_video);
        remote = getString(R.string.confirm_del_remote_video);
        all = getString(R.string.confirm_del_all_video);
        cancel = getString(R.string.cancel);

        VideoDownloader downloader = VideoDownloader.getInstance();
        // The listener is added each time the view is built and removed in onDestroy.
        downloader.addOnDownloadListener(downloadListener);

        listView = new DeviceListView(getActivity());
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnDocumentClickListener(documentClickListener);
        listView.setSelector(new ColorDrawable(getResources().getColor(R.color.lexus_blue)));
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getView, which added the listener, runs once per instance from onCreate.
        VideoDownloader.getInstance().removeOnDownloadListener(downloadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks the shared downloader to continue with its next download after a pause
        // has closed it.
        VideoDownloader.getInstance().downloadNext();
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoDownloader.getInstance().close();
        ThumbDownloader.getInstance().cancelAll();
        // After the downloader is closed, pauseDownload makes the list show a paused state.
        listView.pauseDownload();
    }

    private VideoDownloader.OnDownloadListener downloadListener =
            new VideoDownloader.OnDownloadListener() {

            public void onDownloadSucceed(String downloadName, int maxIndex, int curIndex,
                                          Cmd_03_01.FileInfo fileInfo) {

                listView.setProgress(downloadName, maxIndex, curIndex);
                File local_path = new File(Constant.DOCUMENT_LOCAL_VIDEO);
                if(maxIndex == curIndex){
                    fileInfo.isInLocal = true;
					saveVideo(local_path,fileInfo);
                }
				Log.e("VideoListFragment", "download " + downloadName + " maxIndex " + maxIndex + " curIndex " + curIndex);
            }
        };

    private DeviceListView.OnDocumentClickListener documentClickListener =
            new DeviceListView.OnDocumentClickListener() {

            @Override
            public void onDocumentDownloadStart(Cmd_03_01.FileInfo info) {
                VideoDownloader downloader = VideoDownloader.getInstance();
                if (downloader.isInDownload(info.getName())) {
                    downloader.cancelDownload(info.getName());
                    listView.pauseDownload();
                } else if (downloader.isDownloading()) {
                    showToast(R.string.download_only_one_at_time);
                } else {
                    // The file name, size, the fixed 307200 and the index from getIndex are passed
                    // on, and the list then tracks this name as the current download.
                    downloader.download(new FileDownload(info.getName(),
                            info.getSize(), 307200,
                            downloader.getIndex(info.getName()), info));
                    listView.setCurDownloadName(info.getName());
                }
            }

            @Override
            public void onDocumentDownloadPause(Cmd_03_01.FileInfo info) {
                VideoDownloader.getInstance().cancelDownload(info.getName());
                listView.pauseDownload();
            }

            @Override
            public void onDocumentDownloadOpen(Cmd_03_01.FileInfo info) {
                // Plays the file at DOCUMENT_VIDEO plus its name, and setNoDisableNetwork runs
                // just before the player starts. A null intent shows an error toast instead.
                Intent intent = UtilSystem.playVideo(Constant.DOCUMENT_VIDEO + info.getName());
                if (intent != null) {
                	OwlEye.setNoDisableNetwork();
                    startActivity(intent);
                } else {
                    showToast(R.string.video_open_error);
                }
            }
        };

    public boolean isWifiConnected(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo.isConnected())
            return true;
        return false;
    }

    private AdapterView.OnItemLongClickListener itemLongClickListener =
            new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                               long id) {

                    // Rebuilt on each long press in the order local, remote, all, cancel, which
                    // matches the dialog's item index.
                    items = new String[] {
                            local, remote, all, cancel
                    };
                    new AlertDialog.Builder(getActivity())
                            .setItems(items, new OnDelClickListener(position))
                            .create()
                            .show();

                    return true;
                }
            };
    
    /**
     * Runs saveToLocal on a new thread each time, so the download callback returns without waiting
     * for the write. Failures are only logged.
     */
    private void saveVideo(
			final File path,
			final Cmd_03_01.FileInfo fileinfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileInfoSerializer.saveToLocal(path, fileinfo);
					Log.e("VideoListFragment", "saveVideoTOLocal"+fileinfo.getName());
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("VideoListFragment", "saveVideoTOLocalFalied");
				}
			}
		}).start();
	}
    
    class OnDelClickListener implements DialogInterface.OnClickListener {

		private int position;

		public OnDelClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Cmd_03_01.FileInfo fileInfo = listView.getData(position);
			if (fileInfo != null) {
				String fileName = fileInfo.getName();
				// Delete-all removes the row first. Without Wi-Fi only the local copy is deleted;
				// otherwise delVideoAll is called.
				if (items[which].equals(all)) {
					listView.delVideo(position);
					if (!isWifiConnected(getActivity().getApplicationContext())) {
						DocumentCenter.getInstance().delVideoLocal(fileName);
					} else {
						DocumentCenter.getInstance().delVideoAll(fileName);
					}
				} else if (items[which].equals(remote)) {
					// Remote deletion leaves the row as it is.
					DocumentCenter.getInstance().delVideoRemote(fileName);
				} else if (items[which].equals(local)) {
					// Local deletion keeps the row but clears its local flag and its local state
					// in the list.
					DocumentCenter.getInstance().delVideoLocal(fileName);
					fileInfo.isInLocal = false;
					listView.clearVideo(fileName);
				}
			}
		}
	}

    /**
     * Returns the names of plain files in the folder at path whose trimmed, lower-cased name ends
     * in .mp4, and creates the folder if it is missing. For example, "A.MP4" is kept, while
     * "b.jpg" or a subfolder named "x.mp4" is not.
     */
    public List<String> getName(String path) {

        List<String> filelist = new ArrayList<String>();

        File home = new File(path);
        if (!home.exists()) {
            home.mkdirs();
        }

        File[] files = home.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                String videoName = files[i].getName();
                if(videoName.trim().toLowerCase().endsWith(".mp4")){
                    filelist.add(videoName);
                }
            }
        }
        return filelist;
    }

}
