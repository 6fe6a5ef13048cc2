/*
 * Defines the device wire format: an eight-byte header followed by the payload. The header holds
 * the tag "D!", the command, the data type, two parameters and the payload length in little-endian
 * order. Subclasses hold a payload and serialize themselves in getRawDeviceMessage. buildMessage
 * reads raw bytes back, picks a subclass from the low four bits of the data type, and lets that
 * subclass's constructor parse the payload.
 */
package kr.co.draledor.pops.device;

import kr.co.draledor.pops.setting.Setting;

public abstract class LEDDeviceMessage
{
	public final static String MESSAGE_TAG = "D!";
	public static final int HEADER_TAG = 0;
	public static final int HEADER_TAG_LENGTH = 2;
	public static final int HEADER_COMMAND = 1;
	public static final int HEADER_COMMAND_LENGTH = 1;
	public static final int HEADER_DATA_TYPE = 2;
	public static final int HEADER_DATA_TYPE_LENGTH = 1;
	public static final int HEADER_PARAM_1 = 3;
	public static final int HEADER_PARAM_1_LENGTH = 1;
	public static final int HEADER_PARAM_2 = 4;
	public static final int HEADER_PARAM_2_LENGTH = 1;
	public static final int HEADER_DATA_SIZE = 5;
	public static final int HEADER_DATA_SIZE_LENGTH = 2;

	/**
	 * 2 + 1 + 1 + 1 + 1 + 2 = 8 bytes.
	 */
	public static final int HEADER_TOTAL_LENGTH = HEADER_TAG_LENGTH + HEADER_COMMAND_LENGTH + HEADER_DATA_TYPE_LENGTH + HEADER_PARAM_1_LENGTH + HEADER_PARAM_2_LENGTH + HEADER_DATA_SIZE_LENGTH;
	
	public static final int COMMAND_NONE = 0x00;	
	public static final int COMMAND_PLAY_ANI = 0x01;
	public static final int COMMAND_STOP_ANI = 0x02;
	public static final int COMMAND_DIRECT_DRAW = 0x08;
	public static final int COMMAND_VISUALIZER = 0x09;
	public static final int COMMAND_VERSION = 0x0B;

	public static final int COMMAND_DEVICE_VOLUME_UP = 0x0C;

	public static final int COMMAND_DEVICE_VOLUME_DOWN = 0x0D;

	public static final int COMMAND_DIRECT_DRAW_FRAME_REQ = 0x66;

	public static final int COMMAND_DISCONNECT_REQ = 0x65;

	public static final int COMMAND_DEVICE_INFO = 0x64;
 
	public static final int DATA_TYPE_META = 0x00;
	public static final int DATA_TYPE_FRAME = 0x01;
	public static final int DATA_TYPE_TEXT = 0x02;
	public static final int DATA_TYPE_DOT = 0x03;
	public static final int DATA_TYPE_VISUALIZER = 0x04;
	public static final int DATA_TYPE_TIME = 0x05;
	
	
	/**
	 * The low four bits of the data type select the payload kind, and bit 7 carries the HUD flag
	 * set by setHudMode.
	 */
	protected static final int MASK_DATA_TYPE =  0x0F;
	protected static final int MASK_HUD_FLAG =	 0x80;
	
	protected int mCommand;
	protected int mDataType;
	protected int mParam1;
	protected int mParam2;
	protected byte[] mData;
	
	public LEDDeviceMessage(int command, int dataType, int paramater1, int paramater2, byte[] data)
	{
		mCommand =command;
		mDataType = dataType;
		mParam1 = paramater1;
		mParam2 = paramater2;
		mData = data;
	}
	
	public int getCommand()
	{
		return mCommand;
	}
	
	public int getDataType()
	{
		// Drops the HUD bit, so a stored type of 0x81 reads as DATA_TYPE_FRAME.
		return mDataType &  MASK_DATA_TYPE;
	}
	
	public int getDataSize()
	{
		return (mData != null ? mData.length:0);
	}
	
