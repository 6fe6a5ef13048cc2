/*
 * Carries device messages over a Bluetooth serial (SPP) link and reports its state, errors and
 * received messages to one observer. The constructor creates the SPP helper, and prepare seeds the
 * cached state and installs three listeners. Errors are mapped and recorded; state changes are
 * mapped and forwarded only when they differ; incoming bytes are scanned for framed messages. An
 * outgoing message is preceded by a wake-up burst when the link has been idle.
 */
package kr.co.draledor.pops.device;

import android.content.Context;

import kr.co.draledor.pops.bluetooth.BluetoothSppFactory;
import kr.co.draledor.pops.bluetooth.IBluetoothSpp;

public final class BluetoothLEDDeviceDataService extends LEDDeviceDataServiceState implements ILEDDeviceService {
    /**
     * The idle gap in ms after which sendMessage first sends the wake-up burst.
     */
    public static final long DEVICE_ENTER_SLEEP_MODE_TIME = 1000; // ms
    /**
     * The pause in ms after each wake-up write; four writes block the caller for about 200 ms.
     */
    public static final long DEVICE_WAKEUP_DELAY = 50; // ms
    private String mDeviceAddress;
    private Context mContext;
    // bluetooth interface for SPP service
    private IBluetoothSpp mBluetoothSpp;
    // event observer
    private ILEDDeviceService.DeviceServiceEventObserver mDeviceServiceEventObserver;

    /**
     * System.nanoTime of the last message write; read and written only inside the synchronized
     * sendMessage.
     */
    private long mLastSentMessageNanoSeconds = 0;

    BluetoothLEDDeviceDataService(Context context, String deviceAddress) {
        mContext = context;
        mDeviceAddress = deviceAddress;
        mBluetoothSpp = BluetoothSppFactory.createBluetoothSpp(mContext, mDeviceAddress);
        prepare();
    }

    private void prepare() {
        setState(bluetoothSppStateToDataServiceState(mBluetoothSpp.getConnectionState()));

        mBluetoothSpp.setOnConnectionErrorListener(new IBluetoothSpp.OnConnectionErrorListener() {
            @Override
            public void onConnectionError(int bluetoothSppError, String description) {
                // Every mapped error is recorded as the last error before it reaches the observer;
                // unlisted codes arrive as the unknown error.
                int error = bluetoothSppErrorToDataServiceError(bluetoothSppError);
                if (ERROR_NONE != error) {
                    notifyDeviceServiceError(error, description);
                }
            }
        });

        mBluetoothSpp.setOnConnectionStateChangedListener(new IBluetoothSpp.OnConnectionStateChangedListener() {
            @Override
            public void onConnectionStateChanged(int state) {
                int prevState = getState();
                int newState = bluetoothSppStateToDataServiceState(state);

                // The switch has only a default branch, so every state takes the same path: it is
                // stored and reported only when it differs from the cached one.
                switch (newState) {
                    default:
                        if (prevState != newState) {
                            setState(newState);
                            notifyDeviceServiceStateChanged(prevState, newState);
                        }
                        break;
                }
            }
        });

        mBluetoothSpp.setOnDataReceivedListener(new IBluetoothSpp.OnDataReceivedListener() {
            @Override
            public void onDataReceived() {
                // Drains as many whole messages as the buffer holds in one callback, re-reading
                // the available length after each one.
                int nAvailableReadRawDataLength = mBluetoothSpp.getAvailableReadDataLength();
                // 8 is the device message header length
                while (nAvailableReadRawDataLength >= LEDDeviceMessage.HEADER_TOTAL_LENGTH) {
                    // The copy leaves the buffer intact; bytes are consumed only by the explicit
                    // ignoreReadData calls.
                    byte[] copyRawData = new byte[nAvailableReadRawDataLength];
                    mBluetoothSpp.copyReadData(copyRawData);
                    int indexOfHeaderTAG = LEDDeviceMessage.indexOfHeaderTAG(copyRawData);
                    // Without a tag, all but the last byte are dropped, and one byte stays
                    // buffered for the next pass.
                    if (indexOfHeaderTAG == -1) {
                        // Not Exists Header TAG
                        mBluetoothSpp.ignoreReadData(nAvailableReadRawDataLength - 1);
                        break;
                    }

                    // Bytes before the tag are discarded. For example, with 20 bytes buffered and
                    // the tag at index 3, three bytes go and 17 remain readable.
                    mBluetoothSpp.ignoreReadData(indexOfHeaderTAG);
                    // Returns unread length between of header tag and end of read data length.
                    int currentReadableSize = nAvailableReadRawDataLength - indexOfHeaderTAG;

                    // Check size if suit LEDDeviceMessage Header length or Not.
                    if (currentReadableSize < LEDDeviceMessage.HEADER_TOTAL_LENGTH) {
                        break;
                    }

                    // Not using readData(byte[]) for headerTag validated data.
                    byte[] rawDeviceMessage = new byte[currentReadableSize];
                    System.arraycopy(copyRawData, indexOfHeaderTAG, rawDeviceMessage, 0, currentReadableSize);

                    // A null result stops the loop with the buffer starting at the tag, so parsing
                    // is retried on the next onDataReceived.
                    LEDDeviceMessage deviceMessage = LEDDeviceMessage.buildMessage(rawDeviceMessage);
                    if (deviceMessage == null) {
                        break;
                    }

                    // Consumes exactly one frame. Continuing the example, a data size of 5
                    // consumes 13 bytes and leaves 4, which is below the header length, so the
                    // loop ends.
                    mBluetoothSpp.ignoreReadData(
                            LEDDeviceMessage.HEADER_TOTAL_LENGTH + deviceMessage.getDataSize());

                    if (deviceMessage != null) {
                        notifyDeviceServiceMessageReceived(deviceMessage);
                    }

                    nAvailableReadRawDataLength = mBluetoothSpp.getAvailableReadDataLength();
                }
            }
        });
    }

