/*
 * Mirrors drawing edits from an LEDFrameEditView to an LED device through the service manager
 * while enabled. Edits arrive through onFrameDrawData or updateFrame and are turned into raw
 * device messages on the caller's thread by the inner DirectDrawTherad. That thread queues them
 * and sends them one at a time as service events. A broadcast receiver, registered in the
 * constructor, does three things: it starts or ends the thread as the service state changes, marks
 * that a whole frame must be resent when the device leaves direct drawing, and answers app update
 * requests. release() unregisters that receiver and ends the thread.
 */
package kr.co.draledor.pops.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import kr.co.draledor.pops.contents.LEDDot;
import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.device.ILEDDevice;
import kr.co.draledor.pops.device.LEDDeviceDotMessage;
import kr.co.draledor.pops.device.LEDDeviceFrameMessage;
import kr.co.draledor.pops.device.LEDDeviceMessage;
import kr.co.draledor.pops.service.POPSService;
import kr.co.draledor.pops.service.POPSServiceEvent;
import kr.co.draledor.pops.service.POPSServiceManager;

public class LEDDirectDrawer implements LEDFrameEditView.OnFrameDrawDataListener {
	public static final String TAG = "LEDDirectDrawer";
	
	private Context mContext;
	
	private POPSServiceManager mServiceManager;
	private LEDFrameEditView mFrameEditView;
	
	private boolean mIsEnabled;
	/**
	 * Set by enable(), reserveUpdateFrame() and a device state change away from direct drawing.
	 * The next forwarded edit clears it after first queuing the whole frame.
	 */
	private boolean mIsNeedUpdateFrameAll;
	private boolean mIsEventBlocked;
	
	/**
	 * Keeps the receiver from being unregistered twice, since Context throws when asked to
	 * unregister a receiver that is not registered.
	 */
	private boolean mIsRegisterReceiver;
	
	public LEDDirectDrawer(Context context, LEDFrameEditView frameEditView){
		mContext = context;
		mFrameEditView = frameEditView;
		mServiceManager = POPSServiceManager.getServiceManager(context);
		registerReceiver();
	}
	

	public boolean isEnabled() {
		return mIsEnabled;
	}

	public void enable() {
		if (mIsEnabled == false) {
			
			// Forces the first edit after enabling to be preceded by the full current frame.
			mIsNeedUpdateFrameAll = true;
			
			mFrameEditView.setOnFrameDrawDataListener(this);
			mIsEnabled = true;
			
			//start DirectDrawThread if it is not running
			if(isRunningDirectDrawThread() == false){
				startDirectDrawThread();
			}
		}
	}

	public void disable() {
		if (mIsEnabled == true) {
			if(mFrameEditView != null){
				mFrameEditView.setOnFrameDrawDataListener(null);
			}
			
			mIsEnabled = false;
			endDirectDrawThread();
		}
	}
	/**
	 * Unlike disable(), this also unregisters the receiver and leaves mIsEnabled as it is. Service
	 * broadcasts can no longer restart the thread afterwards, because only the constructor
	 * registers the receiver.
	 */
	public void release(){
		if(mFrameEditView != null){
			mFrameEditView.setOnFrameDrawDataListener(null);
		}
		unregisterReceiver();
		endDirectDrawThread();
	}
	
	public void reserveUpdateFrame() {
		mIsNeedUpdateFrameAll = true;
	}
	
	/**
	 * Also called from the receiver when the service sends an app update request.
	 */
	public void updateFrame() {
		if (mIsEnabled && isServiceReady()
				&& isRunningDirectDrawThread()) {

			// 1: whole frame drawing
			mDirectDrawTherad.addDirectDrawData(LEDFrameEditView.FRAME_DRAW_TYPE_WHOLE, mFrameEditView.getFrameClone());

		} else {
			Log.w(TAG, "failed to update direct draw: "+mIsEnabled+" "+isServiceReady()+" "+isRunningDirectDrawThread());
		}
	}
	