	public int getParam1()
	{
		return mParam1;
	}
	
	public int getParam2()
	{
		return mParam2;
	}
	
	public byte[] getData()
	{
		return mData;
	}
	
	public abstract byte[] getRawDeviceMessage();
	
	/**
	 * Returns the index of the first "D!" pair, or -1 for null input, input shorter than two
	 * bytes, or no match.
	 */
	public static int indexOfHeaderTAG(byte[] rawMessage)
	{
		if(rawMessage == null || rawMessage.length < 2)
		{
			return -1;
		}
		
		for(int i=0; i<rawMessage.length-1; i++)
		{
			if( (rawMessage[i] == 'D') && (rawMessage[i+1] == '!') )
			{
				return i;
			}
		}
		
		return -1;
				
	}
	
	/**
	 * Only bit 7 of mDataType changes. The subclasses write mDataType unmasked into the header, so
	 * the flag goes out on the wire.
	 */
	public void setHudMode(boolean bHudMode)
	{
		if(bHudMode)
		{
			mDataType |= MASK_HUD_FLAG;
		}
		else
		{
			mDataType &= ~MASK_HUD_FLAG;
		}
	}
	
	/**
	 * Returns null in these cases: null or short input, no tag at offset 0, a declared length
	 * larger than the bytes after the header, or an unhandled data type such as DATA_TYPE_TIME.
	 * Bytes past the declared length are ignored.
	 */
	public static LEDDeviceMessage buildMessage(byte[] rawDeviceMessage)
	{
		LEDDeviceMessage deviceMessage = null;
		
		if(rawDeviceMessage == null || rawDeviceMessage.length < LEDDeviceMessage.HEADER_TOTAL_LENGTH)
			return deviceMessage;
		
		if(rawDeviceMessage[0] != 'D' || rawDeviceMessage[1] != '!')
			return deviceMessage;
		
		// header layout: tag(2) command(1) data type(1) param1(1) param2(1) little-endian data size(2)
		int commandType = rawDeviceMessage[2] & 0xFF;
		int dataType = rawDeviceMessage[3] & 0xFF;
		int param1 = rawDeviceMessage[4] & 0xFF;
		int param2 = rawDeviceMessage[5] & 0xFF;
		// The length is little-endian, so bytes 0x35, 0x00 give 53.
		int dataSize = (((rawDeviceMessage[7] & 0xFF) << 8) | (rawDeviceMessage[6] & 0xFF));
		if(dataSize < 0 || (rawDeviceMessage.length - LEDDeviceMessage.HEADER_TOTAL_LENGTH) < dataSize)
		{
			return deviceMessage;
		}
		
		byte[] data = null;
		if(dataSize > 0)
		{
			data = new byte[dataSize];
			System.arraycopy(rawDeviceMessage, LEDDeviceMessage.HEADER_TOTAL_LENGTH, data, 0, dataSize);
		}	
		
		// The incoming HUD bit is masked off here and then replaced from the current setting
		// below. Dot, text and visualizer messages are built without the two parameters.
		switch(dataType & LEDDeviceMessage.MASK_DATA_TYPE)
		{
			case DATA_TYPE_FRAME :
				deviceMessage =  new LEDDeviceFrameMessage(commandType, param1, param2, data);
				break;
			case DATA_TYPE_META :
				deviceMessage =  new LEDDeviceMetaMessage(commandType, param1, param2, data);
				break;
			case DATA_TYPE_DOT :
				deviceMessage = new LEDDeviceDotMessage(commandType, data);
				break;
			case DATA_TYPE_TEXT :
				deviceMessage = new LEDDeviceTextMessage(commandType, data);
				break;
			case DATA_TYPE_VISUALIZER :
				deviceMessage = new LEDDeviceVisualizerMessage(commandType, data);
				break;
			default:
				return deviceMessage;
		}
		
		deviceMessage.setHudMode(Setting.IsHudEnable());
		
		return deviceMessage;
	}
	
}
