/*
 * Builds a dialog that lets the user pick a text brightness from 1 up to
 * LEDTextAnimation.PLAYBACK_MAX_TEXT_BRIGHTNESS. The constructor inflates the layout and creates
 * one colored ImageButton per level through the inner BrightnessColorBox class, and each button's
 * view id is its brightness level. Tapping a button stores that level, clears the canceled flag
 * and dismisses the dialog. The dialog's show and dismiss events are passed on to the optional
 * listeners, so a caller can read isCanceled() and getTextBrightness() from its dismiss callback.
 */
package kr.co.draledor.pops.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;

import kr.co.draledor.pops.R;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.util.LEDDotColor;

public class LEDTextBrightnessPicker implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener  {
	public static final String TAG = "LEDTextBrightnessPicker";
	
	private Context mContext;
	private LinearLayout mBrightnessView;
	private Dialog mTextBrightnessPickerDialog;
	private LinearLayout mBrightnessColorBoxContainer;
	private Hashtable<Integer, View> mBrightnessColorBoxTable;
	private TextView mBrightnessPreviewText;
	
	/**
	 * Stays true unless a brightness button is clicked, so any other way of closing the dialog
	 * reports a cancel.
	 */
	private boolean mIsCanceled = true;
	private int mTextBrightness;
	
	private OnShowListener mOnShowListener;
	private OnDismissListener mOnDismissListener;
	
	public interface OnShowListener
    {
        void onShow(DialogInterface dialog);
    }
	
	public interface OnDismissListener
    {
        void onDismiss(DialogInterface dialog);
    }
 
    
    public void setOnShowListerner(OnShowListener listener)
    {
        mOnShowListener = listener;
    }
    
    public void setOnDismissListener(OnDismissListener listener)
    {
        mOnDismissListener = listener;
    }
	
	public LEDTextBrightnessPicker(Context context, int currTextBrightness) {
		mContext = context;
		// Out-of-range values fall back to the maximum: 0, a negative value or anything above
		// PLAYBACK_MAX_TEXT_BRIGHTNESS all become the maximum, so a valid level is always held.
		if (currTextBrightness <= 0 || currTextBrightness > LEDTextAnimation.PLAYBACK_MAX_TEXT_BRIGHTNESS) {
			mTextBrightness = LEDTextAnimation.PLAYBACK_MAX_TEXT_BRIGHTNESS;
		} else {
			mTextBrightness = currTextBrightness;
		}
		prepare();
	}
	
	private void prepare() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBrightnessView = (LinearLayout) layoutInflater.inflate(R.layout.text_brightness_picker, null);
		mBrightnessColorBoxContainer = (LinearLayout) mBrightnessView.findViewById(R.id.brightnessBoxContainer);
		mBrightnessPreviewText = (TextView) mBrightnessView.findViewById(R.id.brightnessPreviewText);
		
		// color preview
		mBrightnessPreviewText.setTextColor(LEDDotColor.getInstance().brightnessToColor32(mTextBrightness));
		
		// brightness box container
		int margin = (int)mContext.getResources().getDimension(R.dimen.generic_item_margin);
		// These margins apply only to the leading icon; the boxes below use weight 1 so they share
		// the remaining width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(margin, margin, margin, margin);
		ImageView brightnessIcon = new ImageView(mContext);
		brightnessIcon.setImageResource(R.drawable.small_brightness_icon);
		mBrightnessColorBoxContainer.addView(brightnessIcon, layoutParams);
		
		BrightnessColorBox brightnessColorBox = null;
		mBrightnessColorBoxTable = new Hashtable<Integer, View>();
		// Boxes are numbered from 1, so i+1 is both the brightness level and the table key, and
		// level 0 is never offered.
		for (int i=0;i<LEDTextAnimation.PLAYBACK_MAX_TEXT_BRIGHTNESS;i++) {
			brightnessColorBox = new BrightnessColorBox(mContext, i+1);
			mBrightnessColorBoxContainer.addView(brightnessColorBox.getBrightnessColorBoxView(), 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			View colorView = brightnessColorBox.getBrightnessColorBoxView();
			if (colorView != null) {
				mBrightnessColorBoxTable.put(i+1, colorView);
			}
		}
		
		// The dialog has no buttons, so the only way to confirm a choice is tapping a box.
		mTextBrightnessPickerDialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.select_text_animation_brightness)
			.setView(mBrightnessView)
			.create();
		
