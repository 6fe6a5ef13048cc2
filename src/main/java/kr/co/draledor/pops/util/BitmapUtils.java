package kr.co.draledor.pops.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.player.LEDDotBitmapCache;
import kr.co.draledor.pops.player.LEDFrameDrawer;

public class BitmapUtils
{
    public static final String TAG = "BitmapUtil";

    /**
     * 비트맵을 바이트 배열로 변환하는 메서드 이다.
     * @param bitmap 비트맵
     * @return byte[]
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap)
    {
        // A null bitmap yields null, not an empty array.
        byte[] array = null;

        if (bitmap != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // PNG is lossless, so the quality value 100 is ignored and transparency survives a
            // round trip through byteArrayToBitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            array = stream.toByteArray();

            try
            {
                // Closing a ByteArrayOutputStream has no effect, and the bytes have already been
                // copied out.
                stream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return array;
    }

    /**
     * 비트맵을 스케일을 변경하는 메서드 이다.
     * @param bitmap 스케일을 변경할 비트맵
     * @param toWidth 결과 비트맵 너비
     * @param toHeight 결과 비트맵 높이
     * @return 스케일이 변경된 비트맵
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int toWidth, int toHeight)
    {
        Bitmap bitmapScaled = null;

        if (bitmap != null)
        {
            // Each scale factor is the target size divided by the source size. For example, 260 px
            // to 130 px gives 0.5. A null bitmap yields null.
            float scaleX = (float) toWidth / bitmap.getWidth();
            float scaleY = (float) toHeight / bitmap.getHeight();

            Matrix m = new Matrix();
            m.setScale (scaleX, scaleY);
            // Filtering is off, so pixels are not smoothed and the dot edges stay sharp.
            bitmapScaled = Bitmap.createBitmap (bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), m, false);
        }

        return bitmapScaled;
    }

    /**
     * 바이트 배열을 비트맵으로 변환해주는 메서드 이다.
     * @param array 비트맵으로 변환할 바이트 배열
     * @return 바이트 배열로부터 생성된 비트맵
     */
    public static Bitmap byteArrayToBitmap(byte[] array)
    {
        Bitmap bitmap = null;

        // Returns null for null input, and also when the bytes cannot be decoded.
        if (array != null)
            bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);

        return bitmap;
    }

    /**
     * LED Frame을 특정 Scale로 만들어주는 Method
     * @param frame LED Frame
     *
     * @return Bitmap(Scale이 적용된 LED 영역의 Bitmap)
     */
    public static Bitmap getScaledLEDFrameBitmap(LEDFrame frame, int Width, int Height)
    {

        // A background color of 0 is fully transparent.
        return getScaledLEDFrameBitmap(frame, Width, Height, 0);

    }

    public static Bitmap getScaledLEDFrameBitmap(LEDFrame frame, int Width, int Height, LEDDotBitmapCache dotBitmapCache)
    {

        return getScaledLEDFrameBitmap(frame, Width, Height, 0, dotBitmapCache);

    }

    public static Bitmap getScaledLEDFrameBitmap(LEDFrame frame, int Width, int Height, int bgColor, LEDDotBitmapCache dotBitmapCache)
    {
        Bitmap bitmap = null;

        if (frame != null)
        {
            // The frame is first drawn at a fixed 10 px per dot in the brightness style and then
            // scaled, so the output size depends only on Width and Height.
            int dotWidth = 10, dotHeight = 10;
            int cols = frame.getCol();
            int rows = frame.getRow();
            int stageWidth = rows * dotWidth;
            int stageHeight = cols * dotHeight;
            int drawStyle = LEDFrameDrawer.DRAW_STYLE_BRIGHTNESS_RECT;

            Bitmap temp = Bitmap.createBitmap(stageWidth, stageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(temp);

            LEDFrameDrawer drawer = new LEDFrameDrawer(frame, stageWidth, stageHeight, dotWidth, dotHeight, drawStyle, dotBitmapCache);
            drawer.draw(canvas, false);

            Bitmap scaledTemp = scaleBitmap(temp, Width, Height);

            // The unscaled image is not used after scaling, and recycling it frees its pixel
            // memory right away.
            if (temp != null && !temp.isRecycled())
                temp.recycle();

            if (scaledTemp != null)
            {
                // 배경색 위에 스케일된 프레임을 그린다.
                bitmap = Bitmap.createBitmap(scaledTemp.getWidth(), scaledTemp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas bgcanvas = new Canvas(bitmap);
                // The background is filled first, so transparent areas of the scaled frame show
                // bgColor.
                bgcanvas.drawColor(bgColor);
                bgcanvas.drawBitmap(scaledTemp, 0, 0, null);

                if (scaledTemp != null && !scaledTemp.isRecycled())
                    scaledTemp.recycle();

            }
        }

        return bitmap;

    }

    public static Bitmap getScaledLEDFrameBitmap(LEDFrame frame, int Width, int Height, int bgColor)
    {
        return getScaledLEDFrameBitmap(frame, Width, Height, bgColor, null);
    }
}
