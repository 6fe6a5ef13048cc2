/*
 * Runs a worker thread that sends queued service events to the LED device one at a time. Producers
 * call addServiceEvent, which queues a clone. The run loop polls the queue, applies the block
 * rules in BlockEventState, passes events to POPSServiceEventProcessor and broadcasts play-state
 * changes. The class also owns the sound visualizer, whose data callbacks become events on the
 * same queue, a receiver for setting changes, and the low-battery notice. The monitor on this
 * guards block state and wait/notify, while mEventQueue's own lock guards the queue. The thread is
 * started through a handler post and stopped by cancel, after which run releases the queue,
 * receiver and visualizer.
 */
package kr.co.draledor.pops.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kr.co.draledor.pops.LowBatteryNotificationActivity;
import kr.co.draledor.pops.R;
import kr.co.draledor.pops.device.ILEDDevice;
import kr.co.draledor.pops.device.LEDDevice;
import kr.co.draledor.pops.device.LEDDeviceManager;
import kr.co.draledor.pops.device.LEDDeviceMessage;
import kr.co.draledor.pops.device.LEDDeviceVisualizerMessage;
import kr.co.draledor.pops.setting.Setting;

public final class POPSServiceEventManager extends Thread implements LEDSoundVisualizer.SoundVisualizerObserver {

	public static final String TAG = "POPSServiceEventManager";

	// ACTION constant
	public static final String ACTION_EVENT_PLAY_STATE_CHANGED = "kr.co.draledor.pops.service.action.ACTION_EVENT_PLAY_STATE_CHANGED";
		
	// EXTRA constant
	public static final String EXTRA_EVENT_ID 		= "kr.co.draledor.pops.service.extra.EVENT_ID";	
	public static final String EXTRA_EVENT_TYPE     = "kr.co.draledor.pops.service.extra.EVENT_TYPE";
	public static final String EXTRA_BLOCK_STATE    = "kr.co.draledor.pops.service.extra.BLOCK_STATE";
	
	/**
	 * Tracks at most one BLOCK event. While it is set, the run loop drops every event that does
	 * not release it.
	 */
	class BlockEventState {
		private String   mBlockEventId = null;
		private int		 mBlockEventType = POPSServiceEvent.EVENT_TYPE_NONE;
		private boolean  mIsEventBlocked = false;
		
		public BlockEventState() {
		}
		
		/**
		 * Returns true only when this event ends an active block. That happens if it carries the
		 * blocking id with a non-BLOCK state, or if the block came from PLAY_ANI and the new event
		 * is PLAY_ANI or DIRECT_DRAW. Id and type stay set after release, so the caller can still
		 * report which event was released.
		 */
		public boolean doReleaseInBlockState(POPSServiceEvent event) {
			boolean isRelease = true;
			
			if(!mIsEventBlocked || mBlockEventId == null) {
				isRelease = false;
				return isRelease;
			}
			
			if(mBlockEventId.equals(event.getEventId()) && (event.getEventState() != POPSServiceEvent.EVENT_STATE_BLOCK)) {
				mIsEventBlocked = false;
			} else if( mBlockEventType == POPSServiceEvent.EVENT_TYPE_PLAY_ANI && (event.getEventType() == POPSServiceEvent.EVENT_TYPE_PLAY_ANI || event.getEventType() == POPSServiceEvent.EVENT_TYPE_DIRECT_DRAW)) {
				mIsEventBlocked = false;
			} else {
				isRelease = false;
			}
			
			return isRelease;
		}
		
		/**
		 * Only BLOCK events are recorded, and a later BLOCK event replaces the earlier one. For
		 * any other state the current block is left untouched. The return value becomes the
		 * broadcast's block flag.
		 */
		public boolean setBlockState(POPSServiceEvent event) {
			boolean isBlockState = true;
			
			if(event.getEventState() == POPSServiceEvent.EVENT_STATE_BLOCK) {		
				mBlockEventId = event.getEventId();
				mIsEventBlocked = true;
				mBlockEventType = event.getEventType();
			} else {
				isBlockState = false;
			}
			
			return isBlockState;
		}
		