    /**
     * Unlisted SPP states map to disconnected.
     */
    private int bluetoothSppStateToDataServiceState(int bluetoothSppState) {
        int dataServiceState = STATE_DISCONNECTED;
        switch (bluetoothSppState) {
            case IBluetoothSpp.STATE_DISCONNECTED:
                dataServiceState = STATE_DISCONNECTED;
                break;

            case IBluetoothSpp.STATE_CONNECTING:
                dataServiceState = STATE_CONNECTING;
                break;

            case IBluetoothSpp.STATE_CONNECTED:
                dataServiceState = STATE_CONNECTED;
                break;

            case IBluetoothSpp.STATE_DISCONNECTING:
                dataServiceState = STATE_DISCONNECTING;
                break;
        }
        return dataServiceState;
    }

    private int bluetoothSppErrorToDataServiceError(int bluetoothSppError) {
        int error = ERROR_UNKNOWN;
        switch (bluetoothSppError) {
            case IBluetoothSpp.ERROR_CONNECTING_FAILED:
                error = ERROR_CONNECTING_FAILED;
                break;

            case IBluetoothSpp.ERROR_CONNECTION_ABORTED:
                error = ERROR_CONNECTION_ABORTED;
                break;

            case IBluetoothSpp.ERROR_DATA_SENDING:
                error = ERROR_DATA_SENDING;
                break;

            case IBluetoothSpp.ERROR_DATA_RECEIVING:
                error = ERROR_DATA_RECEIVING;
                break;
        }
        return error;
    }

    @Override
    public boolean connect() {
        // Clears the last error, then returns whatever the SPP helper reports for starting the
        // connection.
        setLastErrorState(ERROR_NONE, null);
        return mBluetoothSpp.connect();
    }

    @Override
    public boolean disconnect() {
        setLastErrorState(ERROR_NONE, null);
        return mBluetoothSpp.disconnect();
    }

    /**
     * Synchronized so the idle check, the wake-up burst, the write and the timestamp update run as
     * one unit per message; a null message is ignored.
     */
    @Override
    public synchronized void sendMessage(LEDDeviceMessage message) {
        if (null != message) {
            // Elapsed nanoseconds are divided by 1E06 to get ms. For example, 1500 ms since the
            // last send exceeds 1000 and triggers the burst, while 800 ms does not.
            if ((long) ((System.nanoTime() - mLastSentMessageNanoSeconds) / 1E06) >
                    DEVICE_ENTER_SLEEP_MODE_TIME) {
                byte[] wakeupMessage = {68};

                // Process Wake up command send for device
                for (int i = 0; i < 4; i++) {
                    mBluetoothSpp.write(wakeupMessage);
                    try {
                        Thread.sleep(DEVICE_WAKEUP_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restoring the interrupt flag makes the remaining sleeps throw at once,
                        // so any leftover wake-up bytes go out without the pause.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            mBluetoothSpp.write(message.getRawDeviceMessage());
            // Stamped after the write, so the idle gap counts from the end of the last send.
            mLastSentMessageNanoSeconds = System.nanoTime();
        }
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

    /**
     * Records the error as the last error state even when no observer is set.
     */
    private void notifyDeviceServiceError(int error, String description) {
        setLastErrorState(error, description);
        if (null != mDeviceServiceEventObserver) {
            mDeviceServiceEventObserver.onDeviceServiceError(this, error, description);
        }
    }

    private void notifyDeviceServiceMessageReceived(LEDDeviceMessage message) {
        if (null != mDeviceServiceEventObserver) {
            mDeviceServiceEventObserver.onDeviceServiceMessageReceived(this, message);
        }
    }

    @Override
    public void release() {
        // Reports a transition from the cached state to disconnected, unless it is already
        // disconnected, without asking the SPP link; the cached state is left as is. The SPP
        // handle is then released and set to null, so no method that uses it may run afterwards.
        int previousState = getState();
        int state = STATE_DISCONNECTED;
        if (previousState != state) {
            notifyDeviceServiceStateChanged(previousState, state);
        }
        mDeviceServiceEventObserver = null;
        mBluetoothSpp.release();
        mBluetoothSpp = null;
        mContext = null;
    }
}
