/*
 * Shows a frame's details as a vertical stack of text rows: one title row, then one row for each
 * string collected from the frame. setFrame stores the frame, rebuilds the string list in
 * parserFrame, then setupLayout replaces every child view with fresh rows. The list is created
 * once and cleared on later calls, so rows never pile up across repeated setFrame calls. The XML
 * constructors leave the view empty until setFrame is called with a non-null frame.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.draledor.pops.R;
import kr.co.draledor.pops.contents.LEDFrame;

public class LEDFrameInfoView extends LinearLayout {
	public static final String TAG = "LEDFrameInfoView";

	private ArrayList<String> mFrameInfoList;
	private LEDFrame mFrame;

	public LEDFrameInfoView(Context context, LEDFrame frame) {
		super(context);
		setFrame(frame);
	}

	public LEDFrameInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LEDFrameInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs , defStyle);
	}

	public void setFrame(LEDFrame frame) {
		mFrame = frame;
		doParser();
	}

	private void doParser() {
		// A null frame returns early, so the rows from the previous frame stay on screen.
		if(mFrame != null) {
			if(mFrameInfoList == null) {
				mFrameInfoList = new ArrayList<String>();
			} else {
				mFrameInfoList.clear();
			}

			if(parserFrame(mFrame)) {
				setupLayout();
			}
		}
		
	}

	/**
	 * Adds exactly three strings: the name (R.string.no_name when empty), the entry at index 0 of
	 * the pattern array, and a speed line formatted with an empty string and 0. It returns true on
	 * every path, so setupLayout always runs after it.
	 */
	private boolean parserFrame(LEDFrame frame) {
		String name = frame.getName();
		
		if(TextUtils.isEmpty(name)) {
			name = getContext().getString(R.string.no_name);
		}
		
		mFrameInfoList.add(getContext().getString(R.string.animation_display_info_name, name));
		String[] patternText = getContext().getResources().getStringArray(R.array.animation_playback_pattern_entry_values);

		int pattern = 0;
		mFrameInfoList.add(getContext().getString(R.string.animation_display_info_pattern, patternText[pattern]));
		mFrameInfoList.add(getContext().getString(R.string.animation_display_info_speed, "", 0));
		
		return true;
	}
	
	private void setupLayout() {
		// Clearing the children first is what lets a second setFrame replace the rows instead of
		// appending to them.
		removeAllViews();
		
		LayoutParams titleParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleParam.setMargins(8, 0, 8, 0);
		addView(makeTitleTextView(), titleParam);
		
		LayoutParams contentParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentParam.setMargins(16, 0, 16, 0);
		int nContentSize = mFrameInfoList.size();
		for(int i=0;i<nContentSize;i++) {
			addView(makeContentTextView(mFrameInfoList.get(i)), contentParam);
		}
	}

	private TextView makeTitleTextView() {
		TextView tv = new TextView(getContext());
		TypedValue typedValue = new TypedValue();
		// Resolves the theme attribute to the style resource it points at, so the title follows
		// the current theme's text appearance.
		getContext().getTheme().resolveAttribute(android.R.attr.textAppearance, typedValue, true);
		tv.setTextAppearance(getContext(), typedValue.resourceId);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setText(R.string.animation_display_info);
		return tv;
	}

	private TextView makeContentTextView(String content) {
		TextView tv = new TextView(getContext());
		TypedValue typedValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, typedValue, true);
		tv.setTextAppearance(getContext(), typedValue.resourceId);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setText(content);
		return tv;
	}

}
