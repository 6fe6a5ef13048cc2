/*
 * Builds a list of gray, single-line text rows that describe an LED animation: one title row, then
 * one row for each entry in mAnimationInfoList. setAnimation stores the animation and runs
 * doParser. doParser empties the list and passes the animation to the frame parser or the text
 * parser, chosen by its type; each parser fills the list with formatted resource strings.
 * setupLayout then replaces every child view with new TextViews built from the list. The XML
 * constructors leave the view empty until setAnimation is called.
 */
package kr.co.draledor.pops.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.draledor.pops.R;
import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;

public class LEDAnimationInfoView extends LinearLayout {

	public final static String TAG = "LEDAnimationInfoView";
	/**
	 * Last animation passed to setAnimation; only doParser reads it.
	 */
	private LEDAnimation mAnimation;
	/**
	 * Formatted rows for the current animation, in display order. The list is created on the first
	 * parse and cleared, not replaced, on later parses.
	 */
	private ArrayList<String> mAnimationInfoList;

	/**
	 * 객체 초기화
	 * 
	 * @param context
	 * @param animation 설정할 LEDAnimation
	 */
	public LEDAnimationInfoView(Context context, LEDAnimation animation) {
		super(context);

		// Parses straight away, so the rows exist as soon as this constructor returns.
		setAnimation(animation);
	}

	public LEDAnimationInfoView(Context context, AttributeSet attrs) {
		// No animation is set here, so the view has no children until setAnimation is called.
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public LEDAnimationInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * LEDAnimation을 설정
	 * 
	 * @param animation 설정할 LEDAnimation
	 */
	public void setAnimation(LEDAnimation animation) {
		mAnimation = animation;

		// Because the view is rebuilt on every call, setting a new animation replaces the shown
		// rows instead of adding to them.
		doParser();
	}

	/**
	 * LEDAnimation을 Parsering 하여 UI에 보여줌 
	 */
	private void doParser() {
		// A null animation leaves both the list and the current child views as they were.
		if (mAnimation != null) {

			if (mAnimationInfoList == null) {
				mAnimationInfoList = new ArrayList<String>();
			} else {
				mAnimationInfoList.clear();
			}

			boolean parserResult = false;
			switch (mAnimation.getType()) {
			case LEDAnimation.FRAME_ANIMATION: // frame animation
				parserResult = parserFrameAnimation((LEDFrameAnimation) mAnimation);
				break;

			case LEDAnimation.TEXT_ANIMATION: // text animation
				parserResult = parserTextAnimation((LEDTextAnimation) mAnimation);
				break;

			// An unknown type returns after the list was already cleared but before setupLayout,
			// so the old rows stay on screen while the list is empty.
			default:
				Log.e(TAG, "doParser error");
				return;
			}

			// Both parsers return true, so the layout is rebuilt after each recognised type.
			if (parserResult == true) {
				setupLayout();
			}
		}
	}

	/**
	 * LEDFrameAnimation을 Parsering 하여 UI에 보여줌 
	 * 
	 * @param animation Parsering할 LEDFrameAnimation 객체
	 * @return Parsering 성공 여부
	 */
	private boolean parserFrameAnimation(LEDFrameAnimation animation) {
		// set animation name
		String name = animation.getName();
		// A null or empty name falls back to the plain no_name string; the text parser wraps the
		// same fallback in parentheses.
		if (TextUtils.isEmpty(name) == true) {
			name = getContext().getString(R.string.no_name);
		} 
		
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_name, name));

