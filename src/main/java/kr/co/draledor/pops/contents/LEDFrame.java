/*
 * Holds a column-by-row grid of LEDDot objects (12 columns by 26 rows by default) and converts it
 * to and from packed 4-bit bytes, a string of '0'/'1' characters, JSON text, a Parcel and a
 * content-provider row. Raw bytes from a provider row are decoded by applyRawData, and JSON text
 * goes through parseJson into setDotsByString. The reverse paths are frameToRawLEDFrameData and
 * makeJson, which uses getDotsAsString. The matrix is indexed [col][row], and every loop takes its
 * bounds from mCol and mRow, so those two fields must always match the array's dimensions. Frame
 * brightness has to be set before dots are switched on by string, reverse or reset, because those
 * calls copy the stored value into the dots at that moment.
 */
package kr.co.draledor.pops.contents;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import kr.co.draledor.pops.provider.POPSContract;

import org.json.JSONException;
import org.json.JSONObject;

public final class LEDFrame implements Cloneable, Parcelable {
	private static final String TAG = "LEDFrame";

	/**
	 * parseJson accepts only this exact version string, and makeJson always writes it, so the two
	 * stay compatible.
	 */
	private static final String FILE_FORMAT_VERSION = "pops 1.0";
	private static final String TYPE_FRAME_ANI = "frame_ani";
	private static final String TYPE_FRAME = "frame";
	private static final String JSON_FIELD_VERSION = "version";
	private static final String JSON_FIELD_TYPE = "type";
	private static final String JSON_FIELD_SPEED = "speed";
	private static final String JSON_FIELD_BRIGHT = "bright";
	private static final String JSON_FIELD_FRAMES = "frames";
	private static final String JSON_FIELD_NAME = "name";
	private static final String JSON_FIELD_FRAME = "frame";
	private static final String JSON_FIELD_FRAME_DATA = "frame_data";
	private static final String JSON_FIELD_FRAME_ORDER = "order";
	private static final String JSON_FIELD_PATTERN = "pattern";
	private static final int INDENT_SIZE = 4; // json print 시 사용되는 indent
												// size

	private LEDDot[][] mDotMatrix;
	/**
	 * mCol is the first array dimension and mRow the second, so a frame built with (col, row) =
	 * (12, 26) has mDotMatrix.length == 12.
	 */
	private int mRow;
	private int mCol;
	private String mName;
	/**
	 * Holds the value that dots receive when they are switched on by setDotsByString or reverse.
	 * equals also compares it.
	 */
	private int mFrameWholeBrightness;

	/**
	 * Default size is 12 columns by 26 rows, the same size that rawLEDFrameDataToLEDFrame(byte[])
	 * and getFrameByUri assume.
	 */
	public LEDFrame() {
		mRow = 26;
		mCol = 12;
		mFrameWholeBrightness = LEDDot.MAX_LED_BRIGHTNESS;

		init();
	}

	/**
	 * The column count comes first in the arguments, even though the fields are set row first.
	 */
	public LEDFrame(int col, int row) {
		mRow = row;
		mCol = col;
		mFrameWholeBrightness = LEDDot.MAX_LED_BRIGHTNESS;

		init();
	}

