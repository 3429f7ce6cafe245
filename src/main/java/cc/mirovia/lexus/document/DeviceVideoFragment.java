/*
 * Fills the inherited video list for the device tab from one of two sources, chosen once when the
 * view is created. With Wi-Fi connected, it shows a progress indicator and waits for
 * DocumentCenter to deliver the file list through a callback. It then displays that list, asks
 * DocumentCenter to save the video info and shows a refresh toast. Without Wi-Fi, it reads the
 * cached list from disk and keeps only entries whose short name matches a .mp4 file in the local
 * video folder. It writes that filtered list to a save file and shows it.
 */
package cc.mirovia.lexus.document;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.document.data.DocumentCenter;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.lexus.util.FileInfoSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceVideoFragment extends VideoListFragment {

    /**
     * Backing list handed to the list view; it is cleared and refilled on each load, so the view
     * is always given this same list object.
     */
    List<Cmd_03_01.FileInfo> all_video = new ArrayList<Cmd_03_01.FileInfo>();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(isWifiConnected(getActivity()
                .getApplicationContext())) {
            // The progress indicator stays up until the callback below runs, and dismissing it is
            // the callback's first step.
            showProgress();
            DocumentCenter.getInstance()
                    .setOnVideoListInitListener(new DocumentCenter.OnVideoListInitListener() {
                        public void onVideoListInit(List<Cmd_03_01.FileInfo> data) {

                            dismissProgress();

                            all_video.clear();
                            for (int i = 0; i < data.size(); i++) {
                                while (all_video.size() > 0) {
                                    if (all_video.get(0).getName()
                                            .equals(data.get(i).getName())) {
                                        data.remove(i);
                                    }
                                    i++;
                                }
                            }
                            // The list view receives all_video itself rather than the list the
                            // callback delivered.
                            all_video.addAll(data);
                            listView.setData(all_video);

                            DocumentCenter.getInstance()
                                    .saveVideoInfo();
                            showInfo();
                        }
                    });
        } else {
            all_video.clear();
            File cache = new File(Constant.DOCUMENT_VIDEO_CACHE);
            try {
                List<Cmd_03_01.FileInfo> data = FileInfoSerializer.unserializeFromFile(cache);

                List<String> name_list = getName(Constant.DOCUMENT_VIDEO);

                // A cache entry matches when its short name equals a folder file name with
                // everything from the first dot removed, so "A001.mp4" compares as "A001". An
                // entry is added once for each file name it matches.
                for (int i = 0; i < data.size(); i++) {
                    for (int j = 0; j < name_list.size(); j++) {
                        if (data.get(i)
                                .getShortName()
                                .equals(name_list.get(j).replaceAll("\\..*$",
                                        ""))) {
                            all_video.add(data.get(i));
                        }
                    }
                }

                // A failure writing the save file is only logged and the filtered list is still
                // shown. A failure reading the cache or scanning the folder skips the display for
                // this load.
                File saveFile = new File(Constant.DOCUMENT_SAVE_VIDEO);
                try {
                    FileInfoSerializer.serializeToFile(saveFile, all_video);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listView.setData(all_video);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewCreated sets the listener again when the view returns.
        DocumentCenter.getInstance().setOnVideoListInitListener(null);
    }

    /**
     * Called after each online load to show the refresh message as a short toast.
     */
    public void showInfo( ) {
        Toast.makeText(getActivity(), getString(R.string.shuaxin), Toast.LENGTH_SHORT).show();
    }
}
