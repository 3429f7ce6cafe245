/*
 * Uses the same loading scheme as the device-video tab, but for emergency videos. With Wi-Fi, it
 * waits for DocumentCenter's emergency-list callback, shows the delivered list and asks
 * DocumentCenter to save the emergency video info. Without Wi-Fi, it reads the emergency cache and
 * keeps entries whose short name matches a .mp4 file found in the DOCUMENT_VIDEO folder. It saves
 * that result to the emergency save file and shows it.
 */
package cc.mirovia.lexus.document;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.document.data.DocumentCenter;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.lexus.util.FileInfoSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmergencyFragment extends VideoListFragment
{
	/**
	 * Backing list given to the list view; it is cleared and refilled on each load.
	 */
	List<Cmd_03_01.FileInfo> local_video = new ArrayList<Cmd_03_01.FileInfo>();
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if (isWifiConnected(getActivity().getApplicationContext()))
		{
			showProgress();
			DocumentCenter.getInstance().setOnEmergencyListInitListener(
					new DocumentCenter.OnEmergencyListInitListener()
					{

						@Override
						public void onEmergencyListInit(
								List<Cmd_03_01.FileInfo> data)
						{
							dismissProgress();
							
							local_video.clear();
							for (int i = 0; i < data.size(); i++)
							{
								while (local_video.size() > 0)
								{
									if (local_video.get(0).getName()
											.equals(data.get(i).getName()))
									{
										data.remove(i);
									}
									i++;
								}
							}

							local_video.addAll(data);
							listView.setData(local_video);
							
							// Unlike the device tab, no refresh toast follows here.
							DocumentCenter.getInstance().saveEmergencyVideoInfo();
						}
					});
		} else
		{
			local_video.clear();
			File cache = new File(Constant.DOCUMENT_EMERGENCIES_CACHE);
			try
			{
				List<Cmd_03_01.FileInfo> data = FileInfoSerializer.unserializeFromFile(cache);

				List<String> name_list = getName(Constant.DOCUMENT_VIDEO);

				// An entry matches when its short name equals a folder file name with everything
				// from the first dot removed; for example, "E12.mp4" becomes "E12".
				for (int i = 0; i < data.size(); i++)
				{
					for (int j = 0; j < name_list.size(); j++)
					{
						if (data.get(i)
								.getShortName()
								.equals(name_list.get(j).replaceAll("\\..*$",
										"")))
						{
							local_video.add(data.get(i));
						}
					}
				}

				File saveFile = new File(Constant.DOCUMENT_SAVE_EMERGENCIES_VIDEO);
				try
				{
					// Write errors are only logged and the list is shown anyway. Read errors skip
					// the display.
					FileInfoSerializer.serializeToFile(saveFile, local_video);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				listView.setData(local_video);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// onViewCreated sets the listener again when the view returns.
		DocumentCenter.getInstance().setOnEmergencyListInitListener(null);
	}
}
