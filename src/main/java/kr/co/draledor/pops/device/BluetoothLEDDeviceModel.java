/*
 * Keeps a table of LED devices keyed by Bluetooth address and tells a DeviceModelObserver when it
 * changes. The table is filled from the adapter's bonded devices at construction and again on
 * Bluetooth-on and discovery-start, and also grows from devices found during discovery. The
 * broadcast receiver only turns intents into handler messages; the handler changes the table and
 * calls the observer, so that work runs on the handler's thread. A device is admitted only when
 * its name contains PREFIX_NAME and its address starts with one of the configured prefixes.
 * release() unregisters the receiver, drops queued messages and removes every device.
 */
package kr.co.draledor.pops.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import kr.co.draledor.pops.R;

/**
 * LED 장치를 관리 하는 모듈
 * 블루투스 리시버로 부터 블루투스 상태, 검색된 장치 핸들링을 한다
 */
public final class BluetoothLEDDeviceModel implements ILEDDeviceModel {

    public final static String TAG = "BluetoothLEDDeviceModel";

    // 핸들러 메세지
    private final int HANDLE_MESSAGE_BLUETOOTH_ON = 100;
    /**
     * Each code is an offset from BLUETOOTH_ON, so the six messages are 100 to 105 and stay
     * distinct.
     */
    private final int HANDLE_MESSAGE_BLUETOOTH_OFF = HANDLE_MESSAGE_BLUETOOTH_ON + 1;
    private final int HANDLE_MESSAGE_FOUND_BLUETOOTH_DEVICE = HANDLE_MESSAGE_BLUETOOTH_ON + 2;
    private final int HANDLE_MESSAGE_BOND_STATE_CHANGED = HANDLE_MESSAGE_BLUETOOTH_ON + 3;

    private final int HANDLE_MESSAGE_DISCOVERY_STARTED  = HANDLE_MESSAGE_BLUETOOTH_ON + 4;
    /**
     * The receiver sends this code, but the handler has no case for it, so it reaches the default
     * branch and does nothing.
     */
    private final int HANDLE_MESSAGE_DISCOVERY_FINISHED = HANDLE_MESSAGE_BLUETOOTH_ON + 5;

    private Context mContext;
    private DeviceModelObserver mDeviceModelObserver;
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, so each discovery call checks
     * for null and returns false then.
     */
    private BluetoothAdapter mBluetoothAdapter;
    // 등록된 블루투스 장치 (주소별)
    private Hashtable<String, BluetoothLEDDevice> mDevices;
    // 블루투스 리시버 등록 여부 플래그
    private boolean mIsRegisterReceiver;

    /**
     * The handler and receiver are field initializers, which run before this body, so both exist
     * when registerReceiver is called. Bonded devices are added before the receiver is registered,
     * and their onAddedDevice callbacks fire on the constructing thread.
     */
    BluetoothLEDDeviceModel(Context context, DeviceModelObserver observer) {
        mContext = context;
        mDeviceModelObserver = observer;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevices = new Hashtable<String, BluetoothLEDDevice>();

        addDevicesFromPairedDeviceList();
        registerReceiver();
    }

