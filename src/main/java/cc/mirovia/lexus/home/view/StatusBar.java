/*
 * Displays recording status in a bar inflated from status_bar: duration, clock time, card and
 * microphone icons, a two-line GPS readout and a resolution/frame-rate readout. All constructors
 * call init, which caches the child views that the setters write to. The setters keep no other
 * state.
 */
package cc.mirovia.lexus.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.mirovia.lexus.R;
import cc.mirovia.lexus.util.UtilView;

public class StatusBar extends LinearLayout{

	ImageView sdImg, micImg;
	TextView durationText, timeText, gpsText, fpsText;

	public StatusBar(Context context){
		super(context);
		init();
	}

	public StatusBar(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public StatusBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The lookups below only work after this inflate has attached the layout's children to the
	 * bar.
	 */
	private void init(){
		inflate(getContext(), R.layout.status_bar, this);

		durationText = UtilView.findViewById(this, R.id.statusBar_duration);
		sdImg = UtilView.findViewById(this, R.id.statusBar_sd);
		micImg = UtilView.findViewById(this, R.id.statusBar_mic);
		timeText = UtilView.findViewById(this, R.id.statusBar_time);

		gpsText = UtilView.findViewById(this, R.id.statusBar_gps);
		fpsText = UtilView.findViewById(this, R.id.statusBar_fps);
	}

	public void setDuration(String duration){
		durationText.setText(duration);
	}

	public void setSd(boolean exist){
		if(exist){
			sdImg.setImageResource(R.drawable.status_bar_sd_on);
		} else{
			sdImg.setImageResource(R.drawable.status_sd_off);
		}
	}

	public void setMic(boolean isOn){
		if(isOn){
			micImg.setBackgroundResource(R.drawable.status_bar_mic_on);
		} else{
			micImg.setBackgroundResource(R.drawable.status_mic_off);
		}
	}

	public void setTime(String time){
		timeText.setText(time);
	}

	/**
	 * Picks E/W and N/S from each sign and shows magnitudes only, one per line; e.g. longitude -5
	 * and latitude 3 give "W:5" over "N:3", and zero counts as E or N.
	 */
	public void setGps(int longitude, int latitude){
		StringBuilder builder = new StringBuilder();

		if(longitude >= 0){
			builder.append("E:");
		} else{
			builder.append("W:");
		}
		builder.append(Math.abs(longitude));
		builder.append("\n");
		if(latitude >= 0){
			builder.append("N:");
		} else{
			builder.append("S:");
		}
		builder.append(Math.abs(latitude));

		gpsText.setText(builder.toString().trim());
	}

	/**
	 * Example: size "1080" and fps "30" show as "1080 P" over "30 FPS".
	 */
	public void setFps(String size, String fps){
		fpsText.setText(size + " P\n" + fps + " FPS");
	}
}
