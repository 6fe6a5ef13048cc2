/*
 * Converts LED frame animations between four forms: an in-memory list of at most 50 frames, an
 * Android Parcel, a 53-bytes-per-frame binary blob stored in a content provider, and a versioned
 * JSON document read from assets or streams. Editing methods change the frame list in place. The
 * static converters build a new LEDFrameAnimation and then set its name, playback pattern, speed
 * and loop count from the source. The binary reader and the provider lookup share the fixed 26x12
 * geometry and the 53-byte frame size used by the binary writer.
 */
package kr.co.draledor.pops.contents;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import kr.co.draledor.pops.provider.POPSContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LEDAnimation을 implements 한 LEDFrame의 리스트를 관리하는 컨테이너 클래스
 * 
 */
public final class LEDFrameAnimation extends LEDAnimation implements
		Cloneable, Parcelable {
	
	private static final String TAG = "LEDFrameAnimation";

	public static final int PLAYBACK_SPEED_FAST = 100;
	public static final int PLAYBACK_SPEED_NORMAL = 200;
	public static final int PLAYBACK_SPEED_SLOW = 500;
	public static final int PLAYBACK_SPEED_VERY_FAST = 50;
	public static final int PLAYBACK_SPEED_VERY_SLOW = 1000;

	public static final int MAX_FRAME_COUNT = 50;

	private static final int INDENT_SIZE = 4;
	private static final String FILE_FORMAT_VERSION = "pops 1.0";
	private static final String JSON_FIELD_VERSION = "version";
	private static final String JSON_FIELD_NAME = "name";
	private static final String JSON_FIELD_SPEED = "speed";
	private static final String JSON_FIELD_PATTERN = "pattern";
	private static final String JSON_FIELD_LOOP = "loop";
	private static final String JSON_FIELD_FRAMES = "frames";
	private static final String JSON_FIELD_FRAME = "frame";
	private static final String JSON_FIELD_TYPE = "type";
	private static final String JSON_FIELD_BRIGHT = "bright";
	private static final String JSON_FIELD_FRAME_DATA = "frame_data";
	private static final String JSON_FIELD_FRAME_ORDER = "order";

	private static final String TYPE_FRAME_ANI = "frame_ani";
	private static final String TYPE_FRAME = "frame";

	/**
	 * Holds the frames in playback order. addFrame caps it at MAX_FRAME_COUNT, but insertFrame and
	 * the Parcel constructor add frames without checking that cap.
	 */
	private List<LEDFrame> mFrameList;

	/**
	 * 새로운 애니메이션 생성. 최대 50프레임까지 관리
	 */
	public LEDFrameAnimation() {
		super(26, 12);
		mFrameList = new ArrayList<LEDFrame>();
		init();
	}

	public LEDFrameAnimation(int width, int height) {
		super(width, height);
		mFrameList = new ArrayList<LEDFrame>();
		init();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: width, height, name, pattern,
	 * speed, loop count, then frames. Changing either side alone shifts every later value. init()
	 * is not called because the pattern and speed come from the parcel.
	 */
	private LEDFrameAnimation(Parcel source) {
		super(source.readInt(), source.readInt());
		setName(source.readString());
		setPlaybackPattern(source.readInt());
		setPlaybackSpeed(source.readInt());
		setPlaybackLoopCount(source.readInt());
		mFrameList = new ArrayList<LEDFrame>();
		source.readTypedList(mFrameList, LEDFrame.CREATOR);
	}

	private void init() {
		setPlaybackPattern(PLAYBACK_PATTERN_TRANSITION);
		setPlaybackSpeed(PLAYBACK_SPEED_NORMAL);
	}

	/**
	 * 현재 애니메이션의 가장 마지막에 프레임을 추가한다.
	 * 
	 * @param frame
	 * @return 추가성공시 true, 프레임이 null이거나, 최대 갯수를 초과한 경우는 false
	 */
	public boolean addFrame(LEDFrame frame) {
		boolean result = false;
		if (frame != null) {
			if (mFrameList.size() < MAX_FRAME_COUNT) {
				mFrameList.add(frame);
				result = true;
			}
		}
		return result;		
	}
	
	/**
	 * A null frame is ignored. An index outside 0..size is caught and logged, and nothing is
	 * inserted.
	 */
	public void insertFrame(int index, LEDFrame frame) {
		if(frame != null) {
			try {
				mFrameList.add(index, frame);
			} catch(IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 프레임 갯수 얻기
	 */
	@Override
	public int getFrameCount() {
		return mFrameList.size();
	}

	/**
	 * 위치에 해당하는 프레임 얻기
	 * 
	 * @param index
	 * @return 범위를 벗어난 경우 null
	 */
	@Override
	public LEDFrame getFrame(int index) {
		LEDFrame frame = null;
		try {
			frame = mFrameList.get(index);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return frame;
	}

	/**
	 * An out-of-range index is only logged. A null frame is stored as given, so a later getFrame
	 * at that index returns null.
	 */
	public void replaceFrame(LEDFrame frame, int index) {
		try {
			mFrameList.set(index, frame);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	public void removeFrame(int index) {

		try {
			mFrameList.remove(index);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	public void removeAllFrame() {
		mFrameList.clear();
	}

	@Override
	public int getType() {
		return FRAME_ANIMATION;
	}

	/**
	 * Gives the copy its own list of cloned frames, so editing frames in the copy does not change
	 * this animation.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		LEDFrameAnimation newObj = (LEDFrameAnimation) super.clone();
		newObj.mFrameList = new ArrayList<LEDFrame>();
		for (int i = 0; i < mFrameList.size(); i++) {
			newObj.mFrameList.add((LEDFrame) mFrameList.get(i).clone());
		}
		return newObj;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getWidth());
		dest.writeInt(getHeight());
		dest.writeString(getName());
		dest.writeInt(getPlaybackPattern());
		dest.writeInt(getPlaybackSpeed());
		dest.writeInt(getPlaybackLoopCount());
		dest.writeTypedList(mFrameList);
	}

	/**
	 * 애니메이션을 프레임당 53바이트의 raw 데이터로 변환한다.<br>
	 * 밝기 1바이트, 윗쪽 절반 행의 열 데이터, 아랫쪽 절반 행의 열 데이터 순서
	 * 
	 * @return ani가 null이면 null
	 */
	public static byte[] framesToRawData(LEDFrameAnimation ani) {
		if(ani == null)
			return null;
		int frameCount = ani.getFrameCount();
		// The buffer size is fixed at 53 bytes per frame, which fits a width of 26: 1 brightness
		// byte, 26 upper-half bytes and 26 lower-half bytes.
		byte[] rawData = new byte[frameCount * 53];
		int pos = 0;
		int w = ani.getWidth();
		int h = ani.getHeight();
		int rowCount = h / 2;
		Log.i("DATA", "w:"+w+" h:"+h);
		for (int i = 0; i < frameCount; i++) {
			LEDFrame frame = ani.getFrame(i);
			// frame data
			byte bright = (byte) frame.getFrameWholeBrightness();
			// The frame brightness is cast to a byte, so only its low 8 bits are stored.
			rawData[pos++] = bright;
			for (int k = 0; k < w; k++) {
				// upper half rows, one bit per row
				byte dots = 0;
				for (int j = 0; j < rowCount; j++) {
					if (frame.getDot(j, k).isEnabled()) {
						// Bit j holds row j of column k. With height 12, rows 0 to 5 use bits 0 to
						// 5 of the upper byte.
						dots = (byte)((1 << j) | dots);
					}
				}
				rawData[pos] = dots;
				// lower half rows, stored one block (width bytes) later
				dots = 0;
				for (int j = rowCount; j < h; j++) {
					if (frame.getDot(j, k).isEnabled()) {
						// Lower rows are shifted down by rowCount. For example, row 8 with
						// rowCount 6 sets bit 2.
						dots = (byte)((1 << (j - rowCount)) | dots);
					}
				}
				rawData[pos + w] = dots;
				pos++;
			}
			// Skips the lower-half block that was written ahead at pos + w. With width 26, the
			// first frame's bytes end at index 52 and the next frame starts at 53.
			pos += w;
		}
		return rawData;
	}

	/**
	 * Reverses framesToRawData for a fixed 26x12 grid. Trailing bytes that do not fill a whole
	 * 53-byte frame are ignored. Frames past the 50th are dropped because addFrame rejects them.
	 */
	public static LEDFrameAnimation rawDataToAnimation(String name, byte[] data) {
		int w = 26;
		int h = 12;
		int dotPly = 6;
		int frameCount = data.length / 53;
		int pos = 0;
		int rowCount = h / 2;
		LEDFrameAnimation ani = new LEDFrameAnimation(w, h);
		ani.setName(name);
		Log.i("DATA", "data size:"+data.length+" count:"+frameCount);
		for (int i = 0; i < frameCount; i++) {
			LEDFrame frame = new LEDFrame(h, w);
			// Each enabled dot is also given this frame brightness, so dots read from the blob
			// carry no brightness of their own.
			int bright = data[pos++];
			frame.setFrameWholeBrightness(bright);
			for (int j = 0; j < w; j++) {
				byte dotData1 = data[pos];
				for (int k = 0; k < rowCount; k++) {
					if (((1 << k) & dotData1) > 0) {
						LEDDot dot = frame.getDot(k, j);
						dot.setEnable(true);
						dot.setBrightness(bright);
					}
				}
				byte dotData2 = data[pos + w];
				for (int k = rowCount; k < h; k++) {
					// dotPly is 6, the same as rowCount for height 12, so row k is read from bit k
					// - 6 of the lower byte.
					if (((1 << (k - dotPly)) & dotData2) > 0) {
						LEDDot dot = frame.getDot(k, j);
						dot.setEnable(true);
						dot.setBrightness(bright);
					}
				}
				pos++;
			}
			ani.addFrame(frame);
			pos += w;
		}
		return ani;
	}

	/**
	 * Only the first row of the query is used. The result is null when the cursor is null or
	 * empty. The cursor is closed in the finally block even if decoding throws.
	 */
	public static LEDFrameAnimation getAnimationByUri(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(uri, null, null, null, null);
		LEDFrameAnimation ani = null;
		try {
			if (c != null && c.moveToFirst()) {
				String name = c.getString(c
						.getColumnIndex("name"));
				byte[] aniData = c
						.getBlob(c
								.getColumnIndex("frame_data"));
				// Decodes the frames first, which sets the name, then overwrites the default
				// pattern and speed with the stored columns.
				ani = LEDFrameAnimation.rawDataToAnimation(name, aniData);
				int pattern = c
						.getInt(c
								.getColumnIndex("pattern"));
				ani.setPlaybackPattern(pattern);
				int speed = c.getInt(c
						.getColumnIndex("speed"));
				ani.setPlaybackSpeed(speed);
				int loop = c.getInt(c
						.getColumnIndex("loop"));
				ani.setPlaybackLoopCount(loop);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return ani;
	}

	public static LEDFrameAnimation getAnimationById(Context context, long id) {
		Uri uri = getAnimationUri(id);
		return getAnimationByUri(context, uri);
	}

	/**
	 * Only -1 is rejected, with IllegalArgumentException. Any other id, including other negative
	 * values, is appended to the provider's content URI.
	 */
	public static Uri getAnimationUri(long id) {
		Uri result = null;
		if (id != -1) {
			result = ContentUris
					.withAppendedId(POPSContract.LEDFrameAnimation.CONTENT_URI, id);
		} else
			throw new IllegalArgumentException("Position not in list bounds");
		return result;
	}

	/**
	 * If the asset cannot be opened, this returns a new empty 26x12 animation instead of null.
	 * JSON failures in the parser still return null.
	 */
	public static LEDFrameAnimation parseJson(Context context, String assetName) {
		LEDFrameAnimation ani = null;
		InputStream is = null;
		try {
			is = context.getAssets().open(assetName);
		} catch (IOException e) {
			e.printStackTrace();
			return new LEDFrameAnimation();
		}
		ani = parseJson(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ani;
	}

	/**
	 * Lines are joined without newlines, which JSON parsing tolerates. If reading fails partway,
	 * whatever text was read so far is still parsed. Closing the reader also closes the given
	 * stream.
	 */
	public static LEDFrameAnimation parseJson(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			String line = "";
			while((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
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
	 * Returns null on a version other than "pops 1.0", a type other than "frame_ani", an empty
	 * frames array, or any missing or mistyped field that raises JSONException.
	 */
	public static LEDFrameAnimation parseJson(String jsonString) {
		LEDFrameAnimation ani = new LEDFrameAnimation();
		try {
			JSONObject oAni = new JSONObject(jsonString);
			String version = oAni.getString(JSON_FIELD_VERSION);
			String name = oAni.getString(JSON_FIELD_NAME);
			String type = oAni.getString(JSON_FIELD_TYPE);
			int speed = oAni.getInt(JSON_FIELD_SPEED);
			int pattern = oAni.getInt(JSON_FIELD_PATTERN);
			int loop = oAni.getInt(JSON_FIELD_LOOP);
			
			if(!FILE_FORMAT_VERSION.equals(version)) {
				Log.w(TAG, "invalid format version:"+version);
				return null;
			}
			
			if(!TYPE_FRAME_ANI.equals(type)) {
				Log.w(TAG, "invalid type:"+type);
				return null;
			}
			
			JSONArray aFrames = oAni.getJSONArray(JSON_FIELD_FRAMES);
			// SparseArray keeps its keys sorted, so frames are added in ascending "order" value
			// whatever their position in the array. A repeated order keeps the last frame with
			// that order. Gaps close up, so orders 0, 3 and 7 become frames 0, 1 and 2.
			SparseArray<LEDFrame> frameSparse = new SparseArray<LEDFrame>(MAX_FRAME_COUNT);
			if(aFrames == null || aFrames.length() == 0) {
				Log.w(TAG, "there is no frame");
				return null;
			}
			for(int i=0; i < aFrames.length(); i++) {
				JSONObject oFrame = aFrames.getJSONObject(i);
				// Each frame uses LEDFrame's default size, not the animation's width and height.
				LEDFrame frame = new LEDFrame();
				int order = oFrame.getInt(JSON_FIELD_FRAME_ORDER);
				// Frames with an order of 50 or more are skipped. Negative orders pass this check
				// and sort first.
				if(order < MAX_FRAME_COUNT) {
					int bright = oFrame.getInt(JSON_FIELD_BRIGHT);
					String data = oFrame.getString(JSON_FIELD_FRAME_DATA);
					frame.setFrameWholeBrightness(bright);
					frame.setDotsByString(data);
					frameSparse.put(order, frame);
				}
			}
			int frameCount = frameSparse.size();
			for(int i=0; i < frameCount; i++) {
				LEDFrame f = frameSparse.valueAt(i);
				ani.addFrame(f);				
			}
			ani.setName(name);
			ani.setPlaybackPattern(pattern);
			ani.setPlaybackSpeed(speed);
			ani.setPlaybackLoopCount(loop);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return ani;
	}

	/**
	 * Writes the same fields parseJson reads. Each frame's list index is used as its order, so
	 * parsing this output restores the same frame sequence. Returns an empty string if building
	 * the JSON fails.
	 */
	public static String makeJson(LEDFrameAnimation ani) {

		JSONObject oAni = new JSONObject();
		try {
			oAni.put(JSON_FIELD_VERSION, FILE_FORMAT_VERSION);
			oAni.put(JSON_FIELD_TYPE, TYPE_FRAME_ANI);
			oAni.put(JSON_FIELD_NAME, ani.getName());
			oAni.put(JSON_FIELD_SPEED, ani.getPlaybackSpeed());
			oAni.put(JSON_FIELD_PATTERN, ani.getPlaybackPattern());
			oAni.put(JSON_FIELD_LOOP, ani.getPlaybackLoopCount());
			JSONArray aFrames = new JSONArray();
			int count = ani.getFrameCount();
			for(int i=0; i < count; i++) {
				JSONObject oFrame = new JSONObject();
				LEDFrame frame = ani.getFrame(i);
				oFrame.put(JSON_FIELD_FRAME_ORDER, i);
				oFrame.put(JSON_FIELD_BRIGHT, frame.getFrameWholeBrightness());
				oFrame.put(JSON_FIELD_FRAME_DATA, frame.getDotsAsString());
				aFrames.put(i, oFrame);
			}
			oAni.put(JSON_FIELD_FRAMES, aFrames);
			// Produces indented text using INDENT_SIZE (4) spaces per level.
			return oAni.toString(INDENT_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Parcelable.Creator 구현
	 */
	public static final Parcelable.Creator<LEDFrameAnimation> CREATOR = new Creator<LEDFrameAnimation>() {

		@Override
		public LEDFrameAnimation createFromParcel(Parcel source) {
			return new LEDFrameAnimation(source);
		}

		@Override
		public LEDFrameAnimation[] newArray(int size) {
			return new LEDFrameAnimation[size];
		}
	};

}
