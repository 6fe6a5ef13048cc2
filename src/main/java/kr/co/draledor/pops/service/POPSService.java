/*
 * Runs a sticky Android service that finds a connected audio LED device, opens its data channel,
 * and reports its lifecycle to the app through broadcasts. Start, stop and event requests arrive
 * from onStartCommand, the binder or the service's own code, and are all posted to mHandler, so
 * every state change runs one at a time on the service's main thread. A start calls release and
 * then prepare, which enables the device manager and either picks the first connected audio device
 * or waits 3 seconds for one. The state goes to TURNING_ON, which shows the foreground
 * notification, and then to ON once the data channel reports connected, which creates the event
 * manager. Connection-state broadcasts feed the same handler, and a stop releases everything,
 * broadcasts OFF and stops the service.
 */
package kr.co.draledor.pops.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import kr.co.draledor.pops.MainActivity;
import kr.co.draledor.pops.R;
import kr.co.draledor.pops.device.ILEDDevice;
import kr.co.draledor.pops.device.ILEDDeviceManager;
import kr.co.draledor.pops.device.LEDDevice;
import kr.co.draledor.pops.device.LEDDeviceManager;
import kr.co.draledor.pops.device.LEDDeviceMessage;
import kr.co.draledor.pops.setting.Setting;

/**
 * Implements the request-message listener so the device manager can hand over messages from the
 * data channel; the listener is registered only after a target device has been chosen.
 */
public final class POPSService extends Service implements ILEDDeviceManager.OnDeviceRequestMessageReceivedListener {
    public static final String TAG = "POPSService";

    /**
     * States move OFF, TURNING_ON, ON, TURNING_OFF, OFF; each change is broadcast with the old and
     * new values in EXTRA_PREVIOUS_STATE and EXTRA_STATE.
     */
    public final static int STATE_OFF = 0;
    public final static int STATE_TURNING_OFF = 1;
    public final static int STATE_TURNING_ON = 2;
    public final static int STATE_ON = 3;

    /**
     * Error codes are sent in EXTRA_ERROR of ACTION_SERVICE_ERROR; notifyServiceError maps every
     * code except NONE to a toast string.
     */
    public final static int SERVICE_ERROR_NONE = 100;
    public final static int SERVICE_ERROR_NOT_AVAILABLE_BLUETOOTH = 101;
    public final static int SERVICE_ERROR_NOT_FOUND_AUDIO_DEVICE = 102;
    public final static int SERVICE_ERROR_DATA_SERVICE_CONNECTION_FAILED = 103;
    public final static int SERVICE_ERROR_AUDIO_SERVICE_DISCONNECTED = 104;
    public final static int SERVICE_ERROR_NOT_ENABLED_DEVICE_MANAGER = 105;

    /**
     * Request codes travel in EXTRA_REQUEST of ACTION_SERVICE_REQUEST and in arg1 of
     * HANDLE_SERVICE_REQUEST; NONE is the default for a missing extra and matches no case in
     * onStartCommand, so nothing is posted.
     */
    public final static int REQUEST_SERVICE_NONE = 0;
    public final static int REQUEST_SERVICE_START = 1;
    public final static int REQUEST_SERVICE_STOP = 2;
    public final static int REQUEST_SERVICE_EVENT = 3;

    /**
     * Sent with ACTION_APP_REQUEST; UPDATE_DIRECTRAW asks the app for a direct-draw frame when the
     * device requests one.
     */
    public final static int REQUEST_APP_NONE = 0;
    public final static int REQUEST_APP_UPDATE_DIRECTRAW = 1;

    public final static int FOREGROUND_NOTIFICATION_ID = 1;

    public final static String ACTION_SERVICE_STATE_CHANGED = "kr.co.draledor.pops.service.action.SERVICE_STATE_CHANGED";
    public final static String ACTION_SERVICE_REQUEST = "kr.co.draledor.pops.service.action.SERVICE_REQUEST";
    public final static String ACTION_APP_REQUEST = "kr.co.draledor.pops.service.action.APP_REQUEST";
    public final static String ACTION_SERVICE_ERROR = "kr.co.draledor.pops.service.action.SERVICE_ERROR";