		// set animation type
		String[] type = getContext().getResources().getStringArray(R.array.slelect_animation_type_entries);
		// Index 0 of the type entries labels frame animations; parserTextAnimation uses index 1.
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_type, type[0]));

		// set pattern
		String[] patternText = getContext().getResources().getStringArray(R.array.animation_playback_pattern_entry_values);
		int pattern = 0;
		
		// An out-of-range pattern falls back to entry 0 instead of throwing. For example, pattern
		// 5 with three entries, or pattern -1, both display patternText[0].
		if ((animation.getPlaybackPattern() < patternText.length) && (animation.getPlaybackPattern() >= 0)) {
			pattern = animation.getPlaybackPattern();
		}
		
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_pattern, patternText[pattern]));

		// set speed
		String[] speedTextArray = getContext().getResources().getStringArray(R.array.animation_playback_speed_entry_values);
		String speedText = "";

		// The five named speed constants map to entries 0 to 4 in order, and any other value is
		// labelled custom. In every case the raw speed number is also passed as the second format
		// argument.
		switch (animation.getPlaybackSpeed()) {
		case LEDFrameAnimation.PLAYBACK_SPEED_VERY_FAST:
			speedText = speedTextArray[0];
			break;
		case LEDFrameAnimation.PLAYBACK_SPEED_FAST:
			speedText = speedTextArray[1];
			break;
		case LEDFrameAnimation.PLAYBACK_SPEED_NORMAL:
			speedText = speedTextArray[2];
			break;
		case LEDFrameAnimation.PLAYBACK_SPEED_SLOW:
			speedText = speedTextArray[3];
			break;
		case LEDFrameAnimation.PLAYBACK_SPEED_VERY_SLOW:
			speedText = speedTextArray[4];
			break;
		default:
			speedText = getContext().getString(R.string.custom);
			break;
		}

		String speedUnit = String.valueOf(animation.getPlaybackSpeed());
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_speed, speedText, speedUnit));

		// set frame count
		String frameCount = String.valueOf(animation.getFrameCount());
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_frame_count, frameCount));

		return true;
	}

	/**
	 * LEDTextAnimation을 Parsering 하여 UI에 보여줌 
	 * 
	 * @param animation Parsering할 LEDTextAnimation 객체 
	 * @return Parsering 성공 여부
	 */
	private boolean parserTextAnimation(LEDTextAnimation animation) {
		// set animation name;
		String name = animation.getName();
		if (TextUtils.isEmpty(name) == true) {
			name = "(" + getContext().getString(R.string.no_name) + ")";
		} 
		
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_name, name));

		// set animation type
		String[] textType = getContext().getResources().getStringArray(R.array.slelect_animation_type_entries);
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_type, textType[1]));

		// set speed
		String[] speedTextArray = getContext().getResources().getStringArray(R.array.animation_playback_speed_entry_values);
		String speedText = "";

		// Same speed mapping as the frame parser, but checked against LEDTextAnimation's
		// constants.
		switch (animation.getPlaybackSpeed()) {
		case LEDTextAnimation.PLAYBACK_SPEED_VERY_FAST:
			speedText = speedTextArray[0];
			break;

		case LEDTextAnimation.PLAYBACK_SPEED_FAST:
			speedText = speedTextArray[1];
			break;

		case LEDTextAnimation.PLAYBACK_SPEED_NORMAL:
			speedText = speedTextArray[2];
			break;

		case LEDTextAnimation.PLAYBACK_SPEED_SLOW:
			speedText = speedTextArray[3];
			break;

		case LEDTextAnimation.PLAYBACK_SPEED_VERY_SLOW:
			speedText = speedTextArray[4];
			break;

		default:
			speedText = getContext().getString(R.string.custom);
			break;
		}

		String speedUnit = String.valueOf(animation.getPlaybackSpeed());
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_speed, speedText, speedUnit));

		// set text length 
		int nTextLength = 0;
		String text = animation.getText();
		// Null or empty text is shown as length 0, so length() is never called on null.
		if (TextUtils.isEmpty(text) == false) {
			nTextLength = text.length();
		}
		String textLength = String.valueOf(nTextLength);
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_text_count, textLength));
		
		// set text blink
		String[] textBlink = getContext().getResources().getStringArray(R.array.text_animation_blink_entry_value);
		// Only a blink period of exactly zero selects entry 0; any other value, including a
		// negative one, selects entry 1.
		if (animation.getPlaybackTextBlinkPeriod() == 0) {
			mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_text_blink, textBlink[0]));
		} else {
			mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_text_blink, textBlink[1]));
		}
		
		// set text brightness (0 is shown as 7)
		String textBrightness = String.valueOf(animation.getPlaybackTextBrightness() == 0 ? LEDTextAnimation.PLAYBACK_MAX_TEXT_BRIGHTNESS : animation.getPlaybackTextBrightness());
		mAnimationInfoList.add(getContext().getString(R.string.animation_display_info_text_brightness, textBrightness));

		return true;
	}

	/**
	 * 작업된 ArrayList를 바탕으로 Layout을 다시 설정
	 */
	private void setupLayout() {
		// 기존 자식뷰 제거
		this.removeAllViews();

		// 타이틀 추가
		LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels: the title is inset 8 px on each side and content rows 16 px, so
		// the content sits indented under the title.
		titleParam.setMargins(8, 0, 8, 0);
		this.addView(makeTitleTextView(), titleParam);

		// 기타 항목 추가
		LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contentParam.setMargins(16, 0, 16, 0);

		// Adds one content row per list entry, in the order the parser added them, and passes the
		// same LayoutParams object for every row.
		int nContentSize = mAnimationInfoList.size();
		for (int i = 0; i < nContentSize; i++) {
			this.addView(makeContentTextView(mAnimationInfoList.get(i)), contentParam);
		}
	}

	/**
	 * Layout을 만들기 위한 타이틀 역할을 하는 TextView 객체 설정
	 * 	
	 * @return 설정할 TextView 객체
	 */
	private TextView makeTitleTextView() {
		TextView tv = new TextView(getContext());

		TypedValue typedValue = new TypedValue();
		// Resolves the theme's small text appearance so the row inherits its font settings. The
		// color and size set afterwards override the appearance's values, so this order matters.
		this.getContext().getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, typedValue, true);
		tv.setTextAppearance(this.getContext(), typedValue.resourceId);
		tv.setTextColor(Color.GRAY);
		// getDimension returns a value already scaled to pixels, which is why the PX unit is used;
		// an SP unit would scale it a second time.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getContext().getResources().getDimension(R.dimen.animation_info_text_size));
		// ORs fake bold into the existing paint flags so the others stay set; apart from the fixed
		// title text, this is the only difference from a content row.
		tv.setPaintFlags(tv.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setText(R.string.animation_display_info);

		return tv;
	}

	/**
	 * Layout을 만들기 내용 역할을 하는 TextView 객체 설정
	 *  
	 * @param content 내용으로 설정할 문자열
	 * @return 설정할 TextView 객체
	 */
	private TextView makeContentTextView(String content) {
		TextView tv = new TextView(getContext());

		TypedValue typedValue = new TypedValue();
		this.getContext().getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, typedValue, true);
		tv.setTextAppearance(this.getContext(), typedValue.resourceId);
		tv.setTextColor(Color.GRAY);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getContext().getResources().getDimension(R.dimen.animation_info_text_size));
		// One line with an end ellipsis, so a long value is cut off instead of wrapping the row.
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setText(content);

		return tv;
	}
}
