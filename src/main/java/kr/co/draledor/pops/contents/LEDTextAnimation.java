/*
 * Turns a text string into LED dot-matrix frames for playback and keeps the text's playback
 * settings. The frames are built lazily. getFrameCount and getFrame build an LEDFrameAnimation
 * from the current text and settings on first use and cache it in mFrameAnimation. Setters that
 * change the text, the pattern, the brightness or whether blinking is on drop that cache so the
 * next read rebuilds it, while speed changes are mapped and passed to the cached animation. The
 * transition pattern lays out whole characters per frame with the last frame centered; every other
 * pattern streams glyph columns left-aligned across frames.
 */
package kr.co.draledor.pops.contents;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import kr.co.draledor.pops.font.LEDFont;

public final class LEDTextAnimation extends LEDAnimation implements Cloneable, Parcelable {

	public static final String TAG = "LEDTextAnimation";

	/** 텍스트 입력 최대 길이 */
	public static final int MAX_INPUT_TEXT_LENGTH = 128;
	
	/** 재생속도 - 매우 빠르게 */
	public static final int PLAYBACK_SPEED_VERY_FAST = 30;
	/** 재생속도 - 빠르게 */
	public static final int PLAYBACK_SPEED_FAST = 40;
	/** 재생속도 - 보통 (기본값)*/
	public static final int PLAYBACK_SPEED_NORMAL = 50;
	/** 재생속도 - 느리게 */
	public static final int PLAYBACK_SPEED_SLOW = 100;
	/** 재생속도 - 매우 느리게 */
	public static final int PLAYBACK_SPEED_VERY_SLOW = 200;
	
	/** 최소 텍스트 밝기 */
	public static final int PLAYBACK_MIN_TEXT_BRIGHTNESS = 1;
	/** 최대 텍스트 밝기 (기본값) */
	public static final int PLAYBACK_MAX_TEXT_BRIGHTNESS = 7;
	
	/**
	 * Frame building only sees whether this is zero or not, as the blink flag for each lit dot; it
	 * stays 0 (no blink) unless set.
	 */
	private int mPlaybackTextBlinkPeriod;
	/**
	 * Written into every lit dot when frames are built; init starts it at the maximum.
	 */
	private int mPlaybackTextBrightness;

	private String mText;
	
	/**
	 * Cached frames for the current settings; null means they must be rebuilt, and it stays null
	 * while the text is empty.
	 */
	private LEDFrameAnimation mFrameAnimation;
	
	public static final Parcelable.Creator<LEDTextAnimation> CREATOR = new Creator<LEDTextAnimation>() {

		@Override
		public LEDTextAnimation createFromParcel(Parcel source) {
			return new LEDTextAnimation(source);
		}

		@Override
		public LEDTextAnimation[] newArray(int size) {
			return new LEDTextAnimation[size];
		}
	};
	
	public LEDTextAnimation() {
		this.init();
	}
	
	public LEDTextAnimation(String text) {
		this.mText = text;
		this.init();
	}
	
	public LEDTextAnimation(int width, int height) {
		this(width, height, null);
	}
	
	public LEDTextAnimation(int width, int height, String text) {
		super(width, height);
		this.mText = text;
		this.init();
	}
	
	/**
	 * The setters called here go through this class's overrides; the cache is still null, so
	 * neither has anything to drop or update.
	 */
	private void init() {
		this.mPlaybackTextBrightness = PLAYBACK_MAX_TEXT_BRIGHTNESS;
		setPlaybackPattern(PLAYBACK_PATTERN_SCROLL_LEFT);
		setPlaybackSpeed(PLAYBACK_SPEED_NORMAL);
	}
	
	@Override
	public void setPlaybackPattern(int playbackPattern) {
		// Only a real change drops the cache, because the pattern is copied into the frame
		// animation and also chooses centered or left-aligned layout.
		if (getPlaybackPattern() != playbackPattern) {
			this.mFrameAnimation = null;
		}
		super.setPlaybackPattern(playbackPattern);
	}
	
	@Override
	public void setPlaybackSpeed(int playbackSpeed) {
		// Speed does not change frame contents, so the cached frames are kept and only given the
		// mapped frame speed.
		super.setPlaybackSpeed(playbackSpeed);
		if (this.mFrameAnimation != null) {
			this.mFrameAnimation.setPlaybackSpeed(convertTextPlaybackSpeedToFramePlaybackSpeed(playbackSpeed));
		}
	}
	
