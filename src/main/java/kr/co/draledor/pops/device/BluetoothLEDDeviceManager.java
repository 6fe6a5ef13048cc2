package kr.co.draledor.pops.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * This class adapts the Bluetooth device model to the LED device manager interface. It
 * re-broadcasts connection state changes and errors as app broadcasts with their own action and
 * extras. Every operation requires enable() to have succeeded.
 */
public final class BluetoothLEDDeviceManager extends LEDDeviceManager implements ILEDDevice.DeviceEventObserver, ILEDDeviceModel.DeviceModelObserver {

	public static final String TAG = "BluetoothLEDDeviceManager";

	private static final int HANDLE_MESSAGE_BLUETOOTH_ON = 100;
	private static final int HANDLE_MESSAGE_BLUETOOTH_OFF = 101;

	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;

	private boolean mIsEnabled;

	private BluetoothLEDDeviceModel mBluetoothLSDeviceModel;

	private ILEDDeviceManager.OnDeviceListChangedListener mOnDeviceListChangedListener;
	private ILEDDeviceManager.OnDeviceRequestMessageReceivedListener mOnDeviceRequestMessageReceivedListener;

	/**
	 * The default adapter is null on hardware without Bluetooth. enable() checks for that.
	 */
	protected BluetoothLEDDeviceManager(Context context) {
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * This handler has no looper argument, so it binds to the thread that constructed the manager.
	 * Listener callbacks posted to it run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case HANDLE_MESSAGE_BLUETOOTH_ON:
					break;
				case HANDLE_MESSAGE_BLUETOOTH_OFF:
					break;
				default:
					break;
			}
		}
	};

	private void registerReceiver() {
		// Register the broadcast receiver for bluetooth adapter state changed
		final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		try
		{
			mContext.registerReceiver(mReceiver, filter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void unregisterReceiver() {
		// Unregister the broadcast receiver
		try
		{
			// Unregistering a receiver that is not registered throws IllegalArgumentException. The
			// catch keeps disable from failing in that case.
			mContext.unregisterReceiver(mReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra is read as STATE_OFF. The TURNING_ON and TURNING_OFF states send
				// no message.
				final int btAdapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (btAdapterState == BluetoothAdapter.STATE_ON) {
					mHandler.sendEmptyMessage(HANDLE_MESSAGE_BLUETOOTH_ON);
				}
				else if (btAdapterState == BluetoothAdapter.STATE_OFF) {
					mHandler.sendEmptyMessage(HANDLE_MESSAGE_BLUETOOTH_OFF);
				}
			}
		}
	};

	/**
	 * Enable Bluetooth device manager
	 */
	@Override
	public synchronized void enable() {
		// Without an adapter the manager stays disabled, so every query returns false or null and
		// every command is a no-op.
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Bluetooth is not available!");
			return;
		} 
		if (mIsEnabled) {
			Log.e(TAG, "Already enabled!");
			return;
		}
		
		// A model left over from an earlier run is released before it is replaced, so two models
		// never observe at once.
		if (mBluetoothLSDeviceModel != null)
			mBluetoothLSDeviceModel.release();

		mBluetoothLSDeviceModel = new BluetoothLEDDeviceModel(mContext, this);
		registerReceiver();
		mIsEnabled = true;
	}
	
	/**
	 * Disable Bluetooth Device manager
	 */
	@Override
	public synchronized void disable() {
		if (!mIsEnabled) {
			Log.e(TAG, "Already disabled!");
			return;
		} 

		// The receiver is unregistered before the model is released, so no adapter state change
		// arrives while the model is being torn down.
		unregisterReceiver();
		if (mBluetoothLSDeviceModel != null)
			mBluetoothLSDeviceModel.release();
		mBluetoothLSDeviceModel = null;
		mIsEnabled = false;
	}
	
	/**
	 * Check if the device manager is enabled
	 * @return  true if enabled, else false
	 */
	@Override
	public boolean isEnabled() {
		return mIsEnabled;
	}

	/**
	 * Connect to a device
	 * @param deviceAddress
	 * 			- device address to connect
	 */
	@Override
	public void connect(String deviceAddress) {
		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			try {
				BluetoothLEDDevice device = (BluetoothLEDDevice) getDevice(deviceAddress);
				List<ILEDDeviceService> deviceServiceList = device.getDeviceServiceList();
				for (int i = 0; i < deviceServiceList.size(); i++) {
					ILEDDeviceService deviceService = deviceServiceList.get(i);
					if (deviceService != null && (deviceService.isDisconnected() || deviceService.isDisconnecting())) {
						// Before a service is connected, the same service type is disconnected on
						// every device, so at most one device holds each service type. This device
						// is skipped in that pass, because its service is already disconnected or
						// disconnecting.
						disconnectAll(deviceService.getDeviceServiceType());
						deviceService.connect();
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Connect to a device
	 * @param deviceServiceType - device service type to connect
	 * @param deviceAddress     - device address to connect
	 * @return the result of the device service connect call, or false if nothing was done.
	 */
	@Override
	public boolean connect(int deviceServiceType, String deviceAddress) {
		boolean result = false;
		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			try {
				BluetoothLEDDevice device = (BluetoothLEDDevice) getDevice(deviceAddress);

				ILEDDeviceService deviceService = device.getDeviceService(deviceServiceType);
				// A service that is already connecting or connected is left alone, and the call
				// returns false.
				if (!deviceService.isConnecting() && !deviceService.isConnected()) {
					disconnectAll(deviceService.getDeviceServiceType());
					result = deviceService.connect();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Disconnect to a device service
	 * @param deviceServiceType - device service type to disconnect
	 * @param deviceAddress     - device address to disconnect
	 * @return the result of the device service disconnect call, or false if nothing was done.
	 */
	@Override
	public boolean disconnect(int deviceServiceType, String deviceAddress) {
		boolean result = false;
		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			try {
				BluetoothLEDDevice device = (BluetoothLEDDevice) getDevice(deviceAddress);

				ILEDDeviceService deviceService = device.getDeviceService(deviceServiceType);
				// Only a connecting or connected service is disconnected. Otherwise the call
				// returns false.
				if (deviceService.isConnecting() || deviceService.isConnected()) {
					result = deviceService.disconnect();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Disconnect to a device
	 * @param deviceAddress
	 * 			- device address to disconnect
	 */
	@Override
	public void disconnect(String deviceAddress) {
		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			try {
				BluetoothLEDDevice device = (BluetoothLEDDevice) getDevice(deviceAddress);
				List<ILEDDeviceService> deviceServiceList = device.getDeviceServiceList();
				for (int i = 0; i < deviceServiceList.size(); i++) {
					ILEDDeviceService deviceService = deviceServiceList.get(i);
					if (deviceService != null && (deviceService.isConnected() || deviceService.isConnecting())) {
						deviceService.disconnect();
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check if the device is connected
	 * @param deviceServiceType - device service type to check
	 * @param deviceAddress     - device address to check
	 * @return true if connected, otherwise false.
	 */
	@Override
	public boolean isConnected(int deviceServiceType, String deviceAddress) {
		boolean connected = false;
		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			try {
				BluetoothLEDDevice device = (BluetoothLEDDevice) getDevice(deviceAddress);

				ILEDDeviceService deviceService = device.getDeviceService(deviceServiceType);
				connected = deviceService.isConnected();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return connected;
	}


	/**
	 * Disconnect the given device service type on all devices
	 */
	@Override
	public void disconnectAll(int deviceServiceType) {
		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			// Devices without a service of this type throw NullPointerException. The catch sits
			// inside the loop, so one such device does not stop the rest.
			List<ILEDDevice> deviceList = mBluetoothLSDeviceModel.getDevices();
			for (int i = 0; i < deviceList.size(); i++) {
				try {
					BluetoothLEDDevice device = (BluetoothLEDDevice) deviceList.get(i);
					ILEDDeviceService deviceService = device.getDeviceService(deviceServiceType);
					if (deviceService.isConnecting() || deviceService.isConnected()) {
						deviceService.disconnect();
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Disconnect all devices
	 */
	@Override
	public void disconnectAll() {
		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			List<ILEDDevice> deviceList = mBluetoothLSDeviceModel.getDevices();
			for (int i = 0; i < deviceList.size(); i++) {
				try {
					BluetoothLEDDevice device = (BluetoothLEDDevice) deviceList.get(i);
					List<ILEDDeviceService> deviceServiceList = device.getDeviceServiceList();
					for (int j = 0; j < deviceServiceList.size(); j++) {
						ILEDDeviceService deviceService = deviceServiceList.get(j);
						if (deviceService != null && (deviceService.isConnecting() || deviceService.isConnected())) {
							deviceService.disconnect();
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Send a device message
	 * @param deviceServiceType
	 * 			- device service type to send
	 * @param deviceAddress
	 * 			- device address to send message
	 * @param msg
	 * 			- device message to send
	 */
	@Override
	public void sendMessage(int deviceServiceType, String deviceAddress, LEDDeviceMessage msg) {
		// The model is not checked here. When disabled or the address is unknown, getDevice
		// returns null and the NullPointerException is caught.
		if (mIsEnabled) {
			try {
				BluetoothLEDDevice device = (BluetoothLEDDevice) getDevice(deviceAddress);
				
				ILEDDeviceService deviceService = device.getDeviceService(deviceServiceType);
				deviceService.sendMessage(msg);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Send a device message to all connected devices
	 * @param deviceServiceType
	 * 			- device service type to send
	 * @param msg
	 * 			- device message to send
	 */
	@Override
	public void sendMessageAll(int deviceServiceType, LEDDeviceMessage msg) {
		if (mIsEnabled) {
			List<LEDDevice> deviceList = getConnectedDeviceList(deviceServiceType);
			// The list is null only while the manager is disabled.
			if (deviceList != null) {
				for (int i = 0; i < deviceList.size(); i++) { 
					try {
						BluetoothLEDDevice device = (BluetoothLEDDevice) deviceList.get(i);
						ILEDDeviceService deviceService = device.getDeviceService(deviceServiceType);
						deviceService.sendMessage(msg);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Get a device with the device address
	 * @param deviceAddress
	 * 			- device address to get
	 * @return  the device object with the device address and NULL on failure
	 */
	@Override
	public LEDDevice getDevice(String deviceAddress) {
		LEDDevice device = null;
		
		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			// Reads of the model's device list are synchronized on the model instance.
			synchronized (mBluetoothLSDeviceModel) {
				device = (LEDDevice) mBluetoothLSDeviceModel.getDevice(deviceAddress);
			}
		}
		return device;
	}

	/**
	 *	Get a device list.
	 *	@return the device list, or null if there are no devices.
	 */
	@Override
	public List<LEDDevice> getDeviceList() {
		// An empty model gives null, not an empty list, so callers must check for null.
		List<LEDDevice> deviceList = null;

		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			synchronized (mBluetoothLSDeviceModel) {
				List<ILEDDevice> list = mBluetoothLSDeviceModel.getDevices();
				if (list != null && !list.isEmpty()) {
					deviceList = new ArrayList<LEDDevice>();
					for (ILEDDevice device : list) {
						deviceList.add((LEDDevice)device);
					}
				}
			}
		}
		return deviceList;
	}

	/**
	 * Get a list of connected devices
	 * @param deviceServiceType
	 * 			- device service type to get
	 * @return  the list of connected devices or null
	 */
	@Override
	public List<LEDDevice> getConnectedDeviceList(int deviceServiceType) {
		// Unlike getDeviceList, this returns an empty list when enabled with nothing connected. It
		// returns null only when disabled.
		if (mIsEnabled && mBluetoothLSDeviceModel != null) {
			List<LEDDevice> deviceList = new ArrayList<LEDDevice>();
			synchronized (mBluetoothLSDeviceModel) {
				List<ILEDDevice> list = mBluetoothLSDeviceModel.getDevices();
				for (int i = 0; i < list.size(); i++) {
					try {
						BluetoothLEDDevice device = (BluetoothLEDDevice) list.get(i);
						ILEDDeviceService deviceService = device.getDeviceService(deviceServiceType);
						if (deviceService.isConnected()) {
							deviceList.add(device);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
			return deviceList;
		}
		return null;
	}

	@Override
	public void setOnDeviceListChangedListener(ILEDDeviceManager.OnDeviceListChangedListener listener) {
		mOnDeviceListChangedListener = listener;
	}

	private void notifyOnDeviceListChanged() {
		// Listener calls are posted to mHandler rather than made inline, so they run on the
		// handler's thread after the model callback returns.
		if (mIsEnabled && mOnDeviceListChangedListener != null) {

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mOnDeviceListChangedListener.onDeviceListChanged();
				}
			});
		}
	}

	/**
	 * Set the listener to be called when a device request message was received
	 * @param listener
	 * 			- the listener
	 */
	@Override
	public void setOnDeviceRequestMessageReceivedListener(ILEDDeviceManager.OnDeviceRequestMessageReceivedListener listener) {
		mOnDeviceRequestMessageReceivedListener = listener;
	}

	private void notifyOnDeviceRequestMessageReceived(final ILEDDevice device, final int deviceServiceType, final LEDDeviceMessage message) {
		if (mIsEnabled && mOnDeviceRequestMessageReceivedListener != null) {

			// The device must be an LEDDevice. A ClassCastException here is not caught.
			final LEDDevice sDevice = (LEDDevice) device;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mOnDeviceRequestMessageReceivedListener.onDeviceRequestMessageReceived(sDevice, deviceServiceType, message);
				}
			});
		}
	}

	/**
	 * Get the host device address
	 * @return  the host device address or null
	 */
	public String getAddress() {
		return (mBluetoothAdapter != null) ? mBluetoothAdapter.getAddress() : null;
	}
	
	/**
	 * Start the device discovery process.
	 * @return true if the discovery process was started, otherwise false.
	 */
	@Override
	public boolean startDiscovery() {
        return (mIsEnabled && mBluetoothLSDeviceModel != null) ? mBluetoothLSDeviceModel.startDiscovery() : false;
	}

	/**
	 * Cancel device discovery process.
	 * @return true if device discovery will be stopped
	 */
	@Override
	public boolean cancelDiscovery() {
		return (mIsEnabled && mBluetoothLSDeviceModel != null) ? mBluetoothLSDeviceModel.cancelDiscovery() : false;
	}

	/**
	 * Check if discovering
	 * @return true if device is discovering, otherwise false.
	 */
	@Override
	public boolean isDiscovering() {
		return (mIsEnabled && mBluetoothLSDeviceModel != null) ? mBluetoothLSDeviceModel.isDiscovering() : false;
	}

	@Override
	public void onAddedDevice(ILEDDevice deivce) {
		Log.d(TAG, "onAddedDevice called");

		if (null != deivce) {
			BluetoothLEDDevice addedDevice = (BluetoothLEDDevice) deivce;
			// Each new device gets one data service and one audio service, both bound to its
			// address. This manager is set as the device's observer, so state changes and messages
			// come back here.
			addedDevice.addDeviceService(new BluetoothLEDDeviceDataService(mContext, addedDevice.getAddress()));
			addedDevice.addDeviceService(new BluetoothLEDDeviceAudioService(mContext, addedDevice.getAddress()));
			addedDevice.setDeviceEventObserver(this);
		}
	}

	@Override
	public void onRemovedDevice(ILEDDevice deivce) {
		if (null != deivce) {
			// This undoes onAddedDevice, so a removed device no longer reports to this manager.
			BluetoothLEDDevice bluetoothLSDevice = (BluetoothLEDDevice) deivce;
			bluetoothLSDevice.removeAllDeviceServices();
			bluetoothLSDevice.setDeviceEventObserver(null);
		}
	}

	@Override
	public void onDevicesChanged() {
		notifyOnDeviceListChanged();
	}

	@Override
	public void onDeviceConnectionStateChanged(ILEDDevice device, int deviceServiceType, int prevState, int state) {
		if (mIsEnabled) {
			Log.i(TAG, "onDeviceConnectionStateChanged deviceServiceType = " + deviceServiceType + ", prevState = " + prevState + ",  state = " + state);

			notifyOnDeviceListChanged();
			
			// States 1, 2 and 3 are forwarded unchanged. State 0 is forwarded only after a clean
			// disconnect, and every other state is dropped without a broadcast.
			Intent notifyBRIntent = new Intent(ACTION_DEVICE_CONNECTION_STATE_CHANGED);
			notifyBRIntent.putExtra(ILEDDevice.EXTRA_DEVICE, (LEDDevice) device);
			notifyBRIntent.putExtra(ILEDDevice.EXTRA_DEVICE_SERVICE_TYPE, deviceServiceType);
			switch (state) {
				case ILEDDeviceServiceState.STATE_CONNECTING:
					notifyBRIntent.putExtra(EXTRA_STATE, STATE_CONNECTING);
					break;
				case ILEDDeviceServiceState.STATE_CONNECTED:
					notifyBRIntent.putExtra(EXTRA_STATE, STATE_CONNECTED);
					break;
				case ILEDDeviceServiceState.STATE_DISCONNECTING:
					notifyBRIntent.putExtra(EXTRA_STATE, STATE_DISCONNECTING);
					break;
				case ILEDDeviceServiceState.STATE_DISCONNECTED:
				{
					// Only report a disconnect that ended without an error
					ILEDDeviceServiceState deviceServiceState = device.getDeviceServiceState(deviceServiceType);
					// A last error of 0 means the disconnect was clean. Disconnects that ended
					// with an error are skipped here because onDeviceErrorReceived reports them.
					if (deviceServiceState.getLastError() == ILEDDeviceServiceState.ERROR_NONE) {
						notifyBRIntent.putExtra(EXTRA_STATE, STATE_DISCONNECTED);
					}
					else {
						// Disconnected with an error
						return;
					}
				}
				break;
				default:
					return;
			}
			
			notifyDeviceConnectionStateChanged(notifyBRIntent, false);
		}
	}

	@Override
	public void onDeviceErrorReceived(ILEDDevice device, int deviceServiceType, int error, String description) {
		if (mIsEnabled) {
			Intent notifyBRIntent = new Intent(ACTION_DEVICE_CONNECTION_STATE_CHANGED);
			notifyBRIntent.putExtra(ILEDDevice.EXTRA_DEVICE, (LEDDevice) device);
			// Error broadcasts carry the type of the service that reported the error.
			notifyBRIntent.putExtra(ILEDDevice.EXTRA_DEVICE_SERVICE_TYPE, deviceServiceType);
			// Errors 1, 4 and 5 map to state 5 with a description. Error 2 maps to state 4 with a
			// description. Error 3 maps to state 5 with no description. Any other error code sends
			// nothing.
			switch (error) {
				case ILEDDeviceServiceState.ERROR_UNKNOWN:
				case ILEDDeviceServiceState.ERROR_DATA_SENDING:
				case ILEDDeviceServiceState.ERROR_DATA_RECEIVING:
				{
					notifyBRIntent.putExtra(EXTRA_STATE, STATE_CONNECTION_ERROR);
					notifyBRIntent.putExtra(EXTRA_DESCRIPTION, description);
				}
				break;
				case ILEDDeviceServiceState.ERROR_CONNECTING_FAILED:
				{
					notifyBRIntent.putExtra(EXTRA_STATE, STATE_CONNECTING_FAILED);
					notifyBRIntent.putExtra(EXTRA_DESCRIPTION, description);
				}
				break;
				case ILEDDeviceServiceState.ERROR_CONNECTION_ABORTED:
				{
					notifyBRIntent.putExtra(EXTRA_STATE, STATE_CONNECTION_ERROR);
				}
				break;
				default:
					return;
			}
			notifyDeviceConnectionStateChanged(notifyBRIntent, false);
		}
	}

	private Toast mNotificationToast;
	// Send a connection state broadcast to the application receivers and optionally show it as a toast
	private void notifyDeviceConnectionStateChanged(Intent intent, boolean isShowStateMessage) {

		if (mContext != null && mIsEnabled) {

			final boolean isShow = isShowStateMessage;

			// The broadcast is ordered, with this class's receiver run last as the result receiver
			// and an initial result code of 0. Any app receiver can set the result code to -1
			// (Activity.RESULT_OK) to mark the event handled, and then no toast is shown.
			mContext.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
						int result = getResultCode();
						// A toast appears only when the caller asked for one and no receiver
						// claimed the broadcast. Both call sites in this class pass false.
						if (result == Activity.RESULT_OK || isShow == false)
							return;

					ILEDDevice device = (ILEDDevice)intent.getParcelableExtra(ILEDDevice.EXTRA_DEVICE);
					int deviceServiceType = intent.getIntExtra(ILEDDevice.EXTRA_DEVICE_SERVICE_TYPE, -1);
					int state = intent.getIntExtra(EXTRA_STATE, -1);

					String showMessage = device.getName() + "(" + device.getAddress() + " - ";
					// Only service types 1 and 2 have a label. Any other type or state returns
					// without a toast.
					switch (deviceServiceType) {
						case ILEDDevice.SERVICE_DATA:
							showMessage += "데이터 " + " 장치 ) ";
							break;
						case ILEDDevice.SERVICE_AUDIO:
							showMessage += "오디오 장치 ) ";
							break;
						default:
							return;
					}
					
					switch (state) {
						case STATE_CONNECTED:
							showMessage += "연결되었습니다.";
							break;
						case STATE_DISCONNECTING:
							showMessage += "연결을 끊는 중입니다.";
							break;
						case STATE_DISCONNECTED:
							showMessage += "연결이 끊어졌습니다.";
							break;
						case STATE_CONNECTING_FAILED:
							showMessage += "연결에 실패하였습니다.";
							if (intent.hasExtra(EXTRA_DESCRIPTION)) {
								showMessage += "<오류: ";
								showMessage += intent.getStringExtra(EXTRA_DESCRIPTION);
								showMessage += ">";
							}
							break;
						case STATE_CONNECTION_ERROR:
							showMessage += "연결이 끊어졌습니다.";
							if (intent.hasExtra(EXTRA_DESCRIPTION)) {
								showMessage += "<오류: ";
								showMessage += intent.getStringExtra(EXTRA_DESCRIPTION);
								showMessage += ">";
							}
							break;
						default:
							return;
					}

					// One toast is kept and reused, so a newer state replaces the text on screen
					// instead of queuing another toast behind it.
					if (mNotificationToast == null) {
						mNotificationToast = Toast.makeText(context.getApplicationContext(), showMessage, Toast.LENGTH_SHORT);
						mNotificationToast.show();
						
					} else {
						mNotificationToast.setText(showMessage);
						mNotificationToast.setDuration(Toast.LENGTH_SHORT);
						mNotificationToast.show();
					}
				}
		
			}, null, Activity.RESULT_CANCELED, null, null);

		}

	}

	@Override
	public void onDeviceMessageReceived(ILEDDevice device, int deviceServiceType, LEDDeviceMessage message) {
		if (mIsEnabled) {
			// notify device request message received.
			notifyOnDeviceRequestMessageReceived(device, deviceServiceType, message);
		}
	}
}
