/*
 * Wraps a CheckBox centered in a FrameLayout so the whole frame works as that checkbox. The frame
 * intercepts every touch, and its own click is forwarded to the inner box. Checked state, the
 * change listener and tags are passed through to the box, so callers treat the frame as the
 * checkbox.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

public class AlignedCheckBox extends FrameLayout{
	private CheckBox mCheckBox;
	
	public AlignedCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	public AlignedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public AlignedCheckBox(Context context) {
		super(context);
		
		init(context);
	}
	
	private void init(Context context){
		mCheckBox = new CheckBox(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		mCheckBox.setLayoutParams(lp);
		addView(mCheckBox);
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// performClick toggles the box and fires its OnCheckedChangeListener just as a
				// direct tap would.
				mCheckBox.performClick();
			}
		});
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		mCheckBox.setOnCheckedChangeListener(listener);
	}
	
	public void setChecked(boolean isChecked){
		mCheckBox.setChecked(isChecked);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true keeps every touch in the frame rather than the checkbox, so a tap
		// anywhere in the frame reaches the click listener set in init.
		return true;
	}
	
	@ViewDebug.ExportedProperty
	@Override
	public Object getTag() {
		// Until init has created mCheckBox, tags are read from and written to the frame itself.
		// After that they live on the checkbox, so a tag stored on the frame earlier is no longer
		// returned.
		return mCheckBox != null ? mCheckBox.getTag() : super.getTag();
	}
	
	@Override
	public Object getTag(int key) {
		return mCheckBox != null ? mCheckBox.getTag(key) : super.getTag(key);
	}
	
	@Override
	public void setTag(int key, Object tag) {
		if(mCheckBox != null)
			mCheckBox.setTag(key, tag);
		else
			super.setTag(key, tag);
	}
	
	@Override
	public void setTag(Object tag) {
		if(mCheckBox != null)
			mCheckBox.setTag(tag);
		else
			super.setTag(tag);
	}
}
