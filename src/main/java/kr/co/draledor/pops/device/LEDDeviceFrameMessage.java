/*
 * Converts an LED frame to and from the device's frame payload and wraps that payload in a
 * frame-type message. The payload is one brightness byte, then one byte per chip per row, and each
 * of those bytes holds the on/off state of six columns in its low bits. The constructors that take
 * a frame encode it with LEDFrameToDeviceFormatData. The raw-bytes constructor used by
 * buildMessage decodes the payload through parse.
 */
package kr.co.draledor.pops.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.draledor.pops.contents.LEDDot;
import kr.co.draledor.pops.contents.LEDFrame;

public class LEDDeviceFrameMessage extends LEDDeviceMessage
{

	public static final int FRAME_DATA_LED_BRIGHTNESS = 0;
	public static final int FRAME_DATA_LED_BRIGHTNESS_LENGTH = 1;
	public static final int FRAME_DATA_LED_DATA = 2;
	public static final int FRAME_DATA_LED_DATA_LENGTH = 52;
	/**
	 * 53 bytes: brightness at offset 0, then 52 LED bytes.
	 */
	public static final int FRAME_DATA_TOTAL_LENGTH = FRAME_DATA_LED_BRIGHTNESS_LENGTH + FRAME_DATA_LED_DATA_LENGTH;
	
	
	private LEDFrame mFrame;
	public LEDDeviceFrameMessage(int nCommand)
	{
		super(nCommand, DATA_TYPE_FRAME, 0, 0, null);
		init();
	}
	
	public LEDDeviceFrameMessage(int nCommand, LEDFrame frame)
	{
		super(nCommand, DATA_TYPE_FRAME, 0, 0, LEDFrameToDeviceFormatData(frame));
		// init() clears mFrame, so the frame must be stored after it runs.
		init();
		mFrame = frame;
	}
	
	public LEDDeviceFrameMessage(int nCommand, int nParam1, int nParam2)
	{
		super(nCommand, DATA_TYPE_FRAME, nParam1, nParam2, null);
		init();
	}

	
	public LEDDeviceFrameMessage(int nCommand, int nParam1, int nParam2, LEDFrame frame)
	{
		super(nCommand, DATA_TYPE_FRAME, nParam1, nParam2, LEDFrameToDeviceFormatData(frame));
		init();
		mFrame = frame;
	}
	
	
	public LEDDeviceFrameMessage(int nCommand, int nParam1, int nParam2, byte[] data)
	{
		super(nCommand, DATA_TYPE_FRAME, nParam1, nParam2, data);
		parse();
	}
	
	private void init()
	{
		mFrame = null;
	}
	
	
	private void parse()
	{
		init();
		// A payload of 1 to 52 bytes leaves mFrame null. An empty payload reaches the decoder,
		// which returns null for it.
		if(getDataSize() > 0 && getDataSize() < FRAME_DATA_TOTAL_LENGTH)
		{
			return;
		}
		
		try
		{
			this.mFrame = DeviceFormatDataToLEDFrame(mData);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	
	
	/**
	 * Writes the eight-byte header and then the payload, so a 53-byte payload gives 61 bytes with
	 * length bytes 0x35, 0x00. If the KSC5601 charset is unavailable, getBytes throws an
	 * IOException subtype and null is returned.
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
	
	
	
	/**
	 * The byte index is rows * chip + 1 + row, so with 26 rows, chip 1 at row 3 is read from
	 * data[30]. Column 6k+j takes bit j of chip k's byte, read by testing bit 0 and shifting right
	 * once per column. Every enabled dot gets the one brightness value, and the other dots keep
	 * the state the new frame gave them.
	 */
	public static LEDFrame DeviceFormatDataToLEDFrame(byte[] data)
	{
		LEDFrame frame;
		
		if(data == null || data.length < FRAME_DATA_TOTAL_LENGTH)
		{
			return null;
		}
		
		frame = new LEDFrame(12, 26);
		int brightness = data[FRAME_DATA_LED_BRIGHTNESS] & 0xFF;
		
		int nChipCount = frame.getCol() / 6 ;
		byte[] bChipSetData = new byte[nChipCount];
		
		for(int row=0; row<frame.getRow(); row++)
		{
			// LED data follows the brightness byte, one block of rows per chip
			for(int i=0; i<bChipSetData.length; i++)
			{
				int index = frame.getRow() * i + 1 + row;
				bChipSetData[i] = data[index];
			}
			for(int col=0; col<frame.getCol(); col++)
			{
				int nChipID = col / 6; 
				if( (bChipSetData[nChipID] & 0x1) == 0x01 )
				{
					LEDDot dot = frame.getDot(col, row);
					dot.setEnable(true);
					dot.setBrightness(brightness);
				}
				bChipSetData[nChipID] = (byte)(bChipSetData[nChipID] >> 1) ;
			}
		}
		
		return frame;
	}
	
	
	/**
	 * Returns null for a null frame. Columns are walked right to left and each is shifted in at
	 * bit 0, so column 6k lands in bit 0 and column 6k+5 in bit 5, the order the decoder reads.
	 * For example, chip 0 with only columns 0 and 2 on gives 5. The chip bytes are reset after
	 * each row.
	 */
	public static byte[] LEDFrameToDeviceFormatData(LEDFrame frame)
	{
		byte[] data = null;
		if(frame != null)
		{
			int nChipset = frame.getCol() / 6;
			data = new byte[(nChipset * 1 * frame.getRow()) + 1];
			int brightness = frame.getFrameWholeBrightness();
			byte[] chipset = new byte[nChipset];
			
			for(int row=0; row<frame.getRow(); row++)
			{
				for(int col=frame.getCol()-1; col>=0 ; col--)
				{
					LEDDot dot = frame.getDot(col, row);
					
					int chipset_id = col / 6;
					chipset[chipset_id] = (byte)(chipset[chipset_id] << 1);
					if(dot.isEnabled())
					{
						chipset[chipset_id] |= 0x01;
					}
					else
					{
						chipset[chipset_id] |= 0x00;
					}
				}
				
				for(int i=0; i<nChipset; i++)
				{
					data[frame.getRow() * i + 1 + row] = chipset[i];
					chipset[i] = 0;
				}			
			}
			// Only the low 8 bits of the whole-frame brightness are kept.
			data[FRAME_DATA_LED_BRIGHTNESS] = (byte) (brightness & 0xFF);
		}
		return data;
	}
	
	public LEDFrame getFrame()
	{
		return mFrame;
	}
}
