/*
 * Base for single-choice setting screens: it shows the title from the launching intent and a list
 * built from the subclass's getItems, with a check mark on the row at checkIndex. Subclasses move
 * the mark through setCheck when SettingCenter reports a value. They receive taps through
 * onItemClick, after which the screen closes.
 */
package cc.mirovia.lexus.setting;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.mirovia.lexus.BaseActivity;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.util.UtilView;

public abstract class SettingListActivity extends BaseActivity{
	protected static final String TITLE = "title";

	protected abstract String[] getItems();

	protected abstract void onItemClick(int postion);

	private ListView listView;
	/**
	 * Set by a subclass that listens to SettingCenter; removed again in onDestroy.
	 */
	protected SettingCenter.OnSettingChangedListener settingChangedListener;
	/**
	 * -1 means no row is marked until a subclass calls setCheck.
	 */
	private int checkIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_list);

		TextView titleText = UtilView.findViewById(getWindow().getDecorView(), R.id.title);

		Intent intent = getIntent();
		if(intent != null){
			titleText.setText(intent.getStringExtra(TITLE));
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				back();
			}
		});

		listView = UtilView.findViewById(getWindow().getDecorView(), R.id.list_listView);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		listView.setDividerHeight(2);
		listView.setAdapter(new BaseAdapter(){
			@Override
			public int getCount(){
				// getItems is queried again on every count and item lookup; a null array shows an
				// empty list.
				return getItems() == null ? 0 : getItems().length;
			}

			@Override
			public String getItem(int position){
				return getItems()[position];
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				// A new row is inflated on every call, so convertView is never reused and each row
				// sets its check mark from checkIndex.
				convertView = getLayoutInflater().inflate(R.layout.list_setting_item, parent, false);
				ImageView checkImg = UtilView.findViewById(convertView, R.id.settingItem_check);
				TextView text = UtilView.findViewById(convertView, R.id.settingItem_text);
				text.setText(getItem(position));

				if(checkIndex == position){
					checkImg.setVisibility(View.VISIBLE);
				} else{
					checkImg.setVisibility(View.INVISIBLE);
				}
				return convertView;
			}

			@Override
			public long getItemId(int position){
				return position;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Order: mark the row, let the subclass apply the choice, then close the screen.
				setCheck(position);
				SettingListActivity.this.onItemClick(position);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		SettingCenter.getInstance().removeOnSettingChangedListener(settingChangedListener);
	}

	/**
	 * Redrawing the list makes getView move the check mark to the new index; an index outside the
	 * item range leaves every row unmarked.
	 */
	protected void setCheck(int index){
		checkIndex = index;
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onBackPressed(){
		back();
	}

	protected void back(){
		finish();
	}
}