	private void registerReceiver(){
		if ( mIsRegisterReceiver == false) {

			IntentFilter intentFilter = new IntentFilter(POPSService.ACTION_SERVICE_STATE_CHANGED);
			intentFilter.addAction(POPSService.ACTION_APP_REQUEST);
			intentFilter.addAction(ILEDDevice.ACTION_DEVICE_STATE_UPDATED);
			
			mContext.registerReceiver(mReceiver, intentFilter);
			mIsRegisterReceiver = true;
		}
	}
	
	private void unregisterReceiver(){
		if ( mIsRegisterReceiver == true) {
			
			mContext.unregisterReceiver(mReceiver);
			
			mIsRegisterReceiver = false;
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String actionName = intent.getAction();

			if (actionName.equals(POPSService.ACTION_SERVICE_STATE_CHANGED)) {
				int state = intent.getIntExtra(POPSService.EXTRA_STATE, 0);
				
				switch(state){
					// 3: service ready
					case POPSService.STATE_ON:
						// Starting replaces any running thread, and it only happens while enabled.
						if(isEnabled() && isServiceReady()){
							startDirectDrawThread();
						}
						break;
					default:
						// A missing state extra reads as 0 and goes through this same switch.
						endDirectDrawThread();
						break;
				}

			} else if(actionName.equals(ILEDDevice.ACTION_DEVICE_STATE_UPDATED)){
				int deviceState = intent.getIntExtra(ILEDDevice.EXTRA_DEVICE_DISPLAY_STATE, 0);
				// Once the device shows anything other than direct drawing, the next edit must
				// resend the whole frame.
				if(deviceState != ILEDDevice.LED_DISPLAY_STATE_DIRECT_DRAW){
					mIsNeedUpdateFrameAll = true;
				}
			}else if(actionName.equals(POPSService.ACTION_APP_REQUEST)){
				int requestCode = intent.getIntExtra(POPSService.EXTRA_REQUEST, 0);

				if(requestCode == POPSService.REQUEST_APP_UPDATE_DIRECTRAW){
					updateFrame();
				}
			}

		}
	};

	
	private DirectDrawTherad mDirectDrawTherad;
	/**
	 * These synchronized methods share the drawer's lock, so checking, starting and ending the
	 * thread do not interleave with each other.
	 */
	private synchronized boolean isRunningDirectDrawThread(){
		return (mDirectDrawTherad != null && mDirectDrawTherad.isAlive());
	}
	
	private synchronized boolean isServiceReady()
	{
		return (mServiceManager.isServiceConnected() && mServiceManager.getServiceState() == POPSService.STATE_ON);
	}