	/**
	 * 전광판 애니메이션의 텍스트 깜빡임 주기를 설정합니다.
	 * @param playbackTextBlinkPeriod
	 */
	public void setPlaybackTextBlinkPeriod(int playbackTextBlinkPeriod) {
		// Only a switch between zero and non-zero drops the cache; changing 3 to 5 keeps the
		// frames, since builders get only a blink flag.
		if ((this.mPlaybackTextBlinkPeriod != 0) != (playbackTextBlinkPeriod != 0)) {
			this.mFrameAnimation = null;
		}
		this.mPlaybackTextBlinkPeriod = playbackTextBlinkPeriod;
	}
	
	public int getPlaybackTextBlinkPeriod() {
		return this.mPlaybackTextBlinkPeriod;
	}
	
	/**
	 * 전광판 애니메이션의 텍스트 밝기를 설정합니다.
	 * @param playbackTextBrightness
	 */
	public void setPlaybackTextBrightness(int playbackTextBrightness) {
		// Any change rebuilds, since brightness is stored in each dot; no range check is made
		// against the minimum and maximum constants.
		if (this.mPlaybackTextBrightness != playbackTextBrightness) {
			this.mFrameAnimation = null;
		}
		this.mPlaybackTextBrightness = playbackTextBrightness;
	}
	
	public int getPlaybackTextBrightness() {
		return this.mPlaybackTextBrightness;
	}
	
	/**
	 * 전광판 애니메이션 재생 시 출력될 텍스트를 설정합니다.
	 * @param text
	 */
	public void setText(String text) {
		// Because of the reference test first, the cache is dropped whenever a different String
		// object is passed, even one with equal content; passing the same reference keeps it.
		if (this.mText != text || (text != null && !text.equals(this.mText)) || (this.mText != null && !this.mText.equals(text))) {
			this.mFrameAnimation = null;
		}
		this.mText = text;
	}
	
	public String getText() {
		return this.mText;
	}
	
	@Override
	public int getType() {
		return TEXT_ANIMATION;
	}

	/**
	 * Builds a fresh frame animation with this object's size, name, pattern, mapped speed and loop
	 * count; with empty text it holds no frames.
	 */
	private LEDFrameAnimation convertToLEDFrameAnimation() {
		LEDFrameAnimation frameAnimation = new LEDFrameAnimation(getWidth(), getHeight());
		frameAnimation.setName(getName());
		frameAnimation.setPlaybackPattern(getPlaybackPattern());
		frameAnimation.setPlaybackSpeed(convertTextPlaybackSpeedToFramePlaybackSpeed(getPlaybackSpeed()));
		frameAnimation.setPlaybackLoopCount(getPlaybackLoopCount());
		if (!TextUtils.isEmpty(this.mText)) {
			List<LEDFrame> frameList = null;
			// Transition keeps whole characters per frame, with the last frame centered; other
			// patterns may split a glyph across two frames.
			if (getPlaybackPattern() == PLAYBACK_PATTERN_TRANSITION) {
				frameList = makeCenterAlignTextFrame(LEDFont.getFont(LEDFont.FONT_TYPE_DEFAULT), this.mText, getWidth(), getHeight(), getPlaybackTextBrightness(), getPlaybackTextBlinkPeriod() != 0);
			} else {
				frameList = makeLeftAlignTextFrame(LEDFont.getFont(LEDFont.FONT_TYPE_DEFAULT), this.mText, getWidth(), getHeight(), getPlaybackTextBrightness(), getPlaybackTextBlinkPeriod() != 0);
			}
			if (frameList != null && !frameList.isEmpty()) {
				for (LEDFrame frame : frameList) {
					frameAnimation.addFrame(frame);
				}
			}
		}
		return frameAnimation;
	}
	
	@Override
	public int getFrameCount() {
		// Builds and caches the frames on first read; with empty text nothing is built and the
		// count is 0.
		if (!TextUtils.isEmpty(this.mText) && this.mFrameAnimation == null) {
			this.mFrameAnimation = convertToLEDFrameAnimation();
		}
		return this.mFrameAnimation != null ? this.mFrameAnimation.getFrameCount() : 0;
	}
	