    public final static String EXTRA_DATA = "kr.co.draledor.pops.service.extra.DATA";
    public final static String EXTRA_REQUEST = "kr.co.draledor.pops.service.extra.REQUEST";
    public final static String EXTRA_ERROR = "kr.co.draledor.pops.service.extra.ERROR";
    public final static String EXTRA_STATE = "kr.co.draledor.pops.service.extra.STATE";
    public final static String EXTRA_PREVIOUS_STATE = "kr.co.draledor.pops.service.extra.PREVIOUS_STATE";
    /**
     * Message codes for mHandler; they share values with the error codes, but the two sets are
     * never compared with each other.
     */
    private final static int HANDLE_SERVICE_REQUEST = 100;
    private final static int HANDLE_DEVICE_AUDIO_SERVICE = 101;
    private final static int HANDLE_DEVICE_DATA_SERVICE = 102;
    private final static int HANDLE_TIME_OUT_FIND_DEVICES = 103;
    /**
     * Static, so the player outlives a single service instance and mp3stop can release a clip
     * started earlier.
     */
    private static MediaPlayer audio_play;
    /**
     * Non-null only between a successful prepare and the next release; binder calls check it
     * before use.
     */
    private LEDDeviceManager mDeviceManager;
    private POPSServiceEventManager mServiceEventManager;
    private int mServiceState = STATE_OFF;
    /**
     * The single device the service drives; isValidTargetDevice compares addresses against it to
     * drop events from any other device.
     */
    private LEDDevice mTargetDevice = null;
    private final static int MAX_TRY_DATA_SERVICE_CONNECTING_COUNT = 3;
    /**
     * Reset to 0 by prepare; with the greater-than test in handleDeviceDataService, failures 1 to
     * 4 each trigger a retry and the fifth reports an error.
     */
    private int mTryDataServiceConnectingCount = 0;
    /**
     * Guards against registering the receiver twice or unregistering it when it is not registered,
     * which unregisterReceiver rejects with an exception.
     */
    private boolean mIsRegisterServiceReceiver;
    private Toast mNotificationToast;
    private Setting mSetting;



