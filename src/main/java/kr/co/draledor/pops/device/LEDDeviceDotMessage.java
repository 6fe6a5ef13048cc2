/*
 * Represents one LED dot command whose five-byte payload holds x, y, an on flag, a blink flag and
 * a brightness, one byte each. It can be built empty, from received bytes that are parsed into
 * fields, or from an LEDDot whose raw bytes become the payload. getRawDeviceMessage frames the
 * payload with a two-byte header, four single-byte fields and a little-endian length.
 */
package kr.co.draledor.pops.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.draledor.pops.contents.LEDDot;

public class LEDDeviceDotMessage extends LEDDeviceMessage {
	
	/////////////////////////////////////////////////////////////
	// LED Dot 데이타 관련 상수 정의
	public final static int DOT_DATA_LED_X_POS         	  = 0;
	public final static int DOT_DATA_LED_X_POS_LENGTH     = 1;
	
	public final static int DOT_DATA_LED_Y_POS         	  = DOT_DATA_LED_X_POS + DOT_DATA_LED_X_POS_LENGTH;
	public final static int DOT_DATA_LED_Y_POS_LENGTH     = 1;

	public final static int DOT_DATA_LED_STATE         	  = DOT_DATA_LED_Y_POS + DOT_DATA_LED_Y_POS_LENGTH;
	public final static int DOT_DATA_LED_STATE_LENGTH     = 1;
	
	public final static int DOT_DATA_LED_BLINK_STATE          = DOT_DATA_LED_STATE + DOT_DATA_LED_STATE_LENGTH;
	public final static int DOT_DATA_LED_BLINK_STATE_LENGTH   = 1;
	
	public final static int DOT_DATA_LED_BRIGHTNESS        = DOT_DATA_LED_BLINK_STATE + DOT_DATA_LED_BLINK_STATE_LENGTH;
	public final static int DOT_DATA_LED_BRIGHTNESS_LENGTH = 1;
	
	/**
	 * Offsets run from 0 to 4, so a complete dot payload is 5 bytes.
	 */
	public final static int DOT_DATA_TOTAL_LENGTH          = DOT_DATA_LED_BRIGHTNESS + DOT_DATA_LED_BRIGHTNESS_LENGTH;
	// LED Dot 데이타 관련 상수 정의
	/////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////
	// LED Dot 관련 멤버 변수
	private int mLEDXPos;
	
	private int mLEDYPos;
	
	private boolean mLEDState;
	private boolean mLEDBlinkState;
	
	private int mLEDBrightness;
	// LED Dot 관련 멤버 변수	
	/////////////////////////////////////////////////////////////
	
	/**
	 * LEDDeviceDotMessage 객체를 생성한다
	 */
	public LEDDeviceDotMessage(int command) {
		super(command, DATA_TYPE_DOT, 0, 0, null);
		
		init();
	}
	
	/**
	 * LEDDeviceDotMessage 객체를 생성한다
	 */
	public LEDDeviceDotMessage(int command, byte[] data) {
		super(command, DATA_TYPE_DOT, 0, 0, data);
		
		parse();
	}	
	
	public LEDDeviceDotMessage(int command, LEDDot dot) {
		super(command, DATA_TYPE_DOT, 0, 0, LEDDot.ledDotToRawLEDDotData(dot));
		
		init();
		
		// With a null dot the fields keep their init defaults, while the payload is whatever
		// ledDotToRawLEDDotData returns for null.
		if(dot != null) {			
			mLEDXPos = dot.getPosition().x;
			mLEDYPos = dot.getPosition().y;
			mLEDState = dot.isEnabled();
			mLEDBlinkState = dot.isEnabledBlink();
			mLEDBrightness = dot.getBrightness();
		}
	}
	
	/**
	 * Positions of -1 let an empty or unparsed message be told apart from a dot at 0,0.
	 */
	private void init() {
		mLEDXPos = -1;
		mLEDYPos = -1;
		
		mLEDState = false;
		mLEDBlinkState = false;
		
		mLEDBrightness = 0;
	}
	
	private void parse() {
		init();
		
		// A payload shorter than 5 bytes leaves the init defaults in place instead of indexing
		// past the array.
		if(getDataSize() > 0 &&
				getDataSize() >= DOT_DATA_TOTAL_LENGTH) {
			
			// Masking with 0xFF reads each byte as 0 to 255, so a byte of 0xC8 gives 200 rather
			// than -56.
			mLEDXPos = mData[DOT_DATA_LED_X_POS] & 0xFF;
			mLEDYPos = mData[DOT_DATA_LED_Y_POS] & 0xFF;
			
			mLEDState = (mData[DOT_DATA_LED_STATE] & 0xFF) == 0 ? false:true;
			mLEDBlinkState = (mData[DOT_DATA_LED_BLINK_STATE] & 0xFF) == 0 ? false:true;
			
			mLEDBrightness = mData[DOT_DATA_LED_BRIGHTNESS] & 0xFF;
		}
	}
	
	@Override
	public byte[] getRawDeviceMessage() {		
		byte[] raw = null;
		ByteArrayOutputStream outputStream = null;

		try {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				
			outputStream = new ByteArrayOutputStream();			

			outputStream.write("D!".getBytes("KSC5601"), 0, 2);
			
			// write(int) emits only the low 8 bits, so each of these four header fields must fit
			// in one byte.
			outputStream.write(mCommand);
			outputStream.write(mDataType);
			outputStream.write(mParam1);
			outputStream.write(mParam2);
			
			// 데이터 길이는 리틀 엔디언 2바이트로 기록한다
			((Buffer) byteBuffer).clear();
			// The cast keeps the low 16 bits, so sizes above 65535 wrap. A 5-byte payload is
			// written as 05 00, giving a 13-byte frame: 2 header, 4 field, 2 length and 5 data
			// bytes.
			byteBuffer.putShort((short)getDataSize());
			((Buffer) byteBuffer).limit(2);
			outputStream.write(byteBuffer.array(), 0, 2);
			
			if(getDataSize() > 0) {
				outputStream.write(mData);
			}

			raw = outputStream.toByteArray();
		} catch (IOException e) {
			// On failure the error is printed and null is returned, so callers must check the
			// result.
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return raw;
	}
	
	public int getXPos() {
		return mLEDXPos;
	}
	
	public int getYPos() {
		return mLEDYPos;
	}
	
	public boolean isEnabled() {
		return mLEDState;
	}

	public boolean isBlinkEnabled() {
		return mLEDBlinkState;
	}
	
	public int getBrightness() {
		return mLEDBrightness;
	}
}