	@Override
	public LEDFrame getFrame(int position) {
		if (!TextUtils.isEmpty(this.mText) && this.mFrameAnimation == null) {
			this.mFrameAnimation = convertToLEDFrameAnimation();
		}
		// A position outside 0 to count-1 yields null instead of throwing.
		return this.mFrameAnimation != null && position >= 0 && position < this.mFrameAnimation.getFrameCount() ? this.mFrameAnimation.getFrame(position) : null;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. init is not called, and the
	 * frames are not parceled but are rebuilt on the next read.
	 */
	private LEDTextAnimation(Parcel source) {
		super(source.readInt(), source.readInt());
		setName(source.readString());
		setPlaybackPattern(source.readInt());
		setPlaybackSpeed(source.readInt());
		setPlaybackLoopCount(source.readInt());
		this.mPlaybackTextBlinkPeriod = source.readInt();
		this.mPlaybackTextBrightness = source.readInt();
		this.mText = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must stay in step with the Parcel constructor.
		dest.writeInt(getWidth());
		dest.writeInt(getHeight());
		dest.writeString(getName());
		dest.writeInt(getPlaybackPattern());
		dest.writeInt(getPlaybackSpeed());
		dest.writeInt(getPlaybackLoopCount());
		dest.writeInt(this.mPlaybackTextBlinkPeriod);
		dest.writeInt(this.mPlaybackTextBrightness);
		dest.writeString(this.mText);
	}

	/**
	 * Any value other than the five text speed constants, such as 75, falls back to the frame
	 * animation's normal speed.
	 */
	private static int convertTextPlaybackSpeedToFramePlaybackSpeed(int textPlaybackSpeed) {
		int frameDelay = LEDFrameAnimation.PLAYBACK_SPEED_NORMAL;
		switch (textPlaybackSpeed) {
		case PLAYBACK_SPEED_VERY_FAST:
			frameDelay = LEDFrameAnimation.PLAYBACK_SPEED_VERY_FAST;
			break;
		case PLAYBACK_SPEED_FAST:
			frameDelay = LEDFrameAnimation.PLAYBACK_SPEED_FAST;
			break;
		case PLAYBACK_SPEED_NORMAL:
			frameDelay = LEDFrameAnimation.PLAYBACK_SPEED_NORMAL;
			break;
		case PLAYBACK_SPEED_SLOW:
			frameDelay = LEDFrameAnimation.PLAYBACK_SPEED_SLOW;
			break;
		case PLAYBACK_SPEED_VERY_SLOW:
			frameDelay = LEDFrameAnimation.PLAYBACK_SPEED_VERY_SLOW;
			break;
		}
		return frameDelay;
	}
	
	/**
	 * Fills frames column by column: nFrameLinePosition is the next free column, and a full frame
	 * is stored before a new one is started. The frame is created with rows first, then columns.
	 * Empty text returns null.
	 */
	private static List<LEDFrame> makeLeftAlignTextFrame(LEDFont font, String text, int mColCount, int mRowCount, int bright, boolean playBlink) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		ArrayList<LEDFrame> frameList = new ArrayList<LEDFrame>();
		LEDFrame frame = new LEDFrame(mRowCount, mColCount);

		int nFrameLinePosition = 0;
		int MAX_LINE_COUNT = mColCount;

		boolean bEscape = false;
		for (int i = 0; i < text.length(); i++) {
			int unicode = text.codePointAt(i);
			boolean[][] textLEDMatrix = font.getFontLEDMatrix(unicode);
			// A character with no LED matrix is skipped without using any columns.
			if (textLEDMatrix != null) {
				int textWidth = font.getFontWidth(unicode);
				int textHeight = font.getFontHeight(unicode);
				int widthCount = textWidth;
				// With 5-column glyphs and 8 columns, the first glyph fills columns 0–4 and the
				// second fills 5–7. At position 8 the frame is stored, and the second glyph's last
				// two columns go to columns 0–1 of a new frame.
				while (widthCount > 0) {
					if (frame != null && nFrameLinePosition >= MAX_LINE_COUNT) {
						// 현재 프레임이 최대 길이를 초과했을 경우
						if (frame != null) {
							frameList.add(frame);
						}
						frame = null;
						// 프레임 생성 횟수 제한
						if (frameList.size() >= LEDFrameAnimation.MAX_FRAME_COUNT) {
							bEscape = true;
							break;
						}
						frame = new LEDFrame(mRowCount, mColCount);
						nFrameLinePosition = 0;
					}
					for (int h = 0; h < textHeight; h++) {
						// textWidth - widthCount counts the glyph's column index up from 0 as
						// widthCount runs down.
						if (textLEDMatrix[h][textWidth - widthCount]) {
							try {
								LEDDot dot = frame.getDot(h, nFrameLinePosition);
								dot.setEnable(true);
								dot.setEnableBlink(playBlink);
								dot.setBrightness(bright);
							} catch (ArrayIndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}
					widthCount--;
					nFrameLinePosition++;
				}
				if (bEscape) {
					break;
				}
			}
		}
		// The last partial frame is kept only if it lights at least one dot and the frame limit
		// has not been reached.
		if (frame != null && frameList.size() < LEDFrameAnimation.MAX_FRAME_COUNT && !frame.isAllDotDisabled()) {
			frameList.add(frame);
		}
		return frameList;
	}

	/**
	 * Groups whole characters into chunks that fit the width. Every chunk except the last is drawn
	 * from column 0; the last chunk is centered.
	 */
	private static List<LEDFrame> makeCenterAlignTextFrame(LEDFont font, String text, int mColCount, int mRowCount, int bright, boolean playBlink) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		ArrayList<LEDFrame> frameList = new ArrayList<LEDFrame>();
		int MAX_LINE_COUNT = mColCount;

		int startTextPos = 0;
		int measureWidth = 0;
		int measureTextCount = 0;
		for (int i = 0; i < text.length(); i++) {
			int unicode = text.codePointAt(i);
			int textWidth = font.getFontWidth(unicode);
			measureWidth += textWidth;

			// 누적 폭이 프레임 폭을 넘으면 지금까지의 문자로 프레임을 만든다
			if ((measureWidth - 1) > MAX_LINE_COUNT) {
				// measureTextCount counts only the characters before the one that overflowed.
				String subText = text.substring(startTextPos, startTextPos + measureTextCount);

				int nFrameLinePosition = 0;
				LEDFrame frame = new LEDFrame(mRowCount, mColCount);
				for (int p = 0; p < subText.length(); p++) {
					unicode = subText.codePointAt(p);
					boolean[][] textLEDMatrix = font.getFontLEDMatrix(unicode);
					if (textLEDMatrix != null) {
						textWidth = font.getFontWidth(unicode);
						int textHeight = font.getFontHeight(unicode);
						for (int h = 0; h < textHeight; h++) {
							for (int w = 0; w < textWidth; w++) {
								if (textLEDMatrix[h][w]) {
									try {
										LEDDot dot = frame.getDot(h, nFrameLinePosition + w);
										dot.setEnable(true);
										dot.setEnableBlink(playBlink);
										dot.setBrightness(bright);
									} catch (ArrayIndexOutOfBoundsException e) {
										e.printStackTrace();
									}
								}
							}
						}
						nFrameLinePosition += textWidth;
					}
				}

				if (frame != null) {
					frameList.add(frame);
				}

				// The character that overflowed starts the next chunk, so it is counted there.
				measureWidth = font.getFontWidth(text.codePointAt(i));
				startTextPos = i;
				measureTextCount = 1;
			} else {
				measureTextCount++;
			}
		}
		// startTextPos is only ever set to a valid index, so for non-empty text this always builds
		// the final chunk.
		if (startTextPos < text.length()) {
			String textLast = text.substring(startTextPos, text.length());
			LEDFrame frame = new LEDFrame(mRowCount, mColCount);
			int nFrameLinePosition = 0;
			// Centering offset: 10 columns and a text width of 7 give diff 3, so drawing starts at
			// column 1. Text wider than the frame starts at 0, and columns past mColCount are
			// skipped below.
			int textWith = font.getMeasureTextWidth(textLast);
			int diff = mColCount - textWith;
			if (diff > 0) {
				nFrameLinePosition = diff / 2;
			}
			for (int p = 0; p < textLast.length(); p++) {
				int unicode = textLast.codePointAt(p);
				boolean[][] textLEDMatrix = font.getFontLEDMatrix(unicode);
				if (textLEDMatrix != null) {
					int textWidth = font.getFontWidth(unicode);
					int textHeight = font.getFontHeight(unicode);
					for (int h = 0; h < textHeight; h++) {
						for (int w = 0; w < textWidth; w++) {
							if (textLEDMatrix[h][w] && (nFrameLinePosition + w < mColCount)) {
								try {
									LEDDot dot = frame.getDot(h, nFrameLinePosition + w);
									dot.setEnable(true);
									dot.setEnableBlink(playBlink);
									dot.setBrightness(bright);
								} catch (ArrayIndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							}
						}
					}
					nFrameLinePosition += textWidth;
				}
			}
			if (frame != null) {
				frameList.add(frame);
			}
		}
		return frameList;
	}
}