    /**
     * Built without a looper argument, so it binds to the thread that creates the service, the
     * main thread; every request and device event is serialized through it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case HANDLE_SERVICE_REQUEST:
                    handleServiceRequest(msg.arg1, msg.obj);
                    break;

                case HANDLE_DEVICE_AUDIO_SERVICE:
                    // obj is null when the broadcast carried no device; the handlers below treat a
                    // null device as not matching the target.
                    LEDDevice device = null;
                    if (msg.obj != null) {
                        device = (LEDDevice) msg.obj;
                    }
                    handleDeviceAudioService(device, msg.arg1);
                    break;

                case HANDLE_DEVICE_DATA_SERVICE:
                    device = null;
                    if (msg.obj != null) {
                        device = (LEDDevice) msg.obj;
                    }
                    handleDeviceDataService(device, msg.arg1);
                    break;

                // Fires 3 s after prepare found no audio device and rechecks once; if
                // handleDeviceAudioService already chose a device, it removed this message first.
                case HANDLE_TIME_OUT_FIND_DEVICES:
                    // 2: audio service type
                    List<LEDDevice> deviceList = mDeviceManager.getConnectedDeviceList(ILEDDevice.SERVICE_AUDIO);
                    if (deviceList != null && deviceList.size() > 0) {

                        // 현재는 하나의 디바이스에 대해서만 동작하는 것으로 구현하였음.. 성능이나 기능상 복수개의 디바이스를 동작하게 해도 무리 없다고 보여지기는 때문에 이 부분에 대한 개선하면 될 듯...
                        mTargetDevice = deviceList.get(0);


                        Log.e(TAG,"Audio device = " + mTargetDevice.getName() +"(" + mTargetDevice.getAddress() + ")");
                        // 1: data service type
                        mDeviceManager.connect(ILEDDevice.SERVICE_DATA, mTargetDevice.getAddress());
                        mDeviceManager.setOnDeviceRequestMessageReceivedListener(POPSService.this);
                    }
                    // Still null only when the list was null or empty, so the start is abandoned
                    // with an error and a posted stop.
                    if (mTargetDevice == null) {
                        Log.e(TAG, "not founds connected audio device(time-out)");
                        notifyServiceError(SERVICE_ERROR_NOT_FOUND_AUDIO_DEVICE);
                        sendServiceRequestMessage(REQUEST_SERVICE_STOP);
                    }
                    break;
            }
        }
    };

    /**
     * Registered by prepare; it runs on the main thread but still only posts to mHandler, so
     * connection events join the same queue as requests.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ILEDDeviceManager.ACTION_DEVICE_CONNECTION_STATE_CHANGED)) {
                LEDDevice device = intent.getParcelableExtra(ILEDDevice.EXTRA_DEVICE);
                // A missing extra yields -1, which matches no case, so malformed broadcasts are
                // ignored.
                int deviceServiceType = intent.getIntExtra(ILEDDevice.EXTRA_DEVICE_SERVICE_TYPE, -1);
                int state = intent.getIntExtra(ILEDDeviceManager.EXTRA_STATE, -1);
                Log.d(TAG, "ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                switch (deviceServiceType) {
                    // Audio events are forwarded without the target check, because
                    // handleDeviceAudioService must see any device while no target has been
                    // chosen.
                    case ILEDDevice.SERVICE_AUDIO: // audio
                        sendDeviceAudioServiceMessage(device, state);
                        break;

                    case ILEDDevice.SERVICE_DATA: // data
                        // Data events from other devices are dropped here and checked again in
                        // handleDeviceDataService.
                        if (isValidTargetDevice(device)) {
                            sendDeviceDataServiceMessage(device, state);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Binder methods run on binder threads; they only read fields or post to mHandler, so all
     * state changes stay on the handler thread.
     */
    protected IPOPSService.Stub mBinder = new IPOPSService.Stub() {

        @Override
        public int getServiceState() throws RemoteException {
            return POPSService.this.getServiceState();
        }

        @Override
        public List<LEDDevice> getConnectedDeviceList (
                int deviceServiceType) throws RemoteException {
            // Returns null, not an empty list, when the service is not ON or the manager is absent
            // or disabled, so callers must handle null.
            if (getServiceState() == STATE_ON && mDeviceManager != null && mDeviceManager.isEnabled()) {
                return mDeviceManager.getConnectedDeviceList(deviceServiceType);
            }
            return null;
        }

        @Override
        public void addServiceEvent(POPSServiceEvent serviceEvent)
                throws RemoteException {
            // Events sent before the service reaches ON are dropped without notice.
            if (getServiceState() == STATE_ON) {
                sendServiceRequestMessage(REQUEST_SERVICE_EVENT, serviceEvent);
            }
        }
    };