    /**
     * A Handler built without a Looper binds to the current thread's Looper, so the model must be
     * constructed on a thread that has one.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Bonded devices already in the table are skipped by isExistDevice, so re-enabling
                // Bluetooth adds only new ones.
                case HANDLE_MESSAGE_BLUETOOTH_ON: {
                    // 블루투스 on
                    addDevicesFromPairedDeviceList();

                    notifyDeviceTableStateChanged();
                } break;
                case HANDLE_MESSAGE_BLUETOOTH_OFF: {
                    // 블루투스 on, off 전환 중에 제거
                    removeAllDevices();
                    notifyDeviceTableStateChanged();
                } break;
                case HANDLE_MESSAGE_FOUND_BLUETOOTH_DEVICE: {
                    // 검색으로 부터 장치를 찾음
                    BluetoothDevice foundDevice = (BluetoothDevice)msg.obj;
                    BluetoothLEDDevice ledDevice = null;

                    // The list refresh is sent even when the found device is rejected or already
                    // present.
                    if(foundDevice != null) {
                        if(isValidDevice(foundDevice.getName(), foundDevice.getAddress())) {
                            // 유효한 장치 일때
                            if(!isExistDevice(foundDevice.getAddress())) {
                                // 없음
                                ledDevice = new BluetoothLEDDevice(mContext, foundDevice);
                                // 추가
                                addDevice(ledDevice);
                            }
                        }

                        // 목록 갱신
                        notifyDeviceTableStateChanged();
                    }
                } break;
                // arg1 and arg2 carry the old and new bond states, but only a refresh is sent;
                // getDevices orders by bond state, so observers re-read the order.
                case HANDLE_MESSAGE_BOND_STATE_CHANGED: {
                    // 본딩 상태가 변경 되었을 때
                    // 목록 갱신
                    notifyDeviceTableStateChanged();
                } break;
                case HANDLE_MESSAGE_DISCOVERY_STARTED: {
                    addDevicesFromPairedDeviceList();
                    notifyDeviceTableStateChanged();
                } break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean startDiscovery() {
        // 장치 찾기 시작
        return (mBluetoothAdapter != null) ? mBluetoothAdapter.startDiscovery() : false;
    }

    @Override
    public boolean cancelDiscovery() {
        // 장치 찾기 중지
        return (mBluetoothAdapter != null) ? mBluetoothAdapter.cancelDiscovery() : false;
    }

    @Override
    public boolean isDiscovering() {
        // 장치 찾기 중인지?
        return (mBluetoothAdapter != null) ? mBluetoothAdapter.isDiscovering() : false;
    }

    @Override
    public ILEDDevice getDevice(String deviceAddress) {
        // 장치 주소로 ILEDDevice 반환
        return mDevices.get(deviceAddress);
    }

    /**
     * Copies the values under the Hashtable's lock, then sorts the copy outside it. Callers get a
     * new list, and changing it does not touch the table.
     */
    @Override
    public List<ILEDDevice> getDevices() {
        // 등록된 장치를 돌려 준다 (본딩 상태에 따른 정렬)
        List<ILEDDevice> devicesList = new ArrayList<ILEDDevice>();
        BluetoothLEDDevice ledDevice = null;

        synchronized (mDevices) {
            for(Iterator<BluetoothLEDDevice> iterator = mDevices.values().iterator(); iterator.hasNext();) {
                ledDevice = iterator.next();

                if(ledDevice != null) {
                    devicesList.add(ledDevice);
                }
            }
        }

        // Higher bond states come first, for example BOND_BONDED (12) before BOND_NONE (10). The
        // sort is stable, so equal states keep the table's iteration order.
        Collections.sort(devicesList, new DeviceSortCompare());

        return devicesList;
    }

    /**
     * Same per-device steps as removeDevice: disconnect any connecting or connected service,
     * notify removal, then release. The table is cleared once after the loop, because removing
     * entries inside it would break the values iterator.
     */
    @Override
    public void removeAllDevices() {
        if(mDevices != null && !mDevices.isEmpty()) {
            BluetoothLEDDevice ledDevice = null;

            for(Iterator<BluetoothLEDDevice> iterator = mDevices.values().iterator(); iterator.hasNext();) {
                ledDevice = iterator.next();

                if(ledDevice != null) {
                    // 서비스 연결을 끊는다
                    List<ILEDDeviceService> services = ledDevice.getDeviceServiceList();
                    ILEDDeviceService service = null;

                    if(services != null && !services.isEmpty()) {
                        for(int i = 0; i < services.size(); ++i) {
                            service = services.get(i);

                            if(service != null && (service.isConnecting() || service.isConnected())) {
                                service.disconnect();
                            }
                        }
                    }

                    // 모델에서 제거 할 것을 알림
                    notifyRemovedDevice(ledDevice);
                    // 해제
                    ledDevice.release();
                }
            }

            mDevices.clear();
        }
    }