		public String getBlockEventId() {
			return mBlockEventId;
		}
		
		public int getBlockEventType() {
			return mBlockEventType;
		}
		
		public boolean isBlockState() {
			return mIsEventBlocked;
		}
		
		public void clear() {
			mBlockEventId = null;
			mIsEventBlocked = false;
			mBlockEventType = POPSServiceEvent.EVENT_TYPE_NONE;
		}
	}
		
	private Context 				mContext;
	private POPSServiceEventProcessor mEventProcessor;
	private BlockEventState			mBlockEventState;
	/**
	 * Starts as UNKNOWN so that the first idle report from the device triggers a stop.
	 */
	private int                     mDeviceLastDisplayState;
	private LEDDeviceManager		mDeviceManager;
	private Queue<POPSServiceEvent> mEventQueue;
	/**
	 * Set by cancel and checked at the top of each loop pass.
	 */
	private boolean					mIsCancel;
	
	private boolean mIsRegisteredReceiver;
	/**
	 * A Handler built with no looper binds to the constructing thread's looper, so the constructor
	 * must run on a thread that has one.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Reacts only to visualizer settings. Enabling also starts playback if a device is connected.
	 * A type change without a value falls back to 1.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals("kr.co.draledor.pops.setting.action.SETTING_CHANGED")) { 
				String key = intent.getStringExtra("kr.co.draledor.pops.setting.extra.SETTING_KEY");
				if(key != null) {
					
					if(key.equals("sound_visualizer")) {
						boolean bEnabled = intent.getBooleanExtra("kr.co.draledor.pops.setting.extra.SETTING_VALUE", false);
						if(bEnabled) {
							if(mSoundVisualizer != null && !mSoundVisualizer.isEnabled())
								mSoundVisualizer.enable();
							
							if(mSoundVisualizer != null && mSoundVisualizer.isEnabled() && isDeviceConnected())
								mSoundVisualizer.play();
							
						} else {
							if(mSoundVisualizer != null && mSoundVisualizer.isEnabled())
								mSoundVisualizer.disable();
						}
					} else if(key.equals("sound_visualizer_type")) {
						int nDisplayType = intent.getIntExtra("kr.co.draledor.pops.setting.extra.SETTING_VALUE", 1);						
						if(mSoundVisualizer != null)
							mSoundVisualizer.setVisualizerType(nDisplayType);
					}
				}
				
			}
		}		
	};
	
	/**
	 * A single event object is reused for every visualizer frame. Each frame overwrites its data,
	 * and addServiceEvent queues a clone of it.
	 */
	private POPSServiceEvent mSoundVisualizerEvent = null;
	private LEDSoundVisualizer mSoundVisualizer = null;
	
