/*
 * Holds the playback settings and panel size shared by every animation kind, and leaves subclasses
 * to supply the frames and a type code. The setters adjust bad input instead of rejecting it:
 * patterns above scroll-right fall back to transition, and out-of-range speeds fall back to the
 * minimum. Width and height are fixed by whichever constructor a subclass calls.
 */
package kr.co.draledor.pops.contents;

public abstract class LEDAnimation {
    public static final int NONE = 0;
    public static final int FRAME_ANIMATION = 1;
    public static final int TEXT_ANIMATION = 2;

    public static final int PLAYBACK_MIN_SPEED = 10;
    public static final int PLAYBACK_MAX_SPEED = 9999;

    public static final int PLAYBACK_PATTERN_TRANSITION = 0;
    public static final int PLAYBACK_PATTERN_SCROLL_UP = 1;
    public static final int PLAYBACK_PATTERN_SCROLL_DOWN = 2;
    public static final int PLAYBACK_PATTERN_SCROLL_LEFT = 3;
    public static final int PLAYBACK_PATTERN_SCROLL_RIGHT = 4;
    public static final int PLAYBACK_PATTERN_FADE_IN = 5;
    public static final int PLAYBACK_PATTERN_FADE_OUT = 6;

    public static final int PLAYBACK_PATTERN_STACK_DOWN = 7;

    public static final int MAX_NAME_LENGTH = 64;

    private String mName;
    private int mPlaybackPattern;
    private int mPlaybackSpeed;
    private int mPlaybackLoopCount;
    private int mWidth;
    private int mHeight;

    /**
     * The default panel is 26 dots wide and 12 high.
     */
    protected LEDAnimation() {
        mWidth = 26;
        mHeight = 12;
    }

    protected LEDAnimation(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setPlaybackLoopCount(int loopCount) {
        mPlaybackLoopCount = loopCount;
    }

    public int getPlaybackLoopCount() {
        return mPlaybackLoopCount;
    }

    public void setPlaybackPattern(int pattern) {
        // Only values above SCROLL_RIGHT are replaced, so 5 through 7 are stored as TRANSITION
        // while smaller values pass through unchanged.
        mPlaybackPattern = (pattern > PLAYBACK_PATTERN_SCROLL_RIGHT) ? PLAYBACK_PATTERN_TRANSITION :  pattern;
    }

    public int getPlaybackPattern() {
        return mPlaybackPattern;
    }

    public void setPlaybackSpeed(int speed) {
        // Out-of-range speeds reset to the minimum instead of the nearer bound: 5 and 10000 both
        // become 10, while 500 is kept.
        if (speed < PLAYBACK_MIN_SPEED || speed > PLAYBACK_MAX_SPEED) {
            mPlaybackSpeed = PLAYBACK_MIN_SPEED;
        } else {
            mPlaybackSpeed = speed;
        }
    }

    public int getPlaybackSpeed() {
        return mPlaybackSpeed;
    }

    /**
     * Subclasses provide the frame count, frames by index and a type code such as FRAME_ANIMATION
     * or TEXT_ANIMATION.
     */
    public abstract int getFrameCount();
    public abstract LEDFrame getFrame(int index);
    public abstract int getType();
}
