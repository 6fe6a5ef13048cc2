/*
 * Wraps a text payload as a device message. Text given to the constructor is stored as is and
 * encoded to KSSM bytes for the data. Raw bytes given instead are decoded back into a String.
 * getRawDeviceMessage lays out the frame as a two-byte "D!" header, then one byte each for
 * command, data type and the two parameters, then a little-endian 16-bit data length and the data.
 */
package kr.co.draledor.pops.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.draledor.pops.util.KSSMCodeEncoding;

public final class LEDDeviceTextMessage extends LEDDeviceMessage {
	
	private String mText;
	
	public LEDDeviceTextMessage(int nsCommand){
		super(nsCommand, DATA_TYPE_TEXT, 0, 0, null);
		init();
	}
	
	public LEDDeviceTextMessage(int nsCommand, byte[] rawData){
		super(nsCommand, DATA_TYPE_TEXT, 0, 0, rawData);
		parse();
	}
	
	public LEDDeviceTextMessage(int nsCommand, String text){
		// The data holds the KSSM encoding, while mText keeps the caller's original string, so
		// getText does not decode the bytes.
		super(nsCommand, DATA_TYPE_TEXT, 0, 0, KSSMCodeEncoding.UnicodeToKSSM(text));
		init();
		// Must follow init(), which resets mText to null.
		mText = text;
	}
	
	private void init(){
		mText = null;
	}

	private void parse(){
		
		init();
		
		if(getDataSize() > 0)
			mText = new String(mData); 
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
                    // The cast keeps only the low 16 bits; a size of 300 (0x012C) is written as
                    // bytes 0x2C 0x01.
                    wrappedShort.putShort((short)getDataSize());  
                    wrappedShort.limit(2);  
                    // Only the first two of the four allocated bytes are written, read straight
                    // from the backing array.
                    baos.write(wrappedShort.array(), 0, 2);  
                   
                    // Data  
                    if(getDataSize() > 0)
                    	baos.write(mData); 
                   
                    // If an IOException occurs this assignment is skipped and the method returns
                    // null.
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

	public String getText() {
		return mText;
	}
	
}
