/*
 * Carries animation playback settings as an eight-byte meta payload: frame count, pattern, speed,
 * loop count, text blink period and text brightness, with speed and blink period in little-endian
 * order. When built from an animation, it encodes these values with buildAnimationToMetaData and
 * puts the frame count in param2. When built from raw bytes, parse decodes them into the fields
 * the getters return. getRawDeviceMessage writes the eight-byte header before the payload.
 */
package kr.co.draledor.pops.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;

public final class LEDDeviceMetaMessage extends LEDDeviceMessage 
{
	public static final int META_DATA_ANIMATION_FRAME_COUNT = 0x00;
	public static final int META_DATA_ANIMATION_FRAME_COUNT_LENGTH = 0x01;
	public static final int META_DATA_ANIMATION_PLAYBACK_PATTERN = 0x01;
	public static final int META_DATA_ANIMATION_PLAYBACK_PATTERN_LEGTH = 0x01;
	public static final int META_DATA_ANIMATION_PLAYBACK_SPEED = 0x02;
	public static final int META_DATA_ANIMATION_PLAYBACK_SPEED_LENGTH = 0x02;
	public static final int META_DATA_ANIMATION_PLAYBACK_LOOP_COUNT = 0x03;
	public static final int META_DATA_ANIMATION_PLAYBACK_LOOP_COUNT_LENGTH = 0x01;
	public static final int META_DATA_ANIMATION_TEXT_BLINK_PERIOD = 0x04;
	public static final int META_DATA_ANIMATION_TEXT_BLINK_PERIOD_LENGTH = 0x02;
	public static final int META_DATA_ANIMATION_TEXT_BRIGHTNESS = 0x05;
	public static final int META_DATA_ANIMATION_TEXT_BRIGHTNESS_LENGTH = 0x01;

	/**
	 * 1 + 1 + 2 + 1 + 2 + 1 = 8 bytes.
	 */
	public static final int META_DATA_TOTAL_LENGTH = META_DATA_ANIMATION_FRAME_COUNT_LENGTH + META_DATA_ANIMATION_PLAYBACK_PATTERN_LEGTH + META_DATA_ANIMATION_PLAYBACK_SPEED_LENGTH + META_DATA_ANIMATION_PLAYBACK_LOOP_COUNT_LENGTH + META_DATA_ANIMATION_TEXT_BLINK_PERIOD_LENGTH + META_DATA_ANIMATION_TEXT_BRIGHTNESS_LENGTH; 
		
	
	private int mAnimationFrameCount;
	private int mAnimationPlaybackPattern;
	private int mAnimationPlaybackSpeed;	
	private int mAnimationPlaybackLoopCount;
	private int mAnimationTextBlinkPeriod;
	private int mAnimationTextBrightness;

	public LEDDeviceMetaMessage(int nCommand)
	{
		super(nCommand, DATA_TYPE_META, 0, 0, null);
		init();
	}
	
	public LEDDeviceMetaMessage(int nCommand, byte[] data)
	{
		super(nCommand, DATA_TYPE_META, 0 , 0, data);
		parse();
	}
	
	public LEDDeviceMetaMessage(int nCommand, int nParam1, int nParam2, byte[] data)
	{
		super(nCommand, DATA_TYPE_META, nParam1, nParam2, data);
		parse();
	}
	
	/**
	 * param2 is the frame count for a frame animation and 0 otherwise, and data is null for a null
	 * animation. This constructor does not call parse, so every getter returns zero for a message
	 * built this way.
	 */
	public LEDDeviceMetaMessage(int nCommand, LEDAnimation animation)
	{
		super(nCommand, DATA_TYPE_META,
				0,
				(animation == null) 
					? 0
					: (animation.getType() == LEDAnimation.FRAME_ANIMATION) 
							? ((LEDFrameAnimation)animation).getFrameCount()
							: 0,
				animation == null ? null : buildAnimationToMetaData(animation));
	}

	private void init()
	{
		mAnimationFrameCount = 0;
		mAnimationPlaybackPattern = 0;
		mAnimationPlaybackSpeed = 0;
		mAnimationPlaybackLoopCount = 0;
		mAnimationTextBlinkPeriod = 0;
		mAnimationTextBrightness = 0;
	}
	
	private void parse()
	{
		init();
		// A payload shorter than eight bytes, including an empty one, leaves every field at zero.
		if(getDataSize() > 0 && getDataSize() >= META_DATA_TOTAL_LENGTH)
		{
			mAnimationFrameCount = mData[0] & 0xFF;
			mAnimationPlaybackPattern = mData[1] & 0xFF;
			// Little-endian: mData[2] = 0xE8 and mData[3] = 0x03 give 1000.
			mAnimationPlaybackSpeed = ((mData[3] & 0xFF) << 8) + (mData[2] & 0xFF);
			mAnimationPlaybackLoopCount = mData[4] & 0xFF;
			mAnimationTextBlinkPeriod = ((mData[6] & 0xFF) << 8) + (mData[5] & 0xFF);
			mAnimationTextBrightness = mData[7] & 0xFF;
		}
		
	}
	
