/*
 * Represents one LED on the panel, with on and blink flags, a grid position and a brightness, and
 * converts it to and from two byte forms. The static pair packs a dot into five bytes in the order
 * x, y, enabled, blink, brightness, and unpacks it again. The Parcelable pair writes the flags,
 * the position and the brightness to a Parcel, and the private constructor reads them back in the
 * same order. The brightness constants span 0 to 7, but the constructor and setter store any value
 * as given.
 */
package kr.co.draledor.pops.contents;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public final class LEDDot implements Cloneable, Parcelable {
    public static final int MAX_LED_BRIGHTNESS = 7;
    public static final int MIN_LED_BRIGHTNESS = 0;

    private boolean mIsEnabled;
    private boolean mIsEnabledBlink;
    private Point mPosition;
    private int mBrightness;

    public LEDDot(boolean isEnabled, boolean isEnabledBlink, Point position, int brightness) {
        mIsEnabled = isEnabled;
        mIsEnabledBlink = isEnabledBlink;
        mPosition = position;
        mBrightness = brightness;
    }

    public void setEnable(boolean enable) {
        mIsEnabled = enable;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnableBlink(boolean enable) {
        mIsEnabledBlink = enable;
    }

    public boolean isEnabledBlink() {
        return mIsEnabledBlink;
    }

    public void setPosition(Point position) {
        mPosition = position;
    }

    public Point getPosition() {
        return mPosition;
    }

    public void setBrightness(int brightness) {
        mBrightness = brightness;
    }

    public int getBrightness() {
        return mBrightness;
    }

    /**
     * Returns null for a null dot. Each field keeps only its low byte, so an x of 300 is written
     * as 44. The flags become 1 or 0.
     */
    public static byte[] ledDotToRawLEDDotData(LEDDot ledDot) {
        byte[] rawDotData = null;
        if (ledDot != null) {
            rawDotData = new byte[5];

            int xPosition = ledDot.getPosition().x;
            int yPosition = ledDot.getPosition().y;
            boolean isEnabled = ledDot.isEnabled();
            boolean isEnabledBlink = ledDot.isEnabledBlink();
            int brightness = ledDot.getBrightness();
            rawDotData[0] = (byte)(xPosition & 0xFF);
            rawDotData[1] = (byte)(yPosition & 0xFF);
            rawDotData[2] = (byte)((isEnabled ? 1 : 0) & 0xFF);
            rawDotData[3] = (byte)((isEnabledBlink ? 1 : 0) & 0xFF);
            rawDotData[4] = (byte)(brightness & 0xFF);
        }
        return rawDotData;
    }

    public static LEDDot rawLEDDotDataToLEDDot(byte[] rawLEDDotData) {
        LEDDot ledDot = null;
        // Arrays shorter than five bytes give null, and bytes past the fifth are ignored. Masking
        // with 0xFF reads each byte as unsigned, so a stored -56 gives 200. Any non-zero flag byte
        // counts as true.
        if (rawLEDDotData != null && rawLEDDotData.length >= 5) {
            int xPosition = rawLEDDotData[0] & 0xFF;
            int yPosition = rawLEDDotData[1] & 0xFF;
            boolean isEnabled = (rawLEDDotData[2] & 0xFF) != 0;
            boolean isEnabledBlink = (rawLEDDotData[3] & 0xFF) != 0;
            int brightness = rawLEDDotData[4] & 0xFF;

            ledDot = new LEDDot(isEnabled, isEnabledBlink,
                    new Point(xPosition, yPosition), brightness);
        }
        return ledDot;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the original's Point, and
        // changing its x or y affects both.
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor below, which reads two bytes, then the
        // Point, then an int.
        dest.writeByte((byte)(mIsEnabled ? 1 : 0));
        dest.writeByte((byte)(mIsEnabledBlink ? 1 : 0));
        dest.writeParcelable(mPosition, 0);
        dest.writeInt(mBrightness);
    }

    public static final Parcelable.Creator<LEDDot> CREATOR
            = new Parcelable.Creator<LEDDot>() {
        public LEDDot createFromParcel(Parcel in) {
            return new LEDDot(in);
        }

        public LEDDot[] newArray(int size) {
            return new LEDDot[size];
        }
    };

    private LEDDot(Parcel in) {
        mIsEnabled = (in.readByte() != 0);
        mIsEnabledBlink = (in.readByte() != 0);
        // Point's class loader is passed so that the nested Parcelable can be rebuilt.
        mPosition = in.readParcelable(Point.class.getClassLoader());
        mBrightness = in.readInt();
    }
}
