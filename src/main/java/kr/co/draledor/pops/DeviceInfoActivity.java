/*
 * Shows a dialog with the name, address, connection state and battery of an LED device known to
 * the POPS service. onCreate checks the service state. If the service is on, the handler builds
 * the dialog at once. If the service is not yet connected, a progress dialog appears and the state
 * is checked again after 2000 ms. In any other state the activity finishes. Device fields live in
 * mDeviceInfoData: manuallyDeviceInfoDataUpdate and the broadcast receiver write them, and
 * updateInfoView reads them, each under a lock on that object. While the activity is resumed, a
 * handler loop sends a device-info request every 60 seconds. Closing the dialog, or the service
 * leaving the on state, finishes the activity.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import kr.co.draledor.pops.device.ILEDDevice;
import kr.co.draledor.pops.device.ILEDDeviceServiceState;
import kr.co.draledor.pops.device.LEDDevice;
import kr.co.draledor.pops.device.LEDDeviceMessage;
import kr.co.draledor.pops.device.LEDDeviceMetaMessage;
import kr.co.draledor.pops.service.POPSService;
import kr.co.draledor.pops.service.POPSServiceEvent;
import kr.co.draledor.pops.service.POPSServiceManager;
import kr.co.draledor.pops.widget.DeviceBatteryIndicator;

public class DeviceInfoActivity extends Activity {
	
	public static final String TAG = "DeviceInfoActivity";
	
	public static final String ACTION_DEVICE_INFO = "kr.co.draledor.pops.action.DEVICE_INFO";
	
	private POPSServiceManager 		mServiceManager;
	private Dialog					mDeviceInfoDialog;
	private ProgressDialog			mServiceConnectWaitingDialog;
	private View					mDeviceInfoView;
	
	private TextView				mDeviceNameView;
	private TextView				mDeviceAddressView;
	private TextView				mDeviceConnectionStateView;
	private TextView				mDeviceBatteryStateView;
	private TextView				mDeviceBatteryRateView;
	private DeviceBatteryIndicator	mDeviceBatteryIndicator;
	
	/**
	 * Tracks whether mReceiver2 is registered, so that onPause and onDestroy can both call
	 * unregisterReceiver2 without unregistering twice.
	 */
	private boolean					mIsRegisterReceiver;
	/**
	 * Stays true until the first updateInfoView completes, which skips the battery-value clamp on
	 * the first display.
	 */
	private boolean              	mJustCreate;
	/**
	 * Set by manuallyDeviceInfoDataUpdate: true when the freshly read charging state differs from
	 * the stored one.
	 */
	public boolean                  mBackupDeviceChargingState;
    /**
     * Battery value held before manuallyDeviceInfoDataUpdate overwrote it; updateInfoView clamps
     * new readings against it.
     */
    public int                      mBackupDeviceBatteryValue;
	
	private DeviceInfoData			mDeviceInfoData = new DeviceInfoData();
	/**
	 * 60 * 1000 = 60000 ms, the gap between the periodic device-info requests.
	 */
	private static final int		REQUEST_DEVICE_INFO_UPDATE_DELAY	=	60 * 1000;
	
	private static final int		PREPARE_STATE_READY = 0;
	private static final int		PREPARE_STATE_WAIT_SERVICE_CONNECT = 1;
	private static final int		PREPARE_STATE_DEVICE_NOT_FOUND = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mServiceManager = POPSServiceManager.getServiceManager(this);
		
		mJustCreate = true;
		int prepareState = getPrepareState();
		
		switch (prepareState) {
		case PREPARE_STATE_READY:
			 // The service is already on, so the dialog is built right away on the handler.
			 mHandler.sendEmptyMessage(HANDLE_MESSAGE_CREATE_INFO_DIALOG);
			break;
			
		case PREPARE_STATE_WAIT_SERVICE_CONNECT:
			showServiceConnectWaitingProgressDialog();
			// Gives the service 2000 ms to connect before HANDLE_MESSAGE_CHECK_SERVICE_STATE
			// decides again.
			mHandler.sendEmptyMessageDelayed(HANDLE_MESSAGE_CHECK_SERVICE_STATE, 2000);
			break;
			
		// Has no break: after the toast it falls into default, which closes any dialog and
		// finishes the activity.
		case PREPARE_STATE_DEVICE_NOT_FOUND:
			showNotification(getString(R.string.service_error_not_found_audio_device));
		default:
			if (mDeviceInfoDialog != null && mDeviceInfoDialog.isShowing()) {
				mDeviceInfoDialog.dismiss();
			}
			finish();
			break;
		}
	}
	
	/**
	 * Derives the state from two checks. Service on gives READY. Service not on and not connected
	 * gives WAIT_SERVICE_CONNECT. Service not on but connected gives DEVICE_NOT_FOUND.
	 */
	private int getPrepareState() {
		if (mServiceManager.getServiceState() != POPSService.STATE_ON) {
			if (!mServiceManager.isServiceConnected()) {
				return PREPARE_STATE_WAIT_SERVICE_CONNECT;
			} else {
				return PREPARE_STATE_DEVICE_NOT_FOUND;
			}
		}
		
		return PREPARE_STATE_READY;
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the text of the last one instead of queueing
	 * another toast.
	 */
	private void showNotification(String message) {
		if (mNotificationToast == null) {
			mNotificationToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
			mNotificationToast.show();
		} else {
			mNotificationToast.setText(message);
			mNotificationToast.setDuration(Toast.LENGTH_SHORT);
			mNotificationToast.show();
		}
	}
	
	private Toast mNotificationToast;
	
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    	// Removing pending request messages ends the 60-second loop, which would otherwise keep
    	// rescheduling itself.
    	mHandler.removeMessages(HANDEL_MESSAGE_REQUEST_DEVICE_INFO);
    	unregisterReceiver2();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver2();
		// The request loop stops while paused; onResume restarts it if the service is on.
		mHandler.removeMessages(HANDEL_MESSAGE_REQUEST_DEVICE_INFO);
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	registerReceiver2();
    	if (mServiceManager.getServiceState() == POPSService.STATE_ON) {
    		// Sends a request at once; that message then reschedules itself every 60 seconds.
    		mHandler.sendEmptyMessage(HANDEL_MESSAGE_REQUEST_DEVICE_INFO);
    	}
    }
    
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void registerReceiver2() {
		if (!mIsRegisterReceiver) {
			// Listens for device state updates and service state changes, both handled in
			// mReceiver2.
			IntentFilter filter = new IntentFilter("kr.co.draledor.pops.device.action.DEVICE_STATE_UPDATED");
			filter.addAction("kr.co.draledor.pops.service.action.SERVICE_STATE_CHANGED");
        	registerReceiver(mReceiver2, filter);
        	mIsRegisterReceiver = true;
		}
	}
	
	private void unregisterReceiver2() {
		if (mIsRegisterReceiver) {
			unregisterReceiver(mReceiver2);
			mIsRegisterReceiver = false;
		}
	}
	
	private ProgressDialog showServiceConnectWaitingProgressDialog() {
		mServiceConnectWaitingDialog = ProgressDialog.show(this,
				getString(R.string.connecting),
				getString(R.string.connecting_to_service));
		
		return mServiceConnectWaitingDialog;
	}
	
	/**
	 * Both the close button and a cancel finish the activity. The setView call also stores the new
	 * view in mDeviceInfoView.
	 */
	private Dialog createDeviceInfoDialog() {
		AlertDialog.Builder bulider = new AlertDialog.Builder(this)
		
               .setTitle(R.string.device_info)
               .setPositiveButton(R.string.close, new OnDeviceInfoDialogCancelListener())
               .setOnCancelListener(new OnDeviceInfoDialogCancelListener())
               .setView(mDeviceInfoView = createDeviceInfoView());

        return bulider.create();
    }
	
	
	private void showDeviceInfoDialog() {
		// Dismisses any open dialog before replacing the reference, so at most one info dialog is
		// shown.
		if (mDeviceInfoDialog != null && mDeviceInfoDialog.isShowing()) {
			mDeviceInfoDialog.dismiss();
		}

		mDeviceInfoDialog = createDeviceInfoDialog();
		mDeviceInfoDialog.show();
	}
	
	/**
	 * One listener class serves both the positive button and cancel, since both simply finish the
	 * activity.
	 */
	private class OnDeviceInfoDialogCancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}
	
    private View createDeviceInfoView() {
    	
    	LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.device_info_view, null);
        
        // Pulls current device data from the service before the views exist, so the first display
        // is not empty.
        manuallyDeviceInfoDataUpdate();
        
        mDeviceNameView = (TextView) view.findViewById(R.id.deviceName);
        mDeviceAddressView = (TextView) view.findViewById(R.id.deviceAddress);
        mDeviceConnectionStateView = (TextView) view.findViewById(R.id.deviceConnectionState);
        mDeviceBatteryStateView = (TextView) view.findViewById(R.id.deviceBatteryState);
        mDeviceBatteryRateView = (TextView) view.findViewById(R.id.deviceBatteryRate);
        mDeviceBatteryIndicator = (DeviceBatteryIndicator) view.findViewById(R.id.deviceBatteryIndicator);

        mDeviceInfoView = view;
        
        // Posting the update lets the view be attached to the dialog first; updateInfoView then
        // fills it on the handler.
        mHandler.sendEmptyMessage(HANDLE_MESSAGE_UPDATE_INFO_DIALOG_VIEW);
        return view;
    }
    
    private void updateInfoView() {
    	// A device update can come while the screen still waits for the service, before the
    	// dialog's views exist; createDeviceInfoView shows the data once they do.
    	if (mDeviceInfoView == null) {
    		return;
    	}
    	
    	synchronized (mDeviceInfoData) {
        	// An empty or null name or address shows the "unknown" string.
        	if (!TextUtils.isEmpty(mDeviceInfoData.deviceName)) {
        		mDeviceNameView.setText(mDeviceInfoData.deviceName);
        	} else {
        		mDeviceNameView.setText(R.string.unknown);
        	}
        	
        	if (!TextUtils.isEmpty(mDeviceInfoData.deviceAddress)) {
        		mDeviceAddressView.setText(mDeviceInfoData.deviceAddress);
        	} else {
        		mDeviceAddressView.setText(R.string.unknown);
        	}
        	
        	if (mDeviceInfoData.deviceConnectionState == ILEDDeviceServiceState.STATE_CONNECTED) {
        		mDeviceConnectionStateView.setText(R.string.device_state_connected);
        	} else {
        		mDeviceConnectionStateView.setText(R.string.device_state_disconnected);
        	}
        	
            // Applies only after the first display and only when the charging state did not
            // change. While charging, the value may not fall below the backup; otherwise it may
            // not rise above it. Example: backup 70, not charging, new reading 72 gives 70.
            if (!mJustCreate && !mBackupDeviceChargingState) {

                if (mDeviceInfoData.deviceChargingState) {
                    if (mDeviceInfoData.deviceBatteryValue < mBackupDeviceBatteryValue) {
                        mDeviceInfoData.deviceBatteryValue = mBackupDeviceBatteryValue;
                    }
                } else {
                    if (mDeviceInfoData.deviceBatteryValue > mBackupDeviceBatteryValue) {
                        mDeviceInfoData.deviceBatteryValue = mBackupDeviceBatteryValue;
                    }
                }

                mBackupDeviceChargingState = false;

            }
        	
        	// Picks an entry by state: charging uses index 3, percent 50 or more uses 2, 30 to 49
        	// uses 1, and below 30 uses 0; for example, 45 percent shows entry 1.
        	String[] batteryStateText = getResources().getStringArray(R.array.device_battery_state_entry_values);
        	
        	try {
	        	if (mDeviceInfoData.deviceChargingState) {
	        		mDeviceBatteryStateView.setText(batteryStateText[3]);
	        	} else {
	        		if (mDeviceInfoData.deviceBatteryPercent >= 50) {
	        			mDeviceBatteryStateView.setText(batteryStateText[2]);
	        		} else if (mDeviceInfoData.deviceBatteryPercent >= 30) {
	        			mDeviceBatteryStateView.setText(batteryStateText[1]);
	        		} else {
	        			mDeviceBatteryStateView.setText(batteryStateText[0]);
	        		}
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        		mDeviceBatteryStateView.setText(R.string.unknown);
        	}
        	
        	// Shows the percent with a suffix, for example "45 %".
        	mDeviceBatteryRateView.setText((String.valueOf(mDeviceInfoData.deviceBatteryPercent)) + " %");
        	mDeviceBatteryIndicator.setBatteryInfo(mDeviceInfoData.deviceBatteryPercent, mDeviceInfoData.deviceChargingState);
        	mJustCreate = false;
    	}
    }
    
    /**
     * Reads the first device in the service's connected list for the data service. An empty or
     * null list, or a null device, leaves the data unchanged. When the service is not on, only the
     * connection state is set, to disconnected.
     */
    private void manuallyDeviceInfoDataUpdate() {
    	
    	synchronized (mDeviceInfoData) {
    		if (mServiceManager.getServiceState() == POPSService.STATE_ON) {
	    		List<LEDDevice> list = mServiceManager.getConnectedDeviceList(ILEDDevice.SERVICE_DATA);
				
				if (list != null && list.size() > 0) {
					
					LEDDevice device = list.get(0);
					
					if (device != null) {
						
						// XOR is true only when the stored and fresh charging states differ; for
						// example, stored false and device charging gives true.
						mBackupDeviceChargingState = mDeviceInfoData.deviceChargingState ^ device.isBatteryCharging();
						// Must run before the fields below are overwritten, so the previous
						// battery value is kept.
						mBackupDeviceBatteryValue = mDeviceInfoData.deviceBatteryValue;
						
						mDeviceInfoData.deviceName = device.getName();
						mDeviceInfoData.deviceVersion = device.getVersion();
						mDeviceInfoData.deviceAddress = device.getAddress();
						mDeviceInfoData.deviceBatteryValue = device.getBattery();
						mDeviceInfoData.deviceDisplayState = device.getLEDDisplayState();
						mDeviceInfoData.deviceConnectionState = device.getDeviceServiceState(ILEDDevice.SERVICE_DATA).getState();
						mDeviceInfoData.deviceChargingState = device.isBatteryCharging();
						mDeviceInfoData.deviceBatteryPercent = device.getBatteryPercent();
					}
				}
    		} else {
    			mDeviceInfoData.deviceConnectionState = ILEDDeviceServiceState.STATE_DISCONNECTED;
    		}
    	}
    }
	
	private final int HANDLE_MESSAGE_CHECK_SERVICE_STATE = 1;
	private final int HANDLE_MESSAGE_CREATE_INFO_DIALOG = 2;
	private final int HANDLE_MESSAGE_UPDATE_INFO_DIALOG_VIEW = 3;
	private final int HANDEL_MESSAGE_REQUEST_DEVICE_INFO = 4;
	
	/**
	 * Created during activity construction on the main thread, so its messages run there and may
	 * touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			case HANDLE_MESSAGE_CHECK_SERVICE_STATE:	
				// Runs 2000 ms after onCreate; the progress dialog closes whatever the outcome.
				if (mServiceConnectWaitingDialog != null && mServiceConnectWaitingDialog.isShowing()) {
					mServiceConnectWaitingDialog.dismiss();
				}
				
				int prepareState = getPrepareState();
				
				switch (prepareState) {
				case PREPARE_STATE_READY:
					mHandler.sendEmptyMessage(HANDLE_MESSAGE_CREATE_INFO_DIALOG);
					// Returns so that the finish below is skipped when the service is ready.
					return;
					
				case PREPARE_STATE_WAIT_SERVICE_CONNECT:
					showNotification(getString(R.string.service_connecting_failed));
					break;
					
				case PREPARE_STATE_DEVICE_NOT_FOUND:
					showNotification(getString(R.string.connected_device_not_found));
					break;
					
				default:
					break;
				}
				
				if (mDeviceInfoDialog != null && mDeviceInfoDialog.isShowing()) {
					mDeviceInfoDialog.dismiss();
				}
				finish();
				break;
				
			case HANDLE_MESSAGE_CREATE_INFO_DIALOG:
				// The dialog is shown even if the service went off; only the request depends on
				// it.
				if (mServiceManager.getServiceState() == POPSService.STATE_ON) {
					sendRequestDeviceInfo();
				}
				
				showDeviceInfoDialog();
				// Clears any pending request before scheduling the next one, so onResume's loop
				// and this one do not run as two chains.
				mHandler.removeMessages(HANDEL_MESSAGE_REQUEST_DEVICE_INFO);
				mHandler.sendEmptyMessageDelayed(HANDEL_MESSAGE_REQUEST_DEVICE_INFO, REQUEST_DEVICE_INFO_UPDATE_DELAY);
				break;
			
			case HANDLE_MESSAGE_UPDATE_INFO_DIALOG_VIEW:
				updateInfoView();
				break;
				
			case HANDEL_MESSAGE_REQUEST_DEVICE_INFO:
				if (mServiceManager.getServiceState() == POPSService.STATE_ON) {
					sendRequestDeviceInfo();
				}
				// Rescheduled whatever the service state, so the loop runs until onPause or
				// onDestroy removes it.
				mHandler.sendEmptyMessageDelayed(HANDEL_MESSAGE_REQUEST_DEVICE_INFO, REQUEST_DEVICE_INFO_UPDATE_DELAY);
				break;
			}
		}
	};
	
	private BroadcastReceiver mReceiver2 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if (action.equals("kr.co.draledor.pops.device.action.DEVICE_STATE_UPDATED")) {
				
				// Holds the lock that updateInfoView and manuallyDeviceInfoDataUpdate also take,
				// so a redraw never sees a half-written update.
				synchronized (mDeviceInfoData) {
					LEDDevice device = intent.getParcelableExtra("kr.co.draledor.pops.device.extra.DEVICE");
					
					if (device != null) {
						mDeviceInfoData.deviceName = device.getName();
						mDeviceInfoData.deviceAddress = device.getAddress();
						mDeviceInfoData.deviceVersion = device.getVersion();
						mDeviceInfoData.deviceConnectionState = device.getDeviceServiceState(ILEDDevice.SERVICE_DATA).getState();
						mDeviceInfoData.deviceBatteryPercent = device.getBatteryPercent();
					}
					
					// These three fields are read from extras even when no device is attached, and
					// a missing extra reads as 0.
					mDeviceInfoData.deviceDisplayState = intent.getIntExtra("kr.co.draledor.pops.device.extra.DEVICE_DISPLAY_STATE", 0);
					mDeviceInfoData.deviceBatteryValue = intent.getIntExtra("kr.co.draledor.pops.device.extra.DEVICE_BATTERY_VALUE", 0);
					// Any nonzero value means charging.
					mDeviceInfoData.deviceChargingState = intent.getIntExtra("kr.co.draledor.pops.device.extra.DEVICE_CHARGER_STATE ", 0) == 0 ? false : true;
				}
				
				// Posted after the lock is released; updateInfoView takes the lock again on the
				// handler.
				mHandler.sendEmptyMessage(HANDLE_MESSAGE_UPDATE_INFO_DIALOG_VIEW);
			} else if (action.equals("kr.co.draledor.pops.service.action.SERVICE_STATE_CHANGED")){
				int state = intent.getIntExtra("kr.co.draledor.pops.service.extra.STATE", 0);
				
				// Any state other than on, including a missing extra read as 0, closes the dialog
				// and finishes.
				if (state != POPSService.STATE_ON) {
					
					showNotification(getString(R.string.service_connecting_failed));
					
					if (mDeviceInfoDialog != null && mDeviceInfoDialog.isShowing()) {
						mDeviceInfoDialog.dismiss();
					}
					
					finish();
				}
			}
		}
    };
	
	/**
	 * Wraps the raw bytes of a device-info meta command as event data and sends it through
	 * POPSServiceEvent.
	 */
	private void sendRequestDeviceInfo() {
		POPSServiceEvent serviceEvent = new POPSServiceEvent(3);
		serviceEvent.setEventData(POPSServiceEvent.EVENT_DATA_TYPE_META, new LEDDeviceMetaMessage(LEDDeviceMessage.COMMAND_DEVICE_INFO).getRawDeviceMessage());
		serviceEvent.sendEvent(this);
	}
	
    /**
     * Plain holder for the device fields; the code here reads or writes them only while holding a
     * lock on this object.
     */
    private class DeviceInfoData {
    	public String deviceName;
    	public String deviceVersion;
    	public int deviceConnectionState;
    	public int deviceDisplayState;
    	public String deviceAddress;
    	public int deviceBatteryValue;
    	public boolean deviceChargingState;
    	public int deviceBatteryPercent;
    }
}
