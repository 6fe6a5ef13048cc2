/*
 * Carries one visualizer frame whose 29-byte payload holds type, brightness, energy and 26
 * frequency bytes. Outgoing messages are built from values, with brightness read from Setting
 * rather than passed in. Incoming bytes are parsed back into unsigned int fields.
 * getRawDeviceMessage frames the payload the same way as the text message: "D!", command, data
 * type, two parameter bytes, little-endian length, then data.
 */
package kr.co.draledor.pops.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.draledor.pops.setting.Setting;

public class LEDDeviceVisualizerMessage extends LEDDeviceMessage {

	public static final int VISUALIZER_DATA_TYPE = 0;
	public static final int VISUALIZER_DATA_TYPE_LENGTH = 1;

	public static final int VISUALIZER_DATA_ENERGY = VISUALIZER_DATA_TYPE + VISUALIZER_DATA_TYPE_LENGTH;
	public static final int VISUALIZER_DATA_ENERGY_LENGTH = 1;

	public static final int VISUALIZER_DATA_FREQUENCY = VISUALIZER_DATA_ENERGY + VISUALIZER_DATA_ENERGY_LENGTH;
	public static final int VISUALIZER_DATA_FREQUENCY_LENGTH = 26;

	// type, bright, energy and frequency bytes
	public static final int VISUALIZER_DATA_TOTAL_LENGTH = 29;

	private int mType;
	private int mBright;
	private int mEnergy;
	private byte[] mFrequency;
	

	public LEDDeviceVisualizerMessage(int nsCommand, byte[] rawData){
		super(nsCommand, DATA_TYPE_VISUALIZER, 0, 0, rawData);
		parse();
	}
	
	public LEDDeviceVisualizerMessage(int nsCommand, int type, int energy, byte[] frequency){
		// buildVisualizerRawData returns null when frequency is null or shorter than 26 bytes.
		super(nsCommand, DATA_TYPE_VISUALIZER, 0, 0, buildVisualizerRawData(type, energy, frequency));
		init();
		mType = type;
		// Reads the setting again here instead of taking the byte already placed in the built
		// data.
		mBright = Setting.GetVisualizerBright();
		mEnergy = energy;
		// Keeps a reference to the caller's array; it is not copied.
		mFrequency = frequency;
	}
	
	
	private void init(){
		mType = 0;
		mEnergy = 0;
		mFrequency = null;
		// Brightness defaults to the current setting, so a payload too short to parse still
		// reports one.
		mBright = Setting.GetVisualizerBright();
	}

	private void parse(){
		
		init();
	
		// Payloads shorter than 29 bytes keep the init() defaults, and bytes past 29 are ignored.
		if(getDataSize() >0 && getDataSize() >= VISUALIZER_DATA_TOTAL_LENGTH){
			int offset = 0;	
			
			// Maps the signed byte to 0..255; a stored byte of -56 becomes 200.
			mType = (mData[offset] < 0) ? 256 + mData[offset] : mData[offset];
			offset += VISUALIZER_DATA_TYPE_LENGTH;
			
			mBright = (mData[offset] < 0) ? 256 + mData[offset] : mData[offset];
			offset +=1;
			
			mEnergy = (mData[offset] < 0) ? 256 + mData[offset] : mData[offset];
			offset += VISUALIZER_DATA_ENERGY_LENGTH;
			
			mFrequency = new byte[VISUALIZER_DATA_FREQUENCY_LENGTH];
			// The copy keeps mFrequency independent of mData.
			System.arraycopy(mData, offset, mFrequency, 0, VISUALIZER_DATA_FREQUENCY_LENGTH);
		}
	
	} 

    @Override  
    public byte[] getRawDeviceMessage() {  
        byte[] source = null;  
   
        ByteArrayOutputStream baos = null;  
        try {  
                baos = new ByteArrayOutputStream();  
               
                ByteBuffer wrappedShort = ByteBuffer.allocate(4);  
                wrappedShort.order(ByteOrder.LITTLE_ENDIAN);  
               
                // Header  
                baos.write("D!".getBytes("KSC5601"), 0, 2);  
               
                // Device Command  
                baos.write(mCommand); 
               
                // DataType  
                baos.write(mDataType);  
               
                // Parameter1  
                baos.write(mParam1);  
               
                // Parameter2  
                baos.write(mParam2);  

                // Data Length  
                wrappedShort.clear();  
                // Sizes above 65535 wrap, since only 16 bits are kept.
                wrappedShort.putShort((short)getDataSize());  
                wrappedShort.limit(2);  
                baos.write(wrappedShort.array(), 0, 2);  
               
                // Data  
                if(getDataSize() > 0)
                	baos.write(mData); 
               
                // Stays null when writing throws, so null is returned.
                source = baos.toByteArray();  
        } catch (IOException e) {  
                e.printStackTrace();  
        } finally {  
                if(baos != null){  
                        try {  
                                baos.close();  
                        } catch (IOException e) {  
                                e.printStackTrace();  
                        }  
                }      
        }     
           
        return source;  
	} 
 
    
    public static byte[] buildVisualizerRawData(int type, int energy, byte[] frequency) {
    	byte[] bRet = null;    	
    	
    	// Longer arrays are accepted; only their first 26 bytes are copied.
    	if(frequency == null || frequency.length < VISUALIZER_DATA_FREQUENCY_LENGTH)
    		return bRet;
    	
    	int offset = 0;
    	bRet = new byte[VISUALIZER_DATA_TOTAL_LENGTH];
    	
    	// Keeps the low 8 bits; a type of 300 is stored as 44.
    	bRet[offset]  = (byte)(type & 0xFF);
    	offset += VISUALIZER_DATA_TYPE_LENGTH;
    	
    	// Brightness always comes from Setting at build time, not from a parameter.
    	bRet[offset]  = (byte)(Setting.GetVisualizerBright() & 0xFF);
    	offset += 1;
    	
    	bRet[offset]  = (byte)(energy & 0xFF);
    	offset += VISUALIZER_DATA_ENERGY_LENGTH;
    	
    	System.arraycopy(frequency, 0, bRet, offset, VISUALIZER_DATA_FREQUENCY_LENGTH); 
    	
    	return bRet;
	} 
    
	public int getType() {
		return mType;
	}

	public int getEnergy() {
		return mEnergy;
	}

	/**
	 * Returns the internal array itself, so changes by the caller are visible here.
	 */
	public byte[] getFrequency() {
		return mFrequency;
	}

	

}