    public void onCreate() {
        super.onCreate();

        mSetting = new Setting(this);
    };

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system restart a killed service with a null intent; that case is
        // treated as a start request.
        if (intent == null) {

            Log.d(TAG, "onStartCommand : SERVICE RSTEARTED ");
            sendServiceRequestMessage(REQUEST_SERVICE_START);
        } else {
            // Only ACTION_SERVICE_REQUEST is acted on; any other action returns START_STICKY
            // without posting anything.
            if (intent.getAction().equals(ACTION_SERVICE_REQUEST)) {
                int type = intent.getIntExtra(EXTRA_REQUEST, REQUEST_SERVICE_NONE);
                Log.d(TAG, "onStartCommand : SERVICE_REQUEST " + type);
                switch (type) {
                    case REQUEST_SERVICE_STOP:
                        sendServiceRequestMessage(REQUEST_SERVICE_STOP);
                        break;

                    case REQUEST_SERVICE_START:
                        sendServiceRequestMessage(REQUEST_SERVICE_START);
                        break;

                    case REQUEST_SERVICE_EVENT:
                        // A missing extra is posted as null, which handleServiceRequest drops;
                        // otherwise the object is later cast to POPSServiceEvent.
                        sendServiceRequestMessage(REQUEST_SERVICE_EVENT,
                                intent.hasExtra(EXTRA_DATA) ?
                                        intent.getParcelableExtra(EXTRA_DATA) :
                                        null);
                        break;
                }
            }
        }
        return START_STICKY;
    };

    /**
     * Tears down directly instead of posting to mHandler, so everything finishes before the method
     * returns.
     */
    public void onDestroy() {
        super.onDestroy();

        // Only an ON service passes through TURNING_OFF; from TURNING_ON it goes straight to OFF,
        // and the final stopForeground below removes the notification in that case.
        if (getServiceState() == STATE_ON) {
            if (getServiceState() != STATE_OFF) {
                handleServiceServiceState(STATE_TURNING_OFF);
            }
        }

        release();
        handleServiceServiceState(STATE_OFF);

        unregisterForegroundService();
    };

    public IBinder onBind(Intent intent) {
        return mBinder;
    };

    @SuppressLint("NewApi")
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    };

    @Override
    public void onLowMemory() {
        Log.e(TAG, "onLowMemory");
        super.onLowMemory();
    }



    /**
     * Synchronized so the check and set of the flag happen together.
     */
    private synchronized void registerServiceReceiver() {
        if (!mIsRegisterServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter(ILEDDeviceManager.ACTION_DEVICE_CONNECTION_STATE_CHANGED);
            registerReceiver(mReceiver, intentFilter);
            mIsRegisterServiceReceiver = true;
        }
    }

    private synchronized void unregisterServiceReceiver() {
        if (mIsRegisterServiceReceiver) {
            unregisterReceiver(mReceiver);
            mIsRegisterServiceReceiver = false;
        }
    }

    /**
     * Returns true whenever the manager enables, whether or not a device was found yet; it returns
     * false only after reporting SERVICE_ERROR_NOT_ENABLED_DEVICE_MANAGER.
     */
    private boolean prepare() {
        Log.e(TAG, "prepare");

        boolean ret = false;

        mTryDataServiceConnectingCount = 0;

        // Drops a timeout left from an earlier start so it cannot fire against this attempt.
        mHandler.removeMessages(HANDLE_TIME_OUT_FIND_DEVICES);

        if (mDeviceManager != null) {
            mDeviceManager.disable();
        }

        mDeviceManager = LEDDeviceManager.getDefault(getApplicationContext());
        mDeviceManager.enable();


        // The manager is nulled on failure so release and the binder checks treat it as absent.
        if (mDeviceManager.isEnabled() == false) {
            mDeviceManager.disable();
            mDeviceManager = null;

            Log.e(TAG, "prepare failed, not enabled device manager");
            notifyServiceError(SERVICE_ERROR_NOT_ENABLED_DEVICE_MANAGER);

        } else {
            // 2: audio service type
            List<LEDDevice> deviceList = mDeviceManager.getConnectedDeviceList(ILEDDevice.SERVICE_AUDIO);
            if (deviceList != null && deviceList.size() > 0) {

                // 현재는 하나의 디바이스에 대해서만 동작하는 것으로 구현하였음.. 성능이나 기능상 복수개의 디바이스를 동작하게 해도 무리 없다고 보여지기는 때문에 이 부분에 대한 개선하면 될 듯...
                mTargetDevice = deviceList.get(0);
                Log.e(TAG,"Audio device = " + mTargetDevice.getName() +"(" + mTargetDevice.getAddress() + ")");
                // 1: data service type
                mDeviceManager.connect(ILEDDevice.SERVICE_DATA, mTargetDevice.getAddress());
                mDeviceManager.setOnDeviceRequestMessageReceivedListener(this);
            } else {
                Log.d(TAG, "Waiting for find devices");
                // Waits 3 * 1000 = 3000 ms; an audio connect in the meantime is handled by
                // handleDeviceAudioService, which cancels this message.
                mHandler.sendEmptyMessageDelayed(HANDLE_TIME_OUT_FIND_DEVICES, 3 * 1000);
            }
            // Registered in both branches, so connection events arriving during the 3 s wait are
            // still seen.
            registerServiceReceiver();
            ret = true;
        }

        return ret;
    }

    /**
     * Order matters: broadcasts stop first, the target is cleared so late messages fail
     * isValidTargetDevice, the timeout is cancelled, the event manager is stopped, and only then
     * is the device manager disabled. Each step checks its flag or null, so calling it twice in a
     * row does no harm.
     */
    private void release() {

        unregisterServiceReceiver();

        mTargetDevice = null;

        mHandler.removeMessages(HANDLE_TIME_OUT_FIND_DEVICES);

        if (mServiceEventManager != null) {
            mServiceEventManager.cancel();
            try {
                // Waits at most 3000 ms; if the thread has not ended by then, the reference is
                // still dropped and teardown goes on.
                mServiceEventManager.join(3000);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and release continues with the remaining steps.
                e.printStackTrace();
            }
        }

        mServiceEventManager = null;

        if (mDeviceManager != null) {
            mDeviceManager.disable();
        }
        mDeviceManager = null;
    }

    private void registerForegroundService() {
        // Tapping the notification opens MainActivity.ACTION_MAIN with CLEAR_TOP and SINGLE_TOP,
        // so an existing activity instance is brought forward instead of stacked.
        Intent notificationIntent = new Intent(MainActivity.ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification;

        // Below API 11 the builder also sets a ticker; otherwise both branches build the same
        // notification.
        if (Build.VERSION.SDK_INT < 11) {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_status)
                            .setTicker(getText(R.string.app_name))
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(getText(R.string.service_notification_title))
                            .setContentText(getText(R.string.service_notification_description))
                            .setContentIntent(pendingIntent);

            notification = notificationBuilder.build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.service_notification_title))
                    .setContentText(getString(R.string.service_notification_description))
                    .setSmallIcon(R.drawable.ic_status)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // NO_CLEAR and ONGOING_EVENT keep the notification from being dismissed while the service
        // runs in the foreground.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    private void unregisterForegroundService() {
        stopForeground(true);
    }

    private void sendServiceRequestMessage(int type) {
        sendServiceRequestMessage(type, null);
    }

    /**
     * Every request goes through the queue, so a request posted from inside a handler case runs
     * only after that case returns; the timeout's STOP, for example, runs after its own case
     * finishes.
     */
    private void sendServiceRequestMessage(int type, Object requestData) {
        Message msg = mHandler.obtainMessage();

        msg.what = HANDLE_SERVICE_REQUEST;
        msg.arg1 = type;
        msg.obj = requestData;
        mHandler.sendMessage(msg);
    }

    /**
     * START always releases first, so a repeated start rebuilds the manager and target from
     * nothing; the state moves to TURNING_ON only if it was not already ON.
     */
    private void handleServiceRequest(int type, Object requestData) {
        switch (type) {
            case REQUEST_SERVICE_START:
                release();
                if (prepare()) {
                    if (getServiceState() != STATE_ON) {
                        handleServiceServiceState(STATE_TURNING_ON);
                    }
                } else {
                    // On failure the service releases again, broadcasts OFF and stops itself, so a
                    // start never leaves it half prepared.
                    release();
                    handleServiceServiceState(STATE_OFF);
                    stopSelf();
                }
                break;

            case REQUEST_SERVICE_STOP:
                // TURNING_OFF, and the disconnect alarm when the setting enables it, happen only
                // when stopping from ON.
                if (getServiceState() == STATE_ON) {
                    if (getServiceState() != STATE_OFF) {
                        handleServiceServiceState(STATE_TURNING_OFF);
                        if(mSetting.isEnabledDisconnectAlarm()==true) {
                            mp3play(); //미션9
                        }
                    }
                }
                // Release, OFF and stopSelf run on every stop, even when already OFF;
                // handleServiceServiceState then broadcasts nothing because the state does not
                // change.
                release();
                handleServiceServiceState(STATE_OFF);
                stopSelf();
                break;

            case REQUEST_SERVICE_EVENT:
                // Events run only while ON and with data; the cast assumes the object came from
                // the binder or the EXTRA_DATA parcelable.
                if (requestData != null && getServiceState() == STATE_ON) {
                    POPSServiceEvent serviceEvent = (POPSServiceEvent)requestData;
                    handleServiceEvent(serviceEvent);
                }
                break;

            default:
                Log.e(TAG, "handleServiceRequeset : unknown request " + type);
                break;
        }
    }

    private void handleServiceEvent(POPSServiceEvent serviceEvent) {
        // Events are handed over only when the manager exists and isAlive reports true; otherwise
        // they are dropped.
        if (mServiceEventManager != null && mServiceEventManager.isAlive()) {
            mServiceEventManager.addServiceEvent(serviceEvent);
        }
    }

    public int getServiceState() {
        return mServiceState;
    }

    /**
     * Acts only on a real change: it runs the side effect for the new state, stores it, then
     * broadcasts both values. For example, going from TURNING_ON to ON creates the event manager
     * and broadcasts previous 2 and state 3, while setting ON again does nothing.
     */
    private void handleServiceServiceState(int state) {
        int prevState;

        prevState = getServiceState();
        if (prevState != state) {
            Log.d(TAG, "handleServiceServiceState prevState = " + prevState + ", state = " + state);

            switch (state) {
                case STATE_ON:
                    // ON is entered only from handleDeviceDataService while the device manager is
                    // set, so the event manager gets a live manager.
                    mServiceEventManager = new POPSServiceEventManager(this, mDeviceManager);
                    break;

                case STATE_TURNING_OFF:
                    unregisterForegroundService();
                    break;

                case STATE_TURNING_ON:
                    registerForegroundService();
                    break;

            }

            mServiceState = state;

            Intent notifyIntent = new Intent(ACTION_SERVICE_STATE_CHANGED);
            notifyIntent.putExtra(EXTRA_PREVIOUS_STATE, prevState);
            notifyIntent.putExtra(EXTRA_STATE, state);
            sendBroadcast(notifyIntent);
        }
    }



    /**
     * Sends an ordered broadcast whose result starts as RESULT_CANCELED; the receiver given here
     * runs last and shows a toast only if no earlier receiver set RESULT_OK.
     */
    private void notifyServiceError(int error) {
        Log.d(TAG, "notifyServiceError error = " + error);

        Intent notifyIntent = new Intent(ACTION_SERVICE_ERROR);
        notifyIntent.putExtra(EXTRA_ERROR, error);

        sendOrderedBroadcast(notifyIntent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode = getResultCode();
                // show the toast only if no other receiver handled the error
                if (resultCode != Activity.RESULT_OK) {
                    int error = intent.getIntExtra(EXTRA_ERROR, SERVICE_ERROR_NONE);
                    String showMessage = null;
                    switch (error) {
                        case SERVICE_ERROR_NOT_AVAILABLE_BLUETOOTH:
                            showMessage = getString(R.string.service_error_not_available_bluetooth);
                            break;

                        case SERVICE_ERROR_NOT_FOUND_AUDIO_DEVICE:
                            showMessage = getString(R.string.service_error_not_found_audio_device);
                            break;

                        case SERVICE_ERROR_NOT_ENABLED_DEVICE_MANAGER:
                            showMessage = getString(R.string.service_error_not_enabled_device_manager);
                            break;

                        case SERVICE_ERROR_DATA_SERVICE_CONNECTION_FAILED:
                            showMessage = getString(R.string.service_error_data_service_connection_failed);
                            break;

                        case SERVICE_ERROR_AUDIO_SERVICE_DISCONNECTED:
                            showMessage = getString(R.string.service_error_audio_service_disconnected);
                            break;
                    }
                    if (showMessage != null) {
                        // One toast is kept and reused, so a new error replaces the text shown
                        // instead of queuing another toast.
                        if (mNotificationToast == null) {
                            mNotificationToast = Toast.makeText(context.getApplicationContext(), showMessage, Toast.LENGTH_SHORT);
                            mNotificationToast.show();
                        } else {
                            mNotificationToast.setText(showMessage);
                            mNotificationToast.setDuration(Toast.LENGTH_SHORT);
                            mNotificationToast.show();
                        }
                    }
                }
            }
        }, null, Activity.RESULT_CANCELED, null, null);
    }

    /**
     * Compares addresses, not references, because devices read from broadcast extras are new
     * unparcelled objects.
     */
    private boolean isValidTargetDevice(LEDDevice device) {
        return (mTargetDevice != null && device != null && mTargetDevice.getAddress().equals(device.getAddress()));
    }

    private void sendDeviceAudioServiceMessage(LEDDevice device, int state) {
        Message msg = mHandler.obtainMessage();

        msg.what = HANDLE_DEVICE_AUDIO_SERVICE;
        msg.arg1 = state;
        msg.obj = device;
        mHandler.sendMessage(msg);
    }

    private void handleDeviceAudioService(LEDDevice device, int state) {
        Log.d(TAG, "handleDeviceAudioService called");
        switch (state) {
            // A disconnect stops the service when no target has been chosen yet or when it is the
            // target; disconnects of other audio devices are ignored.
            case ILEDDeviceManager.STATE_DISCONNECTED: // disconnected
                if (mTargetDevice == null || isValidTargetDevice(device)) {
                    sendServiceRequestMessage(REQUEST_SERVICE_STOP);
                }
                break;

            case ILEDDeviceManager.STATE_CONNECTED: // connected
                // A connect while TURNING_ON with no target ends the 3 s wait early by cancelling
                // the timeout and choosing the first connected audio device.
                if (mTargetDevice == null && getServiceState() == STATE_TURNING_ON) {
                    mHandler.removeMessages(HANDLE_TIME_OUT_FIND_DEVICES);

                    // 2: audio service type
                    List<LEDDevice> deviceList = mDeviceManager.getConnectedDeviceList(ILEDDevice.SERVICE_AUDIO);
                    // The broadcast's own device is not used; the manager's list decides, so an
                    // empty list still ends in an error and a stop.
                    if (deviceList == null || deviceList.size() <= 0) {
                        Log.e(TAG, "not founds audio device");
                        notifyServiceError(SERVICE_ERROR_NOT_FOUND_AUDIO_DEVICE);
                        sendServiceRequestMessage(REQUEST_SERVICE_STOP);
                    } else {
                        // 현재는 하나의 디바이스에 대해서만 동작하는 것으로 구현하였음.. 성능이나 기능상 복수개의 디바이스를 동작하게 해도 무리 없다고 보여지기는 때문에 이 부분에 대한 개선하면 될 듯...
                        mTargetDevice = deviceList.get(0);
                        if (mTargetDevice != null) {
                            // 1: data service type
                            mDeviceManager.connect(ILEDDevice.SERVICE_DATA, mTargetDevice.getAddress());
                            mDeviceManager.setOnDeviceRequestMessageReceivedListener(POPSService.this);
                        }
                    }
                }
                break;
        }
    }

    private void sendDeviceDataServiceMessage(LEDDevice device, int state) {
        Message msg = mHandler.obtainMessage();

        msg.what = HANDLE_DEVICE_DATA_SERVICE;
        msg.arg1 = state;
        msg.obj = device;
        mHandler.sendMessage(msg);
    }

    private void handleDeviceDataService(LEDDevice device, int state) {
        // Events for the target are passed to the event manager before the state handling below,
        // so it sees every connection change.
        if (isValidTargetDevice(device)) {
            if (mServiceEventManager != null) {
                mServiceEventManager.updateChangedDeviceConnectionState(device, state);
            }

            switch (state) {
                case ILEDDeviceManager.STATE_CONNECTED:
                    // Reaching ON needs TURNING_ON; a connect report in any other state changes
                    // nothing.
                    if (getServiceState() == STATE_TURNING_ON) {
                        handleServiceServiceState(STATE_ON);
                    }
                    break;

                case ILEDDeviceManager.STATE_CONNECTING_FAILED:
                    // Trace: the count goes 0, 1, 2, 3, 4 over four retries; on the fifth failure
                    // 4 > 3 holds, so an error is reported and a stop is posted.
                    if (mTryDataServiceConnectingCount > MAX_TRY_DATA_SERVICE_CONNECTING_COUNT) {
                        notifyServiceError(SERVICE_ERROR_DATA_SERVICE_CONNECTION_FAILED);
                        sendServiceRequestMessage(REQUEST_SERVICE_STOP);
                    } else {
                        mDeviceManager.connect(device.getAddress());
                        mTryDataServiceConnectingCount++;
                    }
                    break;

                case ILEDDeviceManager.STATE_CONNECTION_ERROR:
                    // A dropped link gets a fresh retry budget: the count is reset, one reconnect
                    // is tried, and the count becomes 1.
                    mTryDataServiceConnectingCount = 0;
                    mDeviceManager.connect(device.getAddress());
                    mTryDataServiceConnectingCount++;
                    break;
            }
        }
    }

    @Override
    public void onDeviceRequestMessageReceived(LEDDevice device,
                                               int deviceServiceType, LEDDeviceMessage message) {
        // Only data-channel messages are handled; messages from any other service type are
        // ignored.
        switch (deviceServiceType) {
            case ILEDDevice.SERVICE_DATA: // data
                handleDeviceRequestMessage(device, message);
                break;
        }
    }

    private void handleDeviceRequestMessage(LEDDevice device, LEDDeviceMessage message) {
        // Messages are ignored unless the service is ON and they come from the target device.
        if (mServiceState == STATE_ON) {
            if (isValidTargetDevice(device)) {
                switch (message.getCommand()) {
                    case LEDDeviceMessage.COMMAND_DEVICE_INFO:
                        if (mServiceEventManager != null) {
                            // Battery level, LED display state and charging flag are read from the
                            // device object delivered with the message.
                            mServiceEventManager.updateChangedDeviceInfo(device, device.getBattery(), device.getLEDDisplayState(), device.isBatteryCharging());
                        }
                        break;

                    case LEDDeviceMessage.COMMAND_DISCONNECT_REQ:
                        // A disconnect request from the device is posted as a normal stop, so it
                        // goes through the same teardown as any other stop.
                        sendServiceRequestMessage(REQUEST_SERVICE_STOP);
                        break;

                    case LEDDeviceMessage.COMMAND_DIRECT_DRAW_FRAME_REQ:
                        // Asks the app for a direct-draw frame by broadcast; no frame data is
                        // attached.
                        Intent requestIntent = new Intent(ACTION_APP_REQUEST);
                        requestIntent.putExtra(EXTRA_REQUEST, REQUEST_APP_UPDATE_DIRECTRAW);
                        sendBroadcast(requestIntent);
                        break;
                }
            }
        }
    }

    /**
     * Frees any earlier player before creating a new one, so only one clip plays at a time; create
     * returns a prepared player, so start can follow directly.
     */
    public void mp3play() {
        mp3stop(); // 플레이하기전에 플레이 heap을 free(clear) 해주는 부분
        audio_play=new MediaPlayer(); //미디어플레이어 할당
        audio_play=MediaPlayer.create(this, R.drawable.mission9); // 음악파일 지정
        audio_play.start(); // 플레이
    }

    // 완전히 플레이 종료시 사용

    public void mp3stop() {
        // Stops, releases and clears the player, so a later call finds null and does nothing.
        if(audio_play!=null) {
            audio_play.stop(); //완전히 플레이 종료
            audio_play.release(); //플레이어 할당해제
            audio_play=null; //heap 비우기
        }
    }


}
