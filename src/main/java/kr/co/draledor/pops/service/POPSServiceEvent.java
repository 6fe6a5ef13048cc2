/*
 * Describes one request to the LED service as a parcelable value: an event type, a scheduling
 * state that the event manager acts on, a random id, and a list of raw device-message byte arrays
 * tagged with a data type. A caller builds an event, fills its data with setEventData or with the
 * list from buildDeviceMessageRawDataList, and then calls sendEvent to hand it to POPSService
 * inside an Intent. writeToParcel and CREATOR must write and read the fields in the same order.
 * clone copies each byte array, so a queued copy shares no buffers with an event that its sender
 * keeps reusing.
 */
package kr.co.draledor.pops.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.device.LEDDeviceFrameMessage;
import kr.co.draledor.pops.device.LEDDeviceMessage;
import kr.co.draledor.pops.device.LEDDeviceMetaMessage;
import kr.co.draledor.pops.device.LEDDeviceTextMessage;

public final class POPSServiceEvent implements Parcelable, Cloneable {
	public static final String TAG = "POPSServiceEvent";
	
	/**
	 * getEventTypeToDeviceMessageCommand maps these codes to device commands. NONE has no case
	 * there, so it maps to COMMAND_NONE.
	 */
	public static final int EVENT_TYPE_NONE 			= 0;
	public static final int EVENT_TYPE_PLAY_ANI 		= 1;
	public static final int EVENT_TYPE_STOP_ANI 		= 2;
	public static final int EVENT_TYPE_SOUND_VISUALIZER = 3;	
	public static final int EVENT_TYPE_DIRECT_DRAW		= 4;
	
	public static final int EVENT_TYPE_VOLUME_UP 	 	= 5;
	public static final int EVENT_TYPE_VOLUME_DOWN 	 	= 6;
	
		
	/**
	 * These codes only tag mEventDataList and are carried along unchanged. Nothing in this class
	 * reads them.
	 */
	public static final int EVENT_DATA_TYPE_NONE 		= 0;
	public static final int EVENT_DATA_TYPE_ANIMATION 	= 1;
	public static final int EVENT_DATA_TYPE_FRAME 		= 2;
	public static final int EVENT_DATA_TYPE_META  		= 3;	
	public static final int EVENT_DATA_TYPE_TEXT  		= 4;
	
	public static final int EVENT_DATA_TYPE_DOT  		= 5;
		
	public static final int EVENT_DATA_TYPE_VISUALIZER  = 6;
	
	// start, next event play
	public static final int EVENT_STATE_START	= 0;
	// wait until finished
	public static final int EVENT_STATE_WAIT	= 1;
	// start and wait until finished. if not finished running event, discard waiting event. 
	public static final int EVENT_STATE_BLOCK	= 2;
	// stop specific event. not send.
	public static final int EVENT_STATE_STOP	= 3;
	
	
	/**
	 * Because NONE is the same value as START, an event built without a state is scheduled like a
	 * START event.
	 */
	public static final int EVENT_STATE_NONE	= EVENT_STATE_START;
	
		
	/**
	 * Reads id, type, state, data type and list in the order writeToParcel writes them. On any
	 * exception it returns a fresh NONE event with a new id and no data, never null.
	 */
	public static final Parcelable.Creator<POPSServiceEvent> CREATOR = new Parcelable.Creator<POPSServiceEvent>() {
		@Override
		public POPSServiceEvent createFromParcel(Parcel source) {		
			POPSServiceEvent event = null;
			try {
				String id 	= source.readString();
				int type   	= source.readInt();
				int state   = source.readInt();
				event = new POPSServiceEvent(id, type, state);
				
				int eventDataType = source.readInt();
							
				ArrayList<byte[]> dataList = new ArrayList<byte[]>();
				// Parcel handles byte arrays itself, so no class loader is needed to read the
				// entries back.
				source.readList(dataList, null);
				event.setEventDataList(eventDataType, dataList);
				
			} catch (Exception e) {
				e.printStackTrace();
				event = new POPSServiceEvent(EVENT_TYPE_NONE, EVENT_STATE_NONE);
			}
			
			return event;
		}
		@Override
		public POPSServiceEvent[] newArray(int size) {
			return new POPSServiceEvent[size];
		}
	};

	/**
	 * The id is what the manager compares to match STOP and BLOCK events with the event they refer
	 * to. mEventDataList stays null until data is set.
	 */
	private String 			mEventId;
	private int				mEventType;
	private int				mEventState;
	private int				mEventDataType;
	private List<byte[]>	mEventDataList;
	
	public POPSServiceEvent(int eventType) {
		this(eventType, EVENT_STATE_NONE);
	}
	
	public POPSServiceEvent(int eventType, int eventState) {
		mEventId	= UUID.randomUUID().toString();
		mEventType  = eventType;
		mEventState = eventState;
	}
	
	/**
	 * Keeps the id read from the parcel, so an event keeps its identity across the Intent.
	 */
	private POPSServiceEvent(String id, int type, int state) {
		mEventId	= id;
		mEventType  = type;
		mEventState = state;
	}
	
	public String getEventId() {
		return mEventId;
	}
	
	public int getEventType() {
		return mEventType;
	}
	
	public void setEventState(int state) {
		mEventState  = state;
	}
	
	public int getEventState() {
		return mEventState;
	}
	
	public void setEventData(int type, byte[] rawData) {
		setEventData(type, rawData, false);
	}
	/**
	 * With bAdd false the list is cleared first. A null or empty rawData is never added, but the
	 * type is still set. For example, setEventData(t, null) leaves an empty list, and hasEventData
	 * returns false.
	 */
	public void setEventData(int type, byte[] rawData, boolean bAdd) {
		mEventDataType = type;
		if(mEventDataList == null)
			mEventDataList = new ArrayList<byte[]>();
		
		if(!bAdd)
			mEventDataList.clear();
		
		if(rawData != null && rawData.length > 0)
			mEventDataList.add(rawData);
	}
	
