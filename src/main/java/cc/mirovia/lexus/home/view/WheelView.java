/*
 * Draws a speedometer: an inner frame at the bottom centre holds the wheel image, the needle (pin)
 * and a camera button, added in that order so the button is drawn on top. After the first layout
 * pass the three are resized from the measured wheel to keep the artwork's proportions. setSpeed
 * then rotates the needle about its base with a short animation. Button clicks go to the
 * registered OnCameraClickListener, if one is set.
 */
package cc.mirovia.lexus.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cc.mirovia.lexus.R;

public class WheelView extends FrameLayout{

	private ImageView pinImg;
	private OnCameraClickListener cameraClickListener;

	/**
	 * Shared by the camera button; it does nothing until setOnCameraClickListener has supplied a
	 * listener.
	 */
	private OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			if(cameraClickListener != null){
				cameraClickListener.onCameraClick();
			}
		}
	};

	public WheelView(Context context){
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		final FrameLayout layout = new FrameLayout(getContext());
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		addView(layout, layoutParams);

		final ImageView wheelImg = new ImageView(getContext());
		wheelImg.setBackgroundResource(R.drawable.wheel_bg);
		layout.addView(wheelImg);

		pinImg = new ImageView(getContext());
		pinImg.setBackgroundResource(R.drawable.pin);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		layout.addView(pinImg, params);

		final Button button = new Button(getContext());
		button.setBackgroundResource(R.drawable.home_camera);
		button.setOnClickListener(clickListener);
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		layout.addView(button, params);

		// Once measured, scale wheel, button and pin to the 492x390 wheel artwork
		wheelImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){
				// Removed on the first call so the sizing runs once; the requestLayout calls below
				// cause new layout passes, and rerunning would shrink the wheel by 0.95 each time.
				wheelImg.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// Worked example: a 400x300 wheel gives width 285 and realWidth 359; the button
				// becomes 198x196, and the pin 12 wide by 156 tall, lifted 98 px so its base sits
				// at the button's centre.
				int width = Math.min(wheelImg.getWidth(), wheelImg.getHeight());
				// Compound assignment casts back to int, so each scaling step truncates.
				width *= 0.95;
				int realWidth = width * 492 / 390;

				FrameLayout.LayoutParams params = new LayoutParams(realWidth, width);
				wheelImg.setLayoutParams(params);

				int buttonWidth = realWidth * 210 / 492;
				buttonWidth *= 1.3;
				int buttonHeight = buttonWidth * 208 / 210;
				button.getLayoutParams().width = buttonWidth;
				button.getLayoutParams().height = buttonHeight;
				button.requestLayout();

				int pinWidth = realWidth * 16 / 492;
				pinWidth *= 1.1;
				int pinHeight = pinWidth * 232 / 16;
				pinImg.getLayoutParams().width = pinWidth;
				pinImg.getLayoutParams().height = (int) (pinHeight * 0.9);
				((FrameLayout.LayoutParams) pinImg.getLayoutParams()).bottomMargin = buttonHeight / 2;
				pinImg.requestLayout();

				layout.getLayoutParams().width = realWidth;
				layout.getLayoutParams().height = width;
				layout.requestLayout();
			}
		});
	}

	public void setSpeed(int speed){
		// Converts the speed to km/h and maps it to the needle angle
		float rotate = (float) (speed * 60 * 60 / 1000 * 1.2 - 120);
		// Example: speed 10 gives 10*3600/1000 = 36 with integer division, then 36*1.2-120 = -76.8
		// degrees; the angle is capped at 280 but has no lower bound, so speed 0 gives -120.
		rotate = Math.min(rotate, 280);
		// Pivoting at the bottom centre makes the needle swing about its base; the pivot uses the
		// pin's current size, so it only lines up once the pin has been laid out.
		pinImg.setPivotX(pinImg.getWidth() / 2);
		pinImg.setPivotY(pinImg.getHeight());
		if(pinImg.getAnimation() != null){
			pinImg.getAnimation().cancel();
		}
		pinImg.animate().rotation(rotate).setInterpolator(new DecelerateInterpolator()).setDuration(700).start();
	}

	public void setOnCameraClickListener(OnCameraClickListener listener){
		this.cameraClickListener = listener;
	}

	public interface OnCameraClickListener{
		void onCameraClick();
	}
}