	/**
	 * Cancels a running thread without waiting for it to finish. It then queues the current frame,
	 * so the new thread begins with a full picture.
	 */
	private synchronized void startDirectDrawThread(){
		
		if(mDirectDrawTherad != null && mDirectDrawTherad.isAlive()){
			mDirectDrawTherad.cancel();
		}
		
		mDirectDrawTherad  = new DirectDrawTherad();
		mDirectDrawTherad.start();
		
		if(mFrameEditView != null && mFrameEditView.getFrame() != null){
			mDirectDrawTherad.addDirectDrawData(LEDFrameEditView.FRAME_DRAW_TYPE_WHOLE, mFrameEditView.getFrameClone());
		}
		
	}
	/**
	 * Waits at most one second for the thread to exit. The reference is cleared even if the thread
	 * is still running, so isRunningDirectDrawThread reports false afterwards.
	 */
	private synchronized void endDirectDrawThread(){
		if(mDirectDrawTherad != null && mDirectDrawTherad.isAlive()){
			mDirectDrawTherad.cancel();
			try {
				mDirectDrawTherad.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mDirectDrawTherad = null;
	}

	@Override
	public void onFrameDrawData(int nFrameDrawType, Object obj) {
		if(mDirectDrawTherad != null && mDirectDrawTherad.isAlive() && mIsEventBlocked != true){

			if(mIsNeedUpdateFrameAll){
				mDirectDrawTherad.addDirectDrawData(LEDFrameEditView.FRAME_DRAW_TYPE_WHOLE, mFrameEditView.getFrameClone());
				mIsNeedUpdateFrameAll = false;
			}
			mDirectDrawTherad.addDirectDrawData(nFrameDrawType, obj);
		}
	}

	/**
	 * Callers on other threads enqueue bytes under the queue's lock and then notify this thread's
	 * own monitor, so the queue and the wait use two separate locks.
	 */
	private class DirectDrawTherad extends Thread{
		private Queue<byte[]> mSendDataList;
		/**
		 * Volatile so the loop sees cancel() from another thread without holding a lock.
		 */
		private volatile boolean mIsCancel;
		/**
		 * One event object is reused for every message, and its data is overwritten before each
		 * addServiceEvent call.
		 */
		private POPSServiceEvent mEvent;
		
		public DirectDrawTherad(){
			super();
			
			this.setName(LEDDirectDrawer.TAG);
			mSendDataList = new LinkedList<byte[]>();
			mEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_DIRECT_DRAW);
		}
		
		/**
		 * Null objects are ignored. A type other than whole frame or dot queues nothing but still
		 * wakes the thread.
		 */
		public void addDirectDrawData(int nDirectDrawType, Object obj){
			if(obj != null){
				// 1: whole frame, 2: single dot
				if(nDirectDrawType == LEDFrameEditView.FRAME_DRAW_TYPE_WHOLE){
					offerFrameData((LEDFrame) obj);
				}else if(nDirectDrawType  == LEDFrameEditView.FRAME_DRAW_TYPE_DOT){
					offerFrameDotData((LEDDot) obj);
				}
				
				synchronized (this) {
					notify();
				}
			}
			
		}
		
		private void offerFrameData(LEDFrame frame){
			// A null raw message is not queued.
			byte[] faramData = new LEDDeviceFrameMessage(LEDDeviceMessage.COMMAND_DIRECT_DRAW, frame).getRawDeviceMessage();
			synchronized (mSendDataList) {
				if(faramData != null){
					mSendDataList.offer(faramData);
				}
			}
		}
		private void offerFrameDotData(LEDDot dot){
			byte[] faramDotData = new LEDDeviceDotMessage(LEDDeviceMessage.COMMAND_DIRECT_DRAW, dot).getRawDeviceMessage();
			synchronized (mSendDataList) {
				if(faramDotData != null){
					mSendDataList.offer(faramDotData);
				}
			}
		}
		
		/**
		 * Sent when the loop exits so the service learns direct drawing stopped. It is skipped
		 * when the service is disconnected.
		 */
		private void sendDirectDrawEndEvent(){
			if (mServiceManager.isServiceConnected()) {
				mEvent.setEventState(POPSServiceEvent.EVENT_STATE_STOP);
				mServiceManager.addServiceEvent(mEvent);
			}
		}
		
		@Override
		public void run() {
			// Sends one message per pass. While the service is not connected the messages stay
			// queued, so the whole frame still goes before the first dot; the loop then waits for
			// the next add or cancel.
			while(mIsCancel != true){
				try {
					byte[] sendDeviceData = null;
					synchronized (mSendDataList) {
						sendDeviceData = mServiceManager.isServiceConnected() ? mSendDataList.poll() : null;
					}
					
					if(sendDeviceData != null){
						
						// byte 3 holds the drawing type of the message
						if(sendDeviceData[3] == 1){
							mEvent.setEventData(POPSServiceEvent.EVENT_DATA_TYPE_FRAME, sendDeviceData);
						}else{
							mEvent.setEventData(POPSServiceEvent.EVENT_DATA_TYPE_DOT, sendDeviceData);
						}
						
						mServiceManager.addServiceEvent(mEvent);
					}else{
						synchronized (this) {
							// Checked again under the lock, so an add or cancel made since the poll
							// is not missed.
							if (mIsCancel != true && (!mServiceManager.isServiceConnected() || mSendDataList.isEmpty())) {
								this.wait();
							}
						}
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the loop, and the stop event is still sent.
					break;
				}
			}
			
			sendDirectDrawEndEvent();
		}
		
		/**
		 * The flag is set before notifying under the monitor. A thread about to wait therefore
		 * sees it in its locked check, and a thread already waiting wakes up.
		 */
		public void cancel(){
			mIsCancel = true;
			synchronized (this) {
				notify();
			}
		} 
	}
}
