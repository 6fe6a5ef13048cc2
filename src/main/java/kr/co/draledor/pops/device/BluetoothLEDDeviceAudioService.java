/*
 * Exposes the Bluetooth A2DP link as an audio service whose state only mirrors the A2DP connection
 * state. connect and disconnect always return false, and sendMessage does nothing. The constructor
 * creates the A2DP helper for the address and registers this object as its listener. Each A2DP
 * state change is mapped to a service state and, when it differs from the cached one, is stored
 * and reported to the observer.
 */
package kr.co.draledor.pops.device;

import android.content.Context;

import kr.co.draledor.pops.bluetooth.BluetoothA2dpFactory;
import kr.co.draledor.pops.bluetooth.IBluetoothA2dp;

public final class BluetoothLEDDeviceAudioService extends LEDDeviceAudioServiceState implements ILEDDeviceService,
        IBluetoothA2dp.OnConnectionStateChangedListener {
    private String mDeviceAddress;
    private Context mContext;
    // bluetooth interface for a2dp service
    private IBluetoothA2dp mBluetoothA2dp;
    // event observer
    private ILEDDeviceService.DeviceServiceEventObserver mDeviceServiceEventObserver;

    /**
     * prepare must follow the helper creation, because it registers the listener on that helper
     * and seeds the cached state from it.
     */
    BluetoothLEDDeviceAudioService(Context context, String deviceAddress) {
        mContext = context;
        mDeviceAddress = deviceAddress;
        mBluetoothA2dp = BluetoothA2dpFactory.createBluetoothA2dp(mContext, mDeviceAddress);
        prepare();
    }

    private void prepare() {
        mBluetoothA2dp.setOnConnectionStateChangedListener(this);
        setConnectionState(bluetoothA2dpStateToAudioServiceState(mBluetoothA2dp.getConnectionState()));
    }

    /**
     * Maps A2DP states one to one, including playing; any unlisted value becomes disconnected.
     */
    private int bluetoothA2dpStateToAudioServiceState(int bluetoothA2dpState) {
        int audioServiceState = STATE_DISCONNECTED;
        switch (bluetoothA2dpState) {
            case IBluetoothA2dp.STATE_DISCONNECTED:
                audioServiceState = STATE_DISCONNECTED;
                break;

            case IBluetoothA2dp.STATE_CONNECTING:
                audioServiceState = STATE_CONNECTING;
                break;

            case IBluetoothA2dp.STATE_CONNECTED:
                audioServiceState = STATE_CONNECTED;
                break;

            case IBluetoothA2dp.STATE_DISCONNECTING:
                audioServiceState = STATE_DISCONNECTING;
                break;

            case IBluetoothA2dp.STATE_PLAYING:
                audioServiceState = STATE_PLAYING;
                break;
        }
        return audioServiceState;
    }

    @Override
    public boolean connect() {
        // Only resets the last error; nothing is attempted and the result is always false.
        setLastErrorState(ERROR_NONE, null);
        boolean result = false;
        // connecting the audio service is not supported
        return result;
    }

    @Override
    public boolean disconnect() {
        setLastErrorState(ERROR_NONE, null);
        boolean result = false;
        // disconnecting the audio service is not supported
        return result;
    }

    @Override
    public void sendMessage(LEDDeviceMessage message) {

    }

    @Override
    public void setDeviceServiceEventObserver(ILEDDeviceService.DeviceServiceEventObserver deviceServiceEventObserver) {
        mDeviceServiceEventObserver = deviceServiceEventObserver;
    }

    private void notifyDeviceServiceStateChanged(int prevState, int state) {
        if (null != mDeviceServiceEventObserver) {
            mDeviceServiceEventObserver.onDeviceServiceStateChanged(this, prevState, state);
        }
    }

    @Override
    public void release() {
        // Compares the cached state with a fresh A2DP reading and reports any difference before
        // the observer is cleared; the cached state itself is not updated. Afterwards the A2DP
        // handle is null, so release must run only once.
        int prevState = getState();
        int state = bluetoothA2dpStateToAudioServiceState(mBluetoothA2dp.getConnectionState());
        if (prevState != state) {
            notifyDeviceServiceStateChanged(prevState, state);
        }
        mDeviceServiceEventObserver = null;
        mBluetoothA2dp.release();
        mBluetoothA2dp = null;
        mContext = null;
    }

    @Override
    public void onConnectionStateChanged(int state) {
        int prevState = getState();
        int newState = bluetoothA2dpStateToAudioServiceState(state);
        // Repeated reports of the same state are dropped, so the observer sees only real
        // transitions.
        if (prevState != newState) {
            setConnectionState(newState);
            notifyDeviceServiceStateChanged(prevState, newState);
        }
    }
}