    /**
     * The observer is dropped first, so the removals below send no callbacks. The receiver is
     * removed, and its messages still queued are dropped, before the table is cleared.
     */
    @Override
    public void release() {
        // 해제
        // 옵저버 해제
        mDeviceModelObserver = null;

        // 리시버 해제
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        // 모든 장치 제거
        removeAllDevices();
    }

    /**
     * 리시버 등록
     */
    private synchronized void registerReceiver() {
        // The flag stops a second registration of the same receiver; the call only logs and
        // returns.
        if(mIsRegisterReceiver) {
            // 이미 등록 되었음
            Log.e(TAG, "Already registered receiver");
        } else {
            // Five actions are routed; onReceive checks each of them in turn.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, filter);
            mIsRegisterReceiver = true;
        }
    }

    /**
     * 리시버 해제
     */
    private synchronized void unregisterReceiver() {
        // Android throws IllegalArgumentException when an unregistered receiver is unregistered,
        // and this flag avoids that call.
        if(!mIsRegisterReceiver) {
            // 등록 되어 있지 않음
            Log.e(TAG, "Already unregistered receiver");
        } else {
            mContext.unregisterReceiver(mReceiver);
            mIsRegisterReceiver = false;
        }
    }

    /**
     * 장치 명, 장치 주소로 유효한 장치 인지 확인 한다
     * @param deviceName
     * @param deviceAddress
     * @return 유효하면 true
     */
    public boolean isValidDevice(String deviceName, String deviceAddress) {
        // A null or empty name returns false before resources are read. Otherwise the address must
        // start with some prefix and the name must contain PREFIX_NAME anywhere. For example, with
        // a prefix "AA:BB", address "AA:BB:01:02:03:04" and name "MY POPS 1" passes, and name
        // "LED" fails. The address must not be null once the name is non-empty.
        boolean isValid = false;

        if(!TextUtils.isEmpty(deviceName)) {
            String[] addr_prefix = mContext.getResources().getStringArray(R.array.device_address_prefix);

            if(addr_prefix != null && addr_prefix.length > 0) {
                for(String prefixAddr : addr_prefix) {
                    if(deviceAddress.startsWith(prefixAddr) && deviceName.contains(ILEDDevice.PREFIX_NAME)) {
                        isValid = true;
                        break;
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * 페어링된 LED 장치를 장치 테이블에 추가한다
     */
    private void addDevicesFromPairedDeviceList() {
        if(mBluetoothAdapter != null) {
            BluetoothLEDDevice ledDevice = null;

            // Every bonded device passes through isValidDevice, so paired devices without the name
            // marker or an address prefix are never added.
            for(BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                if(isValidDevice(device.getName(), device.getAddress())) {
                    if(!isExistDevice(device.getAddress())) {
                        // 없음
                        ledDevice = new BluetoothLEDDevice(mContext, device);
                        // 추가
                        addDevice(ledDevice);
                    }
                }
            }
        }

    }

    /**
     * Only BluetoothLEDDevice is accepted; any other ILEDDevice makes the cast throw
     * ClassCastException. put replaces an entry with the same address, so both internal callers
     * check isExistDevice first.
     */
    @Override
    public void addDevice(ILEDDevice device) {
        if(device != null) {
            mDevices.put(device.getAddress(), (BluetoothLEDDevice)device);
            // 추가한 것을 알림
            notifyAddedDevice(device);
        }
    }

    /**
     * The entry leaves the table before its services are disconnected and the observer is told. A
     * getDevices call made during the callback no longer lists it.
     */
    @Override
    public void removeDevice(ILEDDevice device) {
        if(device != null && isExistDevice(device.getAddress())) {
            mDevices.remove(device.getAddress());

            // 서비스 장치 연결을 끊는다
            List<ILEDDeviceService> services = ((BluetoothLEDDevice)device).getDeviceServiceList();
            ILEDDeviceService service = null;

            if(services != null && !services.isEmpty()) {
                for(int i = 0; i < services.size(); ++i) {
                    service = services.get(i);

                    if(service != null && (service.isConnecting() || service.isConnected())) {
                        service.disconnect();
                    }
                }
            }

            // 모델에서 제거 할 것을 알림
            notifyRemovedDevice(device);
            // 해제
            ((BluetoothLEDDevice) device).release();
        }
    }

    @Override
    public boolean isExistDevice(String deviceAddress) {
        // 장치 주소의 장치가 존재 하는지 확인
        boolean isExist = false;

        // Hashtable.containsKey throws NullPointerException for a null key, but an empty table
        // returns false before that call is reached.
        if(!mDevices.isEmpty() && mDevices.containsKey(deviceAddress)) {
            isExist = true;
        }

        return isExist;
    }

    /**
     * These three notify methods do nothing once release() has cleared the observer.
     */
    private void notifyDeviceTableStateChanged() {
        // 장치 목록이 변경 되었을 때
        if(mDeviceModelObserver != null) {
            mDeviceModelObserver.onDevicesChanged();
        }
    }

    private void notifyAddedDevice(ILEDDevice device) {
        // 모델에 장치가 추가 되었을 때
        if(mDeviceModelObserver != null) {
            mDeviceModelObserver.onAddedDevice(device);
        }
    }

    private void notifyRemovedDevice(ILEDDevice device) {
        // 모델에서 장치가 제거 되었을 때
        if(mDeviceModelObserver != null) {
            mDeviceModelObserver.onRemovedDevice(device);
        }
    }

    // 장치 정렬시 사용 하기 위해
    private class DeviceSortCompare implements Comparator<ILEDDevice> {
        /**
         * The result is -1 when src has the higher bond state, so the sort runs in descending
         * order. For example, src 12 and dest 10 gives -1, src 10 and dest 12 gives 1, and equal
         * states give 0.
         */
        @Override
        public int compare(ILEDDevice src, ILEDDevice dest) {
            BluetoothLEDDevice dc_src = (BluetoothLEDDevice)src;
            BluetoothLEDDevice dc_dest = (BluetoothLEDDevice)dest;

            return (dc_src.getBondState() == dc_dest.getBondState()) ? 0
                    : (dc_src.getBondState() < dc_dest.getBondState() ? 1 : -1);
        }
    }

    /**
     * 블루투스 리시버 구현
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Broadcasts arrive on the main thread by default. Each branch only posts a message so the
        // handler does the table work.
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if(actionName.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // 블루투스 상태 전환

                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // Any state other than STATE_ON, including the turning-on and turning-off states,
                // is sent as the OFF message. So the table is emptied during transitions and
                // refilled when STATE_ON arrives.
                mHandler.sendEmptyMessage((bluetoothState == BluetoothAdapter.STATE_ON) ?
                        HANDLE_MESSAGE_BLUETOOTH_ON : HANDLE_MESSAGE_BLUETOOTH_OFF);
            } else if(actionName.equals(BluetoothDevice.ACTION_FOUND)) {
                // 검색으로 부터 장치 정보를 찾음

                BluetoothDevice foundDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // A found intent without a device extra posts nothing, so no refresh is sent.
                if(foundDevice != null) {
                    // 장치 처리
                    Message msg = mHandler.obtainMessage();

                    msg.what = HANDLE_MESSAGE_FOUND_BLUETOOTH_DEVICE;
                    msg.obj = foundDevice;
                    mHandler.sendMessage(msg);
                }
            } else if(actionName.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // 본딩 정보가 변경 되었을 때

                Message msg = mHandler.obtainMessage();

                msg.what = HANDLE_MESSAGE_BOND_STATE_CHANGED;
                msg.obj = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BluetoothDevice.ERROR is the default when either bond-state extra is missing.
                msg.arg1 = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                msg.arg2 = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                mHandler.sendMessage(msg);
            } else if(actionName.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                mHandler.sendEmptyMessage(HANDLE_MESSAGE_DISCOVERY_STARTED);
            } else if(actionName.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                mHandler.sendEmptyMessage(HANDLE_MESSAGE_DISCOVERY_FINISHED);
            }
        }
    };
}