	/**
	 * Replaces the whole matrix with new dots that are disabled and have brightness 0. Each dot
	 * gets Point(row, col), so x is the row index and y is the column index. Dot objects handed
	 * out earlier are no longer part of the frame.
	 */
	private void init() {
		mDotMatrix = new LEDDot[mCol][mRow];
		
		for (int i=0; i<mCol; i++){
			for(int j=0; j<mRow; j++){							
				mDotMatrix[i][j] = new LEDDot(false, false, new Point(j, i), 0);
			}
		}
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public int getRow() {
        return mRow;
    }

    public int getCol() {
        return mCol;
    }

    /**
     * Scans rows from last to first and returns the first row index that has any enabled dot. The
     * result is 0 both when nothing is enabled and when only row 0 has enabled dots.
     */
    public int getEnabledDotMaxRowDepth() {
        int depth = 0;
        
        for (int i=mRow-1; i>=0; i--){
            for (int j=0; j<mCol; j++){
                if (mDotMatrix[j][i].isEnabled() ){
                    depth = i;
                    return depth;
                }
            }
        }

        return depth;
    }

    /**
     * Works like the row scan but over columns: the highest column with an enabled dot, or 0 when
     * none is enabled.
     */
    public int getEnabledDotMaxColDepth() {
        int depth = 0;

        for (int i=mCol-1; i>=0; i--){
            for (int j=0; j<mRow; j++){
                if (mDotMatrix[i][j].isEnabled() ){
                    depth = i;
                    return depth;
                }
            }
        }

        return depth;
    }

    /**
     * There is no bounds check. An index outside 0..mCol-1 or 0..mRow-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public LEDDot getDot(int col, int row) throws ArrayIndexOutOfBoundsException{
        return mDotMatrix[col][row];
    }

    /**
     * Returns the live array, so edits made through it change this frame directly.
     */
    public LEDDot[][] getDotMatrix() {
        return mDotMatrix;
    }

    /**
     * Stores the reference as given without updating mRow or mCol, so the caller must pass an
     * array with the same dimensions.
     */
    public void setDotMatrix(LEDDot[][] matrix) {
        mDotMatrix = matrix;
    }

    /**
     * Returns true only when no dot is enabled. A frame with zero rows or columns also returns
     * true.
     */
    public boolean isAllDotDisabled(){
    	for (int i=0; i<mCol; i++){
    		for (int j=0; j<mRow; j++){
                if (mDotMatrix[i][j].isEnabled()){
                    return false;
                }
    		}  
    	}

        return true;
    }

    /**
     * Decodes packed nibbles into this frame. Each column uses ceil(rows/2) bytes: even rows go in
     * the high nibble and odd rows in the low nibble. For 12x26 that is 13 bytes per column and
     * 156 in total. For example, dot (col 1, row 3) is the low nibble of byte 13+1 = 14.
     */
    public void applyRawData(byte[] frameData) {
    	// 초기화
        init();

        // Computes ceil(rows/2). For 26 rows, 104 % 8 == 0 gives 13 bytes. For 5 rows, 20 % 8 == 4
        // gives 20/8+1 = 3 bytes.
        int LED_DATA_ROW_SIZE = 0;
        if (getRow() * 4 % 8 == 0) { // 2개의 dot을 1byte에 담을 수 있도록 한다
            LED_DATA_ROW_SIZE = getRow() * 4 / 8;
        } else {
            LED_DATA_ROW_SIZE = getRow() * 4 / 8 + 1;
        }
        int LED_DATA_COL_SIZE = getCol(); // col
        int LED_DATA_SIZE = LED_DATA_ROW_SIZE * LED_DATA_COL_SIZE;

        // Any bytes past LED_DATA_SIZE are ignored.
        if (frameData == null || (frameData != null && frameData.length < LED_DATA_SIZE)) {
            return;
        }

        int index = 0;
        try {
            LEDDot dot = null;
            int brightness;
            boolean bHigh = false;

            final int colCount = getCol();
            final int rowCount = getRow();
            for (int col = 0; col < colCount; col++) {
                for (int row = 0; row < rowCount; row++) {
                    dot = getDot(col, row); // dotID

                    // 2개의 dot정보를 1byte에 저장하기 때문에 짝수일때는 index를 증가시키지 않고
                    // 홀수일 때는 index를 증가하여 처리하도록 한다.
                    bHigh = (row % 2 == 0) ? true : false;

                    if (bHigh == true) {
                        // Masking with 0xf0 before the shift drops the sign extension of a
                        // negative byte, so the result stays in 0..15.
                        brightness = (frameData[index] & 0xf0) >> 4; // 상위 4비트
                    } else {
                        brightness = frameData[index] & 0x000f; // 하위 4비트
                    }

                    // A nibble of 0, or one above MAX_LED_BRIGHTNESS (a nibble can reach 15),
                    // leaves the dot disabled.
                    if (brightness > 0 && brightness <= LEDDot.MAX_LED_BRIGHTNESS) {
                        dot.setEnable(true);
                        dot.setBrightness(brightness);
                    } else {
                        dot.setEnable(false);
                    }

                    if (bHigh == false) {
                        // row가 홀수일때만 증가시킨다.
                        index++;
                    }
                }
                // row 개수가 홀수이면 마지막 하위 4비트는 비워두고 다음 byte로 넘어간다.
                if (bHigh == true) {
                    // With 5 rows, row 4 ends on a high nibble, so this step moves from byte 2 to
                    // byte 3, where the next column starts.
                    index++;
                }

            }

        } catch (Exception e) {
            // Errors are only printed, so a frame decoded partway is left as it is.
            e.printStackTrace();
        }
    }

    /**
     * Inverse of applyRawData with the same layout. Returns null for a null frame or a zero size.
     * The new array starts zeroed, so disabled dots and dots with out-of-range brightness stay 0.
     */
    public static byte[] frameToRawLEDFrameData(LEDFrame frame) {
        byte[] ret = null;
        if (frame == null) {
            return ret;
        }

        int LED_DATA_ROW_SIZE = 0;
        if (frame.getRow() * 4 % 8 == 0) { // 2개의 dot을 1byte에 담을 수 있도록 한다
            LED_DATA_ROW_SIZE = frame.getRow() * 4 / 8;
        } else {
            LED_DATA_ROW_SIZE = frame.getRow() * 4 / 8 + 1;
        }
        int LED_DATA_COL_SIZE = frame.getCol(); // col
        int LED_DATA_SIZE = LED_DATA_ROW_SIZE * LED_DATA_COL_SIZE;

        if (LED_DATA_SIZE > 0) {
            ret = new byte[LED_DATA_SIZE];
        } else {
            return ret;
        }

        int index = 0;
        try {
            LEDDot dot = null;
            int brightness;
            boolean bHigh = false;

            final int colCount = frame.getCol();
            final int rowCount = frame.getRow();
            for (int col = 0; col < colCount; col++) {
                for (int row = 0; row < rowCount; row++) {
                    dot = frame.getDot(col, row); // dotID
                    brightness = dot.getBrightness();

                    // 2개의 dot정보를 1byte에 저장하기 때문에 짝수일때일 index를 증가시키지 않고
                    // 홀수일 때는 index를 증가하여 처리하도록 한다.
                    bHigh = (row % 2 == 0) ? true : false;

                    // OR-ing works because each nibble of a fresh zero byte is written at most
                    // once.
                    if (dot.isEnabled() && brightness > 0 && brightness <= LEDDot.MAX_LED_BRIGHTNESS) {
                        // 밝기 정보셋팅(1~7)
                        ret[index] |= (bHigh == true) ? (byte) (((brightness & 0x000f) << 4)) : (byte) (brightness & 0x000f);
                    }
                    if (bHigh == false) {
                        // row가 홀수일때만 증가시킨다.
                        index++;
                    }
                }
                // row 개수가 홀수이면 마지막 하위 4비트는 비워두고 다음 byte로 넘어간다.
                if (bHigh == true) {
                    index++;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Uses the 12-column, 26-row default, the same as the no-argument constructor.
     */
    public static LEDFrame rawLEDFrameDataToLEDFrame(byte[] rawLEDFrameData){
        return LEDFrame.rawLEDFrameDataToLEDFrame(12, 26, rawLEDFrameData);
    }

    /**
     * Decodes like applyRawData but into a new frame. It returns null when the data is null or
     * shorter than ceil(row/2)*col bytes, for example shorter than 156 bytes for 12x26.
     */
    public static LEDFrame rawLEDFrameDataToLEDFrame(int col, int row, byte[] rawLEDFrameData){
        int LED_DATA_ROW_SIZE = 0;
        if (row * 4 % 8 == 0) { // 2개의 dot을 1byte에 담을 수 있도록 한다
            LED_DATA_ROW_SIZE = row * 4 / 8;
        } else {
            LED_DATA_ROW_SIZE =row * 4 / 8 + 1;
        }
        int LED_DATA_COL_SIZE = col; // col
        int LED_DATA_SIZE = LED_DATA_ROW_SIZE * LED_DATA_COL_SIZE;
        LEDFrame ledFrame = null;
        if (rawLEDFrameData == null || (rawLEDFrameData != null && rawLEDFrameData.length < LED_DATA_SIZE)) {
            return  ledFrame;
        }

        ledFrame = new LEDFrame(col, row);        
        
        int index = 0;
        try {
            LEDDot dot = null;
            int brightness;
            boolean bHigh = false;

            final int colCount = ledFrame.getCol();
            final int rowCount = ledFrame.getRow();
            for (int col_i = 0; col_i < colCount; col_i++) {
                for (int row_i = 0; row_i < rowCount; row_i++) {
                    dot = ledFrame.getDot(col_i, row_i); // dotID

                    // 2개의 dot정보를 1byte에 저장하기 때문에 짝수일때는 index를 증가시키지 않고
                    // 홀수일 때는 index를 증가하여 처리하도록 한다.
                    bHigh = (row_i % 2 == 0) ? true : false;

                    if (bHigh == true) {
                        brightness = (rawLEDFrameData[index] & 0xf0) >> 4; // 상위 4비트
                    } else {
                        brightness = rawLEDFrameData[index] & 0x000f; // 하위 4비트
                    }

                    if (brightness > 0 && brightness <= LEDDot.MAX_LED_BRIGHTNESS) {
                        dot.setEnable(true);
                        dot.setBrightness(brightness);
                    } else {
                        dot.setEnable(false);
                    }

                    if (bHigh == false) {
                        // row가 홀수일때만 증가시킨다.
                        index++;
                    }
                }
                // row 개수가 홀수이면 마지막 하위 4비트는 비워두고 다음 byte로 넘어간다.
                if (bHigh == true) {
                    index++;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
       
        return ledFrame;
    }    

    public int getFrameWholeBrightness() {
        return mFrameWholeBrightness;
    }

    /**
     * Stores the value and applies it only to dots that are enabled now. Disabled dots keep their
     * own brightness until something switches them on.
     */
    public void setFrameWholeBrightness(int brightness) {
        mFrameWholeBrightness = brightness;

        for (int col = 0; col < getCol(); col++) {
            for (int row = 0; row < getRow(); row++) {
                LEDDot dot = getDot(col, row);

                if (dot != null && dot.isEnabled()) {
                    dot.setBrightness(mFrameWholeBrightness);
                }
            }
        }
    }

    /**
     * Changes only the enabled flag. Per-dot brightness and mFrameWholeBrightness stay unchanged.
     */
    public void resetFrame(boolean f) {
        for (int col = 0; col < getCol(); col++) {
            for (int row = 0; row < getRow(); row++) {
                LEDDot dot = getDot(col, row);
                if (dot != null) {
                    dot.setEnable(f);
                }
            }
        }
    }

    /**
     * Writes the brightness into every dot, including dots being disabled, and also stores it as
     * the frame value.
     */
    public void resetFrame(boolean f, int brightness) {
        mFrameWholeBrightness = brightness;
        for (int col = 0; col < getCol(); col++) {
            for (int row = 0; row < getRow(); row++) {
                LEDDot dot = getDot(col, row);
                if (dot != null) {
                    dot.setEnable(f);
                    dot.setBrightness(brightness);
                }
            }
        }
    }

    /**
     * Same as the two-argument form, but also sets the blink flag on every dot.
     */
    public void resetFrame(boolean f, boolean fblink, int brightness) {
        mFrameWholeBrightness = brightness;
        for (int col = 0; col < getCol(); col++) {
            for (int row = 0; row < getRow(); row++) {
                LEDDot dot = getDot(col, row);
                if (dot != null) {
                    dot.setEnable(f);
                    dot.setEnableBlink(fblink);
                    dot.setBrightness(brightness);
                }
            }
        }
    }    

    /**
     * Enabled dots are switched off and keep their brightness. Disabled dots are switched on at
     * the stored frame brightness, not at their previous value.
     */
    public void reverse() {
        final int brightness = mFrameWholeBrightness;
        for (int col = 0; col < getCol(); col++) {
            for (int row = 0; row < getRow(); row++) {
                LEDDot dot = getDot(col, row);
                if (dot.isEnabled()) {
                    dot.setEnable(false);
                } else {
                    dot.setEnable(true);
                    dot.setBrightness(brightness);
                }
            }
        }
    }

    /**
     * Expects exactly mCol*mRow characters, read column by column with rows inside. A string of
     * the wrong length changes nothing. A null string throws NullPointerException at length(). For
     * 12x26 the string has 312 characters, and index 26 is column 1, row 0.
     */
    public void setDotsByString(String dotsData) {
        if (dotsData.length() != mCol * mRow) {
            return;
        }
        
        // maxDisplayColSize holds the row count and maxDisplayRowSize the column count. The outer
        // loop still walks columns.
        int maxDisplayColSize = mRow;        
        int maxDisplayRowSize = mCol;

        int index = 0;
        for (int col = 0; col < maxDisplayRowSize; col++) {
            for (int row = 0; row < maxDisplayColSize; row++) {
                // Only '1' enables a dot at frame brightness. Any other character disables it and
                // sets its brightness to 0.
                final boolean f = (dotsData.toCharArray()[index++] == '1') ? true : false;
                mDotMatrix[col][row].setEnable(f);
                if (f ) {
                    mDotMatrix[col][row].setBrightness(mFrameWholeBrightness);
                }else {
                    mDotMatrix[col][row].setBrightness(0);
                }

            }
        }
    }

    /**
     * Produces the layout setDotsByString reads, so a round trip keeps the enabled flags but not
     * the per-dot brightness.
     */
    public String getDotsAsString() {
        final int maxDisplayColSize = mRow;
        final int maxDisplayRowSize = mCol;
        char[] arrChar = new char[mRow * mCol];
        int index = 0;
        
        for (int col = 0; col < maxDisplayRowSize; col++) {
            for (int row = 0; row < maxDisplayColSize; row++) {
                final char c = (mDotMatrix[col][row].isEnabled()) ? '1' : '0';
                arrChar[index++] = c;
            }
        }

        return String.valueOf(arrChar);
    }

	/**
	 * super.clone copies name, size and brightness. The matrix is then rebuilt from LEDDot.clone
	 * so the two frames do not share dot objects.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		LEDFrame ret = (LEDFrame) super.clone();
		ret.mDotMatrix = new LEDDot[getCol()][getRow()];
		for (int i=0; i<getCol(); i++){
			for(int j=0; j<getRow(); j++){		              
				ret.mDotMatrix[i][j] = (LEDDot)mDotMatrix[i][j].clone();
			}
		}	
		return ret;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes name, row count, column count, brightness, then one LEDDot array per column. The
	 * private Parcel constructor reads them in exactly this order, so both must change together.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeInt(mRow);
		dest.writeInt(mCol);
		dest.writeInt(mFrameWholeBrightness);

		for (int i=0; i<mCol; i++){
            dest.writeParcelableArray(mDotMatrix[i], 0);
        }
	}
	
    public static final Parcelable.Creator<LEDFrame> CREATOR = new Parcelable.Creator<LEDFrame>() {
        public LEDFrame createFromParcel(Parcel in) {
            return new LEDFrame(in);
        }

        public LEDFrame[] newArray(int size) {
            return new LEDFrame[size];
        }
    };

    /**
     * Reads fields in the write order, then builds each column from one parcelable array and casts
     * each element to LEDDot.
     */
    private LEDFrame(Parcel in) {
        mName = in.readString();
        mRow = in.readInt();
        mCol = in.readInt();
        mFrameWholeBrightness = in.readInt();
        mDotMatrix = new LEDDot[getCol()][getRow()];
        

        // matrix
        for (int col=0; col<getCol(); col++){
	        Object[] o = in.readParcelableArray(LEDDot.class.getClassLoader());
	        for (int row=0; row<getRow(); row++){
	        	mDotMatrix[col][row] = (LEDDot)o[row];
	        }	        
        }               
    }

    /**
     * Two frames are equal when brightness, size and every enabled flag match. Name, per-dot
     * brightness and blink are not compared.
     */
    @Override
    public boolean equals(Object o) {
    	boolean ret = false;
    	if (o instanceof LEDFrame)
    	{
    		LEDFrame f = (LEDFrame)o;
    		if (f.getFrameWholeBrightness() == mFrameWholeBrightness && mCol == f.getCol() && mRow == f.getRow()){
    			LEDDot[][] matrix = f.getDotMatrix();
    			for (int col=0; col<mCol; col++){
    				for (int row=0; row<mRow; row++){
    					if (matrix[col][row].isEnabled() != mDotMatrix[col][row].isEnabled())
    					{
    						return ret;
    					}
    				}
    			}
    			return true;
    		}
    	}
    	
    	return ret;
    }

    /**
     * Uses only the first row of the query result, reading the columns name, whole_brightness and
     * frame_data into a default 12x26 frame. Brightness is set before applyRawData, which rebuilds
     * the dots, so decoded dots take their brightness from the blob nibbles. Returns null when the
     * cursor is null or empty. The cursor is closed in every case.
     */
    public static LEDFrame getFrameByUri(Context context, Uri uri){

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        LEDFrame frame = null;
        try {
            if (cursor != null && cursor.moveToFirst())
            {
                String name= cursor.getString(cursor.getColumnIndex("name"));
                int brightness = cursor.getInt(cursor.getColumnIndex("whole_brightness"));
                byte[] frame_data = cursor.getBlob(cursor.getColumnIndex("frame_data"));

                frame = new LEDFrame();
                frame.setName(name);
                frame.setFrameWholeBrightness(brightness);
                frame.applyRawData(frame_data);
            }
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return frame;
    }

    public static LEDFrame getFrameById(Context context, long itemId){        
        Uri uri = LEDFrame.getFrameUri(itemId);
        return LEDFrame.getFrameByUri(context, uri);
    }

    /**
     * -1 is rejected with IllegalArgumentException. Any other id is appended to the content URI of
     * POPSContract.LEDFrame.
     */
    public static Uri getFrameUri(long itemId){
        if (itemId == -1L) {
            throw new IllegalArgumentException("Position not in list bounds");
        }
        Uri uri = POPSContract.LEDFrame.CONTENT_URI;
        uri = ContentUris.withAppendedId(uri, itemId);

        return uri;
    }

    /**
     * If the asset cannot be opened, returns an empty default frame rather than null. Otherwise
     * returns whatever the stream parse gives, which can be null.
     */
    public static LEDFrame parseJson(Context context, String assetFileName){
        InputStream stream = null;
        try {
            stream = context.getAssets().open(assetFileName);
        } catch (IOException e) {
            e.printStackTrace();
            LEDFrame f = new LEDFrame();
            return f;
        }

        LEDFrame frame = parseJson(stream);

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return frame;
    }

    /**
     * Joins lines without separators, which leaves JSON structure intact. After a read error the
     * text read so far is still parsed. The reader, and with it the stream, is closed in finally.
     */
    public static LEDFrame parseJson(InputStream is) {
        StringBuilder sb = new StringBuilder();

        // open and read the file into a StringBuilder
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {

            String line = null;

            while ((line = br.readLine()) != null) {

                sb.append(line);

            }

        } catch (IOException ex) {

            ex.printStackTrace();

        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return parseJson(sb.toString());
    }

    /**
     * Requires version "pops 1.0", type "frame", a name, and a "frame" object with "bright" and
     * "frame_data". Any mismatch or JSONException returns null. Brightness is set before
     * setDotsByString so that '1' dots take it. A frame_data string of the wrong length returns a
     * non-null frame with every dot disabled.
     */
    public static LEDFrame parseJson(String jsonStr) {
        LEDFrame frame = new LEDFrame();

        try {
            JSONObject obj = new JSONObject(jsonStr);

            String version = obj.getString(JSON_FIELD_VERSION);
            String name = obj.getString(JSON_FIELD_NAME);
            String type = obj.getString(JSON_FIELD_TYPE);

            if (!FILE_FORMAT_VERSION.equals(version)) {
                Log.w(TAG, "invalid format version:"+version);
                frame = null;
            }else if (!TYPE_FRAME.equals(type)) {
                Log.w(TAG, "invalid type:"+type);
                frame = null;
            }else {
                JSONObject oFrame = obj.getJSONObject(JSON_FIELD_FRAME);
                int bright = oFrame.getInt(JSON_FIELD_BRIGHT);
                String data = oFrame.getString(JSON_FIELD_FRAME_DATA);

                frame.setFrameWholeBrightness(bright);
                frame.setDotsByString(data);
                frame.setName(name);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            frame = null;
        }

        return frame;
    }

    /**
     * Writes the structure parseJson reads, indented by INDENT_SIZE. A null frame or a
     * JSONException returns an empty string.
     */
    public static String makeJson(LEDFrame frame) {
        String strJson = "";
        if (frame == null) {
            Log.w(TAG, "makeJson: frame is null");
        }else {
            JSONObject obj = new JSONObject();
            try {
                obj.put(JSON_FIELD_VERSION, FILE_FORMAT_VERSION);
                obj.put(JSON_FIELD_TYPE, TYPE_FRAME);
                obj.put(JSON_FIELD_NAME, frame.getName());

                JSONObject oFrame = new JSONObject();
                oFrame.put(JSON_FIELD_BRIGHT, frame.getFrameWholeBrightness());
                oFrame.put(JSON_FIELD_FRAME_DATA, frame.getDotsAsString());

                obj.put(JSON_FIELD_FRAME, oFrame);

                strJson = obj.toString(INDENT_SIZE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return strJson;
    }
}
