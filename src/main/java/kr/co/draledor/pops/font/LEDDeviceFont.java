/*
 * Widths come from the length and lead byte of the KSSM encoding, and matrices are drawn on first
 * request and then cached. getFontLEDMatrix maps the code to what the device shows, takes that
 * code's width, and draws the glyph only when the static cache lacks it, so all instances share
 * the glyphs.
 */
package kr.co.draledor.pops.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseArray;

import kr.co.draledor.pops.util.KSSMCodeEncoding;

/**
 * The LED font with the device's metrics, for previews and width checks: the device draws the
 * text it gets (KSSM) with its own font. Each glyph is drawn once from the phone's typeface into
 * a 12-dot-high matrix, its last column left blank as the gap to the next glyph. Characters
 * that KSSM can't carry are shown as '?', as the device shows them.
 */
public class LEDDeviceFont extends LEDFont {
	private static final int FONT_HEIGHT = 12;
	private static final int HALF_WIDTH = 6;
	private static final int FULL_WIDTH = 12;

	/**
	 * Keyed by the mapped code and never cleared, so all unsupported characters share one '?'
	 * entry; guarded by synchronizing on itself.
	 */
	private static final SparseArray<boolean[][]> sGlyphs = new SparseArray<boolean[][]>();

	/** Maps a code point to the one the device shows: '?' for what KSSM can't carry. */
	private static int toDeviceCode(int fontCode) {
		byte[] kssm = KSSMCodeEncoding.UnicodeToKSSM(fontCode);
		// A real '?' also encodes to a lone '?' and maps to itself.
		return (kssm.length == 1 && kssm[0] == '?') ? '?' : fontCode;
	}

	@Override
	public byte[] getFontData(int fontCode) {
		return KSSMCodeEncoding.UnicodeToKSSM(fontCode);
	}

	@Override
	public boolean[][] getFontLEDMatrix(int fontCode) {
		int code = toDeviceCode(fontCode);
		synchronized (sGlyphs) {
			boolean[][] matrix = sGlyphs.get(code);
			if (matrix == null) {
				// The width is taken from the mapped code, so an unsupported full-width character
				// is drawn at the half width of '?'.
				matrix = drawGlyph(code, getFontWidth(code));
				sGlyphs.put(code, matrix);
			}
			return matrix;
		}
	}

	private static boolean[][] drawGlyph(int code, int width) {
		Bitmap bitmap = Bitmap.createBitmap(width, FONT_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setColor(0xFFFFFFFF);
		paint.setTextSize(FONT_HEIGHT);
		paint.setTextAlign(Paint.Align.CENTER);
		float baseline;
		if (width == HALF_WIDTH) {
			// Monospace narrowed to 5 dots: capitals take rows 0-8, descenders rows 9-11.
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setTextScaleX(0.75f);
			baseline = 9;
		} else {
			// 11 x 11 dots; Hangul comes from the system's fallback CJK font.
			paint.setTypeface(Typeface.DEFAULT);
			baseline = 10;
		}
		// Centred on (width - 1) / 2, the middle of the columns the loop keeps: 2.5 for width 6,
		// 5.5 for width 12.
		canvas.drawText(new String(Character.toChars(code)), (width - 1) / 2f, baseline, paint);

		boolean[][] matrix = new boolean[FONT_HEIGHT][width];
		for (int h = 0; h < FONT_HEIGHT; h++) {
			for (int w = 0; w < width - 1; w++) {
				// A pixel is lit when its alpha is at least 0x80, half coverage.
				matrix[h][w] = (bitmap.getPixel(w, h) >>> 24) >= 0x80;
			}
		}
		bitmap.recycle();
		return matrix;
	}

	@Override
	public int getFontWidth(int fontCode) {
		// For example 'A' encodes to one byte and is 6 wide, while a Hangul syllable encoding to
		// two bytes whose first is not FE is 12 wide.
		byte[] kssm = getFontData(fontCode);
		// One byte is ASCII and FE xx is Latin-1; both are half width.
		return (kssm.length == 1 || kssm[0] == (byte) 0xFE) ? HALF_WIDTH : FULL_WIDTH;
	}

	@Override
	public int getFontHeight(int fontCode) {
		return FONT_HEIGHT;
	}

	@Override
	public int getMeasureTextWidth(String text) {
		int width = 0;
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				width += getFontWidth(text.codePointAt(i));
			}
		}
		return width;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
}