	/**
	 * Stores the caller's list object itself, so later changes to that list show through this
	 * event.
	 */
	public void setEventDataList(int type, List<byte[]> rawList) {
		mEventDataType = type;
		mEventDataList = rawList;
	}	
	public int getEventDataType() {
		return mEventDataType;
	}
	
	public boolean hasEventData() {
		return (mEventDataList != null && !mEventDataList.isEmpty());
	}
	
	public List<byte[]> getEventDataList() {
		return mEventDataList;
	}
	
	/**
	 * The service receives a parceled copy of this event. sendEvent2 does exactly the same.
	 */
	public void sendEvent(Context context) {
		Intent intent = new Intent(POPSService.ACTION_SERVICE_REQUEST);
		intent.putExtra(POPSService.EXTRA_REQUEST, POPSService.REQUEST_SERVICE_EVENT);
		intent.putExtra(POPSService.EXTRA_DATA, this);
		context.startService(intent);
	}
	
	public void sendEvent2(Context context) {
		Intent intent = new Intent(POPSService.ACTION_SERVICE_REQUEST);
		intent.putExtra(POPSService.EXTRA_REQUEST, POPSService.REQUEST_SERVICE_EVENT);
		intent.putExtra(POPSService.EXTRA_DATA, this);
		context.startService(intent);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies id, type, state and data type, so the clone keeps the same id. Only
		// the list is rebuilt, from copies of each array.
		POPSServiceEvent ret = (POPSServiceEvent)super.clone();
		 
         if(mEventDataList != null)  {   
        	 ret.mEventDataList = new ArrayList<byte[]>();
            for(int i=0; i<mEventDataList.size(); i++) {
            	byte[] tmp = mEventDataList.get(i);            		
            	// Null or empty entries are dropped, so the clone's list can be shorter than the
            	// original's.
            	if(tmp != null && tmp.length > 0)            	
            		ret.mEventDataList.add(tmp.clone());
            }
         }
              
        return ret;
	}	
	
	public static int getEventTypeToDeviceMessageCommand(int eventType){
		int command = LEDDeviceMessage.COMMAND_NONE;
		switch(eventType) {
		case POPSServiceEvent.EVENT_TYPE_PLAY_ANI:
			command = LEDDeviceMessage.COMMAND_PLAY_ANI;
			break;
		case POPSServiceEvent.EVENT_TYPE_STOP_ANI:
			command = LEDDeviceMessage.COMMAND_STOP_ANI;
			break;
		
		case POPSServiceEvent.EVENT_TYPE_VOLUME_UP:
			command = LEDDeviceMessage.COMMAND_DEVICE_VOLUME_UP;
			break;
		case POPSServiceEvent.EVENT_TYPE_VOLUME_DOWN:
			command = LEDDeviceMessage.COMMAND_DEVICE_VOLUME_DOWN;
			break;
			
		case POPSServiceEvent.EVENT_TYPE_SOUND_VISUALIZER:
			command = LEDDeviceMessage.COMMAND_VISUALIZER;
			break;
		case POPSServiceEvent.EVENT_TYPE_DIRECT_DRAW:
			command = LEDDeviceMessage.COMMAND_DIRECT_DRAW;
			break;
		}

		return command;
	}
	/**
	 * For a frame animation the list is one meta message followed by one frame message per frame,
	 * each frame message carrying its index and the frame count. Three frames give four entries:
	 * meta, f0, f1, f2. Zero frames give an empty list. A text animation gives two entries, meta
	 * then text. Any other animation type returns null. ani must be non-null.
	 */
	public static List<byte[]> buildDeviceMessageRawDataList(int eventType, LEDAnimation ani) {
		List<byte[]> list = null;
		
		int command = getEventTypeToDeviceMessageCommand(eventType);
		
		switch(ani.getType()) {
		// frame animation
		case LEDAnimation.FRAME_ANIMATION:
			list = new ArrayList<byte[]>();
			LEDFrameAnimation frameAnimation = (LEDFrameAnimation)ani;
			int nFrameCount = frameAnimation.getFrameCount();
			if(nFrameCount > 0) { 
				LEDDeviceMetaMessage metaMessage = new LEDDeviceMetaMessage(command, frameAnimation);			
				list.add(metaMessage.getRawDeviceMessage());
				nFrameCount = frameAnimation.getFrameCount();
				for(int i=0; i<nFrameCount; i++) {
					LEDDeviceFrameMessage frameMessage = new LEDDeviceFrameMessage(command, i, nFrameCount, frameAnimation.getFrame(i));
					list.add(frameMessage.getRawDeviceMessage());
				}			
			}
			break;
			
		// text animation
		case LEDAnimation.TEXT_ANIMATION:
			list = new ArrayList<byte[]>();
			LEDTextAnimation textAni = (LEDTextAnimation)ani;				
		
			LEDDeviceMetaMessage metaMessage = new LEDDeviceMetaMessage(command, textAni);
			list.add(metaMessage.getRawDeviceMessage());
			LEDDeviceTextMessage  textMessage = new LEDDeviceTextMessage(command, textAni.getText());
			list.add(textMessage.getRawDeviceMessage());
			break;			
		}
		
		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in CREATOR.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mEventId);
		dest.writeInt(mEventType);
		dest.writeInt(mEventState);
		dest.writeInt(mEventDataType);
		dest.writeList(mEventDataList);
	}
}
