/*
 * Drives the settings screen: it binds checkboxes to a Setting object, schedules a daily repeating
 * alarm from a time picker, and shows the state of a connected LED device. Device data lives in
 * one DeviceInfoData record. That record is filled either by polling the service manager or by the
 * DEVICE_STATE_UPDATED broadcast, always under a lock on the record, and a handler message then
 * pushes it to the views. While the activity is resumed, the handler asks the service for device
 * info once a minute; onPause stops that loop and drops the device-state receiver. A nested helper
 * keeps the connection summary line in step with the A2DP link and the service state.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import kr.co.draledor.pops.bluetooth.BluetoothA2dpProfileFactory;
import kr.co.draledor.pops.bluetooth.BluetoothA2dpServiceStateObserver;
import kr.co.draledor.pops.bluetooth.IBluetoothA2dpProfile;
import kr.co.draledor.pops.device.ILEDDevice;
import kr.co.draledor.pops.device.ILEDDeviceServiceState;
import kr.co.draledor.pops.device.LEDDevice;
import kr.co.draledor.pops.device.LEDDeviceMessage;
import kr.co.draledor.pops.device.LEDDeviceMetaMessage;
import kr.co.draledor.pops.service.POPSService;
import kr.co.draledor.pops.service.POPSServiceEvent;
import kr.co.draledor.pops.service.POPSServiceManager;
import kr.co.draledor.pops.setting.Setting;
import kr.co.draledor.pops.widget.DeviceBatteryIndicator;

public final class SettingActivity extends Activity {
	public static final String TAG = "SettingActivity";
	
	public static final String ACTION_SETTING = "kr.co.draledor.pops.action.SETTING";
	/**
	 * Each of these strings names both a preference file and the single int key inside it, so the
	 * alarm hour and the alarm minute are kept in two separate preference files.
	 */
	public static final String STATEMINUTE = "stateminute";
	public static final String STATETIME = "statetime";
	/**
	 * Results of getPrepareState, used by onCreate and by the handler to decide whether device
	 * info can be fetched yet.
	 */
	private static final int PREPARE_STATE_READY = 0;
	private static final int PREPARE_STATE_WAIT_SERVICE_CONNECT = 1;
	private static final int PREPARE_STATE_DEVICE_NOT_FOUND = 2;
	/**
	 * Period, in milliseconds, of the self-rescheduling device-info request loop in mHandler.
	 */
	private static final int REQUEST_DEVICE_INFO_UPDATE_DELAY = 60000; // 1 minute

	private View mDeviceConnection;
	private TextView mDeviceConnectionSummary;
	private TextView mAppVersionSummary;
	private CheckBox mCheckHud;	
	private CheckBox mCheckPhoneNumber;
	private CheckBox mCheckMessageAlarm;
	private CheckBox mCheckDisconnectAlarm;
	private CheckBox mCheckLedofftimer;
	Button mledofftimerbtn;
	Button mmessageallowbtn;
	private TextView mAlarmtimeView;
	TimePickerDialog timeDialog;
	
	private Setting mSetting;
 
	private IBluetoothA2dpProfile mBluetoothA2dpProfile;
	private DeviceConnectionSummaryChanger mDeviceConnectionSummaryChanger;
	private POPSServiceManager mServiceManager;
	private POPSServiceManager mServiceManager2;

	private AlertDialog mAlertDialog;
	private Toast mNotificationToast;
	
	private ProgressDialog mServiceConnectWaitingDialog;

	private Dialog mDeviceInfoDialog;
	private View mDeviceInfoView;
	private TextView mDeviceNameView;
	private TextView mDeviceAddressView;
	private TextView mDeviceConnectionStateView;
	private TextView mDeviceBatteryStateView;
	private TextView mDeviceBatteryRateView;
	private DeviceBatteryIndicator mDeviceBatteryIndicator;
		
	/**
	 * Snapshot of the device shown in the info views. The broadcast receiver writes it and the UI
	 * reads it, so every access locks on the instance itself.
	 */
	private class DeviceInfoData {
		public String deviceName;
		public String deviceAddress;
		public String deviceVersion;
		public int deviceConnectionState;
		public int deviceBatteryPercent;
		public int deviceDisplayState;
		public int deviceBatteryValue;
		public boolean deviceChargingState;
	}
	
	private DeviceInfoData mDeviceInfoData = new DeviceInfoData();
	
	
	/**
	 * Guards for mReceiver and mReceiver2 respectively. They let the register and unregister
	 * helpers be called more than once without registering twice or unregistering a receiver that
	 * is not registered.
	 */
	private boolean mIsRegisteredReceiver;
	private boolean mIsRegisterReceiver;
	
	/**
	 * True from onCreate until the first updateInfoView pass, so the first render shows the
	 * battery value as read, without clamping against an earlier reading.
	 */
	private boolean mJustCreate;
	/**
	 * The previous battery value and whether the charging state flipped. Both are set by
	 * manuallyDeviceInfoDataUpdate and read by updateInfoView to smooth the battery reading.
	 */
	public int mBackupDeviceBatteryValue;
	public boolean mBackupDeviceChargingState;
	/**
	 * Message codes for mHandler. The request-device-info message reposts itself, so it must be
	 * removed wherever polling has to stop.
	 */
	private final int HANDLE_MESSAGE_CHECK_SERVICE_STATE = 1;
	private final int HANDLE_MESSAGE_CREATE_INFO_DIALOG = 2;
	private final int HANDLE_MESSAGE_UPDATE_INFO_DIALOG_VIEW = 3;
	private final int HANDEL_MESSAGE_REQUEST_DEVICE_INFO = 4;
	Button Groubcontrolnumbersetbtn;
	
	/**
	 * Created during construction without a looper argument, so it binds to the creating thread's
	 * looper and processes its messages one at a time, in order.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_MESSAGE_CHECK_SERVICE_STATE:
				// Reached 2000 ms after onCreate found the service not yet on. The waiting dialog
				// is closed if it is showing, then the state is checked a second time.
				if (mServiceConnectWaitingDialog != null && mServiceConnectWaitingDialog.isShowing()) {
					mServiceConnectWaitingDialog.dismiss();
				}	
				
				int state = getPrepareState();
				switch(state) {
				case PREPARE_STATE_READY:
					mHandler.sendEmptyMessage(HANDLE_MESSAGE_CREATE_INFO_DIALOG);
					break;
				case PREPARE_STATE_DEVICE_NOT_FOUND:
					showNotification(getString(R.string.connected_device_not_found));
					// No break continue next case!!!						
				default:
					if (mDeviceInfoDialog != null && mDeviceInfoDialog.isShowing()) {
						mDeviceInfoDialog.dismiss();
					}
				}
				return;
			case HANDLE_MESSAGE_CREATE_INFO_DIALOG:
				// This step builds no dialog itself. It requests fresh info from the device when
				// the service is on, reads the current values from the service manager right away,
				// queues a view refresh and starts the one-minute polling.
				if (mServiceManager.getServiceState() == POPSService.STATE_ON) {
					sendRequestDeviceInfo();
				}
				
				manuallyDeviceInfoDataUpdate();
				mHandler.sendEmptyMessage(HANDLE_MESSAGE_UPDATE_INFO_DIALOG_VIEW);
				// Removing any pending request first keeps only one polling chain alive, for
				// example when onResume has already started one.
				mHandler.removeMessages(HANDEL_MESSAGE_REQUEST_DEVICE_INFO);
				mHandler.sendEmptyMessageDelayed(HANDEL_MESSAGE_REQUEST_DEVICE_INFO, REQUEST_DEVICE_INFO_UPDATE_DELAY);
				break;
			case HANDLE_MESSAGE_UPDATE_INFO_DIALOG_VIEW:
				updateInfoView();
				break;
			case HANDEL_MESSAGE_REQUEST_DEVICE_INFO:
				// A request is sent only while the service is on, but the message is rescheduled
				// in every case, so polling carries on by itself once the service comes up.
				if (mServiceManager.getServiceState() == POPSService.STATE_ON) {
					sendRequestDeviceInfo();
				}
				mHandler.sendEmptyMessageDelayed(HANDEL_MESSAGE_REQUEST_DEVICE_INFO, REQUEST_DEVICE_INFO_UPDATE_DELAY);
				break;
			}
		}	
	};
	
	private BroadcastReceiver mReceiver2 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if (actionName.equals("kr.co.draledor.pops.device.action.DEVICE_STATE_UPDATED")) {
				// Fields taken from the parcelled device keep their old values when that extra is
				// missing. Display state, battery value and charging state always fall back to 0
				// or false when their extras are absent.
				synchronized (mDeviceInfoData) {
					LEDDevice device = intent.getParcelableExtra("kr.co.draledor.pops.device.extra.DEVICE");
					if (device != null) {
						mDeviceInfoData.deviceName = device.getName();
						mDeviceInfoData.deviceAddress = device.getAddress();
						mDeviceInfoData.deviceVersion = device.getVersion();
						mDeviceInfoData.deviceConnectionState = device.getDeviceServiceState(ILEDDevice.SERVICE_DATA).getState();
						mDeviceInfoData.deviceBatteryPercent = device.getBatteryPercent();
					}
					mDeviceInfoData.deviceDisplayState = intent.getIntExtra("kr.co.draledor.pops.device.extra.DEVICE_DISPLAY_STATE", 0);
					mDeviceInfoData.deviceBatteryValue = intent.getIntExtra("kr.co.draledor.pops.device.extra.DEVICE_BATTERY_VALUE", 0);
					mDeviceInfoData.deviceChargingState = (intent.getIntExtra("kr.co.draledor.pops.device.extra.DEVICE_CHARGER_STATE ", 0) != 0);
				}
				// Posted rather than run inline, so the refresh goes through the same handler
				// queue as the other view updates.
				mHandler.sendEmptyMessage(HANDLE_MESSAGE_UPDATE_INFO_DIALOG_VIEW);
			} else if (actionName.equals("kr.co.draledor.pops.service.action.SERVICE_STATE_CHANGED")) {
				int state = intent.getIntExtra("kr.co.draledor.pops.service.extra.STATE", 0);
				// Any service state other than STATE_ON closes an open info dialog; nothing here
				// reopens it.
				if (state != POPSService.STATE_ON && mDeviceInfoDialog != null && mDeviceInfoDialog.isShowing()) {
					mDeviceInfoDialog.dismiss();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		
		// These view fields point at the activity layout until createDeviceInfoView repoints them
		// at an inflated dialog layout.
		mDeviceNameView = (TextView)findViewById(R.id.deviceName);
		mDeviceAddressView = (TextView)findViewById(R.id.deviceAddress);
		mDeviceConnectionStateView = (TextView)findViewById(R.id.deviceConnectionState);
		mDeviceBatteryStateView = (TextView)findViewById(R.id.deviceBatteryState);
		mDeviceBatteryRateView = (TextView)findViewById(R.id.deviceBatteryRate);
		mAlarmtimeView = (TextView)findViewById(R.id.ledofftimeinfo);
		
		// Both values default to 0, so before any alarm has been set the label reads 0h 0m.
		int setHour = (getApplicationContext().getSharedPreferences(STATETIME, 0)).getInt(STATETIME, 0);
		int setMinute = (getApplicationContext().getSharedPreferences(STATEMINUTE, 0)).getInt(STATEMINUTE, 0);
		
		mAlarmtimeView.setText("            Alarm Setting Time : "+ String.valueOf(setHour) + "h " + String.valueOf(setMinute) + "m ");
		
		mDeviceBatteryIndicator = (DeviceBatteryIndicator)findViewById(R.id.deviceBatteryIndicator);
		mServiceManager =  POPSServiceManager.getServiceManager(this);
		mBluetoothA2dpProfile = BluetoothA2dpProfileFactory.createBluetoothA2dpProfile(this);
		// Each A2DP connect or disconnect recomputes the connection summary through resume.
		mBluetoothA2dpProfile.setOnA2dpServiceStateListener(new BluetoothA2dpServiceStateObserver() {
			@Override
			public void onA2dpServiceStateObserver(boolean isConnected) {
				if (mDeviceConnectionSummaryChanger != null) {		
					mDeviceConnectionSummaryChanger.resume();
				}
			}
		});
		// setupLayout creates mDeviceConnectionSummaryChanger, so the A2DP callback above does
		// nothing if it fires before this line.
		setupLayout();
		// The error receiver stays registered for the whole life of the activity and is removed in
		// onDestroy.
		registerReceiver();
		mServiceManager =  POPSServiceManager.getServiceManager(this);
		
		mJustCreate = true;
		// If the service is bound but not on, the user gets a notice and no polling starts. If the
		// service is not bound yet, the handler repeats the check after 2000 ms.
		int state = getPrepareState();
		switch(state) {
		case PREPARE_STATE_READY:
			mHandler.sendEmptyMessage(HANDLE_MESSAGE_CREATE_INFO_DIALOG);
			break;
		case PREPARE_STATE_WAIT_SERVICE_CONNECT:
			mHandler.sendEmptyMessageDelayed(HANDLE_MESSAGE_CHECK_SERVICE_STATE, 2000);
			break;
		case PREPARE_STATE_DEVICE_NOT_FOUND:
			showNotification(getString(R.string.service_error_not_found_audio_device));
			// No break continue next case!!!						
		default:
			if (mDeviceInfoDialog != null && mDeviceInfoDialog.isShowing()) {
				mDeviceInfoDialog.dismiss();
			}
		}
		
	}
	
	/**
	 * Each checkbox starts from the stored Setting value and writes back to it on every change, so
	 * there is no separate save step.
	 */
	private void setupLayout() {
		mSetting = new Setting(this);
		mDeviceConnection = findViewById(R.id.deviceConnection);
		mDeviceConnection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the system Bluetooth settings screen by explicit component name;
				// startActivity throws ActivityNotFoundException where no such component exists.
				Intent intent = new Intent(android.content.Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"));
				startActivity(intent);
				
			}
		});
		mDeviceConnectionSummary = (TextView)findViewById(R.id.deviceConnectionSummary);		
		mDeviceConnectionSummaryChanger = new DeviceConnectionSummaryChanger(this, mDeviceConnectionSummary);
		
		mAppVersionSummary = (TextView)findViewById(R.id.appVersionSummary);
		
		// Shows the version name from the package manager, or the unknown string when the lookup
		// fails.
		mAppVersionSummary.setText(new StringBuilder(getString(R.string.setting_app_version_prefix)).append(getAppVersionName()).toString());
		
		
		mCheckHud = (CheckBox)findViewById(R.id.checkHud);
		mCheckHud.setChecked(mSetting.isEnabledHud());
		mCheckHud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				mSetting.setEnableHud(isChecked);
			}
		});
		mCheckPhoneNumber = (CheckBox)findViewById(R.id.checkPhoneNumber);
		mCheckPhoneNumber.setChecked(mSetting.isEnabledPhoneNumber());
		mCheckPhoneNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSetting.setEnablePhoneNumber(isChecked);
			}
		});
		mCheckMessageAlarm = (CheckBox)findViewById(R.id.checkmessage);
		mCheckMessageAlarm.setChecked(mSetting.isEnabledMessage());
		mCheckMessageAlarm.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonview, boolean isChecked) {
				mSetting.setEnableMessage(isChecked);
				
			}
		});
		
		
		mCheckDisconnectAlarm = (CheckBox)findViewById(R.id.checkDisconnectAlarm);
		mCheckDisconnectAlarm.setChecked(mSetting.isEnabledDisconnectAlarm());
		mCheckDisconnectAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSetting.setEnableDisconnectAlarm(isChecked);
				
			}
		});
		mCheckLedofftimer = (CheckBox)findViewById(R.id.checkLedofftimer);
		mCheckLedofftimer.setChecked(mSetting.isEnabledLedofftimer());
		mCheckLedofftimer.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSetting.setEnableLedofftimer(isChecked);
			}
		});
		mledofftimerbtn = (Button) findViewById(R.id.ledofftimersetbtn);
		mmessageallowbtn = (Button) findViewById(R.id.phonebookbtn);
		// The picker opens at the time this screen was built, not the time the dialog is shown,
		// and uses a 12-hour display because the last argument is false.
		Calendar c = Calendar.getInstance();
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() 
        { 
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
            { 
            	// The alarm is scheduled and stored before the label changes, so the label shows
            	// the same hour and minute that were saved.
            	setAlarm(hourOfDay,minute);
            	mAlarmtimeView.setText("            Alarm Setting Time : "+ String.valueOf(hourOfDay) + "h " + String.valueOf(minute) + "m ");
            } 
        };
		timeDialog = new TimePickerDialog(this,listener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
		mledofftimerbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timeDialog.show();
			}
		});
		
		mmessageallowbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the phonebook screen through an implicit intent action rather than a class
				// reference.
				Intent intent = new Intent("kr.co.draledor.pops.action.PHONEBOOK");
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// The summary is refreshed and its receiver registered before the device-info receiver and
		// polling start.
		if (mDeviceConnectionSummaryChanger != null) {
			mDeviceConnectionSummaryChanger.resume();
		}
		super.onResume();
		
		registerReceiver2();
		
		// Starts the polling loop at once. When the service is off, no loop starts here, though a
		// later handler message may start one.
		if (mServiceManager.getServiceState() == POPSService.STATE_ON) {
			mHandler.sendEmptyMessage(HANDEL_MESSAGE_REQUEST_DEVICE_INFO);
		}
	}
	
	@Override
	protected void onPause() {
		if (mDeviceConnectionSummaryChanger != null) {
			mDeviceConnectionSummaryChanger.pause();
		}
		super.onPause();
		
		unregisterReceiver2();
		
		// Stops the one-minute polling, so no requests are sent while the screen is not in the
		// foreground.
		mHandler.removeMessages(HANDEL_MESSAGE_REQUEST_DEVICE_INFO);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// unregisterReceiver2 does nothing here when onPause has already run, because its flag is
		// already cleared.
		mHandler.removeMessages(HANDEL_MESSAGE_REQUEST_DEVICE_INFO);
		unregisterReceiver2();
		// Registered in onCreate.
		unregisterReceiver();
	}
	
	/**
	 * Schedules a daily repeating RTC_WAKEUP broadcast to AlarmReceiver at the chosen hour and
	 * minute, then stores both values. The same request code and intent yield an equal
	 * PendingIntent each time, so AlarmManager replaces the earlier alarm rather than adding
	 * another.
	 */
	public void setAlarm(int hourOfDay, int minute)
	{
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		Calendar next= Calendar.getInstance();
		next.setTimeInMillis(System.currentTimeMillis());
		
		// seconds from the start of the current minute until the chosen time of day
		int nowsecond = (next.get(Calendar.HOUR_OF_DAY)*3600 + next.get(Calendar.MINUTE)*60); 
		// Example: at 22:30 with 07:15 chosen, nowsecond is 81000 and receivesecond is 26100, so
		// the else branch gives 86400 - 54900 = 31500 seconds.
		int receivesecond = (hourOfDay*3600 + minute*60);
		int addHsecond;
		// Equal times give an offset of 0, which points at the start of the current minute.
		if(receivesecond >= nowsecond) {
			addHsecond = (receivesecond - nowsecond);
		}
		else {
			addHsecond =24*3600 - (nowsecond - receivesecond);
		}		
		
		// Overwriting the seconds field drops the current seconds. Calendar's default lenient mode
		// then rolls the excess into minutes, hours and days, so 31500 turns 22:30 into 07:15 on
		// the next day.
		next.set(Calendar.SECOND, addHsecond);
		
		// Shows the computed offset in seconds.
		Toast.makeText(getApplicationContext(), String.valueOf(addHsecond), Toast.LENGTH_SHORT).show();
		
		
		AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
	
		// The hour goes to the STATETIME preference file and the minute to STATEMINUTE. These are
		// the values onCreate reads back to rebuild the label.
		SharedPreferences pref = this.getApplicationContext().getSharedPreferences(
	            STATETIME, 0); 
		int curPos = pref.getInt(STATETIME, 0); 
		SharedPreferences.Editor ed = pref.edit(); 

		 curPos = hourOfDay;

		ed.putInt(STATETIME, curPos);

		// commit writes synchronously before returning, so the hour is on disk before the minute
		// is handled.
		ed.commit(); 
		
		pref = this.getApplicationContext().getSharedPreferences(
	            STATEMINUTE, 0); 
		
		curPos = pref.getInt(STATEMINUTE, 0); 
		ed = pref.edit(); 

		 curPos = minute;

		ed.putInt(STATEMINUTE, curPos);

		ed.commit(); 

		
	}
	
	/**
	 * Falls back to the unknown string when the package manager cannot find this package.
	 */
	private String getAppVersionName() {
		String versionName = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = getString(R.string.unknown);
		}
		return versionName;
	}
	
	/**
	 * True as soon as one connected A2DP device passes isValidDevice; a null list counts as no
	 * device connected.
	 */
	private boolean isA2dpConnected() {
		boolean isA2dpConnected = false;
		List<BluetoothDevice> connectedDevices = mBluetoothA2dpProfile.getConnectedDevices();
		if (connectedDevices != null) {
			for (int i=0; i < connectedDevices.size(); i++) {
				BluetoothDevice device = connectedDevices.get(i);
				if (isValidDevice(device)) {
					isA2dpConnected = true;
					break;
				}
			}
		}
		return isA2dpConnected;
	}
	
	/**
	 * A device qualifies only if it has a non-empty name, its address starts with one of the
	 * prefixes in the device_address_prefix array, and its name contains the fixed marker string.
	 * An empty prefix array rejects every device.
	 */
	private boolean isValidDevice(BluetoothDevice device) {
		boolean result = false;
		if (!TextUtils.isEmpty(device.getName())) {
			String[] addr_prefix = getResources().getStringArray(R.array.device_address_prefix);
			if (addr_prefix != null && addr_prefix.length > 0) {
				for (String prefixAddr : addr_prefix) {
					if (device.getAddress().startsWith(prefixAddr) && device.getName().contains("POPS")) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces any open alert with one that offers to open the system Bluetooth settings; cancel
	 * just closes it.
	 */
	public void showConnectionCheckAlert() {	
		if (mAlertDialog != null && mAlertDialog.isShowing())  {
			mAlertDialog.dismiss();
		}
		
		mAlertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.notice)
		.setMessage(R.string.confirm_no_device_connected)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.content.Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"));
				startActivity(intent);							
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	/**
	 * Only the listed service error codes produce a message; any other code returns without
	 * touching the UI.
	 */
	public void showConnectionErrorAlert(int error) {
		String errorMessage = null;
		switch(error) {
		case POPSService.SERVICE_ERROR_NOT_AVAILABLE_BLUETOOTH:
			errorMessage = getString(R.string.service_error_not_available_bluetooth);
			break;
		case POPSService.SERVICE_ERROR_NOT_FOUND_AUDIO_DEVICE:
			errorMessage = getString(R.string.service_error_not_found_audio_device);
			break;
		case POPSService.SERVICE_ERROR_DATA_SERVICE_CONNECTION_FAILED:
			errorMessage = getString(R.string.service_error_data_service_connection_failed);
			break;
		case POPSService.SERVICE_ERROR_AUDIO_SERVICE_DISCONNECTED:
			errorMessage = getString(R.string.service_error_audio_service_disconnected);
			break;	
		case POPSService.SERVICE_ERROR_NOT_ENABLED_DEVICE_MANAGER:
			errorMessage = getString(R.string.service_error_not_enabled_device_manager);
			break;
		default:			
			// ignore!
			return;		
		}
		
		// An open alert is closed first, but the error itself is shown as a toast, not as a
		// dialog.
		if (mAlertDialog != null && mAlertDialog.isShowing())  {
			mAlertDialog.dismiss();
		}
		
		Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Turns SERVICE_ERROR broadcasts into an error toast through showConnectionErrorAlert; a
	 * missing error extra reads as SERVICE_ERROR_NONE.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("kr.co.draledor.pops.service.action.SERVICE_ERROR")) {
				int error = intent.getIntExtra("kr.co.draledor.pops.service.extra.ERROR", POPSService.SERVICE_ERROR_NONE);
				showConnectionErrorAlert(error);	
				// Sets the broadcast result code to RESULT_OK, which later receivers and the
				// sender can read when the broadcast is ordered.
				setResultCode(Activity.RESULT_OK);
			}
		}
	};	

	
	private void registerReceiver() {
		if (!mIsRegisteredReceiver) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("kr.co.draledor.pops.service.action.SERVICE_ERROR");
			registerReceiver(mReceiver, intentFilter);
			mIsRegisteredReceiver = true;
		}
	}
	
	private void unregisterReceiver() {
		if (mIsRegisteredReceiver) {
			unregisterReceiver(mReceiver);
			mIsRegisteredReceiver = false;
		}
	}
	
	/**
	 * Example: a service that is bound but not on gives DEVICE_NOT_FOUND, an unbound service gives
	 * WAIT_SERVICE_CONNECT, and STATE_ON gives READY whatever the binding.
	 */
	private int getPrepareState() {
		int state = PREPARE_STATE_READY;
		if (mServiceManager.getServiceState() != POPSService.STATE_ON) {
			state = PREPARE_STATE_WAIT_SERVICE_CONNECT;
			if (mServiceManager.isServiceConnected()) {
				state = PREPARE_STATE_DEVICE_NOT_FOUND; 
			}
		}
		return state;
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the previous text instead of queueing another
	 * toast.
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
	
	private void registerReceiver2() {					
		if (!mIsRegisterReceiver) {
			IntentFilter intentFilter2 = new IntentFilter();
			intentFilter2.addAction("kr.co.draledor.pops.device.action.DEVICE_STATE_UPDATED");
			intentFilter2.addAction("kr.co.draledor.pops.service.action.SERVICE_STATE_CHANGED");
			registerReceiver(mReceiver2, intentFilter2);
			mIsRegisterReceiver = true;
		}
	}
	
	private void unregisterReceiver2() {
		if (mIsRegisterReceiver) {
			unregisterReceiver(mReceiver2);
			mIsRegisterReceiver = false;
		}
	}
	
	/**
	 * Kept in a field so the CHECK_SERVICE_STATE message can dismiss it later.
	 */
	private ProgressDialog showServiceConnectWaitingProgressDialog() {
		mServiceConnectWaitingDialog = ProgressDialog.show(this, getString(R.string.connecting), getString(R.string.connecting_to_service));
		return mServiceConnectWaitingDialog;
	}
	
	/**
	 * Both the close button and a cancel, such as the back key, finish the whole activity through
	 * OnDeviceInfoDialogCancelListener. Building the view also assigns mDeviceInfoView.
	 */
	private Dialog createDeviceInfoDialog() {
		AlertDialog.Builder bulider = new AlertDialog.Builder(this)
		.setTitle(R.string.device_info)
		.setPositiveButton(R.string.close, new OnDeviceInfoDialogCancelListener())
		.setOnCancelListener(new OnDeviceInfoDialogCancelListener())
		.setView(mDeviceInfoView = createDeviceInfoView());
		return bulider.create();
	}
	
	/**
	 * Any open info dialog is dismissed and a fresh one is built, so the view fields are repointed
	 * at newly inflated views each time.
	 */
	private void showDeviceInfoDialog() {
		if (mDeviceInfoDialog != null && mDeviceInfoDialog.isShowing()) {
			mDeviceInfoDialog.dismiss();
		}
		
		mDeviceInfoDialog = createDeviceInfoDialog();
		mDeviceInfoDialog.show();
	}
	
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
	
	/**
	 * Refreshes the data, repoints every info view field at the new layout and queues a view
	 * update. After this call, updateInfoView writes to the dialog instead of the activity layout.
	 */
	private View createDeviceInfoView() {
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View deviceInfoView = layoutInflater.inflate(R.layout.device_info_view, null);
		
		manuallyDeviceInfoDataUpdate();
		
		mDeviceNameView = (TextView)deviceInfoView.findViewById(R.id.deviceName);
		mDeviceAddressView = (TextView)deviceInfoView.findViewById(R.id.deviceAddress);
		mDeviceConnectionStateView = (TextView)deviceInfoView.findViewById(R.id.deviceConnectionState);
		mDeviceBatteryStateView = (TextView)deviceInfoView.findViewById(R.id.deviceBatteryState);
		mDeviceBatteryRateView = (TextView)deviceInfoView.findViewById(R.id.deviceBatteryRate);
		mDeviceBatteryIndicator = (DeviceBatteryIndicator)deviceInfoView.findViewById(R.id.deviceBatteryIndicator);
		mDeviceInfoView = deviceInfoView;
		mHandler.sendEmptyMessage(HANDLE_MESSAGE_UPDATE_INFO_DIALOG_VIEW);
		return deviceInfoView;
	}
	
	/**
	 * Copies the shared record into the views under its lock. An empty name or address shows the
	 * unknown string, and any connection state other than STATE_CONNECTED shows as disconnected.
	 */
	private void updateInfoView() {
		synchronized(mDeviceInfoData) {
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
			
			// When the last poll saw no charging flip, the battery value may only move in the
			// charging direction, and the clamped value is written back into the record. Example:
			// with a previous value of 3700 and not charging, a new reading of 3720 is held at
			// 3700. A flip leaves the flag true, which skips this block until the next poll
			// recomputes it.
			if( mJustCreate == false && mBackupDeviceChargingState == false )  {
	         	if(mDeviceInfoData.deviceChargingState == true) {
	         		if(mDeviceInfoData.deviceBatteryValue < mBackupDeviceBatteryValue) {
	         			mDeviceInfoData.deviceBatteryValue = mBackupDeviceBatteryValue;
	         		}

	         	}
	         	else {
	         		if(mDeviceInfoData.deviceBatteryValue > mBackupDeviceBatteryValue) {
	         			mDeviceInfoData.deviceBatteryValue = mBackupDeviceBatteryValue;
	         		}
	         	}

	         	mBackupDeviceChargingState = false;
			}				
			
			// Index 3 means charging; otherwise index 2 covers 50 percent and up, 1 covers 30 to
			// 49, and 0 covers the rest, so 45 percent picks index 1. A shorter array throws and
			// falls back to unknown.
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
			mDeviceBatteryRateView.setText(new StringBuilder(String.valueOf(mDeviceInfoData.deviceBatteryPercent)).append(" %").toString());
			// The indicator gets the percent and charging flag, not the raw battery value adjusted
			// above.
			mDeviceBatteryIndicator.setBatteryInfo(mDeviceInfoData.deviceBatteryPercent, mDeviceInfoData.deviceChargingState);
		}
		mJustCreate = false;
	}
	
	/**
	 * Reads only the first device on the data service. The previous battery value, and whether
	 * charging flipped (the XOR of the new and old states), are saved before the record is
	 * overwritten, for the clamp in updateInfoView. When the service is off, only the connection
	 * state changes and the other fields keep their last values.
	 */
	private void manuallyDeviceInfoDataUpdate() {
		synchronized(mDeviceInfoData) {
			if (mServiceManager.getServiceState() == POPSService.STATE_ON) {
				List<LEDDevice> deviceList = mServiceManager.getConnectedDeviceList(ILEDDevice.SERVICE_DATA);
				if (deviceList != null && deviceList.size() > 0) {
					LEDDevice device = deviceList.get(0);
					if (device != null) {	
						mBackupDeviceChargingState = (device.isBatteryCharging() ^ mDeviceInfoData.deviceChargingState);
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
			return;
		}		
	}
	
	/**
	 * Wraps the raw bytes of a device-info command as meta event data and hands the event to the
	 * service through sendEvent.
	 */
	private void sendRequestDeviceInfo() {
		POPSServiceEvent event = new POPSServiceEvent(3);
		event.setEventData(POPSServiceEvent.EVENT_DATA_TYPE_META, new LEDDeviceMetaMessage(LEDDeviceMessage.COMMAND_DEVICE_INFO).getRawDeviceMessage());
		event.sendEvent(this);		
	}
	
	/**
	 * Keeps the connection summary line in step with the A2DP link and the service state while the
	 * activity is resumed.
	 */
	private class DeviceConnectionSummaryChanger {
		private Context mContext;
		private TextView mSummary;
		private IntentFilter mIntentFilter;
		private int mSummaryDefaultTextColor;
		
		public DeviceConnectionSummaryChanger(Context context, TextView view) {
			mContext = context;
			mSummary = view;
			mIntentFilter = new IntentFilter("kr.co.draledor.pops.service.action.SERVICE_STATE_CHANGED");
			// The layout's default text color is saved so the plain case can restore it after a
			// highlight color was applied.
			if (mSummary != null) {
				mSummaryDefaultTextColor = mSummary.getTextColors().getDefaultColor();
			}
		}
		
		/**
		 * Applies the current state at once and then listens for service state changes. pause
		 * unregisters without a guard, so each pause must follow a resume that registered the
		 * receiver.
		 */
		public void resume() {
			boolean isA2dpConneted = isA2dpConnected();
			int serviceState = mServiceManager.getServiceState();
			handleStateChanged(isA2dpConneted, serviceState);
			mContext.registerReceiver(mReceiver, mIntentFilter);
		}
		
		public void pause() {
			mContext.unregisterReceiver(mReceiver);
		}
		
		private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("kr.co.draledor.pops.service.action.SERVICE_STATE_CHANGED")) {
					int state = intent.getIntExtra("kr.co.draledor.pops.service.extra.STATE", 0);
					handleStateChanged(isA2dpConnected(), state);			
				}
			}			
		};
				
		/**
		 * Three cases: A2DP linked and service on, A2DP linked only, or no valid A2DP device. Only
		 * the last case also resets the info views to Unknown, and it uses the layout's default
		 * color.
		 */
		public void handleStateChanged(boolean isA2dpConnected, int serviceState) {
			if (mSummary == null) {
				Log.e(TAG, "INVALID HANDLE OBJECT");
			} else {
				int textResId;
				int textColor;
				if (isA2dpConnected && serviceState == POPSService.STATE_ON) {
					textResId = R.string.setting_device_connection_summary_audio_and_data;
					textColor = getResources().getColor(R.color.generic_text_highlight_color_1);
				}
				else if (isA2dpConnected) {
					textResId = R.string.setting_device_connection_summary_audio;					
					textColor = getResources().getColor(R.color.generic_text_highlight_color_2);
				}
				else {
					textResId = R.string.setting_device_connection_summary;
					textColor = mSummaryDefaultTextColor;
					mDeviceNameView.setText("Unknown");
					mDeviceAddressView.setText("Unknown");
					mDeviceConnectionStateView.setText("Unknown");
					mDeviceBatteryStateView.setText("Unknown");
					mDeviceBatteryRateView.setText("Unknown");
				}
				
				// The summary text and color are posted through runOnUiThread, so they reach the
				// view on the UI thread whichever thread called handleStateChanged.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mSummary.setText(textResId);
						mSummary.setTextColor(textColor);
					}
				});
				
			}
		}
	}
}
