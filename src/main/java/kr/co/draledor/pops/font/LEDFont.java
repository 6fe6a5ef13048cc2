/*
 * Defines the font contract for rendering character codes as LED dot matrices and measuring text
 * width.
 */
package kr.co.draledor.pops.font;

public abstract class LEDFont {
	
	public static final String TAG = "LEDFont";
	public static final int FONT_TYPE_DEFAULT = 0;
	
	
	/**
	 * The type argument is ignored; each call creates a new LEDDeviceFont.
	 */
	public static LEDFont getFont(int type){ 
		LEDFont oLEDFont = new LEDDeviceFont();
		return oLEDFont; 
	}
	
	public abstract byte[] getFontData(int fontCode);
	public abstract boolean[][] getFontLEDMatrix(int fontCode);
	public abstract int getFontWidth(int fontCode);
	public abstract int getFontHeight(int fontCode);
	public abstract int getMeasureTextWidth(String text);
	public abstract boolean	isAvailable();
}
