/*
 * Lists files from a device with each row's download state and progress. setData sorts the list so
 * local files come first and device-only files follow in reverse order. It then stores a Point per
 * file name in progressMap, built from VideoDownloader or from the local video folder. getView
 * reads that point to choose the progress bar and a button state tag: 0 starts, 1 pauses, 2 opens.
 * The click listener maps that tag to the OnDocumentClickListener callbacks. setProgress updates
 * both the bound bar and the stored point, while curDownloadName and isInDownload mark the one row
 * drawn as pausable.
 */
package cc.mirovia.lexus.document.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.document.data.ThumbLoader;
import cc.mirovia.lexus.document.data.VideoDownloader;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.lexus.util.UtilView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 显示文件列表，显示出下载进度
 */
public class DeviceListView extends ListView {
	/**
	 * This is the caller's own list, so sort reorders it in place and delVideo removes from it.
	 */
	private List<Cmd_03_01.FileInfo> files;
	// 正在下载的视频名称
	private String curDownloadName;
	/**
	 * True from setCurDownloadName until pauseDownload is called or setProgress reaches pos ==
	 * size; only while true is the curDownloadName row drawn with a pause button.
	 */
	private boolean isInDownload;
	/**
	 * Filled once in init with the file names found in the local video folder.
	 */
	private List<String> localNames;
	/**
	 * Maps a file name to the progress bar last bound to it in getView, so setProgress can update
	 * a visible row without a full redraw.
	 */
	private HashMap<String, ProgressBar> progressBarMap;
	/**
	 * Per file name, x is the total size and y the downloaded position; (0, 0) means nothing
	 * downloaded, and x == y with x != 0 means complete.
	 */
	private HashMap<String, Point> progressMap;

	public DeviceListView(Context context) {
		super(context);
		init();
	}

	public DeviceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DeviceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	private void init() {
		this.setVerticalScrollBarEnabled(false);
		this.setDivider(this.getResources().getDrawable(R.drawable.list_divider));
		this.setDividerHeight(2);

		progressMap = new HashMap<String, Point>();
		localNames = new ArrayList<String>();
		File f = new File(Constant.DOCUMENT_VIDEO);
		// File.list() returns null when the folder is missing or unreadable, so the guard keeps
		// null away from Arrays.asList.
		if (!(f.list() == null)) {
			localNames.addAll(Arrays.asList(f.list()));
		}
		progressBarMap = new HashMap<String, ProgressBar>();
		setAdapter(new BAdapter());
	}