	/**
	 * Returns eight bytes for any non-null animation. Text animations leave the frame count zero,
	 * and frame animations leave the blink period and brightness zero. Any other type yields all
	 * zeros.
	 */
	private static byte[] buildAnimationToMetaData(LEDAnimation animation)
	{
		byte[] data = null;		
		if(animation != null)
		{
			data = new byte[META_DATA_TOTAL_LENGTH];

			int frameCount=0;
			int playbackPattern=0;
			int playbackSpeed=0;
			int playbackLoopcount=0;
			int textBlinkPeriod=0;
			int textBrightness=0;
			switch(animation.getType())
			{
			case LEDAnimation.TEXT_ANIMATION:
				{
					LEDTextAnimation textAni = (LEDTextAnimation)animation;
					playbackPattern = textAni.getPlaybackPattern();
					playbackSpeed = textAni.getPlaybackSpeed();
					playbackLoopcount = textAni.getPlaybackLoopCount();
					textBlinkPeriod = textAni.getPlaybackTextBlinkPeriod();
					textBrightness = textAni.getPlaybackTextBrightness();
				}
				break;
			case LEDAnimation.FRAME_ANIMATION:
				{
					LEDFrameAnimation frameAni = (LEDFrameAnimation)animation; 
					frameCount = frameAni.getFrameCount();
					playbackPattern = frameAni.getPlaybackPattern();
					playbackSpeed = frameAni.getPlaybackSpeed();
					playbackLoopcount = frameAni.getPlaybackLoopCount();
				}
				break;
			default:
				break;
			}

			// layout: frame count(1) pattern(1) speed(2) loop count(1) blink period(2) brightness(1)
			data[0] = (byte) (frameCount & 0xFF);
			// Each single-byte field keeps only its low 8 bits, so a frame count of 300 is stored
			// as 44.
			data[1] = (byte) (playbackPattern & 0xFF);
			
			ByteBuffer buff = ByteBuffer.allocate(4);
			byte[] temp;
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.clear();
			// The short cast keeps the low 16 bits. After putShort, the first two array bytes hold
			// the value low byte first, and these are copied to offsets 2 and 3.
			buff.putShort((short)playbackSpeed);
			buff.limit(META_DATA_ANIMATION_PLAYBACK_SPEED_LENGTH);
			temp = buff.array();
			System.arraycopy(temp, 0, data, 2, META_DATA_ANIMATION_PLAYBACK_SPEED_LENGTH);

			data[4] = (byte)(playbackLoopcount & 0xFF);
			
			// Clearing resets the position and limit so the blink period is written again from
			// index 0.
			buff.clear();
			buff.putShort((short)textBlinkPeriod);
			buff.limit(META_DATA_ANIMATION_TEXT_BLINK_PERIOD_LENGTH);
			temp = buff.array();
			System.arraycopy(temp, 0, data, 5, META_DATA_ANIMATION_TEXT_BLINK_PERIOD_LENGTH);

			data[7] = (byte)(textBrightness & 0xFF);
		}
		
		return data;
	}
	
	/**
	 * Writes the tag, the command, the data type with any HUD bit, both parameters and the low 16
	 * bits of the payload length, then the payload. An eight-byte payload gives a 16-byte message.
	 */
	@Override
	public byte[] getRawDeviceMessage()
	{
		ByteArrayOutputStream baos = null;
		byte[] message = null;
		
		try
		{
			ByteBuffer buff = ByteBuffer.allocate(4);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			baos = new ByteArrayOutputStream(); 
			// If the KSC5601 charset is unavailable, getBytes throws an IOException subtype and
			// the method returns null.
			baos.write(MESSAGE_TAG.getBytes("KSC5601"), HEADER_TAG, HEADER_TAG_LENGTH);
			baos.write(mCommand);
			baos.write(mDataType);
			baos.write(mParam1);
			baos.write(mParam2);
			buff.clear();
			buff.putShort((short)getDataSize());
			buff.limit(HEADER_DATA_SIZE_LENGTH);
			baos.write(buff.array(), 0, HEADER_DATA_SIZE_LENGTH);
			if(getDataSize() > 0)
			{
				baos.write(mData);
			}
			
			message = baos.toByteArray();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(baos != null)
			{
				try
				{
					baos.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return message;
	}
	
	public int getAnimationFrameCount()
	{
		return mAnimationFrameCount;
	}
	
	public int getAnimationPlaybackPattern()
	{
		return mAnimationPlaybackPattern;
	}
	
	public int getAnimationPlaybackSpeed()
	{
		return mAnimationPlaybackSpeed;
	}
	
	public int getAnimationPlaybackLoopCount()
	{
		return mAnimationPlaybackLoopCount;
	}
	
	public int getAnimationTextBlinkPeriod()
	{
		return mAnimationTextBlinkPeriod;
	}
	
	public int getAnimationTextBrightness()
	{
		return mAnimationTextBrightness;
	}
}