		// Registering this object lets the picker pass events on to the listeners set through
		// setOnShowListerner and setOnDismissListener; they are read when each event fires, so
		// they may be set after construction.
		mTextBrightnessPickerDialog.setOnShowListener(this);
		mTextBrightnessPickerDialog.setOnDismissListener(this);
	}
	
	public void show() {
		if (mTextBrightnessPickerDialog != null) {
			mTextBrightnessPickerDialog.show();
		}
	}
	
	public boolean isShowing() {
		boolean ret = false;
		if (mTextBrightnessPickerDialog != null) {
			ret = mTextBrightnessPickerDialog.isShowing();
		}
		return ret;
	}
	
	public void dismiss() {
		if (mTextBrightnessPickerDialog != null && mTextBrightnessPickerDialog.isShowing()) {
			mTextBrightnessPickerDialog.dismiss();
		}
		// The dialog is dropped after dismissing, so a later show() does nothing and isShowing()
		// returns false; a new picker is needed to show it again.
		mTextBrightnessPickerDialog = null;
	}
	
	public boolean isCanceled() {
		return mIsCanceled;
	}
	
	public int getTextBrightness() {
		return mTextBrightness;
	}
	
	/**
	 * Wraps one brightness level and creates its button and swatch on first request, caching both
	 * so repeated calls return the same objects.
	 */
	class BrightnessColorBox implements View.OnClickListener {
		private Context mContext;
		private int mBrightness;
		private Bitmap mBitmap;
		private View mView;
		
		public BrightnessColorBox(Context context, int brightness) {
			mContext = context;
			mBrightness = brightness;
		}
		
		public int getBrightness() {
			return mBrightness;
		}
		
		public View getBrightnessColorBoxView() {
			if (mView != null) {
				return mView;
			}
			
			ImageButton imgBtn = new ImageButton(mContext);
			int padding = (int)mContext.getResources().getDimension(R.dimen.generic_item_padding);
			
			// The view id carries the brightness level, which onClick reads back with getId().
			imgBtn.setId(mBrightness);
			imgBtn.setImageBitmap(getBrightnessBitmap());
			imgBtn.setPadding(padding, padding, padding, padding);
			imgBtn.setOnClickListener(this);
			imgBtn.setBackgroundResource(R.drawable.brightness_color_box_selector);
			
			// Marks the box that matches the current brightness so the selector background can
			// highlight it.
			if (mTextBrightness == mBrightness) {
				imgBtn.setSelected(true);
			} else {
				imgBtn.setSelected(false);
			}
			mView = imgBtn;
			
			return imgBtn;
		}
		
		public Bitmap getBrightnessBitmap() {
			Bitmap bmp = null;
			if (mBitmap != null) {
				return mBitmap;
			}
			// A fixed 60 by 60 pixel swatch filled with the color for this level.
			bmp = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			int color32 = LEDDotColor.getInstance().brightnessToColor32(mBrightness);
			canvas.drawColor(color32);
			mBitmap =  bmp;
			return mBitmap;
		}

		@Override
		public void onClick(View v) {
			// Both fields are set before dismissing, so the dismiss listener already sees the new
			// brightness and isCanceled() returning false.
			mIsCanceled = false;
			mTextBrightness = v.getId();
			
			if (mTextBrightnessPickerDialog != null && mTextBrightnessPickerDialog.isShowing()) {
				mTextBrightnessPickerDialog.dismiss();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		if (mOnShowListener != null) {
			mOnShowListener.onShow(dialog);
		}
	}
}