	public void setProgress(String tag, int size, int pos) {
		ProgressBar p = progressBarMap.get(tag);
		// Rows are recycled, so the bar stored under this name may since show another file;
		// comparing its current tag skips a bar that now belongs to a different row.
		if (p != null && p.getTag().equals(tag)) {
			p.setMax(size);
			p.setProgress(pos);
		}

		if (progressMap.containsKey(tag)) {
			// Only names already seeded by setData are tracked; e.g. setProgress("a.mp4", 100, 40)
			// makes the point (100, 40). When pos equals size the download is over, so
			// isInDownload is cleared and the redraw turns that row's button to open.
			progressMap.get(tag).set(size, pos);
			if (pos == size) {
				isInDownload = false;
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
		}
	}

	private OnDocumentClickListener documentClickListener;

	public interface OnDocumentClickListener {
		void onDocumentDownloadStart(Cmd_03_01.FileInfo fileInfo);

		void onDocumentDownloadOpen(Cmd_03_01.FileInfo fileInfo);

		void onDocumentDownloadPause(Cmd_03_01.FileInfo fileInfo);
	}

	/**
	 * The name must match a row's FileInfo.getName(); that row then shows pause and a visible bar
	 * on the next redraw.
	 */
	public void setCurDownloadName(String name) {
		this.curDownloadName = name;
		this.isInDownload = true;
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	public void clearVideo(String name) {
		if (progressMap.containsKey(name)) {
			// Zeroing only y while keeping x sends getView to its last branch: start button, bar
			// hidden.
			progressMap.get(name).y = 0;
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	public void pauseDownload() {
		// The active row falls back to whatever its stored point gives, e.g. a start button with a
		// partial bar.
		this.isInDownload = false;
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	// 本地已有的文件排在前面，设备上的文件倒序排在后面
	private void sort(List<Cmd_03_01.FileInfo> localD) {
		List<Cmd_03_01.FileInfo> localS = new ArrayList<Cmd_03_01.FileInfo>();
		List<Cmd_03_01.FileInfo> deviceS = new ArrayList<Cmd_03_01.FileInfo>();
		for (int i = 0; i < localD.size(); i++) {
			Cmd_03_01.FileInfo f = localD.get(i);
			if (f.isInLocal)
				localS.add(f);
			else
				deviceS.add(f);
		}
		localD.clear();
		localD.addAll(localS);
		// Only device-only files are reversed; e.g. [D1, L1, D2, L2] becomes [L1, L2, D2, D1].
		Collections.reverse(deviceS);
		localD.addAll(deviceS);
	}

	public void setData(List<Cmd_03_01.FileInfo> localD) {
		if (localD != null) {
			files = localD;
			sort(files);
			for (Cmd_03_01.FileInfo f : files) {
				// A non-zero index from VideoDownloader makes the point (count, index). Otherwise
				// a file already in the local folder gets (1, 1) and anything else gets (0, 0).
				int index = VideoDownloader.getInstance().getIndex(f.getName());
				if (index != 0) {
					int count = VideoDownloader.getInstance().getCount(f.getName());
					progressMap.put(f.getName(), new Point(count, index));
				} else {
					File file = new File(Constant.DOCUMENT_VIDEO + f.getName());
					if (file.exists()) {
						// (1, 1) passes getView's x == y && x != 0 test, so the row shows the open
						// button.
						progressMap.put(f.getName(), new Point(1, 1));
					} else {
						progressMap.put(f.getName(), new Point());
					}
				}
			}
		} else {
			// A null list clears the files and all progress.
			files = null;
			progressMap.clear();
		}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();

	}

	public Cmd_03_01.FileInfo getData(int position) {
		// Returns null rather than throwing when no list is set or the position is past its end.
		if (files == null || files.size() <= position)
			return null;
		return files.get(position);
	}

	public void delVideo(int position) {
		if (files != null && files.size() > position) {
			// Removes from the caller's list as well, since files is that same list.
			files.remove(position);
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	class BAdapter extends BaseAdapter {

		public BAdapter() {
		}

		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public Cmd_03_01.FileInfo getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			final UtilView uv;
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				view = LayoutInflater.from(getContext()).inflate(R.layout.video_item, parent, false);
				uv = new UtilView(view);

				holder.imageView = uv.findViewById(R.id.viewItem_img);
				holder.nameText = uv.findViewById(R.id.viewItem_name);
				holder.detailText = uv.findViewById(R.id.viewItem_detail);
				holder.timeText = uv.findViewById(R.id.viewItem_time);
				holder.progressBar = uv.findViewById(R.id.viewItem_progress);
				holder.playBtn = uv.findViewById(R.id.viewItem_btn);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (Holder) view.getTag();
			}
			Cmd_03_01.FileInfo data = getItem(position);
			String name = data.getName();

			// x 为总大小，y 为已下载的位置
			Point pregress = progressMap.get(name);
			// Branch order: complete, then partial, then none; the active-download block below can
			// still override the result.
			if (pregress.x == pregress.y && pregress.x != 0) {
				holder.playBtn.setTag(2);
				holder.playBtn.setImageResource(R.drawable.btn_doc);
				holder.progressBar.setVisibility(View.INVISIBLE);
				// Records the complete state on the FileInfo object itself, not only in this row's
				// widgets.
				data.setType(2);
			} else if (pregress.y > 0) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setMax(pregress.x);
				holder.progressBar.setProgress(pregress.y);
				holder.playBtn.setTag(0);
				holder.playBtn.setImageResource(R.drawable.download_start);
			} else {
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.playBtn.setTag(0);
				holder.playBtn.setImageResource(R.drawable.download_start);
			}

			// Runs after the state branches so the active row's pause state replaces whatever tag
			// they set.
			if (isInDownload && name.equals(curDownloadName)) {
				holder.playBtn.setTag(1);
				holder.playBtn.setImageResource(R.drawable.download_pause);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setMax(pregress.x);
				holder.progressBar.setProgress(pregress.y);
			}

			holder.playBtn.setOnClickListener(clickListener);
			// The plain tag carries the 0/1/2 state and this keyed tag carries the FileInfo;
			// clickListener reads both.
			holder.playBtn.setTag(R.id.viewItem_btn, data);

			holder.nameText.setText(data.getShortName());
			holder.detailText.setText(data.getDetail());
			holder.timeText.setText(data.getTime());
			// Pairs with the tag check in setProgress, which uses this name to spot a recycled
			// bar.
			holder.progressBar.setTag(name);
			progressBarMap.put(name, holder.progressBar);
			holder.imageView.setTag(position);
			ThumbLoader.getInstance().load(holder.imageView, data, position);
			return view;
		}
	}

	class Holder {
		ImageView imageView;
		TextView nameText;
		TextView detailText;
		TextView timeText;
		ProgressBar progressBar;
		ImageButton playBtn;
	}

	public void setOnDocumentClickListener(OnDocumentClickListener listener) {
		this.documentClickListener = listener;
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (documentClickListener == null)
				return;
			
			Object tag=v.getTag();
			// A button with no plain state tag is ignored.
			if (tag == null)
				return;
			// The state is the 0, 1 or 2 that getView stored as the plain tag.
			int state = (Integer) v.getTag();
			Cmd_03_01.FileInfo fileInfo = (Cmd_03_01.FileInfo) v.getTag(R.id.viewItem_btn);
			if (state == 0) {
				// 开始下载
				documentClickListener.onDocumentDownloadStart(fileInfo);
			} else if (state == 1) {
				// 暂停下载
				documentClickListener.onDocumentDownloadPause(fileInfo);
			} else if (state == 2) {
				// 打开文件
				documentClickListener.onDocumentDownloadOpen(fileInfo);
			}
		}
	};
	
	/**
	 * Redraws every row from the current files and progressMap without changing either.
	 */
	public void refresh(){
		((BaseAdapter)getAdapter()).notifyDataSetChanged();
	}
}