	private Toast mNotification;
	/**
	 * Allows at most one low-battery notice until the connection state changes again.
	 */
	private boolean mIsNoticeLowBatteryNotification;

	
	POPSServiceEventManager(Context context, LEDDeviceManager deviceManager) {
		mContext 			= context;
		mBlockEventState	= new BlockEventState();
		mDeviceLastDisplayState = ILEDDevice.LED_DISPLAY_STATE_UNKNOWN;
		mEventQueue			= new LinkedList<POPSServiceEvent>();
		mDeviceManager 		= deviceManager;
		mEventProcessor		= new POPSServiceEventProcessor(context, mDeviceManager);
		initSoundVisualizer();
		
		// The thread starts later, from the handler's looper, not inside the constructor.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				setName(TAG);
				start();
			}
		});
		
		// preLoad setting data
		Setting.LoadHudEnabled(mContext);
		Setting.LoadVisualizerBright(mContext);
	}
	
	@Override
    public void run() {		
		// Registered from the worker thread, and unregistered in release on that same thread.
		registerReceiver();
		
		POPSServiceEvent event = null;		
		while(!isInterrupted() && !mIsCancel) {			
			event = pollServiceEvent();
			
			if(event != null) {
				// Holding this monitor keeps block-state changes from interleaving with
				// updateChangedDeviceInfo.
				synchronized (this) {
					// processing block event in queue
					if(mBlockEventState.isBlockState()) { 
						// When the block is released, a broadcast reports the released event as no
						// longer blocking and the visualizer resumes. Events that do not release
						// it are discarded, not requeued.
						if(mBlockEventState.doReleaseInBlockState(event)) {
							notifyPlayEventStateChanged(mBlockEventState.getBlockEventId(), mBlockEventState.getBlockEventType(), false);
							if(mSoundVisualizer != null && mSoundVisualizer.isEnabled())
								mSoundVisualizer.play();
						} else {
							continue;
						}
					}
					
					// START, WAIT and BLOCK all go to the processor. The broadcast uses the
					// processor's last sent id, and for a BLOCK event its flag is true. The
					// visualizer is paused while blocked.
					switch(event.getEventState()) {
					case POPSServiceEvent.EVENT_STATE_START:
					case POPSServiceEvent.EVENT_STATE_WAIT:
					case POPSServiceEvent.EVENT_STATE_BLOCK:
						mEventProcessor.processEvent(event);
						notifyPlayEventStateChanged(mEventProcessor.getLastSendEventId(), event.getEventType(), mBlockEventState.setBlockState(event));
						if(mBlockEventState.isBlockState() && mSoundVisualizer != null && mSoundVisualizer.isEnabled()) 
							mSoundVisualizer.pause();
						break;
					
					case POPSServiceEvent.EVENT_STATE_STOP:
						// A STOP acts only when it names the last event sent; any other STOP is
						// ignored.
						String eventId = mEventProcessor.getLastSendEventId();
						if(eventId != null && eventId.equals(event.getEventId()))
							mEventProcessor.sendStopAnimationToDevice(event.getEventId());
						break;
						
					default:
						Log.e(TAG, "Never get here! unknown event received.");
					}					
				}
			} else {
				// Waits with no timeout. offerServiceEvent's notify() or an interrupt from
				// cancel() wakes it, and an interrupt ends the loop. The queue is checked again
				// under the monitor, so an event offered since the poll is not left waiting.
				try {
					synchronized (this) {
						if(isServiceEventQueueEmpty())
							wait();
					}					
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		
		release();
    }
	
	/**
	 * The interrupt wakes a waiting loop, and the flag also ends the loop at its next check.
	 */
	public void cancel() {
		interrupt();
		mIsCancel = true;
	}
	
	/**
	 * Runs on the worker thread after the loop ends.
	 */
	private synchronized void release() {
		clearServiceEvent();
		mBlockEventState.clear();
		unregisterReceiver();
		releaseSoundVisualizer();
		mBlockEventState.clear();
	}
	
	private void notifyPlayEventStateChanged(String eventId, int eventType, boolean bBlockState) {
		Intent intent = new Intent(POPSServiceEventManager.ACTION_EVENT_PLAY_STATE_CHANGED);
		intent.putExtra(POPSServiceEventManager.EXTRA_EVENT_ID, eventId);
		intent.putExtra(POPSServiceEventManager.EXTRA_EVENT_TYPE, eventType);
		intent.putExtra(POPSServiceEventManager.EXTRA_BLOCK_STATE, bBlockState);
		mContext.sendBroadcast(intent);
	}
	
	private void registerReceiver() {
		if(mIsRegisteredReceiver) {
			Log.e(TAG, "Already registerReceiver");
			return;
		}
		
		IntentFilter intentFilter = new IntentFilter("kr.co.draledor.pops.setting.action.SETTING_CHANGED");
		mContext.registerReceiver(mReceiver, intentFilter);
		mIsRegisteredReceiver = true;
	}
	
	private void unregisterReceiver() {
		if(!mIsRegisteredReceiver) {
			Log.e(TAG, "Already unregisterReceiver");
			return;
		}
		mContext.unregisterReceiver(mReceiver);
		mIsRegisteredReceiver = false;
	}
	
	/**
	 * With no device manager, or a disabled one, the event is dropped and the whole queue is
	 * emptied. Otherwise a clone is queued, so the caller may keep changing its own event, as
	 * onSoundVisualizerDataReceived does.
	 */
	public void addServiceEvent(POPSServiceEvent event) {
		// check available connected device
		if(mDeviceManager == null || !mDeviceManager.isEnabled()) {
			clearServiceEvent();
		} else {
			POPSServiceEvent copy = null;
			try {
				copy = (POPSServiceEvent)event.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			if(copy != null)
				offerServiceEvent(copy);
		}
	}
	
	private void offerServiceEvent(POPSServiceEvent event) {
		// The queue lock is released before this monitor is taken, so offering never holds both at
		// once.
		synchronized (mEventQueue) {
			mEventQueue.offer(event);
		}
		
		synchronized (this) {
			notify();
		}
	}
	
	private boolean isServiceEventQueueEmpty() {
		synchronized (mEventQueue) {
			return mEventQueue.isEmpty();
		}
	}
	
	private void clearServiceEvent() {
		synchronized (mEventQueue) {
			mEventQueue.clear();
		}
	}
	
	private POPSServiceEvent pollServiceEvent() {
		synchronized (mEventQueue) {
			return mEventQueue.poll();
		}
	}
	
	public void updateChangedDeviceInfo(LEDDevice device, int nBattery, int nDisplayState, boolean isChargingState) {
		// The value that the code marks as idle, arriving while the last state is still UNKNOWN,
		// makes the processor send a stop with a null id.
		if (mDeviceLastDisplayState == ILEDDevice.LED_DISPLAY_STATE_UNKNOWN && (nDisplayState == 5 /*IDLE MODE*/)) {
			// 전원 on
			mEventProcessor.sendStopAnimationToDevice(null);
		}
		
		mDeviceLastDisplayState = nDisplayState;		
				
		// A stop by the user clears any block, resumes the visualizer and broadcasts a null id
		// with type NONE.
		if (mDeviceLastDisplayState == ILEDDevice.LED_DISPLAY_STATE_STOP_PLAY_BY_USER) {
			synchronized (this) {
				if(mBlockEventState.isBlockState()) {
					mBlockEventState.clear();					
					if(mSoundVisualizer != null && mSoundVisualizer.isEnabled())
						mSoundVisualizer.play();
				} 
				
				notifyPlayEventStateChanged(null, POPSServiceEvent.EVENT_TYPE_NONE, false);							
			}
		}
		
		// The bounds are inclusive. For example, with min 5 and low 15, a battery level of 10
		// while not charging shows the notice.
		if (!isChargingState && device.getDeviceProfile().getMinBattery() <= nBattery && nBattery <= device.getDeviceProfile().getLowBattery() ) { // min 과 low 값사이 이며, 충전중이  아닐경우
			showLowBatteryNotification();
		}
		
	}
	
	public void updateChangedDeviceConnectionState(LEDDevice device, int nConnectionState) {
		
		// Resets the notice so the next low reading after a connection change shows it again.
		mIsNoticeLowBatteryNotification = false;

		playStateChangeSoundVisualizer();
		
	}
	
	// for Sound visualizer
	private void initSoundVisualizer() {
		// Creates the visualizer with the saved display type and enables it per the saved setting.
		// It registers this object as the observer and plays only if a device is connected.
		Setting setting = new Setting(mContext);
		mSoundVisualizerEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_SOUND_VISUALIZER);
		mSoundVisualizer = new LEDSoundVisualizer(setting.getSoundVisualizerDisplayType());
		
		if(setting.isEnabledSoundVisualizer()) 
			mSoundVisualizer.enable();
		
		mSoundVisualizer.registerSoundVisualizerObserver(this);
		if(mSoundVisualizer.isEnabled() && mDeviceManager != null && isDeviceConnected()) 
			mSoundVisualizer.play();
	}

	private void playStateChangeSoundVisualizer() {
		// With no device manager the visualizer is disabled. Otherwise an enabled visualizer plays
		// while a device is connected and pauses when none is.
		if(mDeviceManager == null && mSoundVisualizer != null) {
			mSoundVisualizer.disable();
		} else if(mSoundVisualizer != null && mSoundVisualizer.isEnabled()) {
			if(isDeviceConnected()) {
				if(!mSoundVisualizer.isPlaying())
					mSoundVisualizer.play();						
			} else {
				if(!mSoundVisualizer.isPausing())
					mSoundVisualizer.pause();
			}
		}
	}
	
	private boolean isDeviceConnected() {
		boolean isDeviceConnected = false;
		
		if(mDeviceManager != null) {
			// Connected means at least one device in the SERVICE_DATA list.
			List<LEDDevice> deviceList = mDeviceManager.getConnectedDeviceList(ILEDDevice.SERVICE_DATA);
			if(deviceList != null && deviceList.size() > 0)
				isDeviceConnected = true;
		}
		
		return isDeviceConnected;
	}
	
	private void releaseSoundVisualizer() {
		// Once this event is null, later visualizer callbacks queue nothing.
		if(mSoundVisualizerEvent != null)
			mSoundVisualizerEvent = null;
					
		if(mSoundVisualizer != null) {
			mSoundVisualizer.release();
			mSoundVisualizer = null;
		} 		
	}
	
	@Override
	public void onSoundVisualizerStateChanged(int nSoundVisualizerState) {
	}

	@Override
	public void onSoundVisualizerDataReceived(int eqDisplayType, int energy, byte[] values) {
		// The reused event is reset to START and its data replaced, since bAdd is false. Every
		// clone queued from it shares the same id.
		LEDDeviceVisualizerMessage visualizerMessage = new LEDDeviceVisualizerMessage(LEDDeviceMessage.COMMAND_VISUALIZER, eqDisplayType, energy, values);
				
		if(mSoundVisualizerEvent != null) {
			mSoundVisualizerEvent.setEventState(POPSServiceEvent.EVENT_STATE_START);
			mSoundVisualizerEvent.setEventData(POPSServiceEvent.EVENT_DATA_TYPE_VISUALIZER, visualizerMessage.getRawDeviceMessage());			
			addServiceEvent(mSoundVisualizerEvent);
		}		
	}
	
	// show low battery notification: a toast while the screen is on, otherwise an activity
	private void showLowBatteryNotification() {
		
		if (!mIsNoticeLowBatteryNotification) {
			// Posted to the handler so the toast and activity start run on its looper thread. The
			// flag is set right after posting, before the notice is shown.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						
	        			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
						if (pm.isScreenOn()) { // 화면이 켜져 있을때
							
							View contentView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.low_battery_notice_message, null); 
			    		    
			    		    ImageView mIcon = (ImageView) contentView.findViewById(R.id.icon);
			    			TextView mTitle = (TextView) contentView.findViewById(R.id.title);
			    			TextView mMessage = (TextView) contentView.findViewById(R.id.message);

			    			mIcon.setImageResource(R.drawable.notification_low_battery_icon);
			    			mTitle.setText(R.string.notice);
			    			mMessage.setText(R.string.low_battery_notification_message);
			    		    
			        		// Cancels a previous notice so toasts do not stack.
			        		if (mNotification != null) {
			    				mNotification.cancel();
			    				mNotification = null;
			    			}
			        				
			    			mNotification = new Toast(mContext.getApplicationContext());
			    			
			    			mNotification.setGravity(Gravity.CENTER, 0,0);
			    			mNotification.setDuration(Toast.LENGTH_LONG);
			    			
			    			mNotification.setView(contentView);
			    			
				        	mNotification.show();
			        	} else { // 화면이 꺼져 있을때
							
							Intent i = new Intent(LowBatteryNotificationActivity.ACTION_LOW_BATTERY_NOTIFICATION);
							// NEW_TASK is needed to start an activity from a non-activity context,
							// and SINGLE_TOP reuses the activity if it is already on top.
							i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(i);
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
			
			mIsNoticeLowBatteryNotification = true;
		}
	}
}
