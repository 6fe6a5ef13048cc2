/*
 * Represents one Bluetooth LED device as a set of services, at most one per service type, and
 * relays their events upward. Each added service gets this object as its event observer. The
 * service's state changes, messages and errors arrive in the synchronized callbacks. Those
 * callbacks update the inherited device fields, send an app-wide broadcast through the stored
 * context, and then forward the event to a single device-level observer. When the data service
 * reports connected, a version request is sent, and the reply is handled in the message callback.
 */
package kr.co.draledor.pops.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class BluetoothLEDDevice extends LEDDevice implements ILEDDeviceService.DeviceServiceEventObserver {
    public static final String TAG = "BluetoothLEDDevice";

    /**
     * Used only to send broadcasts; each broadcast is skipped while it is null.
     */
    private Context mContext;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Holds at most one service per type, and also serves as the lock object for every list
     * operation.
     */
    private List<ILEDDeviceService> mDeviceServices = new ArrayList<ILEDDeviceService>();
    /**
     * The single receiver of forwarded events; while it is null, forwarding is skipped but
     * broadcasts still go out.
     */
    private ILEDDevice.DeviceEventObserver mDeviceEventObserver;

    BluetoothLEDDevice(Context uiContext, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice.getName(), bluetoothDevice.getAddress());
        mContext = uiContext;
        mBluetoothDevice = bluetoothDevice;
    }

    /**
     * Reads the bond state from the platform device on every call, so it reflects the current
     * pairing rather than the state at construction.
     */
    public int getBondState() {
        return mBluetoothDevice.getBondState();
    }

    /**
     * The observer is cleared first, so state changes that services report while being released
     * are still broadcast but no longer reach the device observer.
     */
    public void release() {
        mDeviceEventObserver = null;
        removeAllDeviceServices();
    }

    /**
     * Ignores null and any service whose type is already present, which keeps types unique. The
     * service's observer is set to this device so its events flow into the callbacks below.
     */
    public void addDeviceService(ILEDDeviceService deviceService) {
        if (null != deviceService && !hasDeviceService(deviceService.getDeviceServiceType())) {
            synchronized (mDeviceServices) {
                mDeviceServices.add(deviceService);
                deviceService.setDeviceServiceEventObserver(this);
                addDeviceServiceState(deviceService);
            }
        }
    }

    /**
     * Linear search by type; returns null when no service of that type is registered.
     */
    public ILEDDeviceService getDeviceService(int deviceServiceType) {
        synchronized (mDeviceServices) {
            for (int i = 0; i < mDeviceServices.size(); i++) {
                ILEDDeviceService deviceService = mDeviceServices.get(i);
                if (null != deviceService && deviceService.getDeviceServiceType() == deviceServiceType) {
                    return deviceService;
                }
            }
        }
        return null;
    }

    /**
     * Returns the same list instance that the other methods lock on and change, not a snapshot.
     */
    public List<ILEDDeviceService> getDeviceServiceList() {
        return mDeviceServices;
    }

    public boolean hasDeviceService(int deviceServiceType) {
        synchronized (mDeviceServices) {
            for (int i = 0; i < mDeviceServices.size(); i++) {
                ILEDDeviceService deviceService = mDeviceServices.get(i);
                if (null != deviceService && deviceService.getDeviceServiceType() == deviceServiceType) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Releases the service before unlinking it and its inherited state entry. Because types are
     * unique, stopping at the first match removes it completely. An absent type does nothing.
     */
    public void removeDeviceService(int deviceServiceType) {
        synchronized (mDeviceServices) {
            for (int i = 0; i < mDeviceServices.size(); i++) {
                ILEDDeviceService deviceService = mDeviceServices.get(i);
                if (null != deviceService && deviceService.getDeviceServiceType() == deviceServiceType) {
                    deviceService.release();
                    mDeviceServices.remove(i);
                    removeDeviceServiceState(deviceServiceType);
                    break;
                }
            }
        }
    }

    /**
     * Releases every service in list order, then empties the list and the inherited per-type state
     * while still holding the lock.
     */
    public void removeAllDeviceServices() {
        synchronized (mDeviceServices) {
            for (int i = 0; i < mDeviceServices.size(); i++) {
                ILEDDeviceService deviceService = mDeviceServices.get(i);
                deviceService.release();
            }
            mDeviceServices.clear();
            removeAllDeviceServiceState();
        }
    }

    /**
     * Runs under this object's monitor, as do the other two callbacks, so events from different
     * services are handled one at a time. The order is: version request if the data service just
     * connected, then broadcast, then device observer.
     */
    @Override
    public synchronized void onDeviceServiceStateChanged(ILEDDeviceService deviceService, int prevState, int state) {
        // request the device version once the data service is connected
        if (deviceService.getDeviceServiceType() == SERVICE_DATA &&
                state == ILEDDeviceServiceState.STATE_CONNECTED) {
            // The reply is handled by the version case of onDeviceServiceMessageReceived, which
            // stores it and broadcasts it.
            deviceService.sendMessage(new LEDDeviceMetaMessage(LEDDeviceMessage.COMMAND_VERSION));
        }
        // Broadcast Actions
        Intent notifyBRIntent = new Intent(ACTION_DEVICE_SERVICE_CONNECTION_STATE_CHANGED);
        notifyBRIntent.putExtra(EXTRA_DEVICE, this);
        notifyBRIntent.putExtra(EXTRA_DEVICE_SERVICE_TYPE, deviceService.getDeviceServiceType());
        notifyBRIntent.putExtra(ILEDDeviceServiceState.EXTRA_DEVICE_SERVICE_PREVIOUS_CONNECTION_STATE, prevState);
        notifyBRIntent.putExtra(ILEDDeviceServiceState.EXTRA_DEVICE_SERVICE_CONNECTION_STATE, state);
        if (null != deviceService) {
            notifyBRIntent.putExtra(ILEDDeviceServiceState.EXTRA_DEVICE_SERVICE_ERROR, state);
            notifyBRIntent.putExtra(ILEDDeviceServiceState.EXTRA_DEVICE_SERVICE_ERROR_DESCRIPTION, state);
            if (null != mContext) {
                mContext.sendBroadcast(notifyBRIntent);
            }
        }

        // The observer is told after the broadcast, and is told even when no context is set.
        notifyDeviceConnectionStateChanged(deviceService.getDeviceServiceType(), prevState, state);
    }

    /**
     * Updates device fields from recognized text replies before forwarding the message. A reply
     * that fails validation returns early and is not forwarded, while other commands and non-text
     * data types go straight to forwarding.
     */
    @Override
    public synchronized void onDeviceServiceMessageReceived(ILEDDeviceService deviceService, LEDDeviceMessage message) {
        switch (message.getCommand()) {
            case LEDDeviceMessage.COMMAND_VERSION: {
                if (message.getDataType() == LEDDeviceMessage.DATA_TYPE_TEXT) {
                    LEDDeviceTextMessage textMessage = (LEDDeviceTextMessage) message;
                    String deviceVersion = textMessage.getText();
                    // An empty or null version text ends handling here, leaving the stored version
                    // unchanged and skipping the observer.
                    if (!TextUtils.isEmpty(deviceVersion)) {
                        setVersion(deviceVersion);
                        // Notify Broadcast Types Action
                        Intent notifyBRIntent = new Intent(ACTION_DEVICE_VERSION_UPDATED);
                        notifyBRIntent.putExtra(EXTRA_DEVICE, this);
                        notifyBRIntent.putExtra(EXTRA_DEVICE_VERSION, deviceVersion);

                        if (null != mContext) {
                            mContext.sendBroadcast(notifyBRIntent);
                        }
                    } else {
                        return;
                    }
                }
                break;
            }

            case LEDDeviceMessage.COMMAND_DEVICE_INFO: {
                if (message.getDataType() == LEDDeviceMessage.DATA_TYPE_TEXT) {
                    LEDDeviceTextMessage textMessage = (LEDDeviceTextMessage) message;
                    try {
                        // Expects three comma-separated integers: battery, display state and
                        // charger. For "80,1,0", battery becomes 80, display state 1 and charging
                        // false; tokens after the third are ignored.
                        StringTokenizer messageTokenizer = new StringTokenizer(textMessage.getText(), ",");
                        String batteryInfo = messageTokenizer.nextToken();
                        String displayInfo = messageTokenizer.nextToken();
                        String chargerInfo = messageTokenizer.nextToken();

                        // Each field is stored as soon as it parses. With "80,x,0", battery is
                        // already 80 when the display parse throws and the method returns.
                        int batteryValue = Integer.parseInt(batteryInfo);
                        setBattery(batteryValue);
                        int displayState = Integer.parseInt(displayInfo);
                        setLEDDisplayState(displayState);
                        int chargerState = Integer.parseInt(chargerInfo);
                        // Any nonzero charger value, not only 1, counts as charging.
                        setBatteryChargerState(chargerState == 0 ? false : true);

                        // Notify Broadcast Types Action
                        Intent notifyBRIntent = new Intent(ACTION_DEVICE_STATE_UPDATED);
                        notifyBRIntent.putExtra(EXTRA_DEVICE, this);
                        notifyBRIntent.putExtra(EXTRA_DEVICE_DISPLAY_STATE, displayState);
                        notifyBRIntent.putExtra(EXTRA_DEVICE_BATTERY_VALUE, batteryValue);
                        notifyBRIntent.putExtra(EXTRA_DEVICE_CHARGER_STATE, chargerState);

                        if (null != mContext) {
                            mContext.sendBroadcast(notifyBRIntent);
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric field or fewer than three tokens ends handling without a
                        // broadcast and without forwarding to the observer.
                        e.printStackTrace();
                        return;
                    } catch (NoSuchElementException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                break;
            }
        }
        // Reached for every message except those rejected by the early returns above.
        notifyDeviceMessageReceived(deviceService.getDeviceServiceType(), message);
    }

    /**
     * Broadcasts the service type, error code and description, then forwards the same values to
     * the device observer.
     */
    @Override
    public synchronized void onDeviceServiceError(ILEDDeviceService deviceService, int error, String description) {
        // Notify Broadcast Types Action
        Intent notifyBRIntent = new Intent(ACTION_DEVICE_SERVICE_ERROR);
        notifyBRIntent.putExtra(EXTRA_DEVICE, this);
        notifyBRIntent.putExtra(EXTRA_DEVICE_SERVICE_TYPE, deviceService.getDeviceServiceType());
        notifyBRIntent.putExtra(ILEDDeviceServiceState.EXTRA_DEVICE_SERVICE_ERROR, error);
        notifyBRIntent.putExtra(ILEDDeviceServiceState.EXTRA_DEVICE_SERVICE_ERROR_DESCRIPTION, description);

        if (null != mContext) {
            mContext.sendBroadcast(notifyBRIntent);
        }
        notifyDeviceErrorReceived(deviceService.getDeviceServiceType(), error, description);
    }

    /**
     * Only one observer is kept; a new call replaces the previous one, and null turns forwarding
     * off.
     */
    public void setDeviceEventObserver(ILEDDevice.DeviceEventObserver deviceEventObserver) {
        mDeviceEventObserver = deviceEventObserver;
    }

    public void notifyDeviceConnectionStateChanged(int deviceServiceType, int prevState, int state) {
        if (null != mDeviceEventObserver) {
            mDeviceEventObserver.onDeviceConnectionStateChanged(this, deviceServiceType, prevState, state);
        }
    }

    public void notifyDeviceMessageReceived(int deviceServiceType, LEDDeviceMessage message) {
        if (null != mDeviceEventObserver) {
            mDeviceEventObserver.onDeviceMessageReceived(this, deviceServiceType, message);
        }
    }

    public void notifyDeviceErrorReceived(int deviceServiceType, int error, String description) {
        if (null != mDeviceEventObserver) {
            mDeviceEventObserver.onDeviceErrorReceived(this, deviceServiceType, error, description);
        }

    }

}
