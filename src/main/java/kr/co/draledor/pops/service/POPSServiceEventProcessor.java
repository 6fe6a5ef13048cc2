/*
 * Converts service events into LED device messages, sends each one to every device through the
 * device manager, and remembers the id and type of the last event delivered. processEvent chooses
 * a path by event type: a stop-animation event becomes a single meta message, and any other event
 * has each of its byte arrays built into a message. The remembered id and type change only when at
 * least one message was produced, and sound visualizer events never overwrite them.
 * sendStopAnimationToDevice sets them directly instead.
 */
package kr.co.draledor.pops.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.draledor.pops.device.ILEDDevice;
import kr.co.draledor.pops.device.LEDDeviceManager;
import kr.co.draledor.pops.device.LEDDeviceMessage;
import kr.co.draledor.pops.device.LEDDeviceMetaMessage;

/**
 * 서비스에 인입된 이벤트를 처리하는 처리 Class
 *
 */
public class POPSServiceEventProcessor {

	public static final String TAG = "POPSServiceEventProcessor";

	private Context mContext;
	private LEDDeviceManager mDeviceManager;

	/**
	 * Id and type of the last delivered event, read through the getters. They are reset separately
	 * by the clear methods, which set the id to null and the type to EVENT_TYPE_NONE.
	 */
	private String mLastSendEventId;
	private int mLastSendEventType;

	public POPSServiceEventProcessor(Context context, LEDDeviceManager deviceManager) {
		mContext = context;
		mDeviceManager = deviceManager;
	}
	
	public String getLastSendEventId() {
		return mLastSendEventId;
	}

	public int getLastSendEventType() {
		return mLastSendEventType;
	}
	
	public void clearLastSendEventId() {
		mLastSendEventId = null;
	}
	
	public void clearLastSendEventType() {
		mLastSendEventType = POPSServiceEvent.EVENT_TYPE_NONE;
	}

    /**
     * 이전 이벤트 처리 (현재는 처리 내용 없음)
     * @param currentEvent
     */
    private void processPreviousEvent(POPSServiceEvent currentEvent) {
    }

	/**
	 * 넘어온 이벤트를 분석후 장치로 전송한다.
	 * @param event
	 */
	public void processEvent(POPSServiceEvent event) {
		
        processPreviousEvent(event);
		
		// 이벤트의 메시지 변환
		List<LEDDeviceMessage> messageList = convertServiceEventToDeviceMessage(event);
		
		// 메시지를 디바이스로 전송
		if(messageList != null && !messageList.isEmpty()) {
			// Messages go out in list order, which follows the order of the event's data arrays.
			for(LEDDeviceMessage message : messageList) {
				sendMessageToDevice(message);
			}
			// 마지막 이벤트를 업데이트한다. (이벤트 타입 3 제외)
			if(event.getEventType() != POPSServiceEvent.EVENT_TYPE_SOUND_VISUALIZER) {
				mLastSendEventId = event.getEventId();
                mLastSendEventType = event.getEventType();
            }
		}
	}
	
	/**
	 * 이벤트 데이터를 장치를 통해 Rendering 가능한 메시지로 변환한다.
	 * @param event
	 * @return Renering 메시지
	 */
	private List<LEDDeviceMessage> convertServiceEventToDeviceMessage(final POPSServiceEvent event) {
		List<LEDDeviceMessage> messageList = null;
		switch(event.getEventType()) {
            case POPSServiceEvent.EVENT_TYPE_STOP_ANI:
                messageList = makeEventToMetaDeviceMessages(event);
                break;
            default:
                // An event without data yields null, so processEvent sends nothing and leaves the
                // last-event fields untouched.
                if(event.hasEventData()) {
                    messageList = makeEventDataToDeviceMessages(event);
                }
                break;
		}
		
		return messageList;
	}

    /**
     * 이벤트에서 디바이스 전송 메시지를 생성한다.
     * @param event
     * @return Device Message List
     */
    private List<LEDDeviceMessage> makeEventDataToDeviceMessages(final POPSServiceEvent event) {

        List<byte[]> dataList = event.getEventDataList();
        if(dataList == null || dataList.isEmpty()) {
	    	return null;
        }

        List<LEDDeviceMessage> messageList = null;
        // Arrays for which buildMessage returns null are skipped, and the list is created lazily.
        // For example, if none of three arrays builds a message, null is returned rather than an
        // empty list.
        for(int i = 0; i < dataList.size(); i++) {
            LEDDeviceMessage message = LEDDeviceMessage.buildMessage(dataList.get(i));

            if(message != null) {
                if (messageList == null) {
                    messageList = new ArrayList<LEDDeviceMessage>();
                }
                messageList.add(message);
            }
        }

        return messageList;
    }

    private List<LEDDeviceMessage> makeEventToMetaDeviceMessages(final POPSServiceEvent event) {

    	List<LEDDeviceMessage> messageList = null;
        // Only the stop-animation type produces a list here; any other type returns null.
        switch (event.getEventType()) {
            case POPSServiceEvent.EVENT_TYPE_STOP_ANI:
                messageList = new ArrayList<LEDDeviceMessage>();
                // 애니메이션 멈춤 메타 메시지
                LEDDeviceMetaMessage metaMessage = new LEDDeviceMetaMessage(LEDDeviceMessage.COMMAND_STOP_ANI);
                messageList.add(metaMessage);
                break;
        }

        return messageList;
    }
    
    /**
     * 멈춤 이벤트를 전달한다.
     * @param holdingEventId
     */
    public void sendStopAnimationToDevice(String holdingEventId){
		LEDDeviceMessage message = null;
		message = new LEDDeviceMetaMessage(LEDDeviceMessage.COMMAND_STOP_ANI);
		
		// 메시지를 디바이스로 전송
		sendMessageToDevice(message);
		
		// 마지막 이벤트를 업데이트 한다.
		mLastSendEventId = holdingEventId;
		// The id and the type EVENT_TYPE_NONE are recorded even when the device manager is null or
		// disabled and the message was silently dropped.
		mLastSendEventType = POPSServiceEvent.EVENT_TYPE_NONE;
    	
    }

	private void sendMessageToDevice(LEDDeviceMessage message) {
		// A missing or disabled manager drops the message without any error.
		if(mDeviceManager != null && mDeviceManager.isEnabled()) {
			mDeviceManager.sendMessageAll(ILEDDevice.SERVICE_DATA, message);
		}
	}

	
}
