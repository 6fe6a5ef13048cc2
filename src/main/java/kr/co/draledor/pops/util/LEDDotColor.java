/*
 * Holds one shared set of LED dot colours: a background, a foreground and a table of eight colours
 * for brightness levels 0 to 7. Each table entry is the colour obtained by painting the foreground
 * at a level-dependent alpha over the background in a small bitmap and reading a pixel back. The
 * table is rebuilt only when changeColors or changeForegroundColor gets a different colour;
 * setBrightness just stores a level and leaves the table as it is.
 */
package kr.co.draledor.pops.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class LEDDotColor
{

    public static final int MAX_BRIGHTNESS = 7;

    private static LEDDotColor mInstance = null;

    public static final String TAG = "ColorTable";

    private int mBackgroundColor = Color.BLACK;
    private int mForegroundColor = Color.WHITE;
    private int mBrightness = MAX_BRIGHTNESS;

    private List<Integer> mForegroundColors;

    private LEDDotColor()
    {
        mBackgroundColor = Color.BLACK;
        mForegroundColor = Color.WHITE;
        mBrightness = MAX_BRIGHTNESS;

        mForegroundColors = new ArrayList<Integer>();

        initForegroundColorTable();
    }

    // singleton
    public static LEDDotColor getInstance()
    {
        if(mInstance == null)
            mInstance = new LEDDotColor();

        return mInstance;
    }

    private void initForegroundColorTable()
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        mForegroundColors.clear();

        // With an opaque foreground, 255 / 7 is 36 in integer division, so level 3 uses alpha 108
        // and level 6 uses 216, level 7 is forced to 255 and level 0 gives the plain background.
        for(int index = 0; index <= MAX_BRIGHTNESS; ++index)
        {
            canvas.drawColor(mBackgroundColor);

            // alpha
            int alpha = (index == MAX_BRIGHTNESS) ? 255 : index * (Color.alpha(mForegroundColor) / MAX_BRIGHTNESS);
            // Moving the value into the top byte lets Color.alpha on the next line read the same
            // value back.
            alpha <<= 24;

            // new color
            int set32bitColor = Color.argb(Color.alpha(alpha), Color.red(this.mForegroundColor), Color.green(this.mForegroundColor), Color.blue(this.mForegroundColor));
            canvas.drawColor(set32bitColor);

            // pixel data
            int color32 = bitmap.getPixel(1, 1);

            // table list
            mForegroundColors.add(color32);
        }

        if(!bitmap.isRecycled())
            bitmap.recycle();
    }

    public void setBrightness(int brightness)
    {
        this.mBrightness = brightness;
    }

    public int getBrightnesss()
    {
        return this.mBrightness;
    }

    public int getBackgroundColor()
    {
        return this.mBackgroundColor;
    }

    public int getForegroundColor()
    {
        return this.mForegroundColor;
    }

    /**
     * The argument indexes the table directly, so only 0 to MAX_BRIGHTNESS are valid; the stored
     * mBrightness is not used here.
     */
    public int brightnessToColor32(int brightness)
    {
        return mForegroundColors.get(brightness);
    }

    public void changeColors(int backColor,  int foreColor)
    {
        if(mBackgroundColor != backColor || mForegroundColor != foreColor)
        {
            mBackgroundColor = backColor;
            mForegroundColor = foreColor;

            initForegroundColorTable();
        }
    }

    public void changeForegroundColor(int foreColor)
    {
        if(mForegroundColor != foreColor)
        {
            mForegroundColor = foreColor;

            initForegroundColorTable();
        }
    }
}
